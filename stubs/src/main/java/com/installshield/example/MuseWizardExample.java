// Example, not a stand-in and not part of the product: it does the installer host's part for one try of
// the "Muse Products" install wizard. It makes a folder for the try (the build-side Muse tree the beans
// read at build time, the installer's own files in <try>/build/install, its MUSE_INSTALL_HOME, copied from
// the shipped install/ folder, and an earlier install in <try>/muse, registered in <try>/vpd), builds the wizard
// sequence the installer's beans make up, sets their properties as the host would from its project file,
// packs the setup (build) and runs the wizard in console mode on standard input.
// The serial number panel keeps the licence in force: a made-up serial is refused and the wizard stays
// there (Previous or Cancel); the beans after it only run with a serial the licence accepts.
// Start it from the repository's root with: java -cp <classes and dependencies> com.installshield.example.MuseWizardExample [tryFolder]
package com.installshield.example;

import com.installshield.product.Product;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.SetupBuilder;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.registry.VpdRegistryServiceImpl;
import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.util.BeanProperties;
import com.installshield.wizard.StartupBean;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.console.ConsoleWizardUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class MuseWizardExample {

    /** The installer's shipped files (the Ant upgrade's scripts under resources/Ant), from the repository's root. */
    public static final File SHIPPED_INSTALL_HOME = new File("install");

    /** UID the product is registered under in the install registry. */
    public static final String PRODUCT_UID = "MUSE_PRODUCTS_EXAMPLE";

    public static void main(String[] args) throws Exception {
        File tryFolder = new File(args.length > 0 ? args[0] : "target/wizard-try").getAbsoluteFile();
        Wizard wizard = create(tryFolder, new ConsoleWizardUI());
        wizard.run();
        System.out.println();
        System.out.println("Wizard ended (exit code " + wizard.getExitCode() + "). MUSE_HOME: " + new File(tryFolder, "muse"));
        System.out.println("Wizard log: " + wizard.getWizardLog().getLogOutput());
    }

    /**
     * Makes the try folder, the wizard sequence and its product tree, and builds the setup into <try>/setup.
     * The install registry and user.home point into the try folder, so nothing outside it is touched.
     */
    public static Wizard create(File tryFolder, WizardUI ui) throws IOException {
        Wizard wizard = wizard(tryFolder);
        sequence(wizard, new File(tryFolder, "muse"));
        build(wizard, tryFolder, ui);
        return wizard;
    }

    /** The startup bean and the wizard beans, in order, with the properties the project file gives them. */
    public static void sequence(Wizard wizard, File defaultMuseHome) {
        wizard.addStartupBean((StartupBean) bean("StartupInitializerBean"));
        add(wizard, "findInstallLocation", "InstallLocationFromVPDRegistry");
        add(wizard, "calculateInstallLocation", "CalculateMuseInstallLocation",
                "museInstallLocation", "$W(findInstallLocation.installLocation)",
                "defaultMuseInstallLocation", defaultMuseHome.getPath(), "destinationBeanId", "destination");
        WizardPanel destination = new WizardPanel();
        destination.setDescription("Muse will be installed in $P(absoluteInstallLocation).");
        add(wizard, "destination", destination);
        add(wizard, "serialNumber", "SerialNumberPanel", "description", "Please type the serial number of your Muse licence.");
        add(wizard, "features", "CustomFeaturePanel", "description", "The features to install.");
        add(wizard, "administrator", "AdministratorPanel", "passwordsFile", "$P(absoluteInstallLocation)/aas/passwords.xml",
                "encryption", "SHA", "passwordPanelDescription", "Passwords of the administrator accounts.");
        add(wizard, "allowedIp", "AllowedIpPanel");
        add(wizard, "install", new InstallAction());
    }

    /**
     * The try folder (build-side tree, earlier install in <try>/muse registered in <try>/vpd, packed
     * archives) and a wizard with its variables, logs and product tree, but no beans yet.
     */
    public static Wizard wizard(File tryFolder) throws IOException {
        File source = new File(tryFolder, "build/muse");
        File installHome = new File(tryFolder, "build/install");
        File museHome = new File(tryFolder, "muse");
        sampleFiles(source, true);
        sampleFiles(museHome, false);
        try (Stream<Path> paths = Files.walk(SHIPPED_INSTALL_HOME.toPath())) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                File f = new File(installHome, SHIPPED_INSTALL_HOME.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    f.mkdirs();
                } else {
                    Files.copy(p, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (String jar : new String[] {"ice.jar", "commons-cli-1.0.jar"}) {
            // the packed archives: their classes are on the class path, which the installer's loader asks first
            jar(new File(installHome, "beans/lib/" + jar));
        }
        // the Ant upgrade's steps load only from their own class path (upgrade.classpath of resources/Ant/build.xml)
        jar(new File(installHome, "beans/lib/iceutil.jar"), "com/soldetix/ice/util");
        new File(tryFolder, "home").mkdirs();
        System.setProperty("user.home", new File(tryFolder, "home").getPath());
        System.setProperty("ismp.vpd.dir", new File(tryFolder, "vpd").getPath());
        try {
            new VpdRegistryServiceImpl().register(new SoftwareObjectKey(PRODUCT_UID, 1), museHome.getPath());
        } catch (Exception e) {
            throw new IOException(e);
        }
        Wizard wizard = new Wizard("Install");
        wizard.setCommandLineArgs(new String[] {"-console"});
        wizard.getServices().setVariable("MUSE_HOME", source.getPath());
        wizard.getServices().setVariable("MUSE_INSTALL_HOME", installHome.getPath());
        wizard.getWizardLog().setLogOutput(new File(tryFolder, "wizard.log").getPath());
        wizard.setProductTree(productTree(new File(tryFolder, "product.log")));
        return wizard;
    }

    /** Builds the setup into <try>/setup, serves it to the run and sets the user interface. */
    public static void build(Wizard wizard, File tryFolder, WizardUI ui) {
        new SetupBuilder(wizard, new File(tryFolder, "setup")).build();
        wizard.getServices().setResourceDirectory(new File(tryFolder, "setup"));
        wizard.setUI(ui);
    }

    /** Product, one feature chosen by the serial number's products, and its component with the actions. */
    public static ProductTree productTree(File log) {
        Product product = new Product();
        product.setBeanId("museProducts");
        product.setDisplayName("Muse Products");
        product.setKey(new SoftwareObjectKey(PRODUCT_UID, 1));
        ProductTree tree = new ProductTree(product);
        tree.setLogFile(log.getPath());
        ProductFeature feature = new ProductFeature();
        feature.setBeanId("MuseAdministratorConsoleFeature");
        feature.setDisplayName("Muse Administrator Console");
        feature.addCondition((com.installshield.product.ProductBeanCondition) set(bean("ShouldInstallProductProductBeanCondition"),
                "productID", "MUSE_ADMINISTRATOR_CONSOLE"));
        tree.add(product, feature);
        ProductComponent component = new ProductComponent();
        component.setBeanId("adminComponent");
        tree.add(feature, component);
        for (String action : new String[] {"AddToUsersPropertiesProductAction", "AddAASUserProductAction"}) {
            ProductAction a = (ProductAction) set(bean(action), "productName", "mcaa");
            a.setBeanId(action);
            tree.add(component, a);
        }
        return tree;
    }

    /** The Muse files the example edits: the build-side tree holds the new "mcaa" user, the install an earlier "guru". */
    public static void sampleFiles(File home, boolean buildSide) throws IOException {
        String user = buildSide ? "mcaa" : "guru";
        write(home, "admin/Users.properties", user + ".class=com.soldetix.muse.admin.AdminSession\n"
                + user + ".documentRoot=${MUSE_HOME}/admin/www/" + user + "\n");
        write(home, "aas/jaas.config", user + " {\n   com.soldetix.ice.security.ICELoginModule required;\n};\n");
        write(home, "aas/jaas.policy", "grant codeBase \"file:${MUSE_HOME}/-\" Principal com.soldetix.ice.security.ICEUserPrincipal \""
                + user + "\" {\n   permission java.io.FilePermission \"${MUSE_HOME}/admin/-\", \"read\";\n};\n");
        String passwords = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<USERS>\n<USER_RECORD><ID>" + user
                + "</ID><GROUP>admin</GROUP><PWD encryption=\"SHA\">x</PWD></USER_RECORD>\n"
                + (buildSide ? "<USER_RECORD><ID>administrator</ID><GROUP>admin</GROUP><PWD encryption=\"SHA\">x</PWD></USER_RECORD>\n" : "")
                + "</USERS>\n";
        String hosts = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HOSTS>\n<USER_RULE><ID>" + user
                + "</ID><ALLOW>127.0.0.1</ALLOW></USER_RULE>\n</HOSTS>\n";
        write(home, "aas/passwords.xml", passwords);
        write(home, "aas/hosts.xml", hosts);
        if (buildSide) {
            write(home, "aas/passwords.xml.default", passwords);
            write(home, "aas/hosts.xml.default", hosts);
        }
    }

    /** Lays the jar f with the built classes at the given paths, folders with their subfolders (none: an empty jar). */
    public static void jar(File f, String... paths) throws IOException {
        f.getParentFile().mkdirs();
        Path classes = Paths.get(URI.create(MuseWizardExample.class.getProtectionDomain().getCodeSource().getLocation().toString()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(f))) {
            for (String path : paths) {
                try (Stream<Path> walk = Files.walk(classes.resolve(path))) {
                    for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                        Files.copy(p, jar);
                    }
                }
            }
        }
    }

    private static void write(File home, String path, String text) throws IOException {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A bean of the installer, by its simple class name. */
    public static Object bean(String simpleName) {
        try {
            return Class.forName("com.soldetix.muse.install.ismp.beans." + simpleName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets bean properties from name/value pairs, as the host does from its project file. */
    public static Object set(Object bean, String... properties) {
        for (int i = 0; i + 1 < properties.length; i += 2) {
            BeanProperties.setProperty(bean, properties[i], properties[i + 1]);
        }
        return bean;
    }

    /** Adds a wizard bean (an installer bean by simple class name, or a bean) under the root, with its id and properties. */
    public static WizardBean add(Wizard wizard, String id, Object bean, String... properties) {
        WizardBean b = (WizardBean) set(bean instanceof String ? bean((String) bean) : bean, properties);
        b.setBeanId(id);
        wizard.getWizardTree().add(b);
        return b;
    }
}
