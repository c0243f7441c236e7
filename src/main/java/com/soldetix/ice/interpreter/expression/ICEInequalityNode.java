/*
 * Evaluates "!=" as the exact negation of the equality test: both subtrees are evaluated and
 * compared with equals. Integer 3 and Integer 4 yield true, while two Integer 3 values yield
 * false.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICEInequalityNode extends ICEBinaryOperation implements ICEExpressionTreeNode { 

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEInequalityNode() { leftNode = null; rightNode = null; }

    public ICEInequalityNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right) {
        leftNode = left;
        rightNode = right;
    }
 
 
    ////////////////////////////////////////////////////////////GETTERS/////////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException {
        // Fails only for missing operand subtrees. Values that evaluate to null are still
        // compared, with null differing from anything but null.
        if (leftNode!=null && rightNode!=null) {            
	    Object left = leftNode.getObjectValue(contexts);
	    Object right = rightNode.getObjectValue(contexts);
	    // A null value differs from every value but another null value.
	    return new Boolean(left == null ? right != null : !left.equals(right));
        }
        else throw new ICEExpressionEvaluationException("\"!=\": Not defined on \"null\" operands.");
    }

}
