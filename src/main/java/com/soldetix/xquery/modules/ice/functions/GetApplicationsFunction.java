/*
 * Implements ice:get-applications, which builds an APPLICATIONS XML document listing the
 * application entries a serial number enables. The serial's version is either passed in or read
 * from the serial itself. getApplicationsFile maps that version to an applications.xml file, with
 * fallbacks, and eval copies each APPLICATION element whose 1-based index the serial allows. Any
 * failure after the version is known ends in an APPLICATIONS root rather than an error.
 */
package com.soldetix.xquery.modules.ice.functions;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.xquery.modules.db.DocumentUtils;
import com.soldetix.xquery.modules.ice.ICEModule;
import com.soldetix.xquery.modules.ice.SNUtil;

import java.io.File;
import java.io.IOException;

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
import org.w3c.dom.Node;

public class GetApplicationsFunction extends BasicFunction {

	/**
	 * Each ${MUSE_HOME} is expanded by ICEConfiguration.resolveVariables before use. The first two
	 * defaults can be overridden by elements in the serial config file.
	 */
	private static final String DEFAULT_SERIAL_CONFIG_FILE = "${MUSE_HOME}/use/tools/serial/MuseSerialEncoder.xml";
	private static final String DEFAULT_APPLICATIONS_INDEX_DIRECTORY = "${MUSE_HOME}/use/tools/serial/work/";
	private static final String DEFAULT_MUSE_APPLICATIONS_FILE = "${MUSE_HOME}/home/applications.xml";
    
	private Log log = LogFactory.getLog(GetApplicationsFunction.class);
	
	/**
	 * The same name has two arities. The constructor keeps whichever signature the engine
	 * selected, and eval tells the two apart with getArgumentCount.
	 */
	public static final FunctionSignature[] signatures = {
		
		new FunctionSignature(
			    new QName("get-applications", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
			    "Returns an XML document which contains all the applications registered for the user's serial number." +
			    "$a the serial number given as a string." +
			    "$b the version of the serial.",
			    new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
			    					new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
			    new SequenceType(-1, Cardinality.EXACTLY_ONE)),
		
		new FunctionSignature(
				new QName("get-applications", ICEModule.NAMESPACE_URI, ICEModule.PREFIX),
				"Returns an XML document which contains all the applications registered for the user's serial number." +
				"$a the serial number given as a string.",
				new SequenceType[] {new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE)},
				new SequenceType(-1, Cardinality.EXACTLY_ONE))
	};
	
	public GetApplicationsFunction(XQueryContext context, FunctionSignature signature) {

		super(context, signature);
		
	}
	
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		String serialNumber = args[0].convertTo(Type.STRING).getStringValue();
		String serialNumberVersion = null;
		// With no explicit version, the serial is parsed to obtain one. If that parse fails, the
		// result is an empty string, not an empty APPLICATIONS document.
		if (getArgumentCount() == 1) {
			try {
				serialNumberVersion = SNUtil.getSerialNumberVersion(serialNumber);
			} catch (Exception e) {
				log.warn("Failed to get version for serial number.", e);
				return new StringValue("");
			}
		} else {
			// A version given by the caller is used as is; getApplicationsFile then checks that it
			// stays inside the index directory.
			serialNumberVersion = args[1].convertTo(Type.STRING).getStringValue();
		}
		
		Document toReturn = ICEXmlUtil.createXmlDocument();
		Element root = toReturn.createElement("APPLICATIONS");
		
		File applicationsFile = null;
		try {
			applicationsFile = getApplicationsFile(serialNumberVersion);
		} catch (Exception e) {
			log.warn("Applications file could not be properly resolved.", e);
			toReturn.appendChild(root);
			return DocumentUtils.stringToSequence(ICEXmlUtil.documentToString(toReturn), context);
		}
		if (applicationsFile == null) {
			log.warn("Applications file could not be properly resolved.");
			toReturn.appendChild(root);
			return DocumentUtils.stringToSequence(ICEXmlUtil.documentToString(toReturn), context);
		}
		
		ICESerialNumber iceSN = null;
		try {
			// The serial is parsed here separately, because in the two-argument case it has not
			// been parsed yet.
			iceSN = SNUtil.parseSerialNumber(serialNumber, true);
		} catch (Exception e) {
			// just let it go, applications file will be empty
		}
		
		try {
			Document applicationsDocument = ICEXmlUtil.createXmlDocument(applicationsFile, false);
			Element[] applicationNodes = ICEXmlUtil.getXPathNodes("APPLICATION", applicationsDocument.getDocumentElement());
			for (Element node: applicationNodes) {
				// The index attribute is 1-based and availability is 0-based, so index="3" asks
				// about application 2. A missing or non-numeric index throws here, and so does a
				// null iceSN left by a failed parse. The catch below then returns root with
				// whatever entries were added before the throw.
				if (iceSN.isApplicationAvailable(Integer.parseInt(node.getAttribute("index")) - 1)) {
					// adoptNode moves the element from the parsed file's document into toReturn,
					// so it can be appended to root.
					Node addopted = toReturn.adoptNode(node);
					root.appendChild(addopted);
				}
			}
			
		} catch (Exception e) {
			log.warn("Failed to parse applications file.", e);
			toReturn.appendChild(root);
			return DocumentUtils.stringToSequence(ICEXmlUtil.documentToString(toReturn), context);
		}
		toReturn.appendChild(root);
		return DocumentUtils.stringToSequence(ICEXmlUtil.documentToString(toReturn), context);
	}

	/**
	 * Resolves which applications.xml to read for a serial version, or returns null when none
	 * exists. The defaults come from the constants. When the serial config file exists, its
	 * DEFAULT_APPLICATIONS_INDEX_DIRECTORY and MUSE_APPLICATIONS_INDEX elements replace them, and
	 * a config file that lacks either element throws.
	 */
	private File getApplicationsFile(String snVersion) throws Exception {
		File applicationIndexDirectory = new File(ICEConfiguration.resolveVariables(DEFAULT_APPLICATIONS_INDEX_DIRECTORY));
		File museApplicationsFile = null;
		
		File serialConfigFile = new File(ICEConfiguration.resolveVariables(DEFAULT_SERIAL_CONFIG_FILE));
		if (serialConfigFile.exists()) {
			Document doc = ICEXmlUtil.createXmlDocument(serialConfigFile, false);
			Element[] seek = ICEXmlUtil.getXPathNodes("DEFAULT_APPLICATIONS_INDEX_DIRECTORY", doc.getDocumentElement());
			applicationIndexDirectory = new File(ICEConfiguration.resolveVariables(seek[0].getFirstChild().getNodeValue()));
			
			seek = ICEXmlUtil.getXPathNodes("MUSE_APPLICATIONS_INDEX", doc.getDocumentElement());
			museApplicationsFile = new File(ICEConfiguration.resolveVariables(seek[0].getFirstChild().getNodeValue()));
		} 
		
		// For version "5" and index directory /w, this is /w/5/applications.xml.
		File applicationsFile = new File(applicationIndexDirectory, snVersion + "/applications.xml");
		// Rejects a version such as "../x" that would resolve outside the index directory. This
		// check runs before any existence test.
		if (!isInsideDirectory(applicationIndexDirectory, applicationsFile)) {
			throw new IllegalArgumentException("Serial number version does not denote a folder inside the applications index directory.");
		}
		// Fallback order: the per-version file first, then the config's MUSE_APPLICATIONS_INDEX
		// file if it is configured and present, then the default applications file.
		if (!applicationsFile.exists() && serialConfigFile.exists() && (museApplicationsFile != null) && museApplicationsFile.exists()) {
			applicationsFile = museApplicationsFile;
		} else if (!applicationsFile.exists()) {
			applicationsFile = new File(ICEConfiguration.resolveVariables(DEFAULT_MUSE_APPLICATIONS_FILE));
			if (!applicationsFile.exists()) {
				return null;
			}
		}
		
		return applicationsFile;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * appended separator keeps a sibling such as /w2 from passing as inside /w.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
}
