/*
 * Evaluates binary plus with two meanings. If both operands are Integers they are added; otherwise
 * both are evaluated again and concatenated as Strings. Mixed types, other types or a missing
 * operand raise ICEExpressionEvaluationException.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEAdditivePlusNode extends ICEBinaryOperation implements ICEExpressionTreeNode { 

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEAdditivePlusNode() { leftNode = null; rightNode = null; }

    public ICEAdditivePlusNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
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
                
	        // int addition wraps on overflow, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
	        return new Integer(left.intValue() + right.intValue());	
	    }
	    catch (ClassCastException ex) {
                // This is reached when either operand is not an Integer, and both subtrees are
                // evaluated a second time here. For example, "ab" + "cd" evaluates each side twice
                // before yielding "abcd".
                try {
	            String left = (String) leftNode.getObjectValue(contexts);
	            String right = (String) rightNode.getObjectValue(contexts);
                    
	            return new String(left + right);	
	        }
	        catch (ClassCastException e) {
		    throw new ICEExpressionEvaluationException("\"+\": Not defined on \"" + e.getMessage() + "\" operands.");
	        }
	    }
        }
        else throw new ICEExpressionEvaluationException("\"+\": Not defined on \"null\" operands.");
    }
}
