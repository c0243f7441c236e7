// Stand-in for the installer host's wizard services (com.installshield.wizard.service.WizardServices),
// used by all the installer's beans: named services, setup resources, logging, user questions, and
// resolution of $W(bean.property), $P([bean.]property), $A(variable), $V(variable) and $N(path) strings.
package com.installshield.wizard.service;

import com.installshield.database.runtime.ISDatabase;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.PureJavaProductServiceImpl;
import com.installshield.product.service.registry.VpdRegistryServiceImpl;
import com.installshield.util.BeanProperties;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.platform.win32.RegWin32RegistryServiceImpl;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;
import com.installshield.wizard.service.security.PureJavaSecurityServiceImpl;
import com.installshield.wizard.service.system.PureJavaSystemUtilServiceImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WizardServices {

    private static final Pattern REFERENCE = Pattern.compile("\\$([WPAVN])\\(([^()$]*)\\)");

    private final Wizard wizard;
    private final Map<String, Object> services = new HashMap<>();
    private final Map<String, String> variables = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final ISDatabase database = new ISDatabase();
    private File resourceDirectory;

    public WizardServices(Wizard wizard) {
        this.wizard = wizard;
    }

    public Wizard getWizard() {
        return wizard;
    }

    /** Registers (or replaces) the service answering to name. */
    public void putService(String name, Object service) {
        services.put(name, service);
    }

    /** The named service; the pure-Java defaults are created on first use. */
    public synchronized Object getService(String name) throws ServiceException {
        Object service = services.get(name);
        if (service == null) {
            service = createService(name);
            services.put(name, service);
        }
        return service;
    }

    private Object createService(String name) throws ServiceException {
        switch (name) {
            case "productService":
                return new PureJavaProductServiceImpl(wizard);
            case "registryService":
            case "legacyregistryService": {
                Object other = services.get("registryService".equals(name) ? "legacyregistryService" : "registryService");
                return other != null ? other : new VpdRegistryServiceImpl();
            }
            case "fileService":
                return new PureJavaFileServiceImpl();
            case "securityService":
                return new PureJavaSecurityServiceImpl();
            case "systemUtilService":
                return new PureJavaSystemUtilServiceImpl();
            case "win32RegistryService":
                if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
                    throw new ServiceException("win32RegistryService is only available on Windows");
                }
                return new RegWin32RegistryServiceImpl();
            default:
                throw new ServiceException("no service named " + name);
        }
    }

    /** Where the resources packed at build time are read from. */
    public void setResourceDirectory(File resourceDirectory) {
        this.resourceDirectory = resourceDirectory;
    }

    public File getResourceDirectory() {
        return resourceDirectory;
    }

    /** A resource packed into the setup, or failing that one on the class path; null if neither exists. */
    public URL getResource(String name) {
        String relative = name.startsWith("/") ? name.substring(1) : name;
        if (resourceDirectory != null) {
            File f = new File(resourceDirectory, relative.replace('/', File.separatorChar));
            if (f.exists()) {
                try {
                    return f.toURI().toURL();
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = WizardServices.class.getClassLoader();
        }
        return loader.getResource(relative);
    }

    /** A named value of the wizard; "wizard.commandline" gives the command-line arguments. */
    public Object getValue(String key) {
        if ("wizard.commandline".equals(key)) {
            return wizard == null ? new String[0] : wizard.getCommandLineArgs();
        }
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /** Sets a $A(name) variable. */
    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public ISDatabase getISDatabase() {
        return database;
    }

    /** Asks the user through the wizard's UI; without a UI the default option is the answer. */
    public Object getUserInput(String title, String message, String[] options, String defaultOption) throws ServiceException {
        WizardUI ui = wizard == null ? null : wizard.getUI();
        if (ui == null) {
            return defaultOption;
        }
        return ui.getUserInput(title, message, options, defaultOption);
    }

    public void logEvent(Object source, String type, Object message) {
        if (wizard == null) {
            System.err.println(type + ": " + message);
        } else {
            wizard.getWizardLog().log(source, type, message);
        }
    }

    /** Logs through services, or to standard error when there are none. */
    public static void logEvent(WizardServices services, Object source, String type, Object message) {
        if (services == null) {
            System.err.println(type + ": " + message);
        } else {
            services.logEvent(source, type, message);
        }
    }

    /** Replaces every reference in text (innermost first) by its value; unknown values become "". */
    public String resolveString(String text) {
        if (text == null) {
            return null;
        }
        String current = text;
        while (true) {
            Matcher m = REFERENCE.matcher(current);
            StringBuffer sb = new StringBuffer();
            boolean found = false;
            while (m.find()) {
                found = true;
                m.appendReplacement(sb, Matcher.quoteReplacement(valueOf(m.group(1).charAt(0), m.group(2).trim())));
            }
            if (!found) {
                return current;
            }
            m.appendTail(sb);
            current = sb.toString();
        }
    }

    private String valueOf(char kind, String name) {
        Object value = null;
        switch (kind) {
            case 'W': {
                int dot = name.indexOf('.');
                WizardBean bean = wizard == null || dot < 0 ? null : wizard.getWizardTree().getBean(name.substring(0, dot));
                value = bean == null ? null : BeanProperties.getProperty(bean, name.substring(dot + 1));
                break;
            }
            case 'P': {
                ProductTree tree = wizard == null ? null : wizard.getProductTree();
                if (tree != null) {
                    int dot = name.indexOf('.');
                    ProductBean bean = dot < 0 ? null : tree.getBean(name.substring(0, dot));
                    value = bean != null ? BeanProperties.getProperty(bean, name.substring(dot + 1))
                            : tree.getRoot() == null ? null : BeanProperties.getProperty(tree.getRoot(), name);
                }
                break;
            }
            case 'A':
                value = variables.get(name);
                if (value == null) {
                    value = System.getProperty(name);
                }
                if (value == null) {
                    value = System.getenv(name);
                }
                break;
            case 'V':
                value = database.getVariableValue(name);
                break;
            default:
                value = name.replace('/', File.separatorChar).replace('\\', File.separatorChar);
                break;
        }
        return value == null ? "" : String.valueOf(value);
    }
}
