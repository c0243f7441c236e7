/*
 * Reorders the comma-separated text of one XML element so its entries follow the order given by
 * another comma-separated element in the same file, then rewrites the file. install resolves the
 * install location, parses the file, takes the pattern list from the first node matched by
 * orderPatternFieldPath and the list to sort from the first node matched by unorderedFieldPath,
 * and rebuilds the second list in pattern order. writeXML serializes through one static
 * Transformer shared by all instances. replace simply reruns install, and any failure is reported
 * through Util.processException tagged with xmlPathAtInstall.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Order an xml field using another field as pattern.
 * Example:
 *    unorderedFieldPath = "ENABLED_FILTERS"
 *    orderPatternFieldPath = "SUPPORTED_FILTERS"
 *    xmlPathAtInstall = "/proxy/MuseProxy.xml"
 */
public class XmlFieldOrderValue extends ProductAction {

    /**
     * Concatenated to the install location with no separator inserted, as in
     * "/proxy/MuseProxy.xml".
     */
    private String xmlPathAtInstall="";	

    // the path for node to be ordered by the order pattern
    private String unorderedFieldPath = "";
    
    // the path for the node containing the ordered pattern
    private String orderPatternFieldPath = "";

   
    /**
     * Created on the first writeXML call and reused afterwards, so the UTF-8 encoding is set only
     * once.
     */
    public static Transformer serializer=null; //singleton Transformer
   
    
    public void build( ProductBuilderSupport support ){
       // Build time only registers archive content through XMLUtils.addImportsToArchive; no XML is
       // read here.
       XMLUtils.addImportsToArchive(this, support);
    }


    public void install( ProductActionSupport support ) throws ProductException{
    	try{
    		// Resolved by the installer at install time; the file path is this value followed by
    		// xmlPathAtInstall.
    		String museHome = resolveString( "$P(absoluteInstallLocation)" );
    		String xmlFile = museHome + xmlPathAtInstall;
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
    		factory.setIgnoringElementContentWhitespace( true );
    		factory.setValidating( false );
    		factory.setNamespaceAware( true );
    		DocumentBuilder builder = null;
    		try{
    			// A configuration failure leaves builder null, so the parse below throws and the
    			// outer catch reports it.
    			builder = factory.newDocumentBuilder( );
    		}catch( ParserConfigurationException pce ){
            }
            
    		InputStream fi = new FileInputStream( new File( xmlFile ) );
    		Document xmlDocument = builder.parse( fi );
    		fi.close( );
    		
    		Element root = xmlDocument.getDocumentElement( );
    		
    		List<String> supportedFilters = new ArrayList<String>();
    		
    		//read supported filter list from the order pattern field
			NodeIterator patternNodes = org.apache.xpath.XPathAPI.selectNodeIterator( root, orderPatternFieldPath );
			Node patternNode = null;
			// Only the first match is used; with no match supportedFilters stays empty, and any
			// non-empty enabled list is then rewritten as an empty string.
			if( ( patternNode = patternNodes.nextNode( ) ) != null ){
				// Reads the first child as the list text, so the pattern element needs text
				// content.
				String supportedFilterStr = patternNode.getFirstChild( ).getNodeValue( );
				// Splits on commas, trims each entry and drops blanks, so "A, B,,C" yields [A, B,
				// C].
				StringTokenizer strTok = new StringTokenizer( supportedFilterStr, "," );
				while( strTok.hasMoreTokens( ) ){
					String filter = strTok.nextToken( ).trim();
					if( !filter.isEmpty()) supportedFilters.add( filter );			
				}												
			}
			
			// read selected filters
			NodeIterator unorderedNodes = org.apache.xpath.XPathAPI.selectNodeIterator( root, unorderedFieldPath );
			Node unorderedNode = null;
			if( ( unorderedNode = unorderedNodes.nextNode( ) ) != null ){
                            // An element with no child reads as "", which leaves it untouched.
                            String filterStr = unorderedNode.getFirstChild( ) == null ? "" : unorderedNode.getFirstChild( ).getNodeValue( );
                            // An empty field is not rewritten, but the file is still written
                            // below.
                            if( !filterStr.isEmpty() ){
                                List<String> enabledFilters = new ArrayList<String>();
                                StringTokenizer strTok = new StringTokenizer( filterStr, "," );
                                while( strTok.hasMoreTokens( ) ){
                                    String filter = strTok.nextToken( ).trim();
                                    if( !filter.isEmpty())
                                        enabledFilters.add( filter );
                                }
                                
                                StringBuilder strBuild = new StringBuilder();
                                boolean firstFilter = true;
                                // Walks the pattern, not the enabled list, so the pattern sets the
                                // order and entries absent from the pattern are dropped: pattern
                                // "A, B, C" with enabled "C,A,X" gives "A, C".
                                for( String filter: supportedFilters ){
                                    // Matching is an exact, case-sensitive string comparison after
                                    // trimming.
                                    if( enabledFilters.contains( filter ) ){
                                        if( firstFilter ){
                                            strBuild.append( filter );
                                            firstFilter = false;
                                        }else{
                                            // Entries are joined with ", ", whatever separator the
                                            // original text used.
                                            strBuild.append( ", " ).append( filter );
                                        }
                                    }
                                }
                                
                                // Overwrites the same first child that the list was read from.
                                unorderedNode.getFirstChild( ).setNodeValue( strBuild.toString() );
                            }
			}
				
			// Runs whenever parsing succeeded, even if no node matched, so the file is always
			// reserialized.
			writeXML( xmlDocument, xmlFile );

    	}catch( Exception e ){
    		Util.processException( getServices( ), this, new Exception( "Failed at " + xmlPathAtInstall, e ), "err" );
    	}
    }

    
    /** 
     * @param xmlDoc 
     * @param fileName path of the xml
     * @throws java.io.FileNotFoundException 
     */                                           
    public static void writeXML( Document xmlDoc, String fileName ) throws java.io.FileNotFoundException{
		// Merges adjacent text nodes before serializing.
		xmlDoc.normalize( );
		try{
			if( serializer == null ){
				TransformerFactory transformerFactory = TransformerFactory.newInstance( );
				serializer = transformerFactory.newTransformer( );
				serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			}
			// A transform failure goes up to install, which reports it as an error.
			XMLUtils.transformToFile( serializer, new DOMSource( xmlDoc ), fileName );
		}catch( javax.xml.transform.TransformerConfigurationException e ){
			// Wrapped unchecked because the signature declares only FileNotFoundException.
			throw new RuntimeException( e );
		}catch( javax.xml.transform.TransformerException e ){
			throw new RuntimeException( e );
		}
	}
 
    /**
     * An upgrade reorders the newly installed file in the same way as a fresh install.
     */
    public void replace( ProductAction oldAction, ProductActionSupport support ) throws ProductException{
    	install(support);
    }

    /**
     * xml location (from the install directory). begins with '/'.
     */
    public String getXmlPathAtInstall() {
            return xmlPathAtInstall;
    }
    public void setXmlPathAtInstall( String xmlPathAtInstall ) {
            this.xmlPathAtInstall = xmlPathAtInstall;
    }

    public String getUnorderedFieldPath(){
        return unorderedFieldPath;
    }
    public void setUnorderedFieldPath( String unorderedFieldPath ){
        this.unorderedFieldPath = unorderedFieldPath;
    }

    public String getOrderPatternFieldPath(){
        return orderPatternFieldPath;
    }
    public void setOrderPatternFieldPath( String orderPatternFieldPath ){
        this.orderPatternFieldPath = orderPatternFieldPath;
    }
    

    /**
     * Manual run using the example settings from the class comment; the null support is never read
     * by install.
     */
    public static void main( String[] args ) throws Exception{
        XmlFieldOrderValue test = new XmlFieldOrderValue();
        test.xmlPathAtInstall = "/proxy/MuseProxy.xml";
        test.unorderedFieldPath = "ENABLED_FILTERS";
        test.orderPatternFieldPath ="SUPPORTED_FILTERS";
        test.install( null );
    }
}
