/*
 * Runs the ICE server and a control listener in one process and coordinates their shutdown. main
 * starts ICECore.main on a daemon thread, waits for the data port, then starts an
 * ICEControlCommandsManager on the control port with the sessions manager's keystore settings. The
 * main thread then blocks on shutdownSemaphore until either the JVM shutdown hook or
 * setShutdownFromCommand releases it. After that it stops the core and the listener and waits up
 * to time milliseconds for the core thread.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.log.ICELog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class ICEStartup {

	private ICEStartup() {
	}
	
	/**
	 * Wait in milliseconds for the core thread after stop: a negative value skips the wait, 0
	 * waits until the thread ends.
	 */
	private static int time = 0;
	private static AtomicBoolean shutdownFromCommand = new AtomicBoolean(false);
	/**
	 * Set by the shutdown hook so main can tell a hook-driven stop from a failed start and skip
	 * the final log line.
	 */
	private static boolean shutdownFromHook = false;

	static ICEControlCommandsManager iceControlCommandsManager = null;
	
	/**
	 * Starts with no permits, so acquire in main blocks until one of the release calls.
	 */
	static Semaphore shutdownSemaphore = new Semaphore(0);

	public static void main(final String [] args) {
		int port = ICECore.CONTROL_PORT;

		Thread demonThread = new Thread() { 
			public void run() { 
		        try{ 
		        	ICECore.main(args); 
		        } catch(Exception e) {
		        	System.err.println("Error starting ICE Server: " + e.getMessage());
		        }
			} 
		}; 
		demonThread.setName("ICE Server");
		// As a daemon, this thread does not keep the JVM alive on its own.
		demonThread.setDaemon(true);
		demonThread.start();
		//wait up to 10s to let ICE start
		try {
			// Returns early if ICECore.main finishes within 10 seconds; below, that counts as a
			// failed start unless the hook ran.
			demonThread.join(10000);
		}
		catch (InterruptedException e) { }
		// With -h, main returns here without registering the hook or starting the control
		// listener.
		for(int i = 0; i < args.length; i++) {
			//if help requested
			if (args[i].equals("-h"))
				return;
		}
		if (!demonThread.isAlive()) {
			if(!shutdownFromHook) {
				System.err.println("Error starting ICE Server. Refer the log file for more details if any are available for early stages.");
				return;
			}
		}

		Thread hook = new Thread() { 
			public void run() { 
				shutdownFromHook = true;
				setName("ICE Server Shutdown Hook");
				System.out.println("ICE Server: Shutting down...");
				
				// shutdown ICE
				shutdownSemaphore.release();
				// The semaphore is released first so the blocked main thread wakes; the hook then
				// also stops the core and the listener itself.
				ICECore.stop();
				if(iceControlCommandsManager != null && iceControlCommandsManager.isAlive()) {
					iceControlCommandsManager.stopThread();
					try {
						iceControlCommandsManager.join();
					} catch (InterruptedException e) {}
				}
			} 
		}; 

		Runtime.getRuntime().addShutdownHook(hook); 

		// Blocks until ICECore signals that its data port is ready, and only then reads
		// ICECore.controlPort.
		ICECore.dataPortReadySemaphore.doWait();
		port = ICECore.controlPort;
		iceControlCommandsManager = new ICEControlCommandsManager(ICECore.getLog(), port);
    	if(ICECore.getSessionsManager().isUseSSL()) {
			// The error is logged only when both path and password are missing, and the listener
			// is started anyway.
			if(ICECore.getSessionsManager().getKeyStore() == null && ICECore.getSessionsManager().getKeyStorePassword() == null) {
				ICECore.getLog().log(ICELog.ERROR, "[com.soldetix.ice.core.ICEStartup" + "]", "KeyStore path or KeyStore password is not defined. You should define it for SSL connections");
			}			
    	}
    	iceControlCommandsManager.setKeyStore(ICECore.getSessionsManager().getKeyStore());
    	iceControlCommandsManager.setKeyStorePassword(ICECore.getSessionsManager().getKeyStorePassword());
    	iceControlCommandsManager.setKeyManagerFactory(ICECore.getSessionsManager().getKeyManagerFactory());
		if(iceControlCommandsManager != null && !iceControlCommandsManager.isAlive()) {
			iceControlCommandsManager.start();
		}

		// wait for shutdown command
		try {
			shutdownSemaphore.acquire();
		} catch (InterruptedException e) {}

		// shutdown ICE
		ICECore.stop();
		if(iceControlCommandsManager != null && iceControlCommandsManager.isAlive()) {
			iceControlCommandsManager.stopThread();
			try {
				iceControlCommandsManager.join();
			} catch (InterruptedException e) {}
		}

		// Example: time 5000 waits up to 5 seconds, 0 calls join(0), which waits until the thread
		// ends, and -1 skips the join.
		if(time >= 0) {
			try {
				demonThread.join(time);
			} catch (InterruptedException e) {}
		}

		if(!shutdownFromHook) {
			ICECore.getLog().log(ICELog.NOTICE, "[com.soldetix.ice.core.ICEStartup" + "]", "Information Connection Engine: Shut down.");
		}
	}
	
	public static int getTime() {
		return time;
	}

	public static void setTime(int time) {
		ICEStartup.time = time;
	}

	public static boolean isShutdownFromCommand() {
		return shutdownFromCommand.get();
	}

	/**
	 * Each call adds one permit and wakes main once, whatever value is passed.
	 */
	public static void setShutdownFromCommand(boolean shutdownFromCommand) {
		ICEStartup.shutdownFromCommand.set(shutdownFromCommand);
		shutdownSemaphore.release();
	}

}
