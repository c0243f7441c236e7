package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

/**
* This class is a <code>ICEExpressionTreeNode</code> node that models the "division" operation.
*
*/

public class ICEMultiplicativeDivisionNode extends ICEBinaryOperation implements ICEExpressionTreeNode
{
	/**
	* Public constructor with no parameters
	*/
	public ICEMultiplicativeDivisionNode()
	{
		leftNode = null;
		rightNode = null;
	}
		
	/**
	* Public constructor with two parameters that get references to the children nodes
	* @param left the reference to the left node
	* @param right the reference to the right node
	*/
	public ICEMultiplicativeDivisionNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
	{
		leftNode = left;
		rightNode = right;
	}
	
	/**
	* Implementation of the <code>ICEExpressionTreeNode</code> interface. It evaluates a division
	* operation.
	* @param contexts the stack of the visibility contexts of the variables
	* @return the result of the evaluation as a <code>Object</code> instance
	*/
	public Object getObjectValue(ICEContextsStack contexts)
		throws ICEExpressionEvaluationException
	{
		// Check the validity of the operation
		if ((leftNode == null) ||
		    (rightNode == null))
		{
			throw new ICEExpressionEvaluationException("\"/\": Not defined on \"null\" operands.");
		}
	
		// Evaluate the operation
		try
		{
			// A null operand value gives a NullPointerException from intValue, which this catch
			// does not handle.
			Integer left = (Integer) leftNode.getObjectValue(contexts);
			Integer right = (Integer) rightNode.getObjectValue(contexts);
	
			// Integer division truncates toward zero, so -7 / 2 gives -3; a zero divisor raises
			// ArithmeticException, which escapes uncaught.
			return new Integer(left.intValue() / right.intValue());
		}
		catch (ClassCastException e)
		{
			// The ClassCastException message names the operand class that is not Integer, for
			// example a String.
			throw new ICEExpressionEvaluationException("\"/\": Not defined on \"" + e.getMessage() + "\" operands.");
		}
	}
}
