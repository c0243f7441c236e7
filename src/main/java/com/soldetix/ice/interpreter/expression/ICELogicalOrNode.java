/*
 * Evaluates "||" with short-circuiting. A true left operand is returned at once, and the right
 * subtree is evaluated only when the left is false.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICELogicalOrNode extends ICEBinaryOperation implements ICEExpressionTreeNode
{
    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICELogicalOrNode() { leftNode = null; rightNode = null; }

    public ICELogicalOrNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
    {
        leftNode = left;
	rightNode = right;
    }
 
 
    ////////////////////////////////////////////////////////////GETTERS///////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
	if (leftNode!=null && rightNode!=null)
	{
	    try
	    {
	        Boolean left = (Boolean) leftNode.getObjectValue(contexts);
		// Because of this early return, "true || x" succeeds even when x would fail or is not
		// Boolean.
		if (left.booleanValue()) return left;
              
                Boolean right = (Boolean) rightNode.getObjectValue(contexts);
               
	        // The result is a fresh Boolean carrying the right operand's value.
	        return new Boolean(right.booleanValue());	
	    }
	    catch (ClassCastException ex)
	    {
		throw new ICEExpressionEvaluationException("\"||\": Not defined on \"" + ex.getMessage() + "\" operators.");
	    }
        }
        else throw new ICEExpressionEvaluationException("\"||\": Not defined on \"null\" operators.");
    }
}
