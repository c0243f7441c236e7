package com.soldetix.ice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.security.authentication.ICECallbackHandler;
import com.soldetix.ice.security.authentication.ICELoginModuleGAMSReader;
import com.soldetix.ice.security.authentication.ICELoginModuleHTTPAuthentication;
import com.soldetix.ice.security.authentication.ICELoginModuleIP;
import com.soldetix.ice.security.authentication.ICELoginModuleLDAP;
import com.soldetix.ice.security.authentication.ICELoginModuleProperties;
import com.soldetix.ice.security.authentication.ICELoginModulePropertiesExtractor;
import com.soldetix.ice.util.log.ICETextLog;
import com.soldetix.muse.xmldb.gams.GAMSAuthorizationEntry;
import com.soldetix.muse.xmldb.gams.GAMSManagerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JAAS login modules of the ICE server that need no outside server, run through a LoginContext
 * the way LOGON runs them (ICECallbackHandler with the request parameters and the session
 * subject).
 */
public class ICELoginModulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void propertiesExtractorHandsScriptResultsBackToTheLogon() throws Exception {
        File config = folder.newFile("extractor.xml");
        Files.write(config.toPath(), ("<EXTRACTOR>"
                + "<INPUT><PARAM id=\"user\" source=\"callback.userID\"/></INPUT>"
                + "<OUTPUT><PARAM id=\"callback.upper\" source=\"upper\"/>"
                + "<PARAM id=\"callback.nickname\" source=\"nickname\"/></OUTPUT>"
                + "<SCRIPT>succeeded = true; upper = user.toUpperCase(); nickname = null;</SCRIPT>"
                + "</EXTRACTOR>").getBytes(StandardCharsets.UTF_8));
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("userID", "jane");

        login(ICELoginModulePropertiesExtractor.class, Collections.singletonMap("config", config.getPath()), parameters);

        assertEquals("JANE", parameters.get("upper"));
        // a result the script left null is not handed on
        assertFalse(parameters.containsKey("nickname"));
    }

    @Test
    public void propertiesExtractorChecksEachLogonAfresh() throws Exception {
        File config = folder.newFile("extractor-check.xml");
        Files.write(config.toPath(), ("<EXTRACTOR>"
                + "<INPUT><PARAM id=\"user\" source=\"callback.userID\"/></INPUT><OUTPUT/>"
                + "<SCRIPT>if (user == 'jane') succeeded = true;</SCRIPT>"
                + "</EXTRACTOR>").getBytes(StandardCharsets.UTF_8));
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("userID", "jane");
        LoginContext context = context(ICELoginModulePropertiesExtractor.class,
                Collections.singletonMap("config", config.getPath()), parameters);
        context.login();
        context.logout();

        // the same login context (and module) asked again for a user the script does not let in
        parameters.put("userID", "bob");
        assertRefused(context);
    }

    @Test
    public void ipModuleWantsTheUserAddress() throws Exception {
        File hosts = folder.newFile("hosts.xml");
        Files.write(hosts.toPath(), ("<HOSTS><USER_RULE><ID>jane</ID><ALLOW>localhost</ALLOW></USER_RULE></HOSTS>")
                .getBytes(StandardCharsets.UTF_8));
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("userID", "jane");

        // no userAddress: the user is not taken for one on this machine
        assertRefused(context(ICELoginModuleIP.class, Collections.singletonMap("hosts", hosts.getPath()),
                parameters));
    }

    @Test
    public void propertiesModuleConnectsWithoutAProxy() throws Exception {
        HttpServer server = server(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                boolean jane = "user=jane".equals(exchange.getRequestURI().getQuery());
                reply(exchange, 200, "status=" + (jane ? "ok" : "unknown") + "\n");
            }
        });
        try {
            File config = folder.newFile("properties.xml");
            Files.write(config.toPath(), ("<CONFIGURATION><DEFAULT_AUTHENTICATION_TYPE>web</DEFAULT_AUTHENTICATION_TYPE>"
                    + "<AUTHENTICATION type=\"web\"><URL>" + url(server) + "/check?user=${userID}</URL>"
                    + "<AUTHENTICATION_PARAMETERS><PARAMETER name=\"status\">ok</PARAMETER></AUTHENTICATION_PARAMETERS>"
                    + "</AUTHENTICATION></CONFIGURATION>").getBytes(StandardCharsets.UTF_8));
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("userID", "jane");

            login(ICELoginModuleProperties.class, Collections.singletonMap("config", config.getPath()), parameters);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpAuthenticationAnswersADigestChallenge() throws Exception {
        final String nonce = "bm9uY2U6MTIzNA==";
        HttpServer server = server(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null && digestMatches(authorization, "jane", "secret", "ice",
                        exchange.getRequestMethod(), nonce)) {
                    reply(exchange, 200, "welcome");
                    return;
                }
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"ice\", nonce=\"" + nonce + "\", qop=\"auth,auth-int\", algorithm=MD5");
                reply(exchange, 401, "");
            }
        });
        try {
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("wwwAuthID", "jane");
            parameters.put("wwwAuthPwd", "secret");

            login(ICELoginModuleHTTPAuthentication.class, Collections.singletonMap("url", url(server) + "/protected"),
                    parameters);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpAuthenticationRefusesARedirectToTheLoginPage() throws Exception {
        HttpServer server = server(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ice\"");
                    reply(exchange, 401, "");
                } else if (authorization.endsWith(Base64.getEncoder().encodeToString("jane:secret".getBytes(StandardCharsets.UTF_8)))) {
                    reply(exchange, 200, "welcome");
                } else {
                    exchange.getResponseHeaders().add("Location", "/login");
                    reply(exchange, 302, "");
                }
            }
        });
        try {
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("wwwAuthID", "jane");
            parameters.put("wwwAuthPwd", "wrong");

            assertRefused(context(ICELoginModuleHTTPAuthentication.class,
                    Collections.singletonMap("url", url(server) + "/protected"), parameters));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gamsReaderMatchesAnUnquotedParameterAsAValue() throws Exception {
        String location = "file:" + folder.newFolder("xmldb").getPath();
        GAMSAuthorizationEntry entry = new GAMSAuthorizationEntry("1", "ICE[test]", "s1", new Date(), "5400");
        entry.addProperty("UID", "jane");
        GAMSManagerFactory.createGAMSManager(location).putEntry("1", entry);
        Map<String, String> options = new HashMap<String, String>();
        options.put("xmldbLocation", location);
        options.put("condition", "/ENTRY[PROPERTY[@name='UID'] = $[UID]]");
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("UID", "jane");

        login(ICELoginModuleGAMSReader.class, options, parameters);
    }

    @Test
    public void aSecureXmlDatabaseLocationIsRefusedRatherThanReachedInTheClear() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            GAMSManagerFactory.createGAMSManager("xmldb:exist:https://jane:secret@127.0.0.1:" + port + "/exist/xmlrpc");
            fail("an https location was taken");
        } catch (MalformedURLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Secure XML:DB locations are not supported"));
        }
    }

    @Test
    public void ldapRootAuthenticationChecksThePasswordOfAUserWithoutAReadableOne() throws Exception {
        InMemoryDirectoryServerConfig directory = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        directory.addAdditionalBindCredentials("cn=root", "rootpw");
        directory.setSchema(null);
        // binds check this attribute; the module's search asks only for userPassword, which the entry lacks
        directory.setPasswordAttributes("secretPassword");
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(directory);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=jane,ou=people,dc=example,dc=com", "objectClass: person", "uid: jane", "cn: Jane",
                "sn: Doe", "secretPassword: secret");
        ldap.startListening();
        try {
            File config = folder.newFile("ldap.xml");
            Files.write(config.toPath(), ("<LDAP><LDAP-URL>ldap://127.0.0.1:" + ldap.getListenPort() + "</LDAP-URL>"
                    + "<BASE-DN>dc=example,dc=com</BASE-DN><AUTHENTICATION type=\"simple\"/>"
                    + "<ROOT-AUTHENTICATION enable=\"true\"/><ROOT-DN>cn=root</ROOT-DN><ROOT-PASSWORD>rootpw</ROOT-PASSWORD>"
                    + "<SEARCH-BASE>ou=people</SEARCH-BASE><SEARCH-STRING>(uid=${NAME})</SEARCH-STRING></LDAP>")
                    .getBytes(StandardCharsets.UTF_8));
            Map<String, String> options = Collections.singletonMap("config", config.getPath());

            login(ICELoginModuleLDAP.class, options, ldapLogon("secret"));
            assertRefused(context(ICELoginModuleLDAP.class, options, ldapLogon("wrong")));
            assertRefused(context(ICELoginModuleLDAP.class, options, ldapLogon("")));
        } finally {
            ldap.shutDown(true);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void login(final Class<?> module, final java.util.Map<String, ?> options, Hashtable<String, String> parameters) throws Exception {
        context(module, options, parameters).login();
    }

    private static LoginContext context(final Class<?> module, final java.util.Map<String, ?> options,
            Hashtable<String, String> parameters) throws Exception {
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(module.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        ICECallbackHandler handler = new ICECallbackHandler(parameters);
        handler.setSubject(new ICESubject());
        handler.setLog(new ICETextLog(0));
        return new LoginContext("test", new Subject(), handler, configuration);
    }

    private static void assertRefused(LoginContext context) {
        try {
            context.login();
            fail("login accepted");
        } catch (LoginException expected) {
        }
    }

    private static Hashtable<String, String> ldapLogon(String password) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("ldapUserID", "jane");
        parameters.put("ldapUserPwd", password);
        return parameters;
    }

    private static HttpServer server(HttpHandler handler) throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** Checks a Digest answer the way RFC 2617 asks for qop="auth". */
    private static boolean digestMatches(String authorization, String user, String password, String realm,
            String method, String nonce) {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(authorization);
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!nonce.equals(fields.get("nonce")) || !"auth".equals(fields.get("qop"))) {
            return false;
        }
        String a1 = md5(user + ":" + realm + ":" + password);
        String a2 = md5(method + ":" + fields.get("uri"));
        String expected = md5(a1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + a2);
        return expected.equals(fields.get("response"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
