/*
 * Upgrade step that adds com.soldetix.muse.proxy.filter.NavigationManagerMode to the
 * comma-separated lists held in the SUPPORTED_FILTERS and ENABLED_FILTERS elements of the proxy
 * XML configuration. The file is parsed into a DOM. Each matching element, at any depth, is
 * patched only when its text does not already contain the class name. writeXML then writes the
 * whole document back over the same path. Because of the containment check, running the step twice
 * leaves each list as it was after the first run.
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

public class Upgrade2321_2  extends UpgradeBase
{
  /**
   * Created lazily by the first writeXML call and shared by later calls in this class.
   */
  public static Transformer serializer = null;

  @Override
  public void upgradeStep() throws Exception {
    try
    {
      updateEntryForMuseProxyXml(muse_home+"/proxy/MuseProxy.xml");

    }
    catch (Exception e)
    {
      // Logged with its stack trace, then rethrown so the failure still reaches the caller.
      log(e.toString() + "|" + getStackTraceString(e));
      throw e;
    }
  }

  public static void main(String args[]) throws Exception
  {
    UpgradeBase up = new Upgrade2321_2();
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

    NodeList supportedFiltersNodeList = root.getElementsByTagName("SUPPORTED_FILTERS");

    for (int i=0; i<supportedFiltersNodeList.getLength(); i++)
    {
      Element supportedFiltersEl = (Element)supportedFiltersNodeList.item(i);
      // An empty element has no first child and is left untouched, so the filter is never added to
      // an empty list.
      if(supportedFiltersEl.getFirstChild() !=null)
          {
            // Only the first child is read. If that child is an element rather than text, its node
            // value is null and the list is skipped.
            String value = supportedFiltersEl.getFirstChild().getNodeValue();
            if(value!=null)
            {
              //validate if not present already
              if(value.indexOf("com.soldetix.muse.proxy.filter.NavigationManagerMode") == -1)
              {
                // Example: "a.B" becomes "a.B,
                // com.soldetix.muse.proxy.filter.NavigationManagerMode".
                value = value+", "+"com.soldetix.muse.proxy.filter.NavigationManagerMode";
                // setTextContent replaces every child with one text node, so any children after
                // the first are dropped in favour of the extended value.
                supportedFiltersEl.setTextContent(value);
              }
            }
          }
    }

    NodeList enabledFiltersNodeList = root.getElementsByTagName("ENABLED_FILTERS");

    for (int i=0; i<enabledFiltersNodeList.getLength(); i++)
    {
      Element enabledFiltersEl = (Element)enabledFiltersNodeList.item(i);
        if(enabledFiltersEl.getFirstChild() !=null)
        {
          // Same first-child rule as for SUPPORTED_FILTERS. indexOf is a plain substring test, so
          // any text already containing the class name counts as present.
          String value = enabledFiltersEl.getFirstChild().getNodeValue();
          if(value!=null)
          {
            //validate if not present already
            if(value.indexOf("com.soldetix.muse.proxy.filter.NavigationManagerMode") == -1)
            {
              // Example: "x.A, x.B" becomes "x.A, x.B,
              // com.soldetix.muse.proxy.filter.NavigationManagerMode".
              value = value+", "+"com.soldetix.muse.proxy.filter.NavigationManagerMode";
              enabledFiltersEl.setTextContent(value);
            }
          }
        }
    }
    // Runs once after both lists are handled, even when nothing changed, so the file is always
    // re-serialized.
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
      serializer.transform(new DOMSource(xmlDoc), new StreamResult(new FileOutputStream(fileName)));
    }
    catch (javax.xml.transform.TransformerConfigurationException e)
    {
      // Both transformer failures are wrapped unchecked, so the declared FileNotFoundException
      // covers only opening the output file.
      throw new RuntimeException(e);
    }
    catch (javax.xml.transform.TransformerException e)
    {
      throw new RuntimeException(e);
    }
  }
}
