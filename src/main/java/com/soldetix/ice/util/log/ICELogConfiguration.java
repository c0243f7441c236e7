/*
 * Reads an XML logging configuration and turns it into one ICELoggerProperties per logger, kept in
 * a table keyed by logger name. Both constructors parse the XML through ICEXmlUtil and hand the
 * document to updateLoggers. When LOGGER elements exist, each one's attributes, child elements and
 * scheduled rotations become a properties object. Otherwise the document is read as a single flat
 * configuration stored under "default". After construction the table is only read, either by
 * lookup on a name or as an array of all entries.
 */
package com.soldetix.ice.util.log;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This Object is meant to be used for parsing Log configuration and prepare the parameters in order to create loggers.
 *
 */
public class ICELogConfiguration {

    /**
     * Maps a logger name to its ICELoggerProperties; a later LOGGER with the same name replaces an
     * earlier one, since Hashtable.put overwrites.
     */
    private Hashtable loggersParameters;

    /**
     * Constructor that creates a configuration Object from an InputStream
     *
     * @param in - a stream with the configuration.
     */
    public ICELogConfiguration(InputStream in) throws java.io.IOException {
        loggersParameters = new Hashtable();
        try {
            Document xmlDocument = ICEXmlUtil.createXmlDocument(in, false);
            updateLoggers(xmlDocument);
        } catch(Exception e) {
            // Catching Exception also catches the IOExceptions thrown by updateLoggers, so they
            // are rethrown as new IOExceptions that keep the message but carry no cause.
            throw new java.io.IOException(e.getMessage());
        }
    }
    /**
     * Constructor that creates a configuration object from a file path.
     *
     * @param path - file path with the configuration.
     */
    public ICELogConfiguration(String path) throws java.io.IOException {
        loggersParameters = new Hashtable();
        try {
            FileInputStream in = new FileInputStream(path);
            Document xmlDocument = ICEXmlUtil.createXmlDocument(in, false);
            updateLoggers(xmlDocument);
        } catch(Exception e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    /**
     * Chooses between two layouts: at least one LOGGER element anywhere in the document selects
     * the per-logger path, and otherwise the flat path builds exactly one entry named "default".
     */
    private void updateLoggers(Document xmlDocument) throws java.io.IOException {
        NodeList loggerList = xmlDocument.getElementsByTagName("LOGGER");
        if(loggerList != null && loggerList.getLength() > 0) {
            int lengthLogger = loggerList.getLength();

            for(int i=0; i<lengthLogger; i++) {
                ICELoggerProperties loggerProperties = new ICELoggerProperties();

                Element current = (Element) loggerList.item(i);
                String loggerName = current.getAttribute("name");
                // getAttribute returns an empty string, not null, for a missing attribute, so an
                // unnamed logger is stored under "" while a missing enable reads as true.
                if(loggerName != null) {
                    loggerProperties.setName(loggerName);
                } else {
                    loggerProperties.setName("default");
                }
                // Boolean.valueOf ignores case, so "TRUE" enables the logger while any other
                // non-blank text such as "yes" or "1" disables it.
                String enableString = current.getAttribute("enable");
                if(enableString != null && enableString.trim().length() > 0) {
                    loggerProperties.setEnabled(Boolean.valueOf(enableString).booleanValue());
                } else {
                    loggerProperties.setEnabled(true);
                }

                // A "flush" of "500" sets 500, a blank or absent value gives -1, and a non-numeric
                // value such as "5s" aborts the whole configuration with an IOException.
                String flushIntervalString = current.getAttribute("flush");
                if(flushIntervalString != null && flushIntervalString.trim().length() > 0) {
                    try {
                        loggerProperties.setFlushInterval(Long.parseLong(flushIntervalString));
                    } catch(NumberFormatException e) {
                        throw new java.io.IOException("Configuration file is not consistent. 'flush' attribute must be a number.");
                    }
                } else {
                    loggerProperties.setFlushInterval(-1L);
                }

                NodeList children = current.getChildNodes();

                if(children == null) {
                    throw new java.io.IOException("Configuration file is not consistent. Logger parameters are missing.");
                }

                int lengthChildren = children.getLength();
                for(int j=0; j<lengthChildren; j++) {
                    Node currentChild = children.item(j);
                    // Only direct children that are elements are considered, so whitespace text
                    // and comments between tags are skipped; an element whose ICEXmlUtil value is
                    // null or blank is skipped too, and its pattern or type attribute is then
                    // ignored.
                    if(currentChild.getNodeType() == Node.ELEMENT_NODE && ICEXmlUtil.getNodeValue(currentChild) != null && ICEXmlUtil.getNodeValue(currentChild).trim().length() > 0) {
                        loggerProperties.addProperty(currentChild.getNodeName(), ICEXmlUtil.getNodeValue(currentChild));
                        if("LOG".equals(currentChild.getNodeName())) {
                            String pattern = ((Element)currentChild).getAttribute("pattern");
                            if(pattern != null && pattern.trim().length() > 0){
                                try{
                                    // The SimpleDateFormat is built only to validate the pattern:
                                    // an illegal letter such as "q" throws
                                    // IllegalArgumentException, which becomes an IOException
                                    // naming the logger, and the instance is discarded.
                                    new SimpleDateFormat(pattern);
                                }catch(IllegalArgumentException iaex){
                                    throw new java.io.IOException("Configuration file is not consistent. The LOG's \"pattern\" attribute " +
                                    "value corresponding to LOGGER name=\""+loggerName+"\" should follow the Java SimpleDateFormat conventions.");
                                }
                                loggerProperties.setLogPattern(pattern);
                            }
                        } else if ("LOG_FORMAT".equals(currentChild.getNodeName())) {
                            String formatType = ((Element)currentChild).getAttribute("type");
                            if(formatType!= null && formatType.trim().length()>0){
                                loggerProperties.setLogFormatType(formatType);
                            }
                        }
                    }
                }

                // getElementsByTagName on the LOGGER element finds rotation entries at any depth
                // below it, not only among its direct children.
                NodeList rotateList = current.getElementsByTagName("LOG_SCHEDULED_ROTATION");
                int lengthRotate = rotateList.getLength();

                for(int j = 0; j < lengthRotate; j++) {
                    String type = ((Element)rotateList.item(j)).getAttribute("type");
                    String monthday = ((Element)rotateList.item(j)).getAttribute("monthday");
                    String weekday = ((Element)rotateList.item(j)).getAttribute("weekday");
                    String hour = ((Element)rotateList.item(j)).getAttribute("hour");
                    String minute = ((Element)rotateList.item(j)).getAttribute("minute");

                    // A rotation whose constructor throws is dropped without notice, so the
                    // remaining rules of the same logger still apply.
                    try{
                        ICELogScheduledRotation rule = new ICELogScheduledRotation(type,monthday,weekday,hour,minute);
                        loggerProperties.addScheduledRotation(rule);
                    }catch(Exception ex){
                    }
                }
                loggersParameters.put(loggerProperties.getName(), loggerProperties);
            }
        } else {
            ICELoggerProperties loggerProperties = new ICELoggerProperties();
            loggerProperties.setEnabled(true);
            loggerProperties.setName("default");

            // In the flat layout each value comes from the first element with that tag anywhere in
            // the document, and a missing element yields null through getNodeValue.
            loggerProperties.setLogClass(getNodeValue(xmlDocument, "LOG_CLASS"));
            loggerProperties.setLogFormat(getNodeValue(xmlDocument, "LOG_FORMAT"));
            String formatType = ICEXmlUtil.getAttributeValue(xmlDocument,"LOG_FORMAT","type");
            if(formatType!= null && formatType.trim().length()>0){
                loggerProperties.setLogFormatType(formatType);
            }
            loggerProperties.setLogLevel(getNodeValue(xmlDocument, "DEBUG"));

            long logTimeInterval = 0;
            try{
                // Long.parseLong(null) throws NumberFormatException, so a missing or non-numeric
                // LOG_TIME_INTERVAL falls back to 24; the same scheme gives LOG_MAX_BACKUP_INDEX
                // 10 and LOG_SIZE 1048576.
                logTimeInterval = Long.parseLong(getNodeValue(xmlDocument, "LOG_TIME_INTERVAL"));
            }catch(Exception ex){
                logTimeInterval = 24;
            }
            loggerProperties.setLogTimeInterval(logTimeInterval);

            int logMaxBackupIndex = 0;
            try{
                logMaxBackupIndex = Integer.parseInt(getNodeValue(xmlDocument, "LOG_MAX_BACKUP_INDEX"));
            }catch(Exception ex){
                logMaxBackupIndex = 10;
            }
            loggerProperties.setLogMaxBackupIndex(logMaxBackupIndex);

            loggerProperties.setLogPath(getNodeValue(xmlDocument, "LOG"));
            String pattern = ICEXmlUtil.getAttributeValue(xmlDocument, "LOG", "pattern");
            if(pattern != null && pattern.trim().length() > 0){
                try{
                    new SimpleDateFormat(pattern);
                }catch(IllegalArgumentException iaex){
                    throw new java.io.IOException("Configuration file is not consistent. The 'pattern' attribute " +
                    "value should follow the Java SimpleDateFormat conventions.");
                }
                loggerProperties.setLogPattern(pattern);
            }

            int logSize = 0;
            try{
                logSize = Integer.parseInt(getNodeValue(xmlDocument, "LOG_SIZE"));
            }catch(Exception ex){
                logSize = 1024 * 1024; // 1 mb by default
            }
            loggerProperties.setLogSize(logSize);

            // Searching under the root element covers the whole document, so every
            // LOG_SCHEDULED_ROTATION becomes a rule of the default logger.
            NodeList rotateList = xmlDocument.getDocumentElement().getElementsByTagName("LOG_SCHEDULED_ROTATION");
            int lengthRotate = rotateList.getLength();

            for(int j = 0; j < lengthRotate; j++) {
                String type = ((Element)rotateList.item(j)).getAttribute("type");
                String monthday = ((Element)rotateList.item(j)).getAttribute("monthday");
                String weekday = ((Element)rotateList.item(j)).getAttribute("weekday");
                String hour = ((Element)rotateList.item(j)).getAttribute("hour");
                String minute = ((Element)rotateList.item(j)).getAttribute("minute");

                try{
                    ICELogScheduledRotation rule = new ICELogScheduledRotation(type,monthday,weekday,hour,minute);
                    loggerProperties.addScheduledRotation(rule);
                }catch(Exception ex){
                }
            }
            loggersParameters.put("default", loggerProperties);
        }
    }

    /**
     * Returns the value of the first child node of the first element named nodeName, normally its
     * text; the result is null when no such element exists, when it has no children, or when that
     * first child is itself an element.
     */
    public String getNodeValue(Document xmlDocument, String nodeName) {
        NodeList nl = xmlDocument.getElementsByTagName(nodeName);
        if(nl.getLength() > 0) {
            Node node = nl.item(0);
            if(node.getFirstChild() != null) {
                return node.getFirstChild().getNodeValue();
            }
        }
        return null;
    }

    /**
     * Returns the log infos for logger with specific name.
     *
     * @return ICELoggerProperties with the parameters that are meant to be used in order to prepare a logger.
     */
    public ICELoggerProperties getLoggerProperties(String loggerName) {
        // Returns null for a name that was never configured.
        return (ICELoggerProperties) loggersParameters.get(loggerName);
    }

    /**
     * Returns all the loggers parameters if several loggers were described.
     *
     * @return array of ICELoggerProperties, each of them containing the parameters that are meant to be used in order to prepare a logger.
     */
    public ICELoggerProperties[] getAllLoggersProperties() {
        Collection collection = loggersParameters.values();
        // The array follows the Hashtable's iteration order, not the order of LOGGER elements in
        // the document.
        return (ICELoggerProperties[]) collection.toArray(new ICELoggerProperties[collection.size()]);
    }

}
