/*
 * Exposes one XQuery function that takes a single string, expands its variables through the
 * configuration helper and returns the result with every backslash turned into a forward slash.
 */
package com.soldetix.xquery.modules.string.functions;

import com.soldetix.ice.util.configuration.ICEConfiguration;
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

public class ResolveStringPath extends BasicFunction{

	public static final FunctionSignature signature = new FunctionSignature(
			new QName("resolve-string-path", StringModule.NAMESPACE_URI, StringModule.PREFIX),
			"Resolves all the variables from the given input string. This function was specially designed to resolve file paths. All paths are converted to UNIX style - forward slash." +
			"Parameters: $a represents the input string." ,
			new SequenceType[] { new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)},
            new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)
		);

	public ResolveStringPath(XQueryContext context) {
		super(context, signature);
	}

	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		// The signature requires exactly one string, so args[0] always holds one item to convert.
		String stringWithVars = args[0].convertTo(Type.STRING).getStringValue();
		String resolvedString = ICEConfiguration.resolveVariables( stringWithVars );
		// This runs after expansion, so backslashes that come from resolved values are converted
		// too; for example C:\data\out becomes C:/data/out.
		resolvedString = resolvedString.replace('\\', '/');
		// The result is always one string, which matches the declared exactly-one return type.
		return new StringValue(resolvedString);
	}

}
