/*
 * Leaf of the expression tree holding a fixed boolean literal. Evaluation ignores the contexts
 * stack and returns a new Boolean wrapper on each call. The no-argument constructor defaults the
 * value to false.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEBooleanConstantNode implements ICEExpressionTreeNode { 

    private boolean value;


    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEBooleanConstantNode() { value = false; }

    public ICEBooleanConstantNode(boolean value) { this.value = value; }


    ///////////////////////////////////////////////////////////GETTER/////////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        return new Boolean(value);
    }
}
