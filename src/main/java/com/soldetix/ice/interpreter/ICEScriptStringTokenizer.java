package com.soldetix.ice.interpreter;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Tokenizer for ICE Script Language.
 */

public class ICEScriptStringTokenizer implements Enumeration
{
   private boolean endDetected;
   private String  data;
   private int     index;          // Index of current character
   
   
        /**
         * Copies the cursor state so a parser can save a position and go back to it later.
         */
        public void set(ICEScriptStringTokenizer st)
        {
           endDetected = st.endDetected;
           index = st.index;
           data = st.data;
        }
        
        
        /**
         * dataInsert is placed after the current data pointer
         * @param dataInsert data to be inserted
         */
        public void insert(String dataInsert)
        {
           if (dataInsert != null)
              data = data.substring(0,index) + " " + dataInsert + " " +  data.substring(index);
        }
   
   /**
    * Constructs a string tokenizer for the specified string. 
    * 
    * @param data        script to be tokenized.
    */
   public ICEScriptStringTokenizer(String data)
   {
     // The trailing space lets two-character and multi-character scans read data.charAt(index+1)
     // without running past the end.
     this.data = data + " ";
     index   = 0;
     endDetected = false;
   }

   /**
    * Reset the tokens source against which the tokenizer is working.
    */
   public void reset()
   {
     // Rewinds over the current data, including any text added by insert.
     index       = 0;
     endDetected = false;
   }

   private void skipSpaces() 
   {
     for (; index<data.length(); index++)
     {
       char ch = data.charAt(index);
       if (! Character.isWhitespace(ch))
        break;
     }
   }

   /**
    * Read current token from string and set index to next token;
    *
    * @return next token.
    */
   private ICEToken getToken()
   {
     skipSpaces();
     if (index >= data.length())
      return new ICEToken(ICEToken.TOKEN_END,"End of input.");
      
     char ch = data.charAt(index);
     ICEToken token=null;

     if (ch == '$') 
     {
       token = new ICEToken(ICEToken.TOKEN_VARIABLE_REFERENCE, ch);
       index++;
     }
     else
     if (ch == '.') 
     {
       token = new ICEToken(ICEToken.TOKEN_POINT, ch);
       index++;
     } 
     else
     if (ch == ',') 
     {
       token = new ICEToken(ICEToken.TOKEN_COMMA, ch);
       index++;
     }
     else
     if (ch == '(') 
     {
       token = new ICEToken(ICEToken.TOKEN_LEFT_PARANTHESIS, ch);
       index++;
     }
     else
     if (ch == ')') 
     {
       token = new ICEToken(ICEToken.TOKEN_RIGHT_PARANTHESIS, ch);
       index++;
     }
     else       
     if (ch == '[') 
     {
       token = new ICEToken(ICEToken.TOKEN_LEFT_BRACKET, ch);
       index++;
     }
     else
     if (ch == ']') 
     {
       token = new ICEToken(ICEToken.TOKEN_RIGHT_BRACKET, ch);
       index++;
     }  
     else
     if (ch == '+') 
     {
       token = new ICEToken(ICEToken.TOKEN_PLUS, ch);
       index++;
     }
     else
     if (ch == '-') 
     {
       token = new ICEToken(ICEToken.TOKEN_MINUS, ch);
       index++;
     } 
     else
     if (ch == '*') 
     {
       token = new ICEToken(ICEToken.TOKEN_MUL, ch);
       index++;
     }
     else
     if (ch == '/') 
     {
       token = new ICEToken(ICEToken.TOKEN_DIV, ch);
       index++;
     }
     else
     if (ch == '%') 
     {
       token = new ICEToken(ICEToken.TOKEN_MOD, ch);
       index++;
     }
     else
     if (ch == '!') 
     {
       // Reading index+1 is safe because the input always ends in whitespace, so a lone '!' at the
       // end compares against the space.
       if (data.charAt(index+1) != '=')	// If is the NOT token (!).
       {
         token = new ICEToken(ICEToken.TOKEN_NOT, ch);
         index ++;
       }
       else                                     // It is TOKEN_DIFFERENT (!=)
       {
         token = new ICEToken(ICEToken.TOKEN_DIFFERENT, ch , data.charAt(index+1));
         index += 2;
       }
     } 
     else
     if (ch == '=') 
     {
       if (data.charAt(index+1) != '=')	// If is the TOKEN_SET (=).
       {			        
         token = new ICEToken(ICEToken.TOKEN_SET, ch);
         index ++;
       }
       else                                     // It is TOKEN_EQUAL (==)
       {
         token = new ICEToken(ICEToken.TOKEN_EQUAL, ch , data.charAt(index+1));
         index += 2;
       }  
     } 
     else
     if (ch == '>') 
     {
       if (data.charAt(index+1) != '=')	// If is the TOKEN_GREATER (>).
       {
         token = new ICEToken(ICEToken.TOKEN_GREATER, ch);
         index ++;
       }
       else                                     // It is TOKEN_GREATER_EQUAL (>=)
       {
         token = new ICEToken(ICEToken.TOKEN_GREATER_EQUAL, ch , data.charAt(index+1));
         index += 2;
       }
     }
     else
     if (ch == '<') 
     {
       if (data.charAt(index+1) != '=')	// If is the TOKEN_SMALLER (<).
       {
         token = new ICEToken(ICEToken.TOKEN_SMALLER, ch);
         index ++;
       }
       else                                     // It is TOKEN_SMALLER_EQUAL (<=)
       {
         token = new ICEToken(ICEToken.TOKEN_SMALLER_EQUAL, ch , data.charAt(index+1));
         index += 2;
       }
     }
     else
     if (ch == '&') 
     {
       if (data.charAt(index+1) != '&')	// If is the UNKNOWN_CHAR (&).
       { 
         token = new ICEToken(ICEToken.TOKEN_UNKNOWN, ch);
         index ++;
       }
       else                       
       {
         token = new ICEToken(ICEToken.TOKEN_AND, ch , data.charAt(index+1));  // It is TOKEN_AND (&&)
         index += 2;
       }
     }
     else
     if (ch == '|') 
     {
       if (data.charAt(index+1) != '|')	// If is the UNKNOWN_CHAR (|).
       { 
         token = new ICEToken(ICEToken.TOKEN_UNKNOWN, ch);
         index ++;
       }
       else                       
       {
         token = new ICEToken(ICEToken.TOKEN_OR, ch , data.charAt(index+1));  // It is TOKEN_OR (||)
         index += 2;
       }
     }
     else
     if (ch == '\"') 
     {
       int state = 0; // 0 - string content, 1 - escape sequence, 2 - wrong, 
                      // 3 - close
       StringBuffer buffer = new StringBuffer();
       index++;
       
       // The loop stops one character early, so a quote that is never closed, or closed only by
       // the final space, leaves state below 3.
       while ((index < data.length()-1) && (state < 2))
       {
         ch = data.charAt(index);
         if (state == 0)
         {
	   if (ch == '\"')
	     state = 3;
         else
	      if (ch == '\\')
	       state = 1;
         else
	   buffer.append(ch);
         }
         else if (state == 1)
         {
           if ((ch == '\"') || (ch == '\\'))
           {
	     buffer.append(ch);
	     state = 0;
           }
         else
	   if (ch == 'n')
	    {
	     buffer.append('\n');
	     state = 0;
	    }
         else
	  if (ch == 't')
          {
	   buffer.append('\t');
	   state = 0;
          }
         else
	  if (ch == 'r')
          {
           buffer.append('\r');
           state = 0;
          }
         else
         {
           // An unknown escape keeps the backslash and the character and stops scanning, so the
           // string becomes TOKEN_UNKNOWN.
           buffer.append('\\');
           buffer.append(ch);
           state = 2;
         }
         }
         index++;
       }
       // States 0, 1 and 2 all mean no valid closing quote; the partial text is kept as the token
       // value.
       if (state < 3)
        token = new ICEToken(ICEToken.TOKEN_UNKNOWN, buffer.toString());
       else
        token = new ICEToken(ICEToken.TOKEN_STRING, buffer.toString());
     } else
     if (ch == '\''){
          int state = 0; // 0 - start, 1 - escape sequence, 2 - character read, 3 - wrong
          // 4 -close
          char buffer = 0;
          index++;
          while ((index < data.length()-1) && (state < 3)){
               ch = data.charAt(index);
               if (state == 0){
                    if (ch == '\\')
                         state = 1;
                    else{
                         state = 2;
                         buffer = ch;
                    }
               } else if (state == 1){
                    if ((ch == '\'') || (ch == '\\')){
                         buffer = ch;
                         state = 2;
                    } else if (ch == 'n'){
                         buffer = '\n';
                         state = 2;
                    } else if (ch == 't'){
                         buffer = '\t';
                         state = 2;
                    } else if (ch == 'r'){
                         buffer = '\r';
                         state = 2;
                    } else{
                         // An unknown escape keeps the character but ends the scan as wrong, so
                         // the result is TOKEN_UNKNOWN and no exception is thrown.
                         buffer = ch; // if escape sequence is wrong do not throw exception
                         state = 3;
                    }
               } else if (state == 2){
                    if (ch == '\''){
                         state = 4;
                    } else{
                         // More than one character before the closing quote, for example 'ab',
                         // makes the literal wrong.
                         state = 3;
                    }
               }
               index++;
          }
          // An empty literal '' ends with buffer 0 and state 2, which is not a valid close.
          if (state < 4){
               token = new ICEToken(ICEToken.TOKEN_UNKNOWN, buffer);
          } else{
               token = new ICEToken(ICEToken.TOKEN_CHAR, buffer);
          }
     } else
     if (Character.isDigit(ch)) 
     {
       StringBuffer buffer = new StringBuffer();
       buffer.append(ch);
       index ++;
       // The trailing whitespace stops this scan before the end of data. Only the digits are
       // collected, so range checks happen later, when the value is converted.
       while (Character.isDigit(data.charAt(index))) 
       {
         buffer.append(data.charAt(index));
         index ++;
       }
       token = new ICEToken(ICEToken.TOKEN_INTEGER, buffer.toString());
     }
     else
     if (Character.isJavaIdentifierStart(ch)) 
     {
       StringBuffer buffer = new StringBuffer();
       buffer.append(ch);
       index ++;
       while (Character.isJavaIdentifierPart(data.charAt(index))) 
       {
         buffer.append(data.charAt(index));
         index ++;
       }
       String tokenValue = buffer.toString();
       // Only the exact uppercase TRUE and FALSE are boolean literals; other spellings are
       // identifiers.
       if (tokenValue.equals("TRUE") || tokenValue.equals("FALSE"))
        token = new ICEToken(ICEToken.TOKEN_BOOLEAN, tokenValue);
       else
        token = new ICEToken(ICEToken.TOKEN_IDENTIFIER, tokenValue);
     }
     else    
     {
       token = new ICEToken(ICEToken.TOKEN_UNKNOWN, ch);	// UNKNOWN_CHAR if is other character.
       index ++;
     }
     return token;
   } 

   /**
    * Tests if there are more tokens available from the tokenizer's string. 
    *
    * @return  <code>true</code> if and only if there is at least one token
    *          in the string after the current position; <code>false</code>
    *          otherwise.
    */
   public boolean hasMoreTokens()
   {
     return !endDetected;
   }

   /**
    * Returns the next token from this string tokenizer.
    *
    * @return     the next token from this string tokenizer.
    */
   public ICEToken nextToken() throws NoSuchElementException 
   {
     // After TOKEN_END has been returned once, later calls throw instead of repeating the end
     // token.
     if (endDetected)
      throw new NoSuchElementException();
     ICEToken token = getToken();
     if (token.getType() == ICEToken.TOKEN_END)
      endDetected = true;
     return token;
   }

   /**
    * Returns the same value as the <code>hasMoreTokens</code>
    * method. It exists so that this class can implement the
    * <code>Enumeration</code> interface. 
    *
    * @return  <code>true</code> if there are more tokens;
    *          <code>false</code> otherwise.
    * @see     java.util.Enumeration
    * @see     java.util.StringTokenizer#hasMoreTokens()
    */
   public boolean hasMoreElements() 
   {
     return hasMoreTokens();
   }

   /**
    * Returns the same value as the <code>nextToken</code> method,
    * except that its declared return value is <code>Object</code> rather than
    * <code>ICEToken</code>. It exists so that this class can implement
    * the <code>Enumeration</code> interface.
    *
    * @return     the next token in the string.
    * @exception  NoSuchElementException  if there are no more tokens in this
    *               tokenizer's string.
    * @see        java.util.Enumeration
    * @see        java.util.StringTokenizer#nextToken()
    */
   public Object nextElement() throws NoSuchElementException 
   {
     return nextToken();
   }
}
