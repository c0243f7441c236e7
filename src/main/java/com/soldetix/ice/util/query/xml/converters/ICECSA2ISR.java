/*
 * Parses a CSA query string into an ISR XML document and returns it as an ICEXmlISR. toISR splits
 * off the part after "query=" from the remaining name=value pairs. ICEMuseTokenizer breaks that
 * part into tokens, and the recursive-descent methods query, keyword, simpleQuery and
 * simpleKeyword build them into nested operator and KEYWORD elements under EXPRESSION.
 * addExtraTerms turns the pairs into LIMITERS. The parser keeps its tokenizer, current token and
 * ranking text in instance fields that toISR resets on each call, so overlapping calls on one
 * instance would share them. The DOM is then serialized, rendered through the CSA2ISR.xsl
 * stylesheet, parsed again and handed to ICEXmlISRFactory.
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
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ICECSA2ISR implements ICEISRConverter {

    /**
     * Charset that URLDecoder uses for both the general query and each limiter value.
     */
    private String encoding = "UTF-8";

    /**
     * Written to the RAWDATA syntax attribute, and passed as the ISR schema name when ISR checking
     * is enabled.
     */
    private static final String SYNTAX = "CSA";

    /**
     * @return the ISR syntax implemented
     */
    public String getSyntax() {
        return SYNTAX;
    }


    /**
     * Special tokens
     */

    String[] fields = {
        "AB",
        "AD",
        "AE",
        "AF",
        "AG",
        "AK",
        "AN",
        "AP",
        "AS",
        "AU",
        "AV",
        "CA",
        "CD",
        "CE",
        "CF",
        "CI",
        "CL",
        "CN",
        "CO",
        "CP",
        "CR",
        "CS",
        "CT",
        "CY",
        "DB",
        "DE",
        "DI",
        "DO",
        "DS",
        "EA",
        "ED",
        "EE",
        "EI",
        "EP",
        "ER",
        "ES",
        "ET",
        "FA",
        "FC",
        "FE",
        "FF",
        "FP",
        "FQ",
        "FS",
        "FT",
        "GA",
        "GI",
        "GN",
        "GS",
        "HD",
        "HL",
        "IB",
        "IC",
        "ID",
        "IL",
        "IM",
        "IN",
        "IP",
        "IR",
        "IS",
        "IT",
        "JA",
        "JC",
        "JD",
        "JE",
        "JG",
        "JI",
        "JN",
        "JP",
        "JS",
        "JT",
        "JV",
        "KW",
        "LA",
        "LC",
        "LG",
        "LK",
        "LL",
        "LO",
        "LR",
        "LS",
        "MC",
        "ML",
        "MP",
        "MT",
        "NM",
        "NR",
        "NT",
        "NU",
        "OC",
        "OG",
        "ON",
        "OT",
        "PA",
        "PB",
        "PC",
        "PD",
        "PE",
        "PG",
        "PH",
        "PI",
        "PJ",
        "PL",
        "PM",
        "PN",
        "PO",
        "PR",
        "PS",
        "PT",
        "PU",
        "PY",
        "QL",
        "RA",
        "RE",
        "RL",
        "RN",
        "RO",
        "RP",
        "RQ",
        "RW",
        "SA",
        "SC",
        "SF",
        "SH",
        "SI",
        "SJ",
        "SL",
        "SM",
        "SN",
        "SO",
        "SP",
        "SR",
        "SX",
        "SY",
        "TA",
        "TB",
        "TC",
        "TE",
        "TI",
        "TM",
        "TR",
        "TT",
        "UC",
        "UD",
        "XL",
        "XX",
        "YF"
    };

  /**
   * Binary operators. The tokenizer matches them ignoring case and emits them upper-cased, and
   * query and simpleQuery use that value as the name of the element joining two operands.
   */
  String[] op = {
      "AND","OR","NEAR","WITHIN","BEFORE","AFTER"
  };

  /**
   * Prefix operators. keyword and simpleKeyword wrap the single operand that follows in an element
   * named after the upper-cased value.
   */
  String[] unary = {
      "NOT"
  };

  /**
   * Element name used when two operands stand side by side with no operator, and when
   * addExtraTerms joins limiter elements.
   */
  public static final String DEFAULT_OPERATOR = "AND";

  /**
   * CSAConverter internal token object
   */
  public static class ICEMuseToken
  {
    /**
     * Token kinds returned by getType, which the parser switches on. TOKEN_END marks exhausted
     * input, and TOKEN_UNKNOWN is produced for an unterminated phrase, which keyword then rejects.
     */
    public final static int TOKEN_START_GROUP = 1;
    public final static int TOKEN_END_GROUP = 2;
    public final static int TOKEN_PHRASE = 3; // a token enclosed by ""
    public final static int TOKEN_WORD = 4; // a token enclosed by spaces or '(' or ')'
    public final static int TOKEN_MULTIWORD = 5;
    public final static int TOKEN_OPERATOR = 6; // operators AND OR NEAR WITHIN BEFORE AFTER
    public final static int TOKEN_UNARY = 7; // unary operators NOT
    public final static int TOKEN_FIELD = 8; // FIELD=
    public final static int TOKEN_UNKNOWN = 9;
    public final static int TOKEN_END = 10;
    private int type = TOKEN_END;
    private String value = null;

    public ICEMuseToken()
    {
      type = TOKEN_UNKNOWN;
      value = "";
    }

    public ICEMuseToken(int type, String value)
    {
      this.type = type;
      this.value = value;
    }

    public ICEMuseToken(int type, char value)
    {
      // Wraps a single delimiter character such as '(' or ')' as the token text.
      char[] characters = new char[1];
      characters[0] = value;
      this.type = type;
      this.value = new String(characters);
    }

    public ICEMuseToken(int type, char value1, char value2)
    {
      char[] characters = new char[2];
      characters[0] = value1;
      characters[1] = value2;
      this.type = type;
      this.value = new String(characters);
    }

    public int getType() {
      return(type);
    }

    public String getValue() {
      return(value);
    }

    public void set(ICEMuseToken other)
    {
        // Overwrites this token in place with another token's type and value.
        value = other.getValue();
        type = other.getType();
    }

    public String toString() {
      return(value);
    }
  } // ICEMuseToken


  // ==========================================================================


  /**
   * CSAConverter internal tokenizer
   */
  public class ICEMuseTokenizer implements Enumeration{

    /**
     * Lookup sets built in the constructor from the outer class's fields, op and unary arrays.
     * getToken upper-cases the candidate text before checking membership, so matching ignores
     * case.
     */
    private HashSet<String> attributesSet = null;
    private HashSet<String> operatorSet = null;
    private HashSet<String> unaryOperatorSet = null;

    /**
     * Input with one space appended by the constructor. index is the next unread position, and
     * endDetected turns true once a TOKEN_END has been handed out.
     */
    private String data;
    private int index;
    private boolean endDetected;

    /**
     * When non-null, getToken returns this token and clears it before reading any more input.
     */
    private ICEMuseToken savedToken = null;
    /**
     * Start index of each token handed out by nextToken, pushed before reading, so that each pop
     * in pushBackToken rewinds exactly one token.
     */
    private Stack<Integer>  indexStack = new Stack();

    private void skipSpaces()
    {
      while( (index < data.length())
             && Character.isWhitespace(data.charAt(index)) ) {
        ++index;
      }
    } // skipSpaces()

    public void set(ICEMuseTokenizer other)
    {
        // Copies only position, end state and input text; the saved-index stack and the lookup
        // sets stay this tokenizer's own.
        endDetected = other.endDetected;
        index = other.index;
        data = other.data;
    }

    public ICEMuseTokenizer(String data)
    {
        if (attributesSet == null) {
          attributesSet = new HashSet<String>();
          attributesSet.addAll(Arrays.asList(fields));
        }

        if (operatorSet == null) {
          operatorSet = new HashSet<String>();
          operatorSet.addAll(Arrays.asList(op));
        }

        if (unaryOperatorSet == null) {
          unaryOperatorSet = new HashSet<String>();
          unaryOperatorSet.addAll(Arrays.asList(unary));
        }

        // The appended space makes sure the word scan in getToken, which reads one character
        // ahead, always meets whitespace before the string ends. getToken treats standing on that
        // last position as end of input; for example "a OR b" is stored as "a OR b " with length
        // 7.
        this.data = data + " ";
        index = 0;
        endDetected = false;
    } // ICEMuseTokenizer


    /**
     * Returns the current index of the string being interpreted
     * @return An <code>int</code> value, representing the actual index
     */
    public int getCurrentIndex() {
      return index;
    }

    public void reset()
    {
      // Rewinds to the start of the input; the index stack is left as it is.
      index = 0;
      endDetected = false;
    }

    private ICEMuseToken getToken()
    {
      if (savedToken != null) {
          ICEMuseToken token = savedToken;
          savedToken = null;
          return token;
      }

      skipSpaces();

      // Only the added space, or nothing, is left. For an empty query, data is " ", and after
      // skipSpaces index is 1, which is >= 0, so the very first token is TOKEN_END and keyword
      // then fails with an unexpected-token error.
      if (index >= data.length() - 1) {
          return new ICEMuseToken(ICEMuseToken.TOKEN_END, "End of input.");
      }

      char ch = data.charAt(index);
      ICEMuseToken token = null;

      // Parentheses are one-character tokens, consumed at once.
      if (ch == '(') {
        token =  new ICEMuseToken(ICEMuseToken.TOKEN_START_GROUP, ch);
        ++index;
      } else if (ch == ')') {
        token =  new ICEMuseToken(ICEMuseToken.TOKEN_END_GROUP, ch);
        ++index;
      } else if (ch == '"') {
        // reads a phrase
        StringBuffer buf = new StringBuffer();
        int state = 0; // 0 copies any character
                       // 1 after escape
        while ( (state != -1) && (index < data.length() - 1)) {
          // The pre-increment starts reading right after the opening quote, and the loop bound
          // stops at the added space. A backslash makes the next character literal, so the input
          // "a \"b\"" yields the phrase a "b", with the quotes removed.
          ch = data.charAt(++index);
          switch (state) {
            case 0: {
              if (ch == '\\') {
                state = 1;
              } else if (ch == '"') {
                // phrase done
                state = -1;
              } else {
                buf.append(ch);
              }
            } break;
            case 1: {
              state = 0;
              buf.append(ch);
            } break;
          }
        }
        // If the input ran out without a closing quote, ch is the added space. The partial text,
        // prefixed with a quote, is returned as TOKEN_UNKNOWN, and keyword turns that into a parse
        // error.
        if (ch != '"')
          return new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, "\"" + buf.toString());
        // skip current "
        ch = data.charAt(++index);
        token = new ICEMuseToken(ICEMuseToken.TOKEN_PHRASE, buf.toString());
      } else {
        boolean isAttribute = false;
        StringBuffer buf = new StringBuffer();
        // Collects characters until whitespace, '=' or ')' without consuming the stop character,
        // so a following ')' becomes its own token. A '(' inside a word does not end it. The added
        // space stops the scan before it can run past the string.
        for(; !Character.isWhitespace(ch) && (ch != '=') && (ch != ')') ; ch = data.charAt(++index)) {
            buf.append(ch);
        }
        // The '=' is consumed whether or not the text before it is a known field. "TI=java" gives
        // a FIELD token "TI" with index left on 'j', while "foo=bar" gives the WORD "foo" and then
        // the WORD "bar".
        if (ch == '=') {
          ++index;
          isAttribute = true;
        }

        // Operators and NOT match only the whole text, ignoring case: "and" gives the OPERATOR
        // "AND" but "ANDROID" stays a word. Plain words have their backslash escapes removed by
        // unEscape.
        String attribute = buf.toString();
        // A FIELD token keeps the case as typed; keyword upper-cases it before using it as an
        // element name.
        if (isAttribute && attributesSet.contains(attribute.toUpperCase()))
          return new ICEMuseToken(ICEMuseToken.TOKEN_FIELD, attribute);

        // or maybe an operator
        if (operatorSet.contains(attribute.toUpperCase()))
          token =  new ICEMuseToken(ICEMuseToken.TOKEN_OPERATOR, attribute.toUpperCase());
        else if (unaryOperatorSet.contains(attribute.toUpperCase()))
          token =  new ICEMuseToken(ICEMuseToken.TOKEN_UNARY, buf.toString().toUpperCase());
        else
          token = new ICEMuseToken(ICEMuseToken.TOKEN_WORD, unEscape(attribute));
      } // is not '(' or ')' or '"'

      return token;
    } // getToken()


    public boolean hasMoreTokens()
    {
        return(!endDetected);
    } // hasMoreTokens()

    public ICEMuseToken nextToken()
        throws NoSuchElementException
    {
        // Once TOKEN_END has been returned, further calls throw instead of returning it again,
        // until pushBackToken clears that state.
        if (endDetected) {
            throw(new NoSuchElementException());
        } else {
            // The index is saved before whitespace is skipped, so rewinding to it also restores
            // the skipped spaces.
            indexStack.push(new Integer(index));
            ICEMuseToken token = getToken();
            if (token.getType() == ICEMuseToken.TOKEN_END) {
                endDetected = true;
            }
            return(token);
        }
    } // nextToken()

    /**
    * Pushes back last token
    */
    public void pushBackToken()
    {
        // Each call undoes one nextToken. Calling it more often than nextToken empties the stack,
        // and Stack.pop then throws EmptyStackException.
        Integer previousIndex = indexStack.pop();
        index = previousIndex.intValue();
        // Rewinding over the END token makes input available again.
        if (endDetected) endDetected = false;
    } // pushBackToken()


    // implements the Enumeration interface

    public boolean hasMoreElements()
    {
        return(hasMoreTokens());
    } // hasMoreElements()

    public Object nextElement()
        throws NoSuchElementException
    {
        return(nextToken());
    } // nextElement()


  } // ICEMuseTokenizer


  // ==========================================================================


  public class ICEMuseParseException extends Exception
  {
    /**
     * toISR wraps this message, together with the tokenizer position, into an ICEQueryException.
     */
    public ICEMuseParseException(String msg)
    {
        super(msg);
    } // ICEMuseParseException
  }


  // ==========================================================================

  private ICEMuseTokenizer analex = null;
  /**
   * Current lookahead token. Each parse method expects it to hold the first token of the construct
   * it parses, and leaves it on the first token after that construct.
   */
  private ICEMuseToken token = null;

  /**
   * Text for the RANKING element. toISR sets it to empty before parsing and writes it afterwards;
   * notRanking set to true stops keyword and simpleKeyword appending to it.
   */
  private String ranking = null;
  private boolean notRanking = false;
  /**
   * Parses keywords joined by explicit operators or by adjacency, nesting to the left with no
   * precedence: a OR b "c d" becomes AND(OR(a, b), "c d"). It stops at any token that cannot start
   * a keyword, such as ')' or END, and leaves that token current for the caller.
   */
  private void query(Document doc, Node parentNode)
    throws ICEMuseParseException
  {
    String syntax;

    Node topNode = doc.createDocumentFragment();

    keyword(doc, topNode);

    int type = token.getType();
    // A FIELD also starts an implicit AND here, so "TI=java AU=smith" becomes AND(TI java, AU
    // smith).
    while (     (type == ICEMuseToken.TOKEN_OPERATOR)
             || (type == ICEMuseToken.TOKEN_WORD)
             || (type == ICEMuseToken.TOKEN_PHRASE)
             || (type == ICEMuseToken.TOKEN_START_GROUP)
             || (type == ICEMuseToken.TOKEN_UNARY)
             || (type == ICEMuseToken.TOKEN_FIELD)
             // IMPLICIT AND
    ) {//and parse

      syntax = DEFAULT_OPERATOR;

      // An explicit operator is consumed here. The operand after it is parsed by keyword, which
      // throws if the operator was the last token, as in "a AND".
      if (type == ICEMuseToken.TOKEN_OPERATOR) {
        syntax = token.getValue().toUpperCase();
        token = analex.nextToken();
        type = token.getType();
      }

      Node node = doc.createElement(syntax);
      Node nextNode = doc.createDocumentFragment();

      keyword(doc, nextNode);

      // Appending a DocumentFragment moves its children. The previous tree therefore becomes the
      // left operand and the new keyword the right, and the emptied fragments are dropped.
      node.appendChild(topNode);
      node.appendChild(nextNode);
      topNode = node;

      type = token.getType();
    } // end while

    // populate the parentNode
    parentNode.appendChild(topNode);
  } // query()

  /**
   * Parses one operand at the current token: a phrase, a run of words, a field-bound term, a
   * parenthesized group, or an operand prefixed with NOT. The result is appended to parentNode.
   * Any other token, including ')', END or UNKNOWN, raises an ICEMuseParseException.
   */
  private void keyword(Document doc, Node parentNode)
    throws ICEMuseParseException
  {

    int type = token.getType();

    if (type == ICEMuseToken.TOKEN_PHRASE) {

      // String
      Element keywordNode = doc.createElement("KEYWORD");

      // The phrase text, already stripped of its quotes and escapes, becomes the KEYWORD text,
      // marked structure="phrase".
      Node node = doc.createTextNode(token.getValue());

      keywordNode.appendChild(node);

      // create attribute 'structure'
      Node struct = null;

      if (type == ICEMuseToken.TOKEN_PHRASE) {
          struct = doc.createAttribute("structure");
          (((Attr)struct)).setNodeValue("phrase");
          keywordNode.setAttributeNode((Attr)struct);
      }

      parentNode.appendChild(keywordNode);
      if (!notRanking && (type != ICEMuseToken.TOKEN_PHRASE))
        ranking += token.getValue() + " ";

      // next token
      token = analex.nextToken();

    } else if (type == ICEMuseToken.TOKEN_WORD) {

      String word = "";
      boolean isMulti = false;

      if (type == ICEMuseToken.TOKEN_WORD) {

        word = token.getValue();

        // Consecutive WORD tokens merge into one space-separated KEYWORD, marked multiword when
        // there is more than one. "java web AND x" gives the KEYWORD "java web" and stops with AND
        // already current. Because the loop has read ahead, the branch returns without calling
        // nextToken again.
        while (token.getType() == ICEMuseToken.TOKEN_WORD) {
            // next token
            token = analex.nextToken();
            type = token.getType();

            if (type != ICEMuseToken.TOKEN_WORD)
                break;

            word += " " + token.getValue();
            isMulti = true;
        }

        // write the keyword
        Element keyword = doc.createElement("KEYWORD");

        if (isMulti) keyword.setAttribute("structure","multiword");

        Text node = doc.createTextNode(word);

        keyword.appendChild(node);

        parentNode.appendChild(keyword);
        return;
      }

    } else if (type == ICEMuseToken.TOKEN_FIELD) {

      String field = token.getValue();

      // next token
      token = analex.nextToken();
      type = token.getType();

      // The upper-cased field code becomes the element name for every term bound to it, and
      // simpleKeyword starts at the token after the '='.
      simpleKeyword(doc, parentNode, field.toUpperCase());

    } else if (type == ICEMuseToken.TOKEN_START_GROUP) {

      // next token
      token = analex.nextToken();
      type = token.getType();

      // recursive go
      query(doc, parentNode);

      // The group's contents are attached directly to parentNode, so parentheses shape the nesting
      // without adding an element of their own. Only ')' may follow: "(a b" reaches TOKEN_END and
      // throws here.
      type = token.getType();
      if (type != ICEMuseToken.TOKEN_END_GROUP)
          throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue() + ". Expecting end group token.");

      // go to next token
      token =  analex.nextToken();
      type = token.getType();
    }else if (type == ICEMuseToken.TOKEN_UNARY) {
      // NOT takes exactly one operand. The next keyword, which may itself be a group or another
      // NOT, becomes its only child.
      String unary = token.getValue().toUpperCase();
      Node node = doc.createElement(unary);
      // next token
      token =  analex.nextToken();
      keyword(doc, node);
      parentNode.appendChild(node);
    } else {
          throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue());
    }
  } // keyword()

  // we have the keyword AU=
  private void simpleKeyword(Document doc, Node parentNode, String keyword)
    throws ICEMuseParseException
  {

    // Works like keyword, but each term becomes an element named after the current field code
    // instead of KEYWORD. A group is parsed by simpleQuery, so the field applies to every term
    // inside it: "TI=(java OR c)" gives OR(TI java, TI c). A FIELD token here falls into the final
    // error branch.
    int type = token.getType();

    if (type == ICEMuseToken.TOKEN_PHRASE) {

      // String
      Element keywordNode = doc.createElement(keyword);

      Node node = doc.createTextNode(token.getValue());

      keywordNode.appendChild(node);

      // create attribute 'structure'
      Node struct = null;

      if (type == ICEMuseToken.TOKEN_PHRASE) {
          struct = doc.createAttribute("structure");
          (((Attr)struct)).setNodeValue("phrase");
          keywordNode.setAttributeNode((Attr)struct);
      }

      parentNode.appendChild(keywordNode);
      if (!notRanking && (type != ICEMuseToken.TOKEN_PHRASE))
        ranking += token.getValue() + " ";

      // next token
      token = analex.nextToken();

    } else if (type == ICEMuseToken.TOKEN_WORD) {
      String word = "";
      boolean isMulti = false;

      word = token.getValue();
      while (token.getType() == ICEMuseToken.TOKEN_WORD) {
        // next token
        token = analex.nextToken();
        type = token.getType();

        if (type != ICEMuseToken.TOKEN_WORD)
            break;

        word += " " + token.getValue();
        isMulti = true;
      }

      // write the node
      Element keywordNode = doc.createElement(keyword);

      if (isMulti) keywordNode.setAttribute("structure","multiword");

      Text node = doc.createTextNode(word);

      keywordNode.appendChild(node);

      parentNode.appendChild(keywordNode);
      return;

    } else if (type == ICEMuseToken.TOKEN_START_GROUP) {

      // next token
      token = analex.nextToken();
      type = token.getType();


      // recursive go
      simpleQuery(doc, parentNode, keyword);

      type = token.getType();
      if (type != ICEMuseToken.TOKEN_END_GROUP)
          throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue() + ". Expecting end group token.");

      // go to next token
      token =  analex.nextToken();
    } else if (type == ICEMuseToken.TOKEN_UNARY) {
      String unary = token.getValue().toUpperCase();
      Node node = doc.createElement(unary);
      // next token
      token =  analex.nextToken();

      // parses a general keyword, not one bound to the current field
      keyword(doc, node);

      parentNode.appendChild(node);

    }
    else
          throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue());
  }

  /**
   * Like query, but every operand is bound to the field through simpleKeyword. A FIELD right after
   * an operand does not start an implicit AND, because FIELD is missing from the loop condition
   * below, so the loop ends there instead.
   */
  private void simpleQuery(Document doc, Node parentNode, String keyword)
    throws ICEMuseParseException
  {
    String syntax;

    Node topNode = doc.createDocumentFragment();

    simpleKeyword(doc, topNode, keyword);

    int type = token.getType();
    while ( (type == ICEMuseToken.TOKEN_OPERATOR)
         || (type == ICEMuseToken.TOKEN_WORD)
         || (type == ICEMuseToken.TOKEN_PHRASE)
         || (type == ICEMuseToken.TOKEN_START_GROUP)
         || (type == ICEMuseToken.TOKEN_UNARY)
         // IMPLICIT AND OPERATOR
        ) {//and parse
      syntax = DEFAULT_OPERATOR;

      if (type == ICEMuseToken.TOKEN_OPERATOR) {
        syntax = token.getValue().toUpperCase();
        token = analex.nextToken();
      }

      // we have a new field
      if (token.getType() == ICEMuseToken.TOKEN_FIELD) {
        // return the token to the tokenizer
        analex.pushBackToken(); // relative to field
        // The two pops rewind past both the FIELD token and the operator before it. The nextToken
        // below therefore reads the operator again, and the loop ends with that operator as the
        // caller's current token; the field is read again later.
        analex.pushBackToken(); // relative to current token
        // get the field
        token = analex.nextToken();
        // go out of the recursion
        break;
      }

      Node node = doc.createElement(syntax);
      Node nextNode = doc.createDocumentFragment();

      simpleKeyword(doc, nextNode, keyword);

      node.appendChild(topNode);
      node.appendChild(nextNode);
      topNode = node;

      type = token.getType();
    } // end while

    // populate the parentNode
    parentNode.appendChild(topNode);
  } // simpleQuery()

    // text=test&name1=value1&name2=value2...
    private void addExtraTerms(Document doc, Node topNode, String query)
        throws ICEQueryException {
        // Turns the leftover name=value pairs into elements named by the upper-cased name, holding
        // the decoded value as text, joined into left-nested AND elements. "&LA=en&DB=x&SO=y"
        // yields AND(AND(LA, DB), SO): the finished tree sits as first child of one extra wrapping
        // AND and is moved into topNode. With a single pair its element goes straight into
        // topNode; with none, nothing is added. StringTokenizer ignores empty pieces, such as a
        // leading '&'.
        StringTokenizer st = new StringTokenizer(query, "&");
        Element temp = null;
        Element returnedNode = null;
        if (st.countTokens() > 1) {
           temp = doc.createElement(DEFAULT_OPERATOR);
           returnedNode = temp;
        } else {
          returnedNode = (Element) topNode;
        }
        int tokenNr = 1;
        while (st.hasMoreTokens()) {
            String currentToken = st.nextToken();
            // The name is the text before the first '='. The value is the text up to the next '=',
            // or empty when there is no '='.
            StringTokenizer tokenizer = new StringTokenizer(currentToken, "=");
            String nodeName = tokenizer.nextToken();
            String nodeValue = "";

            // Blank names are skipped without advancing tokenNr.
            if (nodeName.trim().length() == 0) continue;

            if (tokenizer.hasMoreTokens()) {
              nodeValue = tokenizer.nextToken();
            }

            nodeName = nodeName.toUpperCase();

            Element node = doc.createElement(nodeName);
            Text nodeText = null;
            try {
                // URLDecoder turns '+' into a space and %XX sequences into characters using the
                // configured encoding.
                nodeText = doc.createTextNode(URLDecoder.decode((nodeValue), encoding));
            } catch (UnsupportedEncodingException e) {
                throw new ICEQueryException(e.getMessage());
            }
            node.appendChild(nodeText);
            // create new child
            // and put prev in this one
            if (tokenNr == 2) {
               // Each element after the first lands here. It is added to the current AND, which is
               // then wrapped in a fresh AND that becomes the new target. The reset plus the
               // increment below leave tokenNr at 2 for the next element.
               temp = doc.createElement(DEFAULT_OPERATOR);
               returnedNode.appendChild(node);
               temp.appendChild(returnedNode);
               returnedNode = temp;
               tokenNr = 1;
            } else {
              returnedNode.appendChild(node);
            }
            tokenNr++;
        }
        // tmp are not empty
        if (returnedNode.hasChildNodes()) {
          // In the single-pair case returnedNode is topNode itself. Appending its only child again
          // just moves that child to the end, so topNode is unchanged.
          topNode.appendChild(returnedNode.getFirstChild());
        }
    }

    /**
     * Converts the query string to an ISR object
     * @param query the String containing the query string
     * @return an ICEISR object
     */
    public ICEISR toISR(String query)
        throws ICEQueryException {
        // create document
        Document doc = ICEXmlUtil.createXmlDocument();

        // Skeleton: an ISR element holding EXPRESSION, LIMITERS, RANKING and RAWDATA in that
        // order, which the stylesheet later receives.
        Node rootNode = doc.createElement("ISR");
        doc.appendChild(rootNode);

        // create expression node and limiters node
        Node expNode = doc.createElement("EXPRESSION");
        rootNode.appendChild(expNode);
        Node lmtNode = doc.createElement("LIMITERS");
        rootNode.appendChild(lmtNode);

        Node rankNode = doc.createElement("RANKING");
        rootNode.appendChild(rankNode);

        Element rawData = doc.createElement("RAWDATA");
        rawData.setAttribute("syntax",SYNTAX);
        rootNode.appendChild(rawData);


        // extract general query
        boolean gotQuery = false;
        int end = 0;
        // Without "query=", the whole input is the CSA expression, is not URL-decoded, and leaves
        // no limiters. With it, the expression runs up to the next '&': "query=java&LA=en" gives
        // start 6, end 10 and the expression "java".
        int start = query.indexOf("query=");
        if (start == -1) {
            start = 0;
            end = query.length();
        } else {
            gotQuery = true;
            start += "query=".length();
            end = query.indexOf("&",start);
            if (end == -1) //"query=" is the last portion
                end = query.length();
        }

        // RAWDATA keeps the input exactly as received, before any decoding or splitting.
        Node rawQuery = doc.createTextNode(query);
        rawData.appendChild(rawQuery);

        String gnlQuery = query.substring(start,end);
        if (gotQuery) {
            try {
                gnlQuery = URLDecoder.decode(gnlQuery,encoding);
            } catch (UnsupportedEncodingException e) {
                throw new ICEQueryException(e.getMessage());
            }
            start -= "query=".length();
        }
        // With start moved back to the 'q', this removes the whole "query=..." pair but keeps the
        // '&' after it, so the example becomes "&LA=en". Without "query=" it becomes empty.
        query = query.substring(0,start) + query.substring(end,query.length()) ;

        ranking = "";
        notRanking = false;

        analex = new ICEMuseTokenizer(gnlQuery);

        // The first token is loaded before query runs, because every parse method expects the
        // current token to be set already.
        token = analex.nextToken();
        try {
            query(doc, expNode);

            // query stops at any token it cannot continue with, so a stray ')' left over is
            // reported here.
            if (token.getType() != ICEMuseToken.TOKEN_END)
                throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue() + ". Expecting end of input.");

        } catch(ICEMuseParseException mpe) {
          // The reported position is the tokenizer's read index when the error was raised.
          throw new ICEQueryException(mpe.getMessage() + " (Position: " + analex.getCurrentIndex() + ")");
        }

        // See if we have additional terms to add
        addExtraTerms(doc,lmtNode,query);

        // add the ranking info
        Node rankKeywordNode = doc.createTextNode(ranking);
        rankNode.appendChild(rankKeywordNode);

        //serialize
        Writer out = null;
        String xsl = "CSA2ISR.xsl";
        StringReader is = null;

        // The DOM is serialized to a string and rendered through CSA2ISR.xsl. The output is parsed
        // again, without validation, into the document the ISR is built from.
        StringWriter xmlData = new StringWriter();
        try {
          ICEXmlUtil.serialize(doc,new StreamResult(xmlData));
        } catch(TransformerException tre) {
          throw new ICEQueryException(tre.getMessage());
        }

        is = new StringReader(xmlData.toString());

        try {
            if(is != null) {
                out = ICEXslUtil.renderXmlDocument(is,xsl,null);
            }
        } catch(SAXException sax) {
            throw new ICEQueryException(sax.getMessage());
        } catch(FileNotFoundException fnfe) {
            throw new ICEQueryException(fnfe.getMessage());
        }

        Document isrDoc = null;
        try {
            isrDoc = ICEXmlUtil.createXmlDocument(out.toString(), false); //don't validate
            // Normalizing merges adjacent text nodes before the factory reads the document.
            isrDoc.getDocumentElement().normalize();
        } catch (IOException ioe) {
            throw new ICEQueryException(ioe.getMessage());
        } catch (SAXException sax) {
            throw new ICEQueryException("Xml error: " + sax.getMessage());
        }

        ICEXmlISR xmlISR = ICEXmlISRFactory.makeXmlISR(isrDoc);

        // checks the isr object
        if (ICEISRSettings.isCheckISR() && xmlISR != null) {
            xmlISR.setISRSchema(getSyntax());
        }

        return xmlISR;

    } // toISR()

  /**
   * Each backslash is dropped and the character after it kept literally, so a\(b becomes a(b and
   * two backslashes become one. A lone trailing backslash is dropped.
   */
  private static String unEscape(String s) {
    char[] chars = s.toCharArray();
    StringBuffer buffer = new StringBuffer();
    boolean escape = false;

    for (int i = 0; i < chars.length; i++) {
      if (!escape) {
        if (chars[i] == '\\') {
          // turn on escaping
          escape = true;
          continue;
        } else {
          // escaping was off so just print
          buffer.append(chars[i]);
          continue;
        }
      } else {
        // escaping is turned on
        buffer.append(chars[i]);
        escape = false;
        continue;
      }
    }

    return buffer.toString();
   }

}
