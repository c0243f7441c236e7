package com.soldetix.muse.factory.infobase.util.data;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds all hits in one DOM tree rooted at RESULT-SET. Its "count" attribute is the number of
 * hits, and getCount() depends on it.
 */
public class InfoBaseXmlResultSet implements InfoBaseResultSet
{
    private Document resultSet = ICEXmlUtil.createXmlDocument();
    /**
     * Stays null until an ERROR entry is found or setErrors is called.
     */
    private Vector errors;

    public InfoBaseXmlResultSet( Document xmlDocument )
        throws MuseInfoBaseException
    {
        Element newRootElement = resultSet.createElement( "RESULT-SET" );
        resultSet.appendChild( newRootElement );

        Element rootElement = xmlDocument.getDocumentElement();
        int resultCount = 0;
        // A single TDR or THR root is treated as one hit and copied under a new RESULT element at
        // position 0.
        if (
            ( rootElement.getNodeName().compareTo( "TDR" ) == 0 ) ||
            ( rootElement.getNodeName().compareTo( "THR" ) == 0 )
           )
        {
            // RESULT detected as root node
            // then a valid RESULT-SET is built
            // and the results are added as nodes
            ++resultCount;
            buildResult( resultSet, rootElement, 0 );
        }
        else
        {
            // check if a RESULT-SET tag is found into root
            Element resultSetElement = ICEXmlUtil.getElementByTagName( rootElement, "RESULT-SET", 0 );

            // An embedded RESULT-SET replaces the whole document by a reparse. That discards
            // newRootElement, so the count set at the end writes to a detached node. The count
            // then comes from the input's own attribute; if that attribute is absent, it is set
            // from the number of RESULT elements.
            if ( resultSetElement != null )
            {
                // Get the result as xml string and create a new one.
                // The valid RESULT-SET document is used for the results parsing
                try
                {
                    String resultSetString = ICEXmlUtil.nodeToString( resultSetElement );
                    resultSet = ICEXmlUtil.createXmlDocument( resultSetString, false );
                    Element parsedRoot = resultSet.getDocumentElement();
                    if ( !parsedRoot.hasAttribute( "count" ) )
                    {
                        setCount( parsedRoot.getElementsByTagName( "RESULT" ).getLength() );
                    }
                }
                catch ( IOException e )
                {
                    throw new MuseInfoBaseException( e.getMessage() );
                }
                catch ( SAXException e )
                {
                    throw new MuseInfoBaseException( e.getMessage() );
                }
            }
            else
            {
                // root node is an generic one so we search for RESULT tags

                // Search for RESULT sections
                NodeList resultList = rootElement.getElementsByTagName( "RESULT" );
                int length = resultList.getLength();
                for ( int i = 0; i < length; ++i )
                {
                    // getElementsByTagName also finds nested RESULT elements, and each one is
                    // handled as a separate hit.
                    Element resultElement = ( Element )resultList.item( i );
                    // Check for error returns
                    String errorValue = ICEXmlUtil.getChildValue( resultElement, "ERROR" );
                    // A RESULT whose ERROR child has a value is reported as an error, not as a
                    // hit.
                    if( (errorValue != null) && ( errorValue.length() > 0 ) )
                    {
                        if( errors == null )
                        {
                            errors = new Vector();
                        }
                        errors.add( errorValue );
                    }
                    else
                    {
                        // The position given is the index among all RESULT elements, errors
                        // included, so positions can have gaps.
                        ++resultCount;

                        // add results into the RESULT-SET
                        buildResult( resultSet, resultElement, i );
                    }
                }
            }
        }
        // set attributes
        newRootElement.setAttribute( "count", String.valueOf( resultCount ) );
    }

    public InfoBaseXmlResultSet()
    {
        Element root = resultSet.createElement( "RESULT-SET" );
        resultSet.appendChild( root );
        // Initialized so that getCount() can parse it before any append.
        root.setAttribute( "count","0" );
    }

    /**
     * Returns the first result into the list of results
     * <br><br>
     * @return InfoBaseResult - the search result
     * @throws MuseInfoBaseException - if the search result can't be created
     *
     */
    public InfoBaseResult getFirstResult()
        throws MuseInfoBaseException
    {
        return getResult( 0 );
    }

    /**
     * Returns the nth result into the list of results
     * <br><br>
     * @param index - the hit position
     * @return InfoBaseResult - the hit
     * @throws MuseInfoBaseException - if the search result can't be created
     *
     */
    public InfoBaseResult getResult( int index )
        throws MuseInfoBaseException
    {
        Element root = resultSet.getDocumentElement();
        // Index is zero-based over RESULT elements. Out of range returns null rather than
        // throwing.
        Element resultElement = ICEXmlUtil.getElementByTagName( root, "RESULT", index );

        if( resultElement == null )
        {
            return null;
        }

        // A null document makes buildResult create a fresh one, so the returned result is a
        // detached copy and edits to it do not change the set.
        Document xmlDoc = null;
        // create result for xml document
        xmlDoc = buildResult( xmlDoc, resultElement, 0 );

        return new InfoBaseXmlResult( xmlDoc );
    }

    /**
     * Returns the last result into the list of results
     * <br><br>
     * @return InfoBaseResult - the last hit
     * @throws MuseInfoBaseException - if the query produce 0 hits
     *
     */
    public InfoBaseResult getLastResult()
        throws MuseInfoBaseException
    {
        int count = this.getCount();
        // results are indexed from 0
        return count > 0 ? getResult( count - 1 ) : null;
    }

    /**
     * Append a result in this list
     * <br><br>
     * @param result - the DOM structure to be appended
     */
    public void appendResult( InfoBaseXmlResult result )
    {
        int count = getCount();
        // The result's own position is set to count+1, but buildResult stamps the copy in the set
        // with count. The two numbers differ by one.
        result.setPosition( count+1 );

        Document xml = result.getXmlDocument();
        buildResult( resultSet, xml.getDocumentElement(), count );

        // The count must be updated after the copy, because getCount() read the old value above.
        setCount( count+1 );
    }


    private void setCount ( int count )
    {
        Element root = resultSet.getDocumentElement();
        root.setAttribute( "count",String.valueOf( count ) );
    }

    /**
     * Return the count of results
     *
     * <br>
     * @return the count of results
     */
    public int getCount()
    {
        Element root = resultSet.getDocumentElement();
        String countString = root.getAttribute( "count" );
        return Integer.parseInt( countString );
    }



    public void setErrors( Vector errors )
    {
        this.errors = errors;
    }

    /**
     * Return errors that result from this search
     *
     * <br>
     * @return the errors list
     */
    public Vector getErrors()
    {
        return errors;
    }

    /**
     * With a null document, the RESULT element becomes the document root. Otherwise it is appended
     * under the existing root. Only element children are deep-copied, so text, comments and the
     * source's attributes are dropped.
     */
    private Document buildResult( Document xmlDoc, Element resultElement, int position )
    {
        Element rootElement = null;
        if( xmlDoc == null )
        {
            xmlDoc = ICEXmlUtil.createXmlDocument();
        }
        else
        {
            rootElement = xmlDoc.getDocumentElement();
        }

        NodeList resultChildList = resultElement.getChildNodes();
        // create result node
        Element newResultElement = xmlDoc.createElement( "RESULT" );

        // Overwrites any position carried by the source element.
        newResultElement.setAttribute( "position", String.valueOf(position) );

        if( rootElement == null )
        {
            xmlDoc.appendChild( newResultElement );
        }
        else
        {
            rootElement.appendChild( newResultElement );
        }

        int length = resultChildList.getLength();
        for ( int j = 0; j < length; ++j )
        {
            Node resultChildNode = resultChildList.item( j );
            if( resultChildNode.getNodeType() == Node.ELEMENT_NODE )
            {
                Node newNode = xmlDoc.importNode( resultChildNode, true );
                newResultElement.appendChild( newNode );
            }
        }
        return xmlDoc;
    }

    public Document getXmlDocument()
    {
        return resultSet;
    }

    public String toXMLString()
    {
        if ( resultSet == null )
        {
            return null;
        }

        return ICEXmlUtil.documentToString( resultSet, false );
    }

    /**
     * Parses a sample with an embedded RESULT-SET, reads the first hit and splits the
     * space-separated ID lists.
     */
    public static void main( String[] args )
    {

        try
        {
            String strResultSet =
                  "<RESULT-SET count=\"1\" hits=\"1\">\r\n" +
                  "    <RESULT position=\"1\">\r\n" +
                  "        <ID>\r\n" +
                  "            <SAR>ABCCLIO</SAR>\r\n" +
                  "            <DAR>america_history_amp_life</DAR>\r\n" +
                  "            <TAR>abc-clio_com_http_html</TAR>\r\n" +
                  "            <HAR>abc-clio_com</HAR>\r\n" +
                  "            <CARs>ABCCLIO</CARs>\r\n" +
                  "            <AARs>ABCCLIOAuthenticatorB ProxyAuthenticator UPennAuthenticator EZProxyAuthenticatorB NYPLAuthenticator IIIAuthenticatorC ABCCLIOAuthenticatorC ABCCLIOAuthenticatorE ABCCLIOAuthenticator MicromediaAuthenticator EZProxyAuthenticator WebCheckAuthenticator MicromediaAuthenticatorB IIIAuthenticator WebauthAuthenticator UPennAuthenticatorB IIIAuthenticatorB IIIAuthenticatorD</AARs>\r\n" +
                  "        </ID>\r\n" +
                  "        <MODIFICATIONS>\r\n" +
                  "            <SAR>39</SAR>\r\n" +
                  "            <AHR_SAR>4</AHR_SAR>\r\n" +
                  "            <DAR>5</DAR>\r\n" +
                  "            <TAR>5</TAR>\r\n" +
                  "            <HAR>2</HAR>\r\n" +
                  "            <AHR_HAR>4</AHR_HAR>\r\n" +
                  "            <CAR>6</CAR>\r\n" +
                  "            <AHR_CAR>4</AHR_CAR>\r\n" +
                  "            <AAR>126</AAR>\r\n" +
                  "            <AHR_AAR>72</AHR_AAR>\r\n" +
                  "        </MODIFICATIONS>\r\n" +
                  "    </RESULT>\r\n" +
                  "</RESULT-SET>";

            Document xmlDoc = ICEXmlUtil.createXmlDocument( new InputSource ( new StringReader( strResultSet ) ), false );
            InfoBaseXmlResultSet ibXmlResultSet = new InfoBaseXmlResultSet( xmlDoc );

            InfoBaseXmlResult ibResult = ( InfoBaseXmlResult)ibXmlResultSet.getFirstResult();
            System.out.println( ibResult.toXMLString() );

            System.out.println( ibResult.getField( "ID/SAR" ) );
            System.out.println( ibResult.getField( "ID/DAR" ) );
            System.out.println( ibResult.getField( "ID/TAR" ) );
            System.out.println( ibResult.getField( "ID/HAR" ) );

            // Each call to getField re-queries the document. A missing field gives an empty array.
            String[] carIDs = ibResult.getField( "ID/CARs" ) != null ? ibResult.getField( "ID/CARs" ).split( " " ) : new String[0];
            String[] aarIDs = ibResult.getField( "ID/AARs" ) != null ? ibResult.getField( "ID/AARs" ).split( " " ) : new String[0];

            for( int i=0; i<carIDs.length; i++ )
            {
                System.out.println( "carID[ " + i + " ] = " + carIDs[i] );
            }

            for( int i=0; i<aarIDs.length; i++ )
            {
                System.out.println( "aarID[ " + i + " ] = " + aarIDs[i] );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
