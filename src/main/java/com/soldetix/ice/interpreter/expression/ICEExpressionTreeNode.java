/*
 * Contract shared by every tree node: compute the node's value against a contexts stack.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public interface ICEExpressionTreeNode {
   Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException;
}
