/*
 * Logs onto a registration server through an InfoBaseConnection built from a key store, then sends
 * it named XML commands about serial numbers and registration data. The constructor connects and
 * logs on before returning, so every instance is already logged on when its request methods run.
 * Each request method puts the serial number and a reference ID into a Hashtable, wraps it in an
 * InfoBaseXmlRequest of a fixed type, and returns the response as an XML string. Any failure
 * during a request comes back as a string starting with "Error:" instead of an exception.
 */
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

public class InstallUtil
{
  public static class RegistrationParametersName
  {
    public static final String INSTALLATION_TYPE = "INSTALLATION_TYPE";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String COMPANY_NAME = "COMPANY_NAME";
    public static final String ADDRESS = "ADDRESS";
    public static final String PHONE = "PHONE";
    public static final String EMAIL = "EMAIL";
    public static final String IP = "IP";
    public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String UPGRADE_FROM_VERSION = "UPGRADE_FROM_VERSION";
    public static final String UPGRADE_FROM_SERIAL_NUMBER = "UPGRADE_FROM_SERIAL_NUMBER";
    public static final String RECEIVE_INFORMATION = "RECEIVE_INFORMATION";
    public static final String MUSE_VERSION = "MUSE_VERSION";
    public static final String DATE = "DATE";
    public static final String REPORT = "REPORT";
    public static final String OPERATING_SYSTEM_NAME = "OPERATING_SYSTEM_NAME";
    public static final String OPERATING_SYSTEM_VERSION = "OPERATING_SYSTEM_VERSION";
    public static final String JVM_VERSION = "JVM_VERSION";

  }


  /**
   * Set once by the constructor and shared by all three request methods.
   */
  private InfoBaseConnection con = null;

  public InstallUtil(InputStream keyStore, String keyStorePassword) throws UnknownHostException, IOException, MuseInfoBaseException
  {
    // The default host has no port part, so the delegated constructor connects on port 443.
    this(keyStore, keyStorePassword, "registration.example", "installer", "INSTALLER_PASSWORD");
  }

  /**
   * Same as above, against the registration server <i>host</i> ("name" or "name:port", port 443 by
   * default) with the given user and password.
   */
  public InstallUtil(InputStream keyStore, String keyStorePassword, String host, String user, String password) throws UnknownHostException, IOException, MuseInfoBaseException
  {
    int port = 443;
    int colon = host.lastIndexOf(':');
    // A trailing ":port" is split off only when no ']' follows the last colon: "reg.host:8443"
    // gives host "reg.host" and port 8443, "[::1]" keeps port 443 because ']' sits after its last
    // colon, and "[::1]:9000" gives host "[::1]" with port 9000; a colon at index 0 is not treated
    // as a separator.
    if (colon > 0 && host.indexOf(']', colon) < 0)
    {
      try
      {
        port = Integer.parseInt(host.substring(colon + 1).trim());
      }
      catch (NumberFormatException e)
      {
        throw new MuseInfoBaseException("Invalid registration server port in [" + host + "].");
      }
      host = host.substring(0, colon);
    }
    // The host is trimmed only after the port is cut off, so spaces around the name or the colon
    // are tolerated.
    con = new InfoBaseConnection(host.trim(), port, user, password, null, keyStore, keyStorePassword);
    con.makeConnection();
    // Logon needs the connection made on the line above; a refused logon throws, so no caller ever
    // gets an instance that is not logged on.
    boolean ok = con.doLogon();
    if (!ok)
    {
      throw new MuseInfoBaseException("Cannot perform login.");
    }
  }

  public String downloadSerialProperties(String sn)
  {
    try
    {
      String type = "getSerialProperties";
      Hashtable parameters = new Hashtable();
      String referenceID = InfoBaseConnection.getReferenceID();
      // Hashtable refuses null values, so a null sn throws NullPointerException here, which the
      // catch below turns into an "Error:" string.
      parameters.put("sn", sn);
      parameters.put("REFERENCE_ID", referenceID);

      InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
      InfoBaseXmlResponse response = con.executeCommand(request);
      String xmlResp = response.toXMLString();
      return xmlResp;
    }
    catch (Exception e)
    {
      // Every exception type ends up here; one with no message yields "Error:null".
      return "Error:" + e.getMessage();
    }
  }

  public String verifySerialNumber(String sn)
  {
    try
    {
      String type = "verifySerialNumber";
      Hashtable parameters = new Hashtable();
      String referenceID = InfoBaseConnection.getReferenceID();
      parameters.put("sn", sn);
      parameters.put("REFERENCE_ID", referenceID);

      InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
      InfoBaseXmlResponse response = con.executeCommand(request);
      String xmlResp = response.toXMLString();
      return xmlResp;
    }
    catch (Exception e)
    {
      return "Error:" + e.getMessage();
    }
  }

  public String addRegistrationInformation(String sn, HashMap registrationInfo)
  {
    try
    {
      String type = "addRegistrationInformation";
      Hashtable parameters = new Hashtable();
      String referenceID = InfoBaseConnection.getReferenceID();
      parameters.put("sn", sn);
      parameters.put("REFERENCE_ID", referenceID);
      // Added after sn and REFERENCE_ID, so same-named keys in registrationInfo replace them; a
      // null map, or a null key or value in it, throws and is returned as an "Error:" string.
      parameters.putAll(registrationInfo);
      
      InfoBaseXmlRequest request = new InfoBaseXmlRequest(type, parameters);
      InfoBaseXmlResponse response = con.executeCommand(request);
      String xmlResp = response.toXMLString();
      return xmlResp;
    }
    catch (Exception e)
    {
      return "Error:" + e.getMessage();
    }
  }

  public static void main(String[] args)
  {
    try
    {
      InputStream keyStore = new FileInputStream(new File("c:/muse/install/install.keystore"));
      // Only connects and logs on with the default server; no request is sent.
      InstallUtil instance = new InstallUtil(keyStore, "KEYSTORE_PASSWORD");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
