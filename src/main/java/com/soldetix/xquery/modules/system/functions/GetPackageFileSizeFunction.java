package com.soldetix.xquery.modules.system.functions;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.xquery.modules.system.SystemModule;

import java.io.File;
import java.io.IOException;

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

/**
 * Implements a function that gets the size of the given file.
 */
public class GetPackageFileSizeFunction extends BasicFunction {
	private static final String DOWNLOAD_DIRECTORY = "${MUSE_HOME}/factory/global/download";
	
	public static final FunctionSignature signature = new FunctionSignature(
		new QName("get-package-size", SystemModule.NAMESPACE_URI, SystemModule.PREFIX),
		"Returns the size on disk for the given $a package name.",
		new SequenceType[] {
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)
		},
		new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE));

	/**
	 * Constructor.
	 * @param context The context.
	 */
	public GetPackageFileSizeFunction(XQueryContext context) {
		super(context, signature);
	}

	/**
	 * The implementation of the function.
	 * @param args Arguments.
	 * @param contextSequence The context sequence.
	 * @return The size in bytes of the package file in the download directory, as a string.
	 */
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String strFile = args[0].convertTo(Type.STRING).getStringValue();
		
		String downloadDirectory = ICEConfiguration.resolveVariables(DOWNLOAD_DIRECTORY);
		File file = new File( downloadDirectory + File.separator + strFile );
		
		// Names that resolve outside the download directory, for example through "..", give "0"
		// instead of a size.
		if (!isInsideDirectory(new File(downloadDirectory), file)) {
			return new StringValue( "0" );
		}
		
		// File.length also returns 0 for a missing file, so a result of "0" cannot tell a missing
		// package apart from an empty or rejected one.
		return new StringValue( String.valueOf(file.length()) );
	}

	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling such as download2/x from matching the
			// download prefix. It also means the directory itself does not count as inside.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e) {
			// A path that cannot be canonicalized counts as outside, so the caller returns "0".
			return false;
		}
	}
}
