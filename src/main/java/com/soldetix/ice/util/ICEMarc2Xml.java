/*
 * Converts MARC records into XML bytes whose element nesting follows a DTD and whose content comes
 * from rules in an XML mapping document. init reads the DTD into a child-to-parent name table and
 * the map into rule arrays keyed by MARC target. A conversion feeds each control field, indicator
 * and subfield through Tokenize, which builds elements and attributes in a flat vector of
 * top-level elements. buildXML then nests them under their DTD parents, grouped by source field,
 * and serializes the result. All per-conversion state lives in instance fields, so init must
 * finish before a conversion and calls on one instance must not overlap.
 */
package com.soldetix.ice.util;

import com.soldetix.ice.core.ICEException;
import com.soldetix.ice.util.charsets.ICEUnicodeUtil;
import com.ibm.xml.parser.DTD;
import com.ibm.xml.parser.InsertableElement;
import com.ibm.xml.parser.MIME2Java;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.TXElement;
import com.ibm.xml.parser.TXPI;

import edu.stanford.xmlmarc.Expression;
import edu.stanford.xmlmarc.Field;
import edu.stanford.xmlmarc.InvalidMARCException;
import edu.stanford.xmlmarc.LexicalTokenizer;
import edu.stanford.xmlmarc.MARC;
import edu.stanford.xmlmarc.MCLRuntimeError;
import edu.stanford.xmlmarc.MCLSyntaxError;
import edu.stanford.xmlmarc.NoSuchIndicatorException;
import edu.stanford.xmlmarc.NoSuchSubFieldException;
import edu.stanford.xmlmarc.Rule;
import edu.stanford.xmlmarc.SubField;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ICEMarc2Xml {
	/**
	 * Maps each DTD element name to its parent name; if a name appears under several parents, the
	 * last one visited wins.
	 */
	private Hashtable parentTab;
	private String DTDName;
	private String MapName;
	private DTD dtd;
	private MARC marc;
	/**
	 * Maps a target key to an Object[] of Rule. Keys are compared against what Tokenize receives:
	 * the bare tag for tags up to 9, "tag.i1" and "tag.i2" for indicators, or "tag." plus the
	 * subfield code.
	 */
	private Hashtable Map;
	/**
	 * The last top-level element as it stood after the previous field; AssociateElement stops
	 * there for level-0 rules, so they only reach elements made for the current field.
	 */
	private Node scope;
	private Field currentField;
	private String currentTag;
	private String currentMap;
	private String rootName;
	/**
	 * Slot 0 holds the root and later slots hold the top-level elements in creation order; only
	 * the first vectorSize entries are live during a pass.
	 */
	private Vector elements = new Vector(100, 100);
	/**
	 * Records the MARC field that caused each top-level element to be created; buildXML uses it to
	 * keep elements from different fields apart.
	 */
	private Hashtable<Object, Field> belongsTo = new Hashtable();
	/**
	 * Records, for each wrapper element made in buildXML, the field of the child it wraps.
	 */
	private Hashtable<Object, Field> parentBelongsTo = new Hashtable();
	private int vectorSize;
	/**
	 * When set, each value read as ISO-8859-1 chars is turned back into bytes and decoded with
	 * this charset. Because ISO-8859-1 maps chars 0-255 one-to-one onto bytes, UTF-8 data read as
	 * Latin-1 is recovered intact.
	 */
	private String encoding = null;
	private ClassLoader classLoader = null;
	private String errorsList = null;

	ICEXmlParserErrorListener errorListener = null;
	/**
	 * A null classLoader is replaced in init by the loader of this class.
	 */
	public ICEMarc2Xml(String rootName, String DTDName, String map, String encoding, ClassLoader classLoader) throws FileNotFoundException, ICEException {
		this.encoding = encoding;
		this.classLoader = classLoader;
		init(rootName, DTDName, map);
	}
	public ICEMarc2Xml(String rootName, String DTDName, String map, String encoding) throws FileNotFoundException, ICEException {
		this.encoding = encoding;
		init(rootName, DTDName, map);
	}
	public ICEMarc2Xml(String rootName, String DTDName, String map) throws FileNotFoundException, ICEException {
		init(rootName, DTDName, map);
	}
	/**
	 * Any failure, including a missing file or a repeated map target, is rethrown as an
	 * ICEException carrying only the message.
	 */
	public void init(String rootName, String DTDName, String map) throws FileNotFoundException, ICEException {
		InputStream is = null;
		try {
			if(classLoader == null) {
				classLoader = getClass().getClassLoader();
			}
			// A file path is tried first. Then the name with and without a leading slash is tried
			// through the class loader, and then the bare file name the same two ways. The
			// original FileNotFoundException is rethrown only if every attempt fails.
			try {
				is = new BufferedInputStream(new FileInputStream(DTDName));
			}
			catch(FileNotFoundException e) {
				is = classLoader.getResourceAsStream("/" + DTDName);
				if(is == null) {
					is = classLoader.getResourceAsStream(DTDName);
				}
				if(is == null) {
					String shortDTDName = new File(DTDName).getName();
					is = classLoader.getResourceAsStream("/" + shortDTDName);
					if(is == null) {
						is = classLoader.getResourceAsStream(shortDTDName);
					}
				}
				if(is == null) {
					throw e;
				}
			}
			errorListener = new ICEXmlParserErrorListener(DTDName);
			this.DTDName=DTDName;
			this.rootName=rootName;
			Parser parse = new Parser(DTDName, errorListener, null);
			dtd = parse.readDTDStream(is);
			// errorsList reflects what the listener holds after each parse, so it is read again
			// after the map is parsed.
			errorsList = errorListener.getErrorsList();
			parentTab = new Hashtable();
			// Building parentTab needs the DTD that was just read, and later steps need parentTab.
			traverseDTD(rootName);
			MapName = map;
			try {
				// The DTD stream is closed here before the same variable is reused for the map.
				if(is != null) {
					is.close();
					is = null;
				}
				is = new BufferedInputStream(new FileInputStream(map));
			}
			catch(FileNotFoundException e) {
				is = getClass().getResourceAsStream("/" + map);
				if(is == null) {
					is = classLoader.getResourceAsStream(map);
				}
			    if(is == null) {
					String shortMap = new File(map).getName();
					is = classLoader.getResourceAsStream("/" + shortMap);
					if(is == null) {
						is = classLoader.getResourceAsStream(shortMap);
					}
				 }
			     if(is == null) {
					throw e;
				 }
			}
			TXDocument doc=new Parser(map, errorListener, null).readStream(is);
			errorsList = errorListener.getErrorsList();
			Element root=doc.getDocumentElement();
			Map=new Hashtable();
			// This puts the map root into slot 0 so that the first Parse or array convert can
			// overwrite that slot with setElementAt, which needs an existing index.
			elements.addElement(root);
			traverseTX(root);
		} catch (Exception e) {
			throw new ICEException(e.getMessage());
		}
		finally {
			if(is != null) {try {is.close();} catch(IOException e) {}}
		} 
	}

	public String getErrorsList() {
		return errorsList;
	}

	// records for each element of the DTD the name of its parent element
	private void traverseDTD(String name)
	{
		// Only names whose DTD content type is 4 are expanded. Children are found by asking the
		// DTD which elements can be appended to an empty element of this name.
		if(dtd.getContentType(name)==4)
		{
			TXElement el=new TXElement(name);
			Hashtable tab=dtd.prepareTable(name);
			dtd.getAppendableElements(el, tab);
			
			InsertableElement itm=(InsertableElement)tab.get(" *ERROR* ");
			// Children are collected only when the " *ERROR* " entry reports false. The marker
			// entries and #PCDATA are skipped, and each allowed child is recorded and expanded in
			// turn.
			if(!itm.status)
			{
				Enumeration en=tab.elements();
				InsertableElement ie;
				while(en.hasMoreElements())
				{
					ie=(InsertableElement)en.nextElement();
					if((ie.name.equals(" *ERROR* "))||(ie.name.equals(" *EOC* ")))
						continue;
					if(ie.status)
					{
						if(!ie.name.equals("#PCDATA"))
						{
							parentTab.put(ie.name, name);
							traverseDTD(ie.name);
						}
					}

				}
				en=null;
			}
			tab = null;
			el = null;
		}
	}

	/**
	 * Takes the root from slot 0 and nests each remaining top-level element under its DTD parent.
	 * It appends what is left to the root and returns UTF-8 bytes, or null if printing fails.
	 */
	private byte[] buildXML(boolean format, String styleSheet) {
		try {
			TXDocument xml=new TXDocument();
			TXElement rt=(TXElement) elements.firstElement();
			elements.removeElementAt(0);
			String rtTag=rt.getTagName();
			int i=0, marker=0;
			String encode = MIME2Java.convert("UTF-8");
	
			// Example: for [A, B] whose parent is P, and P's parent is the root, A is wrapped in a
			// new P at slot 0. Then B, if it comes from the same field, is moved into that P and
			// its slot removed.
			for(i=marker; i<elements.size(); i++)
			{
				TXElement el=(TXElement) elements.elementAt(i);
				String parent=getParent(el.getTagName());
				if(rtTag.compareTo(parent)!=0)
				{
					TXElement pel=searchNamedElement(el, parent, i);
					if(pel==null)
					{
						//create a new element
						pel=(TXElement) xml.createElement(parent);
						pel.appendChild(el);
						elements.setElementAt(pel, i);
						Field original=belongsTo.get(el);
						if(original!=null)
							parentBelongsTo.put(pel, original);
					}
					else
					{
						pel.appendChild(el);
						elements.removeElementAt(i);
					}
					// Slot i is checked again: either the new wrapper may need its own parent, or
					// the next element has shifted into i after a removal.
					i--;
				}
			}
			int size=elements.size();
			for(i=0;i<size;i++)
			{
				rt.appendChild((TXElement)elements.elementAt(i));
			}
			StringWriter sw=new StringWriter();
			xml.setEncoding("UTF-8");

			if(styleSheet != null) {
				TXPI pi=(TXPI) xml.createProcessingInstruction("xml-stylesheet", "type='text/xsl' href='"+styleSheet+"'");
				xml.appendChild(pi);
			}

			xml.appendChild(rt);
			try {
				if(format)
					xml.printWithFormat(sw, encode);
				else
					xml.print(sw, encode);
			} catch (Exception e) {
				return null;
			} finally {
				xml = null;
			}
			try {
				// If the platform lacks UTF-8, the default charset is used.
				return sw.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				return sw.toString().getBytes();
			}
		} finally {
			// Slot 0 is kept for the root that the next conversion sets.
			elements.setSize(1);
			belongsTo.clear();
			parentBelongsTo.clear();
		}
	}

	private String getParent(String child)
	{
		return (String)parentTab.get(child);
	}

	/**
	 * Finds an element named name that may take child at slot pos. It searches backward through
	 * earlier slots and their last matching descendant, then forward from pos, and returns null if
	 * nothing fits or anything is thrown.
	 */
	private TXElement searchNamedElement(TXElement child, String name, int pos)
	{
		try {
			int size=elements.size();
			TXElement el;
			for(int i=pos;i>=0;i--)
			{
				el=(TXElement) elements.elementAt(i);
				if(name.compareTo(el.getTagName())==0)
				{
					// For a direct name match in the backward pass, the parent's field comes from
					// belongsTo only, and a missing field on either side counts as a match.
					Field originalChild=belongsTo.get(child);

					if(originalChild==null)
						originalChild=parentBelongsTo.get(child);
	
					Field originalParent=belongsTo.get(el);
		
					if(originalChild==null||originalParent==null)
						return el;
		
					if(originalChild==originalParent)
						return el;
				}
				// Descendant matches and forward matches, by contrast, need both fields known and
				// the very same Field object.
				TXElement[] el2=el.searchDescendantsAll(name);
				if(el2.length>0)
				{
					el=el2[el2.length-1];
					Field originalChild=belongsTo.get(child);
					if(originalChild==null)
						originalChild=parentBelongsTo.get(child);
		
					Field originalParent=belongsTo.get(el);
					if(originalParent==null)
						originalParent=parentBelongsTo.get(el);
		
					if(originalChild!=null && originalParent!=null && originalChild==originalParent)
						return el;
				}
			}
			for(int i=pos;i<size;i++)
			{
				el=(TXElement) elements.elementAt(i);
				if(name.compareTo(el.getTagName())==0)
				{
					Field originalChild=belongsTo.get(child);
					if(originalChild==null)
						originalChild=parentBelongsTo.get(child);
					Field originalParent=belongsTo.get(el);
					if(originalParent==null)
						originalParent=parentBelongsTo.get(el);
					if(originalChild!=null && originalParent!=null)
						if(originalChild==originalParent)
							return el;
				}
			}
			return null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns true for an empty string or one made only of characters LexicalTokenizer counts as
	 * space.
	 */
	private boolean isEmpty(String s)
	{
		int len=s.length();
		boolean blank=true;
		for(int i=0;i<len;i++)
		{
			if(!LexicalTokenizer.isSpace(s.charAt(i)))
			{
				blank=false;
				break;
			}
		}
		return blank;
	}

	/**
	 * Reads only the direct children of the map root. Each "target" element's marc attribute
	 * becomes the key, and each element inside it becomes a Rule in document order.
	 */
	private void traverseTX(Node node) throws MCLSyntaxError
	{
		if(node.hasChildNodes())
		{
			NodeList nl=node.getChildNodes();
			int size=nl.getLength();
			for(int i=0; i<size;i++)
			{
				if(nl.item(i) instanceof TXElement && nl.item(i).getNodeName().compareTo("target")==0)
				{
					NamedNodeMap atr=nl.item(i).getAttributes();
					String target;
					Node attribute=atr.getNamedItem("marc");
					target=attribute.getNodeValue();
					currentTag=target;
					NodeList nl2=nl.item(i).getChildNodes();
					int size2=nl2.getLength();
					Vector rulesVec=new Vector(10, 10);
					for(int j=0;j<size2;j++)
					{
						Node node2=nl2.item(j);
						if(node2 instanceof TXElement)
						{
							// currentTag and currentMap are left pointing at the rule being read,
							// so they name it if reading fails.
							currentMap=node2.getAttributes().getNamedItem("name").getNodeValue();
							rulesVec.addElement(new Rule((TXElement)node2));
						}
					}
					Object rulesArr[]=new Object[rulesVec.size()];
					rulesVec.copyInto(rulesArr);
					// A repeated target raises MCLSyntaxError, which init reports as an
					// ICEException.
					if(Map.get(target)==null)
						Map.put(target, rulesArr);
					else
						throw new MCLSyntaxError("Target "+target+" can not be repeated.");
					rulesVec.removeAllElements();
					rulesVec=null;
				}
			}
		}
	}

	/**
	 * Returns the root when name is the root name. Otherwise it walks back from the newest live
	 * top-level element, returning the first element with that name or the last matching
	 * descendant, and returns null on reaching the barrier or slot 0.
	 */
	private TXElement AssociateElement(String name, int level)
	{
		Node node;
		TXElement root,t3Node;
		TXElement[] t3Arr;
		int last,i;
		t3Arr=null;
		
		root=(TXElement)elements.firstElement();

		if(name.compareTo(rootName)==0)
			return root;

		node=(Node)elements.get(vectorSize-1);
		i=vectorSize-1;

		Node barrier = null;
		// Example: with vectorSize 5 and scope at slot 3, a level-0 search looks only at slot 4
		// before it meets the barrier. Other levels search back toward the root.
		if(level == 0) {
			barrier = scope;
		}
		else {
			barrier = root;
		}

		while(!barrier.equals(node))
		{
			if(node.getNodeName().compareTo(name)==0)
			{
				return (TXElement)node;
			}
			t3Arr=((TXElement)node).searchDescendantsAll(name);
			if(i<=0)
				break;
			if(t3Arr.length==0)
			{
				i--;
				node=(Node)elements.elementAt(i);
				continue;
			}
			last=t3Arr.length-1;
			t3Node=t3Arr[last];
			return t3Node;
		}
		return null;
	}
	
	
	private static String UnicodeMap(String txt)
	{
		int len=txt.length();
		StringBuffer sb=new StringBuffer(len);
		char c;
		for(int i=0;i<len;i++)
		{
			c=txt.charAt(i);
			//if the digit is not control char (char<32)
			//add it to the string
			if(c>=32||c=='\n'||c=='\t')
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Runs every rule mapped to tag, evaluating its expression against the record, the current
	 * field and env. Rules whose result is null or blank add nothing.
	 */
	private void Tokenize(String tag, String env) throws MCLRuntimeError
	{
		TXElement prevElement=null;
		Object[] rules;
		if(((rules=(Object[])Map.get(tag))!=null))
		{
			TXDocument xml=new TXDocument();
			currentTag=tag;
			Rule rule;
			String name, parent;
			TXElement element, parentNode;
			int i, size=rules.length, level;
			for(i=0;i<size;i++)
			{
				rule=(Rule)rules[i];
				name=rule.getName();
				level=rule.getScope();
				currentMap=name;
				Expression expr=rule.getExpr();
				String result=expr.Evaluate(marc, currentField, env);

				expr = null;
				if(result==null || isEmpty(result))
				{
					continue;
				}

				result=UnicodeMap(result);
				// Type 0 makes a text element. If no parent element can be found, a new parent
				// wraps it and becomes top-level. If the parent is the root, the element itself
				// becomes top-level; otherwise it is appended to the parent found.
				if(rule.getType()==0)
				{
					element=(TXElement)xml.createElement(name);
					element.appendChild(xml.createTextNode(result));
					prevElement=element;

					parent=getParent(name);
					parentNode=AssociateElement(parent, level);
		
					if(parentNode==null)
					{
						parentNode=(TXElement) xml.createElement(parent);
						parentNode.appendChild(element);
						// A new top-level element is appended when the vector is exactly full, or
						// else overwrites the first slot beyond the live count.
						if(vectorSize==elements.size())
						{
							elements.addElement(parentNode);
						}
						else
						{
							elements.setElementAt(parentNode, vectorSize);
						}
						vectorSize++;

						if(currentField!=null)
							belongsTo.put(parentNode, currentField);
					}
					else
					{
						if(((TXElement)elements.firstElement()).equals(parentNode))
						{
							if(vectorSize==elements.size())
							{
								elements.addElement(element);
							}
							else
							{
								elements.setElementAt(element, vectorSize);
							}
							vectorSize++;
		
							if(currentField!=null)
								belongsTo.put(element, currentField);
						}
						else
							parentNode.appendChild(element);
					}
				}
				else
				{
					// Any other type sets an attribute on the element named by getOf. It prefers
					// the element made earlier in this same call, then an existing element, and
					// otherwise creates that element empty at top level.
					parent=rule.getOf();

					if(prevElement!=null && parent.compareTo(((Node)prevElement).getNodeName())==0)
					{
						prevElement.setAttribute(name, result);
					}
					else
					{
						element=AssociateElement(parent, level);
		
						if(element==null)
						{
							element=(TXElement) xml.createElement(parent);
							if(vectorSize==elements.size())
							{
								elements.addElement(element);
							}
							else
							{
								elements.setElementAt(element, vectorSize);
							}
							vectorSize++;
					
							if(currentField!=null)
								belongsTo.put(element, currentField);
						}
						element.setAttribute(name, result);
					}
				}				

				result=null;
			}

			xml = null;
			rules=null;
		}
	}

	/**
	 * Rebuilds the element vector from the MARC record in marc, one field at a time, and updates
	 * scope after each field so level-0 rules stay within their field.
	 */
	private void Parse() throws MCLRuntimeError
	{
		TXDocument xml=new TXDocument();

		TXElement root=(TXElement)xml.createElement(rootName);
		vectorSize=0;
		try {
			elements.setElementAt(root, vectorSize++);
			Field field;
			String tag, key, keyValue;
			SubField subfield;
			char type;
			scope=(Node) elements.firstElement();
			int value;
			while(marc.hasMoreFields())
			{
				field=marc.nextField();
				currentField=field;
				tag=field.getTag();
				value=Integer.parseInt(tag);
				//Check if it is control field or not
				if(value<=9)
				{
					// Tags up to 9 pass only their first subfield's value to Tokenize; no
					// indicators are sent.
					if(encoding != null) {
						byte[] bytes = field.nextSubField().getValue().getBytes("ISO-8859-1");
						String tagValue = "";
						try {
							tagValue = new String(bytes, encoding);
						} catch (UnsupportedEncodingException e) {
							tagValue = ICEUnicodeUtil.toUnicode(bytes, encoding);
						}
						Tokenize(tag, tagValue);
					}
					else {
						Tokenize(tag, field.nextSubField().getValue());
					}
				}
				else
				{
					//Tokenize indicators
					key=tag+"."+"i1";
					// Indicators go through their own keys before the subfields, so their rules
					// run first.
					Tokenize(key, field.getIndicator(1)+"");
					key=tag+"."+"i2";
					Tokenize(key, field.getIndicator(2)+"");
					while(field.hasMoreSubFields())
					{
						subfield=field.nextSubField();
						type=subfield.getType();
						key=tag+"."+type;
						if(encoding != null) {
							byte[] tmp = subfield.getValue().getBytes("ISO-8859-1");
							keyValue = "";
							try {
								keyValue = new String(tmp, encoding);
							} catch (UnsupportedEncodingException e) {
								keyValue = ICEUnicodeUtil.toUnicode(tmp, encoding);
							}
							Tokenize(key, keyValue);
						}
						else {
							Tokenize(key, subfield.getValue());
						}
					}
				}
				// A tag that does not parse as an integer, or any throwable other than
				// MCLRuntimeError, ends the loop, and the elements built so far are still used.
				scope=(Node) elements.get(vectorSize-1);
			}
			if(vectorSize<elements.size())
				elements.setSize(vectorSize);
		} catch (MCLRuntimeError e) {
			try
			{
				// The record id for the error comes from field 001 when present; failure to read
				// it is ignored.
				e.setRec(marc.getField("001").getSubField((char)0).getValue().trim());
			} catch (NoSuchSubFieldException ee) {} catch (Throwable ee){}
			e.setTag(currentTag);
			e.setMap(currentMap);
			throw e;
		} catch (NoSuchSubFieldException nsfe) {} catch (NoSuchIndicatorException nie) {} catch (Throwable t) {} finally {
			scope = null;
			currentField = null;
			xml = null;
		}  
	}

	private String getDTDName()
	{
		return rootName+".dtd";
	}

	/**
	 * Reads the whole DTD file into an array sized by available(); any exception gives null.
	 */
	private byte[] getDTD()
	{
		try
		{
			InputStream is=new BufferedInputStream(new FileInputStream(DTDName));
			byte[] b=new byte[is.available()];
			is.read(b);
			return b;
		}
		catch(Exception e) {}
		return null;
	}

	/**
	 * Does the same for the map file and closes the stream.
	 */
	private byte[] getMap()
	{
		try
		{
			InputStream is=new BufferedInputStream(new FileInputStream(MapName));
			byte[] b=new byte[is.available()];
			is.read(b);
			is.close();
			return b;
		}
		catch(Exception e) {}
		return null;
	}

	/**
	 * Runs Parse on the record and builds the output without a stylesheet; a rule failure becomes
	 * an ICEException with the rule's message.
	 */
	private byte[] convert(MARC rec, boolean format) throws ICEException
	{
		marc=rec;
		try
		{
			Parse();
		} catch (MCLRuntimeError e) {
			throw new ICEException(e.getMsg());
		}
		return buildXML(format, null);
	}

	private byte[] convert(MARC rec, boolean format, String styleSheet) throws ICEException
	{
		marc=rec;
		try
		{
			Parse();
		} catch (MCLRuntimeError e) {
			throw new ICEException(e.getMsg());
		}
		return buildXML(format, styleSheet);
	}

	/**
	 * Parses raw MARC text and returns formatted XML bytes; unparsable text gives "Invalid MARC
	 * record".
	 */
	public byte[] convert(String marcData) throws ICEException {
		MARC record;
		try {
			record = new MARC(marcData);
			return convert(record, true);
		} catch (InvalidMARCException e) {
			throw new ICEException("Invalid MARC record");
		}
	}

	/**
	 * Takes one field per line. The tag comes before "i1=" or the first space; tags up to 9 take
	 * the rest of the line after that position. Each line becomes its own scope, and since
	 * currentField is never set here, no field records are kept.
	 */
	public byte[] convert(String[] readableMarcData) throws ICEException {
		TXDocument xml=new TXDocument();
		TXElement root=(TXElement)xml.createElement(rootName);
		vectorSize=0;
		try {
			elements.setElementAt(root, vectorSize++);
			scope=(Node) elements.firstElement();
			for(int i=0; i<readableMarcData.length; i++) {
				try {
					int last = -1;
					String tag = null;
					String tagValue = null;
					last = readableMarcData[i].indexOf("i1=");
					if(last == -1) last = readableMarcData[i].indexOf(" ");
					if(last == -1) continue;
					tag = readableMarcData[i].substring(0, last).trim();
					int value = 0;
					try {
						value = Integer.parseInt(tag);
					} catch(NumberFormatException e) {
						continue;
					}
					if(value<=9) {
						tagValue = readableMarcData[i].substring(last+1);
						Tokenize(tag, tagValue);
					}
					else {
						// Example: "245 i1=1i2=0$aTitle" gives tag 245, ind1 "1", ind2 "0", code
						// "a" and value "Title". Indicators longer than one char skip the line,
						// and only the first subfield is read.
						int first = last + "i1=".length();
						last = readableMarcData[i].indexOf("i2=", first);
						if(last == -1) continue;
						String ind1 = readableMarcData[i].substring(first, last);
						if(ind1.length() > 1) continue;
						first = last + "i2=".length();
						last = readableMarcData[i].indexOf("$", first);
						if(last == -1) continue;
						String ind2 = readableMarcData[i].substring(first, last);
						if(ind2.length() > 1) continue;
						String key = tag +"."+"i1";
						Tokenize(key, ind1);
						key = tag + "." + "i2";
						Tokenize(key, ind2);
						first = last + "$".length();
						last = first + 1;
						String type = readableMarcData[i].substring(first, last);
						String subfield = readableMarcData[i].substring(last);
						key=tag+"."+type;
						Tokenize(key, subfield);
					}
					scope=(Node) elements.get(vectorSize-1);
				} catch(StringIndexOutOfBoundsException e) {}
			}
			if(vectorSize<elements.size())
				elements.setSize(vectorSize);
		} catch (MCLRuntimeError e) {
			e.setTag(currentTag);
			e.setMap(currentMap);
			throw new ICEException(e.getMsg());
		} catch (Exception e) {
		} finally {
			scope = null;
			currentField = null;
			xml = null;
		}
		return buildXML(true, null); 
	}

	/**
	 * Expects rootName, DTD, map and a MARC file path as arguments, and prints formatted XML to
	 * standard output.
	 */
	public static void main(String args[]) {
		try {
			ICEMarc2Xml cv=new ICEMarc2Xml(args[0], args[1], args[2]);
			InputStream is = new BufferedInputStream(new FileInputStream(args[3]));
			StringBuffer marcData = new StringBuffer();
			byte buffer[] = new byte[1024];
			String data;
			int n;
			// The file is decoded in 1024-byte chunks with the platform default charset.
			for(n = is.read(buffer); n > 0; n = is.read(buffer)) {
				data = new String(buffer, 0, n);
				marcData.append(data);
			}
			MARC record = new MARC(marcData.toString());
			data = new String(cv.convert(record, true));
			System.out.println(data);
		} catch(ArrayIndexOutOfBoundsException e) {		
			System.err.println("Not enough parameters. Use: com.soldetix.ice.util.ICEMarc2Xml <rootName> <DTDName> <map> <MARCFile>");
		}
		catch(InvalidMARCException e) {
			System.err.println(e.getMessage());
		}
		catch(Exception e) {
			if(e.getMessage() == null) {
				System.err.println("Unspecified error.");
			}
			else {
				System.err.println(e.getMessage());
			}
		}
	}
}
