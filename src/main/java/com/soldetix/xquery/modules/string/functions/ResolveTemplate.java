package com.soldetix.xquery.modules.string.functions;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.xquery.modules.string.StringModule;

import java.util.HashMap;
import java.util.Map;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a template message into message by replacing variables using an XML document and System properties.
 */
public class ResolveTemplate extends BasicFunction {

	public static final FunctionSignature signature = new FunctionSignature(
		new QName("resolve-template", StringModule.NAMESPACE_URI, StringModule.PREFIX),
		"Turns a template message(a message containing variables in the text) in clear text. Each variable"+
		"is replaced with it's value. The value is extracted from an input XML. The structure of the XML is as follows:"+
		"<root><variable_name1>variable_value1</variable_name1><variable_name2>variable_value2</variable_name2>...</root>" +
		"Parameters: $a represents the template, $b the XML from which variables are extracted.",
		new SequenceType[] {
			new SequenceType(Type.STRING,Cardinality.EXACTLY_ONE),
			new SequenceType(Type.NODE,Cardinality.EXACTLY_ONE)
		},
		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));

	public ResolveTemplate(XQueryContext context) {
		super(context, signature);
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String template = args[0].convertTo(Type.STRING).getStringValue();

		// The signature guarantees exactly one node, so item 0 always exists.
		NodeValue variableNodes = (NodeValue) args[1].itemAt(0);
		
		Node root = variableNodes.getNode();
		NodeList nl = root.getChildNodes();
		
		Map<String, String> properties = new HashMap<String, String>();
		
		// Only direct children of the node are read, and a repeated element name keeps its last
		// value. Non-element children such as text nodes are stored under their DOM node name, for
		// instance #text.
		for( int i = 0; i < nl.getLength(); i++ ) {
			String variable = nl.item(i).getNodeName();
			String value = ICEXmlUtil.getNodeValue( nl.item(i) );
			
			properties.put( variable, value );
		}		
		
		return new StringValue( resolveTemplate(template, properties) );
	}

	/**
	 * Each variable is looked up in the XML children first, then in system properties, and finally
	 * falls back to its bare name. So ${name} with name=Ann gives Ann, and an unknown ${x} gives
	 * x. After each replacement the scan restarts from the beginning, so text brought in by a
	 * value is scanned again, unless the value holds its own placeholder; then later scans start after it.
	 */
	private String resolveTemplate(String template, Map<String, String> properties) {
		if (template == null) {
			return null;
		}
		
		String value = template;
		// Text before scanFrom holds no placeholder left to resolve.
		int scanFrom = 0;
		int startIndex = value.indexOf("${");
		
		while (startIndex != -1) {
			int endIndex = value.indexOf("}", startIndex);
			if (endIndex == -1) {
				// An unclosed "${" returns the original template and drops any replacements
				// already made: "${a} ${b" comes back unchanged.
				value = template;
				break;
			}

			// The name runs to the first "}" after "${", so a name can never contain "}".
			String variable = value.substring(startIndex + "${".length(), endIndex);
			
			String result = null;
			
			if (properties != null) {
				try {
					result = properties.get(variable);
				}
				catch (Exception ignore) {
				}
			}
			
			if (result == null) {
				try {
					result = System.getProperty(variable);
				}
				catch (Exception ignore) {
				}
			}
			
			if (result == null) {
				result = variable;
			}
			
			value = value.substring(0, startIndex) + result + value.substring(endIndex + "}".length());
			if (result.contains("${" + variable + "}")) {
				scanFrom = startIndex + result.length();
			}
			startIndex = value.indexOf("${", scanFrom);
		}

		return value;
	}

}
