// Stand-in for com.ibm.xml.parser.Parser of IBM XML for Java 1.x ("TX" API, not on any registry):
// reads a DTD or a document through the JDK's JAXP parsers, reporting problems to an ErrorListener.
package com.ibm.xml.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class Parser {
	private final String name;
	private final ErrorListener listener;

	/** name is the file (or resource) name of what is read; it locates relative references and names it in error reports. */
	public Parser(String name, ErrorListener listener, Object unused) {
		this.name = name;
		this.listener = listener;
	}

	private String systemId() {
		File f = new File(name);
		return f.isAbsolute() || f.exists() ? f.getAbsoluteFile().toURI().toString() : name;
	}

	private class Errors implements ErrorHandler {
		private void report(String key, SAXParseException e) {
			if(listener != null)
				listener.error(e.getSystemId() != null ? e.getSystemId() : name, e.getLineNumber(), e.getColumnNumber(), key, e.getMessage());
		}

		public void warning(SAXParseException e) {
			report("warning", e);
		}

		public void error(SAXParseException e) {
			report("error", e);
		}

		public void fatalError(SAXParseException e) throws SAXException {
			report("fatalError", e);
			throw e;
		}
	}

	private IOException failure(Exception e) {
		if(!(e instanceof SAXParseException) && listener != null)
			listener.error(name, 0, 0, new Exception(e.getMessage()), e.getMessage());
		return new IOException("Cannot read " + name + ": " + e.getMessage(), e);
	}

	/** Reads an external DTD (declarations only) from in. */
	public DTD readDTDStream(final InputStream in) throws IOException {
		final DTD dtd = new DTD();
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(false);
			f.setValidating(false);
			XMLReader r = f.newSAXParser().getXMLReader();
			DefaultHandler2 h = new DefaultHandler2() {
				public void elementDecl(String element, String model) {
					dtd.addElementDecl(element, model);
				}

				public InputSource resolveEntity(String n, String publicId, String baseURI, String systemId) {
					if("urn:x-dtd:stream".equals(systemId)) {
						InputSource s = new InputSource(in);
						s.setSystemId(systemId());
						return s;
					}
					return null;
				}
			};
			r.setProperty("http://xml.org/sax/properties/declaration-handler", h);
			r.setEntityResolver(h);
			r.setErrorHandler(new Errors());
			r.parse(new InputSource(new StringReader("<!DOCTYPE dtd-root SYSTEM \"urn:x-dtd:stream\"><dtd-root/>")));
		} catch(Exception e) {
			throw failure(e);
		}
		return dtd;
	}

	/** Reads a whole document from in. */
	public TXDocument readStream(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new Errors());
			return new TXDocument(b.parse(in, systemId()));
		} catch(SAXException | ParserConfigurationException e) {
			throw failure(e);
		}
	}
}
