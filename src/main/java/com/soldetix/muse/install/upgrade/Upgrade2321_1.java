/*
 * Upgrade step that points every STYLESHEETS element of the proxy XML configuration at
 * ${MUSE_HOME}/proxy/www/stylesheets, then removes the old proxy stylesheets directory and six
 * image files under proxy/www/images. upgradeStep runs the XML rewrite before the deletions, so a
 * parse or write failure stops the step before anything is deleted. writeXML saves the parsed
 * document back over the same path. It builds one Transformer on first use and keeps it in a
 * static field that later calls in this class reuse.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Upgrade2321_1 extends UpgradeBase
{
  /**
   * Null until the first writeXML call creates it; reused by every later call.
   */
  public static Transformer serializer = null;

  @Override
  public void upgradeStep() throws Exception {
    try
    {
      //UpdateStylesheets
      updateEntryForMuseProxyXml(muse_home+"/proxy/MuseProxy.xml");
      deleteItems();
    }
    catch (Exception e)
    {
      // Any failure is logged with its stack trace and then rethrown, so the caller still sees the
      // step fail.
      log(e.toString() + "|" + getStackTraceString(e));
      throw e;
    }
  }

  public static void main(String args[]) throws Exception
  {
    // Standalone entry point that hands a fresh instance to the inherited execute method.
    UpgradeBase up = new Upgrade2321_1();
    up.execute();
  }

  private void updateEntryForMuseProxyXml(String museProxyPath) throws Exception
  {
    // Create an instance of the DocumentBuilderFactory
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Set the factory to ignore whitespaces
    factory.setIgnoringElementContentWhitespace(true);
    // Set the factory to be non-validating
    factory.setValidating(false);
    // Set the factory to be namespace-aware
    factory.setNamespaceAware(true);

    // Create a JAXP DocumentBuilder object
    DocumentBuilder builder = null;
    try
    {
      builder = factory.newDocumentBuilder();
    }
    catch (javax.xml.parsers.ParserConfigurationException ex)
    {
      // It is doubtful that this will happen
    }

    InputStream inputStream;
    inputStream = new FileInputStream(new File(museProxyPath));
    Document document = builder.parse(inputStream);
    inputStream.close();

    Element root = document.getDocumentElement();

    NodeList stylesheetNodeList = root.getElementsByTagName("STYLESHEETS");
    // The placeholder is written literally, not expanded. getElementsByTagName finds STYLESHEETS
    // elements at any depth below the root.
    String value = "${MUSE_HOME}/proxy/www/stylesheets";
    for (int i=0; i<stylesheetNodeList.getLength(); i++)
    {
      Element stylesheetEl = (Element)stylesheetNodeList.item(i);
      // setTextContent replaces all existing children with this single text node, so any old path
      // or nested markup is dropped.
      stylesheetEl.setTextContent(value);
    }

    // Overwrites the file that was just parsed; its input stream is already closed above.
    writeXML(document, museProxyPath);
  }

  private void deleteItems()
  {
    File dir = new File(muse_home+"/proxy/stylesheets");
    // listFiles returns null when the directory is missing or unreadable, and the check below
    // treats that as nothing to delete.
    File[] files = dir.listFiles();
    if (files != null)
    {
      for (File file : files) {
          // Only direct entries are removed. File.delete returns false instead of throwing, and
          // these results are not checked.
          file.delete();
      }
    }
    dir.delete();

    dir.delete();

    // Each name is resolved under muse_home/proxy/www/images; a name that is already absent just
    // makes delete return false.
    String[] items = { "HomeTealBackground.gif", "L2CloseWindow.gif", "L2Logo.gif", "Logoff.gif", "PageTitle.gif", "PageTitleError.gif" };

    for (String item : items) {
       File file = new File(muse_home+"/proxy/www/images/"+item);
       file.delete();
    }
  }

  /**
   * The serializer is built on first use and shared through a static field; transform failures are
   * printed and rethrown unchecked, so the caller can tell the file was not written.
   */
  public static void writeXML(Document xmlDoc, String fileName) throws FileNotFoundException
  {
    xmlDoc.normalize();
    try
    {
      if (serializer == null)
      {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        serializer = transformerFactory.newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      }
      serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
    }
    catch (javax.xml.transform.TransformerConfigurationException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    catch (javax.xml.transform.TransformerException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
}
