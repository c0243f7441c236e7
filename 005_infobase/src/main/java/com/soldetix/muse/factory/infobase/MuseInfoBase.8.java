package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.factory.infobase.security.RegistrationPermission;
import com.soldetix.muse.factory.infobase.security.ViewPermission;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.XMLDBException;

public class MuseInfoBase implements DocumentIdValidator {

	/** log facility: message logging.*/
	private static ICELog log			       = null;

	/** handler for the infobase database*/
	private InfoBaseManager infoBaseManager     = null;



	/**
	 * Method used to get the development status codes xml.
	 *
	 * @return the STATUS_CODES element serialized as a string
	 * @throws MuseInfoBaseException
	 */
	public String getDevelopmentStatusCodes() throws MuseInfoBaseException {
		try {
			Document developementStatusCodes = ICEXmlUtil.createXmlDocument(this.infoBaseManager.getDevelopmentStatusCodes(), false);
			Element rootElem = developementStatusCodes.getDocumentElement();
			Element codesElem = ICEXmlUtil.getElementByTagName(rootElem, "STATUS_CODES", 0);

			String codesString = ICEXmlUtil.nodeToString(codesElem);
			return codesString;

		} catch (Exception xe) {
			throw new MuseInfoBaseException(xe.getMessage());
		}
	}

	/**
	 * Updates the test status codes of the sources for the provided application.
	 *
	 * @param applicationID String The application ID.
	 *
	 */
	public void updateTestStatusCodes(String applicationID) throws MuseInfoBaseException {
		try {
			this.infoBaseManager.updateTestStatusForSources(applicationID);
		}catch (XMLDBException xe) {
			this.log(1, "Error encountered while updating Test Stati for aplication " +  applicationID + ":\n" + xe.getMessage());
			throw new MuseInfoBaseException(xe.getMessage());
		}
	}


	/**
	 * Get the (single) value of a specified parameter.
	 * Returns allways a trim-ed parameter value if the value is different to null and without 0 length
	 *
	 * @param request RequestParameters object.
	 * @param parameter the name of the parameter to obtain
	 * @return value or null
	 */
	private String getParameter(RequestParameters request, String parameter) {

		if (parameter == null) return null;

		String param = (String)request.getParameter(parameter);

		if (param != null) {
			param = param.trim();
			if (param.length() == 0 ) return null;
			else return param;
		}
		return null;
	}


	/**
	 * Returns the trimmed, non-empty values of a specified parameter as an array of Strings, or null if there are none.
	 */
	private String[] getParameters(RequestParameters request, String parameter) {

		if (parameter == null) return null;

		String[] param = (String[])request.getParameterValues(parameter);

		Vector params = new Vector();
		if (param == null) return null;

		int noOfParams = 0;
		for (int i=0; i<param.length; i++) {
			if(param[i] != null) {
				param[i] = param[i].trim();
				if (param[i].length() != 0 ) {
					params.add(param[i]);
					noOfParams++;
				}
			}
		}

		if (noOfParams == 0) return null;

		Iterator it = params.iterator();

		String[] values = new String[noOfParams];
		int i=0;
		while(it.hasNext()) {
			values[i++] = (String)it.next();
		}

		return values;
	}


	/**
	 * Send a message with the indicated log level to the Muse object's logging device if it exists.
	 *
	 * @param level The error level of the message.
	 * @param message The message to be sent.
	 */
	protected void log(int level, String message) {
	    if(this.log != null)
	    {
    	    final int finalLevel = level;
        	final com.soldetix.ice.util.log.ICELog finalLog = this.log;
        	final String thisString = this.toString();
        	final String finalMessage = message;

        	AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run()
                    {
                    	finalLog.log(finalLevel, thisString, finalMessage);
                        return null;
                    }
                }
            	  );
	    }
	}


	/**
	 * This method insert a serial number into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void addSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException, MuseInfoBaseExceptions {

		// process parameters
		String sn = getParameter(request, "sn");
		String ips = getParameter(request, "ips");
		String startLifespan = getParameter(request, "startLifespan");
		String endLifespan = getParameter(request, "endLifespan");

		Enumeration params = request.getParameterNames();
		HashMap limits = new HashMap();

		int limitStringLength = "limit.".length();
		while (params.hasMoreElements()) {
			String paramName = (String)params.nextElement();
			if ( paramName.startsWith("limit.") ) {
				limits.put(paramName.substring(limitStringLength), getParameter(request, paramName));
			}
		}

		String note = getParameter(request, "note");


		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// else change the null values with null string
		if (ips == null) ips = "";
		if (startLifespan == null) startLifespan = "";
		if (endLifespan == null) endLifespan = "";
		if (note == null) note = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can add serial numbers
				sm.checkPermission(new RegistrationPermission("add"));
			} catch (SecurityException e) {
				this.log(2, "No permission to add serial numbers.");
				throw new MuseInfoBaseException("No permission to add serial numbers.");
			}
		}

		try {
			this.infoBaseManager.addSerialNumber(sn, ips, startLifespan, endLifespan, limits, note, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[addSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method delete a serial number into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void deleteSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException, MuseInfoBaseExceptions{

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}


		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can delete serial numbers
				sm.checkPermission(new RegistrationPermission("delete"));
			} catch (SecurityException e) {
				this.log(2, "No permission to delete serial numbers.");
				throw new MuseInfoBaseException("No permission to delete serial numbers.");
			}
		}

		try {
			this.infoBaseManager.deleteSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[deleteSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method updates an existing serial number record into infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void extendSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");
		String ips = getParameter(request, "ips");
		String startLifespan = getParameter(request, "startLifespan");
		String endLifespan = getParameter(request, "endLifespan");
		String note = getParameter(request, "note");
		String upgradedFromSerial = getParameter(request, "upgradedFromSerial");

		Enumeration params = request.getParameterNames();
		HashMap limits = new HashMap();

		int limitStringLength = "limit.".length();
		while (params.hasMoreElements()) {
			String paramName = (String)params.nextElement();
			if ( paramName.startsWith("limit.") ) {
				limits.put(paramName.substring(limitStringLength), getParameter(request, paramName));
			}
		}


		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// else change the null values with null string
		if (ips == null) ips = "";
		if (startLifespan == null) startLifespan = "";
		if (endLifespan == null) endLifespan = "";
		if (note == null) note = "";
		if (upgradedFromSerial == null) upgradedFromSerial = "";


		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can extend serial numbers
				sm.checkPermission(new RegistrationPermission("extend"));
			} catch (SecurityException e) {
				this.log(2, "No permission to extend serial numbers.");
				throw new MuseInfoBaseException("No permission to extend serial numbers.");
			}
		}

		try {
			this.infoBaseManager.extendSerialNumber(sn, ips, startLifespan, endLifespan, limits, upgradedFromSerial, note, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[extendSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method generate a serial properties document
	 * for the provided serial number.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param serialOutput output stream wher the serial number record to be written
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void generateSerialProperties(RequestParameters request, OutputStream serialOutput) throws MuseInfoBaseException, IOException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can ger Serial.properties
				sm.checkPermission(new RegistrationPermission("getSerialProperties"));
			} catch (SecurityException e) {
				this.log(2, "No permission to get Serial.properties file.");
				throw new MuseInfoBaseException("No permission to get Serial.properties file.");
			}
		}

		Document doc = null;

		try {
			doc = this.infoBaseManager.getSerialNumber(sn);
		} catch(XMLDBException xe) {
			this.log(1, "[generateSerialProperties] Error occured when obtain serial number from InfoBase:" + xe.getMessage());
			throw new MuseInfoBaseException(xe.getMessage());
		}

		ICESerialProperties serialProperties = new ICESerialProperties();
		serialProperties.setSerialNumber(sn);

		Element snrElement = ICEXmlUtil.goToSection("SNR", doc.getDocumentElement());
		if (snrElement == null) {
			this.log(1, "Malformed Serial Number Record ["+sn+"].");
			throw new MuseInfoBaseException("Malformed Serial Number Record ["+sn+"].");
		}

		Element ipsElement = ICEXmlUtil.goToSection("SERIAL_PROPERTIES/REGISTERED_IPS" , snrElement);
		if (ipsElement != null) {

			String ip [] = ICEXmlUtil.getChildrenValues(ipsElement, "IP");
			for (int i=0; i<ip.length; i++) {
				serialProperties.addIP(ip[i]);
			}

		}


		String lifespanStart = (String)ICEXmlUtil.getTagValue(doc, "LIFESPAN_START");

		if (lifespanStart != null && lifespanStart.length() > 0) {
			Date startDate = null;
			try {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				startDate = dateFormat.parse(lifespanStart);
				serialProperties.setStartDate(startDate);
			} catch(ParseException e) {
				throw new MuseInfoBaseException("Invalid start lifespan date:" + e.getMessage());
			}
		}

		String lifespanEnd = (String)ICEXmlUtil.getTagValue(doc, "LIFESPAN_END");


		if (lifespanEnd!= null && lifespanEnd.length() > 0) {
			Date EndDate = null;
			try {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				EndDate = dateFormat.parse(lifespanEnd);
				serialProperties.setEndDate(EndDate);
			} catch(ParseException e) {
				throw new MuseInfoBaseException("Invalid end lifespan date:" + e.getMessage());
			}
		}

		serialProperties.write(serialOutput);

	}




	/**
	 * This method verifies the provided serial number and returns the information
	 * the infobase holds about it.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet verifySerialNumber(RequestParameters request, String userAddress) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can verify serial numbers
				sm.checkPermission(new RegistrationPermission("verify"));
			} catch (SecurityException e) {
				this.log(2, "No permission to verify serial numbers.");
				throw new MuseInfoBaseException("No permission to verify serial numbers.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.verifySerialNumber(sn);

		} catch(Exception e) {
			this.log(4, "[verifySerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method returns partner codes from infobase
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 * @throws IOException  In case of serialization error
	 */
	public InfoBaseXmlResultSet getPartners(RequestParameters request) throws MuseInfoBaseException, IOException {

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to view partner codes.");
				throw new MuseInfoBaseException("No permission to view partner codes.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getPartners();

		} catch(XMLDBException e) {
			this.log(1, "[getSerialNumbers] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method returns a list with expiring serial from InfoBase.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet getExpiringSerials(RequestParameters request) throws MuseInfoBaseException {

		// process parameters
		String partnerID = getParameter(request, "partnerID");

		// if the following field is NULL use empty string
		if (partnerID == null) partnerID = "";


		String nrDaysLastNotification = getParameter(request, "nrDaysLastNotification");
		if (nrDaysLastNotification == null ) nrDaysLastNotification = "";


		// number of days that the serial number has before
		// its expiration date in order to be notify
		String nrDays = getParameter(request, "nrDays");

		// this parameter is required
		if (nrDays == null ) throw new MuseInfoBaseException("[nrDays] parameter is missing.");

		String defaultEmail = getParameter(request, "defaultEmail");
		if(defaultEmail == null) defaultEmail = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to list expiring serial numbers.");
				throw new MuseInfoBaseException("No permission to list expiring serial numbers.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getExpiringSerials(partnerID, nrDays, nrDaysLastNotification, defaultEmail);

		} catch(XMLDBException e) {
			this.log(1, "[getExpiringSerails] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[getExpiringSerails] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method returns news from InfoBase.
	 * The list contains news from a start - end interval and for a given
	 * type.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public InfoBaseXmlResultSet getNews(RequestParameters request, String partnerID) throws MuseInfoBaseException {

		String startDate = getParameter(request, "startDate");
		if (startDate == null) startDate = "";

		String endDate = getParameter(request, "endDate");
		if (endDate == null) endDate = "";

		String type = getParameter(request, "type");
		if (type == null) type = "";

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can view news
				sm.checkPermission(new ViewPermission("view"));
			} catch (SecurityException e) {
				this.log(2, "No permission to view news collection.");
				throw new MuseInfoBaseException("No permission to view news collection.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getNews(startDate, endDate, type, partnerID);

		} catch(XMLDBException e) {
			this.log(1, "[getNews] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[getNews] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}


	/**
	 * This method adds a record into Serial Number Notification History.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *  - sn
	 *  - to
	 *  - from
	 *  - cc
	 *  - bcc
	 *  - subject
	 *  - body
	 *  - type
	 *  - agent
	 *  - partnerID
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void setSerialNotificationHistoryRecord(RequestParameters request) throws MuseInfoBaseException {

		// process parameters

		String sn = getParameter(request, "sn");
		if (sn == null) throw new MuseInfoBaseException("[Serial Number] parameter is missing.");

		String to = getParameter(request, "to");
		if (to == null) to = "";

		String from = getParameter(request, "from");
		if (from == null) from = "";

		String cc = getParameter(request, "cc");
		if (cc == null) cc = "";

		String bcc= getParameter(request, "bcc");
		if (bcc == null) bcc= "";

		String subject = getParameter(request, "subject");
		if (subject == null) subject = "";

		String body = getParameter(request, "body");
		if (body == null) body= "";

		String type = getParameter(request, "type");
		if (type == null) type = "";

		String agent = getParameter(request, "agent");
		if (agent == null) agent= "";

		String partnerID = getParameter(request, "partnerID");
		if (partnerID == null) partnerID = "";

		try {

			this.infoBaseManager.setSerialNotificationHistoryRecord(sn, to, from, cc, bcc, subject, body, type, agent, partnerID);

		} catch(XMLDBException e) {
			this.log(1, "[setSerialNotificationHistoryRecord] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[setSerialNotificationHistoryRecord] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method denies the extension of the provided
	 * serial number.
	 *
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void denyExtensionSerialNumber(RequestParameters request) throws MuseInfoBaseException {

		// process parameters

		String sn = getParameter(request, "sn");
		if (sn == null) throw new MuseInfoBaseException("[Serial Number] parameter is missing.");

		String reason= getParameter(request, "reason");

		try {
			this.infoBaseManager.denyExtensionSerialNumber(sn, reason);
		} catch(XMLDBException e) {
			this.log(1, "[denyExtensionSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		} catch(IOException e) {
			this.log(1, "[denyExtensionSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method enables a serial number from infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void enableSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can enable serial numbers
				sm.checkPermission(new RegistrationPermission("enable"));
			} catch (SecurityException e) {
				this.log(2, "No permission to enable serial numbers.");
				throw new MuseInfoBaseException("No permission to enable serial numbers.");
			}
		}

		try {
			this.infoBaseManager.enableSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[enableSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}


	/**
	 * This method disable a serial number from infobase.
	 *
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @param loggedUserID ID of the logged user.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void disableSerialNumber(RequestParameters request, String loggedUserID) throws MuseInfoBaseException {

		// process parameters
		String sn = getParameter(request, "sn");

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can change status of the serial number
				sm.checkPermission(new RegistrationPermission("enable"));
			} catch (SecurityException e) {
				this.log(2, "No permission to disable serial numbers.");
				throw new MuseInfoBaseException("No permission to disable serial numbers.");
			}
		}

		try {
			this.infoBaseManager.disableSerialNumber(sn, loggedUserID);
		} catch (Exception e) {
			this.log(1, "[diaableSerialNumber] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method add/edit registration information of the user
	 * 
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.
	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 */
	public void addRegistrationInformation(RequestParameters request ) throws MuseInfoBaseException {

		// process parameters
		
		String sn = getParameter(request, "sn");
		
		HashMap registrationInfo = new HashMap();
		
		Enumeration paramNames = request.getParameterNames();

        while (paramNames.hasMoreElements()) {
            String paramName = (String) paramNames.nextElement();
            registrationInfo.put(paramName, request.getParameter(paramName));
        }
        

		// check if required parameter is missing
		if (sn == null) {
			throw new MuseInfoBaseException("The sn parameter is missing.");
		}

		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can verify serial numbers
				sm.checkPermission(new RegistrationPermission("verify"));
			} catch (SecurityException e) {
				this.log(2, "No permission to disable verify numbers.");
				throw new MuseInfoBaseException("No permission to verify serial numbers.");
			}
		}

		try {
			this.infoBaseManager.addRegistrationInformation(sn, registrationInfo);
		} catch (Exception e) {
			this.log(1, "[addRegistrationInformation] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

	}



	/**
	 * This method returns a page of serial numbers from infobase,
	 * optionally filtered by partner code and ICE version.
	 * 
	 * Parameters can be found in RequestParameters:
	 *
	 * @param request RequestParameters object.

	 * @throws MuseInfoBaseException  If any error occurs during processing of the request.
	 * @throws IOException In case of serialization error
	 */
	public InfoBaseXmlResultSet getSerialNumbers(RequestParameters request) throws MuseInfoBaseException, IOException {

		// process parameters
		String start = getParameter(request, "start");
		String perPage = getParameter(request, "perPage");
		String skipTo = getParameter(request, "skipTo");
		String partnerCodeFilter = getParameter(request, "partnerCodeFilter");
		String iceVersionFilter = getParameter(request, "iceVersionFilter");
		if (start == null || start.trim().length() == 0) {
			start = "1";
		} else {
			// check that the value is a number
			try {
				Integer.parseInt(start);
			} catch (NumberFormatException e) {
				throw new MuseInfoBaseException("Invalid value for 'start' parameter:" + start);
			}
		}
		

		if (perPage == null || perPage.trim().length() == 0) {
			perPage = "";
		} else {
			// check that the value is a number
			try {
				Integer.parseInt(perPage);
			} catch (NumberFormatException e) {
				throw new MuseInfoBaseException("Invalid value for 'perPage' parameter:" + perPage);
			}
		}
		
		// check permition
		SecurityManager sm = System.getSecurityManager();

		if (sm != null) {
			try {
				// verify that this caller can list serial numbers
				sm.checkPermission(new RegistrationPermission("list"));
			} catch (SecurityException e) {
				this.log(2, "No permission to list serial numbers.");
				throw new MuseInfoBaseException("No permission to list serial numbers.");
			}
		}

		Document doc = null;
		try {

			doc = this.infoBaseManager.getSerialNumbers(start, perPage, skipTo, partnerCodeFilter, iceVersionFilter);

		} catch(XMLDBException e) {
			this.log(1, "[getSerialNumbers] " + e.getMessage());
			throw new MuseInfoBaseException(e.getMessage());
		}

		InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet(doc);
		return xmlResultSet;

	}



}
