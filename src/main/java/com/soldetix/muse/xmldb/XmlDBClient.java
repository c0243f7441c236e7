package com.soldetix.muse.xmldb;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.xmldb.util.data.XmlDBCollection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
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
import org.xmldb.api.modules.XPathQueryService;
import org.xmldb.api.modules.XQueryService;

/**
 * Client of one XML database, reached through the XML:DB API. Collections are named by their
 * full path ("/db/security/PWD"). Get instances from {@link XmlDBManager#getClient(String)}.
 * <p>
 * Accepted locations:
 * <ul>
 * <li><code>xmldb:exist:///db</code> - the embedded eXist database of this JVM;</li>
 * <li><code>xmldb:exist://[user:password@]host:port/exist/xmlrpc[/db]</code> - a remote eXist;</li>
 * <li><code>xmldb:exist:http://[user:password@]host:port/exist/xmlrpc</code> or
 * <code>http://...</code> - the same, written as the server's address (an https location is
 * refused: the XML:DB driver speaks TLS only with its certificate and host checks off);</li>
 * <li><code>file:&lt;directory&gt;</code> - a database kept as files in that directory, one
 * folder per collection and one file per resource (used for exports between servers).</li>
 * </ul>
 */
public class XmlDBClient {

    /** The XML:DB driver registered for xmldb:exist: URIs. */
    static final String DRIVER = "org.exist.xmldb.DatabaseImpl";

    private static boolean driverRegistered = false;

    private final String location;

    // the URI the collection paths are appended to (e.g. "xmldb:exist://localhost:8080/exist/xmlrpc"); null for file:
    private final String baseURI;

    // the root directory of a file: database, null otherwise
    private final File root;

    private String user = null;

    private String password = null;

    XmlDBClient(String location) throws XMLDBException, IOException {
        this.location = location;
        String url = location.trim();
        if (url.startsWith("file:")) {
            root = new File(url.substring("file:".length()));
            baseURI = null;
            if (!root.isDirectory()) {
                throw new FileNotFoundException("XML database directory not found: " + root.getPath());
            }
            // the root collection
            new File(root, "db").mkdir();
            return;
        }
        root = null;

        if (url.startsWith("xmldb:exist:http:") || url.startsWith("xmldb:exist:https:")) {
            url = url.substring("xmldb:exist:".length());
        }
        if (url.startsWith("https:")) {
            // sent as http, the credentials and data would cross the network in the clear
            throw new MalformedURLException("Secure XML:DB locations are not supported [" + location + "].");
        }
        String address;
        String path;
        if (url.startsWith("http:")) {
            URI uri;
            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                throw new MalformedURLException("Invalid XML:DB location [" + location + "]: " + e.getMessage());
            }
            if (uri.getHost() == null) {
                throw new MalformedURLException("No host in XML:DB location [" + location + "].");
            }
            setCredentials(uri.getRawUserInfo());
            address = uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
            path = (uri.getPath() == null) ? "" : uri.getPath();
        } else if (url.startsWith("xmldb:exist://")) {
            String rest = url.substring("xmldb:exist://".length());
            int slash = rest.indexOf('/');
            address = (slash == -1) ? rest : rest.substring(0, slash);
            path = (slash == -1) ? "" : rest.substring(slash);
            int at = address.lastIndexOf('@');
            if (at != -1) {
                setCredentials(address.substring(0, at));
                address = address.substring(at + 1);
            }
        } else {
            throw new MalformedURLException("Not an XML:DB location [" + location + "].");
        }
        // the collection paths given to this client start with /db
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith("/db")) {
            path = path.substring(0, path.length() - "/db".length());
        }
        baseURI = "xmldb:exist://" + address + path;

        registerDriver();
        // check that the database answers
        Collection collection = getCollection("/db");
        if (collection == null) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Collection /db not found at " + baseURI);
        }
        collection.close();
    }

    private void setCredentials(String userInfo) {
        if (userInfo == null || userInfo.length() == 0) {
            return;
        }
        int colon = userInfo.indexOf(':');
        user = decode((colon == -1) ? userInfo : userInfo.substring(0, colon));
        password = (colon == -1) ? "" : decode(userInfo.substring(colon + 1));
    }

    private static String decode(String value) {
        try {
            return java.net.URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    private static synchronized void registerDriver() throws XMLDBException {
        if (driverRegistered) {
            return;
        }
        try {
            Database database = (Database) Class.forName(DRIVER).getDeclaredConstructor().newInstance();
            // lets xmldb:exist:///db start the embedded database
            database.setProperty("create-database", "true");
            DatabaseManager.registerDatabase(database);
            driverRegistered = true;
        } catch (XMLDBException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLDBException(ErrorCodes.INVALID_DATABASE, "Cannot load the XML:DB driver " + DRIVER + ": " + e, e);
        }
    }

    /**
     * Returns the location this client was made for.
     */
    public String getLocation() {
        return location;
    }

    private Collection getCollection(String path) throws XMLDBException {
        return DatabaseManager.getCollection(baseURI + path, user, password);
    }

    private Collection getExistingCollection(String path) throws XMLDBException {
        Collection collection = getCollection(path);
        if (collection == null) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No such collection: " + path);
        }
        return collection;
    }

    private File getDirectory(String path) throws XMLDBException {
        File directory = new File(root, path);
        if (!directory.isDirectory()) {
            throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "No such collection: " + path);
        }
        return directory;
    }

    /**
     * Creates the collection <code>name</code> (which may be a path, e.g. "infobase/SP") under
     * <code>parent</code>; collections that already exist are kept.
     */
    public void createCollection(String parent, String name) throws XMLDBException, IOException {
        if (root != null) {
            File directory = new File(getDirectory(parent), name);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create collection " + parent + "/" + name);
            }
            return;
        }
        Collection collection = getExistingCollection(parent);
        try {
            for (String segment : name.split("/")) {
                if (segment.length() == 0) {
                    continue;
                }
                Collection child = collection.getChildCollection(segment);
                if (child == null) {
                    CollectionManagementService service =
                            (CollectionManagementService) collection.getService(CollectionManagementService.SERVICE_NAME, "1.0");
                    child = service.createCollection(segment);
                }
                collection.close();
                collection = child;
            }
        } finally {
            collection.close();
        }
    }

    /**
     * Sets the owner, group and Unix mode (e.g. 0755) of a collection or resource. In a file:
     * database only the mode is applied, where the file system supports it.
     */
    public void setPermisions(String path, String owner, String group, int mode) throws XMLDBException, IOException {
        if (root != null) {
            File file = new File(root, path);
            if (!file.exists()) {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "Not found: " + path);
            }
            Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
            PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ ... OTHERS_EXECUTE
            for (int i = 0; i < 9; i++) {
                if ((mode & (0400 >> i)) != 0) {
                    permissions.add(all[i]);
                }
            }
            try {
                Files.setPosixFilePermissions(file.toPath(), permissions);
            } catch (UnsupportedOperationException e) {
                // no Unix modes on this file system
            }
            return;
        }
        StringBuffer rights = new StringBuffer();
        for (int i = 0; i < 9; i++) {
            rights.append(((mode & (0400 >> i)) != 0) ? "rwx".charAt(i % 3) : '-');
        }
        Collection collection = getExistingCollection("/db");
        try {
            XQueryService service = (XQueryService) collection.getService(XQueryService.SERVICE_NAME, "1.0");
            service.declareVariable("path", path);
            service.declareVariable("owner", owner);
            service.declareVariable("group", group);
            service.declareVariable("mode", rights.toString());
            service.query("declare variable $path external; declare variable $owner external; "
                    + "declare variable $group external; declare variable $mode external; "
                    + "(sm:chown(xs:anyURI($path), $owner), sm:chgrp(xs:anyURI($path), $group), "
                    + "sm:chmod(xs:anyURI($path), $mode))");
        } finally {
            collection.close();
        }
    }

    /**
     * Returns the text of an XML resource.
     *
     * @throws XMLDBException if the collection or the resource does not exist ("Document not found")
     */
    public String getXMLResource(String collectionPath, String id) throws XMLDBException, IOException {
        if (root != null) {
            File file = new File(getDirectory(collectionPath), id);
            if (!file.isFile()) {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "Document not found: " + collectionPath + "/" + id);
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        Collection collection = getExistingCollection(collectionPath);
        try {
            Resource resource = collection.getResource(id);
            if (resource == null) {
                throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "Document not found: " + collectionPath + "/" + id);
            }
            return String.valueOf(resource.getContent());
        } finally {
            collection.close();
        }
    }

    /**
     * Stores (creates or replaces) an XML resource.
     */
    public void storeXMLResource(String collectionPath, String id, String xml) throws XMLDBException, IOException {
        if (root != null) {
            Files.write(new File(getDirectory(collectionPath), id).toPath(), xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Collection collection = getExistingCollection(collectionPath);
        try {
            Resource resource = collection.createResource(id, XMLResource.RESOURCE_TYPE);
            resource.setContent(xml);
            collection.storeResource(resource);
        } finally {
            collection.close();
        }
    }

    /**
     * Removes a resource; a resource that does not exist is ignored.
     */
    public void removeXMLResource(String collectionPath, String id) throws XMLDBException, IOException {
        if (root != null) {
            Files.deleteIfExists(new File(getDirectory(collectionPath), id).toPath());
            return;
        }
        Collection collection = getExistingCollection(collectionPath);
        try {
            Resource resource = collection.getResource(id);
            if (resource != null) {
                collection.removeResource(resource);
            }
        } finally {
            collection.close();
        }
    }

    /**
     * Returns the names of the child collections of a collection.
     */
    public String[] listCollections(String path) throws XMLDBException, IOException {
        if (root != null) {
            List<String> names = new ArrayList<String>();
            File[] files = getDirectory(path).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    names.add(files[i].getName());
                }
            }
            return names.toArray(new String[names.size()]);
        }
        Collection collection = getExistingCollection(path);
        try {
            return collection.listChildCollections();
        } finally {
            collection.close();
        }
    }

    /**
     * Returns the names of the resources of a collection.
     */
    String[] listResources(String path) throws XMLDBException {
        if (root != null) {
            List<String> names = new ArrayList<String>();
            File[] files = getDirectory(path).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    names.add(files[i].getName());
                }
            }
            return names.toArray(new String[names.size()]);
        }
        Collection collection = getExistingCollection(path);
        try {
            return collection.listResources();
        } finally {
            collection.close();
        }
    }

    /**
     * Describes a collection: its documents and its child collections.
     */
    public XmlDBCollection getCollectionDescription(String path) throws XMLDBException, IOException {
        Collection collection = (root != null) ? directoryView(path) : getExistingCollection(path);
        try {
            return new XmlDBCollection(path, collection);
        } finally {
            collection.close();
        }
    }

    /**
     * A read-only XML:DB view of a collection of a file: database, enough to list it: its
     * resource names, their type (all XML) and its child collections.
     */
    private Collection directoryView(String path) throws XMLDBException, IOException {
        final List<String> resources = Arrays.asList(listResources(path));
        final String[] children = listCollections(path);
        final InvocationHandler resourceHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws XMLDBException {
                if ("getResourceType".equals(method.getName())) {
                    return XMLResource.RESOURCE_TYPE;
                }
                throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED, method.getName());
            }
        };
        InvocationHandler collectionHandler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws XMLDBException {
                String name = method.getName();
                if ("listResources".equals(name)) {
                    return resources.toArray(new String[resources.size()]);
                } else if ("listChildCollections".equals(name)) {
                    return children.clone();
                } else if ("getResource".equals(name)) {
                    return resources.contains(args[0]) ? Proxy.newProxyInstance(Resource.class.getClassLoader(),
                            new Class[] {Resource.class}, resourceHandler) : null;
                } else if ("close".equals(name)) {
                    return null;
                }
                throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED, name);
            }
        };
        return (Collection) Proxy.newProxyInstance(Collection.class.getClassLoader(), new Class[] {Collection.class}, collectionHandler);
    }

    /**
     * Runs an XPath query over the documents of a collection and returns each result as text
     * (nodes serialized as XML).
     */
    public String[] query(String collectionPath, String xpath) throws XMLDBException, IOException {
        List<String> results = new ArrayList<String>();
        if (root != null) {
            String[] resources = listResources(collectionPath);
            Arrays.sort(resources);
            for (int i = 0; i < resources.length; i++) {
                try {
                    Document document = ICEXmlUtil.createXmlDocument(getXMLResource(collectionPath, resources[i]), false);
                    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
                    for (int j = 0; j < nodes.getLength(); j++) {
                        Node node = nodes.item(j);
                        results.add(node.getNodeType() == Node.ELEMENT_NODE ? ICEXmlUtil.nodeToString(node) : node.getTextContent());
                    }
                } catch (SAXException e) {
                    // not an XML document: nothing to query in it
                } catch (XPathExpressionException e) {
                    throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Invalid query [" + xpath + "]: " + e.getMessage(), e);
                }
            }
            return results.toArray(new String[results.size()]);
        }
        Collection collection = getExistingCollection(collectionPath);
        try {
            XPathQueryService service = (XPathQueryService) collection.getService(XPathQueryService.SERVICE_NAME, "1.0");
            ResourceSet resourceSet = service.query(xpath);
            for (ResourceIterator iterator = resourceSet.getIterator(); iterator.hasMoreResources();) {
                results.add(String.valueOf(iterator.nextResource().getContent()));
            }
        } finally {
            collection.close();
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * Ends the use of this client: it is dropped from XmlDBManager, so the next getClient for
     * the same location makes a new one. The database itself keeps running.
     */
    public void shutDown() throws XMLDBException, IOException {
        XmlDBManager.removeClient(this);
    }
}
