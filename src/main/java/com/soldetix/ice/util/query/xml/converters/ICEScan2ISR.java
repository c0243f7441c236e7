/*
 * Turns a free-text Scan query into an ISR object. toISR first builds a DOM document whose Scan
 * root holds EXPRESSION, LIMITERS, RANKING and RAWDATA children. The nested ICEScanTokenizer then
 * cuts the query into ICEScanToken objects. The query and keyword methods pull those tokens
 * through the shared analex and token fields and append KEYWORD or attribute elements to the first
 * two sections, while keyword also collects the ranking text. The finished document is serialized,
 * transformed with the Scan2ISR.xsl stylesheet, parsed again and handed to ICEXmlISRFactory.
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
import java.io.StringReader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
* This class converts a Scan query to ISR query
*/
public class ICEScan2ISR implements ICEISRConverter {

  /**
   * Returned by getSyntax, which toISR also uses as the ISR schema name when ISR checking is
   * enabled.
   */
  private static final String SYNTAX = "Scan";

  public String getSyntax() {
    return SYNTAX;
  }

  public static final String DEFAULT_OPERATOR = "AND";

  /**
   * This class represent a token of a Scan Query
   */
  public static class ICEScanToken {

    /**
     * Type codes produced by getToken. keyword accepts only WORD, MULTI_WORD, PHRASE,
     * PROPERTY_NAME/PROPERTY_VALUE and ATTRIBUTE. Any other type reaching it, such as a
     * parenthesis group or an operator, raises a parse exception.
     */
    public static final int TOKEN_START_GROUP = 1;
    public static final int TOKEN_END_GROUP   = 2;
    public static final int TOKEN_PHRASE      = 3;
    public static final int TOKEN_WORD        = 4;
    public static final int TOKEN_OPERATOR    = 5;
    public static final int TOKEN_UNARY       = 6;
    public static final int TOKEN_ATTRIBUTE   = 7;
    public static final int TOKEN_UNKNOWN     = 8;
    public static final int TOKEN_END         = 9;
    public static final int TOKEN_PROPERTY_NAME = 10;
    public static final int TOKEN_PROPERTY_VALUE = 11;
    public static final int TOKEN_LIMITER     = 12;
    public static final int TOKEN_MULTI_WORD  = 13;

    /**
     * These defaults are overwritten by every constructor.
     */
    private int    type= TOKEN_END;
    private String value= null;

    /**
     * Creates a token with type TOKEN_UNKNOWN and an empty value.
     */
    public ICEScanToken () {
      this.type= TOKEN_UNKNOWN;
      this.value= "";
    }

    /**
     * Creates a token with a given type and a given value string.
     */
    public ICEScanToken (int type, String value) {
      this.type= type;
      this.value= value;
    }

    /**
     * Creates a token with a given type and a given value a char.
     */
    public ICEScanToken (int type, char value) {
      // Wraps the single character in a one-character string, as used for parentheses and
      // unexpected characters.
      char tmp[]= new char[1];
      tmp[0]= value;
      this.type= type;
      this.value= new String (tmp);
    }

    /**
     * Creates a token with a given type and a given string formed by two chars.
     */
    public ICEScanToken (int type, char value1, char value2) {
      char tmp[]= new char[2];
      tmp[0]= value1;
      tmp[1]= value2;
      this.type= type;
      this.value= new String (tmp);
    }

    /**
     * Returns the type of this token.
     */
    public int getType () {
      return type;
    }

    /**
     * Returns the value of this token.
     */
    public String getValue () {
      return value;
    }

    /**
     * Sets the value and the type of this token with the one from the provided token.
     */
    public void set (ICEScanToken token) {
      // Tokens are mutable, so this copies both fields of another token into this one.
      this.value= token.getValue ();
      this.type=  token.getType();
    }

    public String toString () {
      return this.value;
    }

  }

  /**
   *  This class makes a Scan query analisys
   *  The Scan query is read char by char if needed
   */
  public class ICEScanTokenizer implements Enumeration {

    /**
     * data holds the query plus a trailing space, and index is the read cursor into it.
     * endDetected is set once nextToken has handed out an END token.
     */
    private String data= null;
    private int index;
    private boolean endDetected;

    /**
     * Lookahead queue: tokens already scanned while reading an earlier token. getToken hands them
     * out first-in-first-out before scanning any further input.
     */
    private Vector<ICEScanToken> savedTokens= new Vector<ICEScanToken>();

    /**
     * Skips all blank characters from current position in input data.
     */
    private void skipSpaces () {

      while (index < data.length() && Character.isWhitespace(data.charAt(index))) {
        index++;
      }

    }

    /**
     * Copies only the cursor, input and end flag, so tokens still queued in savedTokens stay with
     * this instance.
     */
    public void set (ICEScanTokenizer tokenizer) {
      this.endDetected= tokenizer.endDetected;
      this.index= tokenizer.index;
      this.data= tokenizer.data;
    }

    /**
     * Initializes an internal state for space separated tokenization.
     */
    public ICEScanTokenizer(String data) {
      // The appended space acts as a sentinel. The scanning loops read data.charAt(++index)
      // without bounds checks and stop on whitespace, so the last real character is always
      // followed by one. For example, "cat" becomes "cat " of length 4; after the word is read
      // index is 3, which equals length-1, so the next call returns END.
      this.data=data + " ";
      this.index= 0;
      this.endDetected= false;
    }

    public int getCurrentIndex () {
      return this.index;
    }

    /**
     * Rewinds the cursor and the end flag but leaves savedTokens as it is.
     */
    public void reset () {
      this.index= 0;
      this.endDetected= false;
    }

    /**
     * Reads the token corresponding to current position in the input data.
     */
    private ICEScanToken getToken () {

      char ch;
      ICEScanToken token= null;

      // Queued lookahead tokens take priority over scanning the input.
      if (savedTokens.size() > 0) {

        token= savedTokens.get(0);
        savedTokens.remove(0);
        return token;

      } else {

        skipSpaces ();
        // Only the sentinel space is left, so the input is exhausted.
        if (index >= (data.length()-1)) {
          return new ICEScanToken (ICEScanToken.TOKEN_END, "End of input.");
        }

        ch= data.charAt(index);
        if (ch == '(') {
          token= new ICEScanToken (ICEScanToken.TOKEN_START_GROUP, ch);
          index++;
        } else if (ch == ')') {
          token= new ICEScanToken (ICEScanToken.TOKEN_END_GROUP, ch);
          index++;
        } else if (ch == '"') {
          // Phrase scanner with three states: state 0 reads plain characters, state 1 follows a
          // backslash and takes the next character literally, and -1 means the closing quote was
          // found. For example, the text "a\"b" in quotes yields the phrase a"b.
          StringBuffer buf= new StringBuffer ();
          int state = 0;

          while (state != -1 && index < data.length()-1) {
                    ch = data.charAt(++index);
                    switch (state) {
                      case 0:{
                                           if (ch == '\\') state=1;
                        else if (ch == '"')  state=-1;
                        else buf.append(ch);
                      }break;
                      case 1:{state= 0; buf.append(ch);}break;
                    }
          }

          // If the loop ran out of input without a closing quote, ch is the last character read.
          // The token then comes back UNKNOWN, carrying the opening quote and whatever text was
          // collected.
          if (ch != '"') {
            return new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, "\"" + buf.toString());
          }

          // index was left on the closing quote; this moves it to the following character.
          ch= data.charAt(++index);
          return new ICEScanToken (ICEScanToken.TOKEN_PHRASE, buf.toString());

        } else if (ch == ':') {
          // Attribute code after a colon: only letters are collected, and the first non-letter is
          // left unread. The match is case-sensitive, so ":TITLE" gives ATTRIBUTE TITLE, while
          // ":title" gives UNKNOWN.
          StringBuffer buf= new StringBuffer ();

          ch= data.charAt(++index);
          while (Character.isLetter(ch)) {
            buf.append(ch);
            ch= data.charAt(++index);
          }

          String code = buf.toString();
          if (code.equals("CONTRIBUTOR") || code.equals("COVERAGE")  || code.equals("CREATOR")    ||
              code.equals("DATE")        || code.equals("DESCRIPTION") || code.equals("FORMAT")   ||
              code.equals("IDENTIFIER")  || code.equals("LANGUAGE")    || code.equals("PUBLISHER") ||
              code.equals("RELATION")    || code.equals("RIGHTS")      || code.equals("SUBJECT")   ||
              code.equals("TITLE")       || code.equals("TYPE")        || code.equals("SOURCE") ) {
            return new ICEScanToken (ICEScanToken.TOKEN_ATTRIBUTE, code);
          } else {
            return new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, buf.toString());
          }

        } else if (ch == '[') {
           // Property syntax [name = "value"]. PROPERTY_NAME is returned at once, and the matching
           // PROPERTY_VALUE (or UNKNOWN/END) is queued in savedTokens for the next call. Running
           // past the end of the data throws StringIndexOutOfBoundsException, which is turned into
           // END.
           try {
              StringBuffer propertyName= new StringBuffer ();

              index++;
              skipSpaces();
              ch=data.charAt(index);
              // The name may contain only letters and digits. The first other character is
              // appended and the name so far comes back UNKNOWN.
              while (!Character.isWhitespace(ch) && ch != '=') {
                propertyName.append(ch);
                if (!Character.isLetterOrDigit(ch)) {
                  return new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, propertyName.toString ());
                }
                ch=data.charAt(++index);
              }
              skipSpaces ();
              if (index >= (data.length()-1)) {
                return new ICEScanToken (ICEScanToken.TOKEN_END, "End of input.");
              }

              // The post-increment consumes the '=' character.
              ch=data.charAt(index++);
              if (ch != '=')
              return new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, propertyName.toString());
              skipSpaces();
              ch=data.charAt(index);

              // The value must start with a quote; index stays on it because the loop below
              // pre-increments.
              if (ch != '"') return new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, ch);

              StringBuffer propertyValue= new StringBuffer ();
              int state =0;

              while (state != -1 && index < (data.length()-1)) {
                    ch = data.charAt(++index);
                    switch (state) {
                      case 0:{
                                           if (ch == '\\')  state=1;
                        else if (ch == '"')   state=-1;
                        else propertyValue.append(ch);
                      }break;
                      case 1:{state=0; propertyValue.append(ch);}break;
                    }
              }
              // Steps past the closing quote of the value.
              index++;
              // When nothing follows the value, END is queued instead of the value. keyword then
              // rejects it, because it expects PROPERTY_VALUE right after PROPERTY_NAME.
              if (index >= (data.length()-1)) {
                savedTokens.add (new ICEScanToken (ICEScanToken.TOKEN_END, "End of input."));
              } else {

                skipSpaces();
                ch= data.charAt(index++);
                if (ch == ']') {
                  savedTokens.add(new ICEScanToken (ICEScanToken.TOKEN_PROPERTY_VALUE, propertyValue.toString ()));
                } else {
                  savedTokens.add(new ICEScanToken (ICEScanToken.TOKEN_UNKNOWN, ch));
                }
            }

            return new ICEScanToken (ICEScanToken.TOKEN_PROPERTY_NAME, propertyName.toString ());

          } catch (StringIndexOutOfBoundsException e) {
            return new ICEScanToken (ICEScanToken.TOKEN_END, "End of input.");
          }
        } else if (ch == '#') {
          // A '#' starts a limiter token that runs, including the '#', up to whitespace or a
          // parenthesis. toISR checks only its type, never its text.
          StringBuffer buf= new StringBuffer ();
          while (!Character.isWhitespace(ch) && ch != ')' && ch != '(') {
            buf.append(ch);
            ch= data.charAt(++index);
          }
          return new ICEScanToken (ICEScanToken.TOKEN_LIMITER, buf.toString());
        } else {
          // Plain word. The reserved operator words and NOT are matched case-insensitively and
          // returned in upper case.
          StringBuffer buf= new StringBuffer ();
          while (!Character.isWhitespace(ch) && ch != ')' && ch != '(') {
            buf.append(ch);
            ch= data.charAt(++index);
          }
          if (buf.toString().equalsIgnoreCase("OR") || buf.toString().equalsIgnoreCase("AND") ||
              buf.toString().equalsIgnoreCase("WITHIN") || buf.toString().equalsIgnoreCase("NEAR") ||
              buf.toString().equalsIgnoreCase("ANDNOT") || buf.toString().equalsIgnoreCase("XOR")) {
            return new ICEScanToken (ICEScanToken.TOKEN_OPERATOR, buf.toString().toUpperCase());
          } else if (buf.toString().equalsIgnoreCase("NOT")) {
            return new ICEScanToken (ICEScanToken.TOKEN_UNARY, buf.toString().toUpperCase());
          } else {
            // When the word ends in whitespace, following words are merged into one MULTI_WORD
            // token. For example, "red green" gives MULTI_WORD "red green". In "red AND blue",
            // WORD "red" is returned and OPERATOR "AND" is queued.
            boolean multiword= false;

            if (Character.isWhitespace(ch)) {
              String tmp= null;
              int indexStartWord,
                  indexEndWord;

              skipSpaces ();
              indexStartWord= -1;
              indexEndWord= -1;

              while (index < data.length()) {

                ch= data.charAt(index);
                buf.append(' ');
                // Each candidate word is appended after a separator space, and
                // indexStartWord/indexEndWord bound it inside buf. An empty candidate (a special
                // character or the sentinel) stops the merge; the stray space it leaves is removed
                // by the later trim.
                indexStartWord= buf.length ();
                indexEndWord= indexStartWord;
                // Quote, bracket, '#' and ':' also end a word, so these constructs begin their own
                // token on the next call.
                while (!Character.isWhitespace(ch) && ch != ')' && ch != '(' && ch != '\"' && ch != '[' && ch != '#' && ch != ':') {
                  buf.append(ch);
                  indexEndWord++;
                  ch= data.charAt(++index);
                }
                if (indexEndWord == indexStartWord)  break;

                tmp= buf.substring(indexStartWord, indexEndWord).trim();
                if (tmp.equalsIgnoreCase("OR") || tmp.equalsIgnoreCase("AND") ||
                    tmp.equalsIgnoreCase("WITHIN") || tmp.equalsIgnoreCase("NEAR") ||
                    tmp.equalsIgnoreCase("ANDNOT") || tmp.equalsIgnoreCase("XOR")) {

                  // The operator text is cut from buf and queued, so the merged words end before
                  // it.
                  buf.delete (indexStartWord, buf.length ());
                  savedTokens.add(new ICEScanToken(ICEScanToken.TOKEN_OPERATOR, tmp.toUpperCase()));
                  buf.delete (indexStartWord, buf.length());
                  break;

                } else if (tmp.equalsIgnoreCase("NOT")) {

                  buf.delete (indexStartWord, buf.length ());
                  savedTokens.add(new ICEScanToken (ICEScanToken.TOKEN_UNARY, tmp.toUpperCase ()));
                  break;
                } else {
                  multiword= true;
                  // On a special character the loop stops with index left on it, so the next
                  // getToken call starts the construct there.
                  if (ch != ')' && ch != '(' && ch != '\"' && ch != '[' && ch != '#' && ch != ':') {
                    if (Character.isWhitespace(ch)) {
                      skipSpaces ();
                    }
                  } else {
                    break;
                  }
                }
              }
            }
            if (multiword) {
              // Backslash escapes are resolved only after the whole word or word run has been
              // collected.
              return new ICEScanToken (ICEScanToken.TOKEN_MULTI_WORD, ICEScan2ISR.unEscape(buf.toString().trim()));
            } else {
               return new ICEScanToken (ICEScanToken.TOKEN_WORD, ICEScan2ISR.unEscape(buf.toString().trim()));
            }
          }
        }
      }
      return token;
    }

   /**
    * Returns true while the end of input has not been reached.
    */
    public boolean hasMoreTokens () {
      return ! endDetected;
    }

    /**
     * Returns the next token; the end-of-input token marks the tokenizer as finished.
     */
    public ICEScanToken nextToken () throws NoSuchElementException {

      ICEScanToken ret;

      // Once END has been delivered, any further call fails instead of scanning again.
      if (endDetected)  throw new NoSuchElementException();
      ret= getToken();
      if (ret.getType() == ICEScanToken.TOKEN_END) {
        endDetected = true;
      }
      return ret;

    }

    /**
     * Enumeration adapters that delegate to hasMoreTokens and nextToken.
     */
    public boolean hasMoreElements() {
      return hasMoreTokens();
    }

    public Object nextElement() throws NoSuchElementException {
      return nextToken();
    }

  }

  /**
   * This exception is thrown when the Scan Query is not correctly formated.
   */
  public class ICEScanParseException extends Exception {
    public ICEScanParseException (String message) {
      super (message);
    }
  }

  /**
   * Parser state shared by toISR, query and keyword. token is the current lookahead; each keyword
   * call consumes its tokens and leaves token on the next unread one.
   */
  private ICEScanTokenizer analex = null;
  private ICEScanToken token = null;
  /**
   * Space-separated words and multiwords collected for the RANKING section.
   */
  private String ranking= null;
  /**
   * When true, keyword does not add terms to ranking; toISR sets it to false at the start.
   */
  private boolean notRanking= false;
  /**
   * Set only while toISR parses the limiter section; it makes a DATE attribute parse its value as
   * a date.
   */
  private boolean isInLimiterSection = false;

  public static void main (String[] args) {}

  /**
   * Builds the output in a fragment and then appends it. Appending a DocumentFragment moves its
   * children into rootNode. Each call parses exactly one keyword.
   */
  private void query (Document doc, Node rootNode) throws ICEScanParseException {

    Node frag= doc.createDocumentFragment();

    // DocFragment4Table = <keyword>
    keyword(doc, frag);
    rootNode.appendChild(frag);

  }

  /**
   * Accepts either [property]* followed by a word, multiword or phrase, giving a KEYWORD element,
   * or an attribute code followed by [property]* and a term, giving an element named after the
   * attribute.
   */
  private void keyword (Document doc, Node rootNode) throws ICEScanParseException {

    int state;

    state= token.getType();
    if (state == ICEScanToken.TOKEN_WORD || state == ICEScanToken.TOKEN_MULTI_WORD || state == ICEScanToken.TOKEN_PHRASE || state == ICEScanToken.TOKEN_PROPERTY_NAME) {

      Element isrElement= doc.createElement("KEYWORD");

      if (state == ICEScanToken.TOKEN_PROPERTY_NAME) {

        // Each name/value pair becomes an attribute of the KEYWORD element. For example,
        // [lang="en"] cat gives a KEYWORD element with lang="en" and the text cat.
        while (state == ICEScanToken.TOKEN_PROPERTY_NAME) {

          String propertyName= token.getValue();

          token= analex.nextToken ();
          state= token.getType ();
          if (state == ICEScanToken.TOKEN_PROPERTY_VALUE) {
              String propertyValue= token.getValue();
              Attr domAttr= doc.createAttribute(propertyName);
              domAttr.setNodeValue(propertyValue);
              isrElement.setAttributeNode(domAttr);
          } else throw new ICEScanParseException("Scan parse error: unexpected token " + token.getValue());

          token= analex.nextToken ();
          state= token.getType ();
        }
      }

      if (state == ICEScanToken.TOKEN_WORD || state == ICEScanToken.TOKEN_MULTI_WORD || state == ICEScanToken.TOKEN_PHRASE) {

        Node textNode= doc.createTextNode(token.getValue());
        isrElement.appendChild(textNode);

        if (state == ICEScanToken.TOKEN_PHRASE) {
          Attr attr= doc.createAttribute("structure");
          attr.setNodeValue("phrase");
          isrElement.setAttributeNode(attr);
        } else if (state == ICEScanToken.TOKEN_MULTI_WORD) {
          Attr attr= doc.createAttribute("structure");
          attr.setNodeValue("multiword");
          isrElement.setAttributeNode(attr);
        }
      } else throw new ICEScanParseException("Scan parse error: unexpected token " + token.getValue());
      rootNode.appendChild(isrElement);

      // Phrases are left out of the ranking, and each other term is followed by a space. For
      // example, the multiword red green adds "red green ".
      if (!notRanking && !(state == ICEScanToken.TOKEN_PHRASE)) {
        ranking= ranking + token.getValue() + " ";
      }
      // Advances the lookahead so the caller sees the token after this keyword.
      token= analex.nextToken();

    } else if (state == ICEScanToken.TOKEN_ATTRIBUTE) {

      String savedAttr= token.getValue();
      // The element is named after the attribute code, for example TITLE.
      Element attributeNode= doc.createElement(token.getValue());
      token= analex.nextToken ();
      state= token.getType ();

      while (state == ICEScanToken.TOKEN_PROPERTY_NAME) {
        String propertyName= token.getValue ();

        token= analex.nextToken ();
        state= token.getType ();
        if (state == ICEScanToken.TOKEN_PROPERTY_VALUE) {
          String propertyValue= token.getValue ();
          Attr domAttr= doc.createAttribute(propertyName);
          domAttr.setNodeValue (propertyValue);
          attributeNode.setAttributeNode(domAttr);
        } else throw new ICEScanParseException ("Scan parse error: unexpected token " + token.getValue ());

        token= analex.nextToken();
        state= token.getType();
      }

      if (state == ICEScanToken.TOKEN_WORD || state == ICEScanToken.TOKEN_MULTI_WORD || state == ICEScanToken.TOKEN_PHRASE) {

        if (state == ICEScanToken.TOKEN_PHRASE) {
          Attr attr= doc.createAttribute("structure");
          attr.setNodeValue("phrase");
          attributeNode.setAttributeNode(attr);
        } else if (state == ICEScanToken.TOKEN_MULTI_WORD) {
          Attr attr= doc.createAttribute("structure");
          attr.setNodeValue("multiword");
          attributeNode.setAttributeNode(attr);
        }

        String path= token.getValue();
        // In the limiter section a DATE value is split at '/' into year, month and day parts. Each
        // part that parses and is in range becomes a YEAR, MONTH or DAY child. For example,
        // "12/0/7" keeps YEAR 12 and DAY 7 and drops MONTH 0.
        if (isInLimiterSection && savedAttr.equals("DATE")) {
          String[] dt= new String[3];
          for (int i=0; i<3; i++) dt[i]= null;

          // Without a slash every part stays null. With one slash, as in "12/3", only the year is
          // set.
          int pos= path.indexOf("/");
          if (pos != -1) {
            dt[0]= path.substring(0, pos);
            int pos2= path.indexOf("/",pos+1);
            if (pos2 != -1) {
              dt[1]= path.substring(pos+1, pos2);
              dt[2]= path.substring(pos2+1);
            }
          }

          boolean dateNotCorect= true;
          for (int i=0; i<3; i++) {
            if (dt[i] == null || dt[i].equals("")) {
              continue;
            }
            boolean exception= false;
            String dtType= null;
            switch (i){
              case 0: dtType= "YEAR";break;
              case 1: dtType= "MONTH";break;
              case 2: dtType= "DAY";break;
            }
            // The year only has to parse as an int; months must be 1 to 12 and days 1 to 31.
            int val=0;
            try {
              val= Integer.parseInt(dt[i]);
              if (dtType.equals("MONTH")) {
                if (val < 1 || val > 12) exception= true;
              } else if (dtType.equals("DAY")) {
                if (val < 1 || val > 31) exception= true;
              }
            } catch (Exception e){
              exception= true;
            }
            if (!exception) {
              Node textNode= doc.createTextNode(dt[i]);
              Element xmlElement = doc.createElement (dtType);
              xmlElement.appendChild(textNode);
              attributeNode.appendChild(xmlElement);
              dateNotCorect= false;
            }
          }
          // If no part was valid, the element is not appended, but the token is still consumed and
          // no error is raised.
          if (dateNotCorect) attributeNode= null;
        } else {
          Node textNode= doc.createTextNode(path);
          attributeNode.appendChild(textNode);
        }

      } else throw new ICEScanParseException ("Scan parse error: unexpected token " + token.getValue ());
      if (attributeNode != null) rootNode.appendChild(attributeNode);
      token= analex.nextToken();

    } else throw new ICEScanParseException ("Scan parse error: unexpected token " + token.getValue ());
  }

  /**
   * Parses the query into the skeleton document, adds the ranking text, and then converts the
   * document through the stylesheet into an ICEXmlISR. Parse errors are reported as
   * ICEQueryException with the tokenizer position.
   */
  public ICEISR toISR (String query) throws ICEQueryException {

    Document doc= ICEXmlUtil.createXmlDocument();

    // Create XML document structure

    // DocFragment4Table = <Scan> <expression> + <limiters> + <ranking> <RAWDATA>
    //                                   |          |          |          |
    //                                   V          V          V          V
    // DocFragment4Expr =              <keyword>+ <limiter>+ <keyword>+ text
    //                                            |          |
    //                                           <keyword>+ <keyword>+
    //                                                               |
    //                                                              text

    Node tRow= doc.createElement("Scan");
    // The order of the children matters: later code finds EXPRESSION, LIMITERS and RANKING as the
    // first, second and third child by sibling navigation.
    doc.appendChild(tRow);

    // The expression node
    Node tCell= doc.createElement("EXPRESSION");
    tRow.appendChild(tCell);

    // The limiter
    tCell= doc.createElement("LIMITERS");
    tRow.appendChild(tCell);

    // The ranking
    tCell= doc.createElement("RANKING");
    tRow.appendChild(tCell);

    Element e= doc.createElement("RAWDATA");
    e.setAttribute("syntax", "Scan");
    tRow.appendChild(e);
    // The original query text is kept as it was under RAWDATA.
    tCell= doc.createTextNode(query);
    e.appendChild(tCell);

    // end document structure

    // for ranking
    ranking= "";
    notRanking= false;
    analex= new ICEScanTokenizer(query);
    // Loads the first lookahead token before parsing starts.
    token= analex.nextToken();

    try {
       // The expression section takes exactly one keyword.
       query (doc, tRow.getFirstChild());

       // At most one limiter section follows, holding a single keyword; the limiter token's own
       // text is discarded.
       if (token.getType() == ICEScanToken.TOKEN_LIMITER) {
         token= analex.nextToken();
         isInLimiterSection = true;
         query (doc, tRow.getFirstChild().getNextSibling());
         isInLimiterSection = false;
       }
       // Check for valid end of input
       if (token.getType() != ICEScanToken.TOKEN_END) {
         throw new ICEScanParseException("Scan parse error: unexpected token " + token.getValue ());
       }

    } catch (ICEScanParseException e2) {
      // The position reported is the tokenizer cursor after the last scanned character. It can lie
      // beyond the offending token, because lookahead may already have read further.
      throw new ICEQueryException (e2.getMessage() + " (Position: " + analex.getCurrentIndex() + ")");
    }

    tCell= doc.createTextNode(ranking);
    // The collected ranking text goes into the third child, RANKING.
    tRow.getFirstChild().getNextSibling().getNextSibling().appendChild (tCell);

    Writer out = null;
    String stylesheet = "Scan2ISR.xsl";
    StringReader inputSource = null;

    // The DOM is serialized to text so the XSL utility can read it, and the transformed output is
    // then parsed back into a document.
    inputSource = new StringReader(ICEXmlUtil.documentToString(doc));
    Document inputTarget;
    try {
      out = ICEXslUtil.renderXmlDocument(inputSource, stylesheet, null);
      inputTarget = null;
    } catch (SAXException e2) {
      throw new ICEQueryException (e2.getMessage ());
    } catch (FileNotFoundException e2) {
      throw new ICEQueryException (e2.getMessage ());
    }

    try {
      inputTarget = ICEXmlUtil.createXmlDocument (out.toString(), false);
      inputTarget.getDocumentElement().normalize();
    } catch (IOException e2) {
      throw new ICEQueryException(e2.getMessage ());
    } catch (SAXException e2) {
      throw new ICEQueryException("Xml error: " + e2.getMessage());
    }

    ICEXmlISR xmlISR = ICEXmlISRFactory.makeXmlISR(inputTarget);
    // The schema is attached only when ISR checking is enabled and the factory returned an object.
    if(ICEISRSettings.isCheckISR() && xmlISR!=null)xmlISR.setISRSchema(getSyntax());
    return xmlISR;
  }

  /**
   * Removes each unescaped backslash and keeps the character after it literally. For example, a\\b
   * becomes a\b, and a lone trailing backslash is dropped.
   */
  private static String unEscape (String word) {
    char[] data=word.toCharArray();
    StringBuffer buf= new StringBuffer ();
    boolean b= false;
    for (int i=0; i<data.length; i++) {
      if (!b) {
        if (data[i] == '\\') {b= true;continue;}
        buf.append(data[i]);
      } else {
        buf.append(data[i]);
        b= false;
      }
    }
    return buf.toString();
  }

}
