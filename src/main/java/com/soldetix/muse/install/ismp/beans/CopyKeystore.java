package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.soldetix.muse.install.utils.KeystorePasswordRetriever;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.File;
import java.net.URL;

/**
	 * A ProductAction to copy and delete the keystore files.
	 * @build
	 * Here the keystore will be added to the installShield archive. At install time will provide its location to the installation directory.
	 * @param keystorePathAtBuild The location of the file to be copied at build time.
	 * @param keystorePathAtInstall The location of the file where to be copied into the installation directory.
	 **/
	public class CopyKeystore extends ProductAction {
	  String muse_home = null;
	  private String keystorePathAtBuild = null;
	  private String keystorePathAtInstall = null;
	  private String keystorePasswordAtBuild = null;

	  public String getKeystorePathAtBuild () {
	    return keystorePathAtBuild;
	  }
	  public void setKeystorePathAtBuild (String keystorePathAtBuild) {
	    this.keystorePathAtBuild = keystorePathAtBuild;
	  }
	  public String getKeystorePathAtInstall () {
	    return keystorePathAtInstall;
	  }
	  public void setKeystorePathAtInstall (String keystorePathAtInstall) {
	    this.keystorePathAtInstall = keystorePathAtInstall;
	  }

	  /**
	   * Adds the keystore files to the installShield archive.
	   **/
	  public void build (ProductBuilderSupport support) {
	    try {
	      muse_home = resolveString("$A(MUSE_HOME)");
	      Util.addRequiredClass(this, support, KeystorePasswordRetriever.class.getName());
	      Util.addRequiredClass(this, support, KeyStoreWraper.class.getName());
	      Util.addRequiredClass(this, support, Util.class.getName());
	      Util.addRequiredClass(this, support, ConfigurationException.class.getName());

	      // The keystore is read at build time from a path relative to MUSE_HOME and stored in the
	      // archive under keystorePathAtInstall.
	      URL keystoreURL = (new File(muse_home + File.separator + keystorePathAtBuild)).toURL();

	      support.putResource(keystoreURL, keystorePathAtInstall);
	      // The build-time password is kept in a bean property, so install and uninstall can open
	      // the archived keystore without looking the password up again.
	      keystorePasswordAtBuild = KeystorePasswordRetriever.getPass(keystoreURL, null);
	    }
	    catch(Exception e) {
	      // A failure is logged but the build goes on, so the archive may lack the keystore.
	      Util.processException(getServices(), this, e, "err");
	      support.logEvent(this, "err", "Cannot add the file \"" + keystorePathAtBuild + "\" to the setup archive.");
	    }

	    super.build(support);

	  }

	  /**
	   * Copies the keystore files to the installation directory. If such files already exist then the certificates of the archived keystore are added to the installed one.
	   **/
	  public void install (ProductActionSupport support) throws ProductException {
	    try {
	      // From here on muse_home holds the install location, not MUSE_HOME.
	      muse_home = resolveString("$P(absoluteInstallLocation)");
	      File keystoreFileAtBuild = Util.extractFullPathStoredArchive(getServices(), keystorePathAtInstall);
	      File keystoreFileAtInstall = new File(muse_home + File.separator + keystorePathAtInstall);

	      // On a fresh install the archived keystore is moved into place, with a copy when
	      // renaming fails, and no certificates are merged.
	      if(!keystoreFileAtInstall.exists()) {
	        boolean ok = keystoreFileAtBuild.renameTo(keystoreFileAtInstall);
	        if (!ok) {
	          Util.copyFile(keystoreFileAtBuild.getAbsolutePath(), keystoreFileAtInstall.getAbsolutePath());
	        }
	        return;
	      }

	      KeyStoreWraper keystoreAtInstall = new KeyStoreWraper(keystoreFileAtInstall.getAbsolutePath());
	      keystoreAtInstall.loadKeyStore((KeystorePasswordRetriever.getPass(keystoreFileAtInstall.toURL(), null)).toCharArray());
	      // add a new certificate at install time
	      keystoreAtInstall.addSecurityCertificates(keystoreFileAtBuild.getAbsolutePath(), keystorePasswordAtBuild.toCharArray(), "install");
	    }
	    catch(Exception e) {
	      Util.processException(getServices(), this, e, "err");
	    }
	    // super.install is also reached after an exception has been handled, but not after the
	    // early return for a fresh keystore.
	    super.install(support);

	  }
	  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
	    // A replace acts as an install, so certificates are merged into any keystore already
	    // there.
	    install(support);
	  }

	  /**
	   * Removes the archived keystore's certificates from the installed keystore and deletes the installed keystore if it is left empty.
	   **/
	  public void uninstall (ProductActionSupport support) throws ProductException {
	    super.uninstall(support);
	    try {
	      muse_home = resolveString("$P(absoluteInstallLocation)");
	      File keystoreFileAtBuild = Util.extractFullPathStoredArchive(getServices(), keystorePathAtInstall);
	      File keystoreFileAtInstall = new File(muse_home + File.separator + keystorePathAtInstall);

	      if(!keystoreFileAtInstall.exists()) {
	        return;
	      }

	      KeyStoreWraper keystoreAtInstall = new KeyStoreWraper(keystoreFileAtInstall.getAbsolutePath());
	      keystoreAtInstall.loadKeyStore((KeystorePasswordRetriever.getPass(keystoreFileAtInstall.toURL(), null)).toCharArray());
	      keystoreAtInstall.removeSecurityCertificates(keystoreFileAtBuild.getAbsolutePath(), keystorePasswordAtBuild.toCharArray());
	      // delete the keystore only if it is empty
	      if(!keystoreAtInstall.getKeyStoreAliases().hasMoreElements()) {
	        keystoreFileAtInstall.delete();
	      }
	    }
	    catch(Exception e) {
	      e.printStackTrace();
	      Util.processException(getServices(), this, e, "err");
	    }
	  }
	  public String getKeystorePasswordAtBuild () {
	    return keystorePasswordAtBuild;
	  }
	  public void setKeystorePasswordAtBuild (String keystorePasswordAtBuild) {
	    this.keystorePasswordAtBuild = keystorePasswordAtBuild;
	  }
	}
