package com.soldetix.ice.util;

/**
 * A token of a property string parsed by {@link ICEProperties}: a word, '=' or ';'.
 */
class Token
{
    static final int WORD_TOKEN = 0;
    static final int EQUALS_TOKEN = 1;
    static final int SEPARATOR_TOKEN = 2;

    /**
     * One of WORD_TOKEN, EQUALS_TOKEN or SEPARATOR_TOKEN.
     */
    int type;
    String value;

    Token(int type, String value)
    {
        this.type = type;
        this.value = value;
    }
}
