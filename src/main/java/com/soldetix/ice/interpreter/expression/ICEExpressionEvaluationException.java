/*
 * Checked error for a failed evaluation of an expression tree. The two-argument form also attaches
 * a cause, silently ignoring any failure to do so.
 */
package com.soldetix.ice.interpreter.expression;

public class ICEExpressionEvaluationException extends Exception {

    public ICEExpressionEvaluationException(String message) { super(message); }
    
    public ICEExpressionEvaluationException(String message,Throwable cause){
        super(message);
        
        try {
            super.initCause(cause);
        }
        catch (Exception ex) {}
    }

}
