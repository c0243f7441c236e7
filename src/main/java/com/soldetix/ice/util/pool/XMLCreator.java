package com.soldetix.ice.util.pool;

import com.soldetix.ice.util.ICEXmlEntityResolver;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wrapper class for easy use of DOM (Document Object Model). Used in the ObjectPool class for creating
 * a pool of XMLCreator
 */
public class XMLCreator
{
	public static final String SCHEMA_LANGUAGE_PROPERTY = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	public DocumentBuilderFactory factory = null;
	public DocumentBuilder builder = null;

	/**
	 * Create a new instance of this class without schemas. This is the same as
	 * <code>XMLCreator(false)</code>.
	 */
	public XMLCreator()
	{
		this(false);
	}

	/**
	 * Create a new instance of this class. Also it creates a new DocumentBuilderFactory and a DocumentBuilder
	 * @param doValidate Specifies if the created document builder factory should validate XML documents against schemas.
	 */
	public XMLCreator(boolean doValidate)
	{
		factory = createDocumentBuilderFactory(doValidate);
		builder = createDocumentBuilder(factory);
	}

	/**
	 * Builds a namespace-aware factory that ignores whitespace; when validating, it uses XML
	 * Schema instead of DTD validation.
	 */
	public static DocumentBuilderFactory createDocumentBuilderFactory(boolean doValidate)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Set parser features
		factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(doValidate);
		// The schema language attribute is set only for validating factories; setting it on others
		// is not needed.
		if (doValidate)
			factory.setAttribute(SCHEMA_LANGUAGE_PROPERTY,"http://www.w3.org/2001/XMLSchema");
		
        // We need namespace support in order to validate against a schema
        factory.setNamespaceAware(true);
		
		return factory;
	}

	/**
	 * Returns null for a null factory; each builder gets its own entity resolver and an error
	 * handler that matches the factory's validation setting.
	 */
	public static DocumentBuilder createDocumentBuilder(DocumentBuilderFactory factory)
	{
		if(factory == null)
			return null;

		DocumentBuilder builder = null;
    	ICEXmlEntityResolver entityResolver = new ICEXmlEntityResolver();
		try
		{
			// If the parser configuration fails, builder stays null and the next line throws a
			// NullPointerException.
			builder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
		}
		builder.setEntityResolver(entityResolver); 
		builder.setErrorHandler(new MyErrorHandler(factory.isValidating()));

		return builder;
	}

	/**
	 * When not validating, errors and fatal errors are swallowed, so parsing continues where
	 * possible; warnings are always ignored.
	 */
	static class MyErrorHandler implements ErrorHandler
 	{
		private boolean doValidate = false;
		public MyErrorHandler()
		{
			this(false);
		}
		public MyErrorHandler(boolean doValidate)
		{
			this.doValidate = doValidate;
		}
   		public void error(SAXParseException saxException) throws SAXException 
		{
			if(doValidate)
    			throw new SAXException(saxException);
		}

   		public void fatalError(SAXParseException saxException) throws SAXException 
		{
			if(doValidate)
    			throw new SAXException(saxException);
		}
   		public void warning(SAXParseException saxException) throws SAXException 
		{
		}
		}
	}
