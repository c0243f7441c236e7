package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

/**
* This class is a <code>ICEExpressionTreeNode</code> node that models the "greater equal" operation.
*
*/

public class ICERelationalGreaterEqualNode extends ICEBinaryOperation implements ICEExpressionTreeNode
{
	/**
	* Public constructor with no parameters
	*/
	public ICERelationalGreaterEqualNode()
	{
		leftNode = null;
		rightNode = null;
	}
		
	/**
	* Public constructor with two parameters that get references to the children nodes
	* @param left the reference to the left node
	* @param right the reference to the right node
	*/
	public ICERelationalGreaterEqualNode(ICEExpressionTreeNode left, ICEExpressionTreeNode right)
	{
		leftNode = left;
		rightNode = right;
	}
	
	/**
	* Implementation of the <code>ICEExpressionTreeNode</code> interface. It evaluates a "greater equal"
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
			throw new ICEExpressionEvaluationException("\">=\": Not defined on \"null\" operands.");
		}
	
		// Evaluate the operation
		try 
		{
			// Only Integer operands can be compared; a null value gives a NullPointerException,
			// which escapes this catch.
			Integer left = (Integer) leftNode.getObjectValue(contexts);
			Integer right = (Integer) rightNode.getObjectValue(contexts);
	
			// The comparison is on int values, not on object identity, so two distinct Integer
			// objects holding 5 give true.
			return new Boolean(left.intValue() >= right.intValue());
		}
		catch (ClassCastException e)
		{
			// The ClassCastException message names the operand class that is not Integer.
			throw new ICEExpressionEvaluationException("\">=\": Not defined on \"" + e.getMessage() + "\" operands.");
		}
	}
}
