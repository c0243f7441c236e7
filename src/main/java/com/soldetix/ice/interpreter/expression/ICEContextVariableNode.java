/*
 * Leaf that resolves a script variable by name only at evaluation time, looking it up in the
 * contexts stack passed to getObjectValue. The same tree can therefore yield different values
 * under different contexts.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;
import com.soldetix.ice.interpreter.ICEScriptException;

public class ICEContextVariableNode implements ICEExpressionTreeNode { 

    private String variableID;


    ////////////////////////////////////////////////////////////CONSTRUCTORS///////////////////////////////////////////////////////////

    public ICEContextVariableNode(String id) { variableID = id; }


    ////////////////////////////////////////////////////////////GETTERS///////////////////////////////////////////////////////////////

    public Object getObjectValue(ICEContextsStack contexts) throws ICEExpressionEvaluationException {
        try {
            return contexts.getScriptVariable(variableID);
        }
	catch (ICEScriptException ex) {
	    // Lookup failures are rethrown with only the original message, as the evaluation exception
	    // type that tree callers expect.
	    throw new ICEExpressionEvaluationException(ex.getMessage());
	}
    }

}
