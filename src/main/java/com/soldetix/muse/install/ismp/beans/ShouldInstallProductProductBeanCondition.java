/*
 * Decides at install time whether a product bean should be installed, based on the serial number
 * the user entered. It reads that number from the serial number panel, or from the proxy panel
 * when the first gives none. It then loads ICESerialNumber from three bundled archives through a
 * custom class loader and builds an instance from the number. A numeric productID is checked with
 * isApplicationAvailable, and any other productID names a static int field whose value goes to
 * isProductAvailable. The loader, class, methods, instance and result map are static, so every
 * instance of this condition shares them.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductBeanCondition;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.WizardServices;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ShouldInstallProductProductBeanCondition
extends ProductBeanCondition {


    // the custom class loader
    private static ClassLoader customClassLoader = null;
    // the class for 'com.soldetix.ice.util.serial.ICESerialNumber'
    private static Class customICESerialNumberClass = null;
    // the object 'com.soldetix.ice.util.serial.ICESerialNumber'
    private static Object customICESerialNumber = null;

    // custom ICESerialNumber.isProductAvailable method
    static Method serialNumberIsProductAvailableMethod = null;
    /**
     * Both reflected methods take one int, and their results are cast to Boolean. They stay null
     * until the loader is first set up.
     */
    static Method serialNumberIsApplicationAvailableMethod = null;


    // this is the serial number that was currently used
    private static String serialNumber = "";

    // the product id : numeric string or property name
    private String productID = "";

    public String defaultName() {
        return "shouldInstallProduct";
    }

    /**
     * Build-time paths. build() overwrites each entry in place with its resolved form, so later
     * reads of this array see the resolved paths.
     */
    private static String[] requiredArchiveNames = new String[] {
        "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
        "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
    };


    public String describe() {
        String s = new String();

        // An evaluate value of 1 gives the positive wording; any other value gives the negated
        // one.
        if (getEvaluate() == 1) {
            s = "Test whether the product with the id \"" + getProductID() + "\" should be installed";
        }
        else {
            s = "Test whether the product with the id \"" + getProductID() + "\" should not be installed";
        }

        return s;
    }


    // we want to get the serial number
    protected static SerialNumberPanel sn = null;
    protected static ProxySerialNumberPanel snp = null;

    // initialize the custom class loader and the relative objects
    protected boolean initializeCustomClassLoader() {
        Class serialNumberPanelClass = null;
        Class proxySerialNumberPanelClass = null;

        try {
            // The panel classes are looked up by name. A class that can't be found just leaves its
            // reference null and skips that source.
            serialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.SerialNumberPanel");
        }
        catch (ClassNotFoundException cnfe) {}

        try {
            proxySerialNumberPanelClass = Class.forName("com.soldetix.muse.install.ismp.beans.ProxySerialNumberPanel");
        }
        catch (ClassNotFoundException cnfe) {}

        String newSerial = "";
        WizardBean wb = null;
        if (serialNumberPanelClass != null) {
            wb = Util.getWizardBeanInstance(null, serialNumberPanelClass);
            if (wb != null && wb instanceof SerialNumberAbstractPanel) {
                newSerial = ((SerialNumberAbstractPanel) wb).getSerialNumber();
            }
        }

        // The proxy panel is asked only when the main panel gave null or only whitespace; for
        // example, a serial of "  " counts as none.
        if (proxySerialNumberPanelClass != null && (newSerial == null || newSerial.trim().length() == 0)) {
            wb = Util.getWizardBeanInstance(null, proxySerialNumberPanelClass);
            if (wb != null && wb instanceof SerialNumberAbstractPanel) {
                newSerial = ((SerialNumberAbstractPanel) wb).getSerialNumber();
            }
        }

        if (newSerial == null || newSerial.trim().length() == 0) {
            return false;
        }

        // if no custom class loader defined
        if (customClassLoader == null) {
            // The order matters: the archives are added before the loader is fetched, the class is
            // loaded through that loader, and the method lookups need the class.
            try {
                WizardServices services = getProductBean().getServices();

                // add the URLs
                for (int i = 0; i < requiredArchiveNames.length; i++) {
                    Util.addURLToCustomClassLoader(services.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }

                // now get the custom class loader
                customClassLoader = Util.getCustomClassLoader();
                // try to recreate the ICESerialNumber class
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
                // try to get the availability methods
                serialNumberIsProductAvailableMethod = customICESerialNumberClass.getMethod("isProductAvailable", new Class[] {int.class});
                serialNumberIsApplicationAvailableMethod = customICESerialNumberClass.getMethod("isApplicationAvailable", new Class[] {int.class});
            }
            catch (Exception ex) {
                // A failure is reported and not rethrown. The constructor step below runs next,
                // and its own catch reports any further failure.
                String message = "A required class cannot be loaded.";
                Util.processException(getProductBean().getServices(), this, ex, "err");
                Util.logEvent(getProductBean().getServices(), this, "err", message);
            }

            try {
                // create the ICESerialNumber object now
                customICESerialNumber = customICESerialNumberClass
                    .getConstructor(new Class[] {String.class, boolean.class})
                    .newInstance(new Object[] {newSerial, new Boolean(true)});
            }
            catch (Exception ex) {
                Util.processException(getProductBean().getServices(), this, ex, "err");
            }
        }


        // When the stored serial number differs from the new one, all cached results are discarded
        // and the instance is rebuilt from the new number. This keeps answers computed for another
        // serial number from being reused.
        if (!serialNumber.equals(newSerial)) {
            // clear flags
            flags.clear();

            try {
                // the existing serial number is not valid : so, create the serial number again with the new serial number
                customICESerialNumber = customICESerialNumberClass
                    .getConstructor(new Class[] {String.class, boolean.class})
                    .newInstance(new Object[] {newSerial, new Boolean(true)});
            }
            catch (Exception ex) {
                Util.processException(getProductBean().getServices(), this, ex, "err");
            }
        }

        return true;
    }



    /**
     * Maps each productID string to its Boolean result. It is static, so every instance of this
     * class shares it.
     */
    static HashMap flags = new HashMap();


    protected boolean evaluateTrueCondition() {
        boolean flag = false;

        try {
            // With no serial number entered yet, the condition evaluates true.
            if ( !initializeCustomClassLoader()) {
                return true;
            }

            int productNumber = 0;
            try {
                // A cached result for this productID is returned without calling the serial number
                // object again.
                Boolean oldFlag = (Boolean) flags.get(productID);
                if (oldFlag != null) {
                    flag = oldFlag.booleanValue();
                } else {
                    // Example: productID "3" parses to 3, so isApplicationAvailable is called with
                    // 2. The result is cached under "3".
                    productNumber = Integer.parseInt(productID);
                    flag = isApplicationAvailable(productNumber-1);
                    flags.put(productID, new Boolean(flag));
                }
            }
            catch ( Exception e2 ) {
                 // Reached when productID does not parse as an integer. The productID is then
                 // treated as the name of a public static int field of the loaded class, and that
                 // field's value goes unchanged to isProductAvailable. An unknown name throws here
                 // and ends in the outer catch.
                 productNumber = customICESerialNumberClass.getField(productID).getInt(null);
                 flag = isProductAvailable(productNumber);
                 flags.put(productID, new Boolean(flag));
            }



        }
        catch (Exception e) {
            Util.processException(getProductBean().getServices(), this, e, "err");
            // Any failure here, such as an unknown field name, is reported, and the condition
            // evaluates true.
            flag = true;
        }

        return flag;
    }


    /**
     * Answers false when the reflective call fails, and the failure is reported. The same holds
     * for isApplicationAvailable below.
     */
    private boolean isProductAvailable(int productNumber) {
        try {
            boolean ok = ( (Boolean) serialNumberIsProductAvailableMethod
                .invoke(customICESerialNumber, new Object[] {new Integer(productNumber)}) ).booleanValue();
                return ok;
        }
        catch (Exception ex) {
            Util.processException(getProductBean().getServices(), this, ex, "err");
            return false;
        }
    }

    private boolean isApplicationAvailable(int productNumber) {
        try {
                return ((Boolean) serialNumberIsApplicationAvailableMethod.invoke(customICESerialNumber,
                    new Object[] {new Integer(productNumber)})).booleanValue();
        }
        catch (Exception ex) {
            Util.processException(getProductBean().getServices(), this, ex, "err");
            return false;
        }
    }




    /**
     * At build time each archive path is resolved through the wizard services and added as a file.
     * Util and CustomURLClassLoader are also added, because the runtime code needs them.
     */
    public void build(ProductBuilderSupport support) {
        super.build(support);

        WizardServices services = getProductBean().getServices();

        for (int i = 0; i < requiredArchiveNames.length; i++) {
            requiredArchiveNames[i] = services.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

        // we need these classes on the client side
        Util.addRequiredClass(this, support, Util.class.getName());
        Util.addRequiredClass(this, support, CustomURLClassLoader.class.getName());


        // An empty productID is logged as an error, but the build goes on.
        if (productID == null || productID.equals("")) {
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
