package com.soldetix.ice.util.z3950;

import ORG.oclc.ber.BerConnect;
import ORG.oclc.ber.BerString;
import ORG.oclc.ber.DataDir;
import ORG.oclc.z39.AccessControl;
import ORG.oclc.z39.Diagnostic1;
import ORG.oclc.z39.ESOrder;
import ORG.oclc.z39.ESOrderPrice;
import ORG.oclc.z39.ESOrderPriceInfo;
import ORG.oclc.z39.Z39logging;
import ORG.oclc.z39.Z39session;
import ORG.oclc.z39.client.Z39close;
import ORG.oclc.z39.client.Z39delete;
import ORG.oclc.z39.client.Z39extsvc;
import ORG.oclc.z39.client.Z39init;
import ORG.oclc.z39.client.Z39present;
import ORG.oclc.z39.client.Z39scan;
import ORG.oclc.z39.client.Z39search;
import ORG.oclc.z39.client.Z39sort;
import ORG.oclc.z39.oclcAccessControl1;

import com.soldetix.ice.util.log.ICELog;

import java.io.EOFException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

public class ICEZ3950{
	/*
	 * Initialization Service Facility
	 */
	private String host;
	/**
	 * Set the Z39.50 server host
	 *
	 * @param host name
	 */
	public void setHost(String host){
		this.host=host;
		log(ICELog.DEBUG,"Set the Z39.50 server host to: "+host);
	}

	/**
	 * Get the Z39.50 server host name
	 *
	 * @return the Z39.50 server host name
	 */
	public String getHost(){
		return host;
	}

	private int port;
	/**
	 * Set the Z39.50 server port number
	 *
	 * @param port number
	 */
	public void setPort(int port){
		this.port=port;
		log(ICELog.DEBUG,"Set the Z39.50 server port to: "+port);
	}

	/**
	 * Get the Z39.50 server port number
	 *
	 * @return the Z39.50 server port number
	 */
	public int getPort(){
		return port;
	}

	private int readTimeout;
	/**
	 * Set the read timeout for socket communication
	 *
	 * @param readTimeout read timeout
	 */
	public void setReadTimeout(int readTimeout){
		this.readTimeout=readTimeout;
		log(ICELog.DEBUG,"Set the read timeout to: "+readTimeout);
	}

	/**
	 * Get the read timeout for socket communication
	 *
	 * @return the socket read timeout
	 */
	public int getReadTimeout(){
		return readTimeout;
	}

	private int referenceID;
	/**
	 * Set reference identification code for current segment of service (Z39.50 V3)
	 *
	 * @param referenceID
	 */
	public void setreferenceID(int referenceID){
		this.referenceID=referenceID;
		log(ICELog.DEBUG,"Set reference identifier to: "+referenceID);
	}

	/**
	 * Get reference identification code for current segment of service (Z39.50 V3)
	 *
	 * @return the reference identification code
	 */
	public int getreferenceID(){
		return referenceID;
	}

	private String options;
	/**
	 * Set options supported by generic server
	 *
	 * @param options
	 */
	public void setOptions(String options){
		this.options=options;
		log(ICELog.DEBUG,"Set options to: "+options);
	}

	/**
	 * Get options supported by generic server
	 *
	 * @return the option(s) supported by generic server
	 */
	public String getOptions(){
		return options;
	}

	private int preferredMessageSize;
	/**
	 * Set preferred maximum message size
	 *
	 * @param preferredMessageSize
	 */
	public void setPreferredMessageSize(int preferredMessageSize){
		this.preferredMessageSize=preferredMessageSize;
		log(ICELog.DEBUG,"Set preferred message size to: "+preferredMessageSize);
	}

	/**
	 * Get preferred maximum message size
	 *
	 * @return the preferred maximum size of message
	 */
	public int getPreferredMessageSize(){
		return preferredMessageSize;
	}

	private int exceptionalRecordSize;
	/**
	 * Set preferred maximum record size for exceptional records
	 *
	 * @param exceptionalRecordSize
	 */
	public void setExceptionalRecordSize(int exceptionalRecordSize){
		this.exceptionalRecordSize=exceptionalRecordSize;
		log(ICELog.DEBUG,"Set exceptional record size to: "+exceptionalRecordSize);
	}

	/**
	 * Get preferred maximum record size for exceptional records
	 *
	 * @return the preferred maximum record size for exceptional records
	 */
	public int getExceptionalRecordSize(){
		return exceptionalRecordSize;
	}

	private String userID;
	/**
	 * Set user identifier (version 2)
	 *
	 * @param userID
	 */
	public void setUserID(String userID){
		this.userID=userID;
		log(ICELog.DEBUG,"Set user identifier set to: "+userID);
	}

	/**
	 * Get user identifier (version 2)
	 *
	 * @return the user identifier
	 */
	public String getUserID(){
		return userID;
	}

	private String password;
	/**
	 * Set authentication password (version 2)
	 *
	 * @param password
	 */
	public void setPassword(String password){
		this.password=password;
		log(ICELog.DEBUG,"Set user password set to: ...");
	}

	/**
	 * Get authentication password (version 2)
	 *
	 * @return the authentication password
	 */
	public String getPassword(){
		return password;
	}

	private String newPassword;
	/**
	 * Set new password
	 *
	 * @param newPassword
	 */
	public void setNewPassword(String newPassword){
		this.newPassword=newPassword;
		log(ICELog.DEBUG,"Set user new password to: ...");
	}

	/**
	 * Get new password
	 *
	 * @return the new password
	 */
	public String getNewPassword(){
		return newPassword;
	}

	private ORG.oclc.ber.DataDir userInformationField;
	/**
	 * Set user information field (version 2 and version 3)
	 *
	 * @param userInformationField
	 */
	public void setUserInformationField(ORG.oclc.ber.DataDir userInformationField){
		this.userInformationField=userInformationField;
		log(ICELog.DEBUG,"Set user information field to: ...");
	}

	/**
	 * Get user information field (version 2 and version 3)
	 *
	 * @return the user information field.
	 */
	public ORG.oclc.ber.DataDir getUserInformationField(){
		return userInformationField;
	}

	private boolean reconnect;
	/**
	 * Set reconnect option
	 *
	 * @param reconnect
	 */
	public void setReconnect(boolean reconnect){
		this.reconnect=reconnect;
	}

	/**
	 * Get reconnect option
	 *
	 * @return the reconnect option
	 */
	public boolean getReconnect(){
		return reconnect;
	}

	//
	//  Search Service Facility
	//
	private String databaseNames;
	/**
	 * Set one or more databases to be searched
	 *
	 * @param databaseNames
	 */
	public void setDatabaseNames(String databaseNames){
		this.databaseNames=databaseNames;
		log(ICELog.DEBUG,"Set database names to: "+databaseNames);
	}

	/**
	 * Get one or more databases to be searched
	 *
	 * @return the database(s) to be searched
	 */
	public String getDatabaseNames(){
		return databaseNames;
	}

	private String preferredRecordSyntax;
	/**
	 * Set record syntax type used by the client
	 *
	 * @param preferredRecordSyntax
	 */
	public void setPreferredRecordSyntax(String preferredRecordSyntax){
		this.preferredRecordSyntax=preferredRecordSyntax;
		log(ICELog.DEBUG,"Set preferred record syntax to: "+preferredRecordSyntax);
	}

	/**
	 * Get record syntax type used by the client
	 *
	 * @return the record syntax type used by the client
	 */
	public String getPreferredRecordSyntax(){
		return preferredRecordSyntax;
	}

	private int queryType;
	/**
	 * Set query (search) type.
	 *		Known query types:
	 *		0 (custom), 1 (RPN), 2 (ISO8777), 100 (Z39.58), 101 (ERPN), 102 (Ranked List)
	 *
	 * @param queryType
	 */
	public void setQueryType(int queryType){
		this.queryType=queryType;
		switch(queryType){
			case 0:
				log(ICELog.DEBUG,"Query type set to custom: 0");
				break;
			case 1:
				log(ICELog.DEBUG,"Query type set to RPN: 1");
				break;
			case 2:
				log(ICELog.DEBUG,"Query type set to ISO8777: 2");
				break;
			case 100:
				log(ICELog.DEBUG,"Query type set to Z39.58: 100");
				break;
			case 101:
				log(ICELog.DEBUG,"Query type set to ERPN: 101");
				break;
			case 102:
				log(ICELog.DEBUG,"Query type set to Ranked List: 102");
				break;
			default:
				log(ICELog.WARNING,"Query type set to an unknown value: "+queryType);
		}
	}

	/**
	 * Get query (search) type.
	 *
	 * @return the query type
	 */
	public int getQueryType(){
		return queryType;
	}

	private int smallSetUpperBound;
	/**
	 * Set the first argument used for small set upper bound
	 *
	 * @param smallSetUpperBound
	 */
	public void SetSmallSetUpperBound(int smallSetUpperBound){
		this.smallSetUpperBound=smallSetUpperBound;
		log(ICELog.DEBUG,"Small set upper bound set to: "+smallSetUpperBound);
	}

	/**
	 * Get the first argument used for small set upper bound
	 *
	 * @return the first argument used for small set upper bound
	 */
	public int getSmallSetUpperBound(){
		return smallSetUpperBound;
	}

	private int largeSetLowerBound;
	/**
	 * Set the second argument for the large set lower bound
	 *
	 * @param largeSetLowerBound
	 */
	public void setLargeSetLowerBound(int largeSetLowerBound){
		this.largeSetLowerBound=largeSetLowerBound;
		log(ICELog.DEBUG,"Large set lower bound set to: "+largeSetLowerBound);
	}

	/**
	 * Get the second argument for the large set lower bound
	 *
	 * @return the second argument for the large set lower bound
	 */
	public int getLargeSetLowerBound(){
		return largeSetLowerBound;
	}

	private int mediumSetPresentNumber;
	/**
	 * Set the third argument, the medium set present number
	 *
	 * @param mediumSetPresentNumber
	 */
	public void setMediumSetPresentNumber(int mediumSetPresentNumber){
		this.mediumSetPresentNumber=mediumSetPresentNumber;
		log(ICELog.DEBUG,"Medium set present number set to: "+mediumSetPresentNumber);
	}

	/**
	 * Get the third argument, the medium set present number
	 *
	 * @return the medium set present number
	 */
	public int getMediumSetPresentNumber(){
		return mediumSetPresentNumber;
	}

	private int replaceIndicator;
	/**
	 * Set whether it is permissible to replace any pre-existing result set with the same name
	 *
	 * @param replaceIndicator
	 */
	public void setReplaceIndicator(boolean replaceIndicator){
		// Stored as 1 or 0 because the search request takes the indicator as an int.
		if(replaceIndicator){
			this.replaceIndicator=1;
			log(ICELog.DEBUG,"Set replace indicator flag to: on");
		}else{
			this.replaceIndicator=0;
			log(ICELog.DEBUG,"Set replace indicator flag to: off");
		}
	}

	/**
	 * Get whether it is permissible to replace any pre-existing result set with the same name
	 *
	 * @return the replace indicator flag
	 */
	public int getReplaceIndicator(){
		return replaceIndicator;
	}

	private String smallSetElementSetNames;
	/**
	 * Set the record details desired for small set
	 *
	 * @param smallSetElementSetNames
	 */
	public void setSmallSetElementSetNames(String smallSetElementSetNames){
		this.smallSetElementSetNames=smallSetElementSetNames;
		// The name must not be null, since equals is called on it before logging.
		if(smallSetElementSetNames.equals("F"))
			log(ICELog.DEBUG,"Small set element set names set to: F (full records)");
		else if(smallSetElementSetNames.equals("B"))
			log(ICELog.DEBUG,"Small set element set names set to: B (brief records)");
		else
			log(ICELog.DEBUG,"Small set element set names set to: "+smallSetElementSetNames);
	}

	/**
	 * Get the record details desired for small set
	 *
	 * @return the record details desired for small set
	 */
	public String getSmallSetElementSetNames(){
		return smallSetElementSetNames;
	}

	private String mediumSetElementSetNames;
	/**
	 * Set the record details desired for medium set
	 *
	 * @param mediumSetElementSetNames
	 */
	public void setMediumSetElementSetNames(String mediumSetElementSetNames){
		this.mediumSetElementSetNames=mediumSetElementSetNames;
		if(mediumSetElementSetNames.equals("F"))
			log(ICELog.DEBUG,"Medium set element set names set to: F (full records)");
		else if(mediumSetElementSetNames.equals("B"))
			log(ICELog.DEBUG,"Medium set element set names set to: B (brief records)");
		else
			log(ICELog.DEBUG,"Medium set element set names set to: "+mediumSetElementSetNames);
	}

	/**
	 * Get the record details desired for medium set
	 *
	 * @return the record details desired for medium set
	 */
	public String getMediumSetElementSetNames(){
		return mediumSetElementSetNames;
	}

	//
	// Present
	//
	private String elementSetNames;
	/**
	 * Set the record details desired
	 *
	 * @param elementSetNames
	 */
	public void setElementSetNames(String elementSetNames){
		this.elementSetNames=elementSetNames;
		if(elementSetNames.equals("F"))
			log(ICELog.DEBUG,"Element set names set to: F (full records)");
		else if(elementSetNames.equals("B"))
			log(ICELog.DEBUG,"Element set names set to: B (brief records)");
		else
			log(ICELog.DEBUG,"Element set names set to: "+elementSetNames);
	}

	/**
	 * Get the record details desired
	 *
	 * @return the record details desired
	 */
	public String getElementSetNames(){
		return elementSetNames;
	}

	//
	// Sort
	//
	private boolean useSortAttributes;
	/**
	 * Set use sort attributes (version 3)
	 *
	 * @param useSortAttributes
	 */
	public void setUseSortAttributes(boolean useSortAttributes){
		this.useSortAttributes=useSortAttributes;
		log(ICELog.DEBUG,"Use sort attributes set to: "+useSortAttributes);
	}

	/**
	 * Get use sort attributes (version 3)
	 *
	 * @return the use sort attributes
	 */
	public boolean getUseSortAttributes(){
		return useSortAttributes;
	}

	private Z39session client;
	private BerConnect connection;
	private DataDir oclc7 = null;
	private String rankQuery = null;
	private String rankOID = null;
	private String additionalOID = null;
	private byte[] gservResource; //gserv resource info
	private int gservLength = 0; //gserv length info

	private ICELog log;
	/**
	 * ICEZ3950 constructor. Create a connection to a z39.50 server.
	 *
	 */
	public ICEZ3950(){
		this.host = "tikal.dev.oclc.org";
		this.port = 210;
		this.readTimeout = 0;
		this.referenceID = 0;
		this.options = null;
		this.preferredMessageSize = 16000;
		// 100*1024*1024 = 104,857,600 bytes.
		this.exceptionalRecordSize = 100*1024*1024;
		this.userID = null;
		this.password = null;
		this.newPassword = null;
		this.userInformationField = null;
		this.reconnect = false;
		this.databaseNames = null;
		this.preferredRecordSyntax = "1.2.840.10003.5.1000.17.1"; //ber
		this.queryType = 101;
		this.smallSetUpperBound = 0; // never fetch small result set!
		this.largeSetLowerBound = 1;
		this.mediumSetPresentNumber = 0;
		this.replaceIndicator = 1;
		this.smallSetElementSetNames = "F";
		this.mediumSetElementSetNames = "F";
		this.elementSetNames = "F";
		this.useSortAttributes = false;
		client = new Z39session();
	}

	public ICEZ3950(ICELog log){
		this.host = "tikal.dev.oclc.org";
		this.port = 210;
		this.readTimeout = 0;
		this.referenceID = 0;
		this.options = null;
		this.preferredMessageSize = 16000;
		this.exceptionalRecordSize = 100*1024*1024;
		this.userID = null;
		this.password = null;
		this.newPassword = null;
		this.userInformationField = null;
		this.reconnect = false;
		this.databaseNames = null;
		this.preferredRecordSyntax = "1.2.840.10003.5.1000.17.1"; //ber
		this.queryType = 101;
		this.smallSetUpperBound = 0; // never fetch small result set!
		this.largeSetLowerBound = 1;
		this.mediumSetPresentNumber = 0;
		this.replaceIndicator = 1;
		this.smallSetElementSetNames = "F";
		this.mediumSetElementSetNames = "F";
		this.elementSetNames = "F";
		this.useSortAttributes = false;
		client = new Z39session();
		this.log = log;
	}

	/**
	 * The defaults are applied first and then the host, port, user id and password arguments
	 * replace them.
	 */
	public ICEZ3950(String host, int port, String userID, String password, ICELog log){
		this.host = "tikal.dev.oclc.org";
		this.port = 210;
		this.readTimeout = 0;
		this.referenceID = 0;
		this.options = null;
		this.preferredMessageSize = 16000;
		this.exceptionalRecordSize = 100*1024*1024;
		this.newPassword = null;
		this.userInformationField = null;
		this.reconnect = false;
		this.databaseNames = null;
		this.preferredRecordSyntax = "1.2.840.10003.5.1000.17.1"; //ber
		this.queryType = 101;
		this.smallSetUpperBound = 0; // never fetch small result set!
		this.largeSetLowerBound = 1;
		this.mediumSetPresentNumber = 0;
		this.replaceIndicator = 1;
		this.smallSetElementSetNames = "F";
		this.mediumSetElementSetNames = "F";
		this.elementSetNames = "F";
		this.useSortAttributes = false;
		client = new Z39session();

		this.host = host;
		this.port = port;
		this.userID = userID;
		this.password = password;
		this.log = log;
	}

	/**
	 * Delegating to the base constructor ensures client exists before its encoding is set.
	 */
	public ICEZ3950(String encoding){
		this();
		client.encoding = encoding;
	}
	public ICEZ3950(ICELog log,String encoding){
		this(log);
		client.encoding = encoding;
	}
	public ICEZ3950(String host, int port, String userID, String password, ICELog log,String encoding){
		this(host,  port,  userID,  password,  log);
		client.encoding = encoding;
	}


	/**
	 * Connect to a z39.50 server.
	 *
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950ConnectException is throws on error conditions.
	 */
	public void connect() throws ICEZ3950ConnectException{
		client.autho = this.userID;
		client.password = this.password;
		client.newPassword = this.newPassword;
		client.userInfo = this.userInformationField;
		client.reconnect = this.reconnect;
		client.refId = this.referenceID;

		client.initClient(this.host, this.port, this.readTimeout);

		// When initClient already holds a connection it is reused, so a new socket is opened only
		// when none exists. A new one retries up to 4 times.
		if(client.connection == null){
			try{
				connection = new BerConnect(client.host,client.port,client.readTimeout);
				connection.setRetryCount(4);
			}catch(EOFException e){
				// Only an end-of-stream failure resets the whole session. Unknown-host and other
				// failures drop just this wrapper's connection.
				client.reset();
				connection = null;
				throw new ICEZ3950ConnectException(e.getMessage());
			}catch(UnknownHostException e){
				connection = null;
				throw new ICEZ3950ConnectException("Unknown host:"+e.getMessage());
			}catch(Exception e){
				connection = null;
				throw new ICEZ3950ConnectException(e.getMessage());
			}
		}else
			connection = (BerConnect)client.connection;

		if(connection == null){
			log(ICELog.DEBUG,"Cannot establish connection to Z39.50 server "+this.host+" on port "+this.port);
			throw new ICEZ3950ConnectException("Cannot establish connection to Z39.50 server "+this.host+" on port "+this.port);
		}
		client.connection = connection;
		log(ICELog.DEBUG,"Connected to Z39.50 server "+this.host+" on port "+this.port);
	}

	/**
	 * Initialize Z39.50 Operation.
	 *
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950InitException is throws on error conditions.
	 */
	public void init() throws ICEZ3950InitException{
		log(ICELog.DEBUG,"Start Init operation.");

		if(client == null)
			throw new ICEZ3950InitException("User's Z39.50 session is not initialized.");
		// On reconnect an extra OID is sent, and a session id is built from the current time in
		// milliseconds, e.g. "ICEZ3950-1700000000000". Two sessions started in the same
		// millisecond get the same id.
		if(reconnect){
			additionalOID = "1.2.840.10003.10.1000.17.3";
			client.sessionId = "ICEZ3950-"+String.valueOf(System.currentTimeMillis());
		}

		log(ICELog.DEBUG,"Create Init request.");
		BerString request = client.init.Request(
							referenceID,
							options,
							preferredMessageSize,
							exceptionalRecordSize,
							userID,
							password,
							newPassword,
							userInformationField,
							reconnect,
							gservLength,
							gservLength);
		if(request == null){
			log(ICELog.ERROR,"Failed to create Init request.");
			throw new ICEZ3950InitException("Failed to create Init request.");
		}

		//Fill the additional header information.
		if(gservResource != null){
			// Every request is encoded with gservLength bytes reserved at its front, passed twice
			// to Request. This copy writes gservResource over those bytes, so gservResource must
			// hold at least gservLength bytes or arraycopy throws. While gservResource is null the
			// reserved area is left as encoded.
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}
		log(ICELog.DEBUG,"Sending Init request and waiting for Init response.");
		try{
			client.init.Response(connection.doRequest(request,
								client.host,
								client.port));
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Init failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950InitException(e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Init failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950InitException(e.getMessage());
		}

		// Init counts as accepted only when result is nonzero and failureCode is zero. A nonzero
		// result that carries a failure code is still treated as a failure.
		if(client.init.result!=0 && client.init.failureCode==0){
			log(ICELog.DEBUG,"Init succeeded.");
			if(client.init.DBList!=null && client.init.DBList.length>0){
				// Only when the caller has not named databases is the first one from the Init
				// response used. An explicit setDatabaseNames value always wins.
				if(databaseNames == null){
					databaseNames = client.init.DBList[0];
					log(ICELog.DEBUG,"Search the following databases: "+databaseNames);
				}
			}else
				log(ICELog.WARNING,"Access to all databases might be restricted.");
			// Library logging is raised to level 2 only when the session has a logger. close()
			// sets it back to 0.
			if(client.logger != null)
				Z39logging.setLevel(2);
			log(ICELog.DEBUG,"Init operation finished: "+client.init.toString());
		}else{
			String failureMsg = client.init.getFailureMsg();
			// An empty failure message means the code maps to no known reason. In that case only
			// the numeric code is reported.
			if(failureMsg.equals("")){
				log(ICELog.ERROR,"Init failed. Unknown reason code: '"+client.init.failureCode+"'");
				throw new ICEZ3950InitException("Init failed. Unknown reason code",client.init.failureCode);
			}else{
				log(ICELog.ERROR,"Init failed: '"+failureMsg+"'");
				throw new ICEZ3950InitException("Init failed: "+failureMsg,client.init.failureCode);
			}
		}
	}

	/**
	 * Return the DBs list that matched the results set created by the GenericServer.
	 *
	 * @return the number of DBs that matched the result set.
	 */
	public int getInitDBNumber(){
		// Valid only after an Init response that carried a database list. A null list throws here.
		return client.init.DBList.length;
	}

	/**
	 * Return the DBs list that matched the results set created by the GenericServer.
	 *
	 * @return the DB names that matched the result set.
	 */
	public String[] getInitDBList(){
		return client.init.DBList;
	}

	/**
	 * Return the DB list that should be displayed for the user.
	 *
	 * @return the DBs names that should be displayed to the user
	 */
	public String[] getInitDisplayDBList(){
		return client.init.DisplayDBList;
	}

	/**
	 * Returns the options supported byt the generic server.
	 *
	 * @return the options
	 */
	public String getInitOptions(){
		return client.init.options;
	}

	/**
	 * Returns whether the Init was successful
	 *
	 * @return the result successful(true) or unsuccessful(false)
	 */
	public short getInitResult(){
		return client.init.result;
	}

	/**
	 * Returns the message to be used by the GenericServer operator.
	 *
	 * @return the message send by administrator
	 */
	public String getInitMessageOfTheDay(){
		return client.init.MessageOfTheDay;
	}

	/**
	 * Returns the failure code.
	 *
	 * @return the failure code
	 */
	public short getInitFailureCode(){
		return client.init.failureCode;
	}

	/**
	 * Returns the failure message in case the Init failed.
	 *
	 * @return the failure message
	 */
	public String getInitFailureMsg(){
		return client.init.getFailureMsg();
	}

	/**
	 * This method returns the Z39Init object where the information about User
	 * Init request and Init response is stored.
	 *
	 * @return the Z39Init object.
	 */
	public Z39init getZ39Init(){
		return client.init;
	}

	/*
	 * Re-init network
	 */
	private boolean reInit(){
		log(ICELog.DEBUG,"Start Re-Init operation.");

		if(client == null){
			return false;
		}else if(!client.isConnected()){
			try{
				log(ICELog.DEBUG,"Attempt Re-Init the connection to Z39.50 server.");
				client.init.reInit();
				if(client.connection == null){
					client.reset();
					connection = null;
					log(ICELog.ERROR,"Cannot Re-Init the connection to Z39.50 server.");
					return false;
				}
			}catch(Exception e){
				client.reset();
				connection = null;
				log(ICELog.ERROR,"Cannot re-connect: "+e.getMessage());
				return false;
			}catch(Diagnostic1 e){
				client.reset();
				connection = null;
				log(ICELog.ERROR,"Cannot re-connect: "+e.getMessage());
				return false;
			}
			// Adopt the connection that reInit placed on the session so later doRequest calls use
			// the new socket.
			connection = (BerConnect)client.connection;
		}
		log(ICELog.DEBUG,"Re-connected to Z39.50 server.");
		return true;
	}

	/**
	 * Execute a search operation and create a result set.
	 *
	 * @param query query string
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950SearchException is throws on error conditions.
	 */
	public void search(String query) throws ICEZ3950SearchException{
		search(query,"Default");
	}

	/**
	 * Execute a search operation and create a named result set.
	 *
	 * @param query query string
	 * @param resultSetName name of created result set
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950SearchException is throws on error conditions.
	 */
	public void search(String query,String resultSetName) throws ICEZ3950SearchException{
		log(ICELog.DEBUG,"Start Search operation.");
		if(client == null){
			throw new ICEZ3950SearchException("User's Z39.50 session is not initialized.");
		}else if(!client.isConnected()){
			log(ICELog.DEBUG,"Not connected. Re-Init connection.");
			if(!reInit())
				throw new ICEZ3950SearchException("Connection to z39.50 server lost.");
		}
		// A null query sends nothing. The final log then shows whatever the previous search left
		// in client.search.
		if(query != null){
			log(ICELog.DEBUG,"Serch for: "+query);
			log(ICELog.DEBUG,"Create Search request.");
			BerString request = client.search.Request(
								referenceID,
								smallSetUpperBound,
								largeSetLowerBound,
								mediumSetPresentNumber,
								replaceIndicator,
								resultSetName,
								databaseNames,
								smallSetElementSetNames,
								mediumSetElementSetNames,
								preferredRecordSyntax,
								query,
								queryType,
								additionalOID,
								null,
								oclc7,
								"1.2.840.10003.10.1000.17.7",
								rankQuery,
								rankOID,
								gservLength,
								gservLength);
			if(request == null){
				log(ICELog.ERROR,"Malformed query.");
				throw new ICEZ3950SearchException("Malformed query.");
			}

			//Fill the header information.
			if(gservResource != null){
				System.arraycopy(gservResource,0,request.record(),0,gservLength);
			}

			log(ICELog.DEBUG,"Sending Search request and waiting for Search response.");
			try{
				client.search.Response(connection.doRequest(request,client.host,client.port));
			}catch(AccessControl e){
				log(ICELog.DEBUG,"Access control received on Search: "+e.getMessage());
				try{
					accessControl(e);
				}catch(ICEZ3950AccessControlException ie){
					throw new ICEZ3950SearchException(ie.getMessage());
				}
			}catch(EOFException e){
				client.reset();
				connection = null;
				log(ICELog.DEBUG,"Search failed. Exception found from server: "+e.getMessage());
				throw new ICEZ3950SearchException("Search failed. Exception found from server: "+e.getMessage());
			}catch(Exception e){
				connection = null;
				client.reset();
				log(ICELog.DEBUG,"Search failed. Exception found from server: "+e.getMessage());
				throw new ICEZ3950SearchException("Search failed. Exception found from server: "+e.getMessage());
			}

			// A nonzero searchStatus means success. Zero means failure, and errorCode and errorMsg
			// describe it.
			if(client.search.searchStatus!=0){
				log(ICELog.DEBUG,"Search succeded."+client.search.resultCount+" records found.");
			}else{
				String msg = ICEZ3950Diagnostics.get(client.search.errorCode);
				String serverMsg = client.search.errorMsg;
				// Merge the local diagnostic text with the server's text without repeating it.
				// With local "Unsupported attribute" and server "unsupported attribute type", the
				// server text contains the local one, so the server text alone is used. If neither
				// contains the other, the result is "local:server.".
				if(serverMsg!=null && serverMsg.trim().length()>0){
					if(msg.toLowerCase().indexOf(serverMsg.toLowerCase())==-1)
						if(serverMsg.toLowerCase().indexOf(msg.toLowerCase())==-1)
							msg = msg + ":" + serverMsg + ".";
						else
							msg = serverMsg;
					else
						msg = msg + ".";
				}
				log(ICELog.ERROR,"Search failed. errorCode = "+client.search.errorCode+", message = "+msg);
				// resultSetStatus 1 or 2 means a partial result set exists. That case is only
				// logged, and the caller can still present from it.
				if(client.search.resultSetStatus!=1 && client.search.resultSetStatus!=2)
					throw new ICEZ3950SearchException("Search failed: "+msg,client.search.errorCode);
				else
					log(ICELog.NOTICE,"Partial result set created. "+client.search.resultCount+" records found.");
			}
		}

		log(ICELog.DEBUG,"Search operation finished: "+client.search.toString());
	}

	/**
	 * Get number of records matching query.
	 *
	 * @return the result count
	 */
	public int getSearchResultCount(){
		return client.search.resultCount;
	}

	/**
	 * Get status from search.
	 *
	 * @return the status
	 */
	public int getSearchStatus(){
		return client.search.searchStatus;
	}

	/**
	 * Get result set status from search.
	 *
	 * @return the result set status
	 */
	public int getResultSetStatus(){
		return client.search.resultSetStatus;
	}

	/**
	 * Get retrieved elements.
	 *
	 * @return the retrieved elements
	 */
	public Z39present getSearchPresent(){
		return client.search.Present;
	}

	/**
	 * This method returns the Z39Search object where the information about User
	 * Search request and Search response is stored.
	 *
	 * @return the Z39Search object.
	 */
	public Z39search getZ39Search(){
		return client.search;
	}

  /**
   * This method is using during a search query. This create the necessary elements for access.
   *
   * @param access the object that contains objects to resolve the access problem.
   * @exception com.soldetix.ice.util.z3950.ICEZ3950AccessControlException is throws on error conditions.
   */
	private void accessControl(AccessControl access) throws ICEZ3950AccessControlException{
		log(ICELog.DEBUG,"Start Access Control operation.");
		if(client == null)
			throw new ICEZ3950AccessControlException("User's Z39.50 session is not initialized.");
		if(!client.isConnected()){
			log(ICELog.DEBUG,"Client not connected.");
			if(!reInit())
				throw new ICEZ3950AccessControlException("Connection to z39.50 server lost.");
		}
		if(access.type()==1){
			oclcAccessControl1 oac=(oclcAccessControl1)access.additionalInfo();
			// Every resource the server asks for is answered with the same userID and password set
			// on this object.
			for(int j=0;j<oac.resourceName.length;j++)
				oac.addResource(oac.resourceName[j],userID,password);
			BerString request = client.accessControl.Response(0,
									access,
									gservLength,
									gservLength);
			if(request == null){
				log(ICELog.ERROR,"Could not create AccessControl response.");
				throw new ICEZ3950AccessControlException("Could not create AccessControl response.");
			}
			if(gservResource != null){
				System.arraycopy(gservResource,0,request.record(),0,gservLength);
			}

			try{
				client.accessControl.Response(connection.doRequest(request,client.host,client.port));
			}catch(AccessControl e){
				log(ICELog.DEBUG,"AccessControl received on command: "+e.getMessage());
				// A further challenge in reply to this response is handled recursively, once per
				// challenge the server sends.
				accessControl(e);
			}catch(EOFException e){
				client.reset();
				connection = null;
				log(ICELog.ERROR,"AccessControl failed. Exception found from server: "+e.getMessage());
				throw new ICEZ3950AccessControlException("AccessControl failed. Exception found from server: "+e.getMessage());
			}catch(Exception e){
				// Unlike the EOF case, a general failure here drops the connection but leaves the
				// session state as it is.
				connection = null;
				log(ICELog.ERROR,"AccessControl failed. Exception found from server: "+e.getMessage());
				throw new ICEZ3950AccessControlException("AccessControl failed. Exception found from server: "+e.getMessage());
			}
		}

		log(ICELog.DEBUG,"Access Control operation finished: "+client.accessControl.toString());
	}

	/**
	 * Retrieve elements from the result set.
	 *
	 * @param whichRecord first record to present
	 * @param nRecords number of records to present
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950PresentException is throws on error conditions.
	 */
	public void present(int whichRecord, int nRecords) throws ICEZ3950PresentException{
		present(whichRecord,nRecords,"Default");
	}

	/**
	 * No connection check is made here. The request goes over whatever connection is current.
	 */
	public void present(int whichRecord, int nRecords,String resultSetName) throws ICEZ3950PresentException{
		log(ICELog.DEBUG,"Start Present operation.");

		if(client == null)
			throw new ICEZ3950PresentException("User's Z39.50 session is not initialized.");

		log(ICELog.DEBUG,"Create Present request.");
		BerString request = client.present.Request(
							referenceID,
							resultSetName,
							whichRecord,
							nRecords,
							elementSetNames,
							preferredRecordSyntax,
							gservLength,
							gservLength);
		if(request == null){
			log(ICELog.ERROR,"Failed to create Present request.");
			throw new ICEZ3950PresentException("Failed to create Present request.");
		}

		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}
		log(ICELog.DEBUG,"Sending Present request and waiting for Present response.");
		try{
			client.present.Response(connection.doRequest(request,client.host,client.port));
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Present failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950PresentException("Present failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Present failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950PresentException("Present failed. Exception found from server: "+e.getMessage());
		}

		log(ICELog.DEBUG,client.present.numberOfRecordsReturned+" records retrieved.");
		// Status 0 is full success and 1 to 3 are partial. Only 5 throws; any other value is
		// accepted without a log line.
		switch(client.present.presentStatus){
			case 0:
				log(ICELog.DEBUG,"Present succeeded.");
				break;
			case 1:
			case 2:
			case 3:
				log(ICELog.DEBUG,"Partial results returned.");
				break;
			case 5:
				log(ICELog.ERROR,"Present failed.");
				throw new ICEZ3950PresentException("Present failed."+client.present.errorMsg,client.present.errorCode,client.present.presentStatus);
			default:
		}
	}

	/**
	 * Returns how many records are returned from the Present operation.
	 *
	 * @param present the present object
	 * @return the number of records
	 */
	public int getPresentNumberOfRecordsReturned(Z39present present){
		return present.numberOfRecordsReturned;
	}

	/**
	 * Returns how many records are returned from the Present operation.
	 *
	 * @return the number of records
	 */
	public int getPresentNumberOfRecordsReturned(){
		return client.present.numberOfRecordsReturned;
	}

	/**
	 * Returns a vector containing the records retrieved in the Present operation.
	 *
	 * @param present the Present object
	 * @return the records
	 */
	public Vector getPresentData(Z39present present){
		present.decodeRecords();
		return present.presentData;
	}

	/**
	 * Returns a vector containing the records retrieved in the Present operation.
	 *
	 * @return the records
	 */
	public Vector getPresentData(){
		client.present.decodeRecords();
		return client.present.presentData;
	}

	/**
	 * Returns the record syntax for the present operation.
	 *
	 * @param index the index of the record
	 * @return the record syntax
	 */
	public String getPresentRecordSyntax(int index){
		// Only the upper bound is checked. A negative index reaches the array and throws.
		if(index >= client.present.numberOfRecordsReturned)
			return null;
		else if(client.present.recordSyntax[index] != null)
			return client.present.recordSyntax[index];
		else
			return client.present.preferredRecordSyntax;
	}

	/**
	 * Returns the record syntax for the present operation.
	 *
	 * @param index the index record
	 * @param present the Present object
	 * @return the record syntax
	 */
	public String getPresentRecordSyntax(int index, Z39present present){
		// Same rule as above for a caller-held Z39present. The server's per-record syntax wins
		// over the preferred one.
		if(index >= present.numberOfRecordsReturned)
			return null;
		else if(present.recordSyntax[index] != null)
			return present.recordSyntax[index];
		else
			return present.preferredRecordSyntax;
	}


	/**
	 * Null past the returned count. Otherwise the database the record came from, per index.
	 */
	public String getPresentRecordDatabase(int index){
		if(index >= client.present.numberOfRecordsReturned){
			return null;
		}else{
			return client.present.dbnames[index];
		}
	}

	public String getPresentRecordDatabase(int index, Z39present present){
		if(index >= present.numberOfRecordsReturned){
			return null;
		}else{
			return present.dbnames[index];
		}
	}

	/**
	 * Return a record from a given position.
	 *
	 * @param position position from where to fetch the records
	 * @return the record
	 */
	public Object getPresentRecord(int position){
		// Null past the returned count. Records are returned as decoded by the library, without a
		// copy here.
		if(position >= client.present.numberOfRecordsReturned){
			return null;
		}else{
			return client.present.records[position];
		}
	}

	/**
	 * Return a record from a given position.
	 *
	 * @param position position from where to fetch the records
	 * @param present the Present object
	 * @return the record
	 */
	public Object getPresentRecord(int position, Z39present present){
		if(position >= present.numberOfRecordsReturned){
			return null;
		}else{
			return present.records[position];
		}
	}

	/**
	 * Returns the information about the Present request and response
	 *
	 * @return the Z39Present
	 */
	public Z39present getZ39Present(){
		return client.present;
	}

	//
	//  Result Set Delete Service Facility
	//
	/**
	 * Delete a result set.
	 *
	 * @param resultSet result set name to delete
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950DeleteException is throws on error conditions.
	 */
	public void delete(String resultSet) throws ICEZ3950DeleteException{
		String[] resultSetList = new String[1];
		resultSetList[0] = resultSet;
		delete(resultSetList);
	}

  /**
   * Delete a group of result sets.
   *
   * @param resultSetList result set names to delete
   * @exception com.soldetix.ice.util.z3950.ICEZ3950DeleteException is throws on error conditions.
   */
	public void delete(String[] resultSetList) throws ICEZ3950DeleteException{
		log(ICELog.DEBUG,"Start Delete operation.");
		if(client == null)
			throw new ICEZ3950DeleteException("User's Z39.50 session is not initialized.");
		log(ICELog.DEBUG,"Create Delete request.");
		// The 0 passed here selects deleting the listed result sets. The no-argument overload
		// passes 1 with no list.
		BerString request = client.delete.Request(referenceID,0,resultSetList);

		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}

		log(ICELog.DEBUG,"Sending Delete request and waiting for Delete response.");
		try{
			client.delete.Response(connection.doRequest(request,client.host,client.port));
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Delete failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950DeleteException("Delete failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Delete failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950DeleteException("Delete failed. Exception found from server: "+e.getMessage());
		}

		log(ICELog.DEBUG,"Delete operation finished: "+client.delete.toString());
	}

	/**
	 * Deletes without naming result sets. Unlike the list form, it also requires an open
	 * connection.
	 */
	public void delete() throws ICEZ3950DeleteException{
		log(ICELog.DEBUG,"Start Delete operation.");
		if(client == null || client.connection == null)
			throw new ICEZ3950DeleteException("User's Z39.50 session is not initialized.");
		log(ICELog.DEBUG,"Create Delete request.");
		// The 1 passed here with a null list selects delete-all, as opposed to the 0 used with a
		// named list.
		BerString request = client.delete.Request(referenceID,1,null);

		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}

		log(ICELog.DEBUG,"Sending Delete request and waiting for Delete response.");
		try{
			client.delete.Response(connection.doRequest(request,client.host,client.port));
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Delete failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950DeleteException("Delete failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Delete failed. Exception found from server: "+e);
			throw new ICEZ3950DeleteException("Delete failed. Exception found from server: "+e.getMessage());
		}

		log(ICELog.DEBUG,"Delete operation finished: "+client.delete.toString());
	}

	/**
	 * This method returns the Z39Delete object where the information about User
	 * Delete request and Delete response is stored.
	 *
	 * @return the Z39Delete object.
	 */
	public Z39delete getZ39Delete(){
		return client.delete;
	}

	//
	// Sort Service Facility
	//

  /**
   * Sort specified result by specified keys to specified result. Eventually over the same result set used for search operation.
   *
   * @param sortKeys list of sort keys
   * @param sortOrder 0=ascending 1=descending
   * @exception com.soldetix.ice.util.z3950.ICEZ3950SortException is throws on error conditions.
   */
	public void sort(String[] sortKeys, int[] sortOrder) throws ICEZ3950SortException{
		sort(sortKeys,sortOrder,"Default","Default");
	}

  /**
   * Sort specified result by specified keys to a newly created result set.
   *
   * @param sortKeys list of sort keys
   * @param sortOrder 0=ascending 1=descending
   * @param newResultSetName name of newly created result set
   * @exception com.soldetix.ice.util.z3950.ICEZ3950SortException is throws on error conditions.
   */
	public void sort(String[] sortKeys, int[] sortOrder,String newResultSetName) throws ICEZ3950SortException{
		sort(sortKeys,sortOrder,"Default",newResultSetName);
	}

  /**
   * Sort specified result by specified keys to a newly created result set.
   *
   * @param sortKeys list of sort keys
   * @param sortOrder 0=ascending 1=descending
   * @param newResultSetName name of newly created result set
   * @param resultSetName name of result set to sort
   * @exception com.soldetix.ice.util.z3950.ICEZ3950SortException is throws on error conditions.
   */
	public void sort(String[] sortKeys, int[] sortOrder,String newResultSetName,String resultSetName) throws ICEZ3950SortException{
		log(ICELog.DEBUG,"Start Sort operation.");
		// Sort requires an open connection and does not attempt reInit, unlike search and scan.
		if(client == null || client.connection == null)
			throw new ICEZ3950SortException("User's Z39.50 session is not initialized.");
		log(ICELog.DEBUG,"Create Sort request.");
		BerString request = client.sort.Request(
							referenceID,
							resultSetName,
							newResultSetName,
							sortKeys,
							sortOrder,
							useSortAttributes);
		if(request == null){
			log(ICELog.ERROR,"Failed to create Sort request.");
			throw new ICEZ3950SortException("Failed to create Sort request.");
		}

		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}

		log(ICELog.DEBUG,"Sending Sort request and waiting for Sort response.");
		try{
			client.sort.Response(connection.doRequest(request,client.host,client.port));
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Sort failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950SortException("Sort failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.ERROR,"Sort failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950SortException("Sort failed. Exception found from server: "+e.getMessage());
		}

		// The sort response is judged only by errorCode. The sortStatus is passed along in the
		// exception for the caller.
		if(client.sort.errorCode != 0){
			log(ICELog.ERROR,"Sort failed. Code ="+client.sort.errorCode+" Msg = "+client.sort.errorMsg);
			throw new ICEZ3950SortException("Sort Failed. Msg = "+client.sort.errorMsg,client.sort.errorCode,client.sort.sortStatus);
		}

		log(ICELog.DEBUG,"Sort operation finished: "+client.sort.toString());
	}

	/**
	 *
	 * This method returns the Z39Sort object where the information about User
	 * Sort request and Sort response is stored.
	 *
	 * @return the Z39Sort object.
	 */
	public Z39sort getZ39Sort(){
		return client.sort;
	}


	//
	// Scan Service Facility
	//

  /**
   * Scan the index, return all matching indexes.
   *
   * @param numberOfTermsRequested number of terms desired
   * @param preferredPosition preferred position in result
   * @param stepSize where in the result set which term is returned
   * @param resultsAttributes term attributes used in result set, may be null
   * @param term string which was entered for search could extend with result attributes
   * @exception com.soldetix.ice.util.z3950.ICEZ3950ScanException is throws on error conditions.
   */
	public void scan(int numberOfTermsRequested, int preferredPosition, int stepSize, String resultsAttributes, String term) throws ICEZ3950ScanException{
		log(ICELog.DEBUG,"Start Scan operation.");
		if(client == null)
			throw new ICEZ3950ScanException("User's Z39.50 session is not initialized.");
		if(!client.isConnected()){
			log(ICELog.DEBUG,"Client not connected.");
			if(!reInit())
				throw new ICEZ3950ScanException("Connection to z39.50 server lost.");
		}

		log(ICELog.DEBUG,"Create Scan request.");
		BerString request = client.scan.Request(
							referenceID,
							databaseNames,
							term,
							resultsAttributes,
							stepSize,
							numberOfTermsRequested,
							preferredPosition,
							gservLength,
							gservLength);
		if(request == null){
			log(ICELog.ERROR,"Failed to create Scan request.");
			throw new ICEZ3950ScanException("Fail to create Scan request.");
		}
		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}
		log(ICELog.DEBUG,"Sending Scan request and waiting for Scan response.");
		try{
			client.scan.Response(connection.doRequest(request,client.host,client.port));
		}catch(AccessControl e){
			log(ICELog.DEBUG,"Access Control received on Scan: "+e.getMessage());
			try{
				accessControl(e);
			}catch(ICEZ3950AccessControlException ie){
				throw new ICEZ3950ScanException(ie.getMessage());
			}
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.DEBUG,"Scan failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950ScanException("Scan failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.DEBUG,"Scan failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950ScanException("Scan failed. Exception found from server: "+e.getMessage());
		}
		// Scan uses 0 for success, the reverse of search, where nonzero is success.
		if(client.scan.scanStatus == 0){
			log(ICELog.DEBUG,"Scan succeeded.");
			log(ICELog.DEBUG,client.scan.numberOfEntriesReturned+" terms returned.");
			log(ICELog.DEBUG,"Scan operation finished: "+client.scan.toString());
		}else{
			log(ICELog.ERROR,"Scan failed. status = "+client.scan.scanStatus+", errorCode = "+client.scan.errorCode+", errorMsg = "+client.scan.errorMsg);
			log(ICELog.ERROR,"Official error = "+Diagnostic1.msg(client.scan.errorCode));
			throw new ICEZ3950ScanException(Diagnostic1.msg(client.scan.errorCode),client.scan.errorCode,client.scan.scanStatus);
		}
	}

	/**
	 *
	 * This method returns the Z39Scan object where the information about User
	 * Scan request and Scan response is stored.
	 *
	 * @return the Z39Scan object.
	 */
	public Z39scan getZ39Scan(){
		return client.scan;
	}


	//
	// Extended Service Facility
	//

  /**
   * Request a extended service to the server.
   *
   * @param OID OID of the remote service
   * @param taskPackage payload of message interpreted by remote service
   * @exception com.soldetix.ice.util.z3950.ICEZ3950ExtendedServiceException is throws on error conditions.
   */
	public void extendedService(String OID,DataDir taskPackage) throws ICEZ3950ExtendedServiceException{
		log(ICELog.DEBUG,"Start Extended Service operation.");
		// The extended-service reply is left in client.extsvc.taskPackage for orderPrice and order
		// to parse.
		if(client == null || client.connection == null)
			throw new ICEZ3950ExtendedServiceException("User's Z39.50 session is not initialized.");
		log(ICELog.DEBUG,"Create Extended Service request.");
		BerString request = client.extsvc.Request(
							referenceID,
							1,
							OID,
							taskPackage,
							null,
							null,
							null,
							0,
							gservLength,
							gservLength);
		if(request == null){
			log(ICELog.ERROR,"Failed to create Extended Service request.");
			throw new ICEZ3950ExtendedServiceException("Failed to create Extended Service request.");
		}

		//Fill the header information.
		if(gservResource != null){
			System.arraycopy(gservResource,0,request.record(),0,gservLength);
		}

		log(ICELog.DEBUG,"Sending Extended Service request and waiting for Order response");
		try{
			client.extsvc.Response(connection.doRequest(request,client.host,client.port));
		}catch(AccessControl e){
			log(ICELog.DEBUG,"Access Control received on Extended Service request."+e.getMessage());
			try{
				accessControl(e);
			}catch(ICEZ3950AccessControlException ie){
				throw new ICEZ3950ExtendedServiceException(ie.getMessage());
			}
		}catch(EOFException e){
			client.reset();
			connection = null;
			log(ICELog.DEBUG,"Extended Service request failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950ExtendedServiceException("Extended Service request failed. Exception found from server: "+e.getMessage());
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.DEBUG,"Extended Service request failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950ExtendedServiceException("Extended Service request failed. Exception found from server: "+e.getMessage());
		}
		log(ICELog.DEBUG,"Extended Service operation finished: "+client.extsvc.toString());
	}

	private ESOrderPrice esOrderPrice;

	/**
	 * Request a order price.
	 *
	 * @param nRecord
	 * @param resultSetName
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950ExtendedServiceException is throws on error conditions.
	 */
	public void orderPrice(int nRecord,String resultSetName) throws ICEZ3950ExtendedServiceException{
		esOrderPrice = new ESOrderPrice(resultSetName,nRecord);
		DataDir taskPackage = esOrderPrice.buildRequest();
		extendedService("1.2.840.10003.9.1000.17.1",taskPackage);
		// The parsed price list is kept in esOrderPrice. order() reads it, so orderPrice must run
		// first with the same result set.
		esOrderPrice.parseResponse(client.extsvc.taskPackage);
	}

  /**
   * Returns the result of OrderPrice requests.
   *
   * @return the information about order price request.
   */
	public String getOrderPriceInformation(){
		if(esOrderPrice != null)
			return esOrderPrice.toString();
		else
			return "";
	}

	/**
	 * Request a ordering.
	 *
	 * @param nRecord
	 * @param resultSetName
	 * @param method
	 * @param priceEntry
	 * @param orderName
	 * @param orderStreet1
	 * @param orderStreet2
	 * @param orderCity
	 * @param orderState
	 * @param orderCountry
	 * @param orderZip
	 * @param orderPhone
	 * @param orderFaxPhone
	 * @param orderEMail
	 * @param orderCreditCardName
	 * @param orderCreditCardNum
	 * @param orderCreditCardExpire
	 * @param orderPatronId
	 * @param orderPatronStatus
	 * @param orderPatronDept
	 * @param orderDateNeeded
	 * @param orderMaxCost
	 * @param orderComments
	 * @param orderInstitutionSymbol
	 * @exception com.soldetix.ice.util.z3950.ICEZ3950ExtendedServiceException is throws on error conditions.
	 */
	public void order(int nRecord,String resultSetName,String method,int priceEntry,
										String orderName,
										String orderStreet1,
										String orderStreet2,
										String orderCity,
										String orderState,
										String orderCountry,
										String orderZip,
										String orderPhone,
										String orderFaxPhone,
										String orderEMail,
										String orderCreditCardName,
										String orderCreditCardNum,
										String orderCreditCardExpire,
										String orderPatronId,
										String orderPatronStatus,
										String orderPatronDept,
										String orderDateNeeded,
										String orderMaxCost,
										String orderComments,
										String orderInstitutionSymbol) throws ICEZ3950ExtendedServiceException{
		Vector priceList = null;
		if(method!=null && esOrderPrice!=null)
			priceList = esOrderPrice.getPrices(method);
		// A missing price list means orderPrice was not called or no method was given. priceEntry
		// must also lie inside the list, or elementAt throws instead of reaching this message.
		if(priceList == null || priceList.elementAt(priceEntry)==null){
			log(ICELog.ERROR,"Can't find a price list for your order request.");
			throw new ICEZ3950ExtendedServiceException("Can't find a price list for your order request.");
		}
		ESOrderPriceInfo price = (ESOrderPriceInfo)priceList.elementAt(priceEntry);
		ESOrder esOrder = new ESOrder(resultSetName,nRecord,price);
		log(ICELog.DEBUG,"Ordering item #"+nRecord+" from resultSet #"+resultSetName+"with price "+price);
		esOrder.name = orderName;
		esOrder.street1 = orderStreet1;
		esOrder.street2 = orderStreet2;
		esOrder.city = orderCity;
		esOrder.state = orderState;
		esOrder.country = orderCountry;
		esOrder.zip = orderZip;
		esOrder.phone = orderPhone;
		esOrder.faxPhone = orderFaxPhone;
		esOrder.eMail = orderEMail;

		// A nonzero delivery method sends the card fields. Zero sends the patron fields instead,
		// with the patron name copied from the order name.
		if(price.deliveryMethod!=0){
			esOrder.creditCardName = orderCreditCardName;
			esOrder.creditCardNum = orderCreditCardNum;
			esOrder.creditCardExpire = orderCreditCardExpire;
		}else{
			esOrder.patronName = esOrder.name;
			esOrder.patronId = orderPatronId;
			esOrder.patronStatus = orderPatronStatus;
			esOrder.patronDept = orderPatronDept;
			esOrder.dateNeeded = orderDateNeeded;
			esOrder.maxCost = orderMaxCost;
			esOrder.comments = orderComments;
		}
		esOrder.institutionSymbol = orderInstitutionSymbol;

		DataDir taskPackage = esOrder.buildRequest();
		extendedService("1.2.840.10003.9.4",taskPackage);
		esOrder.parseResponse(client.extsvc.taskPackage);
	}

  /**
   * Returns the information about the Extended Service with a specific OID.
   *
   * @return the Z39ExtSvc object.
   */
	public Z39extsvc getZ39ExtSvc(){
		return client.extsvc;
	}


	//
	// Close Service Facility
	//

  /**
   * Abort connection.
   *
   * @exception com.soldetix.ice.util.z3950.ICEZ3950CloseException is throws on error conditions.
   */
	public void abort() throws ICEZ3950CloseException{
		log(ICELog.DEBUG,"Start Abort operation.");
		if(client==null||!client.isConnected())
			return;
		// Retries are turned off first so closing the socket is not followed by reconnect
		// attempts.
		connection.setRetryCount(0);
		try{
			connection.close();
		}catch(IOException e){
			throw new ICEZ3950CloseException("Abort failed. Exception found: "+e.getMessage());
		}
		log(ICELog.DEBUG,"Abort operation finished: "+client.close.toString());
	}

  /**
   * Close connection.
   *
   * @exception com.soldetix.ice.util.z3950.ICEZ3950CloseException is throws on error conditions.
   */
	public void close() throws ICEZ3950CloseException{
		log(ICELog.DEBUG,"Start Close operation.");
		// Closing an unconnected session is a silent no-op, not an error.
		if(client==null||!client.isConnected())
			return;
		log(ICELog.DEBUG,"Create Close request.");
		BerString request = client.close.Request(referenceID,0,gservLength,gservLength);

		// When no Close request can be built, nothing is sent, but logging is still reset.
		if(request!=null){
			//Fill the header information.
			if(gservResource != null){
				System.arraycopy(gservResource,0,request.record(),0,gservLength);
			}

			try{
				log(ICELog.DEBUG,"Get Close response.");
				client.close.Response(connection.doRequest(request,client.host,client.port));
			}catch(Exception e){
				log(ICELog.DEBUG,"Close failed. Exception found from server: "+e.getMessage());
				throw new ICEZ3950CloseException("Close failed. Exception found from server: "+e.getMessage());
			}
		}
		//Reset the logging in client
		if(client.logger != null)
			Z39logging.setLevel(0);

		log(ICELog.DEBUG,"Close operation finished: "+client.close.toString());
	}

	/**
	 *
	 * This method returns the Z39Close object where the information about User
	 * Close request and Close response is stored.
	 *
	 * @return the Z39Close object.
	 */
	public Z39close getZ39Close(){
		return client.close;
	}


	//
	//  Trace Service Facility
	//
  /**
   * Generate a new trace for this session.
   *
   * @exception com.soldetix.ice.util.z3950.ICEZ3950TRCException is throws on error conditions.
   */
	public void TRC() throws ICEZ3950TRCException{
		log(ICELog.DEBUG,"Start TRC operation.");
		if(client == null || client.connection == null)
			throw new ICEZ3950TRCException("User's Z39.50 session is not initialized.");
		log(ICELog.DEBUG,"Create TRC request.");
		BerString request = client.trc.Request(referenceID, 3);
		if(request == null){
			log(ICELog.ERROR,"Failed to create TRC request.");
			throw new ICEZ3950TRCException("Failed to create TRC request.");
		}
		log(ICELog.DEBUG,"Send TRC request.");
		try{
			// TRC is sent without waiting for a reply, so client.trc reflects only the request.
			connection.sendRequest(request);
		}catch(Exception e){
			client.reset();
			connection = null;
			log(ICELog.DEBUG,"TRC request failed. Exception found from server: "+e.getMessage());
			throw new ICEZ3950TRCException("TRC request failed. Exception found from server: "+e.getMessage());
		}
		log(ICELog.DEBUG,"TRC operation finished: "+client.trc.toString());
	}


  /**
   * A little utility. Change string ENC to suitable Z39.50 oid.
   *
   * @param recordSyntax input name of string encoding
   * @return string of Z39.50 oid which is associated to recordSyntax or the string of recordSyntax if it can't be changed
   */
	public String getRecordSyntax(String recordSyntax){
		// Names are matched case-insensitively, and unknown names are returned unchanged so a raw
		// OID passes through. A null name throws.
		if(recordSyntax.equalsIgnoreCase("marc"))
			return "1.2.840.10003.5.10";
		else if(recordSyntax.equalsIgnoreCase("sutrs"))
			return "1.2.840.10003.5.101";
		else if(recordSyntax.equalsIgnoreCase("ber"))
			return "1.2.840.10003.5.1000.17.1";
		else if(recordSyntax.equalsIgnoreCase("opac"))
			return "1.2.840.10003.5.102";
		else if(recordSyntax.equalsIgnoreCase("explain"))
			return "1.2.840.10003.5.100";
		else if(recordSyntax.equalsIgnoreCase("grs_1"))
			return "1.2.840.10003.5.105";
		else if(recordSyntax.equalsIgnoreCase("dra_holdings"))
      return "1.2.840.10003.5.1000.10.1";
		else if(recordSyntax.equalsIgnoreCase("cluster"))
			return "1.2.840.10003.5.1000.17.2";
		else if(recordSyntax.equalsIgnoreCase("notis"))
			return "1.2.840.10003.5.1000.11.2";
		else if(recordSyntax.equalsIgnoreCase("unimarc"))
			return "1.2.840.10003.5.1";
		else if(recordSyntax.equalsIgnoreCase("ukmarc"))
			return "1.2.840.10003.5.11";
		else if(recordSyntax.equalsIgnoreCase("ibermarc"))
			return "1.2.840.10003.5.21";
		else
			return recordSyntax;
	}

  /**
   * Set the encoding used for character data.
   *
   * @param encoding Enconding type
   */
	public void setEncoding(String encoding){
		client.encoding=encoding;
		log(ICELog.DEBUG,"Set encoding to: "+encoding);
	}

  /**
   * Returns the encoding used for character data.
   *
   * @return name of encoding
   */
	public String getEncoding(){
		return client.encoding;
	}

	//
	// Log service
	//
	private void log(final int level,final String message){
		if(log!=null){
			final ICELog finalLog = log;
			final String thisString = toString();
			// The ICELog call runs inside doPrivileged, so a logger that needs file or network
			// permissions still works when the caller's code lacks them. toString() and the log
			// reference are captured into finals first so the anonymous action can use them.
			AccessController.doPrivileged(new PrivilegedAction(){
				public Object run(){
					finalLog.log(level,thisString,message);
					return null;
				}
			});
		}
	}

	private void log(final int level,final String[] tokens){
		if(log!=null){
			final ICELog finalLog = log;
			final String thisString = toString();
			// Same privileged wrapper as the single-message overload, for a message already split
			// into tokens.
			AccessController.doPrivileged(new PrivilegedAction(){
				public Object run(){
					finalLog.log(level,thisString,tokens);
					return null;
				}
			});
		}
	}

	/**
	 * Use the logger's line separator when one is set, otherwise the platform one.
	 */
	private String newLine(){
		if(log!=null)
			return log.newLine();
		else
			return System.getProperty("line.separator");
	}
}
