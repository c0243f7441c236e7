package com.soldetix.ice.util;

import com.soldetix.ice.core.ICESession;
import com.soldetix.ice.util.cache.ObjectCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class ICEXslUtil {

	private final static ObjectCache<CacheEntry> cachedStyleSheets;
	static {
		// The one-hour default applies only if reading the session interval fails for any reason,
		// including class-loading errors.
		long cacheExpirationTime = 60 * 60 * 1000; // one hour
		try {
			// Cached templates expire after twice the session inactivity interval.
			cacheExpirationTime = ICESession.getMaxInactiveInterval()*2L;
		} catch (Throwable t) {
			// keep the default expiration time
		}
		cachedStyleSheets = new ObjectCache<CacheEntry>(cacheExpirationTime, true);		
	};
	
	/**
	 * Warnings and recoverable errors are swallowed so the transform continues; fatal errors are
	 * rethrown and surface to callers as SAXException.
	 */
	static class ICEXslErrorListener implements ErrorListener {

		/* (non-Javadoc)
		 * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
		 */
		public void error(TransformerException exception)
				throws TransformerException {
			// we don't have a logger to use here, so the error is ignored
		}

		/* (non-Javadoc)
		 * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException)
		 */
		public void fatalError(TransformerException exception)
				throws TransformerException {
			throw exception;
		}

		/* (non-Javadoc)
		 * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
		 */
		public void warning(TransformerException exception)
				throws TransformerException {
			// we don't have a logger to use here, so the warning is ignored
		}
		
	}
	
	//do not allow creation of instances using this constructor
	private ICEXslUtil() {
	}

	/**
	 * Renders the XML document read from <code>xmlInputSource</code>.
	 * @param xmlInputSource the source containing valid XML.
	 * @param preparedStyleSheet the compiled XSL style sheet.
	 * @param parameters - hash containing the parameters that needs to be set for the transformer
	 * @return <code>Writer</code> containing the rendered file
	 * @throws SAXException thrown when found a parsing error in the XML file.
	 */
	public static Writer renderXmlDocument(Source xmlInputSource, Templates preparedStyleSheet, Hashtable parameters) throws SAXException {

		// The returned Writer is always a StringWriter; the String overload below relies on that
		// cast.
		Writer out = new StringWriter();
		Result result = new StreamResult(out);
		Transformer transformer = null;
		try {
			transformer = preparedStyleSheet.newTransformer();
			transformer.setErrorListener(new ICEXslErrorListener());
		} catch (TransformerConfigurationException e2) {
			throw new SAXException("Style sheet error: " + e2.getMessage());
		}
		
		//set parameters if they were recieved
		if (parameters != null) {
			// Keys and values are passed to the transformer as their toString() forms.
			Set keys = parameters.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = parameters.get(key).toString();
				transformer.setParameter(key, value);
			}
		}

		try {
			transformer.transform(xmlInputSource, result);
		} catch (TransformerException e) {
			throw new SAXException("Style sheet error: " + e.getMessage());
		}

		return out;
	}
	
	public static Writer renderXmlDocument(Source xmlInputSource, Source xslInputSource, Hashtable parameters) throws SAXException {

		Writer out = new StringWriter();

		//compile the style sheet
		Templates preparedStyleSheet = null;
		// This overload compiles the style sheet on every call and never touches the cache.
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			 preparedStyleSheet = factory.newTemplates(xslInputSource);
			 transformer = preparedStyleSheet.newTransformer();
			 transformer.setErrorListener(new ICEXslErrorListener());
		} catch (TransformerConfigurationException e2) {
			throw new SAXException("Style sheet error: " + e2.getMessage());
		}
		
		Result result = new StreamResult(out);
		
		//set parameters if they were recieved
		if (parameters != null) {
			Set keys = parameters.keySet();
			Iterator iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = parameters.get(key).toString();
				transformer.setParameter(key, value);
			}
		}

		try {
			transformer.transform(xmlInputSource, result);
		} catch (TransformerException e) {
			throw new SAXException("Style sheet error: " + e.getMessage());
		}

		return out;
	}
	
	/**
	 * Renders the XML document read from <code>xmlInputStream</code>.
	 * @param xmlInputStream the stream containing valid XML, read as UTF-8.
	 * @param styleSheetName the name of the input file containing XSL.
	 * @param parameters - hash containing the parameters that needs to be set for the transformer
	 * @return <code>Writer</code> containing the rendered file
	 * @throws FileNotFoundException thrown when the style sheet cannot be found.
	 * @throws SAXException thrown when found a parsing error in the XML file.
	 */
	public static Writer renderXmlDocument(InputStream xmlInputStream, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {	

		//read the XML document
		InputStreamReader reader = null;
		try {
			// Falls back to the platform default charset if UTF-8 is reported unsupported.
			reader = new InputStreamReader(xmlInputStream, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			reader = new InputStreamReader(xmlInputStream);
		}
		
		return renderXmlDocument(reader, styleSheetName, parameters);
	}
	
	public static Writer renderXmlDocument(Reader xmlReader, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {	
		return renderXmlDocument(xmlReader, styleSheetName, parameters, ICEXslUtil.class.getClassLoader());
	}
	
	public static Writer renderXmlDocument(Reader xmlReader, String styleSheetName, Hashtable parameters, ClassLoader classLoader) throws FileNotFoundException, SAXException {	
		// The class loader's hash code is part of the key, so the same name resolved through
		// different loaders gets separate cache entries, e.g. "a.xsl-12345".
		String key = styleSheetName;
		if (classLoader != null) {
			key += "-" + Integer.toString(classLoader.hashCode());
		}
		CacheEntry cacheEntry = cachedStyleSheets.getObject(key);
		
		// A -1 in the entry (not file-backed) is treated as 0 for the comparison below.
		long lastModified = 0;
		if (cacheEntry != null) {
			if (cacheEntry.getLastModified() != -1) {
				lastModified = cacheEntry.getLastModified();
			}
		}
		
		long size = 0;
		if (cacheEntry != null) { 
			if (cacheEntry.getSize() != -1) {
				size = cacheEntry.getSize();
			}
		}
		
		// A cached file-backed entry counts as modified when the file no longer exists, which
		// forces a reload from the class loader. A cached class-path entry counts as unmodified
		// unless a file with that name now exists.
		boolean modified = false;
		if (cacheEntry != null) modified = cacheEntry.isFile();
		File styleSheetFile = new File(styleSheetName);
		if (styleSheetFile.exists()) {
			// Any change in timestamp or length triggers recompilation, e.g. the same size but a
			// newer lastModified.
			modified = ((styleSheetFile.lastModified() != lastModified) || (styleSheetFile.length() != size));
		}
		
		if ((cacheEntry != null) && (!modified)) {
			Source xmlInputSource = new StreamSource(xmlReader);
			return renderXmlDocument(xmlInputSource, cacheEntry.getTemplate(), parameters);
		} else {
			
			InputStream xslStream = null;
			Source xslInputSource = null;
			try {
				//read the XSL document
				try{
					// Lookup order: the file system path first, then the class loader with the
					// full name (with and without a leading "/"), then the bare file name the same
					// two ways.
					xslStream = new BufferedInputStream(new FileInputStream(styleSheetName));
				} catch (FileNotFoundException e) {
					// try to load the stylesheet from the given class loader
					xslStream = classLoader.getResourceAsStream("/" + styleSheetName);
					if (xslStream == null){
						xslStream = classLoader.getResourceAsStream(styleSheetName);
					}
					if (xslStream == null) {
						String shortStyleSheetName = new File(styleSheetName).getName();
						xslStream = classLoader.getResourceAsStream("/" + shortStyleSheetName);
						if (xslStream == null) {
							xslStream = classLoader.getResourceAsStream(shortStyleSheetName);
						}
					}
					if (xslStream == null) {
						throw new FileNotFoundException(styleSheetName + " (The system cannot find the resource specified)");
					}
				}
				xslInputSource = new StreamSource(xslStream);
				Source xmlInputSource = new StreamSource(xmlReader);

				//compile the style sheet into Templates that are cached for reuse
				Templates preparedStyleSheet = null;
				TransformerFactory factory = TransformerFactory.newInstance();
				try {
					preparedStyleSheet = factory.newTemplates(xslInputSource);
				} catch (TransformerConfigurationException e2) {
					throw new SAXException("Style sheet error: " + e2.getMessage());
				}
				
				// File-backed entries store the file's length and time for change detection.
				// Class-path entries store the time they were added instead.
				if (cacheEntry == null) {
					if (styleSheetFile.exists()) {
						cacheEntry = new CacheEntry(preparedStyleSheet, styleSheetFile.length(), styleSheetFile.lastModified());
					} else {
						cacheEntry = new CacheEntry(preparedStyleSheet);
					}
					cachedStyleSheets.addObject(key, cacheEntry);
				} else {
					if (styleSheetFile.exists()) {
						// The existing entry is updated in place, so it stays under the same key
						// without being added again.
						cacheEntry.update(preparedStyleSheet, styleSheetFile.length(), styleSheetFile.lastModified());						
					} else {
						cacheEntry.update(preparedStyleSheet);
					}
				}
				
				return renderXmlDocument(xmlInputSource, preparedStyleSheet, parameters);
			} catch (FileNotFoundException e) {
				// Rewraps the not-found error with the same "Style sheet error" prefix used for
				// compile errors.
				throw new FileNotFoundException("Style sheet error: " + e.getMessage());
			} finally {
				// The XSL stream is closed only after the template was compiled and the document
				// rendered.
				if (xslStream != null) {
					try {
						xslStream.close();
					} catch (IOException e) {
						// ignore this exception
					}
				}
			}
		}
	
	}

	/**
	 * Renders <code>xmlDocumentString</code> which is a valid XML document.
	 * 
	 * @param xmlDocumentString the XML document that will be rendered
	 * @param styleSheetName the name of the file containing the XSLT code
	 * @param parameters -  a HashTable containing the parameters that needs to be set for the transformer
	 * @return String result of the rendered XML document
	 * @throws FileNotFoundException
	 * @throws SAXException 
	 */
	public static String renderXmlDocument(String xmlDocumentString, String styleSheetName, Hashtable parameters) throws FileNotFoundException, SAXException {	
		StringReader stringReader = new StringReader(xmlDocumentString);
		// The cast holds because every Reader-based overload returns the StringWriter created in
		// the Templates overload.
		StringWriter stringWriter = (StringWriter)renderXmlDocument(stringReader, styleSheetName, parameters);
		return stringWriter.toString();
	}
	
	private static class CacheEntry {
		private Templates template = null;
		/**
		 * A size of -1 marks an entry loaded through the class loader rather than from a file;
		 * isFile() depends on this.
		 */
		private long size = -1;
		private long lastModified = -1;
		/**
		 * Set only for class-path entries; file-backed entries keep -1.
		 */
		private long addedTimeStamp = -1;
		
		public CacheEntry(Templates preparedStyleSheet, long size, long lastModified) {
			this.template = preparedStyleSheet;
			this.size = size;
			this.lastModified = lastModified;
			this.addedTimeStamp = -1;
		}

		public CacheEntry(Templates preparedStylesheet) {
			this.template = preparedStylesheet;
			this.size = -1;
			this.lastModified = -1;
			this.addedTimeStamp = System.currentTimeMillis();
		}
		
		public boolean isFile() {
			if (size != -1) return true;
			return false;
		}

		public Templates getTemplate() {
			return template;
		}

		public long getSize() {
			return size;
		}

		public long getLastModified() {
			return lastModified;
		}

		public long getAddedTimeStamp() {
			return addedTimeStamp;
		}
		
		public void update(Templates preparedStylesheet) {
			this.template = preparedStylesheet;
			this.addedTimeStamp = System.currentTimeMillis();
			this.size = -1;
			this.lastModified = -1;
		}
		
		public void update(Templates preparedStylesheet, long size,
				long lastModified) {
			this.template = preparedStylesheet;
			this.size = size;
			this.lastModified = lastModified;
			this.addedTimeStamp = -1;
		}		
		
	}

	// getCacheSize() - number of entries that are still valid
	public static int getCacheSize() {
		// Delegates to the cache; the comments on these three methods give their meaning.
		return cachedStyleSheets.size();
	}
	
	// getFullCacheSize() - number of entries that are still valid plus invalid (stale) entries
	public static int getFullCacheSize() {
		return cachedStyleSheets.size(true);
	}
	
	// clearCache() - removes "stale" entries
	public static void clearCache() {
		cachedStyleSheets.cleanUp();
	}
	
}
