/*
 * Exposes an XQuery trim function that returns its single string argument without leading and
 * trailing whitespace.
 */
package com.soldetix.xquery.modules.string.functions;

import com.soldetix.xquery.modules.string.StringModule;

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

public class TrimFunction extends BasicFunction {

	public static final FunctionSignature signature = new FunctionSignature(
			new QName("trim", StringModule.NAMESPACE_URI, StringModule.PREFIX),
            "Returns a copy of the $a string, with leading and trailing whitespace omitted." ,
            new SequenceType[] {new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)},
            new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)
        );

       public TrimFunction(XQueryContext context)
       {
           super(context, signature);
       }

       public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
           // Exactly-one cardinality guarantees there is one item here to convert.
           String text = args[0].convertTo(Type.STRING).getStringValue();

           // String.trim strips every character at or below U+0020 from both ends while keeping
           // inner spaces. So "  ab\n" gives "ab", and a string of only spaces gives the empty
           // string.
           return new StringValue(text.trim());
       }
}
