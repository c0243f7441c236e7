/*
 * Evaluates "&&" with short-circuiting. The left subtree is evaluated first, and the right one
 * only if the left is true; operands must be Boolean.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICELogicalAndNode extends ICEBinaryOperation implements ICEExpressionTreeNode { 

    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICELogicalAndNode() { leftNode = null; rightNode = null; }

    public ICELogicalAndNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
    {
        leftNode = left;
        rightNode = right;
    }
 
 
    ////////////////////////////////////////////////////////////GETTERS///////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
      if (leftNode!=null && rightNode!=null) {
	  try {
	      Boolean left = (Boolean) leftNode.getObjectValue(contexts);
	      // A false left operand returns that same Boolean, so "false && x" succeeds even if x is
	      // not Boolean or cannot be evaluated.
	      if (!left.booleanValue()) return left;

	      Boolean right = (Boolean) rightNode.getObjectValue(contexts);

	      return new Boolean(right.booleanValue());	
	    }
          catch (ClassCastException ex) {
	      // A non-Boolean operand's ClassCastException message, which names its class, is folded
	      // into the error text.
	      throw new ICEExpressionEvaluationException("\"&&\": Not defined on \"" + ex.getMessage() + "\" operands.");
          }
      }
      else throw new ICEExpressionEvaluationException("\"&&\": Not defined on \"null\" operands.");
    }

}
