/*
 * Implements ice:get-version, which parses the given serial through SNUtil and returns its version
 * string. get-applications does the same lookup when called with one argument. As there, a parse
 * failure yields an empty string after a warning.
 */
package com.soldetix.xquery.modules.ice.functions;

import com.soldetix.xquery.modules.ice.ICEModule;
import com.soldetix.xquery.modules.ice.SNUtil;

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

public class GetVersionFunction extends BasicFunction {

	private Log log = LogFactory.getLog(GetVersionFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		    new QName("get-version", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
		    "Returns a string which represents the version of the given $a serial number.",
		    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
		    new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));
	
	public GetVersionFunction(XQueryContext context) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		try {
			// Each call parses the serial again; nothing is cached between calls.
			return new StringValue(SNUtil.getSerialNumberVersion(serialNumber));
		} catch (Exception e) {
			log.warn("Failed to get version for serial number.", e);
			// An empty string here means the serial could not be parsed, not that its version is
			// blank.
			return new StringValue("");
		}
	}

}
