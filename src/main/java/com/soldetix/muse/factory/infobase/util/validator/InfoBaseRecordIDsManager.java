/*
 * Gathers per-record status for a semicolon-separated list of record IDs and types. It asks the
 * local infobase manager first and then, when requested, sends a "getRecordIDsInfo" XML request
 * through a task executor built over the connections manager's connections. getRecordIDsInfo
 * returns the raw results keyed by connection ID, with the local entry inserted first.
 * getRecordIDsInfoResponse calls it, parses each result into RecordIDInfo objects and merges them
 * per id/type pair into RecordIDInfoEx entries. It then renders a RESULT-SET document with a
 * global status per record and one INFO element per provider; setLog passes the logger on to the
 * executor as well.
 */
package com.soldetix.muse.factory.infobase.util.validator;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnection;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnectionsManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.XMLDBException;

/**
 * Collects record ID information from the local infobase and, optionally, from the
 * configured remote infobases.
 * 
 * The response is represented as a Map<ConnectionID,InfoBaseExecuteCommandResult>
 * 
 */
public class InfoBaseRecordIDsManager {

	/**
	 * Key under which the local result is stored; RecordIDInfoEx.getGlobalStatus looks up the same
	 * key so that the local status can take precedence.
	 */
	public static final String LOCAL_CONNECTION_ID = "local";
	/**
	 * Created only when the constructor gets a connections manager; while it is null, a request
	 * for remote info is refused with an exception.
	 */
	private InfoBaseCommandTasksExecutor tasksExecutor = null;
	private InfoBaseManager infobaseManager = null;
	private InfoBaseConnectionsManager connectionsManager = null;
	private ICELog log = null;
	/**
	 * Passed as the source name in every log call.
	 */
	private static String CLASS_NAME = "com.soldetix.muse.factory.infobase.util.validator.InfoBaseRecordIDsManager";
	
	/**
	 * Either manager may be null: a null infobase manager makes both public queries throw, and a
	 * null connections manager disables remote lookups and host attributes.
	 */
	public InfoBaseRecordIDsManager(InfoBaseManager infobaseManager, InfoBaseConnectionsManager connectionsManager) {
		this.infobaseManager = infobaseManager;
		this.connectionsManager = connectionsManager;
		if (connectionsManager != null) {
			this.tasksExecutor = new InfoBaseCommandTasksExecutor(connectionsManager.getConnections());	
		}
	}
	
	/**
	 * Get the record infos from remote and local infobase for the specified record id
	 * 
	 * @param recordID
	 * @param recordType
	 * @param appendRemoteInfo
	 * @param prefixValidate
	 * @param timeout
	 * @return the results keyed by connection ID
	 * @throws MuseInfoBaseException
	 */
	public Map<String, InfoBaseExecuteCommandResult> getRecordIDsInfo(String recordID, 
			String recordType, 
			boolean appendRemoteInfo, 
			boolean prefixValidate,
			int timeout) throws MuseInfoBaseException {
		// Insertion order is kept, so the local result stays ahead of the remote ones in the
		// rendered output.
		Map<String, InfoBaseExecuteCommandResult> responses = new LinkedHashMap<String, InfoBaseExecuteCommandResult>();
		
		// Ids and types are paired by position, e.g. "A;B" with "DAR;SAR" gives (A,DAR) and
		// (B,SAR); String.split drops trailing empty strings, so "A;B;" also counts as two
		// entries.
		String ids[]   = recordID.split(";"); 
		String types[] = recordType.split(";");			
		if (ids.length != types.length) {
			throw new MuseInfoBaseException("Different number of entries in [recordIDs] and [recordTypes].");
		}
		
		if (infobaseManager != null) {
			
			//execute locally
			InfoBaseExecuteCommandResult localResult = getLocalRecordIDsInfo(recordID, recordType, prefixValidate);
			if (localResult != null) {
				responses.put(localResult.getConnectionID(), localResult);
			}
			
			if (appendRemoteInfo) {
				if (tasksExecutor == null) {
					throw new MuseInfoBaseException("The remote connections are not configured.");
				}

				//build the parameters
				Hashtable<String, String> parameters = new Hashtable<String, String>();
				parameters.put("recordIDs"       , recordID);
				parameters.put("recordTypes"     , recordType);
				// The forwarded request asks the remote side only for its own data, not for
				// further remote info.
				parameters.put("appendRemoteInfo", "false");
				parameters.put("prefixValidate"   , "false"); //do not use prefix validation on remote infobase
				InfoBaseXmlRequest request = new InfoBaseXmlRequest("getRecordIDsInfo", parameters);				
				// Remote results are merged in under their own connection IDs; a key equal to
				// "local" would replace the local entry.
				responses.putAll(tasksExecutor.execute(request, timeout));
			}
		} else {
			throw new MuseInfoBaseException("Connection to local infobase are not configured.");
		}

		return responses;
	}

	/**
	 * Get the record infos from remote and local infobase for the specified record id
	 * 
	 * @param recordID
	 * @param recordType
	 * @param appendRemoteInfo
	 * @param prefixValidate
	 * @param timeout
	 * @return the combined RESULT-SET document
	 * @throws MuseInfoBaseException
	 */
	public Document getRecordIDsInfoResponse(String recordID, 
			String recordType, 
			boolean appendRemoteInfo, 
			boolean prefixValidate,
			int timeout) throws MuseInfoBaseException {
		// Any exception from the query propagates unchanged before any document is built.
		Map<String, InfoBaseExecuteCommandResult> recordsInfo = getRecordIDsInfo(recordID,
				recordType,
				appendRemoteInfo,
				prefixValidate,
				timeout);
		
		// Split again to seed one entry per requested pair in request order; if a pair is
		// repeated, matching always finds the first copy, so the later RESULT gets no provider
		// info.
		String ids[]			= recordID.split(";"); 
		String types[]			= recordType.split(";");
		Vector<RecordIDInfoEx> records	= new Vector<RecordIDInfoEx>();
		Document doc				= ICEXmlUtil.createXmlDocument();
		Element responseElement		= doc.createElement("RESULT-SET");	
		
		//append the root element
		doc.appendChild(responseElement);
		//build initial records list
		for (int i=0; i<ids.length; i++) {
			
			String id   = ids[i];
			String type = types[i];
			
			// This list, not the responses, decides which RESULT elements appear and in what
			// order.
			records.add(new RecordIDInfoEx(id,type));
		}
		//iterate and collect the results for each records id for all providers
		for (String connectionID : recordsInfo.keySet()) {
			log(ICELog.DEBUG, "Processing result from " + connectionID);
			
			// A failure while parsing one connection's result is logged and skipped, so the other
			// providers still contribute.
			try {
				InfoBaseExecuteCommandResult result = recordsInfo.get(connectionID);
				//parse the response
				List<RecordIDInfo> currentRecordIdsInfo = parseRecordIDsInfo(ids, types, result);			
				//add the parsed result to the records list
				for (RecordIDInfo currentRecordInfo : currentRecordIdsInfo) {
					// Parsed entries are matched back by id and type; anything a provider returned
					// for a pair that was not requested is dropped.
					RecordIDInfoEx recordInfos = getRecordIDInfos(currentRecordInfo.getId(), currentRecordInfo.getType(), records);
					if (recordInfos != null) {
						// Stored under the connection ID, not under the providerID attribute read
						// from the response.
						recordInfos.addRecordInfo(connectionID, currentRecordInfo);
					}
				}
			} catch (Exception e) {
				log(ICELog.ERROR, "Error occurred when processing result from " + connectionID + "");
			}
		}
		//process the collected data
		for (RecordIDInfoEx recordIDInfoEx : records) {

			Element recordElement = doc.createElement("RESULT");
			//init the result element
			responseElement.appendChild(recordElement);
			recordElement.appendChild(ICEXmlUtil.createElement(doc, "ID"    , recordIDInfoEx.getId()));
			recordElement.appendChild(ICEXmlUtil.createElement(doc, "TYPE"  , recordIDInfoEx.getType()));
			// Derived from all provider entries: local 0 and remote 1 gives 1, while local -1
			// gives -1 whatever the remotes say.
			recordElement.appendChild(ICEXmlUtil.createElement(doc, "STATUS", Integer.toString(recordIDInfoEx.getGlobalStatus())));
			//add the local status message if there is one
			String statusMessage = recordIDInfoEx.getRecordInfo(LOCAL_CONNECTION_ID).getStatusMessage();
			if (statusMessage != null) {
				recordElement.appendChild(ICEXmlUtil.createElement(doc, "STATUS_MSG", statusMessage));	
			}
			
			for (String providerID : recordIDInfoEx.getProvidersInfo().keySet()) {
				RecordIDInfo recordIDInfo = recordIDInfoEx.getProvidersInfo().get(providerID);
				//build the provider info element
				String providerHost = getProviderHost(providerID);
				Element providerRecordElem = doc.createElement("INFO");
				providerRecordElem.setAttribute("providerID", providerID);
				providerRecordElem.setAttribute("status", Integer.toString(recordIDInfo.getStatus()));
				providerRecordElem.setAttribute("owned" , Boolean.toString(recordIDInfo.isOwned()));
				if (providerHost != null) {
					providerRecordElem.setAttribute("host" , providerHost);
				}				
				recordElement.appendChild(providerRecordElem);
				
				//if error add the error node
				if (recordIDInfo.getError() != null) {
					providerRecordElem.appendChild(ICEXmlUtil.createElement(doc, "ERROR", recordIDInfo.getError()));
				}
				//build the provider specific XML payload
				for (String property : recordIDInfo.getProperties().keySet()) {
					String value = recordIDInfo.getProperties().get(property);
					providerRecordElem.appendChild(ICEXmlUtil.createElement(doc, property, value));
				}
			}			
		}
		
		return doc;
	}

	

	/**
	 * Parse the result and return a List of RecordIDInfo
	 * @param recordID
	 * @param recordType
	 * @param result
	 * @return the parsed record infos, one per requested id
	 */
	private static List<RecordIDInfo> parseRecordIDsInfo(String [] recordID, 
			String[] recordType, 
			InfoBaseExecuteCommandResult result) {
		// Starts with one default entry per requested pair, so the list has that size even when
		// the result is null or contains no matching RESULT.
		List<RecordIDInfo> recordIDsInfo = new Vector<RecordIDInfo>();

		//init the list
		for (int i=0; i<recordID.length; i++) {
			recordIDsInfo.add(new RecordIDInfo(recordID[i], recordType[i]));
		}
		//parse the result
		if (result != null) {
			InfoBaseXmlResponse response = result.getResponse();
			if (response != null) {
				// ERROR marks an error response; getLocalRecordIDsInfo builds one
				// when the XML:DB call fails.
				if (response.getStatus() != InfoBaseXmlResponse.ERROR) {
					Document doc                  = ICEXmlUtil.createXmlDocument();			
					// Converting the response into a fresh DOM lets getElementsByTagName find
					// RESULT elements at any depth.
					Element resultSetElement      = response.toXMLNode(doc);
					NodeList recordsNodeList      = resultSetElement.getElementsByTagName("RESULT");
					int n                         = recordsNodeList.getLength();
					for (int k = 0; k < n; k++) {
						Element recordElement = (Element)recordsNodeList.item(k);
						String id             = ICEXmlUtil.getChildValue(recordElement, "ID");
						String type           = ICEXmlUtil.getChildValue(recordElement, "TYPE");
						Element infoElement   = ICEXmlUtil.getChild(recordElement, "INFO");

						// A RESULT without an INFO child leaves the matching entry at its
						// defaults.
						if (infoElement != null) { //result from the provider
							String providerID = infoElement.getAttribute("providerID");
							boolean owned = Boolean.parseBoolean(infoElement.getAttribute("owned"));
							String statusStr = infoElement.getAttribute("status");
							// -2 is the unknown status; it stays when the attribute is absent
							// (getAttribute then gives "") or is not an integer, since parseInt
							// throws and the failure is ignored.
							int status = -2;
							//parse status information
							if (statusStr != null) {
								try {
									status = Integer.parseInt(statusStr);
								} catch (Exception pe) {
									/* do nothing */
								}
							}
							
							// RESULTs for pairs that were not requested are ignored, and a later
							// RESULT for the same pair overwrites the values set by an earlier
							// one.
							RecordIDInfo recordInfo = getRecordIDInfo(id, type, recordIDsInfo);
							if (recordInfo != null) {
								recordInfo.setOwned(owned);
								recordInfo.setStatus(status);
								recordInfo.setProviderID(providerID);
								//get the status message
								String statusMessage = ICEXmlUtil.getChildValue(recordElement, "STATUS_MSG");
								recordInfo.setStatusMessage(statusMessage);
								
								//build the provider specific info payload
								NodeList childs = infoElement.getChildNodes();
								int nc = childs.getLength();
								for (int j=0; j<nc; j++) {
									Node node = childs.item(j);
									// Only element children are kept, so text and whitespace nodes
									// are skipped; a repeated element name keeps its last value.
									if (node.getNodeType() == Node.ELEMENT_NODE) {
										recordInfo.getProperties().put(node.getNodeName(), ICEXmlUtil.getNodeValue(node));									
									}
								}
							}
						}
					}
				} else { //if error
					// The text of the first error is copied onto every entry, so all requested
					// pairs report the same failure.
					Vector errors = response.getErrors();
					String errorMessage = errors.get(0).toString();
					for (RecordIDInfo recordIDInfo : recordIDsInfo) {
						recordIDInfo.setError(errorMessage);
					}
				}
			} else {
				//if response is null get the exception and form an error message
				String errorMessage = "An error occurred when getting record information: " + result.getException().getMessage();
				for (RecordIDInfo recordIDInfo : recordIDsInfo) {
					recordIDInfo.setError(errorMessage);
				}
			}
		}
		
		return recordIDsInfo;
	}
	
	/**
	 * Wraps the local manager's document in the same response shape a remote connection returns,
	 * so parseRecordIDsInfo treats both alike; it returns null only when there is no infobase
	 * manager.
	 */
	private InfoBaseExecuteCommandResult getLocalRecordIDsInfo(String recordID, 
			String recordType, 		
			boolean prefixValidate) {
		InfoBaseExecuteCommandResult result = null;
		InfoBaseXmlResponse response = null;		
		if (infobaseManager != null) {
			Document localDocInfo = null;
			try {
				localDocInfo = infobaseManager.getRecordIDsInfo(recordID, recordType, prefixValidate);
				// The local document is serialized into a DONE response with an empty error
				// vector.
				response = new InfoBaseXmlResponse(InfoBaseXmlResponse.DONE, ICEXmlUtil.documentToString(localDocInfo), new Vector());
				log(ICELog.DEBUG, "Retrieved result from localhost = " + response.toXMLString());
			} catch (XMLDBException e) {
				log(ICELog.ERROR, "[getLocalRecordIDsInfo] Error ocured when trying to obtain records information from local infobase: " + e.getMessage());
				// An XMLDBException becomes an ERROR response carrying the exception instead of
				// propagating to the caller.
				response = new InfoBaseXmlResponse(InfoBaseXmlResponse.ERROR, null, e);
			}
		}
		if (response != null) {
			// Tagged with the local connection ID; the other constructor arguments are left null.
			result = new InfoBaseExecuteCommandResult(LOCAL_CONNECTION_ID, null,response, null);
		}
		
		return result;
	}

	/**
	 * Return the provider host.
	 * 
	 * @param connectionID
	 * @return the host of the connection, or null if it is unknown
	 */
	private String getProviderHost(String connectionID) {
		String host = null;
		if (connectionsManager != null) {
			InfoBaseConnection connection = connectionsManager.getConnection(connectionID);		
			if (connection != null) {
				host = connection.getHost();			
			}
		}
		
		return host;
	}

	/**
	 * Linear search on exact id and type equality, returning the first match or null; id and type
	 * must not be null.
	 */
	private static RecordIDInfo getRecordIDInfo(String id, String type, List<RecordIDInfo> recordsList) {
		for (RecordIDInfo record : recordsList) {
			if (id.equals(record.getId()) && type.equals(record.getType())) {
				return record;
			}
		}
		
		return null;
	}
	
	/**
	 * Same search as getRecordIDInfo, run over the merged per-record list.
	 */
	private static RecordIDInfoEx getRecordIDInfos(String id, String type, List<RecordIDInfoEx> recordsList) {
		for (RecordIDInfoEx record : recordsList) {
			if (id.equals(record.getId()) && type.equals(record.getType())) {
				return record;
			}
		}
		
		return null;
	}
	
	/**
	 * Forwards the logger to the executor when one exists, so it should be called after
	 * construction for remote calls to log.
	 */
	public void setLog(ICELog log) {
		this.log = log;	
		if (tasksExecutor != null) {
			tasksExecutor.setLog(log);
		}
	}
	
	/**
	 * Messages are silently dropped until setLog has supplied a logger.
	 */
	private void log(int level, String message) {
		if (this.log != null) {
			log.log(level, CLASS_NAME, message);
		}
	}	
	
	/**
	 * Command-line run that loads the connection configuration from a file under the MUSE_HOME
	 * variable, prints each raw result and then the merged document.
	 */
	public static void main(String args[]) throws Exception {
		String configurationFile = ICEConfiguration.resolveVariables("${MUSE_HOME}/factory/SourceFactoriesConfiguration.xml");
		InfoBaseConnectionsManager manager = null;
		manager = new InfoBaseConnectionsManager(configurationFile);
		InfoBaseRecordIDsManager validator = new InfoBaseRecordIDsManager(null, manager);
		String recordIDs = "AAA_dar;Google;NewID";
		String recordTypes = "DAR;SAR;SAR";
		Map<String, InfoBaseExecuteCommandResult> responses = validator.getRecordIDsInfo(recordIDs, recordTypes, true, false, 2000);
			
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

		for (String connectionID : responses.keySet()) {
			System.out.println("Result from " + connectionID);	
			InfoBaseExecuteCommandResult result = responses.get(connectionID);
			// A result without a response carries an exception instead, whose message is printed.
			if (result.getResponse() != null) {
				System.out.println(result.getResponse().toXMLString());
			} else {
				System.out.println(result.getException().getMessage());
			}
			System.out.println("-----------------------------------------------------");
		}
		
		Document doc = validator.getRecordIDsInfoResponse(recordIDs, recordTypes, true, true, 2000);
		System.out.println("-----------------------------------------------------");
		System.out.println("-----------------------------------------------------");
		System.out.println(ICEXmlUtil.documentToString(doc));
	}
}
