package com.soldetix.muse.install;

import com.installshield.example.MuseWizardExample;
import com.installshield.product.GenericSoftwareObject;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.soldetix.muse.install.configurations.ConfigurationManager;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.ismp.beans.ConfigurationPanel;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * One try of the installer's jobs: a temporary folder laid out as the example lays it out, the wizard
 * of the example with only the beans a test names, a console fed from a script, and the host-wide
 * state (system properties, standard error, the installer's static caches) put back afterwards.
 */
public class InstallTry extends ExternalResource {

    public final TemporaryFolder tmp = new TemporaryFolder();
    private Properties properties;
    private PrintStream err;
    public File dir;
    public File museHome;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Override
    protected void before() throws Throwable {
        properties = (Properties) System.getProperties().clone();
        err = System.err;
        tmp.create();
        dir = tmp.getRoot();
        museHome = new File(dir, "muse");
        resetInstallerState();
    }

    @Override
    protected void after() {
        System.setProperties(properties);
        System.setErr(err);
        tmp.delete();
    }

    /** The installer's static caches hold the wizard of the previous try: clear them, as a new process would have them. */
    static void resetInstallerState() throws ReflectiveOperationException {
        Util.resetProductTree();
        Util.wizardBeans = null;
        Util.services.clear();
        Util.setUpgradeBasedOnLegacy(false);
        Field f = Util.class.getDeclaredField("installLocation");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The configuration manager is one per process, kept by the configuration panels too: a new try starts with a new one for its MUSE_HOME. */
    public ConfigurationManager freshManager() throws ReflectiveOperationException {
        for (Field f : new Field[] {ConfigurationManager.class.getDeclaredField("configurationManager"),
                ConfigurationPanel.class.getDeclaredField("cfgMng")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        return ConfigurationManager.getConfigurationManager(museHome.getPath());
    }

    /**
     * The archives the beans pack at build time: the beans keep the first resolved path in static fields
     * for the rest of the process, so every try of this process packs them from the same folder.
     */
    private static File packedArchives;

    /** The example's wizard (try folder, variables, product tree) without beans; add them with {@link MuseWizardExample#add}. */
    public Wizard wizard() throws IOException {
        Wizard wizard = MuseWizardExample.wizard(dir);
        synchronized (InstallTry.class) {
            if (packedArchives == null) {
                packedArchives = Files.createTempDirectory("muse-install-home").toFile();
                packedArchives.deleteOnExit();
                copyTree(new File(dir, "build/install"), packedArchives);
            }
        }
        wizard.getServices().setVariable("MUSE_INSTALL_HOME", packedArchives.getPath());
        return wizard;
    }

    /** Builds the setup and sets the console answering with the lines of input; returns the wizard. */
    public Wizard build(Wizard wizard, String input) {
        MuseWizardExample.build(wizard, dir, console(input));
        return wizard;
    }

    /**
     * Builds the setup, installs into the try's MUSE_HOME (the location CalculateMuseInstallLocation would
     * set) and runs the wizard on a console answering with the lines of input; returns what it printed.
     */
    public String run(Wizard wizard, String input) {
        build(wizard, input);
        ((GenericSoftwareObject) wizard.getProductTree().getRoot()).setInstallLocation(museHome.getPath());
        Util.getWizardBeanInstance(wizard, Object.class); // the caches StartupInitializerBean fills
        try {
            Util.getProductTree((ProductService) wizard.getServices().getService("productService"));
        } catch (ServiceException e) {
            throw new IllegalStateException(e);
        }
        wizard.run();
        return console.toString();
    }

    public ConsoleWizardUI console(String input) {
        return new ConsoleWizardUI(new TTYDisplay(new BufferedReader(new StringReader(input)),
                new PrintStream(console, true)));
    }

    public String output() {
        return console.toString();
    }

    /** The wizard log of the try (the messages the beans logged). */
    public String log() throws IOException {
        File f = new File(dir, "wizard.log");
        return f.exists() ? read(f) : "";
    }

    public File file(String path) {
        return new File(museHome, path);
    }

    public String read(String path) throws IOException {
        return read(file(path));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** How often part occurs in text. */
    public static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Copies the test resource folder com/soldetix/muse/install/<name> into to. */
    public static void copyResource(String name, File to) throws IOException {
        try {
            copyTree(new File(InstallTry.class.getResource(name).toURI()), to);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    public static void copyTree(File fromDir, File to) throws IOException {
        Path from = fromDir.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
