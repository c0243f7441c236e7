/*
 * Carries AAS user entries from the build machine into an installed product. During build it loads
 * the entries for the configured productName from four files under MUSE_HOME/aas (jaas.config,
 * jaas.policy, passwords.xml, hosts.xml) and keeps them in four string arrays. Install later
 * writes those arrays into the same four files under the install location, and uninstall deletes
 * the matching user IDs from them. Each phase handles the four files through the shared
 * MuseUsersDocument type, so the arrays and the document list must stay in the same order. Errors
 * in any phase go to Util.processException, and the parent ProductAction step still runs.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.HostsXmlDocument;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;

import java.util.Enumeration;

/** <p>
 *  Product action and util class
 *  </p>
*/
public class AddAASUserProductAction extends ProductAction {
    /**
     * Root of the muse tree; build sets it from MUSE_HOME, while install and uninstall set it
     * again to the install location before use.
     */
    String muse_home = null;

    /**
     * One array per file, filled by build; install and uninstall read these fields rather than
     * loading the files again.
     */
    private String aasJaasConfigEntries[] = null;
    private String aasJaasPolicyEntries[] = null;
    private String aasPasswordsXMLEntries[] = null;
    private String aasHostsXmlEntries[] = null;
    private String productName = null;

    /**
     * Walks from this bean up the product tree through getParent until the parent is null. At each
     * ProductFeature it scans the feature's conditions and returns the product ID of the first
     * ShouldInstallProductProductBeanCondition, so the nearest such feature wins. Returns null
     * when no ancestor has one.
     */
    public String getProductID() {
        ProductTree pt = getProductTree();
        ProductBean pb = this;

        while (pb != null) {
            if (pb instanceof ProductFeature) {
                ProductFeature pf = (ProductFeature) pb;
                Enumeration cs = pf.getConditionSet().conditions();
                while (cs.hasMoreElements()) {
                    Object cond = cs.nextElement();
                    if (cond instanceof ShouldInstallProductProductBeanCondition) {
                        ShouldInstallProductProductBeanCondition cnd = (ShouldInstallProductProductBeanCondition) cond;
                        return cnd.getProductID();
                    }
                }
            }
            pb = pt.getParent(pb);
        }
        return null;
    }

    /**
     *  Load the AAS user entries and add the required imports to the installer archive
     */
    public void build(ProductBuilderSupport support) {
        String productID = "MUSE_MANAGEMENT_CONSOLE";

        muse_home = "c:\\tmp\\muse";

        // If resolving MUSE_HOME throws, muse_home keeps the fallback path and productID keeps its
        // initial value; if only getProductID throws, productID ends up null.
        try {
            muse_home = resolveString("$A(MUSE_HOME)");
            productID = null;
            productID = getProductID();
        } catch (Throwable e1) {
        }

        if (productID == null) {
            System.out.println("ERROR: Cannot get productID for bean: " + getBeanId() + ":" + getDisplayName());
        }
        try {

            JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas" + "/jaas.config");
            JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas" + "/jaas.policy");
            PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas" + "/passwords.xml");
            HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/aas" + "/hosts.xml");

            // Every file loads its entries for the same productName; the first failure skips the
            // remaining loads and all four assignments below, so the fields keep their earlier
            // values.
            MuseUsersDocument mud[] = new MuseUsersDocument[]{jaasConfig, jaasPolicy,passwordsXml,hostsXml};
            for (int i = 0; i < mud.length; i++) {
                mud[i].loadUserEntry(productName);
            }

            aasJaasConfigEntries = jaasConfig.getAlternateStringLoadedUserEntries();
            aasJaasPolicyEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
            aasPasswordsXMLEntries = passwordsXml.getAlternateStringLoadedUserEntries();
            aasHostsXmlEntries = hostsXml.getAlternateStringLoadedUserEntries();
        } catch (Exception e) {

            Util.processException(getServices(), this, e, "err");

        }

        // Runs even when loading failed, so the bean's imports are added before the parent build.
        Util.addBeanLocalImports(this, support);

        super.build(support);
    }

    /**
     * Writes each string on its own line to standard output; a null array throws
     * NullPointerException.
     */
    public void print(String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            System.out.println(strings[i]);
        }
    }

    /**
     *  Write the AAS user entries into the installed configuration files
    */
    public void install(ProductActionSupport support)
            throws ProductException {

        // If resolving the install location throws, the fixed path is kept.
        try {
            muse_home = "d:\\muse";
            muse_home = resolveString("$P(absoluteInstallLocation)");
        } catch (Throwable e1) {
        }

        try {
            JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas" + "/jaas.config");
            JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas" + "/jaas.policy");
            PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas" + "/passwords.xml");
            HostsXmlDocument      hostsXml = new HostsXmlDocument(muse_home + "/aas" + "/hosts.xml");

            MuseUsersDocument mud[] = new MuseUsersDocument[]{jaasConfig, jaasPolicy, passwordsXml, hostsXml};
            // Index i here must match index i in mud: config, policy, passwords, hosts.
            String allUserEntries[][] = new String[][]{aasJaasConfigEntries,aasJaasPolicyEntries,aasPasswordsXMLEntries, aasHostsXmlEntries};

            // Each document gets its entries with its own default overwrite option and is saved
            // before the next one, so an exception leaves earlier files written and later ones
            // untouched.
            for (int i = 0; i < mud.length; i++) {
                mud[i].setUserEntries(allUserEntries[i], 
                                       mud[i].getDefaultOverwriteOption());
                mud[i].save();
            }
        } catch (Exception e) {

            Util.processException(getServices(), this, e, "err");
        }

        super.install(support);
    }

    /**
     *  Replace the old action and install the entries again
    */
    public void replace(ProductAction oldAction, ProductActionSupport support)
            throws ProductException {

        // The parent replace runs first, then the entries are written again against the current
        // install location.
        super.replace(oldAction, support);

        install(support);
    }


    /**
     * Reads the array as pairs and returns the element at each even index, in order:
     * {"u1","a","u2","b"} gives {"u1","u2"}. An odd length drops the last element (length 5 gives
     * 2 IDs). A null array throws NullPointerException, which uninstall catches.
     */
    public String[] getUsersFromUserUserIDEntries(String[] userIDUserEntries) {
        String[] userIDs = new String[(userIDUserEntries.length)/2 ];
        for (int i = userIDs.length -1; i >=0 ; i-- )   {
            userIDs[i]= userIDUserEntries[i*2 ];
        }
        return userIDs;
    }

    /**
     *  Remove the AAS user entries from the configuration files
     */
    public void uninstall(ProductActionSupport support)
            throws ProductException {

        try {
            try {
                muse_home = "d:\\muse";
                muse_home = resolveString("$P(absoluteInstallLocation)");
            } catch (Throwable e1) {
            }


            JaasConfigDocument jaasConfig = new JaasConfigDocument(muse_home + "/aas" + "/jaas.config");
            JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/aas" + "/jaas.policy");
            PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/aas" + "/passwords.xml");
            HostsXmlDocument      hostsXml = new HostsXmlDocument(muse_home + "/aas" + "/hosts.xml");


            MuseUsersDocument mud[] = new MuseUsersDocument[]{jaasConfig, jaasPolicy, passwordsXml,hostsXml};
            String allUserEntries[][] = new String[][]{aasJaasConfigEntries,aasJaasPolicyEntries,aasPasswordsXMLEntries, aasHostsXmlEntries};

            // Only the even-position IDs of each build-time array are passed for deletion; a
            // failure on one file stops the loop and skips the rest.
            for (int i = 0; i < mud.length; i++) {
                mud[i].deleteUserEntries(getUsersFromUserUserIDEntries(allUserEntries[i]));
                mud[i].save();
            }

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
        }

        super.uninstall(support);
    }

    public String[] getAasJaasConfigEntries() {
        return aasJaasConfigEntries;
    }

    public void setAasJaasConfigEntries(String[] adminJaasConfigEntries) {
        this.aasJaasConfigEntries = adminJaasConfigEntries;
    }

    public String[] getAasHostsXmlEntries() {
        return aasHostsXmlEntries;
    }

    public void setAasHostsXmlEntries(String[] aasHostsXmlEntries) {
        this.aasHostsXmlEntries = aasHostsXmlEntries;
    }

    public String[] getAasJaasPolicyEntries() {
        return aasJaasPolicyEntries;
    }

    public void setAasJaasPolicyEntries(String[] adminJaasPolicyEntries) {
        this.aasJaasPolicyEntries = adminJaasPolicyEntries;
    }

    public String[] getAasPasswordsXMLEntries() {
        return aasPasswordsXMLEntries;
    }

    public void setAasPasswordsXMLEntries(String[] adminPasswordsXMLEntries) {
        this.aasPasswordsXMLEntries = adminPasswordsXMLEntries;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
