package com.soldetix.ice.util.query.xml.converters;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.query.ICEISR;
import com.soldetix.ice.util.query.ICEISRConverter;
import com.soldetix.ice.util.query.ICEISRSettings;
import com.soldetix.ice.util.query.ICEQueryException;
import com.soldetix.ice.util.query.xml.ICEXmlISR;
import com.soldetix.ice.util.query.xml.ICEXmlISRFactory;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Base file for Query to ISR converter.
 *
 * <pre>
 *  query    ::= keyword | query operator keyword
 *  keyword  ::= word | '(' query ')' | attribute property* word | unary_operator keyword | MULTIWORD | PHRASE
 *  operator ::= AND | OR | NEAR | WITHIN | ANDNOT | XOR
 *  attribute::= :kewyword_value
 *  property ::= [ property_name = property_value ]
 *  keyword_value ::= [_A-Za-z]+
 *  property_name ::= [_A-Za-z]+
 *  property_value::= [^"] | "\""
 *  word ::= [^"\s]+
 *  unary_operator ::= NOT
 *
 *  Lexically analisys is made by ICEMuseTokenizer
 *
 * </pre>
  * E.g.
  * :t agriculture AND :kw weed
  * In this case, attribute :t(TITLE); :kw (KEYWORD). When not indicated the attribute is by default KEYWORD.
  *
  * Example with phrase
  * :t agriculture AND "The spring of life"
  *
  * Example with relevancy tokens:
  * :t [weight="20"] agriculture
 */
public abstract class ICEQuery2ISR implements ICEISRConverter {

   /* default operator if there is none */
   public static final String DEFAULT_OPERATOR = "AND";
   /* default attribute query complete text search */
   public static final String DEFAULT_ATTRIBUTE = "KEYWORD";

   /**
    * Static class to hold truncation types.
    */
   public static class TruncationType {
      /** Regular expression, when wildcards appear inside the term or the term holds only wildcards */
      public static final String REGEXP    = "regexp";
      /** Left truncation */
      public static final String LEFT      = "left";
      /** Right truncation */
      public static final String RIGHT     = "right";
      /** Left right truncation */
      public static final String LEFTRIGHT = "leftright";

      /**
       * Returns true, if from truncation types can be removed wildcard characters (e.g. left or right or leftright)
       * @param truncation truncation string mist be {@link #LEFT}, {@link #RIGHT}, {@link #LEFTRIGHT} or {@link #REGEXP}
       * @return true, if from truncation types can be removed wildcard characters
       */
      public static boolean isNotRegexp(String truncation) {
         boolean isNotRegexp = false;
         if(truncation != null && (truncation.equals(LEFT) || truncation.equals(RIGHT) || truncation.equals(LEFTRIGHT))) {
           isNotRegexp = true;
         }
         return isNotRegexp;
      }


      /** Remove * or ? from begining or end of keyword */
      public static String removeWildCards(String value) {
         if(value == null) {
            return null;
         }

         if(value.length() == 0) {
            return value;
         }

         int startIndex  = 0;
         int endIndex    = value.length();
         char ch ;

         ch = value.charAt(startIndex);
         // Only one wildcard is stripped at each end. For example, "*corn*" gives "corn", and
         // "**x" gives "*x".
         if(ch == '*' || ch == '?') {
            startIndex = 1;
         }

         ch = value.charAt(endIndex-1);
         if(ch == '*' || ch == '?') {
            endIndex = endIndex - 1;
         }

         return value.substring(startIndex, endIndex);
      }


      /**
       * Returns the truncation type used in source string. if there is none then
       * returns null
       *
       * @param source
       * @return
       */
      public static String getTruncationType(String source) {

         if(source == null || source.equals("")) {
            return null;
         }

         String truncation = null;
         int indexWildCardStar = -1;
         int indexWildCardQuestionMark = -1;
         boolean left = false;
         boolean right = false;

         // For length 1 and 2 the inner part is empty, so only the edges are checked; a
         // one-character * or ? is regexp.
         switch(source.length()) {
            case 1:
               char ch = source.charAt(0);
               if (ch == '*' || ch == '?') {
                  truncation = REGEXP;
               }
               break;

            case 2:
               break;

            default:
               // Wildcards strictly inside the term, without its first and last character, make
               // the whole term regexp. For example, "ag*ri" gives regexp.
               String insideSource = source.substring(1, source.length() - 1);

               indexWildCardStar = insideSource.indexOf('*');
               indexWildCardQuestionMark = insideSource.indexOf('?');
               if(indexWildCardStar != -1 || indexWildCardQuestionMark != -1) {
                  truncation = REGEXP;
                  break;
               }
         }

         if(truncation == null) {

            // check for wildcards at the start and at the end
            final char leftChar  = source.charAt(0);
            final char rightChar = source.charAt(source.length() - 1);

            if(leftChar == '*' || leftChar == '?') {
               left = true;
            }
            if(rightChar == '*' || rightChar == '?') {
               right = true;
            }


            if(left && right) {
               // "**", "*?" and the like hold only wildcards, so they are regexp and not
               // left-right.
               if(source.length() == 2) { // is only * -> regular expression
                  truncation = REGEXP;
               } else {
                  truncation = LEFTRIGHT;
               }
            } else if(left) { // only left
              // A lone wildcard was already set to regexp above; this check keeps it from being
              // relabeled as left.
              if(source.length() != 1) { // is only * -> regular expression
                 truncation = LEFT;
              }
            } else if(right) {
               truncation = RIGHT;
            }
         }
         return truncation;
      }


   } // class TruncationType

   /** Simple class to hold token */
   public static class ICEMuseToken {

      /** Start of define group */
      public final static int TOKEN_START_GROUP    = 1;
      /** End of define group */
      public final static int TOKEN_END_GROUP      = 2;

      /** Phrase search */
      public final static int TOKEN_PHRASE          = 3;

      /** One word seatch */
      public final static int TOKEN_WORD            = 4;

      /** Operator: AND, OR, NEAR, WITHIN, ANDNOT, XOR */
      public final static int TOKEN_OPERATOR        = 5;

      /** Unary operator (e.g. NOT) */
      public final static int TOKEN_UNARY           = 6;

      /** Attribute, e.g. :t (TITLE) */
      public final static int TOKEN_ATTRIBUTE       = 7;

      /** Unknown token */
      public final static int TOKEN_UNKNOWN         = 8;

      /** End of input */
      public final static int TOKEN_END             = 9;

      /** Property name */
      public final static int TOKEN_PROPERTY_NAME   = 10;

      /** Property value */
      public final static int TOKEN_PROPERTY_VALUE  = 11;

      /** Start of Limiters */
      public static final int TOKEN_LIMITER = 12;

      /** Multiple words search */
      public final static int TOKEN_MULTI_WORD          = 13;

      /** token type */
      private int type  = TOKEN_END;

      /** token value */
      private String value = null;

      /** Empty token */
      public ICEMuseToken() {
         type  = TOKEN_UNKNOWN;
         value = "";
      }

      /**
       * Token.
       * @param type
       * @param value
       */
      public ICEMuseToken(int type, String value) {
         this.type  = type;
         this.value = value;
      }

      /**
       * Token
       * @param type
       * @param value
       */
      public ICEMuseToken(int type, char value) {
         char[] temp = new char[1];
         temp[0]     = value;
         this.type   = type;
         this.value  = new String(temp);

      }


      /**
       * Token
       * @param type
       * @param value
       */
      public ICEMuseToken(int type, char value1, char value2) {
         char[] temp = new char[2];
         temp[0]     = value1;
         temp[1]     = value2;
         this.type   = type;
         this.value  = new String(temp);

      }

      /**
       * Return token type
       * @return
       */
      public int getType() {
         return this.type;
      }

      /**
       * Return tokens value
       * @return
       */
      public String getValue() {
         return this.value;
      }

      /**
       * Sets value
       * @param currentToken
       */
      public void set(ICEMuseToken currentToken) {
         this.value  = currentToken.getValue();
         this.type   = currentToken.getType();
      }

      /** Return token value */
      public String toString() {
         return this.value;
      }
   }


/** Muse lexical analyzer (tokenizer). Return one token per time (getToken()).
 * <pre>
 *  Format of the tokens is:
 *
 *  (                - start define group
 *  )                - end define group
 *  W                - word (W1 W2. ..)  W[-_A-Za-z0-9]+
 *  P                - phrase  ("")
 *  O                - AND || OR || NEAR || WITHIN || ANDNOT || XOR
 *  U                - unary opreator NOT
 *  A                - attribute (:ti)   :[_A-Za-z]+
 *  as well as a token to indicate the end of line: eol.
 *</pre>
 */
   public class ICEMuseTokenizer implements Enumeration<ICEMuseToken> {

      /* data string */
      private String    data;

      /* current possition index */
      private int       index;

      /** End of input string */
      private boolean   endDetected;

      /** saved tokens */
      private Vector<ICEMuseToken> savedTokens = new Vector<ICEMuseToken>();

      /** Start ignoring sequences of whitespace char */
      private void skipSpaces( ) {
         while ( index < data.length( ) && Character.isWhitespace( data.charAt( index ) ) ) {
            ++index;
         }
      }

      /**
       * Sets ICE tokenizer
       * @param qt another tokenizer
       */
      public void set(ICEMuseTokenizer qt) {
         // Queued tokens are not copied, so the pending tokens of qt are lost.
         this.endDetected = qt.endDetected;
         this.index       = qt.index;
         this.data        = qt.data;
      }


      /**
       * Constructor.
       * @param str data for analyze
       */
      public ICEMuseTokenizer(String str) {

         // Append a blank character to the string. This will simplify
         // the processing since there will then always be a character
         // to look at in getToken after the last word, and the end of
         // the string can always be found by just looking for a blank.
         data           = str + " ";
         index          = 0;
         endDetected    = false;

      }

      /** Return the current possition */
      public int getCurrentIndex( ) {
         return this.index;
      }

      /** Reset parser poss */
      public void reset( ) {
         this.index = 0;
         this.endDetected  = false;
      }

      /** Returns next token.
       * @return next token from data string
       */
      private ICEMuseToken getToken( ) {

         // Tokens queued by an earlier call (operators found while collecting a multiword,
         // property values) are handed out first, in the order they were queued, before any
         // further scanning.
         if(this.savedTokens.size() > 0) {
            ICEMuseToken savedToken = this.savedTokens.get(0);
            this.savedTokens.remove(0);
            return savedToken;
         }

         skipSpaces( );

         // Because of the appended blank, the last real character sits at data.length()-2;
         // reaching data.length()-1 means only the padding blank is left, so the input is
         // finished.
         if ( index >= data.length( )-1 ) {
            return new ICEMuseToken( ICEMuseToken.TOKEN_END, "End of input." );
         }

         ICEMuseToken retval  =  null;
         char ch  = data.charAt( index );

         switch( ch ) {

            case '(':
               retval = new ICEMuseToken( ICEMuseToken.TOKEN_START_GROUP, ch );
               index++;
            break;

            case ')':
               retval = new ICEMuseToken( ICEMuseToken.TOKEN_END_GROUP, ch );
               index++;
            break;

      // attributes
            case ':': {
               StringBuffer temp = new StringBuffer( );
			   // The attribute name is made of letters only; the scan stops on the first
			   // non-letter, which the appended blank makes sure exists.
			   ch  = data.charAt( ++index );
			   while ( Character.isLetter( ch ) ) {
				  temp.append( ch );
				  ch  = data.charAt( ++index );
			   }

			   String attribute = temp.toString();

			   // Which names count as attributes is left to the subclass; an unknown name yields
			   // an UNKNOWN token, and the parser then rejects it.
			   if(isAttribute(attribute)) {
				  retval = new ICEMuseToken( ICEMuseToken.TOKEN_ATTRIBUTE, attribute );
               } else  {
                  // not a known attribute
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, temp.toString());
               }
            }
            break;

      // Property
            case '[' : {

               try {
                  StringBuffer tempPropertyName = new StringBuffer( );
                  // Fetch the whole word from the input.
                  ++index;
                  skipSpaces( );

                 // note index - also changed in skipSpaces
                  ch  = data.charAt( index );
                  // The property name is read up to a blank or '='; any character that is not a
                  // letter or digit ends the token at once as UNKNOWN.
                  while ( !Character.isWhitespace( ch ) && ch != '=' ) {

                     tempPropertyName.append( ch );

                     if(!Character.isLetterOrDigit(ch)) {
                         retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, tempPropertyName.toString() );
                         return retval;
                     }

                     ch  = data.charAt( ++index );
                  }

                 // check index to see reaching the end

                 skipSpaces( );

                 if ( index >= data.length( )-1 ) {
                    return new ICEMuseToken( ICEMuseToken.TOKEN_END, "End of input." );
                 }

                 ch  = data.charAt( index++ );

                 if(ch != '=' ) {
                    retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, tempPropertyName.toString() );
                    return retval;
                 }

                 skipSpaces( );

                ch  = data.charAt( index );

                // The value must be quoted; a backslash takes the next character as it is, so \"
                // puts a quote into the value.
                if ( ch == '"' ) {
                   StringBuffer tempPropertyValue = new StringBuffer( );
                   int state = 0;
                   while ( state != -1 && index < data.length( )-1) {
                      ch = data.charAt( ++index );
                      switch ( state ) {

                         case 0:
                            if ( ch == '\\' ) {
                               state = 1;
                            } else if ( ch == '"' ) {
                               state = -1;
                            } else tempPropertyValue.append( ch );
                         break;
                         case 1:
                            state = 0;
                           tempPropertyValue.append( ch );
                         break;
                      }
                   }

                   // This steps past the closing quote. Only the name is returned now; the value,
                   // or END/UNKNOWN, is queued so that the following call returns it.
                   index++;

                   if ( index >= data.length( )-1 ) {
                      this.savedTokens.add( new ICEMuseToken( ICEMuseToken.TOKEN_END, "End of input." ) );
                   } else {
                      skipSpaces( );

                      ch  = data.charAt( index++ );

                      // A closing ']' is needed for a PROPERTY_VALUE; any other character is
                      // queued as UNKNOWN, and the parser then reports a parse error.
                      if(ch == ']') {
                         this.savedTokens.add( new ICEMuseToken( ICEMuseToken.TOKEN_PROPERTY_VALUE, tempPropertyValue.toString() ) );
                      } else {
                         this.savedTokens.add( new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, ch ) );
                      }
                   }
                   retval = new ICEMuseToken( ICEMuseToken.TOKEN_PROPERTY_NAME, tempPropertyName.toString() );

                } else {
                   retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, ch );
                }

               } catch(StringIndexOutOfBoundsException sioobe) {
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_END, "End of input." );
               }
            } // [ block
            break;

            case '"':
               StringBuffer temp = new StringBuffer( );
               int state = 0;
               while ( state != -1 && index < data.length( )-1 ) {
                  ch = data.charAt( ++index );
                  switch ( state ) {
                     case 0:
                        if ( ch == '\\' ) {
                           state = 1;
                        } else if ( ch == '"' ) {
                           state = -1;
                        } else temp.append( ch );
                     break;
                     case 1:
                        state = 0;
                       temp.append( ch );
                     break;
                  }
               }

               // ch is the closing quote when the phrase is terminated
               if ( ch == '"' ) {
            	  // This steps past the closing quote. The appended blank makes sure there is a
            	  // character to read here.
            	  ch = data.charAt( ++index );
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_PHRASE, temp.toString( ) );
               } else {
            	  retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNKNOWN, "\"" + temp.toString( ) );
               }

            break;

      // For Limiters keyword
				   case '#':
					  temp = new StringBuffer( );
					  // Fetch the whole word from the input.
					  while ( !Character.isWhitespace( ch ) && !isReserved( ch ) ) {
						 temp.append( ch );
						 ch = data.charAt( ++index );
					  }
					  String value = temp.toString();
					  if("#LIMITERS".equals(value.toUpperCase())) {
						 retval = new ICEMuseToken(ICEMuseToken.TOKEN_LIMITER, "#LIMITERS");
					  } else {
						 retval = new ICEMuseToken(ICEMuseToken.TOKEN_UNKNOWN, value);
					  }
					  break;



            default:
               temp = new StringBuffer( );

               // Fetch the whole word from the input.
               while ( !Character.isWhitespace( ch )  && ch != '#'  && !isReserved( ch ) ) {
                  temp.append( ch );
                  ch = data.charAt( ++index );

                  // A backslash takes the next character into the word as well, even a blank or a
                  // reserved character; unEscape later drops the backslash. For example, a\ b
                  // becomes the single word "a b".
                  if(data.charAt( index-1 ) == '\\' && index < data.length( )-1) { // nechem spacu za backslash ...
                     temp.append( ch );
                     ch = data.charAt( ++index );
                  }
               }

               String theString     = temp.toString( );

               if ( isOperator( theString ) ) {
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_OPERATOR, theString.toUpperCase() );
               } else if(isUnaryOperator(theString)) {
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_UNARY, temp.toString().toUpperCase( ) );
               } else {

                 boolean singleWord = true;

                 // Multiple words ?
                 if(Character.isWhitespace(ch)) {

                   String token = null;
                   // index does bi used to find position of current token
                   int indexStartWord = -1;
                   int indexEndWord = -1;

                   skipSpaces();

                   // we read all that what is one token in on buffer (temp
                   while ( index < data.length() ) {

                     ch = data.charAt( index );

                     // Each further word is separated by one blank in the buffer; indexStartWord
                     // and indexEndWord mark the new word's span so it can be cut back out if it
                     // turns out to be an operator.
                     temp.append(' ');
                     indexStartWord = temp.length();
                     indexEndWord = indexStartWord;

                     while ( !Character.isWhitespace( ch )  && ch != '#'  && !isReserved( ch ) ) {
                        temp.append( ch );
                        ++indexEndWord;
                        ch = data.charAt( ++index );

                        if(data.charAt( index-1 ) == '\\' && index < data.length( )-1) { // nechem spacu za backslash ...
                           temp.append( ch );
                           ch = data.charAt( ++index );
                        }
                     }

                    // if the index is changes then a token is processed
                     if(indexEndWord != indexStartWord) {

                       // retrieve current token from buffer using the positions in the buffer (saved in indexStartWordIndex and indexEndWordIndex)
                        token = temp.substring(indexStartWord, indexEndWord).trim();

                       // based on token value is assgined a type
                        if(isOperator( token )) {
                          // in such case we remove the token from the buffer and same in vector (saved token)
                          // the remove from buffer is due to the skipSpaces that advance the current position index
                          temp.delete(indexStartWord, temp.length());
                          this.savedTokens.add( new ICEMuseToken( ICEMuseToken.TOKEN_OPERATOR, token.toUpperCase() ) );
                          temp.delete(indexStartWord, temp.length());
                          break; // single word or single multiword
                        } else if(isUnaryOperator(token)) {
                          temp.delete(indexStartWord,temp.length());
                          this.savedTokens.add( new ICEMuseToken( ICEMuseToken.TOKEN_UNARY, token.toUpperCase() ) );
                          break;
                        } else {
                          // mean should be a multiword is not a operator or a unarry operator; each new indentified token is separeted with blank space
                          singleWord = false;
                       }

                     // if next char have a reserved char the break
                     if(isReserved(ch) || ch == '#') {
                        break;
                     }

                     // in such case we should advance with one position because this space is rely with the previous token in current buffer
                     if(Character.isWhitespace(ch)) {
                        skipSpaces();
                     }

                  } else
                    break;
                  } // while
                }

                if(singleWord) { // isn't a operator, is a word
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_WORD, ICEQuery2ISR.unEscape(temp.toString().trim( ) ) );
                } else {
                  retval = new ICEMuseToken( ICEMuseToken.TOKEN_MULTI_WORD, ICEQuery2ISR.unEscape(temp.toString().trim( )) );
                }
            }
          break;
      }

      return retval;

   }

   /** Has more tokens */
   public boolean hasMoreTokens( ) {
      return !endDetected;
   }

   /** Return next token */
   public ICEMuseToken nextToken( ) throws NoSuchElementException {
	  ICEMuseToken retVal;
      if ( endDetected )  throw new NoSuchElementException( );

      retVal = getToken( );
      // Once END has been returned, every later call throws NoSuchElementException, so the parser
      // must stop at the first END.
      if ( retVal.getType( ) == ICEMuseToken.TOKEN_END ) endDetected = true;
      return retVal;
   }

    // Enumeration method

    /** Has more tokens */
    public boolean hasMoreElements( ) {
       return hasMoreTokens( );
    }

    /** Return next token */
    public ICEMuseToken nextElement( ) throws NoSuchElementException {
       return nextToken( );
    }
 }


  /** Muse parse exception. */
   public class ICEMuseParseException extends Exception {
	private static final long serialVersionUID = 6387540054405654180L;
	/** Constructor.
       * @param arg argumet
       */
      public ICEMuseParseException(String arg) {
         super(arg);
      }
   }

   /* private parameters */
   private ICEMuseTokenizer    analex     = null;
   private ICEMuseToken   token      = null;
   private String     ranking    = null;
   private boolean    notRanking = false;

   /* used in limiters section */
   private boolean isInLimiterSection = false;

   public static void main(String[] args) {
   }

   /** Parse a query<br>

    * query := keyword | query operator keyword
    */

   private void query(Document muse, Node parent) throws ICEMuseParseException {
     Node left = null;
     Node right = null;

     left = muse.createDocumentFragment();
     keyword( muse, left );

     // After keyword, token already holds the next unread token; the parser always looks one token
     // ahead.
     int type = token.getType( );

     // A word, phrase, group, attribute, NOT or property directly after a keyword, with no
     // operator between, is joined with DEFAULT_OPERATOR (AND).
     while ( type == ICEMuseToken.TOKEN_OPERATOR ||
               type == ICEMuseToken.TOKEN_WORD ||
               type == ICEMuseToken.TOKEN_MULTI_WORD ||
               type == ICEMuseToken.TOKEN_PHRASE ||
               type == ICEMuseToken.TOKEN_START_GROUP ||
               type == ICEMuseToken.TOKEN_ATTRIBUTE ||
               type == ICEMuseToken.TOKEN_UNARY ||
               type == ICEMuseToken.TOKEN_PROPERTY_NAME) {

       String operator = DEFAULT_OPERATOR;
       Attr relevancyToken = null;

        if (type == ICEMuseToken.TOKEN_OPERATOR ) {
          operator = token.getValue().toUpperCase();
          // an operator may be followed by [property = value] syntax
          token    = analex.nextToken( );

          // A property right after an operator becomes an attribute of the operator element, for
          // example AND [weight="20"].
          if (token.getType( ) == ICEMuseToken.TOKEN_PROPERTY_NAME) {
             String propertyName = token.getValue();
            token = analex.nextToken();
            if(token.getType() != ICEMuseToken.TOKEN_PROPERTY_VALUE){
               throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
            }
            String propertyValue = token.getValue();
            relevancyToken = muse.createAttribute(propertyName);
            relevancyToken.setNodeValue(propertyValue);
            token = analex.nextToken();
         }

        }

      // Operators nest to the left: a OR b AND c becomes AND(OR(a,b),c), with no precedence
      // between operators.
      Element op = muse.createElement( operator );

      if(relevancyToken != null) {
            op.setAttributeNode(relevancyToken);
      }

      right = muse.createDocumentFragment();
      keyword( muse, right );
      op.appendChild( left );
      op.appendChild( right );
      left = op;
      type = token.getType( );
    }

    parent.appendChild( left );
   }


  /** Parse a keyword

   * keyword  ::= word | '(' query ')' | attribute property* word | unary_operator keyword
   */
   private void keyword(Document muse, Node parent) throws ICEMuseParseException {
    Element eWord = null;
    Node node = null;
    int type = token.getType( );

    if ( type == ICEMuseToken.TOKEN_WORD ||
         type == ICEMuseToken.TOKEN_PHRASE ||
         type == ICEMuseToken.TOKEN_MULTI_WORD ||
         type == ICEMuseToken.TOKEN_PROPERTY_NAME) {

            // A bare word or property list with no attribute uses the element name chosen by the
            // subclass.
            eWord = muse.createElement( getDefaultAttribute() );

            String value = null;

            if (type == ICEMuseToken.TOKEN_PROPERTY_NAME) {
               while (type == ICEMuseToken.TOKEN_PROPERTY_NAME) {
                  String propertyName = token.getValue();
                  token = analex.nextToken();
                  type    = token.getType( );
                  if(type != ICEMuseToken.TOKEN_PROPERTY_VALUE){
                     throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
                  }
                  String propertyValue = token.getValue();
                  Attr relevancyToken = muse.createAttribute(propertyName);
                  relevancyToken.setNodeValue(propertyValue);
                  eWord.setAttributeNode(relevancyToken);
                  token = analex.nextToken();
                  type = token.getType( );
               }

            }

            if ( type == ICEMuseToken.TOKEN_WORD ||
                  type == ICEMuseToken.TOKEN_PHRASE ||
                  type == ICEMuseToken.TOKEN_MULTI_WORD) {

               if ( type == ICEMuseToken.TOKEN_PHRASE ){
                  Attr attribute = muse.createAttribute("structure");
                  attribute.setNodeValue( "phrase");
                  eWord.setAttributeNode(attribute);
               } else if( type == ICEMuseToken.TOKEN_MULTI_WORD ){
                 Attr attribute = muse.createAttribute("structure");
                 attribute.setNodeValue( "multiword");
                 eWord.setAttributeNode(attribute);
               }

               value = token.getValue();
               // Truncation is worked out only for words and multiwords outside the limiters
               // section; phrases keep * and ? as literal text.
               if(type != ICEMuseToken.TOKEN_PHRASE  && !isInLimiterSection) {

                  // process * and ? in text
                  // Remove the * char in the text and create an attribute named
                  // truncation
                  String truncationType = TruncationType.getTruncationType(value);
                  if(truncationType != null) {
                     Attr attTruncation = muse.createAttribute("truncation");
                     attTruncation.setNodeValue(truncationType);
                     eWord.setAttributeNode(attTruncation);
                     // For left, right and left-right truncation the edge wildcard is dropped from
                     // the text; for regexp the text is kept whole.
                     if(TruncationType.isNotRegexp(truncationType)) {
                        value = TruncationType.removeWildCards(value);
                     }
                  }
               }

            } else {
               throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
            }
            node = muse.createTextNode(value);
            eWord.appendChild(node);
            parent.appendChild(eWord);

            // only positive words are collected for ranking
            if(!notRanking) {
               // The raw token value, with its wildcards, is added to the ranking text, followed
               // by a blank.
               ranking = ranking + token.getValue() + " ";
            }

            token = analex.nextToken( );
    }

	else if ( type == ICEMuseToken.TOKEN_ATTRIBUTE ) {

        String attr = token.getValue();

        eWord = muse.createElement( token.getValue() );

        token = analex.nextToken( );
        type = token.getType( );

        while(type == ICEMuseToken.TOKEN_PROPERTY_NAME) {
 	      String propertyName = token.getValue();
	      token = analex.nextToken();
	      type    = token.getType( );
	      if(type != ICEMuseToken.TOKEN_PROPERTY_VALUE){
	         throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
	      }
	      String propertyValue = token.getValue();
	      Attr relevancyToken = muse.createAttribute(propertyName);
	      relevancyToken.setNodeValue(propertyValue);
	      eWord.setAttributeNode(relevancyToken);
	      token = analex.nextToken();
	      type = token.getType( );
        }

        if ( type == ICEMuseToken.TOKEN_WORD || type == ICEMuseToken.TOKEN_PHRASE || type == ICEMuseToken.TOKEN_MULTI_WORD) {

        if (type == ICEMuseToken.TOKEN_PHRASE ){
         Attr at = muse.createAttribute("structure");
          at.setNodeValue( "phrase");
          eWord.setAttributeNode(at);
        } else if(type == ICEMuseToken.TOKEN_MULTI_WORD) {
           Attr at = muse.createAttribute("structure");
           at.setNodeValue( "multiword");
           eWord.setAttributeNode(at);
        }

        String value = token.getValue();

        if(type != ICEMuseToken.TOKEN_PHRASE  && !isInLimiterSection) {
         // process * and ? in text
         // Remove the * char in the text and create an attribute named "truncation"
         String truncationType = TruncationType.getTruncationType(value);
         if(truncationType != null) {
            Attr attTruncation = muse.createAttribute("truncation");
            attTruncation.setValue(truncationType);
            eWord.setAttributeNode(attTruncation);
            if(TruncationType.isNotRegexp(truncationType)) {
               value = TruncationType.removeWildCards(value);
            }
         }
        }

        // Inside the limiters section the text comes from the raw token through the overridable
        // hook, so truncation is not applied there.
        if(isInLimiterSection) {
         getISRForTokenInLimitersSection(token, eWord, muse);
        } else {
         node  = muse.createTextNode( value );
         eWord.appendChild( node );
        }

       if(eWord != null) {
        parent.appendChild( eWord );
        }
       token = analex.nextToken( );

      } else {
        throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
      }
   } else if ( type == ICEMuseToken.TOKEN_START_GROUP ) {
    token = analex.nextToken( );
    query( muse, parent );
    // A group must be closed by ')', or the parse fails.
    if ( token.getType( ) != ICEMuseToken.TOKEN_END_GROUP )
      throw new ICEMuseParseException("Muse parse error: unexpected token " + token.getValue( ) );
    token = analex.nextToken( );
  } else if ( type == ICEMuseToken.TOKEN_UNARY) {

    String operator = token.getValue().toUpperCase();
    node = muse.createElement( operator );
    token = analex.nextToken( );

    // only positive words should be considered for ranking, negative words are after an unary operator
    // in Ranking is applied an simily negation with the purpose to not consider for ranking the words
    notRanking = !notRanking;
    keyword( muse, node );
    notRanking = !notRanking;
    parent.appendChild( node );
   } else {
     throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
     }
   }

 /** Translates a Museisr Query string into an ISR. Generates an ISR document, the specific details are left for the concret xml implemntation
  * @param query the string containing the query
  * @return the ICEXmlISR obtained after translation
  * @throws ICEQueryException
  */
  public ICEISR toISR(String query) throws ICEQueryException {

   Document muse;

   muse = ICEXmlUtil.createXmlDocument();

   Node root  = null;

   root = muse.createElement( "ISR" );
   muse.appendChild( root );

   Node expressionNode  = muse.createElement( "EXPRESSION" );
   root.appendChild( expressionNode );

   Node limiterNode = muse.createElement( "LIMITERS" );
   root.appendChild( limiterNode );

   Node rankingNode = muse.createElement( "RANKING" );
   root.appendChild( rankingNode );

   Element thequery = muse.createElement( "RAWDATA" );
   thequery.setAttribute( "syntax", getSyntax() );
   root.appendChild( thequery );

   Node textNode = muse.createTextNode( query );

   thequery.appendChild( textNode );

    // The parser state is reset on every call, which means one converter instance must not parse
    // two queries at the same time.
    ranking    = "";
    notRanking = false;
    isInLimiterSection = false;
    // The tokenizer appends one trailing blank to the query, so the character scans below can
    // always read one position past the last real character; the end of input is reached when
    // index hits data.length()-1.
    analex     = new ICEMuseTokenizer( query );

   token   = analex.nextToken( );

   try {
     query(muse, expressionNode);

     // The expression part stops at #LIMITERS; the rest is parsed with the same grammar into
     // LIMITERS.
     if(token.getType() == ICEMuseToken.TOKEN_LIMITER) {// if the limiter keyward exist, we parse after limiter
        token = analex.nextToken();
        isInLimiterSection = true;
        query(muse, limiterNode);
        isInLimiterSection = false;
     }
     // Any leftover token, such as a stray ')', is a parse error.
     if ( token.getType( ) != ICEMuseToken.TOKEN_END  ) {
       throw new ICEMuseParseException( "Muse parse error: unexpected token " + token.getValue() );
     }
   } catch ( ICEMuseParseException e ) {
     // The reported position is the tokenizer index, which may lie past the bad token because of
     // look-ahead and skipped blanks.
     throw new ICEQueryException( e.getMessage()+ " (Position: " + analex.getCurrentIndex() + ")");
   }

    // The ranking text keeps a trailing blank after each word; an empty string results when no
    // positive words were found.
    Node rkN = muse.createTextNode( ranking );
	rankingNode.appendChild( rkN );
   muse.getDocumentElement().normalize();
   ICEXmlISR rezISR = ICEXmlISRFactory.makeXmlISR(muse);

   if(ICEISRSettings.isCheckISR() && rezISR!=null) {
      rezISR.setISRSchema(getSyntax());
   }

   return rezISR;

  }

  /** Internal function being used to mask reserved characters
   * @param str
   * @return string
   */
  private static String unEscape(String str){
  char[] ch = str.toCharArray();
   StringBuffer stringBuffer = new StringBuffer();
   boolean backSlash = false;
   // A backslash is dropped and the character after it kept as it is; "\\\\" gives one backslash,
   // and a trailing lone backslash is dropped.
   for(int i=0; i<ch.length; i++){
     if(!backSlash){
       if(ch[i] == '\\'){
        backSlash = true;
       } else{
        stringBuffer.append(ch[i]);
       }
     } else{
       stringBuffer.append(ch[i]);
       backSlash = false;
     }
   }
   return stringBuffer.toString();
 }

 /** Verify if the passed parameter is reserved character
  * @param c character to check
  * @return true is reserved, otherwise false
  */
 private boolean isReserved( char c ) {
   return ( ( c==')' ) || ( c=='(' ) || ( c=='"' ) || ( c=='[' ) || ( c==':' ) );
 }

/** Verify is passed to parameter string is a unary operator
 * @param word to check
 * @return true if the passed operator is a unary operator, otherwise false
 */
 private boolean isUnaryOperator(String word) {
    word = word.toUpperCase( );
    return ( "NOT".equals(word) );
 }

 /** Verify is passed to parameter string is a operator
  * @param word to check
  * @return true if the passed operator is a operator, otherwise false
  */
  private boolean isOperator(String word) {
    word = word.toUpperCase( );
    return ( "AND".equals(word) ||
             "OR".equals(word) ||
             "NEAR".equals(word) ||
             "WITHIN".equals(word) ||
             "ANDNOT".equals(word) ||
             "XOR".equals(word) );
  }
  
   /**
    * Verify is passed string is an attribute
    * @param word
    * @return true, is attribute
    */
   public abstract boolean isAttribute(String word);

   /**
    * Default attribute for query
    * @return default attribute used in query
    */
   public abstract String getDefaultAttribute();

   /** in limiters section we aren't waiting for some element that are present in the query section (like truncation attributes)
    *
    * @param currentToken the current token
    * @param attributeNode the attribute of current node
    * @param museDoc the document used for node creation
    */

   public void getISRForTokenInLimitersSection(ICEMuseToken currentToken, Node attributeNode, Document museDoc) {
      if(currentToken == null ) {
         return;
      }

      String value = currentToken.getValue();
      Node node = museDoc.createTextNode(value);
      attributeNode.appendChild(node);
   }

   /**
    * Operators of the query syntax, by the query word, with the ISR operator each stands for.
    * The data models define no operator words of their own, so every data model gets the
    * operators that isOperator recognises.
    */
   public static Map<String, String> getQueryOperatorsForDataModel(String dataModelName) {
      Map<String, String> res = new LinkedHashMap<String, String>();
      String[] operators = {"AND", "OR", "NEAR", "WITHIN", "ANDNOT", "XOR"};
      for (int i = 0; i < operators.length; i++) {
         res.put(operators[i], operators[i]);
      }
      return res;
   }

   /**
    * Tells whether operator words must match in case; isOperator ignores case for every data model.
    */
   public static boolean isQueryOperatorMatchCaseForDataModel(String dataModelName) {
      return false;
   }

   public static Vector<String> getQueryAtributesForDataModel(String dataModelName) {
      Vector<String> res = null;
      MuseNamespaces.DataModel dm = getDataModel(dataModelName);
      if(dm != null) {
         res = dm.getQueryAttributes();
      }
      // Never returns null; a missing data model gives an empty list.
      if(res == null) {
         res = new Vector<String>();
      }
      return res;
   }

   public static String getDefaultQueryAttribute(String dataModelName) {
      String res = null;
      MuseNamespaces.DataModel dm = getDataModel(dataModelName);
      if(dm != null) {
         res = dm.getDefautQueryAttribute();
      }
      // A missing or empty default falls back to KEYWORD.
      if(res == null || res.length() == 0) {
         res = DEFAULT_ATTRIBUTE;
      }
      return res;
   }

   private static MuseNamespaces.DataModel getDataModel(String dataModelName) {
      MuseNamespaces.DataModel dm = null;
      MuseNamespaces mn = MuseNamespaces.getInstance();
      if(mn != null) {
         dm = mn.getDataModel(dataModelName);
      }
      return dm;
   }

}
