/*
 * Static helpers for string substitution and identifier cleaning, XSL rendering of files, strings
 * and ICELists through ICEXslUtil, file moves and deletes with retries, writing jar entries, UTC
 * time text, and reading configuration documents into Hashtables of SearchMap, Authenticator,
 * AuthenticatorGroup and Connector objects. doID passes its result to fixPunc, which runs
 * resolveEntities first. getConnectorsFromMapFile builds the authenticator and group tables from
 * the same document, resolves each connector's authenticator names against them, and derives a
 * tier score. Every message goes through one shared static logger, which stays silent until setLog
 * is called.
 */
package com.soldetix.muse.factory.infobase.util;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.data.ICEList;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseConfiguration;
import com.soldetix.muse.factory.infobase.util.data.Authenticator;
import com.soldetix.muse.factory.infobase.util.data.AuthenticatorGroup;
import com.soldetix.muse.factory.infobase.util.data.Connector;
import com.soldetix.muse.factory.infobase.util.data.SearchMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MuseInfoBaseUtil
{

	/**
	 * Tag passed as the source of every message written through log().
	 */
	private static final String CLASS_NAME = "[com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil]"; //$NON-NLS-1$
	
	/**
	 * Shared by every caller of this class; while it is null, messages are dropped.
	 */
	private static ICELog log = null;

	/**
	 * Number of extra attempts after the first one, so moveFile and deleteFile call delete or
	 * renameTo up to 11 times before giving up.
	 */
	private static final int RETRY_TO_DELETE_OR_MOVE  = 10;
 
	/**
	 * Installs the logger for all static and instance methods here; calls made before this are not
	 * logged.
	 */
	static public void setLog(ICELog _log) {
		
		log = _log;
		
	}
	
	
	/**
	 * Replaces only the first occurrence of template; note the argument order (source,
	 * replacement, template). Example: replace("a-b-c", "+", "-") gives "a+b-c". A null source
	 * gives null, and a null replacement, a null template or a template that is not found returns
	 * source unchanged.
	 */
	public static String replace(String source, String replaceWith, String template) {
		if(source == null) {
			return null;
		} 
		
		if(replaceWith == null || template == null) {
			return source;
		}

		int start = source.indexOf(template);
		if (start == -1)
			return source;

		int end = start + template.length();
		String temp = source.substring(0, start);
		temp += replaceWith + source.substring(end);
		return temp;
	}

	/**
	 * Opens the file and delegates to the stream overload; a missing file surfaces as
	 * FileNotFoundException from the FileInputStream constructor.
	 */
	public static String getXML(String xmlFileName) throws IOException {
		return getXML(new FileInputStream(xmlFileName));
	}

	/**
	 * Parses the stream into a DOM and serializes it back to text, so the result is a
	 * re-serialized copy of the input; any parse failure is rethrown as an IOException that
	 * carries only the original message.
	 */
	public static String getXML(InputStream xmlInputStream) throws IOException {
		Document doc = null;
		try {
		    doc = ICEXmlUtil.createXmlDocument(xmlInputStream, false);
	    } catch (Exception e) {
	        throw new IOException(e.getMessage());
        }
		return ICEXmlUtil.documentToString(doc, false);
	}

	/**
	 * Renders the XML file with the stylesheet and parameters and returns the writer's text. A
	 * missing file or a SAX error is logged and null is returned instead of an exception; for SAX
	 * errors the wrapped exception's message, when present, is logged in place of the outer one.
	 */
	public static String applyXSL(String xmlFileName, String xslFileName, Hashtable hashParam) {
		File xmlFile = new File(xmlFileName);
		try {
			InputStream xmlInputStream = new FileInputStream(xmlFile);
			Writer writer = ICEXslUtil.renderXmlDocument(xmlInputStream, xslFileName, hashParam);
			return writer.toString();

		}catch(FileNotFoundException e){
			log(ICELog.ERROR,"[applyXSL] Error: "+e.getMessage()); //$NON-NLS-1$
		}catch(SAXException e){
			log(ICELog.ERROR, "[applyXSL] Error: ["+xmlFile+"] and ["+xslFileName+"]: "+((e.getException()!=null)?e.getException().getMessage():e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return null;
		
	}

	
	/**
	 * Unlike its siblings this is an instance method: it serializes the list through toString and
	 * renders that text, and file, I/O and SAX failures are logged and yield null.
	 */
	public String applyXSL(ICEList list, String xslFileName, Hashtable hashParam) {
		log(ICELog.DEBUG, "Apply  stylesheets " + xslFileName + " to ICEList"); //$NON-NLS-1$ //$NON-NLS-2$
		String rez = null;

		try {
			Reader xmlReadStream = new StringReader(list.toString());
			Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName, hashParam);
			rez = writer.toString();
			xmlReadStream.close();
		}catch(FileNotFoundException e){
			log(ICELog.ERROR,e.getMessage() );
		}catch(IOException e){
			log(ICELog.ERROR, "Apply IOException:" + e.getMessage() );
		}catch(SAXException e){
			log(ICELog.ERROR, "SAXException :" + xslFileName );
		}
		return rez;
	}

	/**
	 * Renders an in-memory XML string with a stylesheet file. A null string is rejected up front
	 * with a logged error, and every failure also returns null.
	 */
	public static String applyXSLtoString(String xmlString, String xslFileName, Hashtable hashParam) {
		String rez = null;
		log(ICELog.DEBUG, "Apply stylesheets " + xslFileName + " to a String");  //$NON-NLS-1$ //$NON-NLS-2$

		if(xmlString == null) {
			log(ICELog.ERROR,"Cannot apply stylesheets to a null String"); //$NON-NLS-1$
			return null;
		}
		
		try {
			Reader xmlReadStream = new StringReader(xmlString);
			Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName, hashParam);
			rez = writer.toString();
			xmlReadStream.close();
		}catch(FileNotFoundException e){
			log(ICELog.ERROR,"[applyXSLtoString] FileNotFoundException: "+e.getMessage());   //$NON-NLS-1$
		}catch(IOException e){
			log(ICELog.ERROR, "[applyXSLtoString] Apply IOExcetion:" + e.getMessage() );   //$NON-NLS-1$
		}catch(SAXException e){
			log(ICELog.ERROR, "[applyXSLtoString] SAXException: [ "+xslFileName+ "]: "+((e.getException()!=null)?e.getException().getMessage():e.getMessage()));   //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rez;
	}
	
	/**
	 * Both the document and the stylesheet come from strings and are wrapped as StreamSources. On
	 * an I/O or SAX failure the error is logged, the full stylesheet and input are dumped at DEBUG
	 * level, and null is returned.
	 */
	public static String applyXSLStringToString(String xmlString, String xslString, Hashtable hashParam) {
		String rez = null;
		
		if(xmlString == null) {
			log(ICELog.ERROR,"Cannot apply stylesheets to a null String"); //$NON-NLS-1$
			return null;
		}
		
		try {
			Reader xmlReadStream = new StringReader(xmlString);
			Source xmlSource = new StreamSource(new StringReader(xmlString));
			Source xslSource = new StreamSource(new StringReader(xslString));

			Writer writer = ICEXslUtil.renderXmlDocument(xmlSource, xslSource, hashParam);
			rez = writer.toString();
			xmlReadStream.close();
		}catch(FileNotFoundException e){
			log(ICELog.ERROR, e.getMessage() );
		}catch(IOException e){
			log(ICELog.ERROR, "[applyXSLStringToString] IOException:" + e.getMessage() );   //$NON-NLS-1$
			log(ICELog.DEBUG, "Apply stylesheets\n " + xslString + " \nto string\n " + xmlString );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}catch(SAXException e){
			log(ICELog.ERROR, "[applyXSLStringToString] SAXException :"+((e.getException()!=null)?e.getException().getMessage():e.getMessage())   );   //$NON-NLS-1$
			log(ICELog.DEBUG, "Apply stylesheets\n " + xslString + " \nto string\n " + xmlString );  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return rez;
	}
	
	/**
	 * The null check lets every helper log unconditionally, even before setLog has been called.
	 */
	private static void log(int level, String message) {
		if (log != null) {
			log.log(level, CLASS_NAME, message);
		}
	}

	/**
	 * True only when every character is an ASCII letter or digit. An empty name passes because the
	 * loop never runs, and a null name throws NullPointerException.
	 */
	public static boolean isValidName(String name) {
		for(int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if(!isAlphaNum(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks ASCII ranges only, so accented or other non-Latin letters and digits count as not
	 * alphanumeric.
	 */
	public static boolean isAlphaNum(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
	}

	/**
	 * Like replace, but it returns null instead of the source when template does not occur, which
	 * tells the caller whether anything was replaced.
	 */
	private static String replaces(String source, String template, String replaceWith) {
		String temp = null;
		int currentPos = 0;

		currentPos = source.indexOf(template);
		if(currentPos != -1) {
			temp = source.substring(0, currentPos);
			currentPos += template.length();
			temp += replaceWith;
			temp += source.substring(currentPos);
			return temp;
		}
		return null;
	}

	/**
	 * Replaces every occurrence, searching again from the start of the rewritten string after each
	 * substitution. A null with is treated as the empty string, which deletes the matches.
	 * Example: replaceWith("a.b.c", ".", "/") gives "a/b/c".
	 */
	private static String replaceWith(String target, String what, String with) {
		if(target == null || what == null) {
			return target;
		}
		int k = target.indexOf(what);
		String _with = with != null ? with : ""; //$NON-NLS-1$
		
		while(k != -1) {
			target = target.substring(0, k) + _with + target.substring(k + what.length());
			k = target.indexOf(what);
		}
		
		return target;
	}

	/**
	 * Turns every forward and back slash into the token "${/}"; any "${\}" token already present
	 * also becomes "${/}". Example: "a/b\c" becomes "a${\}b\c", then "a${/}b\c", then
	 * "a${/}b${/}c". The middle step must run before the last one, or the backslash inside each
	 * "${\}" would itself be replaced, giving "${${/}}".
	 */
	public static String resolveSlashes(String source) {
		source = replaceWith(source, "/", "${\\}"); //$NON-NLS-1$ //$NON-NLS-2$
		source = replaceWith(source, "${\\}", "${/}"); //$NON-NLS-1$ //$NON-NLS-2$
		return replaceWith(source, "\\", "${/}"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Decides by whether the os.name system property starts with "Windows"; a missing property
	 * counts as not Windows.
	 */
	public static boolean isWindowsPlatform() {
		
		String WIN_ID = "Windows"; //$NON-NLS-1$
		
		String os = System.getProperty( "os.name" ); //$NON-NLS-1$
		
		if(os != null && os.startsWith(WIN_ID)) {
			return true;
		}
		return false;
	}

	/**
	 * In-place bubble sort. Each pass swaps adjacent out-of-order pairs, and passes repeat until
	 * one makes no swap, so the sort is stable and needs a list that supports set. A list of zero
	 * or one element finishes after one empty pass.
	 */
	public static void sort(List list, Comparator comparator) {
		boolean sorted = false;
		Object ob1, ob2;
		int i = 0;
		while(!sorted) {
			sorted = true;
			for(i = 0; i < (list.size() - 1); i++) {
				if(comparator.compare(list.get(i), list.get(i + 1)) > 0) {
					ob1 = list.get(i);
					ob2 = list.get(i + 1);
					list.set(i, ob2);
					list.set(i + 1, ob1);
					sorted = false;
				}
			}
		}
	}
	
	/**
	 * Reads the whole file into memory in 8 KB chunks and returns it Base64-encoded through
	 * ICEBase64. A missing file throws FileNotFoundException before anything is read.
	 */
	static public String encodeToBase64( String file ) throws IOException
	{
		BufferedInputStream fis = new BufferedInputStream( new FileInputStream(file) );
		ByteArrayOutputStream rawRecords = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int read = 0;
		while((read = fis.read(b, 0, 8192)) != -1)
		{
			rawRecords.write(b, 0, read);
		}
		fis.close();
		return ICEBase64.encode(rawRecords.toByteArray());
	}
	
	/**
	 * Platform line separator taken from the line.separator property, for example "\n" on
	 * Unix-like systems.
	 */
	public static String newLine() {
		return System.getProperty("line.separator"); //$NON-NLS-1$
	}
	
	/**
	 * Writes the string as UTF-8 bytes under the given entry. A ZipException, such as the one
	 * JarOutputStream throws for a duplicate entry name, is logged and swallowed, while other I/O
	 * errors reach the caller.
	 */
	public static void copy2Jar(JarEntry je, JarOutputStream out, String input) throws IOException {
		/**
		 * Write the input to the jar as the given entry
		 */
		byte[] buffer = input.getBytes("UTF-8"); //$NON-NLS-1$
		
		try {
			out.putNextEntry(je);
			out.write(buffer);
			out.closeEntry();

		} catch (ZipException e) {

			log(ICELog.ERROR, "Corrupt SP jar file: [" + e.getMessage() + "]."); //$NON-NLS-1$ //$NON-NLS-1$
		}
	}

	/**
	 * Copies input into the entry in 4 KB blocks until read returns -1. The input stream is left
	 * open for the caller to close, and ZipExceptions are logged and swallowed as in the string
	 * overload.
	 */
	public static void copy2Jar(JarEntry 		je, 
			 					JarOutputStream out, 
			 					InputStream 	input) throws IOException {
		/**
		 * Copy the input stream to the jar archive as the given entry
		 */
		byte buffer[] = new byte[4096];

		try {
			out.putNextEntry(je);
			for(;;) {
				int len = input.read(buffer);
				if(len < 0) {
					break;
				}
				out.write(buffer, 0, len);
			}
			out.closeEntry();

		} catch (ZipException e) {
			
			log(ICELog.ERROR, "Corrupt SP jar file: [" + e.getMessage() + "]."); //$NON-NLS-1$ //$NON-NLS-1$
		}
	}
	
	/**
	 * Opens the file, delegates to the stream overload and closes the stream afterwards. A missing
	 * file is logged and no entry is written for it.
	 */
	public static void copy2Jar(JarEntry je, JarOutputStream out, File file) throws IOException {
		/**
		 * Copy the file specified to the jar archive as the given entry
		 */
		
		log(ICELog.DEBUG, "Adding " + file.getAbsolutePath() + " to jar file."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			
			copy2Jar(je, out, fis);
			
			fis.close();
			fis = null;
		} catch (FileNotFoundException e) {
			log(ICELog.ERROR, "File [" + file + "] not found: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
	
	/**
	 * Moves sourceLocation/target to destLocation/target, replacing any existing destination. A
	 * null target or a missing source file does nothing. An IOException is thrown when the old
	 * destination cannot be deleted, or when the source still exists after all rename attempts.
	 */
	public static void moveFile(String sourceLocation, String destLocation, String target) throws IOException {

		if(target == null) {
			return;
		}
		
		File src  = new File(sourceLocation + File.separator + target);
		File dest = new File(destLocation + File.separator + target);
		
		if(src.exists()) {

			if(dest.exists()) {
				
				//delete the file if already exists
				dest.delete();
				// Each retry deletes again and then requests garbage collection, which can let
				// finalizers close streams that still hold the file.
				for(int retries = 0; retries < RETRY_TO_DELETE_OR_MOVE && dest.exists(); retries++){
					dest.delete();
					Runtime.getRuntime().gc();
				}
				if(dest.exists()) {
					throw new IOException("Can't delete the old file [" + dest.getAbsolutePath() + "]."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}				
			src.renameTo(dest);
			// renameTo reports failure only through its return value, which is ignored here, so
			// success is judged by whether the source path still exists.
			for(int retries = 0; retries < RETRY_TO_DELETE_OR_MOVE && src.exists(); retries++){
				src.renameTo(dest);
				Runtime.getRuntime().gc();
			}
			if(src.exists()) {
				throw new IOException("Can't move the old file [" + target + "] from " + sourceLocation + " to " + destLocation + ".");    //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$
			}
		}		
	}
	
	/**
	 * Uses the same delete-with-retries as moveFile for a single path. Null or nonexistent paths
	 * are ignored, and a file that survives all attempts causes an IOException.
	 */
	public static void deleteFile(String filePath) throws IOException {

		if(filePath == null) {
			return;
		}
		
		File fileToDelete = new File(filePath);
		
		if(fileToDelete.exists()) {

			fileToDelete.delete();
			for(int retries = 0; retries < RETRY_TO_DELETE_OR_MOVE && fileToDelete.exists(); retries++){
				fileToDelete.delete();
				Runtime.getRuntime().gc();
			}
			if(fileToDelete.exists()) {
				throw new IOException("Can't delete the old .jar file [" + fileToDelete.getAbsolutePath() + "]."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
	}

	/**
	 * Delegates cleaning to doID, then lowercases the result in the default locale when asked; a
	 * null result from doID stays null.
	 */
	public static String doID(String bString, boolean lowerCase) {
		// Remove bad characters that are not allowed in the word
		// database, optionally lower casing the result
		String ID = doID(bString);
		if(lowerCase) {
			ID = ID != null ? ID.toLowerCase() : null;
		}
		
		return ID;
	}

	/**
	 * Trims the name and appends ".sp" unless it already ends with it; null or blank input gives
	 * null. Example: " news " gives "news.sp".
	 */
	public static String doPackageFileName(String packageName) {
		
		String packageFileName = null;
		if(packageName == null || packageName.trim().length() <= 0) {
			return packageFileName;
		}
		
		packageName = packageName.trim();
		if(packageName.endsWith(".sp")) { //$NON-NLS-1$
			packageFileName = packageName;
		} else {
			packageFileName = packageName + ".sp"; //$NON-NLS-1$
		}
		return packageFileName;
	}
	
	/**
	 * Builds an identifier. Uppercase letters and characters found in ok are kept, any other
	 * character is replaced by a lowercase letter chosen as (code mod 256) mod 26, and fixPunc
	 * then tidies punctuation. Null or empty input returns null.
	 */
	public static String doID(String bString) {

		// Remove bad characters that are not allowed in the word
		// database.

		if(bString == null || bString.length() == 0) {
			return null;
		}

		String lc = "abcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$
		String ok = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"\u00ef\u00bf\u00bd$%^&*()_+=\u00ef\u00bf\u00bd`\u00ef\u00bf\u00bd|\\,./<>?;:'#~{}-[]@"; //$NON-NLS-1$
		for (int i = 0; i < bString.length(); i++) {
			char ch = bString.charAt(i);
			String chStr = String.valueOf(ch);
			// Character.isUpperCase also accepts non-ASCII capitals, so those pass through
			// unchanged even though they are not in ok.
			if (Character.isUpperCase(ch)) {
				// upper case letters are kept
			} else {
				int j = ok.indexOf(chStr);
				if (j == -1) {
					// map the unknown character to a lower case letter
					int cd = ch;
					// Example: U+00E9 has code 233; 233 mod 256 is 233 and 233 mod 26 is 25, so it
					// becomes "z".
					cd = cd % 256;
					cd = cd % 26;
					chStr = String.valueOf(lc.charAt(cd));
					// A replaced first character gets a "zz" prefix, so the string grows by two
					// and the loop then steps over the inserted letters, which are all in ok.
					if (i == 0) {
						chStr = "zz" + chStr; //$NON-NLS-1$
					}
					bString = bString.substring(0, i) + chStr + bString.substring(i + 1);
				}
			}
		} 
		
		// fixPunc may still strip or change characters kept above, so the returned ID can be
		// shorter than the input or even empty.
		return fixPunc(bString);
	}

	/**
	 * Turns the five predefined XML entities back into characters; null or empty input is returned
	 * as is. The patterns contain no regex metacharacters, so replaceAll matches them literally.
	 */
	private static String resolveEntities(String input) {
		if(input == null || input.length() <= 0) {
			return input;
		}
		// The "&amp;" replacement runs first, so "&amp;lt;" ends up as "<", not "&lt;".
		String output = input.replaceAll("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ 
		output = output.replaceAll("&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$
		output = output.replaceAll("&gt;", ">"); //$NON-NLS-1$ //$NON-NLS-2$
		output = output.replaceAll("&lt;", "<"); //$NON-NLS-1$ //$NON-NLS-2$
		output = output.replaceAll("&apos;", "'"); //$NON-NLS-1$ //$NON-NLS-2$
		return output;
	}
	
	/**
	 * Converts punctuation to single underscores and trims underscores from the end, after first
	 * resolving XML entities.
	 */
	public static String fixPunc(String input) {

		if(input == null || input.length() == 0) {
			return input;
		}

		// Need to remove punctuation from start and end
		// and strip duplicated underscores
		String output = resolveEntities(input);
		String p = " !\"\u00ef\u00bf\u00bd$%^&*()_+=\u00ef\u00bf\u00bd`\u00ef\u00bf\u00bd|\\,./<>?;:'#~{}"; //$NON-NLS-1$
		// Each punctuation character becomes "_" unless it is first or follows an underscore; in
		// that case it is deleted and i steps back so the shifted character is examined. Since "_"
		// is in p, runs of underscores collapse to one. Example: "&amp;Foo  bar." resolves to
		// "&Foo  bar.", then becomes "Foo  bar.", "Foo_ bar.", "Foo_bar." and "Foo_bar_".
		for(int i = 0; i<output.length(); i++) {
			char ch = output.charAt(i);
			if(p.indexOf(ch) > -1) {
				if(i != 0 && output.charAt(i-1) != '_') {
					output = output.substring(0, i)+"_"+output.substring(i + 1);//$NON-NLS-1$
				} else {
					output=output.substring(0, i)+output.substring(i + 1);
					i--;
				}
			}
		}
		while(output.length() > 0 && output.charAt(0) == '_'){
			output = output.substring(1);
		}
		// Trailing punctuation became "_" in the loop above and is removed here, so "Foo_bar_"
		// becomes "Foo_bar".
		while(output.length() > 0 && output.charAt(output.length() - 1) == '_'){
			output = output.substring(0, output.length() - 1);
		}
		return output;
	}
	
	/**
	 * Null-safe ordering in which null sorts before any string and two nulls are equal; otherwise
	 * it uses String.compareTo, which is case-sensitive.
	 */
	public static int compare(String value1, String value2) {
		if(value1 == null && value2 != null) {
			return -1;
		}
		if(value1 != null && value2 == null) {
			return 1;
		}
		if(value1 == null && value2 == null) {
			return 0;
		}
		return value1.compareTo(value2);
	}
	
	/**
	 * Formats the instant with the pattern "yyyy-MM-dd HH:mm:ss z" in the UTC zone, so the text
	 * does not depend on the server's default zone. A null date throws NullPointerException.
	 */
	public static String getUTCTime(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat();

		TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
        
		Calendar UTCCalendar = Calendar.getInstance(UTCTimeZone);
		UTCCalendar.setTimeInMillis(date.getTime());
		
		dateFormat.setTimeZone(UTCTimeZone);
		dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$
				
		return  dateFormat.format(date);
	}

	/**
	 * Parses text in the getUTCTime pattern, and the zone written in the string decides the
	 * instant. The returned Date holds no zone of its own, so it reads as local time only when
	 * formatted. Text that does not match throws ParseException.
	 */
	public static Date UTC2LocalTimeZone(String stringDate) throws ParseException{
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$
	    return dateFormat.parse(stringDate);
	}

	public static String getVersionDirectory (String version){
		
		String result=null;
		if ( version != null){
			if ( version.equals("latest") || version.equals("other") || version.equals("") ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				result=version;
			} else {
				if (version.length()>=4){
					StringBuffer sb=new StringBuffer();
					for(int i=0; i<3; i++){
						sb.append(version.charAt(i));
						sb.append("."); //$NON-NLS-1$
					}
					sb.append(version.substring(3)); 
					result= sb.toString();
				}//end if length
			}//end if version
		} //end if version
		return result;
	}
	
	/**
	 * Captures the full printed stack trace, including causes, as one string.
	 */
	public static String exceptionToString(Throwable e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		return stringWriter.toString();
	
    }

	/**
	 * Looks for the package file in MuseInfoBaseConfiguration.downloadDirectory under the name
	 * doPackageFileName derives, so "news" and "news.sp" check the same file.
	 */
	public static boolean SourcePackageExists(String targetID) {

		// get the package file name that is stored on the server
		String packageFileName = MuseInfoBaseUtil.doPackageFileName(targetID);

		// get the download directory on the server
		String packageFilePath = MuseInfoBaseConfiguration.downloadDirectory + File.separator + packageFileName;

		if (FileUtil.fileExists(packageFilePath))
			return true;
		else
			return false;
	}// end method

	/**
	 * Builds one SearchMap for each MAP element, keyed by its trimmed TARGET text. A MAP without a
	 * TARGET is stored under "", and a later MAP with the same target replaces the earlier one.
	 */
	public static Hashtable <String, SearchMap>getTargetsFromMapFile(Document mapDoc){
		
		Hashtable<String, SearchMap> mapEntries = new Hashtable<String, SearchMap>();
		
		/** Get the map configuration file */
		Element searchRoot = mapDoc.getDocumentElement();
		
		NodeList nlist = searchRoot.getElementsByTagName("MAP"); //$NON-NLS-1$
		int nlistlen = nlist != null ? nlist.getLength() : 0;
		
		String target = null;
		String fname = null;
		String module = null;
		String description = null;
		
		for(int index = 0; index<nlistlen; index++) {
			Element map = (Element)nlist.item(index);
			target = ICEXmlUtil.getChildValue(map, "TARGET"); //$NON-NLS-1$
			target = (target != null)?target.trim():""; //$NON-NLS-1$
			
			fname = ICEXmlUtil.getChildValue(map, "CONFIGURATION_FILE"); //$NON-NLS-1$
			fname = (fname != null)?fname.trim():""; //$NON-NLS-1$
			fname = ICEConfiguration.resolveVariables(fname);
			//Computes the platform dependent path
			if(File.separator.equals("/")) { //$NON-NLS-1$
				fname = fname.replace('\\', '/');
			}else {
				fname = fname.replace('/', '\\');
			}
			fname = fname.substring(fname.lastIndexOf(File.separator)+1);
			
			module = ICEXmlUtil.getChildValue(map, "MODULE"); //$NON-NLS-1$
			description = ICEXmlUtil.getChildValue(map, "DESCRIPTION"); //$NON-NLS-1$
			
			SearchMap   searchEntry = new SearchMap();	
			searchEntry.setConfigurationFile(fname);
			searchEntry.setDescription(description);

			// The MODULE text becomes the class name of a fresh Connector that has nothing else
			// set.
			Connector con = new Connector();
			con.setClassName(module);

			searchEntry.setConnector(con);
			searchEntry.setTargetName(target);

			mapEntries.put(target, searchEntry);
		}
		return  mapEntries;
	}
	
	
	/**
	 * Reads authenticator definitions from the last AUTHENTICATORS element in document order; a
	 * document without one yields an empty table.
	 */
	public static Hashtable<String, Authenticator> getAuthenticatorsFromMapFile(Document connectorsDoc){
		Hashtable <String, Authenticator> authenticatorsMap = new Hashtable <String, Authenticator>();
		
		Element iceConfigRoot = connectorsDoc.getDocumentElement();
		NodeList nlist = iceConfigRoot.getElementsByTagName("AUTHENTICATORS"); //$NON-NLS-1$
		
		int nlistlen = nlist != null ? nlist.getLength() : 0;
		
		if(nlistlen < 1) {
			return authenticatorsMap;
		}
		
		Element authRoot = (Element)nlist.item(nlistlen - 1);
		
		// getElementsByTagName returns all descendants, not only direct children. AUTHENTICATOR
		// elements nested deeper, such as those listed inside a GROUP, are therefore matched too.
		nlist = authRoot.getElementsByTagName("AUTHENTICATOR"); //$NON-NLS-1$
		nlistlen = nlist != null ? nlist.getLength() : 0;

		String    type            = null;
		String    name            = null;
        String    className       = null;
        String    description     = null;
        String    configurationFile = null;
        List<String> dependencies   = null;
		for(int index = 0; index<nlistlen; index++) {
			Element authenticator = (Element)nlist.item(index);
			
			type = ICEXmlUtil.getChildValue(authenticator, "TYPE"); //$NON-NLS-1$
			name = authenticator.getAttribute("name"); //$NON-NLS-1$
            className      = ICEXmlUtil.getChildValue(authenticator, "CLASS");	 //$NON-NLS-1$
            description    = ICEXmlUtil.getChildValue(authenticator, "DESCRIPTION"); //$NON-NLS-1$
            configurationFile     = ICEXmlUtil.getChildValue(authenticator, "CONFIGURATION_FILE"); //$NON-NLS-1$
            // Only the first DEPENDENCIES element is used, and every CLASS element below it with
            // non-empty text is collected. The list is built fresh for each authenticator, so no
            // two entries share one.
            NodeList depNodeList  = authenticator.getElementsByTagName("DEPENDENCIES");
            int  depNodeListLen = depNodeList == null ? 0 : depNodeList.getLength();
            
            dependencies  = new ArrayList<String>();
            if(depNodeListLen > 0) {
                Element depRoot = (Element)depNodeList.item(0);
                NodeList depClasses = depRoot.getElementsByTagName("CLASS");
                int  depClassesLen = depClasses == null ? 0 : depClasses.getLength();
                if(depClassesLen != 0){
	                for(int i = 0; i < depClassesLen; i++) {
	                	Element depClassNode = (Element)depClasses.item(i);
	                	String depClassName = ICEXmlUtil.getNodeValue(depClassNode);
	                	if(depClassName != null && depClassName.length() > 0) {
	                		dependencies.add(depClassName);
	                	}
	                }
                }
            }
			// DOM getAttribute returns "" for an absent attribute, so any element without a
			// non-blank name, including the nested references above, is skipped.
			if(name != null) {
				name = name.trim();
				if(name.length() == 0) {
					continue;
				}
			} else {
				continue;
			}
            Authenticator auth = new Authenticator();
            auth.setName(name);
            auth.setClassName(className);
            // The TYPE text is converted into the int array that getConnectorsFromMapFile later
            // counts per type.
            auth.setTypes(Authenticator.parseAuthenticatorType(type));
            auth.setDescription(description);
            auth.setConfigurationFile(configurationFile);
            auth.setDependenciesClasses(dependencies);

            // A later authenticator with the same trimmed name replaces the earlier one.
            authenticatorsMap.put(name, auth);
		}
		
		return authenticatorsMap;
	}

	/**
	 * Collects the GROUP elements under the last AUTHENTICATORS element, each holding the names of
	 * its AUTHENTICATOR children. The name attribute is used untrimmed, and a missing one becomes
	 * the key "".
	 */
	public static Hashtable<String, AuthenticatorGroup> getGroupsFromMapFile(Document connectorsDoc) {
		Hashtable <String, AuthenticatorGroup> authGroupsMap = new Hashtable <String, AuthenticatorGroup>();

		Element iceConfigRoot = connectorsDoc.getDocumentElement();
		NodeList nlist = iceConfigRoot.getElementsByTagName("AUTHENTICATORS"); //$NON-NLS-1$
		
		int nlistlen = nlist != null ? nlist.getLength() : 0;
		
		if(nlistlen < 1) {
			return authGroupsMap;
		}
		
		Element authRoot = (Element)nlist.item(nlistlen - 1);
		
		nlist = authRoot.getElementsByTagName("GROUP"); //$NON-NLS-1$
		nlistlen = nlist != null ? nlist.getLength() : 0;
		
		for(int index = 0; index<nlistlen; index++) {
			Element group = (Element)nlist.item(index);
			String[] authsInGroup = ICEXmlUtil.getChildrenValues(group, "AUTHENTICATOR"); //$NON-NLS-1$
			String name = group.getAttribute("name"); //$NON-NLS-1$
			AuthenticatorGroup authGroup = new AuthenticatorGroup();
			authGroup.setName(name);
			authGroup.setAuthenticatorsNames(authsInGroup);
			authGroupsMap.put(name, authGroup);
		}
		return authGroupsMap;
	}

	/**
	 * Method gets the Connectors from the xml config file.  
	 * @param connectorsDoc the connectors configuration document
	 * @return the connectors by class name, or null if there is no CONNECTORS element
	 */
	public static Hashtable<String, Connector> getConnectorsFromMapFile(Document connectorsDoc) {
		Hashtable <String, Connector> connectorsMap = new Hashtable <String, Connector>();
		
		// Both tables are built from the same document before connectors are read, because each
		// connector refers to authenticators and groups by name.
		Hashtable	<String, Authenticator> 	authenticators = getAuthenticatorsFromMapFile(connectorsDoc);
		Hashtable  	<String, AuthenticatorGroup> groups 	   = 	  getGroupsFromMapFile(connectorsDoc);
		/** get the Root node, */
		Element searchRoot = connectorsDoc.getDocumentElement();
		/** get the CONNECTORS element */
		NodeList nlist = searchRoot.getElementsByTagName("CONNECTORS"); //$NON-NLS-1$
		//get nodelist lenth
		int nlistlen = nlist != null ? nlist.getLength() : 0;
		
		if(nlistlen < 1) {
			return null;
		}
		
		// Only the first CONNECTORS element is read. Its CONNECTOR descendants at any depth are
		// matched, which is why the GROUP parent check below is needed.
		Element authRoot = (Element)nlist.item(0);
		//get all connectors elements
		nlist = authRoot.getElementsByTagName("CONNECTOR"); //$NON-NLS-1$
		nlistlen = nlist != null ? nlist.getLength() : 0;

		
		//for all connectors existing
		for(int index = 0; index<nlistlen; index++) {
			Element connectorElement = (Element)nlist.item(index);

			//if the Element is from a Group element does not process the element.
			Element parentNode = (Element)connectorElement.getParentNode();
			if(parentNode.getTagName().equals("GROUP")){ 
				continue;
			}
			
			//get class name
			String className = connectorElement.getAttribute("class"); //$NON-NLS-1$

			//collect the dependency classes
	        NodeList depNodeList  = connectorElement.getElementsByTagName("DEPENDENCIES");
	        int  depNodeListLen = depNodeList == null ? 0 : depNodeList.getLength();
	        
	        List<String> dependencies = new ArrayList<String>();
	        if(depNodeListLen > 0) {
	            Element depRoot = (Element)depNodeList.item(0);
	            NodeList depClasses = depRoot.getElementsByTagName("CLASS");
	            int  depClassesLen = depClasses == null ? 0 : depClasses.getLength();
	            if(depClassesLen != 0){
		            for(int i = 0; i < depClassesLen; i++) {
		            	Element depClassNode = (Element)depClasses.item(i);
		            	String depClassName = ICEXmlUtil.getNodeValue(depClassNode);
		            	if(depClassName != null && depClassName.length() > 0) {
		            		dependencies.add(depClassName);
		            	}
		            }
	            }
	        }
			Connector connector = new Connector();
			//set class name.
			connector.setClassName(className);
			connector.setDependenciesClasses(dependencies);
			
			//counters for authentication types.
			//they are required for the computation of the tier feature for connectors.
			int[] counters = new int[5];
			
			//fill the zero values.
			for(int i=0; i< counters.length; i++){
				counters[i] = 0;
			}

		    // Authenticator names come from the connector's first AUTHENTICATORS descendant.
		    Element authenticatorsElement = (Element) connectorElement.getElementsByTagName("AUTHENTICATORS").item(0);
		    
			String[] auths = ICEXmlUtil.getChildrenValues(authenticatorsElement, "AUTHENTICATOR"); //$NON-NLS-1$
			if(auths != null) {
				for(int authindex = 0; authindex < auths.length; authindex++) {
					String authName = auths[authindex];
					
					// Blank entries are skipped.
					if(authName.trim().length() == 0 || authName == null) {
						continue;
					}
					
					// Each name is first tried as a group. A non-null result means it named a
					// group: its members are all added and counted, and the group name is
					// recorded. Otherwise the name is looked up as a single authenticator, and
					// unknown names are only logged.
					ArrayList<Authenticator> authInGroup = AuthenticatorGroup.explodeGroup(authName, groups, authenticators);
					if(authInGroup != null) {
						//add all authenticators from the group. 
						connector.addAuthenticatorsList(authInGroup);
						
						//add a reference to group name.
						connector.addReferedGroupName(authName);
						
						//count the types every authenticator contributes. 
						for(Authenticator authenticator: authInGroup){
							int[] types = authenticator.getTypes();
							for(int i=0; i< types.length; i++){
								// Type values index counters directly, so they must lie between 0
								// and 4.
								counters[types[i]]++;
							}
						}
					} else {
						Authenticator authenticator = authenticators.get(authName);
						if(authenticator != null) {
							connector.addAuthenticator(authenticator);
							//also count the number of authenticators with different types
							int[] types = authenticator.getTypes();

							if(types != null){
								for(int i=0; i< types.length; i++){
									counters[types[i]]++;
								}
							}  
						} else {
							log(ICELog.ERROR, "Authenticator [" + authName + "] for source [" + connector.getClassName() +"] not found in the list of authenticators." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
					}
				}
			}
			
			// Tier is the sum, over types 1 to 4, of the type times its count capped at 4,
			// multiplied by the number of those types present, plus 30 when any WAM authenticator
			// was counted. Example: two type-1 and one type-3 authenticators give (1*2 + 3*1) * 2
			// = 10, plus 30 if WAM is one of those types. Six type-2 authenticators give (2*4) * 1
			// = 8. Counts at index 0 never enter the sum.
			int b = 0;
			int d = counters[Authenticator.WAM] > 0 ? 30 : 0;
			
			//count for all authentication types, how many authentication elements 
			//exist and apply the formula for Tier feature.
			int tier = 0;
			for (int i=1; i<5; i++) {	
				if(counters[i]>0){
					b++;
				}
				int corection = counters[i] > 4 ? 4 : counters[i];
				tier += i * corection;
			}
			//compute the Tier. 
			tier = tier*b + d;
			connector.setTier(tier);
			// Connectors are keyed by their class attribute. A missing attribute gives the key "",
			// and a duplicate replaces the earlier entry.
			connectorsMap.put(connector.getClassName(), connector);
		}
		return connectorsMap;
	}
}
