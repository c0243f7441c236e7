package com.soldetix.muse.xmldb.ibms;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.xmldb.ibms.result.SourceImportResult;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XQueryService;

/**
 * The InfoBase data access: every InfoBase record (source packages, authority records, partners,
 * installation and test history, serial numbers...) lives as an XML document in the eXist
 * database under /db/infobase, one document per record named TYPE.ID.xml, with the record ID in
 * its ID element and its links to other records in IDREF elements (type attribute = record type).
 * <p>
 * Collections: /db/infobase/SP/TYPE for the source package records (SAR, SAX, DAR, TAR, HAR, CAR,
 * AAR, LIR), /db/infobase/CUSTOMER/TYPE for the customer records (PIR, PGR, PER, IHR, SNR, SNH,
 * REG, NEWS, MANUAL), /db/infobase/DEVELOPMENT/TYPE for the development records (TDR, THR, DHR,
 * AHR/CAR, AHR/SAR, AHR/AAR), /db/infobase/templates for the record templates (TYPE.xxx.xml),
 * /db/infobase/lists for the lists (status codes, updated data, SAR index),
 * /db/infobase/functions for stored XQuery functions (NAME.xq) and /db/infobase/conflicts for the
 * records put aside by a partner import.
 * <p>
 * Queries returning several records answer a RESULT-SET with a RESULT per hit.
 */
public class InfoBaseManager
{
    public static final String INFOBASE = "/db/infobase";
    public static final String SP = INFOBASE + "/SP";
    public static final String CUSTOMER = INFOBASE + "/CUSTOMER";
    public static final String DEVELOPMENT = INFOBASE + "/DEVELOPMENT";
    public static final String TEMPLATES = INFOBASE + "/templates";
    public static final String LISTS = INFOBASE + "/lists";
    public static final String FUNCTIONS = INFOBASE + "/functions";
    public static final String CONFLICTS = INFOBASE + "/conflicts";

    private static final String DRIVER = "org.exist.xmldb.DatabaseImpl";

    /** Collection numbers: code -> { collection, resource name prefix }. */
    private static final Map<Integer, String[]> COLLECTIONS = new LinkedHashMap<Integer, String[]>();
    /** Collection names -> code. */
    private static final Map<String, Integer> COLLECTION_ORDER = new HashMap<String, Integer>();

    static
    {
        addCollection(1, "PIR", CUSTOMER + "/PIR", "PIR.");
        addCollection(2, "PGR", CUSTOMER + "/PGR", "PGR.");
        addCollection(3, "PER", CUSTOMER + "/PER", "PER.");
        addCollection(4, "IHR", CUSTOMER + "/IHR", "IHR.");
        addCollection(5, "TDR", DEVELOPMENT + "/TDR", "TDR.");
        addCollection(6, "THR", DEVELOPMENT + "/THR", "THR.");
        addCollection(7, "TAR", SP + "/TAR", "TAR.");
        addCollection(8, "AAR", SP + "/AAR", "AAR.");
        addCollection(9, "DAR", SP + "/DAR", "DAR.");
        addCollection(10, "CAR", SP + "/CAR", "CAR.");
        addCollection(11, "SAX", SP + "/SAX", "SAX.");
        addCollection(12, "SNR", CUSTOMER + "/SNR", "SNR.");
        addCollection(13, "HAR", SP + "/HAR", "HAR.");
        addCollection(14, "SAR", SP + "/SAR", "SAR.");
        addCollection(15, "DHR", DEVELOPMENT + "/DHR", "DHR.");
        addCollection(16, "SNH", CUSTOMER + "/SNH", "SNH.");
        addCollection(17, "REG", CUSTOMER + "/REG", "REG.");
        addCollection(18, "NEWS", CUSTOMER + "/NEWS", "NEWS.");
        addCollection(19, "MANUAL", CUSTOMER + "/MANUAL", "MANUAL.");
        addCollection(22, "AHR_AAR", DEVELOPMENT + "/AHR/AAR", "AHR.aar_");
        addCollection(23, "AHR_CAR", DEVELOPMENT + "/AHR/CAR", "AHR.car_");
        addCollection(24, "AHR_SAR", DEVELOPMENT + "/AHR/SAR", "AHR.sar_");
        addCollection(26, "LIR", SP + "/LIR", "LIR.");
    }

    private static void addCollection(int code, String name, String path, String prefix)
    {
        COLLECTIONS.put(Integer.valueOf(code), new String[] { path, prefix, name });
        COLLECTION_ORDER.put(name, Integer.valueOf(code));
    }

    private static ICELog log = null;

    private final String xmldbURL;
    private final String baseURI;
    private final String user;
    private final String password;

    /** Cache of the development status codes list. */
    private String statusCodesCache = null;

    /**
     * Connects to the database of an XML:DB URL such as
     * <code>xmldb:exist:http://user:password@host:port/exist/xmlrpc</code> (remote server) or
     * <code>xmldb:exist:///</code> (embedded database).
     */
    public InfoBaseManager(String xmldbURL) throws XMLDBException, IOException
    {
        this.xmldbURL = xmldbURL;
        String rest = xmldbURL.startsWith("xmldb:exist:") ? xmldbURL.substring("xmldb:exist:".length()) : xmldbURL;
        if (rest.startsWith("https:"))
        {
            // the XML:DB driver speaks TLS only with its certificate and host checks off; sent as http, the
            // credentials and data would cross the network in the clear
            throw new MalformedURLException("Secure XML:DB locations are not supported.");
        }
        if (rest.startsWith("http:"))
        {
            rest = rest.substring(rest.indexOf(':') + 1);
        }
        String parsedUser = null;
        String parsedPassword = null;
        if (rest.startsWith("//") && !rest.startsWith("///"))
        {
            int at = rest.indexOf('@');
            int slash = rest.indexOf('/', 2);
            if (at > 0 && (slash < 0 || at < slash))
            {
                String credentials = rest.substring(2, at);
                int colon = credentials.indexOf(':');
                parsedUser = colon < 0 ? credentials : credentials.substring(0, colon);
                parsedPassword = colon < 0 ? "" : credentials.substring(colon + 1);
                rest = "//" + rest.substring(at + 1);
            }
        }
        this.user = parsedUser == null ? "admin" : parsedUser;
        this.password = parsedPassword == null ? "" : parsedPassword;
        // an embedded database (xmldb:exist:///...) has no server part
        String uri = rest.startsWith("///") ? "xmldb:exist://" : "xmldb:exist:" + rest;
        while (uri.endsWith("/") && !uri.endsWith("//"))
        {
            uri = uri.substring(0, uri.length() - 1);
        }
        this.baseURI = uri;
        registerDriver();
        // fails early when the database cannot be reached
        Collection root = DatabaseManager.getCollection(collectionURI("/db"), user, password);
        if (root == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No database at [" + baseURI + "].");
        }
        root.close();
        log(ICELog.NOTICE, "InfoBase manager connected to " + baseURI);
    }

    private static synchronized void registerDriver() throws XMLDBException
    {
        for (Database database : DatabaseManager.getDatabases())
        {
            if (database.getClass().getName().equals(DRIVER))
            {
                return;
            }
        }
        try
        {
            Database database = (Database) Class.forName(DRIVER).getDeclaredConstructor().newInstance();
            database.setProperty("create-database", "true");
            DatabaseManager.registerDatabase(database);
        }
        catch (ReflectiveOperationException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Unable to load the XML:DB driver " + DRIVER + ": " + e.getMessage());
        }
    }

    public static void setLog(ICELog newLog)
    {
        log = newLog;
    }

    private void log(int level, String message)
    {
        if (log != null)
        {
            log.log(level, "InfoBaseManager", message);
        }
    }

    public String getDBUser()
    {
        return user;
    }

    public String getDBPassword()
    {
        return password;
    }

    public void clearManagerCache()
    {
        synchronized (this)
        {
            statusCodesCache = null;
        }
        log(ICELog.NOTICE, "InfoBase manager cache cleared.");
    }

    // ---------------------------------------------------------------------------------------
    // XML:DB primitives
    // ---------------------------------------------------------------------------------------

    private String collectionURI(String path)
    {
        return baseURI + normalize(path);
    }

    private static String normalize(String path)
    {
        String p = path.trim();
        while (p.length() > 1 && p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    private Collection getCollection(String path) throws XMLDBException
    {
        return DatabaseManager.getCollection(collectionURI(path), user, password);
    }

    /** Returns the collection, creating it and its missing parents. */
    private Collection getOrCreateCollection(String path) throws XMLDBException
    {
        String p = normalize(path);
        Collection collection = getCollection(p);
        if (collection != null)
        {
            return collection;
        }
        int slash = p.lastIndexOf('/');
        if (slash <= 0)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Collection not found: " + p);
        }
        Collection parent = getOrCreateCollection(p.substring(0, slash));
        try
        {
            CollectionManagementService service = (CollectionManagementService) parent.getService("CollectionManagementService", "1.0");
            return service.createCollection(p.substring(slash + 1));
        }
        finally
        {
            parent.close();
        }
    }

    /**
     * Returns a stored XML resource as text.
     *
     * @throws XMLDBException with a "document not found" message when it is missing
     */
    public String getXMLResourceFromDatabase(String collectionPath, String resourceID) throws XMLDBException
    {
        String content = readResource(collectionPath, resourceID);
        if (content == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "document not found: " + normalize(collectionPath) + "/" + resourceID);
        }
        return content;
    }

    /** Returns a stored XML resource as text, or null. */
    private String readResource(String collectionPath, String resourceID) throws XMLDBException
    {
        checkName(resourceID);
        Collection collection = getCollection(collectionPath);
        if (collection == null)
        {
            return null;
        }
        try
        {
            Resource resource = collection.getResource(resourceID);
            return resource == null ? null : (String) resource.getContent();
        }
        finally
        {
            collection.close();
        }
    }

    /** Stores an XML resource, creating the collection when missing. */
    public void storeXMLResourceIntoDatabase(String collectionPath, String resourceID, String xml) throws XMLDBException
    {
        checkName(resourceID);
        Collection collection = getOrCreateCollection(collectionPath);
        try
        {
            XMLResource resource = (XMLResource) collection.createResource(resourceID, XMLResource.RESOURCE_TYPE);
            resource.setContent(xml);
            collection.storeResource(resource);
            log(ICELog.DEBUG, "Stored " + normalize(collectionPath) + "/" + resourceID);
        }
        finally
        {
            collection.close();
        }
    }

    public void removeResourceFromDatabase(String collectionPath, String resourceID) throws XMLDBException, IOException, SAXException
    {
        removeResource(collectionPath, resourceID);
    }

    /** Removes a resource; returns false when it did not exist. */
    private boolean removeResource(String collectionPath, String resourceID) throws XMLDBException
    {
        checkName(resourceID);
        Collection collection = getCollection(collectionPath);
        if (collection == null)
        {
            return false;
        }
        try
        {
            Resource resource = collection.getResource(resourceID);
            if (resource == null)
            {
                return false;
            }
            collection.removeResource(resource);
            log(ICELog.DEBUG, "Removed " + normalize(collectionPath) + "/" + resourceID);
            return true;
        }
        finally
        {
            collection.close();
        }
    }

    /** Resource names never hold a path. */
    private static void checkName(String resourceID) throws XMLDBException
    {
        if (resourceID == null || resourceID.length() == 0 || resourceID.indexOf('/') >= 0 || resourceID.equals("..") || resourceID.equals("."))
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Invalid resource name [" + resourceID + "].");
        }
    }

    /**
     * Runs an XQuery with the given external variables (name, value pairs, all strings) and
     * returns the serialized items.
     */
    private String[] run(String contextPath, String xquery, String... variables) throws XMLDBException
    {
        Collection collection = getCollection(contextPath == null ? "/db" : contextPath);
        if (collection == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Collection not found: " + contextPath);
        }
        try
        {
            XQueryService service = (XQueryService) collection.getService("XQueryService", "1.0");
            service.setProperty(OutputKeys.INDENT, "no");
            StringBuilder prolog = new StringBuilder();
            for (int i = 0; i + 1 < variables.length; i += 2)
            {
                service.declareVariable(variables[i], variables[i + 1] == null ? "" : variables[i + 1]);
                prolog.append("declare variable $").append(variables[i]).append(" external;\n");
            }
            ResourceSet result = service.query(prolog + xquery);
            String[] items = new String[(int) result.getSize()];
            int k = 0;
            for (ResourceIterator it = result.getIterator(); it.hasMoreResources();)
            {
                Object content = it.nextResource().getContent();
                items[k++] = content == null ? "" : content.toString();
            }
            return items;
        }
        finally
        {
            collection.close();
        }
    }

    private String runString(String xquery, String... variables) throws XMLDBException
    {
        StringBuilder sb = new StringBuilder();
        for (String item : run(INFOBASE, xquery, variables))
        {
            sb.append(item);
        }
        return sb.toString();
    }

    /** Runs an XQuery answering one element and returns it as a document. */
    private Document runDocument(String xquery, String... variables) throws XMLDBException
    {
        return parse(runString(xquery, variables));
    }

    /** Runs an XQuery and returns its items, each one a RESULT, in a RESULT-SET document. */
    private Document runResultSet(String xquery, String... variables) throws XMLDBException
    {
        return parse(toResultSet(run(INFOBASE, xquery, variables), 0, Integer.MAX_VALUE));
    }

    private static String toResultSet(String[] items, int from, int count)
    {
        StringBuilder sb = new StringBuilder();
        int end = (int) Math.min((long) from + count, items.length);
        sb.append("<RESULT-SET count=\"").append(Math.max(0, end - from)).append("\" hits=\"").append(items.length).append("\">");
        for (int i = from; i < end; i++)
        {
            String item = items[i].trim();
            if (item.startsWith("<RESULT>") || item.startsWith("<RESULT ") || item.startsWith("<RESULT/>"))
            {
                sb.append(item);
            }
            else
            {
                sb.append("<RESULT>").append(item.startsWith("<") ? item : escape(item)).append("</RESULT>");
            }
        }
        return sb.append("</RESULT-SET>").toString();
    }

    private static Document parse(String xml) throws XMLDBException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        }
        catch (ParserConfigurationException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage());
        }
        catch (SAXException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Invalid XML from the database: " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage());
        }
    }

    private static String serialize(Document doc) throws XMLDBException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException e)
        {
            throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage());
        }
    }

    private static String escape(String text)
    {
        if (text == null)
        {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String element(String name, String value)
    {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String join(String[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++)
        {
            if (values[i] != null && values[i].trim().length() > 0)
            {
                sb.append(sb.length() > 0 ? "\n" : "").append(values[i].trim());
            }
        }
        return sb.toString();
    }

    private static String join(List<String> values)
    {
        return join(values == null ? null : values.toArray(new String[0]));
    }

    private static String now()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String today()
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The IDs given as one string: separated by ';' (a '\;' stays in the ID), ',' or blanks. */
    private static String[] splitIDs(String ids)
    {
        if (ids == null)
        {
            return new String[0];
        }
        java.util.List<String> list = new java.util.ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < ids.length(); i++)
        {
            char c = ids.charAt(i);
            if (c == '\\' && i + 1 < ids.length() && ids.charAt(i + 1) == ';')
            {
                current.append(';');
                i++;
            }
            else if (c == ';' || c == ',' || Character.isWhitespace(c))
            {
                if (current.length() > 0)
                {
                    list.add(current.toString());
                }
                current.setLength(0);
            }
            else
            {
                current.append(c);
            }
        }
        if (current.length() > 0)
        {
            list.add(current.toString());
        }
        return list.toArray(new String[0]);
    }

    /** XQuery function library put before the queries that need it. */
    private static final String LIB =
        "declare function local:ids($s as xs:string) as xs:string* { tokenize($s, '&#10;')[. ne ''] };\n" +
        "declare function local:col($type as xs:string) as xs:string {\n" +
        "  if ($type = ('PIR','PGR','PER','IHR','SNR','SNH','REG','NEWS','MANUAL')) then concat('" + CUSTOMER + "/', $type)\n" +
        "  else if ($type = ('TDR','THR','DHR')) then concat('" + DEVELOPMENT + "/', $type)\n" +
        "  else concat('" + SP + "/', $type) };\n" +
        "declare function local:records($type as xs:string) as element()* { collection(local:col($type))/*[local-name() = $type] };\n";

    // ---------------------------------------------------------------------------------------
    // Numbered collections
    // ---------------------------------------------------------------------------------------

    public int getCollectionOrder(String collectionName) throws XMLDBException, IOException
    {
        Integer code = collectionName == null ? null : COLLECTION_ORDER.get(collectionName.toUpperCase());
        return code == null ? -1 : code.intValue();
    }

    private static String[] collection(int code) throws XMLDBException
    {
        String[] collection = COLLECTIONS.get(Integer.valueOf(code));
        if (collection == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Unknown InfoBase collection [" + code + "].");
        }
        return collection;
    }

    /** Returns a record of a numbered collection, or null. */
    public Document getInfoBaseDocument(int collectionNumber, String id) throws XMLDBException, IOException
    {
        String[] collection = collection(collectionNumber);
        String content = readResource(collection[0], collection[1] + id + ".xml");
        return content == null ? null : parse(content);
    }

    /**
     * Returns a record of a numbered collection; a missing record gives null or, when
     * <i>mustExist</i>, an XMLDBException saying "not found".
     */
    public Document getInfoBaseXmlDocument(int collectionNumber, String id, boolean mustExist, String targetName) throws XMLDBException, IOException
    {
        Document doc = getInfoBaseDocument(collectionNumber, id);
        if (doc == null && mustExist)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, collection(collectionNumber)[2] + " record [" + id + "] of [" + targetName + "] not found.");
        }
        return doc;
    }

    public void setInfoBaseXmlDocument(int collectionNumber, String id, Document doc) throws XMLDBException, IOException
    {
        String[] collection = collection(collectionNumber);
        storeXMLResourceIntoDatabase(collection[0], collection[1] + id + ".xml", serialize(doc));
    }

    public void removeInfoBaseXmlDocument(int collectionNumber, String id) throws XMLDBException, IOException
    {
        String[] collection = collection(collectionNumber);
        removeResource(collection[0], collection[1] + id + ".xml");
    }

    /**
     * Returns the records of the given IDs from the resources <i>pathPrefix</i>ID.xml, in the
     * order of the IDs, in a RESULT-SET.
     */
    public String getInfoBaseXmlDocumentEx(String type, String pathPrefix, String[] ids, String mapTargetID) throws XMLDBException, IOException, SAXException
    {
        int slash = pathPrefix.lastIndexOf('/');
        String collectionPath = pathPrefix.substring(0, slash);
        String prefix = pathPrefix.substring(slash + 1);
        StringBuilder sb = new StringBuilder("<RESULT-SET>");
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            String content = readResource(collectionPath, prefix + ids[i].trim() + ".xml");
            if (content == null)
            {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, type + " record [" + ids[i] + "] of [" + mapTargetID + "] not found.");
            }
            sb.append(serialize(parse(content)));
        }
        return sb.append("</RESULT-SET>").toString();
    }

    /**
     * Returns the template of a record type (templates/TYPE.xxx.xml) with its ID set.
     */
    public Document getInfoBaseTemplateDocument(String type, String id) throws XMLDBException, IOException
    {
        Document doc = parse(getXMLResourceFromDatabase(TEMPLATES, type + ".xxx.xml"));
        NodeList idNodes = doc.getDocumentElement().getElementsByTagName("ID");
        if (idNodes.getLength() > 0)
        {
            idNodes.item(0).setTextContent(id);
        }
        return doc;
    }

    public void setInfoBaseLIRDocument(String lirID, String fileName, long size, String version) throws XMLDBException, IOException
    {
        storeXMLResourceIntoDatabase(SP + "/LIR", "LIR." + lirID + ".xml",
            "<LIR>" + element("ID", lirID) + element("NAME", fileName) + element("SIZE", String.valueOf(size))
            + element("VERSION", version) + element("DATE_UPDATED", MuseInfoBaseUtil.getUTCTime(new Date())) + "</LIR>");
    }

    /**
     * Tells whether a record of a type exists (the DocumentIdValidator check of the views).
     */
    public boolean idExists(String type, String id)
    {
        if (type == null || id == null || !type.matches("[A-Za-z_]+"))
        {
            return false;
        }
        try
        {
            return "true".equals(runString(LIB + "exists(local:records($type)[ID = $id])", "type", type.toUpperCase(), "id", id));
        }
        catch (XMLDBException e)
        {
            log(ICELog.ERROR, "idExists(" + type + ", " + id + "): " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------------------

    public String query(String collectionPath, String xquery, int howMany, int start) throws XMLDBException, IOException, SAXException
    {
        return query(collectionPath, xquery, howMany, start, false);
    }

    /**
     * Runs an XQuery on a collection and returns hits <i>start</i> (1-based) to
     * <i>start+howMany-1</i> in a RESULT-SET; updating queries (<i>synchronize</i>) run one at a
     * time.
     */
    public String query(String collectionPath, String xquery, int howMany, int start, boolean synchronize) throws XMLDBException, IOException, SAXException
    {
        String[] items;
        if (synchronize)
        {
            synchronized (this)
            {
                items = run(collectionPath, xquery);
            }
        }
        else
        {
            items = run(collectionPath, xquery);
        }
        return toResultSet(items, Math.max(0, start - 1), howMany);
    }

    /**
     * Runs a stored XQuery function (functions/NAME.xq).
     */
    public String executeFunction(String functionName) throws XMLDBException
    {
        if (functionName == null || !functionName.matches("[A-Za-z0-9_.-]+"))
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Invalid function name [" + functionName + "].");
        }
        Collection collection = getCollection(FUNCTIONS);
        String source = null;
        if (collection != null)
        {
            try
            {
                Resource resource = collection.getResource(functionName + ".xq");
                Object content = resource == null ? null : resource.getContent();
                source = content instanceof byte[] ? new String((byte[]) content, java.nio.charset.StandardCharsets.UTF_8) : (String) content;
            }
            finally
            {
                collection.close();
            }
        }
        if (source == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "Function [" + functionName + "] not found.");
        }
        synchronized (this)
        {
            return toResultSet(run(INFOBASE, source), 0, Integer.MAX_VALUE);
        }
    }

    public void reindexCollection(String collectionPath) throws XMLDBException
    {
        run("/db", "xmldb:reindex($path)", "path", normalize(collectionPath));
        log(ICELog.NOTICE, "Reindexed " + collectionPath);
    }

    /**
     * Writes the SAR index (ID, NAME, STATUS of every source) to lists/SAR_INDEX.xml and returns it.
     */
    public String createSARIndex() throws XMLDBException
    {
        String index = runString(LIB + "<SAR_INDEX date='{current-dateTime()}'>{for $s in local:records('SAR') order by $s/ID return <SAR>{$s/ID, $s/NAME, $s/STATUS}</SAR>}</SAR_INDEX>");
        storeXMLResourceIntoDatabase(LISTS, "SAR_INDEX.xml", index);
        return index;
    }

    // ---------------------------------------------------------------------------------------
    // Updated data, status codes
    // ---------------------------------------------------------------------------------------

    /** Date of the newest SAR change. */
    public String getLastUpdateDate() throws XMLDBException, IOException
    {
        return runString(LIB + "string((for $d in local:records('SAR')/LAST_UPDATE order by $d descending return $d)[1])");
    }

    /** A value of the repack counters list (lists/UPDATED_DATA.xml). */
    public String getUpdatedData(String updateKey) throws XMLDBException, IOException
    {
        String content = readResource(LISTS, "UPDATED_DATA.xml");
        if (content == null || updateKey == null)
        {
            return null;
        }
        NodeList nodes = parse(content).getDocumentElement().getElementsByTagName(updateKey);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public void setUpdatedData(String newCount, String updatedCount, String failedCount) throws XMLDBException, IOException
    {
        storeXMLResourceIntoDatabase(LISTS, "UPDATED_DATA.xml", "<UPDATED_DATA>" + element("newSourcesRepack", newCount)
            + element("updatedSourcesRepack", updatedCount) + element("failedSourcesRepack", failedCount)
            + element("lastGIBUpdate", now()) + "</UPDATED_DATA>");
    }

    /** The development status codes list (lists/STATUS_CODES.xml, root holds STATUS_CODES). */
    public String getDevelopmentStatusCodes() throws XMLDBException, IOException, SAXException
    {
        synchronized (this)
        {
            if (statusCodesCache == null)
            {
                String content = getXMLResourceFromDatabase(LISTS, "STATUS_CODES.xml");
                statusCodesCache = content.contains("<STATUS_CODES_LIST") ? content : "<STATUS_CODES_LIST>" + content + "</STATUS_CODES_LIST>";
            }
            return statusCodesCache;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Partners and access rights
    // ---------------------------------------------------------------------------------------

    /** The PRODUCTS of a partner, or else of its group. */
    public String getPartnerProducts(String user, String group) throws XMLDBException, IOException
    {
        return runString(LIB + "let $p := (local:records('PIR')[ID = $user]/PRODUCTS, local:records('PGR')[ID = $group]/PRODUCTS)[1] return string($p)",
            "user", user, "group", group);
    }

    /** The simple fields of a partner record, by element name. */
    public Map<String, String> getPartnerInformation(String user) throws XMLDBException, IOException, SAXException
    {
        Map<String, String> information = new LinkedHashMap<String, String>();
        String content = runString(LIB + "(local:records('PIR')[ID = $user])[1]", "user", user);
        if (content.length() > 0)
        {
            NodeList children = parse(content).getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getFirstChild() != null
                        && child.getChildNodes().getLength() == 1 && child.getFirstChild().getNodeType() == Node.TEXT_NODE
                        && !child.getNodeName().startsWith("FTP_") && !child.getNodeName().equals("IDREF"))
                {
                    information.put(child.getNodeName(), child.getTextContent());
                }
            }
        }
        return information;
    }

    public Document getPartnerFTPAccess(String partnerID) throws XMLDBException, IOException
    {
        return runDocument(LIB + "let $p := (local:records('PIR')[ID = $id])[1] return <FTP_ACCESS>{$p/FTP_USER, $p/FTP_PASSWORD}</FTP_ACCESS>", "id", partnerID);
    }

    public Document getPartners() throws XMLDBException, IOException
    {
        return runResultSet(LIB + "for $p in local:records('PIR') order by $p/NAME return <RESULT>{$p/ID, $p/NAME, $p/CUSTOMER_CODE, $p/TYPE, $p/EMAIL}</RESULT>");
    }

    /**
     * A partner may download a source that is not exclusive, or is exclusive (IDREF PER) to it or
     * its customer, or belongs (IDREF PIR) to it.
     */
    public boolean checkSourceAccessRights(String sarID, String partnerID, String customerID) throws XMLDBException, IOException
    {
        return "true".equals(runString(LIB +
            "let $s := (local:records('SAR')[ID = $sar])[1]\n" +
            "let $owners := ($partner, $customer)[. ne '']\n" +
            "let $exclusive := for $e in local:records('PER')[ID = $s/IDREF[@type = 'PER']] return ($e/IDREF[@type = 'PIR'], $e/CUSTOMER_ID)\n" +
            "return exists($s) and (empty($s/IDREF[@type = 'PER']) or $exclusive = $owners or $s/IDREF[@type = 'PIR'] = $owners)",
            "sar", sarID, "partner", partnerID, "customer", customerID));
    }

    /**
     * As checkSourceAccessRights for a package record of the given type; a package file (LIR) is
     * named by its file name, its record ID being MuseInfoBaseUtil.doID of it.
     */
    public boolean checkPackageAccessRights(String recordID, String partnerID, String customerID, String type) throws XMLDBException, IOException
    {
        if (type == null || "SAR".equalsIgnoreCase(type) || "Search".equalsIgnoreCase(type))
        {
            return checkSourceAccessRights(recordID, partnerID, customerID);
        }
        if (!type.matches("[A-Za-z_]+"))
        {
            return false;
        }
        return "true".equals(runString(LIB +
            "let $s := (local:records($type)[ID = $id])[1]\n" +
            "let $owners := ($partner, $customer)[. ne '']\n" +
            "let $exclusive := for $e in local:records('PER')[ID = $s/IDREF[@type = 'PER']] return ($e/IDREF[@type = 'PIR'], $e/CUSTOMER_ID)\n" +
            "return exists($s) and (empty($s/IDREF[@type = ('PER','PIR')]) or $exclusive = $owners or $s/IDREF[@type = 'PIR'] = $owners)",
            "type", type.toUpperCase(), "id", "LIR".equalsIgnoreCase(type) ? MuseInfoBaseUtil.doID(recordID) : recordID, "partner", partnerID, "customer", customerID));
    }

    public Document getManualInfo(String manualID, String partnerID, String museVersion) throws XMLDBException
    {
        return runDocument(LIB +
            "let $m := (local:records('MANUAL')[ID = $id][empty(VERSION) or $version = '' or VERSION = $version]" +
            "[empty(IDREF[@type = 'PIR']) or IDREF[@type = 'PIR'] = $partner])[1] return if ($m) then $m else <MANUAL/>",
            "id", manualID, "partner", partnerID, "version", museVersion);
    }

    public Document getNews(String startDate, String endDate, String type, String partnerID) throws XMLDBException, IOException
    {
        return runResultSet(LIB +
            "for $n in local:records('NEWS')[($start = '' or DATE >= $start) and ($end = '' or DATE <= $end) and ($type = '' or TYPE = $type)" +
            " and (empty(IDREF[@type = 'PIR']) or IDREF[@type = 'PIR'] = $partner)] order by $n/DATE descending return <RESULT>{$n/*}</RESULT>",
            "start", startDate, "end", endDate, "type", type, "partner", partnerID);
    }

    // ---------------------------------------------------------------------------------------
    // Source information
    // ---------------------------------------------------------------------------------------

    private static final String SOURCE_INFO =
        "declare function local:info($s as element()) as element() {\n" +
        "  let $tar := (local:records('TAR')[ID = $s/IDREF[@type = 'TAR']])[1]\n" +
        "  let $dar := (local:records('DAR')[ID = $s/IDREF[@type = 'DAR']])[1]\n" +
        "  return <RESULT>{$s/ID, $s/NAME, $s/FULL_NAME, $s/DESCRIPTION, $s/STATUS, $s/PACKAGE_VERSION, $s/DATE, $s/LAST_UPDATE, $s/TEST_STATUS,\n" +
        "    if ($tar) then <TAR>{$tar/ID, $tar/NAME}</TAR> else (), if ($dar) then <DAR>{$dar/ID, $dar/NAME, $dar/URL}</DAR> else ()}</RESULT> };\n";

    public String getTargetInfo(String recordID) throws XMLDBException
    {
        return getTargetsInfo(new String[] { recordID });
    }

    public String getTargetsInfo(String[] recordIDs) throws XMLDBException
    {
        return toResultSet(run(INFOBASE, LIB + SOURCE_INFO + "for $id in local:ids($ids) for $s in (local:records('SAR')[ID = $id])[1] return local:info($s)", "ids", join(recordIDs)), 0, Integer.MAX_VALUE);
    }

    public Document getSourcesDescription(String[] sourceIDs, String lastRunDate) throws XMLDBException
    {
        return runResultSet(LIB + "for $s in local:records('SAR')[(empty(local:ids($ids)) or ID = local:ids($ids)) and ($date = '' or DESCRIPTION_DATE > $date)]" +
            " return <RESULT>{$s/ID, $s/NAME, $s/DESCRIPTION, $s/DESCRIPTION_DATE}</RESULT>", "ids", join(sourceIDs), "date", lastRunDate);
    }

    /** Sets the DESCRIPTION of a source and records who changed it when. */
    public Document updateSourceDescription(String sourceID, String sourceDescription, String ip) throws XMLDBException
    {
        synchronized (this)
        {
            return runResultSet(LIB +
                "let $s := (local:records('SAR')[ID = $id])[1] return if (empty($s)) then <RESULT><ERROR>Source [{$id}] not found.</ERROR></RESULT> else (\n" +
                "  if ($s/DESCRIPTION) then update value $s/DESCRIPTION with $description else update insert <DESCRIPTION>{$description}</DESCRIPTION> into $s,\n" +
                "  if ($s/DESCRIPTION_DATE) then update value $s/DESCRIPTION_DATE with $now else update insert <DESCRIPTION_DATE>{$now}</DESCRIPTION_DATE> into $s,\n" +
                "  if ($s/DESCRIPTION_IP) then update value $s/DESCRIPTION_IP with $ip else update insert <DESCRIPTION_IP>{$ip}</DESCRIPTION_IP> into $s,\n" +
                "  <RESULT>{$s/ID}<DESCRIPTION>{$description}</DESCRIPTION></RESULT>)",
                "id", sourceID, "description", sourceDescription, "ip", ip, "now", now());
        }
    }

    public Document getSourcePackageUpdatesInfo(String[] recordIDs) throws XMLDBException, IOException
    {
        return runResultSet(LIB + "for $id in local:ids($ids) for $s in (local:records('SAR')[ID = $id])[1] return <RESULT>{$s/ID, $s/NAME, $s/PACKAGE_VERSION, $s/DATE, $s/LAST_UPDATE, $s/STATUS}</RESULT>", "ids", join(recordIDs));
    }

    public Document getSourcesListByStatus(String[] statuses, String afterDate) throws XMLDBException, IOException, SAXException
    {
        return runResultSet(LIB + "for $s in local:records('SAR')[STATUS = local:ids($statuses) and ($date = '' or LAST_UPDATE > $date)] order by $s/ID return <RESULT>{$s/ID, $s/NAME, $s/STATUS, $s/LAST_UPDATE}</RESULT>",
            "statuses", join(statuses), "date", afterDate == null ? "" : afterDate);
    }

    /** The sources changed since their last package (LAST_UPDATE newer than DATE). */
    public Document getUpdatedSources() throws XMLDBException, IOException, SAXException
    {
        return runDocument(LIB + "<UPDATED_SOURCES>{for $s in local:records('SAR')[string(LAST_UPDATE) > string(DATE)] order by $s/ID return <SAR>{$s/ID, $s/NAME, $s/LAST_UPDATE}</SAR>}</UPDATED_SOURCES>");
    }

    public String getExclusiveSources(String ownerID) throws XMLDBException, IOException, SAXException
    {
        return toResultSet(run(INFOBASE, LIB +
            "for $e in local:records('PER')[$owner = '' or IDREF[@type = 'PIR'] = $owner or CUSTOMER_ID = $owner]\n" +
            "for $s in local:records('SAR')[IDREF[@type = 'PER'] = $e/ID] return <RESULT>{$s/ID, $s/NAME}<EXCLUSIVE>{$e/ID, $e/NAME}</EXCLUSIVE></RESULT>",
            "owner", ownerID == null ? "" : ownerID), 0, Integer.MAX_VALUE);
    }

    /** Stores the new package date of a source. */
    public void updateSourcePackageDate(String mapTargetID, String date) throws XMLDBException, IOException, SAXException
    {
        synchronized (this)
        {
            runString(LIB + "for $s in local:records('SAR')[ID = $id] return if ($s/DATE) then update value $s/DATE with $date else update insert <DATE>{$date}</DATE> into $s",
                "id", mapTargetID, "date", date);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Package versions and status
    // ---------------------------------------------------------------------------------------

    public Document getGlobalSourcePackagesVersionInfo(String[] targetIDs) throws XMLDBException, IOException, SAXException
    {
        return getGlobalPackagesVersionInfo(targetIDs, "SAR");
    }

    public Document getGlobalPackagesVersionInfo(String[] targetIDs, String type) throws XMLDBException, IOException, SAXException
    {
        return runResultSet(LIB + "for $s in local:records($type)[empty(local:ids($ids)) or ID = local:ids($ids)] order by $s/ID" +
            " return <RESULT>{$s/ID, $s/NAME}<VERSION>{string(($s/PACKAGE_VERSION, $s/VERSION)[1])}</VERSION>{$s/DATE, $s/STATUS}</RESULT>",
            "ids", join(targetIDs), "type", recordType(type));
    }

    public Document getSourcePackagesInfo(String[] targetIDs) throws XMLDBException, IOException, SAXException
    {
        return getPackagesInfo(targetIDs, "SAR");
    }

    public Document getPackagesInfo(String[] targetIDs, String type) throws XMLDBException, IOException, SAXException
    {
        return runResultSet(LIB + "for $s in local:records($type)[empty(local:ids($ids)) or ID = local:ids($ids)] order by $s/ID" +
            " return <RESULT>{$s/*[not(self::IDREF)]}{for $r in $s/IDREF return <IDREF type='{$r/@type}'>{string($r)}</IDREF>}</RESULT>",
            "ids", join(targetIDs), "type", recordType(type));
    }

    private static String recordType(String type) throws XMLDBException
    {
        if (type == null || type.length() == 0 || "Search".equalsIgnoreCase(type))
        {
            return "SAR";
        }
        if (!type.matches("[A-Za-z_]+"))
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Invalid package type [" + type + "].");
        }
        return type.toUpperCase();
    }

    /** The last test status of a source for a delivery mode ("200" when never tested). */
    public String getTestHistoryStatus(String targetID, String deliveryMode, boolean computeTestStatus) throws XMLDBException, IOException, SAXException
    {
        String status = runString(LIB +
            "let $t := (for $e in local:records('THR')[ID = $id or IDREF[@type = 'SAR'] = $id]/TEST[$mode = '' or empty(@mode) or @mode = $mode] order by $e/DATE descending return $e)[1]\n" +
            "return if ($compute = 'true' or empty((local:records('SAR')[ID = $id])[1]/TEST_STATUS)) then string($t/STATUS) else string((local:records('SAR')[ID = $id])[1]/TEST_STATUS)",
            "id", targetID, "mode", deliveryMode == null ? "" : deliveryMode, "compute", String.valueOf(computeTestStatus));
        return status.length() == 0 ? null : status;
    }

    public Document getTestHistoryStatus(String[] targetIDs, String deliveryMode) throws XMLDBException, IOException, SAXException
    {
        StringBuilder sb = new StringBuilder("<RESULT-SET>");
        for (int i = 0; targetIDs != null && i < targetIDs.length; i++)
        {
            String status = getTestHistoryStatus(targetIDs[i], deliveryMode, true);
            sb.append("<RESULT>").append(element("ID", targetIDs[i])).append(element("STATUS", status == null ? "200" : status)).append("</RESULT>");
        }
        return parse(sb.append("</RESULT-SET>").toString());
    }

    public Document getPackageTestHistoryStatus(String[] targetIDs, String mode, String type) throws XMLDBException, IOException, SAXException
    {
        StringBuilder sb = new StringBuilder("<RESULT-SET>");
        for (int i = 0; targetIDs != null && i < targetIDs.length; i++)
        {
            String status = getTestHistoryStatus(targetIDs[i], mode, true);
            sb.append("<RESULT>").append(element("ID", targetIDs[i])).append(element("TYPE", type))
              .append(element("STATUS", status == null ? "200" : status)).append("</RESULT>");
        }
        return parse(sb.append("</RESULT-SET>").toString());
    }

    /** Copies into every SAR the last test status its THR holds for the application. */
    public void updateTestStatusForSources(String applicationID) throws XMLDBException
    {
        synchronized (this)
        {
            runString(LIB +
                "for $s in local:records('SAR') let $t := (for $e in local:records('THR')[IDREF[@type = 'SAR'] = $s/ID][APPLICATION = $app]/TEST order by $e/DATE descending return $e)[1]\n" +
                "where exists($t) return if ($s/TEST_STATUS) then update value $s/TEST_STATUS with string($t/STATUS) else update insert <TEST_STATUS>{string($t/STATUS)}</TEST_STATUS> into $s",
                "app", applicationID);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Test definitions and history
    // ---------------------------------------------------------------------------------------

    private static String testID(String targetID, String applicationID)
    {
        return (applicationID + "_" + targetID).replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    public Document getTestDefinitionRecord(String targetID, String applicationID) throws XMLDBException, IOException
    {
        return parse(getXMLResourceFromDatabase(DEVELOPMENT + "/TDR", "TDR." + testID(targetID, applicationID) + ".xml"));
    }

    public void setTestDefinitionRecord(String targetID, String applicationID, String query) throws XMLDBException, IOException, SAXException
    {
        storeXMLResourceIntoDatabase(DEVELOPMENT + "/TDR", "TDR." + testID(targetID, applicationID) + ".xml",
            "<TDR>" + element("ID", testID(targetID, applicationID)) + "<IDREF type=\"SAR\">" + escape(targetID) + "</IDREF>"
            + element("APPLICATION", applicationID) + element("QUERY", query) + element("DATE", now()) + "</TDR>");
    }

    public Document getTestHistoryRecord(String targetID, String applicationID) throws XMLDBException, IOException
    {
        return parse(getXMLResourceFromDatabase(DEVELOPMENT + "/THR", "THR." + testID(targetID, applicationID) + ".xml"));
    }

    public void setTestHistoryRecord(String targetID, String applicationID, boolean success, String query, String hits, String retrieved,
                                     String type, String description, String date, String packagesType) throws XMLDBException, IOException, SAXException
    {
        setTestHistoryRecord(targetID, applicationID, success ? "100" : "200", query, hits, retrieved, type, description, date);
    }

    /** Appends a TEST entry to the THR of a target and application. */
    public void setTestHistoryRecord(String targetID, String applicationID, String status, String query, String hits, String retrieved,
                                     String type, String description, String date) throws XMLDBException, IOException, SAXException
    {
        String id = testID(targetID, applicationID);
        String test = "<TEST>" + element("STATUS", status) + element("QUERY", query) + element("HITS", hits) + element("RETRIEVED", retrieved)
            + element("TYPE", type) + element("DESCRIPTION", description) + element("DATE", date == null || date.length() == 0 ? now() : date) + "</TEST>";
        synchronized (this)
        {
            String content = readResource(DEVELOPMENT + "/THR", "THR." + id + ".xml");
            if (content == null)
            {
                content = "<THR>" + element("ID", id) + "<IDREF type=\"SAR\">" + escape(targetID) + "</IDREF>" + element("APPLICATION", applicationID) + "</THR>";
            }
            int end = content.lastIndexOf("</THR>");
            if (end < 0)
            {
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Malformed THR [" + id + "].");
            }
            storeXMLResourceIntoDatabase(DEVELOPMENT + "/THR", "THR." + id + ".xml", content.substring(0, end) + test + "</THR>");
        }
    }

    public Document getTestHistoryRecordCollectionList() throws XMLDBException, IOException, SAXException
    {
        return runDocument(LIB + "<THR_LIST>{for $t in local:records('THR') return $t/ID}</THR_LIST>");
    }

    /**
     * Removes from a THR the oldest TEST entries beyond <i>maximumAllowedEntries</i>, at most
     * <i>deleteBatchSize</i> at a time; answers RESULT/TOTAL_THRS and RESULT/TO_REMOVE_THRS.
     */
    public Document removeExtraTestEntriesFromTestHistoryRecord(String thrID, int maximumAllowedEntries, int deleteBatchSize) throws XMLDBException, IOException, SAXException
    {
        synchronized (this)
        {
            return runDocument(LIB +
                "let $t := (local:records('THR')[ID = $id])[1] let $tests := for $e in $t/TEST order by $e/DATE ascending return $e\n" +
                "let $total := count($tests) let $over := max((0, $total - xs:integer($max))) let $remove := subsequence($tests, 1, min(($over, xs:integer($batch))))\n" +
                "return (for $e in $remove return update delete $e, <RESULT-SET><RESULT><TOTAL_THRS>{$total}</TOTAL_THRS><TO_REMOVE_THRS>{$over - count($remove)}</TO_REMOVE_THRS></RESULT></RESULT-SET>)",
                "id", thrID, "max", String.valueOf(maximumAllowedEntries), "batch", String.valueOf(Math.max(1, deleteBatchSize)));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Download history
    // ---------------------------------------------------------------------------------------

    public void addDownloadHistoryRecord(String sourceID, String type, String pirID, String pcrID, String ip) throws XMLDBException, IOException, SAXException
    {
        addDownloadHistoryRecord(sourceID, type, pirID, pcrID, ip, "SAR");
    }

    /** Appends a DOWNLOAD entry to the download history (DHR) of a package. */
    public void addDownloadHistoryRecord(String sourceID, String type, String pirID, String pcrID, String ip, String packagesType) throws XMLDBException, IOException, SAXException
    {
        String id = sourceID.replaceAll("[^A-Za-z0-9_.-]", "_");
        String entry = "<DOWNLOAD type=\"" + escape(type) + "\">" + element("PIR", pirID) + element("PCR", pcrID) + element("IP", ip) + element("DATE", now()) + "</DOWNLOAD>";
        synchronized (this)
        {
            String content = readResource(DEVELOPMENT + "/DHR", "DHR." + id + ".xml");
            if (content == null)
            {
                content = "<DHR>" + element("ID", id) + "<IDREF type=\"" + escape(packagesType == null ? "SAR" : packagesType) + "\">" + escape(sourceID) + "</IDREF></DHR>";
            }
            int end = content.lastIndexOf("</DHR>");
            storeXMLResourceIntoDatabase(DEVELOPMENT + "/DHR", "DHR." + id + ".xml", content.substring(0, end) + entry + "</DHR>");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Authority records and source import
    // ---------------------------------------------------------------------------------------

    /** Stores a record: the fields in order, then the IDREFs, then who stored it when. */
    private boolean storeRecord(String type, String id, String[] fields, String[][] idrefs, String user, String date) throws XMLDBException
    {
        if (id == null || id.length() == 0)
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, type + " ID is missing.");
        }
        StringBuilder sb = new StringBuilder("<").append(type).append(">").append(element("ID", id));
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
            if (fields[i + 1] != null && fields[i + 1].length() > 0)
            {
                sb.append(element(fields[i], fields[i + 1]));
            }
        }
        for (int i = 0; idrefs != null && i < idrefs.length; i++)
        {
            for (int k = 1; k < idrefs[i].length; k++)
            {
                if (idrefs[i][k] != null && idrefs[i][k].trim().length() > 0)
                {
                    sb.append("<IDREF type=\"").append(idrefs[i][0]).append("\">").append(escape(idrefs[i][k].trim())).append("</IDREF>");
                }
            }
        }
        sb.append(element("LAST_UPDATE", date == null || date.length() == 0 ? now() : date));
        if (user != null)
        {
            sb.append(element("UPDATED_BY", user));
        }
        sb.append("</").append(type).append(">");
        storeXMLResourceIntoDatabase(INFOBASE + "/" + collectionOf(type), type + "." + id + ".xml", sb.toString());
        return true;
    }

    private static String collectionOf(String type)
    {
        Integer code = COLLECTION_ORDER.get(type);
        String path = code == null ? SP + "/" + type : COLLECTIONS.get(code)[0];
        return path.substring(INFOBASE.length() + 1);
    }

    public boolean setOrganizationAuthorityDocument(String userID, String date, String ID, String name, String acronym, String type, String alternateName,
                                                    String alternateID, String relation, String relatedName, String relatedID, String fullName,
                                                    String description, String category, String subscription, String address, String phone,
                                                    String webSite, String email, String homeUrl) throws XMLDBException, IOException
    {
        return storeRecord("HAR", ID, new String[] { "NAME", name, "ACRONYM", acronym, "TYPE", type, "ALTERNATE_NAME", alternateName,
            "ALTERNATE_ID", alternateID, "RELATION", relation, "RELATED_NAME", relatedName, "FULL_NAME", fullName, "DESCRIPTION", description,
            "CATEGORY", category, "SUBSCRIPTION", subscription, "ADDRESS", address, "PHONE", phone, "WEB_SITE", webSite, "EMAIL", email,
            "HOME_URL", homeUrl }, new String[][] { { "HAR", relatedID } }, userID, date);
    }

    public boolean setDataServiceAuthorityDocument(String userID, String date, String ID, String name, String acronym, String type, String alternateName,
                                                   String alternateID, String relation, String relatedName, String relatedID, String fullName,
                                                   String description, String url, String keywords, String material, String dateCreated,
                                                   String dateUpdated, String count) throws XMLDBException, IOException
    {
        return storeRecord("DAR", ID, new String[] { "NAME", name, "ACRONYM", acronym, "TYPE", type, "ALTERNATE_NAME", alternateName,
            "ALTERNATE_ID", alternateID, "RELATION", relation, "RELATED_NAME", relatedName, "FULL_NAME", fullName, "DESCRIPTION", description,
            "URL", url, "KEYWORDS", keywords, "MATERIAL", material, "DATE_CREATED", dateCreated, "DATE_UPDATED", dateUpdated, "COUNT", count },
            new String[][] { { "HAR", relatedID } }, userID, date);
    }

    public boolean setSearchServiceAuthorityDocument(String userID, String date, String ID, String name, String acronym, String type, String alternateName,
                                                     String alternateID, String relation, String relatedID) throws XMLDBException, IOException
    {
        return storeRecord("TAR", ID, new String[] { "NAME", name, "ACRONYM", acronym, "TYPE", type, "ALTERNATE_NAME", alternateName,
            "ALTERNATE_ID", alternateID, "RELATION", relation }, new String[][] { { "HAR", relatedID } }, userID, date);
    }

    public boolean setPartnerInformationAuthorityRecord(String name, String ID, String type, String exclusiveID, String groupID, String[] sourceIDs) throws XMLDBException, IOException
    {
        // the FTP access and other fields of an existing partner are kept
        String content = readResource(CUSTOMER + "/PIR", "PIR." + ID + ".xml");
        String ftpUser = null, ftpPassword = null, products = null, customerCode = null, email = null;
        if (content != null)
        {
            Element old = parse(content).getDocumentElement();
            ftpUser = text(old, "FTP_USER");
            ftpPassword = text(old, "FTP_PASSWORD");
            products = text(old, "PRODUCTS");
            customerCode = text(old, "CUSTOMER_CODE");
            email = text(old, "EMAIL");
        }
        return storeRecord("PIR", ID, new String[] { "NAME", name, "TYPE", type, "CUSTOMER_CODE", customerCode, "EMAIL", email, "PRODUCTS", products,
            "FTP_USER", ftpUser, "FTP_PASSWORD", ftpPassword }, idrefs(new String[][] { { "PER", exclusiveID }, { "PGR", groupID } }, "SAR", sourceIDs), null, null);
    }

    public boolean setPartnerExclusiveAuthorityRecord(String name, String ID, String customerID, String[] sourceIDs) throws XMLDBException, IOException
    {
        boolean stored = storeRecord("PER", ID, new String[] { "NAME", name, "CUSTOMER_ID", customerID }, idrefs(null, "SAR", sourceIDs), null, null);
        // the sources point at their exclusive record
        synchronized (this)
        {
            runString(LIB + "for $s in local:records('SAR')[ID = local:ids($ids)] return if ($s/IDREF[@type = 'PER']) then update value $s/IDREF[@type = 'PER'][1] with $per" +
                " else update insert <IDREF type='PER'>{$per}</IDREF> into $s", "ids", join(sourceIDs), "per", ID);
        }
        return stored;
    }

    public boolean setSourceGroupAuthorityRecord(String name, String ID, String type, String customerID, String[] sourceIDs) throws XMLDBException, IOException
    {
        return storeRecord("PGR", ID, new String[] { "NAME", name, "TYPE", type, "CUSTOMER_ID", customerID }, idrefs(null, "SAR", sourceIDs), null, null);
    }

    private static String[][] idrefs(String[][] single, String type, String[] ids)
    {
        int n = single == null ? 0 : single.length;
        String[][] all = new String[n + 1][];
        for (int i = 0; i < n; i++)
        {
            all[i] = single[i];
        }
        String[] list = new String[(ids == null ? 0 : ids.length) + 1];
        list[0] = type;
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            list[i + 1] = ids[i];
        }
        all[n] = list;
        return all;
    }

    private static String text(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * Updates fields of a record: the parameters <i>recordType</i> and <i>recordID</i> name it,
     * every parameter named <i>field_NAME</i> sets element NAME; <i>currentDate</i> and
     * <i>userID</i> set LAST_UPDATE and UPDATED_BY.
     */
    public void updateRecord(Map<String, String> parameters) throws XMLDBException
    {
        String type = parameters.get("recordType");
        String id = parameters.get("recordID");
        if (type == null || id == null || !type.matches("[A-Za-z_]+"))
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "The recordType and recordID parameters are required.");
        }
        Integer code = COLLECTION_ORDER.get(type.toUpperCase());
        String[] collection = code == null ? new String[] { SP + "/" + type.toUpperCase(), type.toUpperCase() + "." } : COLLECTIONS.get(code);
        synchronized (this)
        {
            String content = readResource(collection[0], collection[1] + id + ".xml");
            if (content == null)
            {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "document not found: " + type + " [" + id + "]");
            }
            Document doc = parse(content);
            Element root = doc.getDocumentElement();
            // stamped as storeRecord stamps a record: when, and by whom
            Map<String, String> fields = new HashMap<String, String>(parameters);
            String date = parameters.get("currentDate");
            fields.put("field_LAST_UPDATE", date == null || date.length() == 0 ? now() : date);
            if (parameters.get("userID") != null)
            {
                fields.put("field_UPDATED_BY", parameters.get("userID"));
            }
            for (Map.Entry<String, String> entry : fields.entrySet())
            {
                if (!entry.getKey().startsWith("field_") || !entry.getKey().substring(6).matches("[A-Za-z_][A-Za-z0-9_.-]*"))
                {
                    continue;
                }
                String name = entry.getKey().substring(6);
                NodeList nodes = root.getElementsByTagName(name);
                Node node = nodes.getLength() > 0 ? nodes.item(0) : root.appendChild(doc.createElement(name));
                node.setTextContent(entry.getValue());
            }
            storeXMLResourceIntoDatabase(collection[0], collection[1] + id + ".xml", serialize(doc));
        }
    }

    /**
     * Stores the SAR of a source package from the import parameters (sarID, sourceName,
     * packageVersion, fullName, description, dbName, searchURL, homeURL, darID, tarID, carIDs,
     * aarIDs, userID, currentDate) and tells the status the source had before.
     */
    public SourceImportResult importSourcePackage(Map sourcePackageParameters) throws XMLDBException, IOException
    {
        String sarID = (String) sourcePackageParameters.get("sarID");
        synchronized (this)
        {
            String previous = readResource(SP + "/SAR", "SAR." + sarID + ".xml");
            String previousStatus = "";
            String status = null;
            List<String> kept = new ArrayList<String>();
            List<String[]> keptIdrefs = new ArrayList<String[]>();
            if (previous != null)
            {
                Element old = parse(previous).getDocumentElement();
                previousStatus = text(old, "STATUS");
                status = previousStatus;
                // what the import does not set (exclusivity, owner, other fields) is kept
                for (Node n = old.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    String name = n.getNodeName();
                    if (name.equals("IDREF") && !((Element) n).getAttribute("type").matches("DAR|TAR|CAR|AAR"))
                    {
                        keptIdrefs.add(new String[] { ((Element) n).getAttribute("type"), n.getTextContent() });
                    }
                    else if (n instanceof Element && !name.matches("IDREF|ID|NAME|FULL_NAME|DESCRIPTION|PACKAGE_VERSION|MODULE|DB_NAME|SEARCH_URL|HOME_URL|TIER|STATUS|DATE|LAST_UPDATE|UPDATED_BY"))
                    {
                        kept.add(name);
                        kept.add(n.getTextContent());
                    }
                }
            }
            String[] fields = new String[] { "NAME", string(sourcePackageParameters, "sourceName"), "FULL_NAME", string(sourcePackageParameters, "fullName"),
                "DESCRIPTION", string(sourcePackageParameters, "description"), "PACKAGE_VERSION", string(sourcePackageParameters, "packageVersion"),
                "MODULE", string(sourcePackageParameters, "moduleName"), "DB_NAME", string(sourcePackageParameters, "dbName"),
                "SEARCH_URL", string(sourcePackageParameters, "searchURL"), "HOME_URL", string(sourcePackageParameters, "homeURL"),
                "TIER", string(sourcePackageParameters, "tier"), "STATUS", status, "DATE", string(sourcePackageParameters, "currentDate") };
            String[][] idrefs = new String[][] { { "DAR", string(sourcePackageParameters, "darID") }, { "TAR", string(sourcePackageParameters, "tarID") },
                array("CAR", sourcePackageParameters.get("carIDs")), array("AAR", sourcePackageParameters.get("aarIDs")) };
            kept.addAll(0, Arrays.asList(fields));
            keptIdrefs.addAll(0, Arrays.asList(idrefs));
            fields = kept.toArray(new String[0]);
            idrefs = keptIdrefs.toArray(new String[0][]);
            boolean stored = storeRecord("SAR", sarID, fields, idrefs, string(sourcePackageParameters, "userID"), string(sourcePackageParameters, "currentDate"));
            return new SourceImportResult(stored, previousStatus == null ? "" : previousStatus);
        }
    }

    private static String string(Map parameters, String name)
    {
        Object value = parameters.get(name);
        return value == null ? null : value.toString();
    }

    private static String[] array(String type, Object ids)
    {
        String[] values = ids instanceof String[] ? (String[]) ids : new String[0];
        String[] result = new String[values.length + 1];
        result[0] = type;
        System.arraycopy(values, 0, result, 1, values.length);
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Serial numbers and registration
    // ---------------------------------------------------------------------------------------

    private static String serialID(String sn) throws XMLDBException
    {
        if (sn == null || !sn.matches("[A-Za-z0-9_-]+"))
        {
            throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Invalid serial number [" + sn + "].");
        }
        return sn;
    }

    public Document getSerialNumber(String sn) throws XMLDBException, IOException
    {
        return parse(getXMLResourceFromDatabase(CUSTOMER + "/SNR", "SNR." + serialID(sn) + ".xml"));
    }

    private String serialRecord(String sn, String status, String ips, String startLifespan, String endLifespan, HashMap limits,
                                String upgradedFrom, String note, String history)
    {
        StringBuilder sb = new StringBuilder("<SNR>").append(element("ID", sn)).append(element("STATUS", status)).append("<SERIAL_PROPERTIES><REGISTERED_IPS>");
        String[] ipList = ips == null ? new String[0] : ips.split("[;,\\s]+");
        for (int i = 0; i < ipList.length; i++)
        {
            if (ipList[i].length() > 0)
            {
                sb.append(element("IP", ipList[i]));
            }
        }
        sb.append("</REGISTERED_IPS>").append(element("LIFESPAN_START", startLifespan)).append(element("LIFESPAN_END", endLifespan)).append("<LIMITS>");
        if (limits != null)
        {
            for (Iterator it = limits.keySet().iterator(); it.hasNext();)
            {
                Object key = it.next();
                sb.append("<LIMIT name=\"").append(escape(String.valueOf(key))).append("\">").append(escape(String.valueOf(limits.get(key)))).append("</LIMIT>");
            }
        }
        sb.append("</LIMITS></SERIAL_PROPERTIES>");
        if (upgradedFrom != null && upgradedFrom.length() > 0)
        {
            sb.append(element("UPGRADED_FROM", upgradedFrom));
        }
        return sb.append(element("NOTE", note)).append("<HISTORY>").append(history == null ? "" : history).append("</HISTORY></SNR>").toString();
    }

    private static String event(String action, String user, String text)
    {
        return "<EVENT action=\"" + escape(action) + "\" user=\"" + escape(user) + "\" date=\"" + now() + "\">" + escape(text) + "</EVENT>";
    }

    private String history(String sn) throws XMLDBException
    {
        String content = readResource(CUSTOMER + "/SNR", "SNR." + sn + ".xml");
        if (content == null)
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "document not found: serial number [" + sn + "]");
        }
        int start = content.indexOf("<HISTORY>");
        int end = content.lastIndexOf("</HISTORY>");
        return start < 0 || end < start ? "" : content.substring(start + "<HISTORY>".length(), end);
    }

    public void addSerialNumber(String sn, String ips, String startLifespan, String endLifespan, HashMap limits, String note, String loggedUserID) throws XMLDBException, IOException, SAXException
    {
        String id = serialID(sn);
        synchronized (this)
        {
            if (readResource(CUSTOMER + "/SNR", "SNR." + id + ".xml") != null)
            {
                throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "The serial number [" + sn + "] already exists.");
            }
            storeXMLResourceIntoDatabase(CUSTOMER + "/SNR", "SNR." + id + ".xml",
                serialRecord(id, "enabled", ips, startLifespan, endLifespan, limits, null, note, event("add", loggedUserID, note)));
        }
    }

    public void extendSerialNumber(String sn, String ips, String startLifespan, String endLifespan, HashMap limits, String upgradedFromSerial,
                                   String note, String loggedUserID) throws XMLDBException, IOException, SAXException
    {
        String id = serialID(sn);
        synchronized (this)
        {
            Element old = getSerialNumber(id).getDocumentElement();
            storeXMLResourceIntoDatabase(CUSTOMER + "/SNR", "SNR." + id + ".xml",
                serialRecord(id, text(old, "STATUS"), ips, startLifespan, endLifespan, limits, upgradedFromSerial, note,
                    history(id) + event("extend", loggedUserID, note)));
        }
    }

    public void deleteSerialNumber(String sn, String loggedUserID) throws XMLDBException, IOException, SAXException
    {
        if (!removeResource(CUSTOMER + "/SNR", "SNR." + serialID(sn) + ".xml"))
        {
            throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "document not found: serial number [" + sn + "]");
        }
        log(4, "Serial number [" + sn + "] deleted by " + loggedUserID);
    }

    private void setSerialStatus(String sn, String status, String user, String text) throws XMLDBException
    {
        String id = serialID(sn);
        synchronized (this)
        {
            String content = readResource(CUSTOMER + "/SNR", "SNR." + id + ".xml");
            if (content == null)
            {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "document not found: serial number [" + sn + "]");
            }
            Document doc = parse(content);
            Element root = doc.getDocumentElement();
            if (status != null)
            {
                NodeList nodes = root.getElementsByTagName("STATUS");
                Node node = nodes.getLength() > 0 ? nodes.item(0) : root.appendChild(doc.createElement("STATUS"));
                node.setTextContent(status);
            }
            NodeList histories = root.getElementsByTagName("HISTORY");
            Node history = histories.getLength() > 0 ? histories.item(0) : root.appendChild(doc.createElement("HISTORY"));
            history.appendChild(doc.importNode(parse(event(status == null ? "denyExtension" : status, user, text)).getDocumentElement(), true));
            storeXMLResourceIntoDatabase(CUSTOMER + "/SNR", "SNR." + id + ".xml", serialize(doc));
        }
    }

    public void enableSerialNumber(String sn, String loggedUserID) throws XMLDBException, IOException, SAXException
    {
        setSerialStatus(sn, "enabled", loggedUserID, "");
    }

    public void disableSerialNumber(String sn, String loggedUserID) throws XMLDBException, IOException, SAXException
    {
        setSerialStatus(sn, "disabled", loggedUserID, "");
    }

    public void denyExtensionSerialNumber(String sn, String reason) throws XMLDBException, IOException
    {
        setSerialStatus(sn, null, "", reason);
    }

    /**
     * Returns the record of a serial number that is known, enabled and inside its lifespan;
     * otherwise throws an XMLDBException saying why.
     */
    public Document verifySerialNumber(String sn) throws XMLDBException, IOException, SAXException
    {
        Document doc = getSerialNumber(sn);
        Element root = doc.getDocumentElement();
        if (!"enabled".equals(text(root, "STATUS")))
        {
            throw new XMLDBException(ErrorCodes.PERMISSION_DENIED, "The serial number [" + sn + "] is disabled.");
        }
        String today = today();
        String start = text(root, "LIFESPAN_START");
        String end = text(root, "LIFESPAN_END");
        if (start != null && start.length() > 0 && today.compareTo(start) < 0)
        {
            throw new XMLDBException(ErrorCodes.PERMISSION_DENIED, "The serial number [" + sn + "] is not valid before " + start + ".");
        }
        if (end != null && end.length() > 0 && today.compareTo(end) > 0)
        {
            throw new XMLDBException(ErrorCodes.PERMISSION_DENIED, "The serial number [" + sn + "] expired on " + end + ".");
        }
        return parse("<RESULT-SET count=\"1\"><RESULT>" + serialize(doc) + "</RESULT></RESULT-SET>");
    }

    public Document getSerialNumbers(String start, String perPage, String skipTo, String partnerCodeFilter, String iceVersionFilter) throws XMLDBException, IOException
    {
        int from = parseInt(start, 1);
        int count = parseInt(perPage, Integer.MAX_VALUE);
        String[] items = run(INFOBASE, LIB +
            "for $s in local:records('SNR')[($partner = '' or starts-with(ID, $partner) or REGISTRATION/PARTNER = $partner) and ($version = '' or contains(ID, $version))]" +
            "[$skip = '' or ID >= $skip] order by $s/ID return <RESULT>{$s/ID, $s/STATUS, $s/SERIAL_PROPERTIES/LIFESPAN_START, $s/SERIAL_PROPERTIES/LIFESPAN_END, $s/NOTE}</RESULT>",
            "partner", partnerCodeFilter == null ? "" : partnerCodeFilter, "version", iceVersionFilter == null ? "" : iceVersionFilter, "skip", skipTo == null ? "" : skipTo);
        return parse(toResultSet(items, Math.max(0, from - 1), count));
    }

    private static int parseInt(String value, int defaultValue)
    {
        try
        {
            return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * The enabled serials of a partner ending within <i>nrDays</i> days and not notified in the
     * last <i>nrDaysLastNotification</i> days, with the address to notify.
     */
    public Document getExpiringSerials(String partnerID, String nrDays, String nrDaysLastNotification, String defaultEmail) throws XMLDBException, IOException
    {
        return runResultSet(LIB +
            "let $today := current-date() let $limit := $today + xs:dayTimeDuration(concat('P', $days, 'D'))\n" +
            "let $notified := $today - xs:dayTimeDuration(concat('P', $notify, 'D'))\n" +
            "for $s in local:records('SNR')[STATUS = 'enabled'][SERIAL_PROPERTIES/LIFESPAN_END castable as xs:date]\n" +
            "let $end := xs:date($s/SERIAL_PROPERTIES/LIFESPAN_END) let $reg := (local:records('REG')[ID = $s/ID])[1]\n" +
            "let $last := max(for $n in local:records('SNH')[IDREF[@type = 'SNR'] = $s/ID]/DATE return xs:date(substring($n, 1, 10)))\n" +
            "where $end >= $today and $end <= $limit and ($partner = '' or $reg/PARTNER = $partner) and (empty($last) or $last < $notified)\n" +
            "order by $end return <RESULT>{$s/ID, $s/SERIAL_PROPERTIES/LIFESPAN_END}<EMAIL>{string(($reg/EMAIL, $default)[. ne ''][1])}</EMAIL></RESULT>",
            "partner", partnerID == null ? "" : partnerID, "days", String.valueOf(parseInt(nrDays, 30)),
            "notify", String.valueOf(parseInt(nrDaysLastNotification, 7)), "default", defaultEmail);
    }

    public void setSerialNotificationHistoryRecord(String sn, String to, String from, String cc, String bcc, String subject, String body,
                                                   String type, String agent, String partnerID) throws XMLDBException, IOException
    {
        String id = serialID(sn) + "_" + System.currentTimeMillis();
        storeXMLResourceIntoDatabase(CUSTOMER + "/SNH", "SNH." + id + ".xml", "<SNH>" + element("ID", id) + "<IDREF type=\"SNR\">" + escape(sn) + "</IDREF>"
            + element("TO", to) + element("FROM", from) + element("CC", cc) + element("BCC", bcc) + element("SUBJECT", subject) + element("BODY", body)
            + element("TYPE", type) + element("AGENT", agent) + element("PARTNER", partnerID) + element("DATE", now()) + "</SNH>");
    }

    public void addRegistrationInformation(String sn, HashMap registrationInfo) throws XMLDBException, IOException, SAXException
    {
        String id = serialID(sn);
        StringBuilder sb = new StringBuilder("<REG>").append(element("ID", id));
        for (Iterator it = registrationInfo.keySet().iterator(); it.hasNext();)
        {
            String key = String.valueOf(it.next());
            if (key.matches("[A-Za-z_][A-Za-z0-9_.-]*") && !key.equals("ID"))
            {
                sb.append(element(key, String.valueOf(registrationInfo.get(key))));
            }
        }
        storeXMLResourceIntoDatabase(CUSTOMER + "/REG", "REG." + id + ".xml", sb.append(element("DATE", now())).append("</REG>").toString());
    }

    // ---------------------------------------------------------------------------------------
    // Record IDs
    // ---------------------------------------------------------------------------------------

    /** The code of this source factory (lists/SF_PROPERTIES.xml, CODE). */
    public String getSourceFactoryCode()
    {
        try
        {
            String content = readResource(LISTS, "SF_PROPERTIES.xml");
            String code = content == null ? null : text(parse(content).getDocumentElement(), "CODE");
            return code == null || code.length() == 0 ? "local" : code;
        }
        catch (XMLDBException e)
        {
            log(ICELog.ERROR, "getSourceFactoryCode: " + e.getMessage());
            return "local";
        }
    }

    /**
     * Tells for each record ID (with its type at the same position) whether it exists here:
     * status 1 found, 0 not found, -1 invalid (with <i>prefixValidate</i>, an ID not starting
     * with the source factory code).
     */
    public Document getRecordIDsInfo(String recordIDs, String recordTypes, boolean prefixValidate) throws XMLDBException
    {
        String[] ids = splitIDs(recordIDs);
        String[] types = splitIDs(recordTypes);
        String code = getSourceFactoryCode();
        StringBuilder sb = new StringBuilder("<RESULT-SET>");
        for (int i = 0; i < ids.length; i++)
        {
            String type = i < types.length ? types[i].toUpperCase() : (types.length > 0 ? types[types.length - 1].toUpperCase() : "SAR");
            int status;
            String message = null;
            if (!type.matches("[A-Z_]+"))
            {
                status = -1;
                message = "Invalid record type [" + type + "].";
            }
            else if (prefixValidate && !ids[i].startsWith(code))
            {
                status = -1;
                message = "The ID must start with [" + code + "].";
            }
            else
            {
                status = idExists(type, ids[i]) ? 1 : 0;
            }
            sb.append("<RESULT>").append(element("ID", ids[i])).append(element("TYPE", type));
            if (message != null)
            {
                sb.append(element("STATUS_MSG", message));
            }
            sb.append("<INFO providerID=\"").append(escape(code)).append("\" status=\"").append(status).append("\" owned=\"").append(status == 1).append("\"/></RESULT>");
        }
        return parse(sb.append("</RESULT-SET>").toString());
    }

    // ---------------------------------------------------------------------------------------
    // Partner SP records export/import
    // ---------------------------------------------------------------------------------------

    /** The IDREFs (type, ID) of the SP records a partner owns (its SARs and the records they use). */
    public Document getAllPartnerSpRecordIDs(String partnerID) throws XMLDBException, IOException, SAXException
    {
        return runDocument(LIB +
            "let $sars := local:records('SAR')[IDREF[@type = 'PIR'] = $partner]\n" +
            "let $refs := ($sars/IDREF[@type = ('DAR','TAR','CAR','AAR')], for $t in local:records('TAR')[ID = $sars/IDREF[@type = 'TAR']] return $t/IDREF[@type = 'HAR'])\n" +
            "return <PARTNER_SP_RECORD_IDS>{for $s in $sars return <IDREF type='SAR'>{string($s/ID)}</IDREF>}{for $r in $refs group by $k := concat($r/@type, ' ', $r)" +
            " return <IDREF type='{$r[1]/@type}'>{string($r[1])}</IDREF>}</PARTNER_SP_RECORD_IDS>",
            "partner", partnerID);
    }

    /** The SP records changed since a date, one element per record named after its type. */
    public Document getAllUpdatedSpRecordIDs(String updatedAfter) throws XMLDBException, IOException, SAXException
    {
        return runDocument(LIB + "<IDS>{for $type in ('AAR','CAR','DAR','HAR','SAR','TAR') for $r in local:records($type)[string(LAST_UPDATE) > $date]" +
            " return element {$type} {string($r/ID)}}</IDS>", "date", updatedAfter == null ? "" : updatedAfter);
    }

    public Document getPartnerUpdatedSpIDs(String partnerID, String updatedAfter) throws XMLDBException, IOException, SAXException
    {
        return runDocument(LIB + "<PACKAGES>{for $s in local:records('SAR')[IDREF[@type = 'PIR'] = $partner][string(LAST_UPDATE) > $date] order by $s/ID" +
            " return <PACKAGE>{string($s/ID)}</PACKAGE>}</PACKAGES>", "partner", partnerID, "date", updatedAfter == null ? "" : updatedAfter);
    }

    /** Adds to each source group the SARs of its partners (PIR pointing at the group). */
    public Document autoUpdateSourceGroups(List<String> sourceGroups) throws XMLDBException, IOException, SAXException
    {
        synchronized (this)
        {
            return runDocument(LIB +
                "<UPDATES>{for $gid in local:ids($groups) let $g := (local:records('PGR')[ID = $gid])[1] return if (empty($g)) then <ERROR>Source group [{$gid}] not found.</ERROR> else\n" +
                "  let $sars := local:records('SAR')[IDREF[@type = 'PIR'] = local:records('PIR')[IDREF[@type = 'PGR'] = $gid]/ID]/ID[not(. = $g/IDREF[@type = 'SAR'])]\n" +
                "  return (for $s in $sars return update insert <IDREF type='SAR'>{string($s)}</IDREF> into $g, <UPDATED id='{$gid}' count='{count($sars)}'/>)}</UPDATES>",
                "groups", join(sourceGroups));
        }
    }

    public Document getConflictualRecords() throws XMLDBException, IOException, SAXException
    {
        return runResultSet("for $r in collection('" + CONFLICTS + "')/* return <RESULT><TYPE>{local-name($r)}</TYPE>{$r/ID}<PATH>{document-uri(root($r))}</PATH></RESULT>");
    }

    /**
     * Moves the conflict records of the given types (';' separated) that no longer exist in the
     * InfoBase back into it.
     */
    public Document moveConflictualOrphanRecords(String recordTypes) throws XMLDBException, IOException, SAXException
    {
        StringBuilder moved = new StringBuilder("<MOVED_RECORDS>");
        String[] types = splitIDs(recordTypes);
        synchronized (this)
        {
            for (int t = 0; t < types.length; t++)
            {
                String type = types[t].toUpperCase();
                Integer code = COLLECTION_ORDER.get(type);
                if (code == null)
                {
                    continue;
                }
                String[] target = COLLECTIONS.get(code);
                String conflictPath = target[0].replace(INFOBASE, CONFLICTS);
                Collection conflicts = getCollection(conflictPath);
                if (conflicts == null)
                {
                    continue;
                }
                String[] names;
                try
                {
                    names = conflicts.listResources();
                }
                finally
                {
                    conflicts.close();
                }
                for (int i = 0; i < names.length; i++)
                {
                    if (readResource(target[0], names[i]) == null)
                    {
                        storeXMLResourceIntoDatabase(target[0], names[i], readResource(conflictPath, names[i]));
                        removeResource(conflictPath, names[i]);
                        moved.append("<RECORD type=\"").append(type).append("\">").append(escape(names[i])).append("</RECORD>");
                    }
                }
            }
        }
        return parse(moved.append("</MOVED_RECORDS>").toString());
    }

    // ---------------------------------------------------------------------------------------
    // Changes and patches
    // ---------------------------------------------------------------------------------------

    /** The changes of a version read from a changes document (lists/NAME). */
    public Document parseChangesXML(String museVersion, String docName) throws XMLDBException, IOException, SAXException
    {
        checkName(docName);
        return runDocument(LIB + "let $d := doc(concat('" + LISTS + "/', $name)) return <CHANGES version='{$version}'>{$d//*[@version = $version]}</CHANGES>",
            "name", docName, "version", museVersion);
    }

    /** Creates an IHR patch record (from the IHR template) for every SAR that has none. */
    public String createMissingPatchRecords() throws XMLDBException, IOException, SAXException
    {
        String[] ids = run(INFOBASE, LIB + "for $s in local:records('SAR') where empty(local:records('IHR')[ID = $s/ID]) return string($s/ID)");
        StringBuilder sb = new StringBuilder("<RESULT-SET>");
        for (int i = 0; i < ids.length; i++)
        {
            setInfoBaseXmlDocument(4, ids[i], getInfoBaseTemplateDocument("IHR", ids[i]));
            sb.append("<RESULT>").append(element("ID", ids[i])).append("</RESULT>");
        }
        return sb.append("</RESULT-SET>").toString();
    }
}
