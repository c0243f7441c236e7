/*
 * Recursive-descent parser that turns script expression text into a tree of ICEExpressionTreeNode
 * objects and, for some entry points, evaluates that tree at once against a contexts stack. Parse
 * state is the tokenizer and the current lookahead token, both held in fields. Each entry point
 * resets them, and every grammar method leaves token on the first token it did not consume.
 * Precedence rises from || through &&, !, equality, relational, additive, multiplicative and unary
 * to primary expressions, and each binary level folds its operands left-associatively. Calls on
 * one instance must not overlap, because they share the two fields.
 */
package com.soldetix.ice.interpreter.expression;

import com.soldetix.ice.interpreter.ICEContextsStack;
import com.soldetix.ice.interpreter.ICEScriptStringTokenizer;
import com.soldetix.ice.interpreter.ICEToken;

import java.util.Vector;

/** The ICEExpressionParser class is used to parse arguments from commands and flows statements. <br>
 *
 */
public class ICEExpressionParser {

    /**
     * Lookahead token: the next unconsumed token. It is read before a grammar method is entered
     * and advanced past each token the method consumes.
     */
    private ICEToken token;
    /**
     * Token source for the current parse. Each entry point replaces it, except
     * parseFunctionExpression, which borrows the caller's tokenizer.
     */
    private ICEScriptStringTokenizer analex;

    /** Parse an expression and create and expression tree. <br>
      * @param expressionString  - expression that will be parsed
      * @exception ICEExpressionParserException if the expression is invalid
      */
    public ICEExpressionTreeNode parseExpression(String expressionString) throws ICEExpressionParserException
    {
	// The first token must be read before descending, because the grammar methods inspect token
	// before consuming anything.
	analex = new ICEScriptStringTokenizer(expressionString);
	token = analex.nextToken();

	ICEExpressionTreeNode root = logicalOrExpression();

	// Anything left over after one complete expression is rejected, such as the trailing ")" in
	// "1)".
	if (token.getType() != ICEToken.TOKEN_END) throw new ICEExpressionParserException("Parse expresion error: " + token.getValue());

	return root;
    } 

    /** Parse a function call. <br>
      * @param engineAnalex  - the engine tokenizer.
      * @param engineToken - currrent token.
      * @exception ICEExpressionParserException if the expression is invalid
      */
    public ICEExpressionTreeNode parseFunctionExpression(ICEScriptStringTokenizer engineAnalex, ICEToken engineToken) throws ICEExpressionParserException
    {
        // Parses from the caller's tokenizer and current token, consuming only as much as one
        // expression needs; it does not require the input to end afterwards.
        analex = engineAnalex;
	token = engineToken;

	ICEExpressionTreeNode root = logicalOrExpression();

        // Writes the advanced tokenizer and lookahead back through the caller's objects, so the
        // caller can continue right after the parsed expression.
        engineAnalex.set(analex);
	engineToken.set(token);

	return root;
    }

    /**
     * Lookahead left by the last parse, for example the token following an expression parsed by
     * parseFunctionExpression.
     */
    public ICEToken getCurrentToken() {return token;}

    /** Evaluate a set statement. <br>
      * @param setExpression  - expression that will be evaluated
      * @param contexts       - the contexts used in the evaluation
      * @exception ICEExpressionParserException if the expression is invalid
      * @exception ICEExpressionEvaluationException if it cannot be evaluated
      */
    public Object evaluateSetExpression(String setExpression, ICEContextsStack contexts) throws ICEExpressionParserException, ICEExpressionEvaluationException
    {
	// Expects the form identifier = expression. The identifier is only checked, not stored, and
	// the returned value is the evaluated right-hand side, so "x = 1 + 2" returns Integer 3 and
	// the caller must assign it.
	analex = new ICEScriptStringTokenizer(setExpression);

	evaluateLValue();       //identifier is not evaluated
	testEqualSign();
	return evaluateRValue(contexts);
    }

    private void evaluateLValue() throws ICEExpressionParserException
    {
	// Consumes the first token and requires it to be an identifier; its name is not kept anywhere.
	token = analex.nextToken();
	if (token.getType() != ICEToken.TOKEN_IDENTIFIER) throw new ICEExpressionParserException("Identifier expected: " + token.getValue());
    }

    private void testEqualSign() throws ICEExpressionParserException
    {
	// Consumes the token after the identifier, which must be the set token.
	token = analex.nextToken();
	if (token.getType() != ICEToken.TOKEN_SET) throw new ICEExpressionParserException("\"=\" expected: " + token.getValue());
    }

    /** Evaluate an expression. <br>
      * @param expression  - expression that will be evaluated
      * @param contexts       - the contexts used in the evaluation
      * @exception ICEExpressionParserException if the expression is invalid
      * @exception ICEExpressionEvaluationException if it cannot be evaluated
      */
    public Object evaluateRValueOnly(String expression, ICEContextsStack contexts) throws ICEExpressionParserException,ICEExpressionEvaluationException {
        // Evaluates the whole string as a right-hand side with no identifier or "=" before it, so
        // "2 * 3" yields Integer 6.
        analex = new ICEScriptStringTokenizer(expression);

        return evaluateRValue(contexts);
    }

    private Object evaluateRValue(ICEContextsStack contexts) throws ICEExpressionParserException, ICEExpressionEvaluationException
    {
	// Reads the first token of the right-hand side itself, so callers must leave analex positioned
	// just before that token.
	token = analex.nextToken();

	ICEExpressionTreeNode root = logicalOrExpression();

	// The tree is evaluated at once, and evaluation errors propagate unchanged as
	// ICEExpressionEvaluationException.
	return root.getObjectValue(contexts);
    }


    /** Evaluate arguments - used for commands arguments. <br>
      * @param argumentsString  - arguments that will be evaluated
      * @param contexts       - the contexts used in the evaluation
      * @exception ICEExpressionParserException if the expression is invalid
      * @exception ICEExpressionEvaluationException if it cannot be evaluated
      */
    public Object[] evaluateArguments(String argumentsString, ICEContextsStack contexts) throws ICEExpressionParserException, ICEExpressionEvaluationException
    {
	// Trees are collected first and evaluated only after the whole list has parsed, so a syntax
	// error anywhere means no argument is evaluated.
	Vector arguments = new Vector();

	analex = new ICEScriptStringTokenizer(argumentsString);
	token = analex.nextToken();
        
        // An empty argument string yields null rather than an empty array, so callers must handle
        // both results.
        if (token.getType() == ICEToken.TOKEN_END) return null;

        Object arg = logicalOrExpression();
	arguments.addElement(arg);
	
	// Parses a comma-separated list. For example, "1, 2+3" yields trees for 1 and 2+3, which later
	// evaluate to Integer 1 and Integer 5.
	while (token.getType() == ICEToken.TOKEN_COMMA)
	{
	    token = analex.nextToken();
	    arg = logicalOrExpression();
	    arguments.addElement(arg);
	}

	// The list must run to the end of the input, so a stray token after the last argument is a
	// parse error.
	if (token.getType() != ICEToken.TOKEN_END) throw new ICEExpressionParserException("Parse error: " + token.getValue());

	Object[] evaluatedArguments = new Object[arguments.size()];
	for (int i=0; i<arguments.size(); i++) {
	    evaluatedArguments[i] = ((ICEExpressionTreeNode) arguments.elementAt(i)).getObjectValue(contexts);	    
        }

	return evaluatedArguments;
    }


    //FOLLOWING METHODS ADDRESS RATHER THE PARSING PROBLEM OF THE EXPRESSION GRAPH
    private ICEExpressionTreeNode logicalOrExpression() throws ICEExpressionParserException
    {
	// Lowest precedence level. It loops so that "a || b || c" builds Or(Or(a,b),c), which
	// evaluates from left to right.
	ICEExpressionTreeNode node1, node2;

	node1 = logicalAndExpression(); 

	while (token.getType() == ICEToken.TOKEN_OR) {
	    token = analex.nextToken();
	    node2 = logicalAndExpression();
	    node1 = new ICELogicalOrNode(node1,node2);
	}
	return node1;
    }

    /**
     * Binds tighter than ||, so "a || b && c" parses as Or(a, And(b,c)).
     */
    private ICEExpressionTreeNode logicalAndExpression() throws ICEExpressionParserException
    { 
	ICEExpressionTreeNode node1, node2;

	node1 = logicalNotExpression();

	while (token.getType() == ICEToken.TOKEN_AND) {
	    token = analex.nextToken();
	    node2 = logicalNotExpression();
	    node1 = new ICELogicalAndNode(node1,node2);
	}
	return node1;
    }

    private ICEExpressionTreeNode logicalNotExpression() throws ICEExpressionParserException
    { 
	// At most one "!" is accepted here, and it wraps an equality expression. "!a == b" negates the
	// whole comparison, while "!!a" fails because equalityExpression cannot start with "!";
	// "!(!a)" works.
	if (token.getType() == ICEToken.TOKEN_NOT) {
	    token = analex.nextToken();
	    return new ICELogicalNotNode(equalityExpression());
	}
	else 
	    return equalityExpression();
    }

    private ICEExpressionTreeNode equalityExpression() throws ICEExpressionParserException
    {
	ICEExpressionTreeNode node1, node2;
	int tokenType;

	node1 = relationalExpression();

	// The operator type is saved before advancing, so the node kind can still be chosen after the
	// right operand has been parsed.
	tokenType = token.getType();

	// Left-associative: "a == b != c" becomes Inequality(Equality(a,b),c).
	while (tokenType == ICEToken.TOKEN_EQUAL || tokenType == ICEToken.TOKEN_DIFFERENT) {
	    token = analex.nextToken();
	    node2 = relationalExpression();

	    if (tokenType == ICEToken.TOKEN_EQUAL) node1 = new ICEEqualityNode(node1,node2);
	    else node1 = new ICEInequalityNode(node1,node2);

	    tokenType = token.getType();
	}
	return node1;
    }

    private ICEExpressionTreeNode relationalExpression() throws ICEExpressionParserException
    {
	ICEExpressionTreeNode node1, node2;
	int tokenType;

	node1 = additiveExpression();

	tokenType = token.getType();

	// Relational operators also chain left to right, so "1 < 2 < 3" parses as
	// Smaller(Smaller(1,2),3).
	while (tokenType == ICEToken.TOKEN_GREATER ||
	       tokenType == ICEToken.TOKEN_GREATER_EQUAL ||
               tokenType == ICEToken.TOKEN_SMALLER ||
               tokenType == ICEToken.TOKEN_SMALLER_EQUAL ) {
	    token = analex.nextToken();
	    node2 = additiveExpression();

	    if (tokenType == ICEToken.TOKEN_GREATER) node1 = new ICERelationalGreaterNode(node1,node2);
	    else if (tokenType == ICEToken.TOKEN_GREATER_EQUAL) node1 = new ICERelationalGreaterEqualNode(node1,node2);
            else if (tokenType == ICEToken.TOKEN_SMALLER) node1 = new ICERelationalSmallerNode(node1,node2);
            else  node1 = new ICERelationalSmallerEqualNode(node1,node2);

	    tokenType = token.getType();
	}
	return node1;

    }

    private ICEExpressionTreeNode additiveExpression() throws ICEExpressionParserException
    {
        ICEExpressionTreeNode node1, node2;
	int tokenType;

	node1 = multiplicativeExpression();

	tokenType = token.getType();
	// The left fold parses "10 - 3 - 2" as Minus(Minus(10,3),2), giving 5 rather than 10 - (3 - 2)
	// = 9.
	while (tokenType == ICEToken.TOKEN_PLUS || tokenType == ICEToken.TOKEN_MINUS)
	{
	    token = analex.nextToken();
	    node2 = multiplicativeExpression();

	    if (tokenType == ICEToken.TOKEN_PLUS) node1 = new ICEAdditivePlusNode(node1, node2);
	    else node1 = new ICEAdditiveMinusNode(node1, node2);

	    tokenType = token.getType();
	}
	return node1;

    }

    private ICEExpressionTreeNode multiplicativeExpression() throws ICEExpressionParserException
    {
        ICEExpressionTreeNode node1, node2;
	int tokenType;

	node1 = unaryExpression();

        tokenType = token.getType();
	// Same left fold, so "2 * 3 % 4" is Modulo(Multiplication(2,3),4). MUL and DIV are tested
	// first, so the remaining case below is MOD.
	while (tokenType == ICEToken.TOKEN_MUL || tokenType == ICEToken.TOKEN_MOD || tokenType == ICEToken.TOKEN_DIV)
	{
	    token = analex.nextToken();
	    node2 = unaryExpression();

	    if (tokenType == ICEToken.TOKEN_MUL) node1 = new ICEMultiplicativeMultiplicationNode(node1,node2);
            else
              if (tokenType == ICEToken.TOKEN_DIV) node1 = new ICEMultiplicativeDivisionNode(node1,node2);
              else node1 = new ICEMultiplicativeModuloNode(node1,node2);

            tokenType = token.getType();

	}
	return node1;
    }

    private ICEExpressionTreeNode unaryExpression() throws ICEExpressionParserException
    {
	int tokenType = token.getType();
	// A sign applies to a primary expression only. "-2 * 3" is Multiplication(UnaryMinus(2),3),
	// and "--2" is rejected unless written "-(-2)".
	if (tokenType == ICEToken.TOKEN_PLUS || tokenType == ICEToken.TOKEN_MINUS)
	{
	    token = analex.nextToken();
	    if (tokenType == ICEToken.TOKEN_PLUS) return new ICEUnaryPlusNode(primaryExpression());
	    else return new ICEUnaryMinusNode(primaryExpression());

	}
	else
	    return primaryExpression();
    }

    private ICEExpressionTreeNode primaryExpression() throws ICEExpressionParserException
    {
	int tokenType = token.getType();
	if (tokenType == ICEToken.TOKEN_LEFT_PARANTHESIS)
	{
	    token = analex.nextToken();
	     ICEExpressionTreeNode node = logicalOrExpression();
	    // The parenthesised expression restarts at the lowest precedence, and the closing
	    // parenthesis must come straight after it.
	    if (token.getType() != ICEToken.TOKEN_RIGHT_PARANTHESIS) throw new ICEExpressionParserException("\")\" expected: " + token.getValue());
	    token = analex.nextToken();
	    return node;
	}
	else if (tokenType == ICEToken.TOKEN_INTEGER)
	{
	    // For token text outside int range, Integer.parseInt throws NumberFormatException, which
	    // is not an ICEExpressionParserException.
	    ICEExpressionTreeNode node = new ICEIntegerConstantNode(Integer.parseInt(token.getValue()));
	    token = analex.nextToken();
	    return node;
	}
        else if (tokenType == ICEToken.TOKEN_CHAR)
        {
            // Only the first char of the token text is kept.
            ICEExpressionTreeNode node = new ICECharacterConstantNode(token.getValue().charAt(0));
            token = analex.nextToken();
            return node;
        }
        else if (tokenType == ICEToken.TOKEN_BOOLEAN)
        {
         // Boolean.valueOf yields true only for text equal to "true" ignoring case; any other text
         // gives false.
         ICEExpressionTreeNode node = new ICEBooleanConstantNode(Boolean.valueOf(token.getValue()).booleanValue());
         token = analex.nextToken();
         return node;
        }
        else if (tokenType == ICEToken.TOKEN_STRING)
        {
            ICEExpressionTreeNode node = new ICEStringConstantNode(token.getValue());
            token = analex.nextToken();
            //verif dupa punct
            if (token.getType() == ICEToken.TOKEN_POINT) {
                token = analex.nextToken();
                node = extendedObjectAccess(node);
            }
            return node;
        }
	else
	{
	    // Every other token must start a variable reference, or objectAccessExpression reports a
	    // parse error naming the token.
	    return objectAccessExpression();
	}
    }

    private ICEExpressionTreeNode objectAccessExpression() throws ICEExpressionParserException
    {
	int tokenType = token.getType();
	if (tokenType == ICEToken.TOKEN_VARIABLE_REFERENCE)
	{
	    token = analex.nextToken();
	    // The variable reference token must be followed by an identifier naming the variable,
	    // which is looked up only when the tree is evaluated.
	    if (token.getType() != ICEToken.TOKEN_IDENTIFIER) throw new ICEExpressionParserException("Identifier expected: " + token.getValue());
	    ICEExpressionTreeNode node = new ICEContextVariableNode(token.getValue());
            
            token = analex.nextToken();
            // A following point starts a chain of member or method accesses on the variable's
            // value.
            if (token.getType() == ICEToken.TOKEN_POINT) {
                token = analex.nextToken();
                node = extendedObjectAccess(node);
            }
            
            return node;
	}
	else throw new ICEExpressionParserException("Parse error: " + token.getValue());
    }
    
    private ICEExpressionTreeNode extendedObjectAccess(ICEExpressionTreeNode logicalParent) throws ICEExpressionParserException{
        // Entered with the token after a point. Each step wraps the previous node as its parent,
        // so x.a.b() becomes MethodReference(MemberReference(Variable x, a), b).
        if (token.getType() == ICEToken.TOKEN_IDENTIFIER) {
            String identifier=token.getValue();
            
	    token = analex.nextToken();
            
            // an identifier followed by "(" is a method call
            if (token.getType() == ICEToken.TOKEN_LEFT_PARANTHESIS){
                ICEExpressionTreeNode node = new ICEMethodReferenceNode(logicalParent, identifier);
                
	        token = analex.nextToken();
                // An immediate ")" means no arguments; otherwise the arguments are full
                // expressions separated by commas.
                if (token.getType()!=ICEToken.TOKEN_RIGHT_PARANTHESIS) {
                    ((ICEMethodReferenceNode) node).addArgument(logicalOrExpression());
	            while (token.getType() == ICEToken.TOKEN_COMMA) {
	                token = analex.nextToken();
	                ((ICEMethodReferenceNode) node).addArgument(logicalOrExpression());
	            }
                    if (token.getType() != ICEToken.TOKEN_RIGHT_PARANTHESIS)
                        throw new ICEExpressionParserException("\")\" expected: " + token.getValue());
                }
                
                // Consumes the ")" before checking for a further point in the chain.
                token = analex.nextToken();
                if (token.getType() == ICEToken.TOKEN_POINT) {
                    token = analex.nextToken();
                    node = extendedObjectAccess(node);
                }
                
                return node;
            }
            
            // Without "(", the identifier is a field access. token already holds the following
            // token, so no advance is needed before the point check.
            ICEExpressionTreeNode node = new ICEMemberReferenceNode(logicalParent, identifier);
            if (token.getType() == ICEToken.TOKEN_POINT) {
                token = analex.nextToken();
                node= extendedObjectAccess(node);
            }
            return node;
        }
        else
            throw new ICEExpressionParserException("Identifier expected: " + token.getValue());
    }
}
