/*
 * Implements ice:get-built-date, which returns a serial number's build date as yyyy-MM-dd text
 * through SNUtil. If the serial cannot be parsed or its date cannot be read, the failure is logged
 * and the function returns an empty string instead of an error.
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

public class GetBuildDateFunction extends BasicFunction {

	private Log log = LogFactory.getLog(GetBuildDateFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		    new QName("get-built-date", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
		    "Returns a string which represents the build date of the given $a serial number. "
		    + "The result" +
		    		"is in the 'yyyy-MM-dd' format.",
		    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
		    new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));
	
	public GetBuildDateFunction(XQueryContext context) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		try {
			// The yyyy-MM-dd pattern zero-pads month and day, so any four-digit year gives a
			// ten-character result.
			return new StringValue(SNUtil.getSerialNumberBuildDate(serialNumber));
		} catch (Exception e) {
			// The failure is logged only at warn level, so a bad serial does not stop the query.
			log.warn("Failed to get build date for serial number.", e);
			return new StringValue("");
		}
	}

}
