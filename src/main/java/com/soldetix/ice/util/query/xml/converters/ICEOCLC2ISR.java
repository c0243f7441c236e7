/*
 * Turns an OCLC-style postfix query string into an ISR object. The inner tokenizer splits the text
 * into terms (value plus slash-separated attributes), operators and a #LIMITERS marker. toISR
 * reduces these on a stack into a TERM/AND/OR/NOT DOM tree under an OCLC root with EXPRESSION,
 * LIMITERS, RANKING and RAWDATA children. It then serializes that document, runs it through the
 * OCLC2ISR.xsl stylesheet and wraps the parsed result. The fields analex, ranking and notRanking
 * are set by each toISR call and read by createTermNode during it.
 */
package com.soldetix.ice.util.query.xml.converters;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRConverter;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;
import com.soldetix.ice.util.query.xml.ICEXmlISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Converter registered under the syntax name returned by getSyntax; the stylesheet does the final
 * ISR mapping, this class only builds the intermediate OCLC XML.
 */
public class ICEOCLC2ISR implements ICEISRConverter {
  
  private static final String SYNTAX = "OCLC";
  public static final String DEFAULT_OPERATOR = "AND";
  
  /**
   * @see com.soldetix.ice.util.query.ICEISRConverter#getSyntax()
   */
  public String getSyntax() {
    return SYNTAX;
  }
  
  /**
   * Lexical unit produced by ICEOCLCTokenizer.nextToken; the type is one of the TOKEN_* constants
   * and the value is an ICEOCLCTerm for terms, the operator text for operators, and null for the
   * #LIMITERS marker.
   */
  public static class ICEOCLCToken 
  {  
    public static final int TOKEN_TERM = 0;
    public static final int TOKEN_OPERATOR = 1;
    public static final int TOKEN_LIMITERS = 2;
    public static final int TOKEN_UNKNOWN = 3;
    public static final int TOKEN_END = 4;
    
    private int type = TOKEN_END;
    private Object value = null;
    
    /**
     * A token built this way is marked unknown and holds a fresh placeholder object rather than
     * null.
     */
    public ICEOCLCToken() {
      type = TOKEN_UNKNOWN;
      value = new Object();
    }
    
    public ICEOCLCToken(int type, Object value) {
      this.type = type;
      this.value = value;
    }
    
    public int getType() {
      return type;
    }
    public Object getValue () {
      return value;
    }
    
    /**
     * Copies type and value from another token in place, so one holder object can be reused across
     * reads.
     */
    public void set(ICEOCLCToken token) {
      this.value = token.getValue();
      this.type = token.getType();
    }
    
    public String toString() {
      return value.toString();
    }
  }
  
  /**
   * One name=value pair from a term's attribute list; the name later becomes an XML element name.
   */
  public class ICEOCLCAttribute
  {
    public String name = null;
    public String value = null;
    
    public ICEOCLCAttribute(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }
  
  /**
   * Parsed term such as two two/u=1016;r=3 giving value "two two" and attributes u=1016 and r=3.
   */
  public class ICEOCLCTerm 
  {
    private String termValue = null;
    private Vector attribTable = new Vector();
    
    public ICEOCLCTerm(String value) throws ICEOCLCParseException {
      // Only the first slash splits value from attributes, so later slashes stay inside the
      // attribute text.
      int slashInd = value.indexOf("/");
      if (slashInd == -1) throw new ICEOCLCParseException("Attribute is missing: "+value);
      termValue = value.substring(0, slashInd);
      String attributes = value.substring(slashInd+1);
      // Empty segments such as a doubled ';' are skipped by StringTokenizer, and a bare slash with
      // nothing after it yields a term with no attributes.
      StringTokenizer strTokenizer = new StringTokenizer(attributes, ";");
      while (strTokenizer.hasMoreElements())
      {
        String pair = strTokenizer.nextToken();
        // Splits on the first '=', so in a=b=c the attribute value is "b=c".
        int eqInd = pair.indexOf("=");
        if (eqInd == -1) throw new ICEOCLCParseException("'=' is missing: "+value);
        attribTable.add(new ICEOCLCAttribute(pair.substring(0, eqInd), pair.substring(eqInd+1)));
      }
    }
    public Vector getAttributes() {
      return attribTable;
    }
    public String getTermValue() {
      return termValue;
    }
  }
  
  /**
   * Reads the query with a StreamTokenizer; toISR uses nextToken and hasMoreElements, while
   * nextElement returns only the raw string of the next token.
   */
  public class ICEOCLCTokenizer implements java.util.Enumeration {
    
    StreamTokenizer strTokenizer = null;
    
    public ICEOCLCTokenizer(String data) {
      strTokenizer = new StreamTokenizer(new StringReader(data));
      strTokenizer.resetSyntax();
      strTokenizer.eolIsSignificant(false);
      strTokenizer.slashStarComments(false);
      strTokenizer.slashSlashComments(false);
      // Every printable ASCII character is made a word character, then space is turned back into
      // whitespace and '"' into a quote, so words are runs of non-space characters and quoted text
      // arrives whole with ttype '"'.
      strTokenizer.wordChars(' ','~');
      strTokenizer.whitespaceChars(' ',' ');
      strTokenizer.quoteChar('"');
    }
    
    /**
     * Returns one term, operator or #LIMITERS token, throwing NoSuchElementException at end of
     * input and a parse exception when a term lacks its slash or '=' parts.
     */
    public ICEOCLCToken nextToken() throws NoSuchElementException, ICEOCLCParseException
    {
      try {
        if (strTokenizer.nextToken() == StreamTokenizer.TT_EOF) throw new NoSuchElementException("No more tokens.");
        String tokenValue = strTokenizer.sval;
        int lastType = -1;
        lastType = strTokenizer.ttype;
        // A quoted phrase must be followed directly by a word starting with '/'; the quotes are
        // put back, so "one one" then /u=1 becomes a term whose value keeps the quote characters.
        if (strTokenizer.ttype == '"') {
          if (strTokenizer.nextToken() == StreamTokenizer.TT_EOF) throw new ICEOCLCParseException("Attributes are missing.");
          tokenValue = "\"" + tokenValue + "\"";
          if (strTokenizer.sval.indexOf("/") != 0) throw new ICEOCLCParseException("Attributes are missing.");
          tokenValue += strTokenizer.sval;
        }
        // Operators and the marker match case-insensitively; a quoted token can never match
        // because its value now starts with '"'.
        if ("AND".equalsIgnoreCase(tokenValue) || "OR".equalsIgnoreCase(tokenValue) || "NOT".equalsIgnoreCase(tokenValue))
          return new ICEOCLCToken(ICEOCLCToken.TOKEN_OPERATOR, tokenValue);
        if ("#LIMITERS".equalsIgnoreCase(tokenValue))
          return new ICEOCLCToken(ICEOCLCToken.TOKEN_LIMITERS, null);
        
        // Unquoted words are joined with single spaces until one contains a slash, so two then
        // two/u=1 become "two two/u=1".
        if (((char) lastType) != '"') {
          // if is word
          StringBuffer buff = new StringBuffer(tokenValue);
          String nextToken = null;
          while (buff.indexOf("/") == -1) {
            int tokenType = strTokenizer.nextToken();
            nextToken = strTokenizer.sval;
            // A quote, operator, #LIMITERS or end of input ends the term; pushBack leaves that
            // token to be read again, and the term then fails in ICEOCLCTerm if no slash was
            // collected.
            if (tokenType == StreamTokenizer.TT_EOF || (((char) strTokenizer.ttype) == '"') || "AND".equalsIgnoreCase(nextToken) || "OR".equalsIgnoreCase(nextToken) || "NOT".equalsIgnoreCase(nextToken) || "#LIMITERS".equalsIgnoreCase(nextToken)) {
              strTokenizer.pushBack();
              break;
            }
          
            buff.append(' ').append(nextToken);
          }
          tokenValue = buff.toString();
        }
        
        return new ICEOCLCToken(ICEOCLCToken.TOKEN_TERM, new ICEOCLCTerm(tokenValue));
      } catch (IOException e) {
        throw new ICEOCLCParseException(e.getMessage());
      }
    }
    
    /**
     * Unlike nextToken this neither classifies nor joins words and returns sval as StreamTokenizer
     * left it.
     */
    public Object nextElement() throws NoSuchElementException
    {
      try {
        strTokenizer.nextToken();
        return strTokenizer.sval;
      } catch (IOException e) {
        throw new NoSuchElementException(e.getMessage());
      }
    }
    
    /**
     * Peeks by reading one token and pushing it back, so calling it does not advance the stream.
     */
    public boolean hasMoreElements()
    {
      boolean hasMore;
      try {
        hasMore = strTokenizer.nextToken() != StreamTokenizer.TT_EOF;
        strTokenizer.pushBack();
        return hasMore;
      } catch (IOException e) {
        return false;
      }
    }
  }
  
  public class ICEOCLCParseException extends Exception 
  {
    public ICEOCLCParseException(String message) {
      super(message);
    }
  }
  
  /**
   * Per-call parse state: the tokenizer, the space-separated term values collected for RANKING,
   * and the flag that stops collecting once the limiter section starts.
   */
  private ICEOCLCTokenizer analex = null;
  private String ranking = null;
  private boolean notRanking = false;
  
  public static void main(String[] args)
  {
    StringBuffer query = new StringBuffer();
    for( int i = 0; i < args.length; i++ )
      query.append(args[i]).append(" ");
    try {
      // Sample postfix input: the terms "one one" and "two two" are joined by the first AND, then
      // three and four are each joined to the result by the following ANDs.
      ICEISR isr = new ICEOCLC2ISR().toISR("\"one one\"/u=1016;r=3;p=3;s=2;t=100;c=1 two two/u=1016;r=3;p=3;s=2;t=100;c=1 AND three/u=1016;r=3;p=3;s=2;t=100;c=1 AND four/u=1016;r=3;p=3;s=2;t=100;c=1 AND");
      System.out.println(isr.toString());
      isr = new ICEOCLC2ISR().toISR("one/u=30;r=3;p=3;s=2;t=100;c=1 two/u=1016;r=3;p=3;s=2;t=100;c=1 AND three/u=1016;r=3;p=3;s=2;t=100;c=1 AND four/u=1016;r=3;p=3;s=2;t=100;c=1 AND #LIMITERS 12.09.2005/u=30;r=3");
      System.out.println(isr.toString());
    } catch (ICEQueryException e) {
      System.err.println(e.getMessage());
    }
  }
  
  /**
   * Builds a TERM element holding a VALUE text child and one child element per attribute, in the
   * order the attributes were parsed.
   */
  public Node createTermNode(Document document, ICEOCLCTerm term) {
    // TERM
    //   |
    //   +- VALUE - (TEXT)term.value                     
    //   |                                                     
    //   +- AttributeName - (TEXT) AttributeValue
    Node nodeTerm = document.createElement("TERM");
    Node nodeVal = document.createElement("VALUE");
    nodeTerm.appendChild(nodeVal);
    Node text = document.createTextNode(term.getTermValue());
    // While notRanking is false, each term value plus a trailing space is appended to ranking, so
    // only expression terms reach RANKING.
    if (!notRanking)
      ranking+=term.getTermValue()+" ";
    nodeVal.appendChild(text);
    Vector attributes = term.getAttributes();
    for (int i = 0; i < attributes.size(); i++) {
      ICEOCLCAttribute attrib = (ICEOCLCAttribute) attributes.get(i);
      // DOM createElement throws DOMException for a name that is not a valid XML name; toISR
      // reports that as an ICEQueryException.
      Node nodeAttrib = document.createElement(attrib.name);
      Node textAttrib = document.createTextNode(attrib.value);
      nodeAttrib.appendChild(textAttrib);
      nodeTerm.appendChild(nodeAttrib);
    }
    return nodeTerm;
  }
  
  /**
   * Combines two operand nodes under the operator; a postfix "a b NOT" means a AND NOT b.
   */
  public Node createComplexNode(Document document, String oper, Node left, Node right) {
    // IF oper = "NOT" THEN 
    //
    //  OBOOL - (AND)
    //          
    //  |
    //  - (left) nodeTerm1
    //  - (right)
    //
    //          NOT - nodeTerm2
    // ELSE
    //
    //  OBOOL - oper
    //  |
    //  - (left) nodeTerm1
    //  - (right) nodeTerm2
    //
    Node node = null;
    // Element names are upper-cased, so "or" and "OR" both produce an OR element.
    if ("NOT".equalsIgnoreCase(oper)) node = document.createElement("AND");
    else node = document.createElement(oper.toUpperCase());
    node.appendChild(left);
    if ("NOT".equalsIgnoreCase(oper)) {
      Node notNode = document.createElement("NOT");
      notNode.appendChild(right);
      node.appendChild(notNode);
    } else node.appendChild(right);
    return node;
  }
  
  /**
   * Builds the OCLC document, fills EXPRESSION from the postfix tokens before #LIMITERS and
   * LIMITERS from those after it, then converts the result to an ISR through the stylesheet.
   */
  public ICEISR toISR(String query) throws ICEQueryException {
    
    Document oclc = ICEXmlUtil.createXmlDocument();
    
    //create main OCLC node
    Node oclcNode = oclc.createElement("OCLC");
    oclc.appendChild(oclcNode);
    //create EXPRESSION
    Node expressionNode = oclc.createElement("EXPRESSION");
    oclcNode.appendChild(expressionNode);
    //create LIMITERS
    Node limitersNode = oclc.createElement("LIMITERS");
    oclcNode.appendChild(limitersNode);
    //create RANKING
    Node rankingNode = oclc.createElement("RANKING");
    oclcNode.appendChild(rankingNode);
    //create RAWDATA
    Element dataElement = oclc.createElement("RAWDATA");
    dataElement.setAttribute("syntax", "OCLC");
    oclcNode.appendChild(dataElement);
    //create TextNode for RAWDATA
    Node textNode = oclc.createTextNode(query);
    dataElement.appendChild(textNode);
    
    
    // extract terms
    ranking = "";
    notRanking = false;
    analex = new ICEOCLCTokenizer(query);
    
    // dismount expression and add it on RawTree
    Stack stack = new Stack();
    try {
      ICEOCLCToken token = null;
      // Each pass pushes consecutive terms, then applies the operator that ended the run; two
      // operands are popped, right first, and one combined node is pushed.
      while (analex.hasMoreElements()) {
        do {
          token = analex.nextToken();
          if (token.getType() == ICEOCLCToken.TOKEN_TERM) {
            Node localNode = this.createTermNode(oclc, (ICEOCLCTerm) token.getValue());
            stack.add(localNode);
          }
        } while ((token.getType() == ICEOCLCToken.TOKEN_TERM) && analex.hasMoreElements());
        if (token.getType() == ICEOCLCToken.TOKEN_OPERATOR) {
          try 
          {
            Node right = (Node) stack.pop();
            Node left = (Node) stack.pop();
            stack.add(createComplexNode(oclc, (String) token.getValue(), left, right));
          } 
          catch (EmptyStackException e) { throw new ICEOCLCParseException("Operand is missing: "+query); }
        } else {
          if (token.getType() == ICEOCLCToken.TOKEN_LIMITERS) {
            break;
          } else {
            // Reached when input ended on a term; more than one node left means some operands were
            // never joined.
            if (stack.size() > 1) throw new ICEOCLCParseException("Operator is missing: "+query);
          }
        }
      }
      // An empty query leaves the stack empty, so EXPRESSION stays without children instead of
      // raising an error.
      if (stack.size() > 1) throw new ICEOCLCParseException("Operator is missing: "+query);
      if (stack.size() > 0) expressionNode.appendChild((Node) stack.pop());
      stack.clear();
      // From here terms still go into LIMITERS but no longer into ranking.
      notRanking = true;
      while (analex.hasMoreElements()) {
        do {
          token = analex.nextToken();
          if (token.getType() == ICEOCLCToken.TOKEN_TERM) {
            Node localNode = this.createTermNode(oclc, (ICEOCLCTerm) token.getValue());
            stack.add(localNode);
          }
        } while ((token.getType() == ICEOCLCToken.TOKEN_TERM) && analex.hasMoreElements());
        if (token.getType() == ICEOCLCToken.TOKEN_OPERATOR) {
          try 
          {
            Node right = (Node) stack.pop();
            Node left = (Node) stack.pop();
            stack.add(createComplexNode(oclc, (String) token.getValue(), left, right));
          } 
          catch (EmptyStackException e) { throw new ICEOCLCParseException("Operand is missing: "+query); }
        } else {
          if (token.getType() == ICEOCLCToken.TOKEN_LIMITERS) {
              // Only one #LIMITERS marker is accepted per query.
              throw new ICEOCLCParseException("Not permitted to have more than one #LIMITERS section.");
          } else {
            if (stack.size() > 1) throw new ICEOCLCParseException("Operator is missing: "+query);
          }
        }
      }
      if (stack.size() > 1) throw new ICEOCLCParseException("Operator is missing: "+query);
      if (stack.size() > 0) limitersNode.appendChild((Node) stack.pop());
    } catch (ICEOCLCParseException e) {
      throw new ICEQueryException(e.getMessage());
    }
    catch (Exception e)
    {
      throw new ICEQueryException(e.getMessage());
    }
    
    // add terms on RANKING
    Node rankingTerms = oclc.createTextNode(ranking);
    rankingNode.appendChild(rankingTerms);
    
    // transform with OCLC2ISR.xsl
    Writer out = null;
    String styleSheetName = "OCLC2ISR.xsl";
    Reader reader = null;
    
    try
    {
      StringWriter stringWriter = new StringWriter();
      // The DOM is written to a string so the stylesheet renderer can read it back through a
      // Reader.
      ICEXmlUtil.serialize(oclc,new StreamResult(stringWriter));
      reader = new StringReader(stringWriter.toString() );
    }
    catch (TransformerException e)
    {
      throw new ICEQueryException(e.getMessage());
    }
      
    Document isr=null;
    try
    {
      // The rendered ISR XML is returned as a Writer whose text is parsed below.
      out = ICEXslUtil.renderXmlDocument(reader, styleSheetName, null);
    }
    catch (SAXException e)
    {
      throw new ICEQueryException( e.getMessage() );
    }
    catch (FileNotFoundException e)
    {
      throw new ICEQueryException( e.getMessage() );
    }

    // create dom
    try
    {
      // The second argument false is passed through to ICEXmlUtil.createXmlDocument, and normalize
      // merges adjacent text nodes under the root.
      isr = ICEXmlUtil.createXmlDocument(out.toString(),false);
      isr.getDocumentElement().normalize();
    }
    catch (IOException e)
    {
      throw new ICEQueryException(e.getMessage());
    }
    catch (SAXException e)
    {
      throw new ICEQueryException("Xml error: " + e.getMessage() );
    }

    ICEXmlISR xmlISR = ICEXmlISRFactory.makeXmlISR( isr );
    // Schema checking applies only when the global setting is on and the factory returned a
    // non-null ISR.
    if( ICEISRSettings.isCheckISR() && xmlISR != null )
      xmlISR.setISRSchema( getSyntax() );
    return xmlISR;
  }
}
