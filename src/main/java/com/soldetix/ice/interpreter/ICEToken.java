package com.soldetix.ice.interpreter;

/** 
 * This class represents a token for ICE Script Language.
 */
public class ICEToken 
{
   /** Token for variable value reference ($). **/
   public static final int    TOKEN_VARIABLE_REFERENCE = 1;
   
   /** Token for identifier (variable identifier, function or method). **/
   public static final int    TOKEN_IDENTIFIER = 2;
   
   /** Token for point (.). It is used to access object attributes and methods. **/
   public static final int    TOKEN_POINT = 3;
   
   /** Token for left paranthesis ((). **/
   public static final int    TOKEN_LEFT_PARANTHESIS = 4;
   
   /** Token for right paranthesis ()). **/
   public static final int    TOKEN_RIGHT_PARANTHESIS = 5;
   
   /** Token for string (". . ."). **/
   public static final int    TOKEN_STRING = 6;
   
   /** Token for integer number. **/
   public static final int    TOKEN_INTEGER = 7;
   
   /** Token for plus (+). **/
   public static final int    TOKEN_PLUS = 8;
   
   /** Token for minus (-). **/
   public static final int    TOKEN_MINUS = 9;
   
   /** Token for divide operator (/). **/
   public static final int    TOKEN_DIV = 10;
   
   /** Token for mod operator (%). **/
   public static final int    TOKEN_MOD = 11;
   
   /** Token for multiplication operator (*). **/
   public static final int    TOKEN_MUL = 12;
      
   /** Token for logical operator AND (&&). **/
   public static final int    TOKEN_AND = 13;

   /** Token for logical operator OR (||). **/
   public static final int    TOKEN_OR = 14;
      
   /** Token for logical operator NOT (!). **/
   public static final int    TOKEN_NOT = 15;
      
   /** Token for greater operator (>). **/
   public static final int    TOKEN_GREATER = 16;
      
   /** Token for greater or equal operator (>=). **/
   public static final int    TOKEN_GREATER_EQUAL = 17;
      
   /** Token for smaller operator (<). **/
   public static final int    TOKEN_SMALLER = 18;
      
   /** Token for smaller or equal operator (<=). **/
   public static final int    TOKEN_SMALLER_EQUAL = 19;
   
   /** Token for equal operator (==). **/
   public static final int    TOKEN_EQUAL = 20;
   
   /** Token for different operator (!=). **/
   public static final int    TOKEN_DIFFERENT = 21;

   /** Token for set operator (=). **/
   public static final int    TOKEN_SET = 22;
   
   /** Token for character value. **/
   public static final int    TOKEN_CHAR = 23;
   
   /** Token for boolean value (TRUE or FALSE). **/
   public static final int    TOKEN_BOOLEAN = 24;
   
   /** Token for comma (,). **/
   public static final int    TOKEN_COMMA = 25;
   
   /** Token for unknown character. **/
   public static final int    TOKEN_UNKNOWN = 26;
   
   /** Token for the end of input. **/
   public static final int    TOKEN_END = 27;
   
   /** Token for left bracket ([). **/
   public static final int    TOKEN_LEFT_BRACKET = 28;
   
   /** Token for right bracket (]). **/
   public static final int    TOKEN_RIGHT_BRACKET = 29;
   
   
   private int     type;
   private String  value;
   
   
   /**
    * Default constructor.
    */
   public ICEToken()
   {
     type  = ICEToken.TOKEN_UNKNOWN;
     // A default token is unknown with an empty value, never null.
     value = new String();
   }
   
   /**
    * Constructs a token with the given type and string value.
    */
   public ICEToken(int type, String value)
   {
     this.type  = type;
     this.value = value;
   }
   
   /**
    * Constructs a token with the given type and a one character value.
    */
   public ICEToken(int type, char charValue)
   {
     // One character becomes the value, for example '(' gives "(".
     char value[] = new char[1];
     value[0] = charValue;
     this.type = type;
     this.value = new String(value);
   }
   
   /**
    * Constructs a token with the given type and a two character value.
    */
   public ICEToken(int type, char charValue1, char charValue2)
   {
     // Two-character operators keep both characters, for example "==" or "&&".
     char value[] = new char[2];
     value[0] = charValue1; value[1] = charValue2;
     this.type = type;
     this.value = new String(value);
   }
   
   /**
    * Get type of current token.
    *
    * @return token's type.
    */
   public int getType()
   {
     return type;
   }
   
   /**
    * Get token's value.
    *
    * @return token's value.
    */
   public String getValue()
   {
     return value;
   }
   
   /**
    * Copies type and value into this instance so existing holders of the reference see the new
    * token.
    */
   public void set(ICEToken token)
   {
     value = token.getValue();
     type = token.getType();
   }
   
   /**
    * Convert to String.
    *
    * @return token's value.
    */
   public String toString()
   {
     return value;
   }
}
