/*
 * At build time, reads an XML file under the MUSE_HOME directory, evaluates each XPath expression
 * in nodesToBeAdded against it, and keeps the serialized matches as text in the parallel
 * nodesValue property. At install time, opens the same relative file under the install location.
 * For each expression that selects nothing there, it parses the stored text and appends the
 * resulting nodes under the document element. The file is rewritten through writeXML only when at
 * least one node was appended. Build must fill nodesValue before install reads it by index, and
 * replace simply runs install again.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * Add nodes to an xml file.
 *
 */
public class AddXmlNodes extends ProductAction {

	/**
	 * Base directory for xmlFilePath: the resolved MUSE_HOME during build and the resolved install
	 * location during install.
	 */
	String muse_home;

	/**
	 * XPath expressions; index i here matches index i in nodesValue.
	 */
	private String[] nodesToBeAdded;
	private String xmlFilePath;
	/**
	 * For each expression, the concatenated serialized matches, or an empty string when the
	 * expression matched nothing at build time.
	 */
	private String[] nodesValue;

	public AddXmlNodes() {
		muse_home = null;
		nodesToBeAdded = null;
		xmlFilePath = null;
		nodesValue = null;
	}

	public void build( ProductBuilderSupport support ) {

		// Fallback used only if resolveString throws; the exception is swallowed so the build goes
		// on.
		muse_home = "C:\\tmp\\muse";
		try {
			muse_home = this.resolveString( "$A(MUSE_HOME)" );
		} catch( Throwable t ) {}

		try {

			Document xmlDoc = XMLUtils.parseXML( muse_home + File.separator + xmlFilePath );

			String lineSeparator = System.getProperty("line.separator");
			int noOfNodes = nodesToBeAdded.length;
			// Reallocated on every build, so its length always equals the number of expressions.
			nodesValue = new String [ noOfNodes ];

			for( int i=0; i<noOfNodes; i++ ) {

				NodeIterator nl = org.apache.xpath.XPathAPI.selectNodeIterator( xmlDoc, nodesToBeAdded[i] );
				nodesValue[i] = "";

				// Each match is wrapped in line separators, so two matches A and B give sep A sep
				// sep B sep.
				for( Node n; ( n = nl.nextNode() ) != null; ) {
					nodesValue[i] += lineSeparator +
							            XMLUtils.nodeToString( n, true ) +
							            lineSeparator;
				}
			}

		} catch( Exception e ){

			// Errors are reported through Util.processException instead of propagating, so
			// super.build still runs.
			Util.processException( getServices(), this, e, "err" );
		}

		super.build( support );

	}

	public void install( ProductActionSupport support ) throws ProductException {

		try {
			// If resolution throws, muse_home keeps whatever value it already had.
			muse_home = this.resolveString( "$P(absoluteInstallLocation)" );
		} catch( Throwable t ) {}

		try {

			String xmlFileStr = muse_home + File.separator + xmlFilePath;
			File xmlFile = new File( xmlFileStr );

			// A missing target file is not an error; nothing is added.
			if( xmlFile.exists() ) {

				Document xmlDoc = XMLUtils.parseXML( xmlFileStr );
				boolean updateFile = false;

				for( int j=0; j < nodesToBeAdded.length; j++) {

					// Expressions that captured no text at build time are skipped.
					if ( ( nodesValue[j] != null ) && ( nodesValue[j].length() > 0 ) ) {

						org.w3c.dom.NodeList nl = org.apache.xpath.XPathAPI.selectNodeList( xmlDoc, nodesToBeAdded[j] );

						// Nodes are added only when the expression selects nothing in the target
						// file, so running install again, for example through replace, does not
						// duplicate them.
						if ( nl.getLength() == 0 ) {

							// The captured text may hold several sibling elements, so it is
							// wrapped in a single root to make it a well-formed document.
							String entryString = "<ROOT-ELEMENT>" + nodesValue[j] + "</ROOT-ELEMENT>";

							//creating temp document in order to parse the text data present in entryString
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setIgnoringElementContentWhitespace( true );
							factory.setValidating( false );
							factory.setNamespaceAware( true );
							DocumentBuilder builder = factory.newDocumentBuilder();

							Document tmpDocument = builder.parse( new InputSource( new StringReader( entryString ) ) );

							// The children include the text nodes made from the line separators,
							// and those are copied as well.
							NodeList nodeList = tmpDocument.getDocumentElement().getChildNodes();

							for( int i = 0, length = nodeList.getLength(); i < length ; ++i ) {

								updateFile = true;
								Node node = nodeList.item( i );
								// The node belongs to tmpDocument, so it is deep-imported before
								// appending, and it always goes under the target's document
								// element, whatever path the expression named.
								Node newNode = xmlDoc.importNode( node, true );
								xmlDoc.getDocumentElement().appendChild( newNode );
							}
						}
					}
				}

				if (updateFile) {
					AddXmlNodes.writeXML(xmlDoc, xmlFileStr);
				}
			}

		} catch ( Exception e ) {
			Util.processException( getServices(), this, e, "err" );
		}

		super.install( support );
	}

	public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException {
		// Runs the base replace first, then install, which adds only the nodes that are still
		// missing.
		super.replace( oldAction, support );
		this.install( support);
	}

	public void uninstall( ProductActionSupport support ) throws ProductException {
		// Appended nodes are not removed; only the base uninstall runs.
		super.uninstall( support );
	}

	/**
	 * Normalizes the document, then serializes it as UTF-8, carrying over the doctype's public and
	 * system ids when a doctype exists. Transformer errors are printed and not thrown; only
	 * FileNotFoundException from opening the output stream reaches the caller.
	 */
	public static void writeXML( Document xmlDoc, String fileName ) throws java.io.FileNotFoundException {

		Transformer serializer = null;
		xmlDoc.normalize();

		try {

			if ( serializer == null ) {

				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				serializer = transformerFactory.newTransformer();

				serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );

				if( xmlDoc.getDoctype() != null ) {

					String systemId  = xmlDoc.getDoctype().getPublicId();
					String systemValue  = xmlDoc.getDoctype().getSystemId();
					serializer.setOutputProperty( OutputKeys.DOCTYPE_PUBLIC, systemId );
					serializer.setOutputProperty( OutputKeys.DOCTYPE_SYSTEM, systemValue );
				}
			}

			serializer.transform( new DOMSource( xmlDoc ), new StreamResult( new java.io.FileOutputStream( fileName ) ) );

		} catch ( TransformerConfigurationException e) {

			e.printStackTrace();

		} catch ( TransformerException e ) {

			e.printStackTrace();
		}
	}

	public String[] getNodesToBeAdded() {
		return nodesToBeAdded;
	}

	public void setNodesToBeAdded( String[] nodesToBeAdded ) {
		this.nodesToBeAdded = nodesToBeAdded;
	}

	public String getXmlFilePath() {
		return xmlFilePath;
	}

	public void setXmlFilePath( String xmlFilePath ) {
		this.xmlFilePath = xmlFilePath;
	}

	public String[] getNodesValue() {
		return nodesValue;
	}

	public void setNodesValue( String[] nodesValue ) {
		this.nodesValue = nodesValue;
	}
}
