package com.soldetix.xquery.modules;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.exist.storage.BrokerPool;
import org.exist.xmldb.DatabaseImpl;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.modules.XQueryService;

/**
 * One embedded eXist-db for all module tests of this JVM. It is started on first use from the
 * modules' conf.xml (class-path resource com/soldetix/xquery/modules/conf.xml, from
 * src/main/resources), copied into a temp folder where the database puts its data folder.
 * A shutdown hook waits for the database to stop and removes the temp folder.
 */
final class EmbeddedExist {

	static final String CONFIGURATION = "/com/soldetix/xquery/modules/conf.xml";

	// Its own instance name, so it never mixes with another embedded database of the same JVM.
	private static final String DATABASE_ID = "modules";

	/**
	 * Stays null until the first query starts the database. query is synchronized, so start runs
	 * only once.
	 */
	private static Collection root = null;
	private static Path home = null;

	private EmbeddedExist() {
	}

	/** Runs the query and gives each item of the result as a string. */
	static synchronized List<String> query(String xquery) throws Exception {
		if (root == null) {
			start();
		}
		XQueryService service = (XQueryService) root.getService("XQueryService", "1.0");
		ResourceSet result = service.query(xquery);
		List<String> values = new ArrayList<String>();
		// getSize() is a long, hence the long index.
		for (long i = 0; i < result.getSize(); i++) {
			values.add(String.valueOf(result.getResource(i).getContent()));
		}
		return values;
	}

	private static void start() throws Exception {
		home = Files.createTempDirectory("modules-exist");
		// A missing resource gives a null stream, and Files.copy then throws NullPointerException.
		try (InputStream in = EmbeddedExist.class.getResourceAsStream(CONFIGURATION)) {
			Files.copy(in, home.resolve("conf.xml"));
		}
		Database database = new DatabaseImpl();
		database.setProperty("create-database", "true");
		database.setProperty("database-id", DATABASE_ID);
		database.setProperty("configuration", home.resolve("conf.xml").toString());
		DatabaseManager.registerDatabase(database);
		// The hook is registered before the collection is opened, so the temp folder is removed
		// even if opening it fails.
		Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedExist::stop));
		// The xmldb: URI names the DATABASE_ID registered just above.
		root = DatabaseManager.getCollection("xmldb:" + DATABASE_ID + ":///db", "admin", "");
	}

	private static void stop() {
		// eXist's own shutdown hook stops the databases too; this call waits until they are down.
		BrokerPool.stopAll(false);
		try (Stream<Path> files = Files.walk(home)) {
			// Reverse order deletes files before their folders, because a folder must be empty to
			// be deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
