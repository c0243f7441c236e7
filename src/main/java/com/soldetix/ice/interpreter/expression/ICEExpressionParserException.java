/*
 * Checked error for expression text that the parser rejects; its message names the offending
 * token.
 */
package com.soldetix.ice.interpreter.expression;

public class ICEExpressionParserException extends Exception {

    public ICEExpressionParserException(String message) { super(message); }

}
