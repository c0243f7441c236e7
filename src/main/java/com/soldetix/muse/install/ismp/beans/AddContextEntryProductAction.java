/*
 * Moves web context and connector entries for one product from the build machine into an
 * installation. Build loads, for the lower-cased product name, the user entries of
 * http/conf/contexts.xml and the connector and context entries of tomcat/conf/server.xml under
 * MUSE_HOME. It stores them in three string arrays and adds the classes the installer needs.
 * Install writes them into the same files under the install location, each only when its http or
 * tomcat directory exists, and uninstall deletes the recorded users from both files. Errors are
 * handed to Util.processException, and the parent step still runs.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.ContextsXmlUserDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.ServerXmlUserDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;

/** <p>
 *  Product action and util class
 *  </p>
*/
public class AddContextEntryProductAction extends ProductAction {

    String muse_home = null;

    private String[] httpConfContextsXmlUserEntries = null;

    private String[] tomcatServerXmlConnectorEntries = null;
    private String[] tomcatServerXmlContextEntries = null;

    private String productName;
    /**
     * Key used to load entries; setProductName keeps it in step, and it stays empty until that is
     * called.
     */
    private String productNameLower="";

    private String productConfigurationDocumentFileName = null;

    /**
     *  Load the context entries and add the required imports to the installer archive
     */
    public void build(ProductBuilderSupport support) {
        // If MUSE_HOME cannot be resolved, the fixed fallback path is used for both files.
        try {
            muse_home = "c:\\muse";
            muse_home = resolveString("$A(MUSE_HOME)");
        } catch (Throwable e1) {
        }

        try {

            ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(muse_home + "/http/conf/contexts.xml");
            ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(muse_home + "/tomcat/conf/server.xml");

            // Both documents are queried with the lower-cased name, so a productName of
            // "MuseProxy" loads entries for "museproxy".
            contextsUserDoc.loadUserEntry(productNameLower);
            serverUserDoc.loadUserEntry(productNameLower);

            // Contexts entries come back in the alternate string form, while server.xml entries
            // come back as separate connector and context arrays.
            httpConfContextsXmlUserEntries = contextsUserDoc.getAlternateStringLoadedUserEntries();
            tomcatServerXmlConnectorEntries = serverUserDoc.getConnectorEntriesAsStringArray();
            tomcatServerXmlContextEntries  = serverUserDoc.getContextEntriesAsStringArray();

            //add the imports of the user Documents
            String []imports = ContextsXmlUserDocument.getRequiredImports();
            // The null check means a document type with no required imports adds nothing.
            for(int i=0;imports!=null && i<imports.length;i++)
                Util.addRequiredClass(this, support, imports[i]);


        } catch (Exception e) {

            Util.processException(getServices(), this, e, "err");
        }

        // Runs after the try, so bean and XML imports are still added when loading entries fails.
        Util.addBeanLocalImports(this, support);
        XMLUtils.addImportsToArchive(this,support);

        super.build(support);
    }

    /**
     *  Write the context and connector entries into the installed
     *  http and tomcat configuration files, where those exist
    */
    public void install(ProductActionSupport support)
            throws ProductException {

        try {
            muse_home = "d:\\muse";
            muse_home = resolveString("$P(absoluteInstallLocation)");
        } catch (Throwable e1) {
        }


        // The http and tomcat writes sit in separate try blocks, so a failure in one does not stop
        // the other.
        try {

            // Only the http directory is checked, not contexts.xml itself.
            File httpFile = new File(muse_home + "/http");
            if(httpFile.exists())
            {
                ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(muse_home + "/http/conf/contexts.xml");
                contextsUserDoc.setUserEntries(httpConfContextsXmlUserEntries, 
                                                contextsUserDoc.getDefaultOverwriteOption());
                contextsUserDoc.save();
            }

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
        }

        try {
            File tomcatFile = new File(muse_home + "/tomcat");
            if(tomcatFile.exists())
            {
                ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(muse_home + "/tomcat/conf/server.xml");
                // Connectors and contexts are both set before the single save, each with the
                // document's default overwrite option.
                serverUserDoc.setConnectorEntries(tomcatServerXmlConnectorEntries,
                                                  serverUserDoc.getDefaultOverwriteOption());

                serverUserDoc.setContextEntries(tomcatServerXmlContextEntries,
                                                  serverUserDoc.getDefaultOverwriteOption());
                serverUserDoc.save();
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

        // The parent replace runs first, then all entries are written again.
        super.replace(oldAction, support);

        install(support);
    }

    /**
     *  Remove the entries from the http and tomcat configuration files
     */
    public void uninstall(ProductActionSupport support)
            throws ProductException {

        try {
            // The inner try keeps the fixed path when the install location cannot be resolved; the
            // second try below relies on the muse_home set here.
            try {
                muse_home = "d:\\muse";
                muse_home = resolveString("$P(absoluteInstallLocation)");
            } catch (Throwable e1) {
            }

            // Unlike install, uninstall does not check first that the http or tomcat directory
            // exists.
            ContextsXmlUserDocument contextsUserDoc = new ContextsXmlUserDocument(muse_home + "/http/conf/contexts.xml");
            contextsUserDoc.deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(httpConfContextsXmlUserEntries));
            contextsUserDoc.save();

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
        }

        try {
            ServerXmlUserDocument serverUserDoc = new ServerXmlUserDocument(muse_home + "/tomcat/conf/server.xml");
            // The user IDs removed from server.xml come from the connector entry array.
            serverUserDoc.deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(tomcatServerXmlConnectorEntries));
            serverUserDoc.save();

        } catch (Exception e) {
            Util.processException(getServices(), this, e, "err");
        }
        System.out.println();
        super.uninstall(support);
    }


    public String getProductName() {
        return productName;
    }

    /**
     * Also stores the lower-cased form that build uses; a null name throws NullPointerException
     * here.
     */
    public void setProductName(String productName) {
        this.productName = productName;
        this.productNameLower = productName.toLowerCase();
    }

    public String[] getHttpConfContextsXmlUserEntries() {
        return httpConfContextsXmlUserEntries;
    }

    public void setHttpConfContextsXmlUserEntries(String[] httpConfContextsXmlUserEntries) {
        this.httpConfContextsXmlUserEntries = httpConfContextsXmlUserEntries;
    }

    public String getProductConfigurationDocumentFileName() {
        return productConfigurationDocumentFileName;
    }

    public void setProductConfigurationDocumentFileName(String productConfigurationDocumentFileName) {
        this.productConfigurationDocumentFileName = productConfigurationDocumentFileName;
    }

    public String[] getTomcatServerXmlConnectorEntries() {
        return tomcatServerXmlConnectorEntries;
    }

    public void setTomcatServerXmlConnectorEntries(String[] tomcatServerXmlConnectorEntries) {
        this.tomcatServerXmlConnectorEntries = tomcatServerXmlConnectorEntries;
    }

    public String[] getTomcatServerXmlContextEntries() {
        return tomcatServerXmlContextEntries;
    }

    public void setTomcatServerXmlContextEntries(String[] tomcatServerXmlContextEntries) {
        this.tomcatServerXmlContextEntries = tomcatServerXmlContextEntries;
    }
}
