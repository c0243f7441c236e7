/*
 * Leaf holding an int literal, built from an integer token. Evaluation ignores the contexts and
 * returns the value boxed as a new Integer. The no-argument constructor defaults the value to 0.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEIntegerConstantNode implements ICEExpressionTreeNode { 

    private int value;


    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEIntegerConstantNode() { value = 0; }

    public ICEIntegerConstantNode(int value) { this.value = value; }


    ///////////////////////////////////////////////////////////GETTER/////////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        return new Integer(value);
    }
}
