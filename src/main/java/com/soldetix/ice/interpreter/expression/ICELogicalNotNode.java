/*
 * Evaluates logical "!" on a single subtree, which must yield a Boolean. The parser wraps an
 * equality expression in this node, so "!a == b" negates the whole comparison.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;

public class ICELogicalNotNode extends ICEUnaryOperation implements ICEExpressionTreeNode { 


    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICELogicalNotNode() { node = null; }

    public ICELogicalNotNode(ICEExpressionTreeNode node) { this.node = node; }


    ///////////////////////////////////////////////////////////GETTER/////////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException
    {
        // A missing subtree is an error, checked before any evaluation.
        if (node==null) throw new ICEExpressionEvaluationException("\"!\": Not defined on \"null\" operands.");

        try {
	    // Any non-Boolean value, such as Integer 1, fails the cast and becomes an evaluation error
	    // rather than being treated as true.
	    Boolean operand = (Boolean) node.getObjectValue(contexts);
	    
	    return new Boolean(!operand.booleanValue());	
	}
	catch (ClassCastException ex) {
	    throw new ICEExpressionEvaluationException("\"!\": Not defined on \"" + ex.getMessage() + "\" operands.");
	}
    }
}
