package com.soldetix.muse.factory.infobase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.exist.storage.BrokerPool;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Database;

/**
 * The shipped InfoBase web application (the infobase folder of the repository) started as the
 * README starts it, by its jetty.xml, from a copy in a temp folder, on a free loopback port. The
 * database and working folders go to the copy's data folder; stop() removes them.
 */
final class InfoBaseWebApp {

	static final String WEBAPP = "infobase";

	/** System properties jetty.xml sets; stop() gives them back their former values. */
	private static final String[] PROPERTIES = { "MUSE_HOME", "MODULES_HOME", "INFOBASE_DATA", "java.security.auth.login.config" };

	final Path home;
	private final Server server;
	private final Database database;
	private final String[] formerProperties;
	final int port;

	private InfoBaseWebApp(Path home, Server server, Database database, String[] formerProperties) {
		this.home = home;
		this.server = server;
		this.database = database;
		this.formerProperties = formerProperties;
		// Valid only after server.start(), which start() calls before this constructor. jetty.xml
		// gets port 0, so the OS picks the port and it is read back here.
		this.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Copies the web application; <i>prepare</i> may change the copy before it starts. */
	static InfoBaseWebApp start(FileEdit prepare) throws Exception {
		// A fresh copy per start, so edits made by prepare, the database and the stored records
		// never reach the repository folder.
		Path home = Files.createTempDirectory("infobase-test");
		copy(Paths.get(WEBAPP), home);
		if (prepare != null) {
			// Runs before jetty.xml is read, so edits to jetty.xml or other configuration files
			// take effect on this start.
			prepare.edit(home);
		}
		// Read before configure(), which runs jetty.xml and sets these properties. A null entry
		// means the property was unset, and stop() clears it again.
		String[] formerProperties = new String[PROPERTIES.length];
		for (int i = 0; i < PROPERTIES.length; i++) {
			formerProperties[i] = System.getProperty(PROPERTIES[i]);
		}
		XmlConfiguration configuration = new XmlConfiguration(Resource.newResource(home.resolve("jetty.xml").toFile()));
		configuration.getProperties().put("infobase.home", home.toString());
		configuration.getProperties().put("infobase.port", "0");
		Server server = (Server) configuration.configure();
		// The eXist database declared with this id in jetty.xml; stop() needs it to deregister it
		// and shut down its pool.
		Database database = (Database) configuration.getIdMap().get("existDatabase");
		server.start();
		return new InfoBaseWebApp(home, server, database, formerProperties);
	}

	void stop() throws Exception {
		try {
			server.stop();
		} finally {
			DatabaseManager.deregisterDatabase(database);
			// stops this database only (another embedded one of the JVM keeps running)
			if (BrokerPool.isConfigured(database.getName())) {
				BrokerPool.getInstance(database.getName()).shutdown();
			}
			for (int i = 0; i < PROPERTIES.length; i++) {
				if (formerProperties[i] == null) {
					System.clearProperty(PROPERTIES[i]);
				} else {
					System.setProperty(PROPERTIES[i], formerProperties[i]);
				}
			}
			// Drops the cached JAAS configuration, so the next getConfiguration() builds it again
			// from the restored login property.
			javax.security.auth.login.Configuration.setConfiguration(null);
			try (Stream<Path> files = Files.walk(home)) {
				// Files.walk lists a folder before its contents; reverse order deletes children
				// first, so each folder is empty when its turn comes. Failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	Path data(String path) {
		return home.resolve("data").resolve(path);
	}

	Client client(String servlet) {
		// Every servlet of the web application sits under the /infobase context.
		return new Client("http://127.0.0.1:" + port + "/infobase/" + servlet);
	}

	interface FileEdit {
		void edit(Path home) throws Exception;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path relative = from.relativize(p);
				// Path.startsWith compares whole name elements: "data" and everything below it are
				// skipped, but a name like "database" is not.
				if (relative.startsWith("data")) {
					continue;
				}
				Path target = to.resolve(relative.toString());
				// The root itself has an empty relative path and maps to the existing target
				// folder. Parents come before children in the walk, so every folder exists before
				// its files are copied.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	/** Writes a source package (a jar) holding the given entries (name, text). */
	static void writePackage(Path file, String... entries) throws IOException {
		Files.createDirectories(file.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
			// Entries come in name/text pairs; an odd count throws on the missing text.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	/** An HTTP client of one servlet, keeping its session cookie. */
	static final class Client {
		private final String url;
		/**
		 * One CookieManager per Client, so each Client is its own session on the server.
		 */
		private final CookieManager cookies = new CookieManager();

		Client(String url) {
			this.url = url;
		}

		/** Sends a GET with the given name/value pairs. */
		Page get(String... parameters) throws IOException {
			StringBuilder query = new StringBuilder();
			for (int i = 0; i < parameters.length; i += 2) {
				// The first pair gets "?" and the rest "&". URLEncoder turns a space into "+".
				// Example: ("command", "a b") gives "?command=a+b".
				query.append(i == 0 ? "?" : "&").append(URLEncoder.encode(parameters[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
			}
			return send((HttpURLConnection) new URL(url + query).openConnection(), null, null);
		}

		/** Sends a multipart POST: the name/value pairs, then one file field. */
		Page upload(String field, String fileName, byte[] content, String... parameters) throws IOException {
			// The boundary text must not occur in any value or in the content, or the part ends
			// early.
			String boundary = "----infobase-test-boundary";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < parameters.length; i += 2) {
				// Names and values are written as raw UTF-8, with no escaping.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameters[i] + "\"\r\n\r\n" + parameters[i + 1] + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send((HttpURLConnection) new URL(url).openConnection(), "multipart/form-data; boundary=" + boundary, body.toByteArray());
		}

		private Page send(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
			try {
				// The manager is not the default CookieHandler, so HttpURLConnection does not use
				// it by itself. Cookies go in by hand, and must be added before the connection
				// opens.
				Map<String, List<String>> cookieHeaders = cookies.get(connection.getURL().toURI(), connection.getRequestProperties());
				for (Map.Entry<String, List<String>> header : cookieHeaders.entrySet()) {
					for (String value : header.getValue()) {
						connection.addRequestProperty(header.getKey(), value);
					}
				}
				if (body != null) {
					// The method and headers must be set before getOutputStream(), which opens the
					// connection.
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", contentType);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body);
					}
				}
				int code = connection.getResponseCode();
				// Keeps the session cookie set by logon for the next request of this Client.
				cookies.put(connection.getURL().toURI(), connection.getHeaderFields());
				// From 400 on, getInputStream() throws, so the error stream is read instead. It
				// may be null, which gives an empty body.
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
				return new Page(code, connection.getContentType(), connection.getHeaderField("Content-disposition"), bytes);
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			} finally {
				connection.disconnect();
			}
		}
	}

	/** One answer of the servlet. */
	static final class Page {
		final int code;
		final String contentType;
		final String disposition;
		final byte[] bytes;

		Page(int code, String contentType, String disposition, byte[] bytes) {
			this.code = code;
			this.contentType = contentType;
			this.disposition = disposition;
			this.bytes = bytes;
		}

		String text() {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		/** The MUSE-INFOBASE-RESPONSE shown in the page (default record format NULL.xsl). */
		Element response() throws Exception {
			String text = text();
			int start = text.indexOf("<MUSE-INFOBASE-RESPONSE");
			int end = text.indexOf("</MUSE-INFOBASE-RESPONSE>");
			// With no closing tag, the response is taken as self-closing, up to the first "/>"
			// after it. A page with no response at all throws here.
			String xml = end < 0 ? text.substring(start, text.indexOf("/>", start) + 2)
					: text.substring(start, end + "</MUSE-INFOBASE-RESPONSE>".length());
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)))
					.getDocumentElement();
		}

		/** SUCESS, WARNING or ERROR. */
		String status() throws Exception {
			return ((Element) response().getElementsByTagName("HEADER").item(0)).getAttribute("status");
		}

		/** The ERROR texts, one line each. */
		String errors() throws Exception {
			StringBuilder errors = new StringBuilder();
			org.w3c.dom.NodeList list = response().getElementsByTagName("ERROR");
			for (int i = 0; i < list.getLength(); i++) {
				errors.append(list.item(i).getTextContent()).append('\n');
			}
			return errors.toString();
		}

		/** The text of the first element of that name in the response, or null. */
		String value(String tag) throws Exception {
			org.w3c.dom.NodeList list = response().getElementsByTagName(tag);
			// An element that is present but empty gives "", not null.
			return list.getLength() == 0 ? null : list.item(0).getTextContent();
		}

		int count(String tag) throws Exception {
			return response().getElementsByTagName(tag).getLength();
		}
	}
}
