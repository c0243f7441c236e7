/*
 * Upgrade step that removes the ACCESS_LOG, ACCESS_LOG_MAX_BACKUP_INDEX and ACCESS_LOG_SIZE
 * elements from the proxy XML configuration, if that file exists. upgradeStep checks for the file,
 * and updateEntryForMuseProxyXml parses it and removes each tag's elements from the root. writeXML
 * then saves the document over the same path, using a Transformer that is built on first use and
 * shared through a static field. A missing file is not an error; the step then changes nothing.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrade2401_1 extends UpgradeBase
{
  /**
   * Null until the first writeXML call builds it; reused for every later write.
   */
  public static Transformer serializer = null;

  @Override
  public void upgradeStep() throws Exception
  {
    try
    {
      String museProxyFileName = muse_home+"/proxy/MuseProxy.xml";
      File museProxyFile = new File (museProxyFileName);
      // An absent file makes this a no-op; any other failure, including a parse error, propagates
      // from here.
      if (museProxyFile.exists()){updateEntryForMuseProxyXml(museProxyFileName);}
     }
    catch (Exception e)
    {
      // Logged with its stack trace, then rethrown so the step still fails.
      log(e.toString() + "|" + getStackTraceString(e));
      throw e;
    }
  }

  public static void main(String args[]) throws Exception
  {
    try{
          UpgradeBase up = new Upgrade2401_1();
          up.execute();
    }
    catch (Exception e)
    {
      // Failures from the whole run, not only from upgradeStep, are logged before being rethrown.
      // log and getStackTraceString are reached statically here.
      log(e.toString() + "|" + getStackTraceString(e));
      throw e;
    }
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

    //deleting deprecated tags ACCESS_LOG, ACCESS_LOG_MAX_BACKUP_INDEX, ACCESS_LOG_SIZE
    NodeList accessLogSizeNodeList = root.getElementsByTagName("ACCESS_LOG_SIZE");
    // getElementsByTagName returns a live list: walk it from the end, so a removal shifts no item still to come.
    for (int i=accessLogSizeNodeList.getLength()-1; i>=0; i--)
    {
      Node accessLogSizeEl = accessLogSizeNodeList.item(i);
      // removeChild accepts only a direct child of root and throws DOMException otherwise, so this
      // assumes each tag sits directly under the root element rather than nested deeper.
      root.removeChild(accessLogSizeEl);
    }
    NodeList accessLogMaxBackupIndexNodeList = root.getElementsByTagName("ACCESS_LOG_MAX_BACKUP_INDEX");
    for (int i=accessLogMaxBackupIndexNodeList.getLength()-1; i>=0; i--)
    {
      Node accessLogMaxBackupIndexEl = accessLogMaxBackupIndexNodeList.item(i);
      root.removeChild(accessLogMaxBackupIndexEl);
    }
    // getElementsByTagName matches the exact tag name, so this list holds only ACCESS_LOG elements
    // and neither of the two longer tags removed above.
    NodeList accessLogNodeList = root.getElementsByTagName("ACCESS_LOG");
    for (int i=accessLogNodeList.getLength()-1; i>=0; i--)
    {
      Node accessLogEl = accessLogNodeList.item(i);
      root.removeChild(accessLogEl);
    }

    // The document is rewritten even when none of the tags were present.
    writeXML(document, museProxyPath);
  }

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
      // The FileOutputStream opened here truncates the existing file before the transform writes
      // into it.
      serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
    }
    catch (javax.xml.transform.TransformerConfigurationException e)
    {
      // Configuration and transform errors are printed and rethrown unchecked, so a failed write
      // still aborts the step.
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
