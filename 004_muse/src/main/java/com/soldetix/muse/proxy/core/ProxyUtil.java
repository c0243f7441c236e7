package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class implements only static functions.
 */
public class ProxyUtil {

   private static final String CLASS_NAME = "[com.soldetix.muse.proxy.core.ProxyUtil]";

   /**
    * Writes an XMLDocument to a String.
    * This is a wrapper over {@link com.soldetix.ice.util.ICEXmlUtil#documentToString(org.w3c.dom.Document)}.
    */
   public static String writeXMLDocument(Document doc) {
      return ICEXmlUtil.documentToString(doc);
   }

   /**
    * Creates and returns an XML Node.<br>
    * Ex.: &lt;tagName "tagValue" /&gt;.
    *
    */
   public static Node createXmlNode(Document doc, String tagName, String tagValue) {
      // Element creation always happens, so a null tagValue still yields an empty element rather
      // than no node.
      Node node = doc.createElement(tagName);
      if(tagValue != null) {
         Node text = doc.createTextNode(tagValue);
         node.appendChild(text);
      }
      return node;
   }

   /**
    * Returns the text value (node value of its first child) of a given node.
    * If node is null then method returns null
    *
    * If node exist and has not child then method returns defaultValue
    *
    * @param defaultValue the default value which is return if node has not a child
    */
   public static String getNodeTextValue(Node node,String defaultValue) {

      // A missing node gives null, not defaultValue, so callers can tell "absent" from "empty".
      if(node==null)return null;

      Node textNode = node.getFirstChild();

      if(textNode==null)return defaultValue;

      // Only the first child is read, so mixed content or split text returns just its first
      // fragment.
      return textNode.getNodeValue();
   }

   /**
    * Given an XML file having XML text, this method transforms this file into an
    * string which will result after running it through an XSL file given in parameter.
    * The parameters which will be used in the transformed are in Hashtable hashParam.
    */
   public static String applyXSL(String xmlFileName, String xslFileName, Hashtable hashParam) {

      // Stays null if any listed exception is caught, so callers must treat null as failure.
      String result = null;

      File xmlFile = new File(xmlFileName);
      InputStream is;

      try {
         is = new FileInputStream(xmlFile) ;

         Writer writer = ICEXslUtil.renderXmlDocument(is, xslFileName, hashParam);

         result = writer.toString();

         // Reached only when rendering succeeds; on an exception the stream is left to the garbage
         // collector.
         is.close();

      } catch (FileNotFoundException e) {
         log(1, e.getMessage());
      } catch (SAXException e) {
         log(1, "SAXException :" + e.getMessage());
      } catch (IOException e) {
         log(1, MuseProxyServerUtils.getStackTrace(e));
      }

      return result;
   }

   /**
    * Given a xmlString , this method apply to this object an XLS file
    * The parameters which will be used in the transformed are in Hashtable hashParam.
    * */
  public static String applyXSLtoString(String xmlString, String xslFileName, Hashtable hashParam){

      log(8,"Apply stylesheets " + xslFileName + " to a String");
      String rez = null;
      // A null input is logged and returns null instead of failing inside the StringReader.
      if(xmlString == null) {
         log(1,"Cannot apply stylesheets to a null String");
         return null;
      }
      try {
         Reader xmlReadStream = new StringReader(xmlString);

         Writer writer = ICEXslUtil.renderXmlDocument(xmlReadStream, xslFileName,hashParam);

         rez = writer.toString();

         xmlReadStream.close();

      } catch (FileNotFoundException e){
         log(1,e.getMessage());
      } catch (IOException e) {
         log(1,"Apply IOException:" + e.getMessage());
      } catch (SAXException e) {
         log(1,"SAXException :" + e.getMessage());
      }
      return rez;
   }

   private static void log(int level, String message) {
      MuseProxy.log(level, CLASS_NAME, message);
   }

   public static void main(String[] args) {

   }

    /**
     * <p>
     * Removes the characters that are not valid in XML from a string.
     * </p>
     * 
     * @param message
     * @return clean string
     */
    public static String removeInvalidXMLCharacters(String message) {
        // A null message throws NullPointerException at the length call; an empty one returns an
        // empty string.
        StringBuilder newMessage = new StringBuilder();
        // Works per UTF-16 char, so both halves of a surrogate pair are dropped and characters
        // above U+FFFF are lost.
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);            
            if (isValidXMLCharacter(c)) {
                newMessage.append(c);
            } 
        }
        return newMessage.toString();        
    }

    /**
     * Accepts #x9, #xA, #xD, [#x20-#xD7FF] and [#xE000-#xFFFD];
     * surrogate halves, FFFE and FFFF are rejected.
     *
     * @param c
     * @return true if it is a valid XML char, false otherwhise
     */
    private static boolean isValidXMLCharacter(char c) {
        // Tab, line feed and carriage return are the only control characters kept.
        if (c == 0x9 ||
                c == 0xA ||
                c == 0xD) {
            return true;
        }
        
        if (c >= 0x20 && c <= 0xD7FF) {
            return true;
        }
        // This range stops at 0xFFFD, so 0xFFFE and 0xFFFF fall through to false, as do surrogates
        // 0xD800 to 0xDFFF.
        if (c >= 0xE000 && c <= 0xFFFD) {
            return true;
        }
                
        return false;             
    }
}
