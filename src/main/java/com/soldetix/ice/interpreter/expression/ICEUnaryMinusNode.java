package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

/**
* This class is a <code>ICEExpressionTreeNode</code> node that models the "negation" operation.
*
*/

public class ICEUnaryMinusNode extends ICEUnaryOperation implements ICEExpressionTreeNode
{
	/**
	* Public constructor with no parameters
	*/
	public ICEUnaryMinusNode()
	{
		node = null;
	}
		
	/**
	* Public constructor with one parameter. It gets a reference to the child node
	* @param node the reference to the child node
	*/
	public ICEUnaryMinusNode(ICEExpressionTreeNode node)
	{
		this.node = node;
	}
		
	/**
	* Implementation of the <code>ICEExpressionTreeNode</code> interface. It evaluates a negation
	* operation.
	* @param contexts the stack of the visibility contexts of the variables
	* @return the result of the evaluation as a <code>Object</code> instance
	*/
	public Object getObjectValue(ICEContextsStack contexts)
		throws ICEExpressionEvaluationException
	{
		// Check the validity of the operation
		if (node == null)
		{
			throw new ICEExpressionEvaluationException("unary \"-\": Not defined on \"null\" operand.");
		}
	
		try
		{
			// The operand must evaluate to Integer; a null value gives a NullPointerException,
			// which escapes this catch.
			Integer operand = (Integer) node.getObjectValue(contexts);
	
			// Negation wraps on overflow, so Integer.MIN_VALUE stays Integer.MIN_VALUE.
			return new Integer(0 - operand.intValue());
		}
		catch (ClassCastException e)
		{
			// The ClassCastException message names the operand class that is not Integer.
			throw new ICEExpressionEvaluationException("unary \"-\": Not defined on \"" + e.getMessage() + "\" operand.");
		}
	}
}
