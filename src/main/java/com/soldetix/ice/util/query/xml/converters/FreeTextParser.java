/*
 * Cleans free text into a space-separated word string. The text is split on whitespace and
 * punctuation into parts, and each part is split again on quote and apostrophe characters. A lone
 * " " token marks each boundary between parts. The tokens are then rebuilt in one pass:
 * separators, stray quotes and lone hyphens collapse to single spaces, filtered words vanish,
 * hyphenated words are wrapped in double quotes, and an apostrophe between two kept words is glued
 * back in place. The drop and extract sets must be set before process is called, because both
 * process and isPossessiveApostrophe read them.
 */
package com.soldetix.ice.util.query.xml.converters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class FreeTextParser
{
    // whitespaces and most used punctuation marks, used as word delimiters
    public static final String WHITESPACES = " \t\n\r\f";
    public static final String DEFAULT_PUNCTUATION_MARKS = ".?!,:;";
    // words removed from the text by default
    private String DEFAULT_WORDS_TO_DROP = "AND OR NOT XOR IF";
    // characters treated as hyphens
    public static final char HYPHEN_CHARS_SET[] = {
        '-',
        '\u2010',
        '-',
        '\u00ad',
        '\u2011',
        '\u2043',
        '\u058a',
        '\u1400',
        '\u1806'
    };
    public static final String OPEN_QUOTES = "\u2018\u201c\"";
    public static final String CLOSE_QUOTES = "\u2019\u201d\"";
    public static final String ALL_QUOTES = OPEN_QUOTES + CLOSE_QUOTES;
    /**
     * The right single quote is in both CLOSE_QUOTES and APOSTROPHES, so it can still be glued in
     * as a possessive apostrophe.
     */
    public static final String APOSTROPHES = "'\u2019";

    /**
     * Holds lowercased words; null drops nothing, and the constructor fills it with and, or, not,
     * xor, if.
     */
    private Set<String> wordsToDrop = null;
    /**
     * When non-null, only the lowercased words it holds survive, so an empty set drops every word;
     * null keeps all words.
     */
    private Set<String> wordsToExtract = null;
    /**
     * When null, only whitespace splits the text.
     */
    private String punctuationMarks = DEFAULT_PUNCTUATION_MARKS;
    /**
     * When true, a kept token containing any hyphen character is emitted wrapped in double quotes.
     */
    private boolean quoteHyphenedWords = true;

    public FreeTextParser()
    {
        Set<String> defaultWordsToDrop = new HashSet<>();
        StringTokenizer tokenizer = new StringTokenizer( DEFAULT_WORDS_TO_DROP, " " );
        while ( tokenizer.hasMoreTokens() ) defaultWordsToDrop.add( tokenizer.nextToken() );
        // The set goes through setWordsToDrop so it is stored lowercased, which matches the
        // lowercased lookups in process.
        setWordsToDrop( defaultWordsToDrop );
    }

    public String process( String text )
    {
        if ( text == null ) return null;

        StringBuilder toReturn = new StringBuilder();
        Vector< String > tokens = new Vector< String >();

        // whitespaces and punctuation split the text; a single space token is kept between parts,
        // and quotes and apostrophes become tokens of their own
        String delimiters = WHITESPACES;
        if ( punctuationMarks != null ) delimiters += punctuationMarks;
        StringTokenizer tokenizer = new StringTokenizer( text, delimiters );
        while ( tokenizer.hasMoreElements() )
        {
            String part = tokenizer.nextToken();
            // Marks the boundary between this part and the previous one, so words from adjacent
            // parts are not glued together.
            if ( tokens.size() > 0 )
            {
                if ( ! tokens.elementAt( tokens.size() - 1 ).equals( " " ) )
                    tokens.add( " " );
            }
            // Returning the delimiters keeps each quote and apostrophe as a one-character token,
            // which the compose loop and isPossessiveApostrophe inspect.
            StringTokenizer tokensStr = new StringTokenizer( part, ALL_QUOTES + APOSTROPHES, true );
            while ( tokensStr.hasMoreElements() )
            {
                String value = tokensStr.nextToken();
                tokens.add( value );
            }
        }

        // compose result
        for ( int i = 0; i < tokens.size(); i++ )
        {
            // Example: "Mary's cat-food AND dog" gives Mary ' s " " cat-food " " AND " " dog, and
            // the result is Mary's "cat-food" dog, with the apostrophe appended without spaces.
            if ( isPossessiveApostrophe( tokens, i ) )
            {
                toReturn.append( tokens.elementAt( i ) );
                continue;
            }
            else
            {
                String value = tokens.elementAt( i );
                if ( value.equals( " " ) )
                {
                    // A space is added only after a non-space character, so runs of separators,
                    // stray quotes and dropped words collapse into a single space.
                    toReturn.append(
                            toReturn.length() > 0 && toReturn.charAt( toReturn.length() - 1 ) != ' ' ? " " : "" );
                }
                else if (value.length() == 1 && ( ALL_QUOTES.indexOf( value ) != -1 || APOSTROPHES.indexOf( value ) != -1))
                {
                    toReturn.append(
                            toReturn.length() > 0 && toReturn.charAt( toReturn.length() - 1 ) != ' ' ? " " : "" );
                }
                // a lone hyphen acts as a separator
                else if (value.length() == 1 && containsHyphen( value ) )
                {
                    toReturn.append(
                            toReturn.length() > 0 && toReturn.charAt( toReturn.length() - 1 ) != ' ' ? " " : "" );
                }
                // in case of remove or extract words
                else if ((wordsToDrop     != null && wordsToDrop.contains( value.toLowerCase() ) ) ||
                        (wordsToExtract != null && !wordsToExtract.contains(value.toLowerCase())))
                {
                    // JUST DROP WORD
                }
                else
                {
                    if ( quoteHyphenedWords && containsHyphen( value ) )
                    {
                        value = "\"" + value + "\"";
                    }
                    toReturn.append( value );
                }
            }
        }
        // The trim removes the trailing space left when the last tokens are separators or dropped
        // words.
        return toReturn.toString().trim();
    }

    /**
     * Tells whether the apostrophe at the given index sits between two kept words, as in Mary's
     */
    private boolean isPossessiveApostrophe( Vector<String> tokens, int apostropheIndex )
    {
        // An apostrophe at either end of the list has no neighbour on one side, so it can never be
        // possessive.
        if ( tokens != null && apostropheIndex > 0 && apostropheIndex <= tokens.size() - 2 )
        {
            String value = tokens.elementAt( apostropheIndex );
            if (value.length() > 1 || APOSTROPHES.indexOf( value ) == -1 )
            {
                return false;
            }

            // Both neighbours must be words that the compose loop would keep unchanged: not a
            // separator, quote or hyphenated word, and not filtered out by the drop or extract
            // sets.
            String previousToken = tokens.elementAt( apostropheIndex - 1 );
            if ( previousToken.equals( " " ) ) return false;
            if ( previousToken.length() == 1
                    && ( ALL_QUOTES.indexOf( previousToken ) != -1 || APOSTROPHES.indexOf( previousToken ) != -1 ) )
                return false;

            if ( containsHyphen( previousToken ) ) return false;
            if ( wordsToDrop     != null && wordsToDrop.contains( previousToken.toLowerCase() ) ) return false;
            if ( wordsToExtract  != null && ! wordsToExtract.contains( previousToken.toLowerCase() ) ) return false;

            String nextToken = tokens.elementAt( apostropheIndex + 1 );
            if ( nextToken.equals( " " ) ) return false;
            if (nextToken.length() == 1
                    && ( ALL_QUOTES.indexOf( nextToken ) != -1 || APOSTROPHES.indexOf( nextToken ) != -1 ))
                return false;
            if ( containsHyphen( nextToken ) ) return false;
            if ( wordsToDrop != null     && wordsToDrop.contains( nextToken.toLowerCase() ) ) return false;
            if ( wordsToExtract != null  && ! wordsToExtract.contains( nextToken.toLowerCase() ) ) return false;
            return true;
        }
        return false;
    }

    /**
     * Return if this string contains an dash...
     */
    private boolean containsHyphen(String text)
    {
        for ( int i = 0; i < HYPHEN_CHARS_SET.length; i ++ )
        {
            // One match anywhere in the text is enough, so "a-b" and "-" both count.
            if ( text.indexOf( HYPHEN_CHARS_SET[ i ] ) != -1 ) return true;
        }
        return false;
    }

    public void setWordsToDrop( Set<String> wordsToDrop )
    {
        if ( wordsToDrop == null )
            this.wordsToDrop = null;
        else
        {
            // The given set is copied in lowercase, so matching in process is case-insensitive.
            this.wordsToDrop = new HashSet<>();
            Iterator<String> valuesIterator = wordsToDrop.iterator();
            while ( valuesIterator.hasNext() ) this.wordsToDrop.add( valuesIterator.next().toLowerCase() );
        }
    }


    public void setWordsToExtract( Set<String> wordsToExtract )
    {
        if ( wordsToExtract == null )
            this.wordsToExtract = null;
        else
        {
            // The same lowercase copy as for the drop set; see the wordsToExtract field for how
            // null and empty sets behave.
            this.wordsToExtract = new HashSet<>();
            Iterator<String> valuesIterator = wordsToExtract.iterator();
            while ( valuesIterator.hasNext() ) this.wordsToExtract.add( valuesIterator.next().toLowerCase() );
        }
    }


    public void setPunctuationMarks( String punctuationMarks )
    {
        // Replaces the punctuation delimiters on top of whitespace; pass null to split on
        // whitespace alone.
        this.punctuationMarks = punctuationMarks;
    }

    // for testings
    public static void main(String[] args)
    {
        FreeTextParser parser = new FreeTextParser();
        // Traced: the tokens are ', " " and a-b. The apostrophe at index 0 is not possessive and
        // adds nothing to the still-empty output, and a-b is quoted, so this prints "a-b" after
        // the arrow.
        String s = " '  a-b";
        System.out.println( s + "-->" + parser.process( s ) );
    }
}
