/*
 * Checks a path string against the grammar in the class comment by recursive descent over one
 * ICEPathStringTokenizer. isValid builds the tokenizer and calls isPath, which uses isAccessPath,
 * isFieldSeparator and isFieldSection; a field section may descend into isParantesis, which uses
 * isAttributes, isAttribute and isFieldIndex. Each method peeks at the lookahead to pick a branch
 * and consumes with nextToken only what it accepts, so the tokenizer position is the state passed
 * between them. A plain mismatch yields false, while an unknown token or a bad index throws
 * ICEPathException.
 */
package com.soldetix.ice.util.data.xml.path;

import java.util.Vector;

/**
 Class whose static methods are used to check path strings. <br>
 A valid path is one or more fields joined by '/', optionally followed by ':'
 and one more field. Each field may be followed by attribute conditions
 [@name = "value"] and an index [n].
 */
public class ICEPathStringValidator {

  public ICEPathStringValidator()
  {
  }

  public static boolean isValid(String path)
    throws ICEPathException
  {
    return isValid(path, null);
  }

  /**
   * Returns false for null, empty or blank input and for any mismatch; on success, when tokens is
   * given, appends every token read, the final END included. For a/b[1] that is FIELD a,
   * SEPARATOR, FIELD b, OPEN_BRACKET, INDEX 1, CLOSE_BRACKET, END.
   */
  public static boolean isValid(String path, Vector tokens)
    throws ICEPathException
  {
    if(path == null || path.equals(""))
    {
      return false;
    }
    ICEPathStringTokenizer tokenizer = new ICEPathStringTokenizer(path);

    ICEPathToken token = null;
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }

    if(isPath(tokenizer))
    {
      if(tokens != null)
      {
        Vector vector = tokenizer.getAllTokensParsed();

        if(vector != null)
        {
          for(int i = 0; i < vector.size(); i++)
          {
            tokens.addElement(vector.get(i));
          }
        }

      }
      return true;
    }
    return false;
  }

  /**
    Access path, optionally followed by ':' and a single field section.
  */
  private static boolean isPath(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }

    if(!isAccessPath(tokenizer))
    {
      return false;
    }


    // After the access path the lookahead is either END or the ':' that made isAccessPath stop.
    if(tokenizer.hasMoreTokens())
    {
      ICEPathToken token = tokenizer.peekNextToken();
      validateToken(token);

      if(token.getType() == ICEPathToken.TOKEN_END)
      {
        return true;
      }

      if (!isFieldSeparator(tokenizer))
      {
        return false;
      }

      if(!tokenizer.hasMoreTokens())
      {
        return false;
      }
      token = tokenizer.peekNextToken();
      validateToken(token);


      // A trailing ':' with nothing after it is rejected.
      if(token.getType() == ICEPathToken.TOKEN_END)
      {
        return false;
      }


      if (!isFieldSection(tokenizer))
      {
        return false;
      }

      // Only one field section may follow ':', so anything but END here, as in a:b/c, makes the
      // path invalid.
      if(tokenizer.hasMoreTokens())
      {
        token = tokenizer.peekNextToken();
        validateToken(token);

        if(token.getType() == ICEPathToken.TOKEN_END)
        {
          return true;
        }

        return false;
      }
    }
    return true;
  }

  /**
   * Reads field sections joined by '/'. It returns true at END or ':' without consuming either,
   * leaving them to isPath; a path must start with a field and each '/' must be followed by one,
   * so /a and a/ both fail.
   */
  private static boolean isAccessPath(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }
    ICEPathToken token = tokenizer.peekNextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }
    if (token.getType() == ICEPathToken.TOKEN_FIELD)
    {
      if (!isFieldSection(tokenizer))
      {
        return false;
      }
      while (tokenizer.hasMoreTokens())
      {
        token = tokenizer.peekNextToken();
        validateToken(token);

        if(token.getType() == ICEPathToken.TOKEN_END)
        {
          return true;
        }


        if(token.getType() == ICEPathToken.TOKEN_FIELD_SEPARATOR)
        {
          return true;
        }

        if (token.getType() != ICEPathToken.TOKEN_SEPARATOR)
        {
          return false;
        }

        // Consumes the '/' itself; the field after it is checked before descending.
        token = tokenizer.nextToken();

        if(!tokenizer.hasMoreTokens())
        {
          return false;
        }
        token = tokenizer.peekNextToken();
        validateToken(token);

        if(token.getType() == ICEPathToken.TOKEN_END)
        {
          return false;
        }

        if (token.getType() != ICEPathToken.TOKEN_FIELD)
        {
          return false;
        }
        if (!isFieldSection(tokenizer))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Consumes one token and accepts it only if it is ':'.
   */
  private static boolean isFieldSeparator(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }
    ICEPathToken token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }
    if (token.getType() == ICEPathToken.TOKEN_FIELD_SEPARATOR)
    {
      return true;
    }
    return false;
  }

  /**
   * Consumes a field and, when the lookahead opens a bracket, hands over to isParantesis; any
   * other following token is left for the caller to judge.
   */
  private static boolean isFieldSection(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }
    ICEPathToken token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }


    if (token.getType() != ICEPathToken.TOKEN_FIELD)
    {
      return false;
    }

    if(tokenizer.hasMoreTokens())
    {
      ICEPathToken tmpToken = tokenizer.peekNextToken();
      validateToken(tmpToken);

      if(tmpToken.getType() == ICEPathToken.TOKEN_END)
      {
        return true;
      }

      if( tmpToken.getType() == ICEPathToken.TOKEN_ATTRIBUTE_START
          || tmpToken.getType() == ICEPathToken.TOKEN_OPEN_BRACKET )
      {
        return isParantesis(tokenizer);
      }

    }

    return true;
  }

  private static boolean isParantesis(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    boolean mod = false;
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }

    ICEPathToken token = tokenizer.peekNextToken();
    validateToken(token);


    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if( token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_START
        && token.getType() != ICEPathToken.TOKEN_OPEN_BRACKET)
    {
      return false;
    }

    if( token.getType() == ICEPathToken.TOKEN_ATTRIBUTE_START)
    {
      if (!isAttributes(tokenizer))
      {
        return false;
      }
      mod = true;
    }

    if(!tokenizer.hasMoreTokens())
    {
      return true;
    }
    token = tokenizer.peekNextToken();
    validateToken(token);


    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return true;
    }


    if(token.getType() == ICEPathToken.TOKEN_OPEN_BRACKET)
    {
      if(!isFieldIndex(tokenizer))
      {
        return false;
      }
      mod = true;
    }


    if(mod)
    {
      return true;
    }

    return false;
  }

  /**
   * Reads consecutive attribute conditions and returns true at the first lookahead that is not
   * '[@', without consuming it, so a following index stays available.
   */
  private static boolean isAttributes(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }

    ICEPathToken token = tokenizer.peekNextToken();
    validateToken(token);


    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() == ICEPathToken.TOKEN_ATTRIBUTE_START)
    {
      if (!isAttribute(tokenizer))
      {
        return false;
      }
      while (tokenizer.hasMoreTokens())
      {
        token = tokenizer.peekNextToken();
        validateToken(token);

        if(token.getType() == ICEPathToken.TOKEN_END)
        {
          return true;
        }

        if (token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_START)
        {
          break;
        }
        if (!isAttribute(tokenizer))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private static boolean isAttribute(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }
    ICEPathToken token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_START)
    {
      return false;
    }

    if (!tokenizer.hasMoreTokens() )
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);


    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_NAME)
    {
      return false;
    }


    if (!tokenizer.hasMoreTokens() )
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_EQUAL)
    {
      return false;
    }

    if (!tokenizer.hasMoreTokens())
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }


    if (token.getType() != ICEPathToken.TOKEN_ATTRIBUTE_VALUE)
    {
      return false;
    }

    if (!tokenizer.hasMoreTokens())
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);
    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }


    if (token.getType() != ICEPathToken.TOKEN_CLOSE_BRACKET)
    {
      return false;
    }

    return true;
  }

  /**
   * Consumes '[', an index and ']'. The index must parse as a non-negative int: [x] makes parseInt
   * fail and [-1] parses to -1, and both throw ICEPathException instead of returning false.
   */
  private static boolean isFieldIndex(ICEPathStringTokenizer tokenizer)
    throws ICEPathException
  {
    if(!tokenizer.hasMoreTokens())
    {
      return false;
    }
    ICEPathToken token = tokenizer.nextToken();
    validateToken(token);


    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_OPEN_BRACKET)
    {
      return false;
    }

    if (!tokenizer.hasMoreTokens() )
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_INDEX)
    {
      return false;
    }

    int value =-1;
    try
    {
      value = Integer.parseInt(token.getValue());
    }
    catch(Exception e )
    {
       throw new ICEPathException(e.toString());
    }

    if(value < 0)
    {
      throw new ICEPathException("Index Bellow 0 :" + value);
    }

    if (!tokenizer.hasMoreTokens() )
    {
      return false;
    }
    token = tokenizer.nextToken();
    validateToken(token);

    if(token.getType() == ICEPathToken.TOKEN_END)
    {
      return false;
    }

    if (token.getType() != ICEPathToken.TOKEN_CLOSE_BRACKET)
    {
      return false;
    }
    return true;
  }

  /**
   * Called on every token before its type is tested, so an unknown token anywhere aborts the whole
   * check with an exception rather than a false result.
   */
  private static void validateToken(ICEPathToken token)
    throws ICEPathException
  {
    if(token == null || token.getType() == ICEPathToken.TOKEN_UNKNOWN)
    {
       if( token == null)
       {
         throw new ICEPathException("Null pointer exception");
       }
       else
       {
         throw new ICEPathException("Unknown token :" + token.getValue());
       }
    }
  }

  /**
   * Prints the result for a sample path, or the exception text if the check throws.
   */
  public static void main(String args[])
  {
    try
    {
      System.out.println(isValid("c[1][@attr  = \"\"]/d[@attr  = \"\"][1]:  a[1][ @ Y = \"\" ]   "));
    }
    catch(Exception e)
    {
      System.out.println(e.toString());
    }
  }



}
