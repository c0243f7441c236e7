/*
 * Watches the JAAS login configuration file and policy file named by system properties, and
 * refreshes the JAAS Configuration and the Policy whenever either file's modification time or
 * length changes. The constructor resolves both paths and records a baseline inside a privileged
 * action. run then polls every refreshInterval milliseconds until stopThread clears the flag or
 * interrupts the sleep. Each check compares the stored time and length with the file's current
 * values, stores any new values, and refreshes while holding the caller's mutex. refreshJAASFiles
 * runs the same check at once, on the caller's thread.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.mbeans.ICEPolicyRefresherMBean;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;

import javax.security.auth.login.Configuration;

/**
 * Class for refreshing jaas.config and jaas.policy file (calls
 * Configuration.getConfiguration().refresh()) used by Java Auth/Sec frameworks
 */
public class ICEPolicyRefresher extends Thread implements ICEPolicyRefresherMBean {

	/**
	 * Volatile so that a stopThread call from another thread is seen by the polling loop.
	 */
	private volatile boolean runnable = true;

	private ICELog log = null;

	private long refreshInterval;

	/**
	 * Lock supplied by the caller; the reload holds it, so code synchronizing on the same object
	 * cannot run at the same time as a refresh.
	 */
	private Object mutex = null;
	/**
	 * Baselines stay 0 if a file is missing at init, so a file that appears later reads as
	 * changed.
	 */
	private long lastJaasConfigTime = 0;
	private long lastJaasConfigLength = 0;

	private long lastJaasPolicyTime = 0;
	private long lastJaasPolicyLength = 0;

	String jaasConfigFileName = null;
	String jaasPolicyFileName = null;

	public ICEPolicyRefresher(ICELog log, long refreshInterval, Object mutex) {
		super();
		this.log = log;
		this.refreshInterval = refreshInterval;
		this.mutex = mutex;
		setName("ICEPolicyRefrehser");

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				init();
				return null;
			}
		});
	}

	/**
	 * Main thread running method
	 */
	public void run() {
		
		// init leaves the names null when either property is unset, so the thread ends without
		// polling.
		if(jaasConfigFileName == null || jaasPolicyFileName == null) {
			log(ICELog.WARNING, "No jaas.config or jaas.policy files defined. Nothing to refresh.");
			return;
		}
			
		log(ICELog.NOTICE, "Starting ICE Policy Refresher...");
		
		while (runnable) {
			doPrivilegedRefreshJAAS();
			try {
				// The interval is read again on every pass, so setRefreshInterval takes effect
				// after the current sleep.
				Thread.sleep(refreshInterval);
			} catch (InterruptedException e) {
				// stopThread interrupts the sleep, so the loop ends at once instead of waiting out
				// the interval.
				break;
			}
		}

	}

	public void init() {
		log(ICELog.NOTICE, "Initializing ...");

		jaasConfigFileName = System.getProperty("java.security.auth.login.config");
		jaasPolicyFileName = System.getProperty("java.security.auth.policy");

		if (jaasConfigFileName == null || jaasPolicyFileName == null)
			return;

		// A property given on the command line as "==path" arrives with a leading "=", which is
		// dropped to get the file path.
		if (jaasConfigFileName.startsWith("="))
			jaasConfigFileName = jaasConfigFileName.substring(1);

		if (jaasPolicyFileName.startsWith("="))
			jaasPolicyFileName = jaasPolicyFileName.substring(1);

		File jaasConfigFile = new File(jaasConfigFileName);

		if (jaasConfigFile.exists()) {
			lastJaasConfigTime = jaasConfigFile.lastModified();
			lastJaasConfigLength = jaasConfigFile.length();
		}
		log(ICELog.DEBUG, "File: " + jaasConfigFileName + ". Last change: " + lastJaasConfigTime + ". Length: "
				+ lastJaasConfigLength);

		File jaasPolicyFile = new File(jaasPolicyFileName);

		if (jaasPolicyFile.exists()) {
			lastJaasPolicyTime = jaasPolicyFile.lastModified();
			lastJaasPolicyLength = jaasPolicyFile.length();
		}

		log(ICELog.DEBUG, "File: " + jaasPolicyFileName + ". Last change: " + lastJaasPolicyTime + ". Length: "
				+ lastJaasPolicyLength);
	}

	public void doPrivilegedRefreshJAAS() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				refreshJAAS();
				return null; // nothing to return
			}
		});

	}

	void refreshJAAS() {

		boolean refresh = false;

		File jaasConfigFile = new File(jaasConfigFileName);
		// Either field differing counts as a change; for example, a timestamp equal to the
		// baseline but a length of 120 against 100 still triggers a refresh.
		refresh = (lastJaasConfigTime != jaasConfigFile.lastModified() || lastJaasConfigLength != jaasConfigFile
				.length());
		File jaasPolicyFile = new File(jaasPolicyFileName);
		refresh |= (lastJaasPolicyTime != jaasPolicyFile.lastModified() || lastJaasPolicyLength != jaasPolicyFile
				.length());

		if (!refresh) {
			log(ICELog.DEBUG, "No need to refresh the jaas.config and jaas.policy files. No changes detected.");
			return;
		}

		// Baselines are stored before the reload, so a failed reload is not retried until a file
		// changes again.
		lastJaasConfigLength = jaasConfigFile.length();
		lastJaasConfigTime = jaasConfigFile.lastModified();

		lastJaasPolicyLength = jaasPolicyFile.length();
		lastJaasPolicyTime = jaasPolicyFile.lastModified();

		log(ICELog.NOTICE, "Refreshing the jaas.config and jaas.policy files.");

		synchronized (mutex) {
			Configuration configFile = null;
			try {
				configFile = Configuration.getConfiguration();
				configFile.refresh();

				Policy.getPolicy().refresh();
			} catch (Throwable e) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);

				log(ICELog.ERROR, "Exception while refreshing policy file: " + stringWriter.toString());
			}
		}

	}

	public void stopThread() {
		log(ICELog.NOTICE, "Stopping ICE Policy Refresher...");

		// Only the first call clears the flag and interrupts; later calls just log.
		if (runnable) {
			runnable = false;
			interrupt();
		}

	}

	private void log(int level, String message) {
		if (this.log != null)
			this.log.log(level, this, message);
	}

	private void log(int level, String... tokens) {
		if (this.log != null)
			this.log.log(level, this, tokens);
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(long newValue) {
		this.refreshInterval = newValue;
	}

	public void refreshJAASFiles() {
		doPrivilegedRefreshJAAS();
	}

}
