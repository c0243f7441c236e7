/*
 * Static helpers over a token vector such as the one filled by ICEPathStringValidator.isValid,
 * locating separators and dropping purely syntactic tokens.
 */
package com.soldetix.ice.util.data.xml.path;

import java.util.Vector;

public class ICEPathUtil {

  /**
   * Returns the position of the first '/', ':' or END. For a/b it is 1; with none present the last
   * position is returned, or -1 for an empty vector. A null vector is reported as
   * ICEPathException.
   */
  public static int getFirstSeparatorIndex(Vector<ICEPathToken> tokens)
    throws ICEPathException
  {
    ICEPathToken token = null;
    int index = 0;
    try
    {
      for(;index < tokens.size(); index++)
      {
        token = tokens.elementAt(index);
        int type = token.getType();
        if(type == ICEPathToken.TOKEN_END ||
           type == ICEPathToken.TOKEN_FIELD_SEPARATOR ||
           type == ICEPathToken.TOKEN_SEPARATOR)
        {
          return index;
        }
      }
    }
    catch(Exception e)
    {
      throw new ICEPathException(e.toString());
    }

    return --index;
  }

  /**
   * Scans backwards for the last '/' or ':'; END does not count, so a/b:c gives 3 and a lone field
   * gives -1.
   */
  public static int getLastSeparatorIndex(Vector<ICEPathToken> tokens)
    throws ICEPathException
  {
    ICEPathToken token = null;
    try
    {
      for(int index = tokens.size()-1 ;index >= 0; index--)
      {
        token = tokens.elementAt(index);
        int type = token.getType();
        if(  type == ICEPathToken.TOKEN_FIELD_SEPARATOR
            || type == ICEPathToken.TOKEN_SEPARATOR )
        {
          return index;
        }
      }
    }
    catch(Exception e)
    {
      throw new ICEPathException(e.toString());
    }

    return -1;
  }


  public static Vector<ICEPathToken> getAllEsentialTokens(Vector<ICEPathToken> tokens)
  {
    Vector<ICEPathToken> vector = new Vector<ICEPathToken>();

    if(tokens == null )
    {
      return vector;
    }

    ICEPathToken token = null;
    for(int i = 0; i< tokens.size(); i++)
    {
      token = tokens.elementAt(i);
      int type = token.getType();

      if( type == ICEPathToken.TOKEN_ATTRIBUTE_START ||
         type == ICEPathToken.TOKEN_OPEN_BRACKET ||
         type == ICEPathToken.TOKEN_CLOSE_BRACKET ||
         type == ICEPathToken.TOKEN_ATTRIBUTE_EQUAL
       )
      {
        continue;
      }

      vector.add(token);
    }

    return vector;
  }

}
