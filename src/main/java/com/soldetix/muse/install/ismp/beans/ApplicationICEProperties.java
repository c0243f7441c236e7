/*
 * Copies per-application user entries between Muse's security and profile files over the
 * installer's lifecycle. When the installer is built, build loads the entries that belong to id
 * from seven documents under MUSE_HOME and keeps them in seven string-array properties. Later,
 * install writes those arrays into the same seven files under the install location, and uninstall
 * deletes the users they name. Each method pairs the document array and the entry array by index,
 * so both must list the files in the same order. Failures are reported through
 * Util.processException rather than thrown, and install and uninstall still call the superclass
 * afterwards.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.ApplicationsXmlDocument;
import com.soldetix.muse.install.configurations.documents.HostsXmlDocument;
import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.PasswordsXmlDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

public class ApplicationICEProperties extends ProductAction{

  /**
   * Key of the application whose entries build loads; build stops with an error event while it is
   * still empty.
   */
  private String id = "";

  /**
   * Root directory that every document path is appended to; each lifecycle method resolves it
   * again before use.
   */
  String muse_home = null;

  /**
   * Starts null, unlike the six arrays below that start empty; build overwrites all seven with the
   * loaded entries.
   */
  private String[] useIceJassPolicyAppEntries = null;
  private String[] useIceJaasConfigAppEntries = new String[0];
  private String[] aasJaasConfigAppEntries = new String[0];
  private String[] homeApplicationsXmlAppEntries = new String[0];
  private String[] useIceProfilesPasswordsXmlAppEntries = new String[0];
  private String[] useIceProfilesHostsXmlAppEntries = new String[0];
  private String[] useIceProfilesAuthorityXmlAppEntries = new String[0];

  /**
   * Adds the stored entries to each target file, using each document's own default overwrite
   * option, and saves each file in turn.
   */
  public void install(ProductActionSupport support) throws ProductException {
    try {
      // Fallback root that stays in place when resolving the install location throws.
      muse_home = "d:\\muse";
      try {
        muse_home = this.resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable t) {
        //always muse_home
      }

      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home + "/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home + "/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/authority.xml");

      // Index i here must name the same file as index i in allUserEntries below.
      MuseUsersDocument[] mud = new MuseUsersDocument[]
         {
           jaasPolicy,
           iceJaasConfig,
           aasJaasConfig,
           appsXmlConfig,
           passwordsXml,
           hostsXml,
           authorityXml
         };

      String[][] allUserEntries = new String[][]
           {
             useIceJassPolicyAppEntries,
             useIceJaasConfigAppEntries,
             aasJaasConfigAppEntries,
             homeApplicationsXmlAppEntries,
             useIceProfilesPasswordsXmlAppEntries,
             useIceProfilesHostsXmlAppEntries,
             useIceProfilesAuthorityXmlAppEntries
           };

      // Each document is saved right after its entries are set, so an exception at one file leaves
      // the earlier files already written and the later ones untouched.
      for (int i = 0; i < mud.length; i++) {
        mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
        mud[i].save();
      }

    } catch (Exception e) {
      // Errors are reported, not rethrown, so the superclass install below still runs.
      Util.processException(getServices(), this, e, "err");
    }
    super.install(support);
  }

  /**
   * An upgrade reapplies the stored entries through install; the previous action is not consulted.
   */
  public void replace(ProductAction oldProductAction, ProductActionSupport support) throws ProductException {
    install(support);
  }

  /**
   * Removes from each file the users named by the stored entries, then saves it; the paths and
   * their order match install.
   */
  public void uninstall(ProductActionSupport support) throws ProductException {
    try {
      try {
        // Here the fallback and the resolution share one try, with the same effect: the fallback
        // remains when resolution throws.
        muse_home = "d:\\muse";
        muse_home = this.resolveString("$P(absoluteInstallLocation)");
      } catch (Throwable t) {
        //always muse_home
      }


      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home + "/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home + "/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/authority.xml");

      MuseUsersDocument[] mud = new MuseUsersDocument[]
         {
           jaasPolicy,
           iceJaasConfig,
           aasJaasConfig,
           appsXmlConfig,
           passwordsXml,
           hostsXml,
           authorityXml
         };

      String[][] allUserEntries = new String[][]
           {
             useIceJassPolicyAppEntries,
             useIceJaasConfigAppEntries,
             aasJaasConfigAppEntries,
             homeApplicationsXmlAppEntries,
             useIceProfilesPasswordsXmlAppEntries,
             useIceProfilesHostsXmlAppEntries,
             useIceProfilesAuthorityXmlAppEntries
           };

      for (int i = 0; i < mud.length; i++) {
        // The stored entries are first reduced to the users they name, and those users are deleted
        // rather than the exact entry strings.
        mud[i].deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(allUserEntries[i]));
        mud[i].save();
      }
    } catch (Exception e) {
      Util.processException(getServices(), this, e, "err");
    }
    super.uninstall(support);
  }

  /**
   * Runs when the installer is built: registers requirements with the builder, then reads the
   * current entries for id from the files under MUSE_HOME so install and uninstall can replay them
   * later.
   */
  public void build(ProductBuilderSupport support) {
    super.build(support);

    // The service and package requirements are registered only when a builder support object is
    // passed.
    if (support != null) {
      support.putRequiredService("fileService");
      Util.addRequiredPackage(this, support, "org.apache.regexp");
    }

    Util.addBeanLocalImports(this, support);

    try {
      muse_home = "c:\\tmp/muse";
      // The build-time root comes from the MUSE_HOME variable rather than the install location;
      // the literal above remains if resolving throws.
      muse_home = this.resolveString("$A(MUSE_HOME)");
    } catch (Throwable t) {

    }

    // Without an id there is nothing to look up, so loading is skipped and all seven arrays keep
    // their previous values.
    if (id.equals("")) {
      support.logEvent(this, "err", "Internal Project Fatal Error. The parameter id for the ApplicationICEProperties class cannot be void.");
      return;
    }

    try {
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home + "/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home + "/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home + "/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home + "/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home + "/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home + "/use/ice/profiles/authority.xml");

      MuseUsersDocument[] mud = new MuseUsersDocument[]
         {
           jaasPolicy,
           iceJaasConfig,
           aasJaasConfig,
           appsXmlConfig,
           passwordsXml,
           hostsXml,
           authorityXml
         };


      // Each document loads only the entries keyed by id; the loop walks from the last file to the
      // first.
      for (int i = mud.length - 1; i >= 0; i--) {
        mud[i].loadUserEntry(id);
      }

      // Each array receives its own document's loaded entries in string form, which is the form
      // install later passes back to setUserEntries.
      useIceJassPolicyAppEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
      useIceJaasConfigAppEntries = iceJaasConfig.getAlternateStringLoadedUserEntries();
      aasJaasConfigAppEntries = aasJaasConfig.getAlternateStringLoadedUserEntries();
      homeApplicationsXmlAppEntries = appsXmlConfig.getAlternateStringLoadedUserEntries();
      useIceProfilesPasswordsXmlAppEntries = passwordsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesHostsXmlAppEntries = hostsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesAuthorityXmlAppEntries = authorityXml.getAlternateStringLoadedUserEntries();

    } catch (Exception e) {
      // A failure leaves the arrays with whatever values were assigned before the exception.
      Util.processException(getServices(), this, e, "err");
    }
  }

  public void setId(String newId) {
    id = newId;
  }

  public String getId() {
    return id;
  }

  public void setUseIceJassPolicyAppEntries(String[] newGrant) {
    useIceJassPolicyAppEntries = newGrant;
  }

  public String[] getUseIceJassPolicyAppEntries() {
    return useIceJassPolicyAppEntries;
  }

  public void setUseIceJaasConfigAppEntries(String[] jaasConfigEntries) {
    this.useIceJaasConfigAppEntries = jaasConfigEntries;
  }

  public String[] getUseIceJaasConfigAppEntries() {
    return useIceJaasConfigAppEntries;
  }

  public void setUseIceProfilesHostsXmlAppEntries(String[] hostsXmlEntries) {
    this.useIceProfilesHostsXmlAppEntries = hostsXmlEntries;
  }

  public String[] getUseIceProfilesHostsXmlAppEntries() {
    return useIceProfilesHostsXmlAppEntries;
  }

  public void setUseIceProfilesAuthorityXmlAppEntries(String[] authorityXmlEntries) {
    this.useIceProfilesAuthorityXmlAppEntries = authorityXmlEntries;
  }

  public String[] getUseIceProfilesAuthorityXmlAppEntries() {
    return useIceProfilesAuthorityXmlAppEntries;
  }

  public void setUseIceProfilesPasswordsXmlAppEntries(String[] passwordsXmlEntries) {
    this.useIceProfilesPasswordsXmlAppEntries = passwordsXmlEntries;
  }

  public String[] getUseIceProfilesPasswordsXmlAppEntries() {
    return useIceProfilesPasswordsXmlAppEntries;
  }

  public void setHomeApplicationsXmlAppEntries(String[] applicationsXmlEntries) {
    this.homeApplicationsXmlAppEntries = applicationsXmlEntries;
  }

  public String[] getHomeApplicationsXmlAppEntries() {
    return homeApplicationsXmlAppEntries;
  }

   public String[] getAasJaasConfigAppEntries() {
        return aasJaasConfigAppEntries;
    }

    public void setAasJaasConfigAppEntries(String[] aasJaasConfigAppEntries) {
        this.aasJaasConfigAppEntries = aasJaasConfigAppEntries;
    }
}
