/*
 * Implements ice:get-features, which lists the features a serial enables as an XML document.
 * SNUtil supplies a map from id to name, and buildResponse turns it into a FEATURES element with
 * one FEATURE child per entry. The document is then serialized and converted into an XQuery
 * sequence. On any failure the result is an empty string instead of a document.
 */
package com.soldetix.xquery.modules.ice.functions;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.xquery.modules.db.DocumentUtils;
import com.soldetix.xquery.modules.ice.ICEModule;
import com.soldetix.xquery.modules.ice.SNUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetFeaturesFunction extends BasicFunction {

	private Log log = LogFactory.getLog(GetFeaturesFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		    new QName("get-features", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
		    "Returns an XML document which conatins all the features that can be installed for the given $a serial number.",
		    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
		    new SequenceType(-1, Cardinality.EXACTLY_ONE));
	
	public GetFeaturesFunction(XQueryContext context) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		try {
			Document rez = buildResponse(SNUtil.getSerialNumberFeatures(serialNumber));
			// The DOM document is serialized to text and turned into a sequence through
			// DocumentUtils using the current query context.
			Sequence result = DocumentUtils.stringToSequence(ICEXmlUtil.documentToString(rez), context);
			return result; 
		} catch (Exception e) {
			log.warn("Failed to get features for serial number.", e);
			// An empty string, not an empty FEATURES element, signals failure. An empty element
			// only appears when the serial parses but enables nothing.
			return new StringValue("");
		}
	}

	/**
	 * For the map {4="A"}, this builds <FEATURES><FEATURE id="4">A</FEATURE></FEATURES>. An empty
	 * map gives an empty FEATURES element, and child order follows the map's iteration order.
	 */
	private Document buildResponse(Map<Integer, String> snFeatures) {
		Document doc = ICEXmlUtil.createXmlDocument();
		Element root = doc.createElement("FEATURES");
		for (Integer id : snFeatures.keySet()) {
			Element featureElement = doc.createElement("FEATURE");
			featureElement.setAttribute("id", id + "");
			featureElement.appendChild(doc.createTextNode(snFeatures.get(id)));
			root.appendChild(featureElement);
		}
		
		doc.appendChild(root);
		return doc;
	}
	
}
