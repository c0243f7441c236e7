/*
 * Evaluates "==" by evaluating both subtrees and comparing the results with equals, so values must
 * match in both type and content. For example, two Integer 3 values yield true, while Integer 3
 * and String "3" yield false.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEEqualityNode extends ICEBinaryOperation implements ICEExpressionTreeNode { 

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEEqualityNode() { leftNode = null; rightNode = null; }

    public ICEEqualityNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
    {
        leftNode = left;
        rightNode = right;
    }
 
 
    ////////////////////////////////////////////////////////////GETTERS///////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        // Missing operand subtrees are an error, unlike operands that merely evaluate to null.
        if (leftNode!=null && rightNode!=null) {            
	    Object left = leftNode.getObjectValue(contexts);
	    Object right = rightNode.getObjectValue(contexts);
	    // A null value equals only another null value.
	    return new Boolean(left == null ? right == null : left.equals(right));
        }
        else throw new ICEExpressionEvaluationException("\"==\": Not defined on \"null\" operands.");
    }
}
