package com.soldetix.ice.interpreter.expression;

/**
 * Base for two-operand tree nodes, holding the left and right subtrees that subclasses evaluate.
 * Either may be null, and the evaluating subclasses reject that at evaluation time.
 */
public class ICEBinaryOperation
{
    protected ICEExpressionTreeNode leftNode;

    protected ICEExpressionTreeNode rightNode;

    //////////////////////////////////////////////////////////////SETTERS/////////////////////////////////////////////////////////////

    public void setLeftOperand(ICEExpressionTreeNode node) { leftNode = node; }
    public void setRightOperand(ICEExpressionTreeNode node) { rightNode = node; }
}
