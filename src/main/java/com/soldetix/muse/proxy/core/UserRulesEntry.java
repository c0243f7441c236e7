/*
 * Holds one user's ID and an ordered list of ALLOW and DENY rules. It is built either directly or
 * from an XML element, and it writes itself back as a USER_RULE element.
 */
package com.soldetix.muse.proxy.core;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserRulesEntry {

    private String userID = null;

    private Vector rules = null;

    public Vector getRules(){
        return rules;
    }

    /**
     * Constructor.
     */
    public UserRulesEntry(String userID, Vector rules) {
        this.userID = userID;
        this.rules = rules;
    }

    /**
     * Child elements are read in document order. ID sets the user ID, and a later ID overwrites an
     * earlier one. ALLOW and DENY each append a RuleEntry. Other elements and non-element nodes
     * are ignored, and an element with no child yields an empty string.
     */
    public UserRulesEntry(Node node) {
	rules = new Vector();
	NodeList listchild = node.getChildNodes();
	int length = listchild.getLength();
	for (int i = 0; i < length; i++) {
	    Node n = listchild.item(i);

	    if (n.getNodeType() != Node.ELEMENT_NODE) {
		continue;
	    }
	    String nodeName = n.getNodeName();
	    String nodeValue = (n.getFirstChild()!=null?n.getFirstChild().getNodeValue():"");

	    if (nodeName.equals("ID")){
		userID = nodeValue;
	    }
	    if (nodeName.equals("ALLOW")) {
		rules.add(new RuleEntry(RuleEntry.ALLOW, nodeValue));
	    }
	    if (nodeName.equals("DENY")) {
		rules.add(new RuleEntry(RuleEntry.DENY, nodeValue));
	    }
	}
    }

    /**
     * Returns the ID of the user.
     */
    public String getUserID() {
        return userID;
    }

	/**
	 * Mirrors the node constructor: an ID element is followed by one element per rule, in list
	 * order, and a null rule list writes just the ID.
	 */
	public Node toXMLNode(Document doc) {
		Node root = doc.createElement("USER_RULE");
		root.appendChild(ProxyUtil.createXmlNode(doc, "ID",userID));
		if (rules != null) {
			for (Enumeration elements = rules.elements(); elements.hasMoreElements();) {
				RuleEntry rule = (RuleEntry)elements.nextElement();
				root.appendChild(rule.toXMLNode(doc));
			}
		}
		return root;
	}

}
