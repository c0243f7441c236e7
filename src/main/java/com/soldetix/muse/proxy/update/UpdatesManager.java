/*
 * Loads the updaters named in a configuration file, runs a loop that fires each one whose
 * scheduler says it is time, and writes updater state plus global IB access settings back to that
 * file. The constructor parses UPDATER elements into Updater objects and keeps their names unique.
 * run polls the clock and calls updatePackage on due updaters, while getUpdater, schedule and
 * registerMBeans look up or expose those updaters by name. saveConfig rereads the file, lets each
 * updater write into the document, adds the global IB options and saves the result.
 */
package com.soldetix.muse.proxy.update;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.management.MBeanServer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdatesManager implements Runnable, ObjectInfo
{

  /**
   * Set when the run thread is interrupted; run checks it before each pass.
   */
  boolean mustStop=false;
  private Vector<Updater> updaterList;

  /**
   * Kept so saveConfig can reread and rewrite the same file.
   */
  private String configurationFile = null;

  public UpdatesManager(String configFile)
  {
    updaterList = new Vector<Updater>();
    this.configurationFile = configFile;
    try
    {
      FileInputStream in = new FileInputStream(configFile);
      Document xmlDocument = ICEXmlUtil.createXmlDocument(in, false);
      in.close();

      // getElementsByTagName returns UPDATER elements found at any depth of the document.
      NodeList updaterElements = xmlDocument.getElementsByTagName( "UPDATER" );
      boolean isDuplicate = false;
      for (int i=0; i<updaterElements.getLength(); i++)
      {
        if(updaterElements.item(i) instanceof Element)
        {
          Updater updater = new Updater( (Element) (updaterElements.item(i)) );
          isDuplicate = false;
          // Compares against every updater already kept, so the first element with a given name
          // wins and later ones are logged and dropped.
          for (int j=0; j<updaterList.size(); j++)
          {
            if (updater.getName().equals(updaterList.get(j).getName() ) )
            {
              isDuplicate = true;
            }
          }
          if(isDuplicate)
          {
            MuseProxy.log(ICELog.ERROR, this, "Duplicate Updater: "+updater.getName() );
          }
          else
          {
            updaterList.add( updater );
          }
        }
      }
    }
    catch (IOException e)
    {
      // A read or parse failure is logged and leaves the manager with whichever updaters were
      // added before it, possibly none.
      MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e) );
    }
    catch (SAXException e)
    {
      MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e) );
    }
  } //~constructor

  public void run()
  {
    Thread.currentThread().setName("UpdatesManager");

    boolean noUpdate = true;
    // Starting at 0 makes the first pass differ from the current epoch minute, so all schedulers
    // are checked at once.
    long previousMinute = 0;
    long currentMinute = 0;

    while( !mustStop )
    {
      previousMinute = currentMinute;
      // Whole minutes since the epoch; for example, 125000 ms gives minute 2.
      currentMinute = System.currentTimeMillis()/(1000*60);

      noUpdate = true;
      // Scheduler.isTime stays true for the whole matching minute, so schedulers are checked only
      // when the minute changes, firing each update once.
      if(previousMinute != currentMinute)
      {
      for( int i = 0; i < updaterList.size(); i++ )
      {
        if( updaterList.get(i).getScheduler().isTime() )
        {
          updaterList.get(i).updatePackage(false);
          noUpdate = false;
        }
      }
      }

      try
      {
        if (noUpdate)
        {
          // A half-minute sleep keeps consecutive checks close enough to see each minute. After an
          // update the sleep is skipped, and the minute check prevents a second firing.
          Thread.sleep(30 * 1000);
        }
      }
      catch( InterruptedException e )
      {
        // An interrupt ends the loop rather than being ignored.
        mustStop = true;
      }
    }
  } //~run

  /**
   * Returns the first updater with an equal name, or null; names are unique after the constructor.
   */
  public Updater getUpdater( String name ){
    for( int i = 0; i < updaterList.size(); i++ ){
      if( updaterList.get(i).getName().equals(name) ){
        return updaterList.get(i);
      }
    }
    return null;
  } //~getUpdater

  /**
   * Reschedules each updater with that name; an unknown name does nothing.
   */
  public void schedule(String name, int type, HashMap<Integer, Integer> moment)
  {
    for( int i = 0; i < updaterList.size(); i++ ){
      if( updaterList.get(i).getName().equals(name) ){
        updaterList.get(i).getScheduler().schedule(type, moment);
      }
    }
  } //~schedule

  public void registerMBeans( MBeanServer mbeanServer ) throws Exception
  {
    for( int i = 0; i < updaterList.size(); i++ )
    {
      // Each updater is registered under an object name ending with its own name. An exception
      // stops the loop and leaves earlier registrations in place.
      ProxyMBeanUtil.registerModelMBean(mbeanServer,Updater.mBeanInfo, updaterList.get(i), "com.soldetix.muse.proxy.update:type=Updater,name="+ updaterList.get(i).getName());
    }
  } //~registerMBeans

  public void saveConfig()
  {
    Document document = null;

    BufferedInputStream bufferedInputStream = null;
    try
    {
      // The document is reread from disk rather than built anew, so content that neither the
      // updaters nor the global IB section write is carried over.
      bufferedInputStream = new BufferedInputStream( new FileInputStream(configurationFile) );
      // do not use validation/validationSchema
      document = ICEXmlUtil.createXmlDocument(bufferedInputStream, false);
    }
    catch(SAXException e)
    {
      MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file "+configurationFile+": "+e.getMessage());
    }
    catch(IOException e)
    {
      MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file "+configurationFile+": "+e.getMessage());
    }
    finally
    {
      try
      {
        if (bufferedInputStream != null)
        {
          bufferedInputStream.close();
        }
      }
      catch(IOException e)
      {
        MuseProxy.log(ICELog.DEBUG, this, "Could not close "+configurationFile+": "+e.getMessage());
      }
    }
    //If the configuration file document was not successfully loaded
    //we do not proceed with losing the configuration file data
    if( document != null )
    {
      for (int i=0; i<updaterList.size(); i++)
      {
        // Each updater writes into the shared document before the global IB fields are applied.
        updaterList.get(i).save(document);
      }

      // save globalIB access information as well
      saveGlobalIBAccessDetailsToDocument(document);

      //the document is written back in the file
      MuseProxyServerUtils.twoStageSaveToDisk(new File(configurationFile), new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")), ICEXmlUtil.documentToString(document, false) );
    }
  } //~saveConfig

  /**
   * For host, port and user, an existing element's value is updated; otherwise a new element is
   * appended to the first ICE-CONFIG element. Values come from the global options via
   * getRawString.
   */
  public void saveGlobalIBAccessDetailsToDocument(Document document)
  {
    // if this element is not in the xml file then we will create one and append it into the document
    if (document.getElementsByTagName("GLOBAL_IB_HOST").getLength() > 0)
    {
      ICEXmlUtil.setSpecificTagValue(document, "GLOBAL_IB_HOST", MuseProxy.getOptions().getRawString("GLOBAL_IB_HOST"));
    }
    else
    {
      Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
      Node newElement = ICEXmlUtil.createElement(document, "GLOBAL_IB_HOST", MuseProxy.getOptions().getRawString("GLOBAL_IB_HOST"));
      iceConfig.appendChild(newElement);
    }
    if (document.getElementsByTagName("GLOBAL_IB_PORT").getLength() > 0)
    {
      ICEXmlUtil.setSpecificTagValue(document, "GLOBAL_IB_PORT", MuseProxy.getOptions().getRawString("GLOBAL_IB_PORT"));
    }
    else
    {
      Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
      Node newElement = ICEXmlUtil.createElement(document, "GLOBAL_IB_PORT", MuseProxy.getOptions().getRawString("GLOBAL_IB_PORT"));
      iceConfig.appendChild(newElement);
    }
    if (document.getElementsByTagName("GLOBAL_IB_USER").getLength() > 0)
    {
      ICEXmlUtil.setSpecificTagValue(document, "GLOBAL_IB_USER", MuseProxy.getOptions().getRawString("GLOBAL_IB_USER"));
    }
    else
    {
      Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
      Node newElement = ICEXmlUtil.createElement(document, "GLOBAL_IB_USER", MuseProxy.getOptions().getRawString("GLOBAL_IB_USER"));
      iceConfig.appendChild(newElement);
    }
    // This attribute node is placed on the password element whether it already existed or is newly
    // created, so the encryption option is written next to the password value.
    Attr encryptionAttr = document.createAttribute("encryption");
    encryptionAttr.setValue(MuseProxy.getOptions().getRawString("GLOBAL_IB_PASSWORD_ENCRYPTION"));
    if (document.getElementsByTagName("GLOBAL_IB_PASSWORD").getLength() > 0)
    {
      Element globalIBPasswordElement = (Element)(document.getElementsByTagName("GLOBAL_IB_PASSWORD").item(0));
      globalIBPasswordElement.setAttributeNode(encryptionAttr);
      ICEXmlUtil.setSpecificTagValue(document, "GLOBAL_IB_PASSWORD", MuseProxy.getOptions().getRawString("GLOBAL_IB_PASSWORD"));
    }
    else
    {
      Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
      Element globalIBPasswordElement = ICEXmlUtil.createElement(document, "GLOBAL_IB_PASSWORD", MuseProxy.getOptions().getRawString("GLOBAL_IB_PASSWORD"));
      iceConfig.appendChild(globalIBPasswordElement);
      globalIBPasswordElement.setAttributeNode(encryptionAttr);
    }
  }//~saveGlobalIBAccessDetailsToDocument

  /**
   * Diagnostic dump of the stop flag, the updater list, each updater on its own tab-indented line,
   * and the configuration file path.
   */
  public void appendObjectInfo( StringBuilder details )
  {
    details.append( "mustStop: " + mustStop + "\n" );
    if( updaterList != null )
    {
      details.append( "updaterList: " + updaterList + "\n" );
      for( int i = 0; i < updaterList.size(); i++ )
        details.append( "\t" + updaterList.get(i) + "\n" );
    }
    details.append( "configurationFile: " + configurationFile + "\n" );
  } //~appendObjectInfo

} //~UpdatesManager
