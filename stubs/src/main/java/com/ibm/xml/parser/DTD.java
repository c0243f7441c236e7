// Stand-in for com.ibm.xml.parser.DTD of IBM XML for Java 1.x ("TX" API, not on any registry):
// the element declarations of a DTD (as read by Parser.readDTDStream through the JDK's SAX
// DeclHandler) and what each element's content model allows.
package com.ibm.xml.parser;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DTD {
	public static final int UNDEFINED = 0, EMPTY = 1, ANY = 2, PCDATA = 3, MODEL_GROUP = 4;
	/** Table keys: set when the children already present break the content model / when the element may end here. */
	public static final String ERROR = " *ERROR* ", EOC = " *EOC* ";

	/** Element name to its content model as declared, whitespace removed ("EMPTY", "(a,b*)"...). */
	private final Map<String, String> models = new LinkedHashMap<String, String>();
	private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();

	void addElementDecl(String name, String model) {
		models.put(name, model.replaceAll("\\s+", ""));
	}

	/** EMPTY, ANY, PCDATA (text only), MODEL_GROUP (element or mixed content), UNDEFINED when not declared. */
	public int getContentType(String name) {
		String m = models.get(name);
		if(m == null)
			return UNDEFINED;
		if(m.equals("EMPTY"))
			return EMPTY;
		if(m.equals("ANY"))
			return ANY;
		if(m.matches("\\(#PCDATA\\)\\*?"))
			return PCDATA;
		return MODEL_GROUP;
	}

	/** A table with an entry, status unset, for "#PCDATA", every element declared, ERROR and EOC. */
	public Hashtable prepareTable(String name) {
		Hashtable<String, InsertableElement> t = new Hashtable<String, InsertableElement>();
		t.put("#PCDATA", new InsertableElement("#PCDATA"));
		for(String n : models.keySet())
			t.put(n, new InsertableElement(n));
		t.put(ERROR, new InsertableElement(ERROR));
		t.put(EOC, new InsertableElement(EOC));
		return t;
	}

	/**
	 * Sets the status of each table entry that el's content model allows as a child (for ANY:
	 * every one), unless the children el already has break the model; ERROR when they break it,
	 * EOC when they complete it. Returns false when el's element is not declared.
	 */
	public boolean getAppendableElements(TXElement el, Hashtable tab) {
		String name = el.getTagName();
		int type = getContentType(name);
		if(type == UNDEFINED)
			return false;
		StringBuilder seq = new StringBuilder();
		NodeList kids = el.getChildNodes();
		for(int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			if(k.getNodeType() == Node.ELEMENT_NODE)
				seq.append('<').append(k.getNodeName()).append('>');
			else if((k.getNodeType() == Node.TEXT_NODE || k.getNodeType() == Node.CDATA_SECTION_NODE)
					&& k.getNodeValue().trim().length() > 0)
				seq.append("<#PCDATA>");
		}
		int now = state(type, name, seq.toString());
		String model = models.get(name);
		for(Object o : tab.values()) {
			InsertableElement ie = (InsertableElement) o;
			if(ie.name.equals(ERROR))
				ie.status = now < 0;
			else if(ie.name.equals(EOC))
				ie.status = now > 0;
			else
				ie.status = now >= 0 && (type == ANY || (type != EMPTY && modelNames(model).contains(ie.name)));
		}
		return true;
	}

	/** 1: seq matches the model, 0: seq is the start of a match, -1: neither. */
	private int state(int type, String name, String seq) {
		if(type == ANY)
			return 1;
		if(type == EMPTY)
			return seq.length() == 0 ? 1 : -1;
		Matcher m = pattern(name).matcher(seq);
		if(m.matches())
			return 1;
		return m.hitEnd() ? 0 : -1;
	}

	private synchronized Pattern pattern(String name) {
		Pattern p = patterns.get(name);
		if(p == null) {
			String model = models.get(name);
			StringBuilder re = new StringBuilder();
			for(int i = 0; i < model.length(); i++) {
				char c = model.charAt(i);
				if(c == '(')
					re.append("(?:");
				else if(c == ')' || c == '|' || c == '*' || c == '+' || c == '?')
					re.append(c);
				else if(c != ',') {
					int s = i;
					while(i + 1 < model.length() && "()|,*+?".indexOf(model.charAt(i + 1)) < 0)
						i++;
					re.append("(?:").append(Pattern.quote("<" + model.substring(s, i + 1) + ">")).append(')');
				}
			}
			p = Pattern.compile(re.toString());
			patterns.put(name, p);
		}
		return p;
	}

	private static Set<String> modelNames(String model) {
		Set<String> names = new LinkedHashSet<String>();
		for(String n : model.split("[()|,*+?]+"))
			if(n.length() > 0)
				names.add(n);
		return names;
	}

	/** Names of the elements declared, in declaration order. */
	public Set<String> getElementNames() {
		return new LinkedHashSet<String>(models.keySet());
	}
}
