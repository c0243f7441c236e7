/*
 * Runs upgrade targets from an Ant build file while installing, then builds the text that tells
 * the user which upgrade tasks were done and which remain manual. At build time, build bundles the
 * build file, the jars and two XML descriptors into the installer. At run time, execute resolves
 * the version and location placeholders, calls runAnt and then parseUpgradesXmlFile, and passes
 * the two texts to the UpgradesPanel bean. runAnt registers this bean as an Ant build listener, so
 * targetFinished fills taskDoneHash, which parseUpgradesXmlFile needs; the two must run in that
 * order.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AntWizard extends WizardBean implements BuildListener {

    /**
     * Holds a placeholder until build or execute overwrites it with the resolved value, so the
     * placeholder form is gone after the first resolve.
     */
    private String scriptFile = "$A(MUSE_INSTALL_HOME)/resources/Ant/build.xml";

    private String upgradeJarPath = "$A(MUSE_INSTALL_HOME)/beans/lib/muse_setup_upgrades.jar";

    private String upgradeXmlPath = "$A(MUSE_INSTALL_HOME)/resources/Ant/upgrades.xml";

    private String upgradetxtXmlPath = "$A(MUSE_HOME)/Upgrades.xml";

    /**
     * Resolved in execute and compared as plain strings, both against target versions in
     * upgrades.xml and against version numbers cut from Upgrades.xml target names.
     */
    private String installedICEVersion = "$W(upgrades.installedICEVersion)";

    private String currentICEVersion = "$W(upgrades.currentICEVersion)";

    /**
     * Once resolved, a value of exactly "true" makes execute return before any Ant work.
     */
    private String freshInstall = "$W(destination.active)";

    /**
     * Text for the upgrades panel: only the tasks still pending. It is reset at the start of each
     * parse.
     */
    private String panelString = "";

    /**
     * Text for the upgrade report: every task of each newer version, with done tasks marked
     * "[Done]".
     */
    private String contentForUpgradeTxtFile = "";

    /**
     * Its keys are the names of Ant targets that finished without error, filled by targetFinished.
     * A task in Upgrades.xml counts as done when its uid equals one of these keys.
     */
    private Hashtable taskDoneHash = new Hashtable();

    /**
     * One Hashtable per target element of upgrades.xml, holding five string entries. Absent
     * attributes are stored as "".
     */
    private Vector upgradeTargets = new Vector();

    private String museHome = "$P(absoluteInstallLocation)";

    /**
     * Each entry has the form "name=value" and may hold placeholders; addAntProperties turns the
     * entries into Ant user properties.
     */
    private String[] antProperties;

    private String serialNumber;

    public static final int PRE_INSTALL = 0;

    public static final int POST_INSTALL = 1;

    /**
     * Picks the phase filter in runAnt and turns on debug logging, which happens only when set to
     * POST_INSTALL.
     */
    private int operationType = PRE_INSTALL;

    public static final int Muse_Applications = 2;

    public static final int Muse_Proxy_Server = 1;

    public static final int Muse_Products = 0;

    /**
     * runAnt compares this to the productType attribute through fixed labels: 0 matches "Muse
     * Products", 1 matches "Muse Proxy Server" and 2 matches "Muse Applications".
     */
    private int productType = Muse_Products;

    /**
     * Walks every target element of the bundled Upgrades.xml whose version sorts after the
     * installed version. Each task child is added to the report text, either marked done or as
     * pending, and pending tasks also go to the panel text.
     */
    public void parseUpgradesXmlFile() {

        File upgradetxtXml = null;

        try {
            // If this extraction fails, the file stays null and the parse below throws, which is
            // caught and printed.
            upgradetxtXml = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("Upgrades.xml")), "Upgrades.xml"));
        } catch (Exception e) {
            System.out.println("Exception " + e.toString());
        }

        panelString = "";
        contentForUpgradeTxtFile = "";

        String newLine = System.getProperty("line.separator");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
            Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradetxtXml)); // To read
            // the
            // input
            // file
            NodeList nl = doc.getElementsByTagName("target");
            int size = nl.getLength();
            boolean taskFailedFlag = false;
            boolean taskDoneFlag = false;

            for (int i = 0; i < size; i++) {
                Node el = nl.item(i);

                String version = el.getAttributes().getNamedItem("name").getNodeValue();

                String versionNo = version.substring(version.indexOf("to Muse ") + 8, version.indexOf("to Muse ") + 7 + 8);

                if (installedICEVersion.compareTo(versionNo) < 0) {
                    contentForUpgradeTxtFile = contentForUpgradeTxtFile + newLine + newLine + version + newLine;

                    NodeList targetNodeList = el.getChildNodes();
                    for (int j = 0; j < targetNodeList.getLength(); j++) {
                        Node targetNode = targetNodeList.item(j);
                        String targetID = "";
                        if (targetNode.getNodeName().equals("task")) {
                            if (targetNode.getAttributes().getNamedItem("uid") != null) {
                                targetID = targetNode.getAttributes().getNamedItem("uid").getNodeValue();
                            }

                            String taskDescription = "";
                            if (targetNode.getFirstChild() != null) {
                                // Only the first child's text is used, trimmed. A task with no
                                // content is skipped entirely.
                                taskDescription = targetNode.getFirstChild().getNodeValue().trim();

                                if (taskDoneHash.containsKey(targetID)) {
                                    taskDoneFlag = true;
                                    // substring(1) drops the first character of the description,
                                    // so "- Copy files" becomes "- [Done] Copy files".
                                    contentForUpgradeTxtFile = contentForUpgradeTxtFile + "- [Done]" + taskDescription.substring(1) + newLine;
                                }

                                if (!taskDoneHash.containsKey(targetID)) {
                                    taskFailedFlag = true;
                                    contentForUpgradeTxtFile = contentForUpgradeTxtFile + newLine + taskDescription + newLine;
                                    // This marker text stops the rest of this target's tasks. It
                                    // is kept in the report text but never reaches the panel text.
                                    if (taskDescription.trim().equals("- No installation required changes."))
                                        break;
                                    panelString = panelString + newLine + taskDescription + newLine;
                                }
                            }
                        }
                    }
                }
            }

            // Used when no pending task text was gathered, including when no version is newer than
            // the installed one.
            if (panelString.trim().length() == 0) {
                panelString = "     Muse Setup successfully and automatically applied all the additional steps necessary for the upgrade." + "There is nothing to be done manually as everything was done by Muse Setup in an automated way.";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Reads the bundled upgrades.xml and appends one attribute map per target element to
     * upgradeTargets, which runAnt then filters. Parse errors are printed and leave whatever was
     * appended before the error.
     */
    private void setUpgradesTargets() {

        try {
            File upgradeXmlFile = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("upgrades.xml")), "upgrades.xml"));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder xmlDocumentBuilder = factory.newDocumentBuilder();
            Document doc = xmlDocumentBuilder.parse(new FileInputStream(upgradeXmlFile)); // To read the
            // input file
            NodeList nl = doc.getElementsByTagName("target");
            int size = nl.getLength();

            for (int i = 0; i < size; i++) {
                String upgradeVersion = "";
                String productID = "";
                String targetName = "";
                String operationTime = "";
                String productTypeIS = "";

                Node el = nl.item(i);

                // Get the target
                if (el.getAttributes().getNamedItem("name") != null) {
                    targetName = el.getAttributes().getNamedItem("name").getNodeValue();
                }

                // Get the upgrade version
                if (el.getAttributes().getNamedItem("upgradeVersion") != null) {
                    upgradeVersion = el.getAttributes().getNamedItem("upgradeVersion").getNodeValue();
                }

                // Get the productID
                if (el.getAttributes().getNamedItem("productID") != null) {
                    productID = el.getAttributes().getNamedItem("productID").getNodeValue();
                }

                // Get the operation time
                if (el.getAttributes().getNamedItem("operationType") != null) {
                    operationTime = el.getAttributes().getNamedItem("operationType").getNodeValue();
                }

                // get the product type
                if (el.getAttributes().getNamedItem("productType") != null) {
                    productTypeIS = el.getAttributes().getNamedItem("productType").getNodeValue();
                }

                Hashtable target = new Hashtable();
                target.put("targetName", targetName);
                target.put("upgradeVersion", upgradeVersion);
                target.put("productID", productID);
                target.put("operationType", operationTime);
                target.put("productType", productTypeIS);

                upgradeTargets.add(target);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WizardBean wizardBean = null;

    /**
     * The order matters. Versions and the install location are resolved before runAnt uses them,
     * and runAnt must fill taskDoneHash before parseUpgradesXmlFile reads it. Any exception is
     * logged, and the panel texts are then left unset.
     */
    public void execute(WizardBeanEvent event) {
        try {
            WizardBean bean = Util.getWizardBeanInstance(getWizard(), UpgradesPanel.class);
            UpgradesPanel up = (UpgradesPanel) bean;

            freshInstall = resolveString(freshInstall);
            if ("true".equals(freshInstall)) {
                return;
            }

            installedICEVersion = resolveString(installedICEVersion);
            // Debug output for the versions appears only in the post-install phase.
            if (operationType == POST_INSTALL) {
                Util.logDebugWizardEvent(this, "Installed ICE version is " + installedICEVersion);
                Util.showConsoleDebugMessage("Installed ICE version is " + installedICEVersion);
            }

            currentICEVersion = resolveString(currentICEVersion);
            if (operationType == POST_INSTALL) {
                Util.logDebugWizardEvent(this, "Current ICE version is " + currentICEVersion);
                Util.showConsoleDebugMessage("Current ICE version is " + currentICEVersion);
            }

            museHome = resolveString(museHome);

            // Fields are resolved in place, so a second call resolves already-resolved text.
            wizardBean = this;
            runAnt(event.getWizard().getClass().getClassLoader());

            parseUpgradesXmlFile();
            up.setUpgradeText(panelString);
            up.setContentForUpgradeTxtFile(contentForUpgradeTxtFile);

        } catch (Exception e) {
            Util.logWizardEvent(this, "Can't execute upgrade Ant target :" + e.toString());
        }

    }

    /**
     * Extracts the bundled jars to temporary files and passes their absolute paths, the install
     * location and the serial number as Ant properties. It then loads the build file, filters the
     * upgradeTargets entries and executes each selected target by name.
     */
    private void runAnt(ClassLoader cl) {
        // create the project
        Project project = new Project();
        project.setCoreLoader(cl);
        Exception exception = null;

        try {

            File bootstrapjar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("bootstrap.jar")), "bootstrap.jar"));
            // setNewProperty does not override a property that is already set, so these values win
            // over any definition the build file makes later.
            project.setNewProperty("BOOTSTRAP", bootstrapjar.getAbsolutePath());

            File enginejar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("engine.jar")), "engine.jar"));
            project.setNewProperty("ENGINE", enginejar.getAbsolutePath());

            File jakartaregexpjar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("jakarta-regexp-1.3.jar")), "jakarta-regexp-1.3.jar"));
            project.setNewProperty("JAKARTAREGEXP", jakartaregexpjar.getAbsolutePath());

            File file = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath(scriptFile))));

            File upgradeJar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("muse_setup_upgrades.jar")), "muse_setup_upgrades.jar"));
            project.setNewProperty("UPGRADE_JAR_HOME", upgradeJar.getAbsolutePath());

            project.setNewProperty("MUSE_HOME", museHome);

            File iceutilJar = new File(FileUtils.createTempFile(getWizard().getServices().getResource(Util.getShortPath("iceutil.jar")), "iceutil.jar"));
            project.setNewProperty("ICEUTIL_JAR", iceutilJar.getAbsolutePath());

            SerialNumberPanel snp = (SerialNumberPanel) Util.getWizardBeanInstance(null, SerialNumberPanel.class);
            String serialNumber = snp.getSerialNumber();
            project.setNewProperty("SERIAL_NUMBER", serialNumber);

            // Receive notification about what is going on.
            project.addBuildListener(this);
            // The listener is added before the targets run, so targetFinished sees every target
            // result and can record it in taskDoneHash.
            project.fireBuildStarted();

            project.init();

            // set the Ant version
            project.setUserProperty("ant.version", Main.getAntVersion());

            // set user-define properties
            addAntProperties(project);

            project.setUserProperty("ant.file", file.getAbsolutePath());

            // XML configuration
            ProjectHelper.configureProject(project, file);

            // The targets are read only after the project is configured, because executeTarget
            // needs the loaded build file.
            setUpgradesTargets();

            for (int i = 0; i < upgradeTargets.size(); i++) {

                Hashtable utargets = (Hashtable) upgradeTargets.get(i);
                String targetName = (String) utargets.get("targetName");
                String productID = (String) utargets.get("productID");
                String upgradeVersion = (String) utargets.get("upgradeVersion");
                String operationTime = (String) utargets.get("operationType");
                String productTypeIS = (String) utargets.get("productType");

                // Phase filter. Pre-install skips targets marked POST_INSTALL or with no
                // operationType. Post-install skips only PRE_INSTALL targets. So an empty value
                // runs only after install, and any other text runs in both phases.
                if (operationType == PRE_INSTALL && (operationTime.equals("POST_INSTALL") || operationTime.equals(""))) {
                    continue;
                }

                if (operationType == POST_INSTALL && operationTime.equals("PRE_INSTALL")) {
                    continue;
                }

                boolean productTypeFlag = false;

                // The label must match exactly, case included. A productType outside 0 to 2
                // matches nothing, so every target is skipped.
                if (productType == Muse_Products && productTypeIS.equals("Muse Products")) {
                    productTypeFlag = true;
                }

                if (productType == Muse_Proxy_Server && productTypeIS.equals("Muse Proxy Server")) {
                    productTypeFlag = true;
                }

                if (productType == Muse_Applications && productTypeIS.equals("Muse Applications")) {
                    productTypeFlag = true;
                }

                if (!productTypeFlag) {
                    continue;
                }

                // If the upgrade version is newer than the installed version, run the
                // ant target
                if (upgradeVersion.compareTo(installedICEVersion) > 0) {

                    try {
                        // An empty productID means the target does not depend on a product being
                        // installed.
                        if (productID.length() > 0) {
                            if (!isInstalled(productID)) {
                                continue;
                            }
                        }
                        project.executeTarget(targetName);
                    } catch (Exception e) {
                        // A failing target is logged and the loop goes on with the next target.
                        logEvent(this, "err", "Exception running ant target :" + e.toString());
                    }
                }
            }
        } catch (Exception exc) {
            exception = exc;
            logEvent(this, "err", "Exception : " + exc);
        }

        if (exception != null) {
            return;
        }
    }

    /**
     * Delegates to ShouldInstallProductWizardBeanCondition, configured with this bean and the
     * given product ID, and returns its true-condition result.
     */
    public boolean isInstalled(String productIDs) {

        ShouldInstallProductWizardBeanCondition si = new ShouldInstallProductWizardBeanCondition();
        si.setWizardBean(this);
        si.setProductID(productIDs);

        if (si.evaluateTrueCondition()) {
            return true;
        }

        return false;
    }

    public void buildFinished(BuildEvent event) {

    }

    /**
     * Bundles each resource into the installer under the key Util.getShortPath gives for it;
     * runtime lookups in this class must use the same key. Errors are printed, processed as a
     * warning and logged as an error, and bundling stops at the failed step.
     */
    public void build(WizardBuilderSupport support) {

        super.build(support);

        try {
            scriptFile = resolveString(scriptFile);
            support.putResource(scriptFile, Util.getShortPath(scriptFile));

            upgradeJarPath = resolveString(upgradeJarPath);
            support.putResource(upgradeJarPath, Util.getShortPath(upgradeJarPath));

            // upgradeJarPath is reused for the other jars, so after build it holds the
            // jakarta-regexp jar path.
            upgradeJarPath = resolveString("$A(ISMP_HOME)/lib/bootstrap.jar");
            support.putResource(upgradeJarPath, Util.getShortPath(upgradeJarPath));

            upgradeJarPath = resolveString("$A(ISMP_HOME)/distributables/engine/engine.jar");
            support.putResource(upgradeJarPath, Util.getShortPath(upgradeJarPath));

            upgradeJarPath = resolveString("$A(MUSE_INSTALL_HOME)/beans/lib/jakarta-regexp-1.3.jar");
            support.putResource(upgradeJarPath, Util.getShortPath(upgradeJarPath));

            upgradeXmlPath = resolveString(upgradeXmlPath);
            // The two descriptors are checked for existence before bundling, because both parse
            // methods depend on them at run time.
            Util.checkFileExists(upgradeXmlPath);
            support.putResource(upgradeXmlPath, Util.getShortPath(upgradeXmlPath));

            upgradetxtXmlPath = resolveString(upgradetxtXmlPath);
            Util.checkFileExists(upgradetxtXmlPath);
            support.putResource(upgradetxtXmlPath, Util.getShortPath(upgradetxtXmlPath));

            support.putClass(AntWizardBeanInfo.class.getName());
            support.putPackage("javax.xml.parsers", true);
            support.putPackage("org.xml.sax", true);
            support.putPackage("org.apache.tools", true);
            support.putPackage("com.installshield.beans.editors");
        } catch (Exception exc) {
            exc.printStackTrace();
            Util.processException(getServices(), this, exc, "wrn");
            support.logEvent(this, "err", exc);
        }
    }

    public String[] getAntProperties() {
        return antProperties;
    }

    public void setAntProperties(String[] antProperties) {
        this.antProperties = antProperties;
    }

    public String getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    /**
     * For each of the properties specified in antProperties, parse the property name and value and add the property to the Ant project.
     */
    private void addAntProperties(Project project) {
        if (antProperties == null) {
            return;
        }
        int antPropertyCount = antProperties.length;
        for (int index = 0; index < antPropertyCount; index++) {
            String property = resolveString(antProperties[index]);
            int separatorIndex = property.indexOf('=');
            String name = property.substring(0, separatorIndex);
            String value;
            separatorIndex++;
            if (separatorIndex >= property.length()) {
                value = "";
            } else {
                value = property.substring(separatorIndex);
            }
            project.setUserProperty(name, value);
        }
    }

    public void buildStarted(BuildEvent buildevent) {

    }

    public void targetStarted(BuildEvent buildevent) {

    }

    /**
     * Ant reports every finished target here, dependencies included. Only targets without an
     * exception are recorded by name in taskDoneHash. Status messages are shown only in the
     * post-install phase, with failures logged as warnings.
     */
    public void targetFinished(BuildEvent buildevent) {

        Throwable error = buildevent.getException();
        String targetName = buildevent.getTarget().getName();
        String targetDescription = buildevent.getTarget().getDescription();

        if (error == null) {
            String message = "Target - Status: Done | Name: " + targetName + " | Description: " + targetDescription;
            taskDoneHash.put(targetName, "");
            if (operationType == POST_INSTALL) {
                Util.showConsoleDebugMessage(message);
                Util.logDebugWizardEvent(this, message);
            }

        } else {
            String message = "Target - Status: Failed | Name: " + targetName + " | Description: " + targetDescription + " | Error: " + error.getMessage();
            if (operationType == POST_INSTALL) {
                Util.showConsoleDebugMessage(message);
                Util.logEvent(getWizard().getServices(), this, "wrn", message);
            }
        }
    }

    public void taskStarted(BuildEvent buildevent) {

    }

    public void taskFinished(BuildEvent buildevent) {

    }

    public void messageLogged(BuildEvent buildevent) {

    }

    public String getCurrentICEVersion() {
        return currentICEVersion;
    }

    public void setCurrentICEVersion(String currentICEVersion) {
        this.currentICEVersion = currentICEVersion;
    }

    public String getInstalledICEVersion() {
        return installedICEVersion;
    }

    public void setInstalledICEVersion(String installedICEVersion) {
        this.installedICEVersion = installedICEVersion;
    }

    public String getMuseHome() {
        return museHome;
    }

    public void setMuseHome(String museHome) {
        this.museHome = museHome;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getUpgradeJarPath() {
        return upgradeJarPath;
    }

    public void setUpgradeJarPath(String upgradeJarPath) {
        this.upgradeJarPath = upgradeJarPath;
    }

    public String getUpgradetxtXmlPath() {
        return upgradetxtXmlPath;
    }

    public void setUpgradetxtXmlPath(String upgradetxtXmlPath) {
        this.upgradetxtXmlPath = upgradetxtXmlPath;
    }

    public String getUpgradeXmlPath() {
        return upgradeXmlPath;
    }

    public void setUpgradeXmlPath(String upgradeXmlPath) {
        this.upgradeXmlPath = upgradeXmlPath;
    }

    public int getOperationType() {
        return operationType;
    }

    /**
     * Expects PRE_INSTALL or POST_INSTALL. Any other value matches neither skip check in runAnt,
     * so targets of every phase run.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getProductType() {
        return productType;
    }

    /**
     * Expects Muse_Products, Muse_Proxy_Server or Muse_Applications.
     */
    public void setProductType(int productType) {
        this.productType = productType;
    }

}
