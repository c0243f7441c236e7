package com.soldetix.muse.factory.infobase.util;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;

public class InstallUtil {
	
	private InfoBaseConnection con = null;

	/**
	 * Allocate and initialize a wrapper to infobase command protocol.
	 * 
	 * @param keyStore inputstream with keystore with client certificates.
	 * @param keyStorePassword password of keyStore
	 * @throws UnknownHostException if the registration server host cannot be resolved.
	 * @throws IOException on connection error.
	 * @throws MuseInfoBaseException if the login fails.
	 */
	public InstallUtil(InputStream keyStore, String keyStorePassword) 
		throws UnknownHostException, IOException, MuseInfoBaseException{
		// Any failure in the constructor propagates to the caller, so an InstallUtil is only ever
		// built with a logged-on connection.
		con = new InfoBaseConnection("registration.example", 443, "installer", "<installer-password>", null, keyStore, keyStorePassword);
		con.makeConnection();
		boolean ok = con.doLogon();
		if (!ok){
			throw new MuseInfoBaseException("Cannot perform login.");
		}
	}

	/**
	 * Download the serial properties.
	 *  
	 * @param sn the serial number.
	 * @return the xml representation of response, or an error message.
	 */
	public String downloadSerialProperties(String sn){
		try{
			String type = "getSerialProperties";
			Hashtable parameters = new Hashtable();
			// Each request gets its own reference ID from the connection class, sent together with
			// the serial number.
			String referenceID = InfoBaseConnection.getReferenceID();
			parameters.put("sn", sn);
			parameters.put("REFERENCE_ID", referenceID);	
				
			InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
			InfoBaseXmlResponse response = con.executeCommand(request);
			String xmlResp = response.toXMLString();
			return xmlResp;
		} catch(Exception e){
			// Failures are returned as a string beginning with "Error:", not thrown, so callers
			// must check the prefix to tell an error from an XML response.
			return "Error:"+e.getMessage();
		}
	}
	
	/**
	 * Verify the serial number.
	 * @param sn the serial number.
	 * @return the xml represenation of response, or an error message.
	 */
	public String verifySerialNumber(String sn){
		try{
			String type = "verifySerialNumber";
			Hashtable parameters = new Hashtable();
	
			String referenceID = InfoBaseConnection.getReferenceID();
			parameters.put("sn", sn);
			parameters.put("REFERENCE_ID", referenceID);		
					
			InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
			InfoBaseXmlResponse response = con.executeCommand(request);
			String xmlResp = response.toXMLString();
			return xmlResp;
		} catch(Exception e){
			return "Error:"+e.getMessage();
		}
	}

	/**
	 * Live send registration information to registration server.
	 * @param sn the serial number.
	 * @param registrationInfo a list of key-value pair parameters for registration informations.
	 * @return response xml.
	 */
	
	public String addRegistrationInformation(String sn, HashMap registrationInfo) { 
		try{
			String type = "addRegistrationInformation";
			Hashtable parameters = new Hashtable();
			String referenceID = InfoBaseConnection.getReferenceID();
			parameters.put("sn", sn);
			parameters.put("REFERENCE_ID", referenceID);		
			// This is added last, so a key named "sn" or "REFERENCE_ID" in registrationInfo
			// replaces the value set just above; a null map lands in the catch below and comes
			// back as an error string.
			parameters.putAll(registrationInfo);
					
			InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
			InfoBaseXmlResponse response = con.executeCommand(request);
			String xmlResp	= response.toXMLString();	
			return xmlResp;
		} catch(Exception e){
			return "Error:"+e.getMessage();
		}
	}
	
	public static void main(String args[]){
		try{
			InputStream keyStore = new FileInputStream(new File("c:/muse/install/install.keystore"));
			// Only checks that connecting and logging on succeed; the instance is not used after
			// that.
			new InstallUtil(keyStore, "<keystore-password>"); 
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
