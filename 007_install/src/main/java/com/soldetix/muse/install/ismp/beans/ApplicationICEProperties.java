/*
 * Writes and removes one application's user entries across seven configuration files under the
 * install location. At build time, build loads the entries stored under id from the copies of
 * those files under the build machine's MUSE_HOME and keeps them in seven string-array properties.
 * At install, install pairs each document with its array by position, merges the entries using the
 * document's default overwrite option and saves the file. At uninstall, uninstall derives user
 * names from the same arrays and deletes those users. The document array and the entries array
 * must keep the same order in all three methods.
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

public class ApplicationICEProperties extends ProductAction
{
  /**
   * Key looked up in every document during build; an empty id makes build log an error and return
   * before any document is read.
   */
  private String id = "";

  /**
   * Root directory from which all seven document paths are built; install, uninstall and build
   * each reassign it before use.
   */
  String muse_home = null;

//***********************************************************************************************
// These String arrays must be full synchronized in order to work properly (USER ENTRY PROPERTIES)
//***********************************************************************************************

  private String[] useIceJassPolicyAppEntries = null;
  /**
   * Each array holds entries in the string form returned by getAlternateStringLoadedUserEntries,
   * which is the form setUserEntries and getUsersFromUserUserIDEntries take back.
   */
  private String[] useIceJaasConfigAppEntries = new String[0];
  private String[] aasJaasConfigAppEntries = new String[0];
  private String[] homeApplicationsXmlAppEntries = new String[0];
  private String[] useIceProfilesPasswordsXmlAppEntries = new String[0];
  private String[] useIceProfilesHostsXmlAppEntries = new String[0];
  private String[] useIceProfilesAuthorityXmlAppEntries = new String[0];

//***********************************************************************************************

  public ApplicationICEProperties()
  {
  }

  public void install(ProductActionSupport support) throws ProductException
  {
    try
    {
      // The literal remains the location only when resolveString throws, because the catch below
      // swallows any Throwable.
      muse_home = "d:\\muse";
      muse_home = resolveString("$P(absoluteInstallLocation)");
    }
    catch(Throwable t)
    {
    }
    try
    {
      // Paths are appended to the install location, e.g. with install location /opt/m the ICE
      // policy file is /opt/m/use/ice/jaas.policy.
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      // authority.xml is handled by the same document class as passwords.xml, so both files share
      // one entry format.
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      MuseUsersDocument[] mud = {jaasPolicy, iceJaasConfig, aasJaasConfig, appsXmlConfig, passwordsXml, hostsXml, authorityXml};
      // Index i here must refer to the same file as index i in mud; the two password-style files
      // sit at positions 4 and 6.
      String[][] allUserEntries = {useIceJassPolicyAppEntries, useIceJaasConfigAppEntries, aasJaasConfigAppEntries, homeApplicationsXmlAppEntries, useIceProfilesPasswordsXmlAppEntries, useIceProfilesHostsXmlAppEntries, useIceProfilesAuthorityXmlAppEntries};

      for(int i=0; i<mud.length; i++)
      {
        // Entries are merged using the overwrite policy that each document type reports for
        // itself, and the file is written back at once.
        mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
        mud[i].save();
      }
    }
    catch(Exception e)
    {
      // Any failure ends the loop, so documents after the failing one stay unchanged, yet
      // super.install below still runs.
      Util.processException(getServices(), this, e, "err");
    }
    super.install(support);
  }

  /**
   * An upgrade goes through install again, so entries are merged once more rather than removed
   * first.
   */
  public void replace(ProductAction oldProductAction, ProductActionSupport support) throws ProductException
  {
    install(support);
  }

  public void uninstall(ProductActionSupport support) throws ProductException
  {
    try
    {
      try
      {
        muse_home = "d:\\muse";
        muse_home = resolveString("$P(absoluteInstallLocation)");
      }
      catch(Throwable t)
      {
      }

      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      MuseUsersDocument[] mud = {jaasPolicy, iceJaasConfig, aasJaasConfig, appsXmlConfig, passwordsXml, hostsXml, authorityXml};
      String[][] allUserEntries = {useIceJassPolicyAppEntries, useIceJaasConfigAppEntries, aasJaasConfigAppEntries, homeApplicationsXmlAppEntries, useIceProfilesPasswordsXmlAppEntries, useIceProfilesHostsXmlAppEntries, useIceProfilesAuthorityXmlAppEntries};

      for(int i=0; i<mud.length; i++)
      {
        // Only user names are taken from the stored entries, so removal matches by user rather
        // than by the full entry text.
        mud[i].deleteUserEntries(MuseUsersDocument.getUsersFromUserUserIDEntries(allUserEntries[i]));
        mud[i].save();
      }
    }
    catch(Exception e)
    {
      Util.processException(getServices(), this, e, "err");
    }
    super.uninstall(support);
  }

  public void build(ProductBuilderSupport support)
  {
    super.build(support);

    // Declares what the built installer needs at run time, the file service and the
    // org.apache.regexp package, and registers them only when support is non-null.
    if (support != null)
    {
      support.putRequiredService("fileService");
      Util.addRequiredPackage(this, support, "org.apache.regexp");
    }

    Util.addBeanLocalImports(this, support);

    try
    {
      muse_home = "c:\\tmp/muse";
      // At build time the location comes from the MUSE_HOME variable through $A, not from the $P
      // install location used by install and uninstall.
      muse_home = resolveString("$A(MUSE_HOME)");
    }
    catch(Throwable t)
    {
    }

    // test if the user didn't enter the id parameter
    if( id.equals("") )
    {
      // Returns without loading anything, so all seven entry arrays keep their previous values.
      support.logEvent( this,
                        "err",
                        "Internal Project Fatal Error. The parameter id for the ApplicationICEProperties class cannot be void.");
      return;
    }
    try
    {
      JaasPolicyDocument jaasPolicy = new JaasPolicyDocument(muse_home+"/use/ice/jaas.policy");
      JaasConfigDocument iceJaasConfig = new JaasConfigDocument(muse_home+"/use/ice/jaas.config");
      JaasConfigDocument aasJaasConfig = new JaasConfigDocument(muse_home+"/aas/jaas.config");
      ApplicationsXmlDocument appsXmlConfig = new ApplicationsXmlDocument(muse_home+"/home/applications.xml");
      PasswordsXmlDocument passwordsXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/passwords.xml");
      HostsXmlDocument hostsXml = new HostsXmlDocument(muse_home+"/use/ice/profiles/hosts.xml");
      PasswordsXmlDocument authorityXml = new PasswordsXmlDocument(muse_home+"/use/ice/profiles/authority.xml");
      MuseUsersDocument[] mud = {jaasPolicy, iceJaasConfig, aasJaasConfig, appsXmlConfig, passwordsXml, hostsXml, authorityXml};

      // Each document loads the entry for id; loading runs from the last document to the first,
      // the reverse of the order used by install and uninstall.
      for(int i=mud.length-1; i>=0; i--)
      {
        mud[i].loadUserEntry(id);
      }
      // These assignments run only after all seven loads succeed, so a failure while loading
      // leaves every array as it was.
      useIceJassPolicyAppEntries = jaasPolicy.getAlternateStringLoadedUserEntries();
      useIceJaasConfigAppEntries = iceJaasConfig.getAlternateStringLoadedUserEntries();
      aasJaasConfigAppEntries = aasJaasConfig.getAlternateStringLoadedUserEntries();
      homeApplicationsXmlAppEntries = appsXmlConfig.getAlternateStringLoadedUserEntries();
      useIceProfilesPasswordsXmlAppEntries = passwordsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesHostsXmlAppEntries = hostsXml.getAlternateStringLoadedUserEntries();
      useIceProfilesAuthorityXmlAppEntries = authorityXml.getAlternateStringLoadedUserEntries();
    }
    catch(Exception e)
    {
      Util.processException(getServices(), this, e, "err");
    }
  }

  public void setId(String newId)
  {
    id = newId;
  }

  public String getId()
  {
    return id;
  }

  /**
   * These setter and getter pairs expose the arrays as bean properties; install and uninstall use
   * whatever values they hold.
   */
  public void setUseIceJassPolicyAppEntries(String[] newGrant)
  {
    useIceJassPolicyAppEntries = newGrant;
  }

  public String[] getUseIceJassPolicyAppEntries()
  {
    return useIceJassPolicyAppEntries;
  }

  public void setUseIceJaasConfigAppEntries(String[] jaasConfigEntries)
  {
    useIceJaasConfigAppEntries = jaasConfigEntries;
  }

  public String[] getUseIceJaasConfigAppEntries()
  {
    return useIceJaasConfigAppEntries;
  }

  public void setUseIceProfilesHostsXmlAppEntries(String[] hostsXmlEntries)
  {
    useIceProfilesHostsXmlAppEntries = hostsXmlEntries;
  }

  public String[] getUseIceProfilesHostsXmlAppEntries()
  {
    return useIceProfilesHostsXmlAppEntries;
  }

  public void setUseIceProfilesAuthorityXmlAppEntries(String[] authorityXmlEntries)
  {
    useIceProfilesAuthorityXmlAppEntries = authorityXmlEntries;
  }

  public String[] getUseIceProfilesAuthorityXmlAppEntries()
  {
    return useIceProfilesAuthorityXmlAppEntries;
  }

  public void setUseIceProfilesPasswordsXmlAppEntries(String[] passwordsXmlEntries)
  {
    useIceProfilesPasswordsXmlAppEntries = passwordsXmlEntries;
  }

  public String[] getUseIceProfilesPasswordsXmlAppEntries()
  {
    return useIceProfilesPasswordsXmlAppEntries;
  }

  public void setHomeApplicationsXmlAppEntries(String[] applicationsXmlEntries)
  {
    homeApplicationsXmlAppEntries = applicationsXmlEntries;
  }

  public String[] getHomeApplicationsXmlAppEntries()
  {
    return homeApplicationsXmlAppEntries;
  }

  public String[] getAasJaasConfigAppEntries()
  {
    return aasJaasConfigAppEntries;
  }

  public void setAasJaasConfigAppEntries(String[] aasJaasConfigAppEntries)
  {
    this.aasJaasConfigAppEntries = aasJaasConfigAppEntries;
  }
}
