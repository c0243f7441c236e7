/*
 * Stand-in for the InfoBase server side of the "muse-xml" socket protocol (a remote source
 * factory, and the registration server InstallUtil talks to), which is not in this code.
 * It speaks the protocol as the InfoBase client (InfoBaseConnect, InfoBaseConnection) writes
 * it: UTF-8 frames ended by '^#' ('^' doubled inside), each request a
 * <MUSE-REQUEST><command>parameters</command></MUSE-REQUEST> answered with a
 * MUSE-INFOBASE-RESPONSE carrying the same REFERENCE_ID. Plain TCP on the loopback interface.
 * It serves logon, logoff, getVersion and getRecordIDsInfo (for the record IDs given to it), and
 * refuses every registration and licence command (verifySerialNumber, getSerialProperties,
 * addRegistrationInformation).
 * Started by main with a settings file (see stubs/src/main/resources/infobase-stub.properties):
 * port, version, providerID, users (user.NAME=password) and records (records=TYPE:ID;...).
 */
package com.soldetix.muse.infobase.stub;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InfoBaseStubServer
{
    public static final String NOT_LOGGED_ON = "Not logged on. Please logon first.";
    public static final String AUTHENTICATION_FAILED = "Authentication failed: Wrong user name or password.";
    public static final String REFUSED = "Refused: this server registers no serial number and issues no licence.";

    private static final Set<String> REFUSED_COMMANDS = new HashSet<String>(java.util.Arrays.asList(
        "verifySerialNumber", "getSerialProperties", "addRegistrationInformation"));

    private final Map<String, String> users = new HashMap<String, String>();
    /** Record IDs known here, as TYPE:ID. */
    private final Set<String> records = Collections.synchronizedSet(new HashSet<String>());
    private final String providerID;
    /** What getVersion answers. */
    private final String version;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket serverSocket = null;

    /**
     * A server that accepts the one user given, and answers record questions as source factory
     * <i>providerID</i>; it has no version.
     */
    public InfoBaseStubServer(String userID, String password, String providerID)
    {
        users.put(userID, password);
        this.providerID = providerID;
        this.version = "";
    }

    /**
     * A server that accepts the users of the settings (user.NAME=password), knows their records
     * (records=TYPE:ID;TYPE:ID), answers record questions as source factory <i>providerID</i> and
     * getVersion with <i>version</i>.
     */
    public InfoBaseStubServer(Properties settings)
    {
        for (String name : settings.stringPropertyNames())
        {
            if (name.startsWith("user."))
            {
                users.put(name.substring(5), settings.getProperty(name));
            }
        }
        for (String record : settings.getProperty("records", "").split("[;,\\s]+"))
        {
            if (record.indexOf(':') > 0)
            {
                addRecord(record.substring(0, record.indexOf(':')), record.substring(record.indexOf(':') + 1));
            }
        }
        this.providerID = settings.getProperty("providerID", "STUB");
        this.version = settings.getProperty("version", "");
    }

    /** Starts a server from the settings file named (port: the setting port, 8005 when unset) and runs until stopped. */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: InfoBaseStubServer SETTINGS_FILE");
            System.exit(1);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            settings.load(in);
        }
        int port = new InfoBaseStubServer(settings).start(Integer.parseInt(settings.getProperty("port", "8005").trim()));
        System.out.println("InfoBase stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** Makes a record known to getRecordIDsInfo. */
    public void addRecord(String type, String id)
    {
        records.add(type.toUpperCase() + ":" + id);
    }

    /**
     * Starts listening on the loopback interface; port 0 takes any free port.
     *
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread("InfoBaseStubServer")
        {
            public void run()
            {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized int getPort()
    {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Stops listening and closes the open connections. */
    public synchronized void stop()
    {
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (IOException e)
        {
            // closing anyway
        }
        serverSocket = null;
        synchronized (clients)
        {
            for (Socket socket : clients)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    // closing anyway
                }
            }
            clients.clear();
        }
    }

    private void accept()
    {
        ServerSocket listener = serverSocket;
        while (listener != null && !listener.isClosed())
        {
            try
            {
                final Socket socket = listener.accept();
                clients.add(socket);
                Thread worker = new Thread("InfoBaseStubServer-client")
                {
                    public void run()
                    {
                        serve(socket);
                    }
                };
                worker.setDaemon(true);
                worker.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    /** Answers the requests of one connection until it closes; its logon lasts as long. */
    private void serve(Socket socket)
    {
        String loggedOnUser = null;
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true)
            {
                String message = InfoBaseConnect.receiveMessage(in);
                Document request = ICEXmlUtil.createXmlDocument(message, false);
                Element type = firstElement(request.getDocumentElement());
                String command = type == null ? "" : type.getNodeName();
                Map<String, String> parameters = new HashMap<String, String>();
                for (Node n = type == null ? null : type.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        parameters.put(n.getNodeName(), n.getTextContent());
                    }
                }
                InfoBaseXmlResponse response;
                if (command.equals("logon"))
                {
                    String password = users.get(parameters.get("userID"));
                    if (password != null && password.equals(parameters.get("userPwd")))
                    {
                        loggedOnUser = parameters.get("userID");
                        response = new InfoBaseXmlResponse(0, "Logged on.", (Object) null);
                    }
                    else
                    {
                        response = new InfoBaseXmlResponse(2, null, AUTHENTICATION_FAILED);
                    }
                }
                else if (command.equals("logoff"))
                {
                    loggedOnUser = null;
                    response = new InfoBaseXmlResponse(0, "Logged off.", (Object) null);
                }
                else if (loggedOnUser == null)
                {
                    response = new InfoBaseXmlResponse(2, null, NOT_LOGGED_ON);
                }
                else if (REFUSED_COMMANDS.contains(command))
                {
                    response = new InfoBaseXmlResponse(2, null, REFUSED);
                }
                else if (command.equals("getVersion"))
                {
                    response = new InfoBaseXmlResponse(0, "<VERSION>" + ICEXmlUtil.escapeXML(version, false) + "</VERSION>", (Object) null);
                }
                else if (command.equals("getRecordIDsInfo"))
                {
                    response = new InfoBaseXmlResponse(0, recordIDsInfo(parameters.get("recordIDs"), parameters.get("recordTypes")), (Object) null);
                }
                else
                {
                    response = new InfoBaseXmlResponse(2, null, "Unknown command [" + command + "].");
                }
                response.setReference(parameters.get("REFERENCE_ID"));
                InfoBaseConnect.sendMessage(out, response.toXMLString());
                out.flush();
            }
        }
        catch (Exception e)
        {
            // the client went away, or sent something that is no request: drop the connection
        }
        finally
        {
            clients.remove(socket);
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                // closing anyway
            }
        }
    }

    /** One RESULT per ID (types at the same positions, ';' separated): INFO status 1 known, 0 not. */
    private String recordIDsInfo(String recordIDs, String recordTypes)
    {
        String[] ids = recordIDs == null ? new String[0] : recordIDs.split(";");
        String[] types = recordTypes == null ? new String[0] : recordTypes.split(";");
        Document doc = ICEXmlUtil.createXmlDocument();
        Element resultSet = doc.createElement("RESULT-SET");
        doc.appendChild(resultSet);
        for (int i = 0; i < ids.length; i++)
        {
            String type = (i < types.length ? types[i] : types.length > 0 ? types[types.length - 1] : "SAR").trim().toUpperCase();
            boolean known = records.contains(type + ":" + ids[i].trim());
            Element result = doc.createElement("RESULT");
            result.appendChild(ICEXmlUtil.createNode(doc, "ID", ids[i].trim()));
            result.appendChild(ICEXmlUtil.createNode(doc, "TYPE", type));
            Element info = doc.createElement("INFO");
            info.setAttribute("providerID", providerID);
            info.setAttribute("status", known ? "1" : "0");
            info.setAttribute("owned", String.valueOf(known));
            result.appendChild(info);
            resultSet.appendChild(result);
        }
        return ICEXmlUtil.documentToString(doc);
    }

    private static Element firstElement(Element parent)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                return (Element) n;
            }
        }
        return null;
    }
}
