/*
 * Evaluates binary minus in a parsed expression tree. Both operand subtrees are evaluated against
 * the same contexts stack, cast to Integer and subtracted. A non-Integer or missing operand
 * becomes an ICEExpressionEvaluationException.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEAdditiveMinusNode extends ICEBinaryOperation implements ICEExpressionTreeNode { 

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEAdditiveMinusNode() { leftNode = null; rightNode = null; }

    public ICEAdditiveMinusNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
    {
        leftNode = left;
        rightNode = right;
    }
 
 
    ////////////////////////////////////////////////////////////GETTERS///////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        if (leftNode!=null && rightNode!=null) {
	    try {
	        Integer left = (Integer) leftNode.getObjectValue(contexts);
	        Integer right = (Integer) rightNode.getObjectValue(contexts);
               
	        // This is plain int subtraction, so it wraps on overflow: Integer.MIN_VALUE - 1 yields
	        // Integer.MAX_VALUE.
	        return new Integer(left.intValue() - right.intValue());	
	    }
	    catch (ClassCastException ex) {
	        // The ClassCastException message, which names the offending runtime class, is embedded
	        // in the error text.
	        throw new ICEExpressionEvaluationException("\"-\": Not defined on \"" + ex.getMessage() + "\" operands.");
	    }
        }
        else throw new ICEExpressionEvaluationException("\"-\": Not defined on \"null\" operands.");
    }
}
