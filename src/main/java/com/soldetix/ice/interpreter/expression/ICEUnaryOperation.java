package com.soldetix.ice.interpreter.expression;

/**
* This class is the superclass for all unary operation type <code>ICEExpressionTreeNode</code> nodes.
*
*/

public class ICEUnaryOperation 
{
	/**
	* The reference to the child node of this node
	*/
	protected ICEExpressionTreeNode node;
		
	/**
	* This method sets the argument of this operation
	*/
	public void setOperand(ICEExpressionTreeNode node)
	{
		// Replaces any child set by a constructor; passing null makes later evaluation fail with
		// an evaluation exception.
		this.node = node;
	}
}
