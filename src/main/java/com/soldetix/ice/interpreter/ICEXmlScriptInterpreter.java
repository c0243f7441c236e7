package com.soldetix.ice.interpreter;

import com.soldetix.ice.interpreter.expression.ICEExpressionEvaluationException;
import com.soldetix.ice.interpreter.expression.ICEExpressionParser;
import com.soldetix.ice.interpreter.expression.ICEExpressionParserException;
import com.soldetix.ice.interpreter.expression.ICEExpressionTreeNode;
import com.soldetix.ice.util.log.ICELog;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <code>ICEXmlScriptInterpreter</code> class offers ability to interpret an iceBUILDER script.
 * If different behaviour is needed for some tag handling a <code>ICEXmlScriptInterpreterTagHandler</code>
 * can be registered for that tag.
 */
public class ICEXmlScriptInterpreter implements ICEXmlScriptInterpreterTagHandler {
  private Document scriptDocument;

  private Hashtable tagHandlers;
  // functions declared in this script
  private Hashtable functions;

  private ICELog log;
  private boolean interrupted = false;

  public void interrupt() {
     this.interrupted = true;
  }

  public ICEXmlScriptInterpreter( Document document) {
     scriptDocument = document;

     tagHandlers = new Hashtable();
     functions   = new Hashtable();
     log = null;
  }

  public ICEXmlScriptInterpreter( Document document, ICELog log) {
     scriptDocument = document;

     tagHandlers = new Hashtable();
     functions   = new Hashtable();
     this.log = log;
  }

  private void log( final int level, final String message) {
    if ( log != null) {
      // the log call is made inside a privileged block
      final ICELog finalLog = log;
      final String thisString = this.toString();
      // The log call runs with this class's own permissions, so the logger works even when the
      // code calling the script has fewer permissions.
      AccessController.doPrivileged(new PrivilegedAction(){
         @Override
         public Object run() {
           finalLog.log( level, thisString, message);
           return null;
         }
      });
    }
  }

  private void log( final int level, final String[] tokens) {
    if ( log != null) {
      // the log call is made inside a privileged block
      final ICELog finalLog = log;
      final String thisString = this.toString();
      AccessController.doPrivileged(new PrivilegedAction(){
         @Override
         public Object run() {
           finalLog.log( level, thisString, tokens);
           return null;
         }
      });
    }
  }

  private String newLine() {
    if ( log != null) {
      return log.newLine();
    } else {
      return System.getProperty("line.separator");
    }
  }

  /**
  * This function registers a tag handler for the given tag name.
  */
  public void registerTagHandler( String tagName, ICEXmlScriptInterpreterTagHandler handler) {
    // There is at most one handler per tag name; a new registration replaces the old one.
    if ( tagHandlers.containsKey(tagName)) {
      // if a handler was already registered for that tag then delete that handler
      tagHandlers.remove(tagName);
      log( ICELog.DEBUG, "Remove tag handler for tag: "+tagName);
    }
    tagHandlers.put( tagName, handler);
    log( ICELog.DEBUG, "Add tag handler "+handler.getClass().getName()+" for tag: "+tagName);
  }

  /**
   * Interpret an iceBUILDER script document.
   * This function throws an exception if an error occurs while executing a statement in the script.
   *
   * @throws com.soldetix.ice.interpreter.ICEScriptException if a problem occurs
   */
  public void interpret() throws ICEScriptException {
    log( ICELog.DEBUG, "Start to interpret the script document.");

    // The stack gets a base context here; ICE-SCRIPT then pushes its own context on top of it.
    ICEContextsStack contexts = new ICEContextsStack();
    contexts.pushNewContext();
    interpret( scriptDocument.getDocumentElement(), contexts);

    log( ICELog.DEBUG, "End to interpret the script document.");
  }

  /**
   * Interpret an iceBUILDER script document.
   * This function throws an exception if an error occurs while executing a statement in the script.
   *
   * @throws com.soldetix.ice.interpreter.ICEScriptException if a problem occurs
   */
  public void interpret( ICEContextsStack contexts) throws ICEScriptException {
    log( ICELog.DEBUG, "Start to interpret the script document.");

    interpret( scriptDocument.getDocumentElement(), contexts);

    log( ICELog.DEBUG, "End to interpret the script document.");
  }

  /**
   * This function handles the statements in the script.
   *
   * @param node the <code>Node</code> from where the interpretation begins
   * @param contexts the current <code>ICEContextsStack</code>
   */
  public void interpret( Node node, ICEContextsStack contexts) throws ICEScriptException {

    // Checked before each node, so interrupt() takes effect at the next statement, including
    // between loop iterations, but not inside a running expression evaluation.
    if ( interrupted == true) {
       throw new ICEScriptInterruptedException( "Interrupted on: "+node.getNodeName());
    }

    // Text and comment nodes between statements are ignored. Only elements are treated as
    // statements.
    if ("#text".equals(node.getNodeName())) {
      return;
    }
    if ("#comment".equals(node.getNodeName())) {
      return;
    }
    log( ICELog.DEBUG, "Try to interpret tag: "+node.getNodeName());

    // A registered handler replaces the built-in action for that tag, including built-in tags such
    // as IF or WHILE.
    if ( tagHandlers.containsKey( node.getNodeName()) ) {
      ICEXmlScriptInterpreterTagHandler handler = (ICEXmlScriptInterpreterTagHandler)(tagHandlers.get( node.getNodeName()));
      log( ICELog.DEBUG, "Call tag handler "+handler.getClass().getName()+" for tag: "+node.getNodeName());

      handler.handleTag( node, contexts, this);
    } else {
      log( ICELog.DEBUG, "Call the interpreter for tag: "+node.getNodeName());
      handleTag( node, contexts, this);
    }
  }

  @Override
  public void handleTag( Node node, ICEContextsStack contexts, ICEXmlScriptInterpreter interpreter) throws ICEScriptException {
    String nodeName = node.getNodeName();

    try {
      if ( nodeName.equals( "ICE-SCRIPT")) { ICESCRIPT( node, contexts);
      } else if ( nodeName.equals( "VARIABLE")) { VARIABLE( node, contexts);
      } else if ( nodeName.equals( "BLOCK")) { BLOCK( node, contexts);
      } else if ( nodeName.equals( "IF")) { IF( node, contexts);
      } else if ( nodeName.equals( "WHILE")) { WHILE( node, contexts);
      } else if ( nodeName.equals( "SET")) { SET( node, contexts);
      } else if ( nodeName.equals( "CALL")) { CALL( node, contexts);
      } else if ( nodeName.equals( "FUNCTION")) { FUNCTION( node, contexts);
      } else if ( nodeName.equals( "BREAK")) { BREAK( node, contexts);
      } else if ( nodeName.equals( "TRY")) { TRY( node, contexts);
      } else if ( nodeName.equals( "EXCEPTION")) { EXCEPTION( node, contexts);
      } else { log( ICELog.DEBUG, "No default action is defined for tag: "+nodeName);
      }
    } catch ( ICEScriptBreakException ex) {
        // A BREAK must reach the enclosing WHILE, ICE-SCRIPT or function call unchanged. Wrapping
        // it as a plain ICEScriptException would stop those handlers from seeing it.
        throw ex; // pass the exception to a potential enclosure WHILE instruction
    } catch ( ICEScriptException ex) {
        String exMessage = ex.getMessage();
        if ( exMessage == null) {
          exMessage = "";
        }
        // The path is added only at the innermost failing tag. Outer tags see "Stack:" already in
        // the message and only wrap the exception, so the path names the node that failed, not
        // every ancestor.
        if ( !exMessage.contains( "Stack:")) {
          exMessage += " Stack: " + getPath(node);
        }
        ICEScriptException newEx = new ICEScriptException( exMessage, ex);
        throw newEx;
      }
  }

  /**
   * Returns the absolute path of the node
   * @param node - <code>Node</code> the node with the absolute path
   * @return <code>String</code> the absolute path of the node
   */
  public static String getPath( Node node) {
    if ( node == null) {
      return null;
    }

    Node parentNode = null;
    String result   = "";

    // Produces segments like "ICE-SCRIPT[1]/WHILE[2]/SET[1]". The index counts earlier siblings
    // with the same name, starting at 1, the same way XPath does.
    result = node.getNodeName() + "[" + getNodeIndex( node) + "]";

    parentNode = node.getParentNode();

    while ( parentNode != null) {
      result     = parentNode.getNodeName() + "[" + getNodeIndex( parentNode) + "]/" + result;
      parentNode = parentNode.getParentNode();
    }

    return result;
  }

  /**
   * Returns the node index in the children of his parent
   * @param node - <code>Node</code> the node from where the index is searched
   * @return <code>int</code> the index of the node
   */
  public static int getNodeIndex( Node node) {
    int     nodeIndex    = 1;
    Node    current      = node.getPreviousSibling();
    String  searchedName = node.getNodeName();
    // Returns -1 when the node has no name, so the path shows "[-1]" for that segment.
    if ( searchedName == null) {
      return -1;
    }
    String  name         = null;

    while ( current != null) {
      name    = current.getNodeName();

      if ( searchedName.equals( name)) {
        nodeIndex++;
      }
      current = current.getPreviousSibling();
    }

    return nodeIndex;
  }


  /**
   * This function calls recursivly the statement and information mode tags.
   *
   * @param node the <code>Node</code> from where the interpretation begins
   * @param contexts the current <code>ICEContextsStack</code>
   */
  public void expand( Node node, ICEContextsStack contexts) throws ICEScriptException {

    Node    currentNode = node.getFirstChild();

    while ( currentNode != null) {
      interpret( currentNode, contexts);

      currentNode = currentNode.getNextSibling();
    }

  }

  /**
   * Checks if a name is a declared function.
   *
   * @param functionName the function name
   *
   * @return <tt>true</tt> if the name is a function
   * @return <tt>false</tt> if the name is not a function
   */
  public boolean isFunction( String functionName) {
    return functions.containsKey( functionName);
  }

  /**
   * This function creates a new <code>ICEContext</code> that contains the
   * parameters and their values for a function call.
   *
   * @param node the <code>Node</code> containing the declaration of the function
   * @param contexts the current <code>ICEContextsStack</code>
   * @param expression the <code>String</code> representing the expression, from where
   * the parameters values (parameters used in function call) are evaluated
   */
  private void createFunctionContext( Node node, ICEContextsStack contexts, String expression)
  throws ICEScriptException {
    String functionName   = null;
    String functionArguments = null;

    try {
      // The lookup chain throws NullPointerException when the attribute is absent; that exception
      // is turned into a script error here.
      functionName = node.getAttributes().getNamedItem("NAME").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing FUNCTION name: "+node.getAttributes(), e);
    }

    try {
      functionArguments = node.getAttributes().getNamedItem("ARGUMENTS").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing FUNCTION arguments: "+node.getAttributes(), e);
    }

    // create a new context for the function parameters
    contexts.pushNewContext();
    // A variable named like the function holds its return value; callers read it with
    // getScriptVariable(functionName) after the body runs.
    contexts.addScriptVariable( functionName, "java.lang.Object");

    ICEScriptStringTokenizer fst = new ICEScriptStringTokenizer( functionArguments);
    ICEScriptStringTokenizer est = new ICEScriptStringTokenizer( expression);
    // The expression must begin with "name(". Its first argument token is then read so the
    // matching loop can start on it.
    ICEToken eToken = est.nextToken();

    if ( eToken.getType() != ICEToken.TOKEN_IDENTIFIER) {
      throw new ICEScriptException( "Identifier expected: "+expression, null);
    }
    eToken = est.nextToken();
    if ( eToken.getType() != ICEToken.TOKEN_LEFT_PARANTHESIS) {
      throw new ICEScriptException( "\"(\" expected: "+expression, null);
    }
    eToken = est.nextToken();

    ICEToken fToken = fst.nextToken();

    // With an empty ARGUMENTS list the loop is skipped, so the closing ")" is consumed here.
    if ( fToken.getType() == ICEToken.TOKEN_END) {
      if ( eToken.getType() != ICEToken.TOKEN_RIGHT_PARANTHESIS) {
        throw new ICEScriptException( "\")\" expected: "+expression, null);
      }
      eToken = est.nextToken();
    }

    // Walks the declared ARGUMENTS and the call's arguments together. Each declared item consumes
    // one call argument, and both must end together. The token types come from
    // ICEScriptStringTokenizer and are the same as in SET and CALL.
    while ( fToken.getType() != ICEToken.TOKEN_END) {
      if ( fToken.getType() == ICEToken.TOKEN_IDENTIFIER) {
        String functionVariable = fToken.getValue();
        fToken = fst.nextToken();
        ICEExpressionTreeNode root;
          try {
            ICEExpressionParser parser = new ICEExpressionParser();
            // The parser continues from eToken and moves est past the argument expression, so est
            // then points at the following "," or ")".
            root = parser.parseFunctionExpression( est, eToken);
          } catch( ICEExpressionParserException e){
             throw new ICEScriptException( "Error parsing argument in: "+expression, e);
          }

        Object value;
        try {
          value = root.getObjectValue( contexts);
        } catch ( ICEExpressionEvaluationException ex) {
            throw new ICEScriptException( "Error evaluating argument in: "+expression, ex);
        }
        contexts.addScriptVariable( functionVariable, "java.lang.Object");
        contexts.updateScriptVariable( functionVariable, value);
      } else if ( fToken.getType() == ICEToken.TOKEN_LEFT_BRACKET) {
        fToken = fst.nextToken();
        if ( fToken.getType() != ICEToken.TOKEN_IDENTIFIER) {
          throw new ICEScriptException( "Identifier expected: "+functionArguments, null);
        }
        String functionVariable = fToken.getValue();
        fToken = fst.nextToken();
        if ( fToken.getType() != ICEToken.TOKEN_RIGHT_BRACKET) {
          throw new ICEScriptException( "\"[\" expected: "+functionArguments, null);
        }

        if ( eToken.getType() != ICEToken.TOKEN_IDENTIFIER) {
          throw new ICEScriptException( "Identifier expected: "+expression, null);
        }
        contexts.addScriptVariableReference( functionVariable, eToken.getValue());
        eToken = est.nextToken();
        fToken = fst.nextToken();
      } else {
        throw new ICEScriptException( "\"[\" or identifier expected: "+functionArguments, null);
      }

      if ( fToken.getType() == ICEToken.TOKEN_COMMA) {
        if ( eToken.getType() != ICEToken.TOKEN_COMMA) {
          throw new ICEScriptException( "\",\" expected: "+expression, null);
        }
        eToken = est.nextToken();
        fToken = fst.nextToken();
      } else {
        if ( fToken.getType() == ICEToken.TOKEN_END) {
          if ( eToken.getType() != ICEToken.TOKEN_RIGHT_PARANTHESIS) {
            throw new ICEScriptException( "\")\" expected: "+expression, null);
          }
          eToken = est.nextToken();
        } else {
          throw new ICEScriptException( "\",\" or end of data expected: "+functionArguments, null);
        }
      }
    }

    // Anything after the closing ")" in the call is rejected.
    if ( eToken.getType() != ICEToken.TOKEN_END) {
      throw new ICEScriptException( "End of data expected: "+expression, null);
    }

  }

  /**
   * Returns an <code>String</code> representation of this object.
   */
  @Override
  public String toString() {
    return "["+this.getClass().getName()+"]";
  }

  /* ==========================================
     This part contains default action for tags
     ========================================== */

  /**
   * This function creates a <code>ICEContext</code> for the script,
   * expands recursively the content of the script,
   * and then pops the context of the script.
   */
  private void ICESCRIPT( Node node, ICEContextsStack contexts) throws ICEScriptException {
    contexts.pushNewContext();
    int contextNumber = contexts.getCurrentContextNumber();

    try {
      expand( node, contexts);
    } catch ( ICEScriptBreakException ex) {
      // BREAK stops the script body. Contexts pushed under this one are dropped so the following
      // popContext removes the script's own context.
      contexts.releaseUpperContexts( contextNumber);
    }

    contexts.popContext();
  }

  /**
   * The function works in three ways based on the attributes of this tag:
   *
   * 1. If it has a REFERENCE attribute, a reference variable is created,
   *    pointing to the value of the REFERENCE (null, a declared function call
   *    result or an r-value expression);
   * 2. If it has an ARGUMENTS attribute, a new variable of the given type is created
   *    and initialized with the evaluated arguments;
   * 3. If neither REFERENCE nor ARGUMENTS is specified, a new variable of the given
   *    type is created without arguments.
   */
  private void VARIABLE( Node node, ICEContextsStack contexts) throws ICEScriptException {
    String name = null;
    String type = null;
    String arguments = null;

    try {
      name = node.getAttributes().getNamedItem("NAME").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing VARIABLE name: "+node.getAttributes(), e);
    }

    try {
      type = node.getAttributes().getNamedItem("TYPE").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing VARIABLE type: "+node.getAttributes(), e);
    }

    try {
      arguments = node.getAttributes().getNamedItem("ARGUMENTS").getNodeValue();
    } catch( NullPointerException e){
       // if the ARGUMENTS is not found then do nothing
    }

    String reference = null;
    try {
      reference = node.getAttributes().getNamedItem("REFERENCE").getNodeValue();
    } catch( NullPointerException e){
       // if REFERENCE is not found then do nothing
    }

    // a REFERENCE takes precedence over ARGUMENTS
    if ( reference != null) {
      Object value = evaluateReference( reference, contexts);
      // create a reference variable
      contexts.addReference( name, type, value);
    } else {
      // the variable is normal
      if ( arguments == null) {
        contexts.addScriptVariable( name, type);
      } else {
        try {
          ICEExpressionParser parser = new ICEExpressionParser();
          Object [] args = parser.evaluateArguments( arguments, contexts);
          contexts.addScriptVariable( name, type, args);
        } catch( ICEScriptException e){
           throw e;
        } catch ( Exception ex) {
          throw new ICEScriptException( ex.getMessage(), ex);
        }
      }
    }

  }

  /**
   * This function creates a <code>ICEContext</code> for the block,
   * expands recursively the content of the block,
   * and then pops the context of the block.
   */
  private void BLOCK( Node node, ICEContextsStack contexts) throws ICEScriptException {
    contexts.pushNewContext();

    expand( node, contexts);

    contexts.popContext();
  }

  /**
   * The function handles the CALL instruction. It takes the body of the tag,
   * identifies the first token and will continue based on the identification:
   * - if the token is of type 1 the body is evaluated as the right side of an
   *   implicit assignment;
   * - if the token is an identifier it must be the name of a declared function,
   *   which is then called.
   */
  private void CALL( Node node, ICEContextsStack contexts) throws ICEScriptException {
    String callExpression = "";
    Node currentNode = node.getFirstChild();

    // get the body of the tag (body containing the child elements)
    while ( currentNode != null) {
      // Only the node values of the children are joined. Element children have a null value, and
      // that adds the text "null" to the expression.
      String x = currentNode.getNodeValue();
      callExpression = callExpression + x;
      currentNode = currentNode.getNextSibling();
    }

    // a new ICEScriptStringTokenizer is opened over this expression
    ICEScriptStringTokenizer st = new ICEScriptStringTokenizer( callExpression);
    ICEToken token = st.nextToken();
    // Here a call is treated as the right side of a dummy assignment to "dummy". A function call
    // never takes this branch; it starts with an identifier.
    if ( token.getType() == ICEToken.TOKEN_VARIABLE_REFERENCE) {
      ICEExpressionParser parser = new ICEExpressionParser();
      try {
        parser.evaluateSetExpression( "dummy = "+callExpression, contexts);
        return;
      } catch ( Exception ex) {
        throw new ICEScriptException( ex.getMessage(), ex);
      }
    } else if ( token.getType() != ICEToken.TOKEN_IDENTIFIER) {
      throw new ICEScriptException( "Identifier expected in CALL: "+callExpression, null);
    }

    String functionName = "";
    String identifier = token.getValue();

    if ( isFunction( identifier)) {
      // execute the code of the function
      functionName = token.getValue();
    } else {
      throw new ICEScriptException( "Identifier \""+identifier+"\" is not a function name in CALL.", null);
    }

    // create a function context and evaluate the arguments
    createFunctionContext( (Node) functions.get( functionName), contexts, callExpression);

    // Remembered after createFunctionContext, so a BREAK inside the function unwinds back to the
    // argument context. popContext then removes it, and a BREAK does not leave the function.
    int contextNumber = contexts.getCurrentContextNumber();
    try {
      expand( (Node) functions.get( functionName), contexts);
    } catch ( ICEScriptBreakException ex) {
      // release all the contexts created by the previous function call.
      contexts.releaseUpperContexts( contextNumber);
    }

    contexts.popContext();
  }

  /**
   * Evaluates a reference to a Java object.
   * The function receives a String representing the reference to a Java object.
   * If the String is "null" the result is null.
   * If the first token is an identifier, it must be the name of a declared function,
   * and the result of calling that function is returned; otherwise an exception is thrown.
   * In any other case the String is evaluated as an r-value expression.
   */
  private Object evaluateReference( String expression, ICEContextsStack contexts) throws ICEScriptException {
    Object result = null;
    // Only the exact text "null" counts. Leading or trailing spaces send it to the expression
    // parser.
    if ( expression.equals( "null")) {
      return (result = null);
    }

    // a new ICEScriptStringTokenizer is opened over this expression
    ICEScriptStringTokenizer st = new ICEScriptStringTokenizer( expression);
    ICEToken token = st.nextToken();

    String instruction = token.getValue();

    // one possibility is that the expression is an r-value expression,
    // or the REFERENCE expression is a function call
    if ( token.getType() == ICEToken.TOKEN_IDENTIFIER) {

      if ( isFunction( instruction)) {
        // the reference is a call to a declared function
        result = evaluateFunctionCall( expression, contexts);
      } else {
        throw new ICEScriptException( "Error in REFERENCE:  Processing Module not suported inside REFERENCE.", null);
      }
    } else {
      // if the expression is a value then parse it
      ICEExpressionParser parser = new ICEExpressionParser();
      try {
        result = parser.evaluateRValueOnly( expression, contexts);
      } catch ( Exception ex) {
        throw new ICEScriptException( ex.getMessage(), ex);
      }
    }

    return result;
  }

  /**
   * This function is used only for the function call inside the REFERENCE
   * attribute
   */
  private Object evaluateFunctionCall( String expression, ICEContextsStack contexts) throws ICEScriptException {

    Object result = null;
    // a new ICEScriptStringTokenizer is opened over this expression
    ICEScriptStringTokenizer st = new ICEScriptStringTokenizer( expression);
    ICEToken token = st.nextToken();

    // If the first token is not an identifier the result stays null. evaluateReference only calls
    // this with an identifier.
    if ( token.getType() == ICEToken.TOKEN_IDENTIFIER) {
      // the identifier must be a declared function
      if ( !isFunction( token.getValue())) {
        throw new ICEScriptException( "\""+token.getValue()+"\" is not a declared function in SET: "+expression, null);
      } else {
        // evaluate the statement from the function
        String functionName = token.getValue();

        // create a function context and evaluate the arguments
        createFunctionContext( (Node) functions.get( functionName), contexts, expression.substring( 1 + expression.indexOf((int) '=')));

        int contextNumber = contexts.getCurrentContextNumber();
        try {
          expand( (Node) functions.get( functionName), contexts);
        } catch ( ICEScriptBreakException ex) {
          // release all the contexts created by the previous function call.
          contexts.releaseUpperContexts( contextNumber);
        }
        result = contexts.getScriptVariable( functionName);

        contexts.popContext();
      }
    }

    return result;
  }

  /**
   * This function handles SET statements of the form IDENTIFIER = expression.
   * If the token after "=" is an identifier, it must be a declared function
   * and the result of the function is assigned to the identifier;
   * otherwise the expression is evaluated and its result is assigned to the identifier.
   */
  private void SET( Node node, ICEContextsStack contexts) throws ICEScriptException {
    String setExpression = "";
    Node currentNode = node.getFirstChild();

    // get the body of the tag (body containing the child elements)
    while ( currentNode != null) {
      String x = currentNode.getNodeValue();
      setExpression = setExpression + x;
      currentNode = currentNode.getNextSibling();
    }

    log( ICELog.DEBUG, "set expression: "+setExpression);

    // a new ICEScriptStringTokenizer is opened over this expression
    ICEScriptStringTokenizer st = new ICEScriptStringTokenizer( setExpression);
    ICEToken token = st.nextToken();
    if ( token.getType() != ICEToken.TOKEN_IDENTIFIER) {
      throw new ICEScriptException( "Identifier expected in SET: "+setExpression, null);
    }
    String identifier = token.getValue();
    token = st.nextToken();
    if ( token.getType() != ICEToken.TOKEN_SET) {
      throw new ICEScriptException( "\"=\" expected in SET: "+setExpression, null);
    }
    Object value = null;

    token = st.nextToken();
    // A right side starting with an identifier must be a function call. A plain "x = y" is
    // rejected here and never reaches the expression parser.
    if ( token.getType() == ICEToken.TOKEN_IDENTIFIER) {
      if ( !isFunction( token.getValue())) {
        throw new ICEScriptException( "\""+token.getValue()+"\" is not a declared function in SET: "+setExpression, null);
      } else {
        // evaluate the statement from the function
        String functionName = token.getValue();

        // create a function context and evaluate the arguments
        createFunctionContext( (Node) functions.get( functionName), contexts, setExpression.substring( 1 + setExpression.indexOf((int) '=')));

        int contextNumber = contexts.getCurrentContextNumber();
        try {
          expand( (Node) functions.get( functionName), contexts);
        } catch ( ICEScriptBreakException ex) {
          // release all the contexts created by the previous function call.
          contexts.releaseUpperContexts( contextNumber);
        }
        value = contexts.getScriptVariable( functionName);

        contexts.popContext();

        // Assigned after popContext, so the target is looked up in the caller's contexts, not the
        // function's.
        contexts.updateScriptVariable( identifier, value);

        return;
      }
    }

    // a new ICEExpressionParser is used to evaluate this expression
    ICEExpressionParser parser = new ICEExpressionParser();

    try {
      value = parser.evaluateSetExpression( setExpression, contexts);
      log( ICELog.DEBUG, "set evaluated to: "+value);

      // update the identifier value with the resulting value
      contexts.updateScriptVariable( identifier, value);
    } catch ( ICEScriptException ex) {
      throw ex;
    } catch ( Exception ex) {
      throw new ICEScriptException( ex.getMessage(), ex);
    }
  }

  /**
   * This function takes the condition of the IF statement. It create a
   * ICEExpressionTree for the condition expression. The tree is evaluated and
   * an Boolean.Object is obtained.
   * If this object is true, the IF body up to ELSE is expanded,
   * otherwise the part after ELSE is expanded.
   */
  private void IF( Node node, ICEContextsStack contexts) throws ICEScriptException {
    // push a new temporary context on current contexts stack
    contexts.pushNewContext();

    String condition = null;

    try {
      condition = node.getAttributes().getNamedItem("CONDITION").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing IF condition: "+node.getAttributes(), e);
    }

    // a new ICEExpressionParser is used to evaluate this expression
    Object conditionValue = null;
    try {
      ICEExpressionParser parser = new ICEExpressionParser();
      conditionValue = parser.parseExpression( condition).getObjectValue( contexts);
      if ( !(conditionValue instanceof Boolean)) {
       // if the expression did not evaluate to a Boolean then this is not a boolean expression
       throw new ICEScriptException( "Not a boolean expression in IF: "+condition, null);
      } else {
       // if the evaluated expression is true then expand the statements in if
       if ( ((Boolean) conditionValue).booleanValue()) {
         Node currentNode = node.getFirstChild();
         // expand the IF
         while ( currentNode != null) {
           String x = currentNode.getNodeName();
           // if the ELSE is found the IF expands stops
           if ( x.equals( "ELSE")) {
             break;
           }
           interpret( currentNode, contexts);
           currentNode = currentNode.getNextSibling();
         }
       } else {
         // skip the IF part;
         Node currentNode = node.getFirstChild();
         // Moves past ELSE before the loop ends, so the ELSE part starts at the sibling after it.
         // Without an ELSE, nothing runs.
         while ( currentNode != null) {
           String x = currentNode.getNodeName();
           currentNode = currentNode.getNextSibling();
           if ( x.equals( "ELSE")) {
             break;
           }
         }
         // expand the ELSE part
         while ( currentNode != null) {
           interpret( currentNode, contexts);
           currentNode = currentNode.getNextSibling();
         }
       }
      }
    } catch ( ICEScriptException ex) {
       throw ex;
    } catch ( Exception ex) {
      // The cause is dropped here, unlike WHILE, which keeps it.
      throw new ICEScriptException( ex.getMessage(), null);
    }

    // pop the temporary context from contexts stack
    contexts.popContext();
  }

  /**
   * This function takes the condition of the WHILE statement. It create a
   * ICEExpressionTree for the condition expression. The tree is evaluated and
   * an Boolean.Object is obtained.
   * The WHILE body is expanded repetitively as long as the condition evaluates
   * to true, or until a BREAK is found.
   */
  private void WHILE( Node node, ICEContextsStack contexts) throws ICEScriptException {
    contexts.pushNewContext();
    // Remembered so a BREAK from nested BLOCK, IF or function contexts can unwind back to the
    // loop's own context before it is popped.
    int contextNumber = contexts.getCurrentContextNumber();

    String condition = null;

    try {
      condition = node.getAttributes().getNamedItem("CONDITION").getNodeValue();
    } catch( NullPointerException e){
       throw new ICEScriptException("Missing WHILE condition: "+node.getAttributes(), e);
    }

    // a new ICEExpressionParser is used to evaluate this expression
    Object conditionValue = null;
    try {
      ICEExpressionParser parser = new ICEExpressionParser();
      // The same parser is reused and the condition is parsed again on each pass, so changes to
      // variables inside the body take effect.
      conditionValue = parser.parseExpression( condition).getObjectValue( contexts);
      if ( !(conditionValue instanceof Boolean)) {
       // if the expression did not evaluate to a Boolean then this is not a boolean expression
       throw new ICEScriptException( "Not a boolean expression in WHILE: "+condition, null);
      } else {
       try {
       // expand the WHILE as long as a boolean condition is true
       while ( ((Boolean) conditionValue).booleanValue()) {
         Node currentNode = node.getFirstChild();
         // expand the WHILE
         while ( currentNode != null) {
           interpret( currentNode, contexts);
           currentNode = currentNode.getNextSibling();
         }
         // evaluate the condition again
         conditionValue = parser.parseExpression( condition).getObjectValue( contexts);
         if ( !(conditionValue instanceof Boolean)) {
          // if the expression did not evaluate to a Boolean then this is not a boolean expression
          throw new ICEScriptException( "Not a boolean expression in WHILE: "+condition, null);
         }
       }
       } catch ( ICEScriptBreakException ex) {
         contexts.releaseUpperContexts( contextNumber);
       }
      }
    } catch ( ICEScriptException ex) {
        throw ex;
    } catch ( Exception ex) {
      throw new ICEScriptException( ex.getMessage(), ex);
    }

    contexts.popContext();
  }

  /**
   * This function remembers the function for further use.
   */
  private void FUNCTION( Node node, ICEContextsStack contexts) throws ICEScriptException {
     String functionName = null;

     try {
       functionName = node.getAttributes().getNamedItem("NAME").getNodeValue();
     } catch( NullPointerException e){
       throw new ICEScriptException("Missing FUNCTION name: "+node.getAttributes(), e);
     }

     // A later FUNCTION with the same name replaces the earlier one. Declarations take effect only
     // when the tag is run, so a CALL placed before it fails.
     if ( functions.containsKey( functionName)) {
       // if the function already exists in the list of known function (declared in this document)
       // then the user wants to update the function code
       functions.remove( functionName);
     }
     // Stores the node itself. The body and ARGUMENTS are read again on every call.
     functions.put( functionName, node);
  }

  /**
   * This functions tells that a break statement was found.
   */
  private void BREAK( Node node, ICEContextsStack contexts) throws ICEScriptException {
     // Caught by the nearest enclosing WHILE, CALL, function call or ICE-SCRIPT; handleTag
     // rethrows it unchanged on the way up.
     throw new ICEScriptBreakException("");
  }

  /**
   * This functions handles the TRY statement. It handles the CATCH statement too,
   * executing it if an exception happens in the try statement (and the exception
   * type is the same with the one from CATCH) or otherwise ignoring it.
   *
   */
  private void TRY( Node node, ICEContextsStack contexts) throws ICEScriptException {
     ICEScriptException exceptionFromCatch = null;
     ICEScriptException exceptionFromTry   = null;
     Throwable cause              = null;
     boolean exceptionFound       = false;
     boolean exceptionCaught      = false;
     boolean tryEndedOK           = false;
     boolean catchEndedOK         = false;
     boolean catchFound           = false;
     String nodeName              = null;

     Node currentNode = node.getFirstChild();

     // First pass only checks that a CATCH or FINALLY exists; a TRY with only FINALLY passes this
     // check.
     while ( currentNode != null) {
       nodeName = currentNode.getNodeName();
       if ( "CATCH".equals( nodeName) || "FINALLY".equals( nodeName)) {
         catchFound = true;
         break;
       }
       currentNode = currentNode.getNextSibling();
     }

     if ( !catchFound) {
       log( ICELog.ERROR, "Missing CATCH clause in TRY block.");
       throw new ICEScriptException( "Missing CATCH clause in TRY block.");
     }

     currentNode = node.getFirstChild();

     int contextNumber = contexts.getCurrentContextNumber();
     try {
       // push a new context to enclose the statements from TRY block
       contexts.pushNewContext();

       nodeName = null;
       while ( currentNode != null) {
         nodeName = currentNode.getNodeName();

         // expand the TRY
         if ( "CATCH".equals( nodeName) || "FINALLY".equals( nodeName)) {
           break;
         }
         interpret( currentNode, contexts);
         currentNode = currentNode.getNextSibling();
       }

       // Only reached when the TRY body finished; on an exception this context is released in the catch.
       contexts.popContext();

       // if an exception did not occurred then the TRY block ended ok
       tryEndedOK = true;
     } catch ( ICEScriptException ex) {
       // drop the TRY context and any contexts left above it by the failing statement
       contexts.releaseUpperContexts( contextNumber);
       exceptionFound   = true;
       exceptionFromTry = ex;
       exceptionCaught  = false;

       // find the innermost cause of the exception (at most 10 levels deep)
       cause = (Throwable) ex;
       int iterationNumber = 0;
       // Stops after 10 steps, so with a deeper chain the class tested against CATCH is the 11th
       // exception down, not the root one.
       while ( cause.getCause() != null && iterationNumber < 10) {
         cause = cause.getCause();
         iterationNumber++;
       }

       log( ICELog.DEBUG, "An exception was found: "+cause.getClass());
       log( ICELog.DEBUG, "Exception message:"+cause.getMessage());

       // skip the statements from TRY
       nodeName = null;
       // currentNode still points at the first CATCH or FINALLY found by the TRY loop, so the
       // search for a matching CATCH starts there. CATCH clauses are tried in document order and
       // the first match wins.
       while ( currentNode != null) {
         nodeName = currentNode.getNodeName();
         if ( "FINALLY".equals( nodeName)) {
           break;
         }
         if ( "CATCH".equals( nodeName)) {
           String exceptionType = null;
           Class exceptionClass = null;

            try {
              exceptionType = currentNode.getAttributes().getNamedItem("EXCEPTION").getNodeValue();
            } catch( NullPointerException e){
               log( ICELog.ERROR, "Missing exception type in CATCH clause. Stack: "+getPath(currentNode));
               // The new exception wraps the TRY exception. Setting exceptionFromCatch makes a
               // following FINALLY report a CATCH failure.
               exceptionFromCatch = new ICEScriptException("Missing exception type in CATCH clause. Stack: "+getPath(currentNode), ex);
               throw exceptionFromCatch;
            }

           try {
             exceptionClass = Class.forName( exceptionType);
           } catch ( ClassNotFoundException ex2) {
             log( ICELog.ERROR, "Exception type from CATCH clause not found. Stack: "+getPath(currentNode));
             exceptionFromCatch = new ICEScriptException("Exception type from CATCH clause not found. Stack: "+getPath(currentNode), ex);
             throw exceptionFromCatch;
           }

           if ( cause == null && ( exceptionType.equals( "com.soldetix.ice.interpreter.ICEScriptException") || exceptionType.equals( "java.lang.Exception"))) {
           // if this exception has no cause and the exception type
           // is declared as "com.soldetix.ice.interpreter.ICEScriptException" or "java.lang.Exception" then catch this exception in order to
           // enclose statemens in this catch
             exceptionCaught = true;

             contexts.pushNewContext();
             Node currentSubNode = currentNode.getFirstChild();

             try {
               while ( currentSubNode != null) {
                 interpret( currentSubNode, contexts);
                 currentSubNode = currentSubNode.getNextSibling();
               }
             } catch ( ICEScriptException ex2) {
               exceptionFromCatch = ex2;
               throw ex2;
             }

             contexts.popContext();
             catchEndedOK = true;

             break;
           }

           if ( cause != null && exceptionClass.isInstance( cause)) {
             exceptionCaught = true;
             contexts.pushNewContext();
             Node currentSubNode = currentNode.getFirstChild();

             try {
               while ( currentSubNode != null) {
                 interpret( currentSubNode, contexts);
                 currentSubNode = currentSubNode.getNextSibling();
               }
             } catch ( ICEScriptException ex2) {
               exceptionFromCatch = ex2;
               throw ex2;
             }

             contexts.popContext();
             catchEndedOK = true;
             break;
           }
         }
         currentNode = currentNode.getNextSibling();
       }
     } finally {
       while ( currentNode != null) {
         if ( currentNode.getNodeName().equals( "FINALLY")) {
           // push a new context to enclose the statements from a separate context
           contexts.pushNewContext();

           try {
           Node currentSubNode = currentNode.getFirstChild();
           // expand the FINALLY
           while ( currentSubNode != null) {
             interpret( currentSubNode, contexts);
             currentSubNode = currentSubNode.getNextSibling();
           }
           } catch ( ICEScriptException ex) {
              Throwable cause2 = (Throwable) ex;
              while ( cause2.getCause() != null) {
                cause2 = cause2.getCause();
              }
              log( ICELog.ERROR, "FINALLY block ended unexpectedly.");
              throw new ICEScriptException( "FINALLY block ended unexpectedly:"+ex.getMessage());
           }

            // internal exceptions
            if ( exceptionFromCatch != null) {
                log( ICELog.ERROR, "The CATCH block ended unexpectedly."+exceptionFromCatch.getMessage());
                throw new ICEScriptException( "The CATCH block ended unexpectedly."+exceptionFromCatch.getMessage());
            }
            if ( !tryEndedOK) {
               log( ICELog.DEBUG, "TRY block ended unexpectedly");
            }

            // normal exceptions
            if ( exceptionFound && !exceptionCaught) {
              // throw unhandled exception from try block to upper class try block
              log( ICELog.ERROR, "The exception was not caught by any of the CATCH blocks. "+exceptionFromTry.getMessage());
              throw new ICEScriptException( "The exception was not caught by any of the CATCH blocks. "+exceptionFromTry.getMessage(), cause);
            }
            if ( exceptionCaught && !catchEndedOK) {
              log( ICELog.ERROR, "The CATCH block ended unexpectedly.");
              throw new ICEScriptException( "The CATCH block ended unexpectedly.");
            }
            // This pops only the FINALLY context; the TRY context was already removed before.
            contexts.popContext();

            break;
         }
         currentNode = currentNode.getNextSibling();
       }
     }
     // Reached when there is no FINALLY after the point where the CATCH search stopped, or when it
     // was skipped. With a FINALLY, an uncaught exception was already thrown inside it.
     if ( exceptionFound && !exceptionCaught) {
       // throw unhandled exception from try block to upper class try block
       log( ICELog.ERROR, "The exception was not caught by any of the CATCH blocks. "+exceptionFromTry.getMessage());
       throw new ICEScriptException( "The exception was not caught by any of the CATCH blocks. "+exceptionFromTry.getMessage(), cause);
     }
  }

  /**
   * This functions handles the EXCEPTION statement. It takes the message and
   * throws an ICEScriptException.
   */
  private void EXCEPTION( Node node, ICEContextsStack contexts) throws ICEScriptException {
    String exceptionExpression = "";
    Node currentNode = node.getFirstChild();

    // get the body of the tag (body containing the child elements)
    while ( currentNode != null) {
      String x = currentNode.getNodeValue();
      exceptionExpression = exceptionExpression + x;
      currentNode = currentNode.getNextSibling();
    }

    // a new ICEExpressionParser is used to evaluate this expression
    ICEExpressionParser parser = new ICEExpressionParser();

    Object message = null;
    try {
      // create a fictive assignment to evaluate the exception expression
      exceptionExpression = "dummy = "+exceptionExpression;
      message = parser.evaluateSetExpression( exceptionExpression, contexts);
    } catch ( Exception ex) {
      throw new ICEScriptException( ex.getMessage(), null);
    }

    // A body that evaluates to null still throws, only without the message.
    if ( message != null) { // a null in the expression should not be interpreted as message
      throw new ICEScriptException( "User exception: "+message.toString(), null);
    } else {
      throw new ICEScriptException( "User exception.", null);
    }
  }

}
