package com.soldetix.muse.proxy.core;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The RuleEntry class encapsulates the attributes of an ALLOW or a DENY rule
 * and implements methods to get and set them.
 */

class RuleEntry{

    /** <code>int</code> specifying a DENY rule. */
    public static final int DENY = 0;
    /** <code>int</code> specifying an ALLOW rule */
    public static final int ALLOW = 1;
    /** The rule type (DENY or ALLOW). */
    private int type;
    /** The rule itself. */
    private String rule;

    /**
     * Constructor.
     * @param  type DENY or ALLOW.
     * @param rule the rule itself.
     */
    public RuleEntry(int type, String rule) {
        // The int type is stored unchecked, so values other than DENY or ALLOW are accepted here
        // and by setType.
        this.type = type;
        this.rule = rule;
    }

    /**
     * Constructor.
     * @param  type DENY or ALLOW.
     * @param rule the rule itself.
     */
    public RuleEntry(String type, String rule) throws UserException {
        // Matching is exact and case-sensitive, so "allow" or " ALLOW" is rejected; a null type
        // throws NullPointerException rather than UserException.
        if (type.equals("ALLOW")){
            this.type = ALLOW;
        } else if (type.equals("DENY")){
            this.type = DENY;
        } else {
            throw new UserException("Unknown rule type: " + type);
        }
        this.rule = rule;
    }

    /**
     * Gets the rule type (DENY or ALLOW)
     * @return <code>int</code> a DENY or ALLOW rule.
     */
    public int getType(){
        return type;
    }

    /**
     * Sets the type of this rule to the specified type.
     * @param  newType type to be set.
     */
    public void setType(int newType){
        type = newType;
    }

    /**
     * Gets the rule itself.
     * @return String the rule itself.
     */
    public String getRule(){
        return rule;
    }

    /**
     * Sets the rule itself.
     * @param  newRule the rule.
     */
    public void setRule(String newRule){
        rule = newRule;
    }

    /**
     * Creates an xml representation for the rule.
     */
    public Node toXMLNode(Document doc) {
        // Any type other than DENY is written as an ALLOW element, so an out-of-range type comes
        // back as ALLOW when the XML is read again.
        return ProxyUtil.createXmlNode(doc, (type==DENY?"DENY":"ALLOW"), rule);
    }

}
