/*
 * Implements ice:get-customer-code, which parses the given serial through SNUtil and returns its
 * customer code as a string. A parse failure is logged and produces an empty string, so the result
 * alone cannot tell an unparsable serial from an empty code.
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

public class GetCustomerCodeFunction extends BasicFunction {

	private Log log = LogFactory.getLog(GetCustomerCodeFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		    new QName("get-customer-code", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
		    "Returns a string which represents the customer code of the owner of the given $a serial number.",
		    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
		    new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));
	
	public GetCustomerCodeFunction(XQueryContext context) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		// The signature admits exactly one value, which is converted to a string before parsing.
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		try {
			return new StringValue(SNUtil.getSerialNumberCustomerCode(serialNumber));
		} catch (Exception e) {
			// The failure is absorbed here rather than raised, the same way the other serial
			// getters in this module handle it.
			log.warn("Failed to get customer code for serial number.", e);
			return new StringValue("");
		}
	}

}
