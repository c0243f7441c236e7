/*
 * Rewrites paths that point at the old CollectingSearchData task locations so they point into a
 * CollectingSearchData subfolder under center/tasks, editing up to three XML files under MUSE_HOME
 * in place. upgradeStep checks that each file exists and hands it, with a fixed old and new
 * string, to one of three private updaters. Each updater parses the file through XMLUtils, changes
 * only values that equal the old string exactly, and rewrites the whole file through writeXML,
 * which shares the static serializer. main runs the step through UpgradeBase.execute, which sets
 * muse_home and opens the log before upgradeStep builds any path.
 */
package com.soldetix.muse.install.upgrade;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Upgrade2600_9 extends UpgradeBase
{
    /**
     * Created by the first writeXML call and reused for every later write in the same run, so its
     * output settings are applied only once.
     */
    public static Transformer serializer = null;

    public void upgradeStep() throws Exception
    {
        try
        {
            // A missing file is skipped rather than created; the three updates do not depend on
            // one another, and each rewrites only its own file.
            String csdTSKFile = muse_home + "/center/tasks/CollectingSearchData/CollectingSearchData.tsk";
            if(new File(csdTSKFile).exists())
            {
                updateCSDTSKFile(csdTSKFile,
                                 "${MUSE_HOME}/center/CollectingSearchData.xml",
                                 "${MUSE_HOME}/center/tasks/CollectingSearchData/CollectingSearchData.xml");
            }

            String mccXMLFile = muse_home + "/center/MuseCenter.xml";
            if(new File(mccXMLFile).exists())
            {
                updateCenterXMLFile(mccXMLFile,
                                    "${MUSE_HOME}/center/tasks/CollectingSearchData.tsk",
                                    "${MUSE_HOME}/center/tasks/CollectingSearchData/CollectingSearchData.tsk");
            }

            String csdXMLFile = muse_home + "/center/tasks/CollectingSearchData/CollectingSearchData.xml";
            if(new File(csdXMLFile).exists())
            {
                updateCSDXMLFile(csdXMLFile,
                                 "-df '${MUSE_HOME}/center/CollectingSearchData.mds'",
                                 "-df '${MUSE_HOME}/center/tasks/CollectingSearchData/CollectingSearchData.mds'");
            }
        }
        catch( Exception e )
        {
            // The exception text and its stack trace are logged as one entry separated by '|',
            // then rethrown so execute still closes the log and the caller sees the failure.
            log( e.toString() + "|" + getStackTraceString(e) );
            throw e;
        }
    }//end upgradeStep

    public static void main(String[] args) throws Exception
    {
        try
        {
            // execute is called rather than upgradeStep so that MUSE_HOME is read and the log is
            // opened before any path is built from muse_home.
            UpgradeBase up = new Upgrade2600_9();
            up.execute();
        }
        catch( Exception e )
        {
            // This runs after execute's finally block has closed the log; log reopens it for
            // appending, so a failure raised in upgradeStep is written to the log twice.
            log( e.toString() + "|" + getStackTraceString(e) );
            throw e;
        }
    }//end main


//private methods
    private void updateCSDTSKFile(String mccFilePath, String oldValue, String newValue) throws Exception
    {
        // Parse the CollectingSearchData.tsk file
        // and update the <BUILD_FILE> tag for the CollectingSearchData task
            Document document = XMLUtils.parseXML(mccFilePath);

            Element root = document.getDocumentElement();

            // For every TASKS element, the inner loop runs once per TASK but each time looks up
            // the first BUILD_FILE anywhere under that TASKS element, so the same node is checked
            // repeatedly and at most one BUILD_FILE per TASKS element can change.
            NodeList tasksNodeList = root.getElementsByTagName("TASKS");
            for (int i = 0; i < tasksNodeList.getLength(); i++)
            {
                Node taskRuleEl = tasksNodeList.item(i);
                NodeList taskNodeList = ((Element)taskRuleEl).getElementsByTagName("TASK");
                for(int j = 0; j < taskNodeList.getLength(); j++)
                {
                    NodeList buildFileNodeList = ((Element)taskRuleEl).getElementsByTagName("BUILD_FILE");

                    if(buildFileNodeList.getLength() > 0)
                    {
                        Node buildFileNode = buildFileNodeList.item(0);
                        // BUILD_FILE must have a child node here; the comparison is exact with no
                        // trimming, so a value with surrounding whitespace keeps the old path.
                        String buildFileNodeValue = buildFileNode.getFirstChild().getNodeValue();

                        if(buildFileNodeValue.equals(oldValue))
                            buildFileNode.setTextContent(newValue);
                    }

                }
            }

            // The file is written back even when no value matched.
            writeXML(document, mccFilePath);
    }//end updateCSDTSKFile

    private void updateCenterXMLFile(String mccFilePath, String oldValue, String newValue) throws Exception
    {
        // Parse the MuseCenter.xml file
        // and replace the task path in the <TASKS_CONFIG_FILE> list
        Document document = XMLUtils.parseXML(mccFilePath);

        Element root = document.getDocumentElement();

        // Only the first TASKS_CONFIG_FILE element is handled; its text is treated as a
        // ';'-separated list of task file paths.
        NodeList tasksConfigFileNodeList = root.getElementsByTagName("TASKS_CONFIG_FILE");

        if(tasksConfigFileNodeList.getLength() > 0)
        {
            Node tasksConfigFileNode = tasksConfigFileNodeList.item(0);
            String tasksConfigFileNodeValue = tasksConfigFileNode.getFirstChild().getNodeValue();
            // StringTokenizer skips empty tokens, so doubled or leading separators disappear from
            // the rebuilt list.
            StringTokenizer strTok = new StringTokenizer(tasksConfigFileNodeValue, ";");
            String tasksEnabled = new String();
            String taskPath;
            while(strTok.hasMoreTokens())
            {
                taskPath = strTok.nextToken().trim();

                // Each token is trimmed before comparison and written back trimmed, with ';' after
                // every entry including the last. Example: ' a.tsk;
                // ${MUSE_HOME}/center/tasks/CollectingSearchData.tsk' becomes
                // 'a.tsk;${MUSE_HOME}/center/tasks/CollectingSearchData/CollectingSearchData.tsk;'.
                if(taskPath.equals(oldValue))
                    tasksEnabled += newValue;
                else
                    tasksEnabled += taskPath;
                tasksEnabled += ";";
            }

            tasksConfigFileNode.setTextContent(tasksEnabled);

        }
        writeXML(document, mccFilePath);
    }

    private void updateCSDXMLFile(String mccFilePath, String oldValue, String newValue) throws Exception
    {
        // Parse the CollectingSearchData.xml file
        // and update the "line" attribute of the "-df" <arg> in CollectingSearchData
        Document document = XMLUtils.parseXML(mccFilePath);

        Element root = document.getDocumentElement();

        // The search narrows in three levels: a target whose name attribute is
        // collectingSearchData, then java elements under it whose classname is
        // com.soldetix.muse.monitor.MuseMonitor, then every arg under those whose line attribute
        // equals oldValue exactly.
        NodeList projectNodeList = root.getElementsByTagName("target");

        for(int targetIdx = 0; targetIdx < projectNodeList.getLength(); targetIdx++)
        {
            Node targetNode = projectNodeList.item(targetIdx);

            NamedNodeMap attributes = targetNode.getAttributes();

            for (int i = 0; i < attributes.getLength(); i++)
            {
                Attr attr = (Attr)attributes.item(i);

                if(attr.getNodeName().equals("name") && attr.getTextContent().equals("collectingSearchData"))
                {
                            //Get java targets for collectingSearchData
                            NodeList javaNodeList = ((Element)targetNode).getElementsByTagName("java");
                            for (int j = 0 ; j < javaNodeList.getLength(); j++)
                            {
                                Node javaNode = javaNodeList.item(j);
                                NamedNodeMap attributesJavaNode = javaNode.getAttributes();

                                for (int k = 0 ; k < attributesJavaNode.getLength(); k++)
                                {
                                    Attr attrJavaNode = (Attr)attributesJavaNode.item(k);

                                    if(attrJavaNode.getNodeName().equals("classname") && attrJavaNode.getTextContent().equals("com.soldetix.muse.monitor.MuseMonitor"))
                                    {
                                        // getElementsByTagName searches all descendants, so arg
                                        // elements nested deeper inside the java element are
                                        // updated as well.
                                        NodeList argumentsList = ((Element)javaNode).getElementsByTagName("arg");
                                        for (int argIdx = 0; argIdx < argumentsList.getLength(); argIdx++)
                                        {
                                            Node argumentNode = argumentsList.item(argIdx);
                                            NamedNodeMap attributesArgumentNode = argumentNode.getAttributes();
                                            for (int argAttrIdx = 0; argAttrIdx < attributesArgumentNode.getLength(); argAttrIdx++)
                                            {

                                                Attr attrArgumentNode = (Attr)attributesArgumentNode.item(argAttrIdx);
                                                if(attrArgumentNode.getNodeName().equals("line") && attrArgumentNode.getTextContent().equals(oldValue))
                                                    attrArgumentNode.setTextContent(newValue);
                                            }
                                        }
                                    }
                                }
                            }
                }
            }
        }
        writeXML(document, mccFilePath);
    }

    /**
     * The document is normalized first, which merges adjacent text nodes and drops empty ones, and
     * is then serialized over fileName with UTF-8 output encoding, replacing the file's previous
     * content.
     */
    public static void writeXML( Document xmlDoc, String fileName ) throws FileNotFoundException
    {
        // Put DOM Object in File
        xmlDoc.normalize();
        try
        {
            // Only ENCODING is set on the default TransformerFactory's transformer, so indentation
            // and the other output properties keep their defaults.
            if( serializer == null )
            {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                serializer = transformerFactory.newTransformer();
                serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            }
            // The output stream is never closed here, so the written data depends on the stream
            // being flushed when it is released. Transformer errors are rethrown unchecked, so a
            // failed write stops the upgrade.
            serializer.transform( new DOMSource( xmlDoc ), new StreamResult( new FileOutputStream( fileName ) ) );
        }
        catch( TransformerConfigurationException e )
        {
            throw new RuntimeException( e );
        }
        catch( TransformerException e )
        {
            throw new RuntimeException( e );
        }
    }

}
