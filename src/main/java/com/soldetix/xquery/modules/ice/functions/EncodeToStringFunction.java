/*
 * XQuery function ice:encode-to-string(password, algorithm, base64) passes its three arguments to
 * ICEPasswordUtil.encodeToString and returns the resulting string. Unlike the serial-number
 * functions in this module, a failure here is logged and raised as an XPathException rather than
 * turned into an empty string.
 */
package com.soldetix.xquery.modules.ice.functions;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.xquery.modules.ice.ICEModule;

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

public class EncodeToStringFunction extends BasicFunction {

	private Log log = LogFactory.getLog(EncodeToStringFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
  			new QName("encode-to-string", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
  			"Encrypts and encodes the clear thext $a password, using the $b encryption algorithm. $c states if the result of the encryption is to be base64 encoded.",
            new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
            					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
                                new SequenceType(Type.BOOLEAN, Cardinality.EXACTLY_ONE)},
            new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE));
	
	public EncodeToStringFunction(XQueryContext context) {

		super(context, signature);
		
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		// Arguments arrive in signature order: the clear-text password, the algorithm name, then
		// the base64 flag.
		String password = args[0].convertTo(Type.STRING).getStringValue();
		String encryption = args[1].convertTo(Type.STRING).getStringValue();
		// The cast holds because converting to Type.BOOLEAN produces a BooleanValue.
		BooleanValue base64 = (BooleanValue)args[2].convertTo(Type.BOOLEAN);
		
		try {
			String result = ICEPasswordUtil.encodeToString(password, encryption, base64.getValue());
			return new StringValue(result);
		} catch (Exception e) {
			// The error is logged here and also wrapped, so the query sees the failure while the
			// server log keeps the stack trace.
			log.error("Failed to encode ICE password.", e);
			throw new XPathException(e);
		}
		
	}

}
