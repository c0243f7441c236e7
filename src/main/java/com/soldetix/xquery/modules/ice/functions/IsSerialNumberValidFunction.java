/*
 * Implements ice:is-serial-number-valid, which reports whether SNUtil can parse the given serial.
 * A successful parse gives the boolean true. A failed parse is logged and returns an empty string
 * rather than false, so true is the only boolean this function ever returns.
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
import org.exist.xquery.value.BooleanValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;

public class IsSerialNumberValidFunction extends BasicFunction {

	private Log log = LogFactory.getLog(IsSerialNumberValidFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		    new QName("is-serial-number-valid", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
		    "Returns a boolean which corresponds to the correctness of the given $a serial number.",
		    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
		    new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE));
	
	public IsSerialNumberValidFunction(XQueryContext context) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		try {
			// SNUtil.isSerialNumberValid either returns true or throws, so this branch never
			// produces false.
			return new BooleanValue(SNUtil.isSerialNumberValid(serialNumber));
		} catch (Exception e) {
			log.warn("Failed to parse serial number.", e);
			// This path returns a StringValue, so a caller testing the result must treat anything
			// other than true as a failed parse.
			return new StringValue("");
		}
	}

}
