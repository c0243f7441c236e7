/*
 * Supplies login context to login modules. The owner builds it with a parameter table, sets the
 * subject, log, managers, resource bundle and optional reason, and handle then copies those values
 * into every ICECallback it receives. Setters must run before handle, because handle copies
 * whatever each field holds at that moment. Every callback gets the same parameter Hashtable, so a
 * parameter set through one callback is visible to all of them and to this handler.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.IOException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class ICECallbackHandler implements CallbackHandler {
	Hashtable parameters=null;

	//---------------------------------------------------
	// Instance variables
	//---------------------------------------------------
	private ICESubject iceSubject=null;
	private ICELog log=null;

	private GAMSManager gamsManager=null;

	private PersonalProfileManager ppmsManager=null;

	// bundle used for error/print messages
	private ResourceBundle resourceBundle=null;

	// only the first reason set is kept
	private String reason = null;

	/**
	 * The table is kept, not copied, so later changes made by the caller are seen by the
	 * callbacks.
	 */
	public ICECallbackHandler(Hashtable parameters){
		this.parameters=parameters;
	}

	public String getParameter(String parameterName){
		if(this.parameters.containsKey(parameterName)){
	    	return (String)this.parameters.get(parameterName);
		}
	    return null;
	}

	/**
	 * Callbacks are filled in array order; the first one that is not an ICECallback aborts with
	 * UnsupportedCallbackException, and any callbacks before it stay filled.
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		//***
		// Set parameters to callbacks
		//***
	    for(int i = 0; i < callbacks.length; i++){
			if(!(callbacks[i] instanceof ICECallback)){
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback.");
			}

			ICECallback ic=(ICECallback)callbacks[i];

			ic.setParameters(this.getParameters());
			ic.setSubject(this.getSubject());
			ic.setLog(this.getLog());
			ic.setGAMSManger(this.getGAMSManger());
			ic.setPPMSManager(this.getPPMSManager());
		    ic.setResourceBundle(this.getResourceBundle());
			// ICECallback keeps only its first non-null reason, so a callback that already holds
			// one keeps it, and a null reason here leaves it unset.
			ic.setReason(this.getReason());
		}
	}

	public void setSubject(ICESubject iceSubject){
		this.iceSubject=iceSubject;
	}

	public void setLog(ICELog log){
		this.log=log;
	}

	public ICELog getLog(){
		return this.log;
	}

	public ICESubject getSubject(){
		return this.iceSubject;
	}

	public Hashtable getParameters(){
		return this.parameters;
	}

	public GAMSManager getGAMSManger(){
		return this.gamsManager;
	}

	public void setGAMSManager(GAMSManager gamsManager){
		this.gamsManager=gamsManager;
	}

	public PersonalProfileManager getPPMSManager(){
		return this.ppmsManager;
	}

	public void setPPMSManager(PersonalProfileManager ppmsManager){
		this.ppmsManager=ppmsManager;
	}

	public ResourceBundle getResourceBundle(){
		return this.resourceBundle;
	}

	public void setResourceBundle(ResourceBundle resourceBundle){
		this.resourceBundle=resourceBundle;
	}

	public String getReason(){
		return this.reason;
	}

	public void setReason(String reason){
	    if(this.reason==null){
	    	this.reason=reason;
	    }
	}
}
