/*
 * Breaks a trimmed path string into typed ICEPathToken values, holding one token of lookahead in
 * previousToken. The constructor reads the first token. Each nextToken call scans the following
 * token with getToken, returns the held token and keeps the new one, and peekNextToken shows that
 * held token without consuming it. getToken uses the held token to type plain text as an attribute
 * name after "[@", an index after "[" or a field otherwise. Each lookahead token, END included, is
 * also appended to tokens.
 */
package com.soldetix.ice.util.data.xml.path;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 Splits a path string into path-syntax tokens instead of whitespace-delimited ones.
 */
public class ICEPathStringTokenizer implements Enumeration<ICEPathToken>{

  private String data;
  private int index;

  /**
   * Set once nextToken has handed out END; from then on nextToken and peekNextToken throw
   * NoSuchElementException.
   */
  private boolean endDetected;

  private ICEPathToken previousToken = null;

  private Vector<ICEPathToken> tokens = new Vector<ICEPathToken>();

  /**
   * Continues from another tokenizer's position and lookahead; tokens is assigned by reference, so
   * both then append to one Vector.
   */
  public void set (ICEPathStringTokenizer st)
  {
    this.endDetected= st.endDetected;
    this.index = st.index;
    this.data = st.data;
    this.previousToken = st.previousToken;
    this.tokens = st.tokens;
  }


  public ICEPathStringTokenizer(String data)
  {
    this.data = data.trim();
    this.index = 0;

    this.endDetected = false;
    tokens = new Vector<ICEPathToken>();

    previousToken = this.getToken();
    tokens.add(previousToken);
  }

  public void reset()
  {
    this.index = 0;

    this.endDetected = false;
    tokens = new Vector<ICEPathToken>();

    previousToken = this.getToken();
    tokens.add(previousToken);  
  }

  private void skipSpaces()
  {
    while(index < data.length() && Character.isWhitespace(data.charAt(index)) )
    {
      index++;
    }
  }

  /**
   * Scans one token at index and leaves index just past it. Single /, :, = and ] are tokens of
   * their own, and '[' becomes an attribute start when the next non-space character is '@' and an
   * open bracket otherwise. A quoted run becomes an attribute value, and anything else is plain
   * text.
   */
  private ICEPathToken getToken()
  {
    char ch = 0;
    ICEPathToken token = null;

    if(data == null)
    {
      return new ICEPathToken(ICEPathToken.TOKEN_END, "End of input.");
    }
    skipSpaces();
    if(index >= data.length())
    {
      return new ICEPathToken(ICEPathToken.TOKEN_END, "End of input.");
    }
    ch = data.charAt(index);
    switch(ch)
    {
        case '/' :
        {
          token = new ICEPathToken(ICEPathToken.TOKEN_SEPARATOR, data.substring(index, ++index));
        }
        break;
        case ':' :
        {
          token = new ICEPathToken(ICEPathToken.TOKEN_FIELD_SEPARATOR, data.substring(index, ++index));
        }
        break;

        case '=' :
        {
          token = new ICEPathToken(ICEPathToken.TOKEN_ATTRIBUTE_EQUAL, data.substring(index, ++index));
        }
        break;
        case '[' :
        {
          int start = index;
          index++;
          skipSpaces();
          if(data.length() > index+1)
          {
            ch = data.charAt(index++);
            if(ch == '@')
            {
              token = new ICEPathToken(ICEPathToken.TOKEN_ATTRIBUTE_START, data.substring(start, index));
            }
            else
            {
              // Steps back so the character after the bracket, such as the 1 in [1], is read next
              // as an index.
              token = new ICEPathToken(ICEPathToken.TOKEN_OPEN_BRACKET, data.substring(start, --index));

            }
          }
          else
          {
            token = new ICEPathToken(ICEPathToken.TOKEN_OPEN_BRACKET, data.substring(start, index));
          }
        }
        break;
        case ']' :
        {
          token = new ICEPathToken(ICEPathToken.TOKEN_CLOSE_BRACKET, data.substring(index, ++index));
        }
        break;
    }

    // A quoted value ends only at a matching quote followed, after optional spaces, by ']', so the
    // same quote elsewhere stays inside it. For "ab"] the loop stops on the second quote with end
    // at 4, giving ab; ""] gives an empty value. The ']' is left for the next call.
    if(token == null && ch == '\'' || ch == '"')
    {
      int start = index;
      char firstQuota = ch;
      char previousCh = ch;

      index++;
      if(index == data.length())
      {
        return new ICEPathToken(ICEPathToken.TOKEN_UNKNOWN, data.substring(start, index));
      }
      int end  = index;
      ch = data.charAt(index++);
      while(token == null && index < data.length())
      {
        if((ch == firstQuota) )
        {
          skipSpaces();
          if( index < data.length() && data.charAt(index)==']')
          {
            if(end - start <= 1)
            {
              token = new ICEPathToken(ICEPathToken.TOKEN_ATTRIBUTE_VALUE, "");
            }

            if(token == null)
            {
              token = new ICEPathToken(ICEPathToken.TOKEN_ATTRIBUTE_VALUE, unescape(data.substring(start+1, end-1)));
            }
          }
        }

        if(token == null)
        {
          ch = data.charAt(index++);
        }

        end = index;

      }

      if(token == null)
      {
        // No matching quote before ']' was found, so the rest of the string becomes one unknown
        // token, which ICEPathStringValidator turns into an exception.
        token = new ICEPathToken(ICEPathToken.TOKEN_UNKNOWN, data.substring(start, index).trim());
      }

    }

    if(token != null)
    {
      return token;
    }

    // Plain text: the scan stops at ", /, [, ], = and, except right after "[@", at ':', so
    // attribute names may contain a colon; spaces are skipped and the result trimmed. For ab/c it
    // stops past '/' with index 3 and steps back to 2, giving ab.
    int start = index;
    if(index+1 <data.length())
    {
      ch = data.charAt(++index);


      boolean end = false;
      boolean isAttrStart = ( previousToken != null && previousToken.getType() == ICEPathToken.TOKEN_ATTRIBUTE_START );
      while( ch !='"'
             && ch !='/'
             && ch !='['
             && ch !=']'
             && !(ch == ':' && !isAttrStart )
             && ch !='='
             )
      {
        if(index >= data.length())
        {
          end = true;
          break;
        }
        else
        {
          skipSpaces();
        }

        ch = data.charAt(index++);
      }

      // Leaves the delimiter unread; in a/b the delimiter is the very next character, so index
      // already points at it.
      if(!end && start+1 <index)
      {
          index--;
      }

      if(isAttrStart)
      {
        return new ICEPathToken(ICEPathToken.TOKEN_ATTRIBUTE_NAME, data.substring(start, index).trim());
      }

      if( previousToken != null && previousToken.getType() == ICEPathToken.TOKEN_OPEN_BRACKET)
      {
        return new ICEPathToken(ICEPathToken.TOKEN_INDEX, data.substring(start, index).trim());
      }


      return new ICEPathToken(ICEPathToken.TOKEN_FIELD, data.substring(start, index).trim() );
    }
    else
    {
      return new ICEPathToken(ICEPathToken.TOKEN_FIELD, data.substring(start, ++index) );
    }
  }

  /**
   * Stays true while END is only the lookahead and turns false after nextToken has returned it, so
   * callers test peekNextToken for TOKEN_END.
   */
  public boolean hasMoreTokens()
  {
    return !endDetected;
  }

  /**
   * Returns the held lookahead and reads the token after it. Once the held token is END the
   * freshly read one is dropped and the tokenizer is marked finished, so END is returned once.
   */
  public ICEPathToken nextToken()
  throws java.util.NoSuchElementException
  {
    if(endDetected)
    {
      throw new NoSuchElementException();
    }

     ICEPathToken token = getToken();
     ICEPathToken returnedToken = previousToken;
     if(returnedToken.getType() == ICEPathToken.TOKEN_END)
     {
       endDetected = true;
     }
     else
     {

       previousToken = token;

       tokens.add(previousToken);
     }

     return returnedToken;
  }

  public ICEPathToken peekNextToken()
  throws java.util.NoSuchElementException
  {
    if(endDetected)
    {
      throw new NoSuchElementException();
    }

    return previousToken;
  }

  public boolean hasMoreElements()
  {
    return hasMoreTokens();
  }

  public ICEPathToken nextElement()
  throws java.util.NoSuchElementException
  {
    return nextToken();
  }

  public Vector<ICEPathToken> getAllTokensParsed()
  {
    return tokens;
  }


  public static String unescape(String str)
  {
    if(str == null)
    {
      return null;
    }
    if (str.equals(""))
    {
      return "";
    }
    return str.replace("&apos;", "\'").replace("&quot;", "\"");
  }

  public static String escape(String str)
  {
    if(str == null)
    {
      return null;
    }
    if (str.equals(""))
    {
      return "";
    }

    // Each quote is replaced by its entity and index moved to the entity's last character, so the
    // inserted text is not rescanned; it's becomes it&apos;s.
    StringBuffer out = new StringBuffer(str);
    char ch = 0;

    for(int index =0; index < out.length(); index++)
    {
      ch = out.charAt(index);
      if ( ch == '\'')
      {
        out = out.replace(index, index+1, "&apos;");
        index += "&apos;".length()-1;
      }
      if ( ch == '\"')
      {
        out = out.replace(index, index+1, "&quot;");
        index += "&quot;".length()-1;
      }
    }

    return out.toString();
  }

}
