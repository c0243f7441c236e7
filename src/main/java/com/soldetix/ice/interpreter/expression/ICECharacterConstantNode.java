/*
 * Leaf holding a char literal, which the parser takes from the first char of a character token.
 * Evaluation ignores the contexts and boxes the stored char into a new Character. The no-argument
 * constructor stores the NUL character.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICECharacterConstantNode implements ICEExpressionTreeNode { 

    private char value;

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICECharacterConstantNode() { value = '\0'; }

    public ICECharacterConstantNode(char value) { this.value = value; }


    ///////////////////////////////////////////////////////////GETTER/////////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        return new Character(value);
    }
}
