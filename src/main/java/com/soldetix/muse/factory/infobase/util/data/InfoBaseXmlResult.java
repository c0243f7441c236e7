package com.soldetix.muse.factory.infobase.util.data;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Result backed by a DOM document. Each field is a child element of the root, and the hit position
 * is kept in the root's "position" attribute.
 */
public class InfoBaseXmlResult implements InfoBaseResult
{
    private Document result = null;

    public InfoBaseXmlResult( Document xmlDocument )
    {
        // Uses the caller's document directly and may add an attribute to it. A document with no
        // root element throws NullPointerException.
        result = xmlDocument;

        Element root = result.getDocumentElement();
        // position attribute should be present on RESULT node
        String positionString = ICEXmlUtil.getAttributeValue( result, root.getNodeName(), "position" );
        if( positionString == null )
        {
            // Ensures getPosition() has a value to parse. Imported documents default to 1, while
            // new empty results start at 0.
            root.setAttribute( "position", "1" );
        }
    }

    public InfoBaseXmlResult()
    {
        result = ICEXmlUtil.createXmlDocument();

        Element root = result.createElement("RESULT");
        result.appendChild( root );

        // add position as parameter
        root.setAttribute( "position", "0" );
    }

    /**
     * Add a field to this result
     * <br><br>
     * @param fieldName - the field name
     * @param fieldValue - the field value
     */
    public void addField( String fieldName, String fieldValue )
    {
        if ( fieldName == null )
        {
            return;
        }

        // Cleaned before insertion because DOM text containing these characters cannot be written
        // out as well-formed XML.
        fieldValue = toUTF8( fieldValue );

        // The field name becomes the element tag, so it must be a legal XML name or createElement
        // throws.
        Element field = result.createElement( fieldName );

        // create the tag value if exist
        if ( fieldName != null && fieldValue != null && fieldValue.length() > 0 )
        {
            // Null or empty values give an empty element, so the field exists but has no text.
            Text fieldText = result.createTextNode( fieldValue );
            field.appendChild( fieldText );
        }

        Element root = result.getDocumentElement();
        root.appendChild( field );
    }

    /**
     * Return the value for a given field
     * <br><br>
     * @param fieldName - the field name
     *
     * <br>
     * @return String - the value for this field
     * It can contain a simple xml document, string format of: <SAR> . . . </SAR>
     */
    public String getField( String fieldName )
    {
        if ( fieldName == null )
        {
            return null;
        }

        // The name is passed to ICEXmlUtil as a path, so nested fields such as "NAME/ID" are
        // addressed with slashes.
        return ICEXmlUtil.getSpecificTagValue( result, fieldName );
    }

    /**
     * Return more values for a given field.
     * The field must be included into the result document. Otherwise null is returned.
     * <br><br>
     * @param fieldName - the name of field
     * @return String[] - the field values
     */
    public String[] getFields( String fieldName )
    {
        if ( fieldName == null )
        {
            return null;
        }

        return ICEXmlUtil.getSpecificTagValues( result, fieldName );
    }

    /**
     * Removes a field from this result
     * <br><br>
     * @param fieldName - the field name
     */
    public void removeField( String fieldName )
    {
        if ( fieldName == null )
        {
            return;
        }
        Element root = result.getDocumentElement();
        Element section = ICEXmlUtil.goToSection( fieldName, root );
        // goToSection is searched from the root, while removeChild needs a direct child. A nested
        // or missing section may make this throw.
        root.removeChild ( section );
    }

    /**
     * Sets the hit position of the current result
     * <br><br>
     * @param position - the hit position
     */
    public void setPosition( int position )
    {
        Element root = result.getDocumentElement();
        String positionString = Integer.toString( position );

        // add position as parameter
        root.setAttribute( "position", positionString );
    }

    /**
     * Return the hit position of the current result
     * <br>
     * @return int - the hit position of the current result
     */
    public int getPosition()
    {
        Element root = result.getDocumentElement();
        String hitString = root.getAttribute( "position" );
        // Throws NumberFormatException if the attribute is missing or not numeric.
        return Integer.parseInt( hitString );
    }

    public Document getXmlDocument()
    {
        return result;
    }

    public String toXMLString()
    {
        if ( result == null )
        {
            return null;
        }

        return ICEXmlUtil.documentToString( result, false );
    }


    /**
     * Replaces all character inappropriate for a UTF-8 string witn space
     * <br><br>
     * @param value - the string to be transformed
     *
     * <br>
     * @return the cleaned value of string
     */
    private String toUTF8( String value )
    {

        if ( value == null )
        {
            return null;
        }

        char[] chars = value.toCharArray();
        // Works on UTF-16 units, keeping valid surrogate pairs. Each replaced unit becomes a single
        // space, so the length never changes.
        for ( int i = 0; i < chars.length; i++ )
        {
            if ( Character.isHighSurrogate( chars[i] ) && ( chars[i] != 0xd82d ) && ( chars[i] != 0xd82e ) &&
                 ( i + 1 < chars.length ) && Character.isLowSurrogate( chars[i + 1] ) )
            {
                i++;
                continue;
            }
            // skip characters who can't be used in UTF8 strings
            if (  ( ( chars[i] < 0x20 ) && ( chars[i] != '\n' ) && ( chars[i] != '\t' ) ) ||
                (   chars[i] == 0xd82d  ) || ( chars[i] == 0xd82e ) ||
                (  (chars[i] >= 0xdc00) && (chars[i] <=  0xdfff) ) ||
                (  chars[i] == 0xfffe ) || ( chars[i] == 0xffff )
               )
            {
                chars[i] = ' ';
            }
        }

        return new String(chars);
    }


    /**
     * Parses an inline sample and prints fields, including the nested path "NAME/ID".
     */
    public static void main( String[] args)
    {

        String xml =
            "<RESULT>\r\n"  +
            "                 <NAME><ID>ABCCLIOAH</ID></NAME>\r\n" +
            "                 <OVERALL_STATUS>0</OVERALL_STATUS>\r\n" +
            "                 <PACKAGE_DATE/>\r\n" +
            "                 <PRIORITY>2</PRIORITY>\r\n" +
            "                 <DATABASE>American History</DATABASE>\r\n" +
            "                 <HOST>ABCCLIO</HOST>\r\n" +
            "                 <PROTOCOL>http_html</PROTOCOL>\r\n" +
            "         </RESULT>" ;

        try
        {
            Document xmlDoc = ICEXmlUtil.createXmlDocument( new InputSource ( new StringReader( xml ) ), false );

            InfoBaseXmlResult ibXmlResult = new InfoBaseXmlResult( xmlDoc );

            System.out.println("NAME: " + ibXmlResult.getField("NAME/ID" ) );
            System.out.println("OVERALL_STATUS: " + ibXmlResult.getField("OVERALL_STATUS" ) );
            System.out.println("PACKAGE_DATE: " + ibXmlResult.getField("PACKAGE_DATE" ) );
            System.out.println("PRIORITY: " + ibXmlResult.getField("PRIORITY" ) );
            System.out.println("DATABASE: " + ibXmlResult.getField("DATABASE" ) );
            System.out.println("HOST: " + ibXmlResult.getField("HOST" ) );
            System.out.println("PROTOCOL: " + ibXmlResult.getField("PROTOCOL" ) );

            System.out.println( ibXmlResult.toXMLString() );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
