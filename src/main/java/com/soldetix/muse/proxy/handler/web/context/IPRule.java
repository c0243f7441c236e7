package com.soldetix.muse.proxy.handler.web.context;

/**
 * One IP rule: its type ("ALLOW" or "DENY", the name of the element it was read from) and its
 * value (the IP address or host pattern).
 */
public class IPRule
{
    private final String type;

    private final String value;

    /**
     * Neither argument is checked, so a rule may hold a null type or value.
     */
    public IPRule(String type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public String getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
