package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

/**
* This class is a <code>ICEExpressionTreeNode</code> node that models a String constant.
*
*/

public class ICEStringConstantNode implements ICEExpressionTreeNode
{
	/**
	* The constant value
	*/
	private String value;
							
	/**
	* Public constructor with no parameters
	*/
	public ICEStringConstantNode()
	{
		// An empty value keeps the new String copy made during evaluation from failing on null.
		this.value = "";
	}
	
	/**
	* Public constructor with one parameter
	* @param value the value of the constant
	*/
	public ICEStringConstantNode(String value)
	{
		this.value = value;
	}
	
	/**
	* Implementation of the <code>ICEExpressionTreeNode</code> interface. It returns a copy of the string value
	* of the <code>this.value</code> field.
	* @param contexts the stack of the visibility contexts of the variables
	* @return the value of the constant
	*/
	public Object getObjectValue(ICEContextsStack contexts)
		throws ICEExpressionEvaluationException
	{
		// Each evaluation returns a new String object, so callers never share the instance stored
		// here; a null value raises NullPointerException.
		return new String(value);
	}
}
