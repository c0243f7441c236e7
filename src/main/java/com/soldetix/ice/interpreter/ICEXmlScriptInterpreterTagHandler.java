package com.soldetix.ice.interpreter;

import org.w3c.dom.Node;

/**
 * XML Script Tag Handler interface. Classes implementing this interface will be used 
 * to process those tags that appear between script opening and closing tags. 
 * The instances of classes implementing this interface are registered by those classes
 * using the ICEXmlScriptInterpreter, to handle the xml tags in which they are interested.
 */
public interface ICEXmlScriptInterpreterTagHandler 
{

  /**
   * This method handles a tag.
   *
   * @param   theTagNode       The tag definition node from script.
   * @param   scriptVariables  The script variables.
   * @param   theInterpreter   The script interpreter that will be used for
   * interpreting possible script fragments from tag attributes.
   */
  public void handleTag(Node theTagNode, ICEContextsStack scriptVariables, ICEXmlScriptInterpreter theInterpreter) throws ICEScriptException;
}
