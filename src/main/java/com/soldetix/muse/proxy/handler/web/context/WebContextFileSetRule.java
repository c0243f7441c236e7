package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.handler.mapping.FilePatternMatcher;

/**
 * One include or exclude rule, holding a file path pattern.
 */
public class WebContextFileSetRule
{

    public static enum WebContextFileSetRuleType
    {
        INCLUDE, EXCLUDE
    }

    private WebContextFileSetRuleType type = null;
    private String expression = null;

    /**
     * 
     * @param type
     * @param expression
     */
    public WebContextFileSetRule(WebContextFileSetRuleType type, String expression)
    {
        this.type = type;
        this.expression = expression;
    }

    /**
     * @return Returns the type.
     */
    public WebContextFileSetRuleType getType()
    {
        return type;
    }

    /**
     * @return Returns the expression.
     */
    public String getExpression()
    {
        return expression;
    }

    /**
     * 
     * @param filePath
     * @return True if the path matches the rule expression.
     */
    public boolean match(String filePath)
    {
        // A null path never matches, even when the expression is null.
        if (filePath == null)
            return false;

        return FilePatternMatcher.matchFilePathPattern(filePath, expression);
    }

}
