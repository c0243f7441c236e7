/*
 * Carries login context from a callback handler to a login module: the handler fills each
 * ICECallback with the parameter table, subject, log, the two managers, the resource bundle and a
 * reason, and the module reads them back after handle returns. The parameter table is stored by
 * reference, so setParameter writes into the same Hashtable the handler holds.
 */
package com.soldetix.ice.security.authentication;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;

public class ICECallback implements Callback {

	private ICESubject subject=null;
	private ICELog log=null;
	/**
	 * Null until setParameters is called; while it is null, setParameter ignores every call.
	 */
	Hashtable parameters=null;

	private GAMSManager gamsManager=null;

	private PersonalProfileManager ppmsManager=null;

	// bundle used for error/print messages
	private ResourceBundle resourceBundle=null;

	// only the first reason set is kept
	private String reason=null;


	//---------------------------------------------
	// ACCESSORS AND MUTATORS
	//---------------------------------------------

	public ICESubject getSubject(){
		return this.subject;
	}

	public void setSubject( ICESubject subject ){
		this.subject=subject;
	}

	public Hashtable getParameters(){
		return this.parameters;
	}

	public void setParameter(String parameterName,String parameterValue){
		// Hashtable rejects null keys and values, so nulls are dropped here instead of throwing.
		if(parameterName==null || parameterValue==null || parameters==null) return;
		parameters.put(parameterName,parameterValue);
	}

	public void setParameters(Hashtable parameters){
		this.parameters=parameters;
	}

	public String getParameter(String parameterName){
		// Values are cast to String, so a non-String value put straight into the shared table
		// would throw ClassCastException here.
		if(parameters.containsKey(parameterName)){
	    	return (String)parameters.get(parameterName);
		}
	    return null;
	}

	public void setLog(ICELog log){
		this.log=log;
	}

	public ICELog getLog(){
		return this.log;
	}

	public GAMSManager getGAMSManger(){
		return this.gamsManager;
	}

	public void setGAMSManger(GAMSManager gamsManager){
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
