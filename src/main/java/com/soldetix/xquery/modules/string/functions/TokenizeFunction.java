/*
 * Provides an XQuery function that splits a source string on a delimiter chosen by the caller and
 * returns each piece as a string item. The tokenizer does the splitting and is told to ignore the
 * two-character sequence backslash-semicolon. Each token is then unescaped before it is added to
 * the result sequence.
 */
package com.soldetix.xquery.modules.string.functions;

import com.soldetix.muse.xmldb.util.ICEStringTokenizer;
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
import org.exist.xquery.value.ValueSequence;

public class TokenizeFunction extends BasicFunction {
	public static final FunctionSignature signature =
		new FunctionSignature(
			new QName("tokenize", StringModule.NAMESPACE_URI, StringModule.PREFIX),
			"Tokenizes the $a source string using the $b delimiter, ignoring the '\\;' characters.",
			new SequenceType[] {
				new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
				new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)
			},
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.ONE_OR_MORE)
	);

	public TokenizeFunction(XQueryContext context) {
		super(context, signature);
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String source = args[0].convertTo(Type.STRING).getStringValue();
		String delimiter = args[1].convertTo(Type.STRING).getStringValue();

		ValueSequence sequence = new ValueSequence();
		
		ICEStringTokenizer tokenizer =
			new ICEStringTokenizer(source, delimiter, new String[] { "\\;" });

		// The two replacements on each token must run in this order. A token holding backslash,
		// backslash, semicolon first has its trailing backslash-semicolon turned into a semicolon,
		// which leaves backslash-semicolon. Swapping the two steps would give a bare semicolon
		// instead.
		for (int i = 0; tokenizer.hasMoreTokens(); i++) {
			//extract a token
			String current = tokenizer.nextToken();
			//unescape the ';' character
			current = current.replace("\\;", ";");
			//take care of the \\ case
			current = current.replace("\\\\", "\\");
			sequence.add(new StringValue(current));
		}

		return sequence;
	}
}
