/*
 * Decides at install time whether a product should be installed by asking a serial-number class,
 * loaded at run time from the installer's bundled jars, whether the serial typed on the
 * serial-number panel enables that product. At build time, build resolves the jar paths and adds
 * them and two helper classes to the installer. At run time, evaluateTrueCondition first calls
 * initializeCustomClassLoader, which finds the panel, builds the class loader and reflective
 * method handles, and creates a serial-number object from the entered serial. Answers are cached
 * per product id in a static map shared by all instances. Exceptions during evaluation make the
 * condition true, while a failed availability call yields false.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShouldInstallProductProductBeanCondition extends ProductBeanCondition {

    /**
     * These static fields are shared by every instance of the condition;
     * initializeCustomClassLoader sets them and later evaluations reuse them.
     */
    private static ClassLoader customClassLoader = null;
    private static Class customICESerialNumberClass = null;
    private static Object customICESerialNumber = null;

    /**
     * Reflective handles to isProductAvailable(int) and isApplicationAvailable(int) on the loaded
     * class, invoked through the private wrappers below.
     */
    static Method serialNumberIsProductAvailableMethod = null;
    static Method serialNumberIsApplicationAvailableMethod = null;
    /**
     * Compared with the panel's serial in initializeCustomClassLoader; when the two differ, the
     * flags cache is cleared and the serial-number object is rebuilt.
     */
    private static String serialNumber = "";

    /**
     * Either a decimal number, which selects the application check, or the name of a static int
     * field on the serial-number class, which selects the product check; build logs an error when
     * it is null or empty.
     */
    private String productID = "";



    public String defaultName() {
        return "shouldInstallProduct";
    }


    /**
     * Each entry holds an installer variable; build overwrites each entry in place with its
     * resolved string, and at run time each path goes through Util.getShortPath before it is
     * fetched as a wizard resource.
     */
    private static String[] requiredArchiveNames = new String[]{
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };


    public String describe() {
        String s = new String();

        // An evaluate value of 1 gives the positive wording; any other value gives the negated
        // wording.
        if (getEvaluate() == 1) {
            s = "Test whether the product with the id \""+getProductID()+"\" should be installed";
        } else {
            s = "Test whether the product with the id \""+getProductID()+"\" should not be installed";
        }
        return s;
    }

    protected static SerialNumberPanel snp = null;


    /**
     * Returns false only when no SerialNumberPanel bean can be found. Otherwise it returns true,
     * even when loading or construction failed, because those exceptions are only logged.
     */
    protected boolean initializeCustomClassLoader() {
        // The panel is kept in the static snp once found, and the lookup is repeated while it is
        // still null.
        if (snp == null) {
            snp = (SerialNumberPanel) Util.getWizardBeanInstance(null, SerialNumberPanel.class);
        }

        String newSerial = "";
        if (snp != null) {
            newSerial = snp.getSerialNumber();

            // Jar loading and reflection run only while customClassLoader is still null, so
            // normally just once.
            if (customClassLoader == null) {
                try {
                    WizardServices services = getProductBean().getServices();
                    for (int i = 0; i < requiredArchiveNames.length; ++i) {
                        // Every archive must be added before Class.forName below, because that
                        // call resolves the class through this loader.
                        Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
                    }

                    customClassLoader = Util.getCustomClassLoader();
                    customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);


                    serialNumberIsProductAvailableMethod = customICESerialNumberClass.getMethod("isProductAvailable", int.class);
                    serialNumberIsApplicationAvailableMethod = customICESerialNumberClass.getMethod("isApplicationAvailable", int.class);
                }
                catch (Exception ex) {
                    String message = "A required class cannot be loaded.";
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                    Util.logEvent(getProductBean().getServices(), this, "err", message);
                }


                // Builds the first serial-number object from the current serial, passing true as
                // the second constructor argument.
                try {
                    customICESerialNumber = customICESerialNumberClass.getConstructor(String.class, boolean.class).newInstance(newSerial, new Boolean(true));
                }
                catch (Exception ex) {
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                }

            }

            // When the serial differs from serialNumber, the cached answers are dropped so that
            // every product is checked again against the new serial object.
            if (!serialNumber.equals(newSerial)) {
                flags.clear();
                try {
                    customICESerialNumber = customICESerialNumberClass.getConstructor(String.class, boolean.class).newInstance(newSerial, new Boolean(true));
                }
                catch (Exception ex) {
                    Util.processException(getProductBean().getServices(), this, ex, "err");
                }
            }

            return true;
        }
        return false;
    }


    /**
     * Maps a product id string to its cached Boolean answer; it is static, so an entry made for
     * one condition instance serves every instance with the same id.
     */
    static HashMap flags = new HashMap();


    /**
     * Returns true when the product should be installed. For an id such as "3", the cache is
     * checked first; on a miss, the id parses to 3 and isApplicationAvailable(2) decides, and that
     * answer is stored under "3".
     */
    protected boolean evaluateTrueCondition() {
        boolean flag = false;
        try {
            if (!initializeCustomClassLoader()) {
                // With no serial panel in the wizard, the condition holds and the product is
                // installed.
                return true;
            }

            int productNumber = 0;
            try {
                Boolean oldFlag = (Boolean) flags.get(productID);
                if (oldFlag != null) {
                    flag = oldFlag.booleanValue();
                } else {
                    // A non-numeric id throws NumberFormatException here, which sends control to
                    // the field-name branch below.
                    productNumber = Integer.parseInt(productID);
                    flag = isApplicationAvailable(productNumber - 1);
                    flags.put(productID, new Boolean(flag));
                }
            } catch (Exception e) {
                // non-numeric ids name a product constant of the serial number class
                productNumber = customICESerialNumberClass.getField(productID).getInt(null);
                // If getField or getInt throws, the exception reaches the outer catch, so the
                // result is true and nothing is cached, and the lookup is retried on the next
                // evaluation.
                flag = isProductAvailable(productNumber);
                flags.put(productID, new Boolean(flag));
            }
        }
        catch (Exception e) {
            Util.processException(getProductBean().getServices(), this, e, "err");
            // Any unexpected failure leaves the condition true, so the product is installed.
            flag = true;
        }

        return flag;
    }

    /**
     * Unwraps the Boolean returned by the reflective call; an invocation failure is logged and
     * gives false, which the caller then caches.
     */
    private boolean isProductAvailable(int productNumber) {
        try {
            boolean ok = ((Boolean) serialNumberIsProductAvailableMethod.invoke(customICESerialNumber, new Integer(productNumber))).booleanValue();
            return ok;
        }
        catch (Exception ex) {
            Util.processException(getProductBean().getServices(), this, ex, "err");
        }
        return false;
    }

    /**
     * Receives the id already reduced by one; like isProductAvailable, it returns false when the
     * invocation fails.
     */
    private boolean isApplicationAvailable(int productNumber) {
        try {
            return ((Boolean) serialNumberIsApplicationAvailableMethod.invoke(customICESerialNumber, new Integer(productNumber))).booleanValue();
        }
        catch (Exception ex) {
            Util.processException(getProductBean().getServices(), this, ex, "err");
        }
        return false;
    }

    /**
     * Adds the required archives and classes to the build.
     *
     * @param support product builder support
     */
    public void build(ProductBuilderSupport support) {
        super.build(support);

        WizardServices services = getProductBean().getServices();

        for (int i = 0; i < requiredArchiveNames.length; ++i) {
            // The resolved path replaces the entry in the static array before the file is added to
            // the build.
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

        // add the required classes
        Util.addRequiredClass(this, support, Util.class.getName());
        // Util and CustomURLClassLoader are added as required classes, so the run-time code that
        // loads the jars is packed with the condition.
        Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());

        // A missing id is only logged as an error; the build goes on.
        if ((productID == null) || (productID.equals(""))) {
            String errorMessage = "Internal Project Fatal Error. The parameter productID for the ShouldInstallProductProductBeanCondition class cannot be void.";
            support.logEvent(this, "err", errorMessage);
        }

    }


    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }


}
