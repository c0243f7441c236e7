package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEURLReaderFTPConnection;
import com.soldetix.muse.factory.infobase.HttpRequestParameters;
import com.soldetix.muse.factory.infobase.MuseInfoBase;
import com.soldetix.muse.factory.infobase.MuseInfoBaseConfiguration;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.MuseInfoBaseUserManager;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.Authenticator;
import com.soldetix.muse.factory.infobase.util.data.Connector;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.factory.infobase.util.net.InfoBaseConnectionsManager;
import com.soldetix.muse.factory.infobase.util.validator.InfoBaseRecordIDsManager;
import com.soldetix.muse.factory.infobase.views.UserViewsManager;
import com.soldetix.muse.servlet.MultipartRequestWrapper;
import com.soldetix.muse.servlet.util.MuseServletUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmldb.api.base.XMLDBException;

/**
 * The <b>GlobalInfobaseSession</b> is the session used for the global InfoBase.
 *   
 */
public class GlobalInfobaseSession extends LocalInfobaseSession
{

    /**
     * Resolves user and group views. It is null until processExtraData creates it, and remains
     * null if creation failed.
     */
    protected UserViewsManager viewsManager = null;
    
    /**
     * Holds the connections to remote InfoBase servers used when validating record IDs. It is null
     * unless source factories are configured, and its connections are shut down when the session
     * is unbound.
     */
    protected InfoBaseConnectionsManager connectionsManager = null;
    
    /**
     * Constructs a GlobalInfobaseSession. 
     * 
     */
    public GlobalInfobaseSession()
    {
        super();
        log(ICELog.NOTICE, "Starting Global InfoBase Session...");
    }
    
    /**
     * Constructs an GlobalInfobaseSession session with given parameters. 
     * 
     * @param manager   infobase manager
     * @param log           ICE log
     * @param sessionID     infobase session ID
     */
    public GlobalInfobaseSession(MuseInfoBase manager, ICELog log, String sessionID)
    {
        // Stores the InfoBase manager that every handler delegates to. It must be set before any
        // handler runs.
        super();
        this.museInfoBase = manager;
        log(ICELog.NOTICE, "Starting Global InfoBase Session...");
    }
    
    /**
     * Override the toString() method.
     * 
     * @return a string with GlobalInfobaseSession details
     */
    public String toString()
    {
        // sessionID is inherited from the parent session.
        return "[" + getClass().getName() + ": " + sessionID + "]";
    }
    
    /**
     * Handler for <i>getTargetInfo</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
     public void doGetTargetInfo(HttpServletRequest request, HttpServletResponse response)
     {
         String xmlMessage = null;

         try
         {
             // Most handlers follow this pattern: wrap the request with the session's i18n
             // settings, delegate to the InfoBase, and show either the exception or the returned
             // XML.
             xmlMessage = museInfoBase.getTargetInfo(new HttpRequestParameters(request, i18nSupport, needsConversion));
         }
         catch(MuseInfoBaseException e)
         {
             getFactoryOutput().displayError(request, response, e);

             return;
         }

         getFactoryOutput().displayMessage(request, response, xmlMessage);
     }

     /**
     * Handler for <i>getTargetsInfo</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
     public void doGetTargetsInfo(HttpServletRequest request, HttpServletResponse response)
     {
         String xmlMessage = null;
     
         try
         {
            xmlMessage = museInfoBase.getTargetsInfo(new HttpRequestParameters(request, i18nSupport, needsConversion));
         }
         catch(MuseInfoBaseException e)
         {
            getFactoryOutput().displayError(request, response, e);
    
             return;
         }
       
         getFactoryOutput().displayMessage(request, response, xmlMessage);
     }

     /**
     * Handler for <i>getSourcesDescription</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
     public void doGetSourcesDescription(HttpServletRequest request, HttpServletResponse response)
     {             
         InfoBaseXmlResultSet resultSet = null;

         try
         {
             // Catches every Exception, so runtime failures in the InfoBase call are also reported
             // through displayError.
             resultSet = museInfoBase.getSourcesDescription(new HttpRequestParameters(request, i18nSupport, needsConversion));
         }
         catch(Exception e)
         {
            getFactoryOutput().displayError(request, response, e);
         
             return;
         }
     
         // The result set's error list takes precedence. When it is non-empty the XML result is
         // not sent.
         Vector errors = resultSet.getErrors();
         if (errors != null && !errors.isEmpty()) 
         {
             getFactoryOutput().displayError(request, response, errors);
         } 
         else {
             getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
         }
     }
     
     /**
      * Handler for <i>updateSourceDescription</i> method.
      * 
      * @param request   the http servlet request
      * @param response  the http servlet response
      */
      public void doUpdateSourceDescription(HttpServletRequest request, HttpServletResponse response)
      {             
          InfoBaseXmlResultSet resultSet = null;

          try
          {
              resultSet = museInfoBase.updateSourceDescription(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(Exception e)
          {
             getFactoryOutput().displayError(request, response, e);
          
              return;
          }
      
          Vector errors = resultSet.getErrors();
          if (errors != null && !errors.isEmpty()) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
          }
      }
      
      /**
       * Handler for <i>getPackageFile</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetPackageFile(HttpServletRequest request, HttpServletResponse response)
      {
          String xmlMessage = null;
    
          try
          {
              xmlMessage = museInfoBase.getPackageFile(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, xmlMessage);
      }

      /**
       * Handler for <i>getPartnerFTPAccess</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetPartnerFTPAccess(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResponse xmlResponse = null;
    
          try
          {
              // The partner key is resolved with its fallback to the user name.
              xmlResponse = museInfoBase.getPartnerFTPAccess(new HttpRequestParameters(request, i18nSupport, needsConversion), getPartnerID());
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayResponse(request, response, xmlResponse);
      }
      
      /**
       * Handler for <i>getGlobalPackageFileInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalPackageFileInfo(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.getPackagesFileInfo(new HttpRequestParameters(request, i18nSupport, needsConversion), MuseInfoBaseConfiguration.downloadDirectory);   // TODO: see if Global Packages File Info is for all sites
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
           Vector errors = resultSet.getErrors();
           if (errors != null && errors.size()>0) 
           {
              getFactoryOutput().displayError(request, response, errors);
           } 
           else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
           }
      }

      /**
       * Handler for <i>getGlobalPackagesFileInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalPackagesFileInfo(HttpServletRequest request, HttpServletResponse response)
      {
          // TODO: see if Global Packages File Info is for all sites
          
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.getPackagesFileInfo(new HttpRequestParameters(request, i18nSupport, needsConversion), MuseInfoBaseConfiguration.downloadDirectory);              
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          // Unlike the handlers that choose between errors and XML, this one passes both to
          // displayMessage in one call.
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      /**
       * Handler for <i>importAndPackCustomJarFile</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doImportAndPackCustomJarFile(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.importAndPackCustomJarFile(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
        
          Vector errors = resultSet.getErrors();
          if (errors != null && errors.size()>0) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              // On success only an empty message is returned. The imported and packed content is
              // not echoed.
              getFactoryOutput().displayMessage(request, response, "");
          }
      }
      
      /**
       * Handler for <i>getPackages</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetPackages(HttpServletRequest request, HttpServletResponse response)
      {
          String xmlMessage = null;
    
          try
          {
          	String partnerID = getPartnerID();
          	String customerID = getCustomerID();
              
          	// The user name, partner, customer and remote address are passed along with the
          	// request parameters.
          	xmlMessage = museInfoBase.getPackages(new HttpRequestParameters(request, i18nSupport, needsConversion), subject.getUserName(), partnerID, customerID, request.getRemoteAddr());
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }

          getFactoryOutput().displayMessage(request, response, xmlMessage);
      }

      /**
       * Handler for <i>getSourcePackages</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetSourcePackages(HttpServletRequest request, HttpServletResponse response)
      {
          String xmlMessage = null;
    
          try
          {
            String partnerID = getPartnerID();
            String customerID = getCustomerID();
              
            xmlMessage = museInfoBase.getSourcePackages(new HttpRequestParameters(request, i18nSupport, needsConversion), subject.getUserName(), partnerID, customerID, request.getRemoteAddr());
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }

          getFactoryOutput().displayMessage(request, response, xmlMessage);
      }

      /**
       * Handler for <i>getGlobalPackagesVersionInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalPackagesVersionInfo(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.getGlobalPackagesVersionInfo(new HttpRequestParameters(request, i18nSupport, needsConversion), MuseInfoBaseConfiguration.downloadDirectory);      // TODO: see if Global Packages Version Info is for all sites      
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      /**
       * Handler for <i>getGlobalSourcePackagesVersionInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalSourcePackagesVersionInfo(HttpServletRequest request, HttpServletResponse response)
      {
          // TODO: see if Global Packages Version Info is for all sites
          
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.getGlobalSourcePackagesVersionInfo(new HttpRequestParameters(request, i18nSupport, needsConversion), MuseInfoBaseConfiguration.downloadDirectory);      
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      /**
       * Handler for <i>getGlobalPackagesInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalPackagesInfo(HttpServletRequest request, HttpServletResponse response)
      {
          // TODO: see if Global Packages Info is for all sites
          
          InfoBaseXmlResultSet resultSet = null;

          try
          {
              resultSet = museInfoBase.getSourcePackagesInfo(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      /**
       * Handler for <i>getGlobalSourcePackagesInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalSourcePackagesInfo(HttpServletRequest request, HttpServletResponse response)
      {
          // TODO: see if Global Packages Info is for all sites
          
          InfoBaseXmlResultSet resultSet = null;

          try
          {
              resultSet = museInfoBase.getSourcePackagesInfo(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      /**
       * Handler for <i>getGlobalPackagesStatus</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalPackagesStatus(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
          String applicationID = MuseInfoBaseConfiguration.globalAppName;
    
          try
          {
               // TODO: see if Global Packages Status is for all sites
               resultSet = museInfoBase.getPackagesStatus(new HttpRequestParameters(request, i18nSupport, needsConversion), applicationID);
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }

      /**
       * Handler for <i>getGlobalSourcePackagesStatus</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetGlobalSourcePackagesStatus(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
          String applicationID = MuseInfoBaseConfiguration.globalAppName;
    
          try
          {
               // TODO: see if Global Packages Status is for all sites
               resultSet = museInfoBase.getSourcePackagesStatus(new HttpRequestParameters(request, i18nSupport, needsConversion), applicationID, false);
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      

      /**
       * Handler for <i>getSourcePackageUpdatesInfo</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetSourcePackageUpdatesInfo(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
    
          try
          {
              resultSet = museInfoBase.getSourcePackageUpdatesInfo(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }
    
          getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
      }
      
      
      /**
       * Handler for <i>downloadSourcePackage</i> method.
       * 
       * @param request       the http servlet request
       * @param response  the http servlet response
       */  
      public void doDownloadSourcePackage(HttpServletRequest request, HttpServletResponse response)
      {
          try 
          {
        	    String partnerID = getPartnerID();
              String customerID = getCustomerID();
                
              // Partner and customer IDs are resolved with their fallbacks and passed both to the
              // download and to the history record below.
              InputStream input = museInfoBase.downloadSourcePackage(new HttpRequestParameters(request, i18nSupport, needsConversion),partnerID, customerID);
        
              // obtain the name of the source package
              String packageFileName = request.getParameter("sourcePackageName");
              
              response.setHeader("Content-disposition", "attachment; filename=\"" + packageFileName + "\"");
        
              sendStream(request, response, input, "application/zip");
              
              // The history record is written only after the stream is sent, and only when the
              // sourcePackageName parameter is present.
              if (packageFileName != null) {
	              // Only the last extension is stripped for the history record. Example:
	              // "pkg.v2.zip" becomes "pkg.v2". A name without a dot is kept whole.
	              int pos = packageFileName.lastIndexOf(".");
	              if (pos > -1) {
	                  packageFileName = packageFileName.substring(0, pos);
	              }
	                
	              // The history entry records the package name without its extension, together
	              // with the user, partner, customer and remote address.
	              museInfoBase.addDownloadHistoryRecord(packageFileName, MuseInfoBase.HistoryDHRSAR.SF_DOWNLOAD, subject.getUserName(), partnerID, customerID, request.getRemoteAddr());
              }
          }
          catch(MuseInfoBaseException e) 
          {
              getFactoryOutput().displayError(request, response, e.getMessage());
        
              return;
          }
      }
      
      /**
       * Handler for <i>downloadMusePackage</i> method. 
       * Streams the requested muse package from the given FTP server.
       * 
       * @param request   the http servlet request
       * @param response   the http servlet response
       */  
      public void doDownloadMusePackage(HttpServletRequest request, HttpServletResponse response)
      {
          ICEURLReaderFTPConnection connection = null;
          InputStream input = null;
          try 
          {
            // obtains the server name from request
            String server = request.getParameter("server");
            
            // obtains the full path name on the server
            String fullPath = request.getParameter("fullPath");
            
            // obtains the file name
            String fileName = request.getParameter("fileName");
            
            // obtain the connection to the server holding the file
            connection = museInfoBase.downloadMusePackage(new HttpRequestParameters(request, i18nSupport, needsConversion),
                                                            getPartnerID(),
                                                          server, 
                                                          fullPath);

            // fullPath is taken as relative to the server root and prefixed with "/". Example:
            // "pkg/a.zip" becomes "/pkg/a.zip". The same prefixed path must be used for the size
            // query and the stream.
            long contentLength = connection.getFileSize("/"+fullPath);
            input = new BufferedInputStream(connection.createInputStream("/"+fullPath));
            // A size of -1 means the size is unknown. Content-Length is then omitted and the
            // response length is left to the container.
            if(contentLength!=-1)
              response.setHeader("Content-Length", ""+contentLength);
            
            response.setHeader("Content-disposition", "attachment; filename=\"" + fileName + "\"");
            // The MIME type is derived from the client-supplied fileName and may be null when the
            // servlet context has no mapping for its extension.
            sendStream(request, response, input, getServletContext().getMimeType(fileName));
            // always disconnect when done
            try {
                // The stream and the FTP connection are released after the file has been sent.
                // Close errors are ignored because the response is already written.
                if(input!=null)
                    input.close();
                if(connection != null) {
                    connection.disconnect();
                }
            }catch(IOException ioe) {}
          }
          catch(UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this handler must stay before
            // the IOException handler. The reverse order does not compile.
            getFactoryOutput().displayError(request, response, "Unknown host: " + e.getMessage());
            return;
          }
          catch(IOException e) {
            // always disconnect when done
            if(input!=null) {
                // The file may have been partly sent before an I/O error. The stream and
                // connection are still released before the error is shown.
                try {
                    input.close();
                }catch(IOException ex) {}
            }
            if(connection != null) {
                connection.disconnect();
            }
            getFactoryOutput().displayError(request, response, "I/O Exception: " + e.getMessage());
            return;
          }
          catch(MuseInfoBaseException e) 
          {
            getFactoryOutput().displayError(request, response, e.getMessage());
            return;
          }
      }
      
      
      /**
       * Handler for <i>downloadPackageFile</i> method.
       * 
       * @param request   the http servlet request
       * @param response   the http servlet response
       */  
      public void doDownloadPackageFile(HttpServletRequest request, HttpServletResponse response)
      {
          try 
          {
            // The stored file name is derived from the packageName parameter by
            // MuseInfoBaseUtil.doPackageFileName.
            InputStream input = museInfoBase.downloadPackageFile(new HttpRequestParameters(request, i18nSupport, needsConversion));
            
            // the name the package file is stored under
            String fileName = MuseInfoBaseUtil.doPackageFileName(request.getParameter("packageName"));
            
            response.setHeader("Content-disposition", "attachment; filename=\"" + fileName + "\"");
            
            sendStream(request, response, input, "application/zip");
          }
          catch(MuseInfoBaseException e) 
          {
              getFactoryOutput().displayError(request, response, e.getMessage());
              return;
          }
      }
          
    /**
     * Handler for <i>downloadMuseManual</i> method.
     * 
     * @param request       the http servlet request
     * @param response      the http servlet response
     */  
      public void doDownloadMuseManual(HttpServletRequest request, HttpServletResponse response)
      {
          // obtain the name of the file
          String file = request.getParameter("manualID");
          // indicates if the file should be saved to the disk 
          boolean saveToDisk = "true".equals(request.getParameter("saveToDisk"));
          
          try 
          {
              // file is the manualID parameter. A missing parameter makes new File(null) throw
              // NullPointerException, which the catch below reports.
              InputStream input = museInfoBase.downloadMuseManual(new HttpRequestParameters(request, i18nSupport, needsConversion),getPartnerID(),getCustomerID());
              
              // obtain the name of the file without the path
              String fileName = (new File(file)).getName();
              
              // "muse-xml" requests come from MUSE XML clients. They get the file Base64-encoded
              // inside a RESULT document. Other requests get the raw bytes streamed. fileName is
              // the manualID without any directory part, e.g. "docs/manual.pdf" gives
              // "manual.pdf".
              if (request.getScheme().equals("muse-xml"))
              {
                  // application is a MUSE XML application(not browser)
                  
                  // create XML document
                  Document doc = ICEXmlUtil.createXmlDocument();
                  
                  // create the root element and append it to the document
                  Element resultElement = doc.createElement("RESULT");
                  doc.appendChild(resultElement);
                    
                  // create the FILE element and append it to the root
                  Element fileElement = doc.createElement("FILE");
                  resultElement.appendChild(fileElement);
                    
                  // create the text node with the name of the file
                  fileElement.appendChild(doc.createTextNode(fileName));
                  
                  // read the file into a ByteArrayOutputStream
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  // The whole manual is buffered in memory before encoding. read returns -1 at end
                  // of stream and never 0 for a non-empty buffer, so the loop ends only at end of
                  // stream.
                  int size = 0;
                  byte[] buffer = new byte[4096];
                  while ((size = input.read(buffer))>0) 
                  {
                      byteStream.write(buffer, 0, size);
                  }
                  
                  // retrieve the content of the file encoded in BASE64 into a String
                  String encodedFileString = ICEBase64.encode(byteStream.toByteArray());
                  
                  // create the DATA element and append it to the root
                  Element dataElement = doc.createElement("DATA");
                  dataElement.appendChild(doc.createTextNode(encodedFileString));
                  resultElement.appendChild(dataElement);
                  
                  InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse();
                  String referenceID = request.getParameter("REFERENCE_ID");
                  // The client's REFERENCE_ID is echoed back so it can match the response to its
                  // request. It is null when the parameter is absent.
                  responseMessage.setReference(referenceID);
                  responseMessage.setResponseMessage(ICEXmlUtil.documentToString(doc));
                  
                  // send the response
                  getFactoryOutput().displayResponse(request, response, responseMessage);
              }
              else
              {
                  String mimeType = null;
                  // The MIME type is looked up from the full manualID, so only its extension
                  // matters.
                  mimeType = getServletContext().getMimeType(file);
                  if (saveToDisk) 
                  {
                      // For a download the file name is added both to the content type and to the
                      // attachment header.
                      mimeType = mimeType + "; name=\"" + fileName + "\"";
                      response.setHeader("Content-Disposition","attachment; filename=\"" + fileName + "\"");
                  }
                  sendStream(request, response, input, mimeType);
              }
          }
          catch(Exception e) 
          {
                  // Every exception, including I/O errors while buffering, is reported only by its
                  // message.
                  getFactoryOutput().displayError(request, response, e.getMessage());
            return;
          }
      }

      /**
       * Handler for <i>displayView</i> method.
       * 
       * @param request       the http servlet request
       * @param response  the http servlet response
       */  
      public void doDisplayView(HttpServletRequest request, HttpServletResponse response)
      {
        
          // viewsManager is created by processExtraData and stays null if that failed, so no view
          // can be shown for this session.
          if (viewsManager == null)
          {
              getFactoryOutput().displayError(request, response, "User View Manager is empty.");
              
              return;
          }
        
        // Set before the checks below, so error output from this handler is also sent as UTF-8
        // HTML.
        response.setContentType("text/html; charset=utf-8");
                
        InfoBaseXmlResponse infobaseResponse = null;
        
        try 
        {
            String viewName = request.getParameter("viewID");
            
            // Only a missing viewID is rejected here. An unknown view name is left to the views
            // manager.
            if(viewName == null)
            {
                getFactoryOutput().displayError(request, response, "View id is empty.");
                
                return;
            }
            
            String viewFile = viewsManager.getViewFile(viewName);
            
            log(ICELog.DEBUG, "Loading view:" + viewFile);
            
            // provide the responseTemplate with the csv(comma seperated values) format
            String responseTemplate = request.getParameter("responseTemplate");
            // A template ending in ".csv" or ".xml" turns the view into a download named by the
            // current time in milliseconds, e.g. "12345.csv". At most one of the two suffix checks
            // can match.
            if(responseTemplate != null && responseTemplate.endsWith(".csv")){
                response.addHeader("Content-Disposition","attachment; filename=\"" +System.currentTimeMillis()+".csv" + "\"");
            }
            
            // provide the responseTemplate with the xml format as an attachment
            if(responseTemplate != null && responseTemplate.endsWith(".xml")){
                response.addHeader("Content-Disposition","attachment; filename=\"" +System.currentTimeMillis()+".xml" + "\"");
            }
            
            
          // The TreeMap keeps the view parameters sorted by key. These values come from the
          // session, not from the request.
          Map parameters = new TreeMap();
            
          parameters.put("userID", getUserName());
          parameters.put("groupID", getUserGroup());
          parameters.put("partnerID", getPartnerID());
          parameters.put("customerID", getCustomerID());
          parameters.put("currentDate", MuseInfoBaseUtil.getUTCTime(new Date()));
          
          // obtain DB user and password
          parameters.put("DBUser", museInfoBase.getDBUser());
          parameters.put("DBPasswd", museInfoBase.getDBPassword());  
          
          // obtain partner products
            String partnerProducts = "";
            // Any failure to read partner products leaves partnerProducts as "", and the view is
            // still shown.
            try
            {
                
                partnerProducts = museInfoBase.getPartnerProducts(getUserName(), getUserGroup());
            } catch(Exception ex)                
            {}
            parameters.put("partnerProducts", partnerProducts);
            
            
            
            infobaseResponse = museInfoBase.displayView(new HttpRequestParameters(
                request, i18nSupport, needsConversion), viewsManager, parameters);  
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
            
            return;
        } 
        
        // Uses this class's displayResponse rather than the factory output directly, so the cached
        // session values are added to the request first.
        displayResponse(request, response, infobaseResponse);
      }
    
    /**
     * Returns "" when there is no subject or no user properties, or when the customerID property
     * is absent. Unlike getPartnerID it never falls back to the user name.
     */
    private String getCustomerID(){
        ICESubject subject = getSubject();
        String ret = "";
        if (subject != null) {
        
            ICEProperties props = subject.getUserProperties();
            if (props != null) {
                                  
              ret = props.getValue("customerID", "");
            }
        }
        return ret;
    }
    
    /**
     * Resolves the partner key used by most handlers. An absent or empty partnerID property is
     * replaced by the subject's user name, so a user without a partner acts as their own partner.
     * "" is returned only when there is no subject.
     */
    protected String getPartnerID(){
        ICESubject subject = getSubject();
        String ret = "";
        if (subject != null) {
        
            ICEProperties props = subject.getUserProperties();
            if (props != null) {
                                  
              ret = props.getValue("partnerID", "");
            }
            
            if(ret == null || ret.equals("")){
                ret = subject.getUserName();
            }
        }
        return ret;
    }
      
    /**
     * Handler for <i>listViews</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doListViews(HttpServletRequest request, HttpServletResponse response)
    {
        String xmlMessage = null;
  
        try
        {
              // viewsManager may be null here when processExtraData failed to create it. It is
              // passed on unchanged.
              xmlMessage = museInfoBase.getViewsList(new HttpRequestParameters(request, i18nSupport, needsConversion), viewsManager);
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
  
            return;
        }
  
        getFactoryOutput().displayMessage(request, response, xmlMessage);
    }
    
    
      /**
       * Handler for <i>setUpdatedData</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doSetUpdatedData(HttpServletRequest request, HttpServletResponse response)
      {
          try
          {
              // Every Throwable is caught, including errors.
              museInfoBase.setUpdatedData(new HttpRequestParameters(request, i18nSupport, needsConversion));
              
              log(ICELog.NOTICE, "Updated last upload time, number of new " +
              		"repacked sources, number of updated repacked sources.");
          }
          catch (Throwable t)
          {
              log(ICELog.ERROR, "Unable to update last upload time, number of " +
                      "new repacked sources, number of updated repacked sources: " + t.getMessage());
          }
          
          // The client always receives this STATUS text. A failed update shows only in the log.
          getFactoryOutput().displayMessage(request, response,
                  "<STATUS>Updated last upload time, number of new " +
                          "repacked sources, number of updated repacked sources.</STATUS>");
      }

      /**
       * Handler for <i>getExpiringSerials</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetExpiringSerials(HttpServletRequest request, HttpServletResponse response)
      {          
          InfoBaseXmlResultSet resultSet = null;
          try
          {
              resultSet = museInfoBase.getExpiringSerials(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(Exception e)
          {
             getFactoryOutput().displayError(request, response, e);
          
             return;
          }
      
          Vector errors = resultSet.getErrors();
          if (errors != null && errors.size()>0) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
          }
      }
      
      /**
       * Handler for <i>doImportAndRepack</i> method.
       * Imports a source package (directly or through an import view) and then
       * repacks it using the IDs of the imported records.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doImportAndRepack(HttpServletRequest request, HttpServletResponse response)
      {
          // Handles import and repack as one request. A MuseInfoBaseException from either step
          // aborts the request with that single error. Other problems are collected in the errors
          // list.
          InfoBaseXmlResultSet importResultSet =  null;
          Map sourcePackageParameters = new HashMap();

          String sourcePackageType = request.getParameter("sourcePackageType");
          sourcePackageParameters.put("sourcePackageType", sourcePackageType);
            
          // performs the "Search" operation or the "Link" operation
          boolean searchPackage = true;
          // A missing sourcePackageType counts as "Search". Any other non-null value selects the
          // link mode, which needs only a SAR to repack.
          if(sourcePackageType != null && !sourcePackageType.equals("Search"))
            searchPackage = false;
            
          // Stays false when the import yields no first result or lacks the required IDs. In that
          // case only the import result or its errors are returned.
          boolean performRepack = false;
          
          try
          {
              Map parameters = new TreeMap();
            
              parameters.put("userID", getUserName());
              parameters.put("groupID", getUserGroup());
              parameters.put("currentDate", MuseInfoBaseUtil.getUTCTime(new Date()));
              // obtain DB user and password
              parameters.put("DBUser", museInfoBase.getDBUser());
              parameters.put("DBPasswd", museInfoBase.getDBPassword());  
              
              InfoBaseXmlResult importResult = null;
              String viewID = request.getParameter("viewID");
              // With a viewID the import runs through the user's import view; without one the
              // package is imported directly. Both paths read IDs only from the first result.
              if(viewID != null){
                  // Requires viewsManager, which is set by processExtraData. viewFile is only
                  // logged here; the view is resolved again inside executeImportView.
                  String viewFile = viewsManager.getViewFile(request.getParameter("viewID"));
                  
                  log(ICELog.DEBUG, "Loading view:" + viewFile);
                  
                  importResultSet = museInfoBase.executeImportView(new HttpRequestParameters(request, i18nSupport, needsConversion), viewsManager, parameters);
                  importResult = (InfoBaseXmlResult) importResultSet.getFirstResult(); 
              }
              else {
                  importResultSet = museInfoBase.importSourcePackage(new HttpRequestParameters(request, i18nSupport, needsConversion), parameters);
                  importResult = (InfoBaseXmlResult) importResultSet.getFirstResult();
              }
              if(importResult != null){                
                if (searchPackage)  
                {
                    // initialize the source IDs
                    String sarID = null;
                    String darID = null;
                    String tarID = null;
                    String harID = null;
                    String[] carIDs = null;
                    String[] aarIDs = null;
                    
                    // get the source package IDs
                    sarID = importResult.getField("ID/SAR");
                    darID = importResult.getField("ID/DAR");
                    tarID = importResult.getField("ID/TAR");
                    harID = importResult.getField("ID/HAR");
                    // CARs and AARs arrive as one space-separated field. Example: "c1 c2" becomes
                    // ["c1","c2"]. A missing field gives null rather than an empty array.
                    carIDs = importResult.getField("ID/CARs") != null ? importResult.getField("ID/CARs").split(" ") : null; 
                    aarIDs = importResult.getField("ID/AARs") != null ? importResult.getField("ID/AARs").split(" ") : null;
                      
                    sourcePackageParameters.put("sarID", sarID);
                    sourcePackageParameters.put("darID", darID);
                    sourcePackageParameters.put("tarID", tarID);
                    sourcePackageParameters.put("harID", harID);
                    sourcePackageParameters.put("carIDs", (Object)carIDs);
                    // Search mode repacks only when all four of SAR, DAR, TAR and HAR are present.
                    // Missing CARs or AARs do not prevent the repack.
                    sourcePackageParameters.put("aarIDs", (Object)aarIDs);

                    // checks if a SAR, DAR, HAR and a TAR was found; otherwise repacking will not be performed
                    if(sarID != null && darID != null && tarID != null && harID != null)
                        performRepack = true;
                }
                else
                {
                	// initialize the source IDs
                	 String sarID = null;
                     String[] carIDs = null;
                     String[] aarIDs = null;
                     
                     // get the source package IDs
                     sarID = importResult.getField("ID/SAR");
                     carIDs = importResult.getField("ID/CARs") != null ? importResult.getField("ID/CARs").split(" ") : null; 
                     aarIDs = importResult.getField("ID/AARs") != null ? importResult.getField("ID/AARs").split(" ") : null;
                     
                	// put the returned ID's into sourcePackageParameters    
                	sourcePackageParameters.put("sarID", sarID);
                	sourcePackageParameters.put("carIDs", (Object)carIDs);
                    // In link mode darID, tarID and harID are never put into
                    // sourcePackageParameters, so the repack receives only SAR, CAR and AAR IDs.
                    sourcePackageParameters.put("aarIDs", (Object)aarIDs);
                	
                    
                	// checks if a SAR was found; otherwise repacking will not be performed                	    
                    if(sarID != null)
                        performRepack = true;
                }
              }
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
              return;
          }
            
          // Import errors are kept even when the repack runs. Repack errors are appended to them,
          // so one error list covers both steps.
          Vector errors = importResultSet.getErrors() != null ? importResultSet.getErrors() : new Vector();
          
          if(performRepack)   // if a valid SAR was found then repack
          {
              InfoBaseXmlResultSet packResultSet = null;
              
              try
            {
                  // These request parameters are read only when a repack will run; the import step
                  // does not use them.
                  String mapTargetID = request.getParameter("mapTargetID");
                String sourcePackage = request.getParameter("sourcePackage");
                String rePackedSourcePackageName = request.getParameter("rePackedSourcePackageName");
                    
                sourcePackageParameters.put("mapTargetID", mapTargetID);
                sourcePackageParameters.put("sourcePackage", sourcePackage);
                sourcePackageParameters.put("rePackedSourcePackageName", rePackedSourcePackageName);

                // pack the source package
                packResultSet = museInfoBase.repackSourcePackage(sourcePackageParameters);
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
                return;
            }
              
              // A null error list from the repack means the repack reported no errors.
              if (packResultSet.getErrors() != null)
              // if an error occured
              {
                  errors.addAll(packResultSet.getErrors());
              }
          }
        
          // errors is never null at this point. The check only matters for the size test.
          if (errors != null && errors.size()>0) 
          {
              // finish the process after error and display the error message
              getFactoryOutput().displayError(request, response, errors);
              // Every collected error is also logged, after it has been shown to the client.
              for(int i = 0; i < errors.size(); i++)
                log(ICELog.ERROR, "Error at import: " + errors.get(i));
            
          } 
          else {
              // On success the client receives the import result XML. The repack result set is
              // used only for its errors.
              getFactoryOutput().displayMessage(request, response, importResultSet.toXMLString());
          }
      }
      
      /**
       * Handler for <i>importAndPackMapFiles</i> method.
       * 
       * @param request       the http servlet request
       * @param response       the http servlet response
       */
      public void doImportAndPackMapFiles(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;

          try
          {
              resultSet = museInfoBase.importAndPackMapFiles(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);

              return;
          }
    
          Vector errors = resultSet.getErrors();
          if (errors != null && errors.size()>0) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, "");
          }
      }

      /**
       * Handler for <i>getAllExclusiveSources</i> method.
       * 
       * @param request       the http servlet request
       * @param response       the http servlet response
       */
      public void doGetAllExclusiveSources(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;

          try
          {
              // Takes no request parameters and catches every Exception.
              resultSet = museInfoBase.getAllExclusiveSources();
          }
          catch(Exception e)
          {
              getFactoryOutput().displayError(request, response, e);

              return;
          }
    
          Vector errors = resultSet.getErrors();
          if (errors != null && errors.size()>0) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
          }
      }

      /**
       * Handler for <i>getLastRepackedMapFile</i> method.
       * 
       * @param request       the http servlet request
       * @param response       the http servlet response
       */
      public void doGetLastRepackedMapFile(HttpServletRequest request, HttpServletResponse response)
      {
          Document doc = null;

          try
          {
              doc = museInfoBase.getLastRepackedMapFile(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);

              return;
          }
            // The document returned by the InfoBase is serialized as is.
            getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(doc));
      }

      /**
       * Handler for <i>getExclusiveSearchMapEntries</i> method.
       * Will return a list with all exclusive map entries (from the LIR excluded search map)
       * that are related to the current logged user
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetExclusiveSearchMapEntries(HttpServletRequest request, HttpServletResponse response)
      {            
          // The output root is created before the try, so the empty and error paths return the
          // same root element name.
          Document iceConfigDoc = ICEXmlUtil.createXmlDocument();
          Element iceConfigDocRoot = iceConfigDoc.createElement("ICE-CONFIG");
          iceConfigDoc.appendChild(iceConfigDocRoot);
          
          try
          {              
              // the partnerID and customerID used to get the list of exclusive sources
              String ownerIdentifier = getPartnerID();
              // getPartnerID falls back to the user name when no partnerID property is set, so
              // equality here means the user has no partner. Only users with a partner get the
              // customer suffix. Example: partnerID "P1" with customerID "C7" gives "P1.C7". A
              // user "jdoe" without a partner stays "jdoe". A partner user with an empty
              // customerID gives "P1." with a trailing dot.
              if(!ownerIdentifier.equals(getUserName()))
              {
                  ownerIdentifier += "." + getCustomerID(); 
              }
              
              InfoBaseXmlResultSet resultSet = museInfoBase.getExclusiveSources(ownerIdentifier);
              
              Document doc = resultSet.getXmlDocument();
              // Every ID element in the result counts as an exclusive target, wherever it sits in
              // the document.
              NodeList targetIDsNodeList = doc.getElementsByTagName("ID");
              int nodeListLen = (targetIDsNodeList == null ? 0 : targetIDsNodeList.getLength());
              List exclusiveTargetsForUser = new ArrayList();
              for (int i=0; i<nodeListLen; i++)
              {
                  Element current = (Element)targetIDsNodeList.item(i);
                  exclusiveTargetsForUser.add(ICEXmlUtil.getNodeValue(current));
              }
              // print the exclusive targets that will be added to the search map
              log(ICELog.DEBUG, "Obtained the list of exclusive sources for user [" + ownerIdentifier + "]: " + exclusiveTargetsForUser);
              
              // if there are not exclusive targets for the current user then it is unnecessary to go further
              if(exclusiveTargetsForUser.size() == 0)
              {
                  // With no exclusive sources the LIR search map is not read, and an empty
                  // ICE-CONFIG document is returned.
                  getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(iceConfigDoc));
                  return;
              }
              
              String lirCollection = "/db/infobase/SP/LIR/";
              String resourceID = "LIR.SEARCH_excluded_xml.xml";
              String responseString = museInfoBase.getInfoBaseManager().getXMLResourceFromDatabase(lirCollection, resourceID);
              
              Document searchMapDoc = ICEXmlUtil.createXmlDocument(responseString, false);
              // Each MAP element is one search map entry. Its TARGET child is compared with the
              // exclusive target IDs.
              NodeList lastExcludedList = searchMapDoc.getElementsByTagName("MAP");
              int lastExcludedListLen = (lastExcludedList == null ? 0 : lastExcludedList.getLength());
              
              List excludedTargetsFromMap = new ArrayList();
              for (int i=0; i<lastExcludedListLen; i++)
              {
                  Element current = (Element)lastExcludedList.item(i);
                  String currentTargetID = ICEXmlUtil.getChildValue(current, "TARGET");
                  excludedTargetsFromMap.add(currentTargetID);
         
                  if(exclusiveTargetsForUser.contains(currentTargetID)){
                      // Only MAP entries for this user's exclusive targets are deep-copied into
                      // the output document.
                      iceConfigDocRoot.appendChild(iceConfigDoc.importNode(current, true));
                  }
              }
              log(ICELog.DEBUG, "Obtained the list of sources excluded from map at the last RePack: "
                              + excludedTargetsFromMap);
              
              // Exclusive targets missing from the last excluded map only produce a warning and
              // add nothing to the output.
              int listLen = exclusiveTargetsForUser.size();
              for (int i=0; i<listLen; i++){
                    if (!excludedTargetsFromMap.contains(exclusiveTargetsForUser.get(i)))
                    {
                        log(ICELog.WARNING, "The [" + exclusiveTargetsForUser.get(i) + "] source's exclusivity has changed since the last repack.");
                    }
              }
              getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(iceConfigDoc));
          }
          catch(Exception ex){
              // Failures are returned as a plain message holding the exception text, not as an
              // error response.
              getFactoryOutput().displayMessage(request, response, ex.getMessage());
          }
      }
      
      
      /**
       * Handler for <i>getExclusiveConnectorsEntries</i> method.
       * Will return the connector, authenticator and authenticator group XML nodes
       * from the LIR excluded connectors map that are related to the
       * exclusive sources of the current logged user.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */
      public void doGetExclusiveConnectorsEntries(HttpServletRequest request, HttpServletResponse response)
      {          
          Document iceConfigDoc = ICEXmlUtil.createXmlDocument();
          Element iceConfigDocRoot = iceConfigDoc.createElement("ICE-CONFIG");
          iceConfigDoc.appendChild(iceConfigDocRoot);
          
          try
          {              
              // obtain the list of exclusive sources
              String ownerIdentifier = getPartnerID();
              // Same owner key rule as in doGetExclusiveSearchMapEntries: the partner ID alone for
              // users without a partner, otherwise "partner.customer". The two handlers must
              // agree, or they would report different exclusive sets.
              if(!ownerIdentifier.equals(getUserName()))
              {
                  ownerIdentifier += "." + getCustomerID(); 
              }
              
              InfoBaseXmlResultSet resultSet = museInfoBase.getExclusiveSources(ownerIdentifier);
              
              Document doc = resultSet.getXmlDocument();
              // Every ID element anywhere in the result document is taken as an exclusive target
              // ID.
              NodeList targetIDsNodeList = doc.getElementsByTagName("ID");
              int nodeListLen = (targetIDsNodeList == null ? 0 : targetIDsNodeList.getLength());
              List exclusiveTargetsForUser = new ArrayList();
              for (int i=0; i<nodeListLen; i++)
              {
                  Element current = (Element)targetIDsNodeList.item(i);
                  exclusiveTargetsForUser.add(ICEXmlUtil.getNodeValue(current));
              }
              // print the exclusive targets that will be added to the search map
              log(ICELog.DEBUG, "Obtained the list of exclusive sources for user [" + ownerIdentifier + "]: " + exclusiveTargetsForUser);
              
              // if there are not exclusive targets for the current user then it is unnecessary to go further
              if(exclusiveTargetsForUser.size() == 0)
              {
                  // A user with no exclusive sources gets an empty ICE-CONFIG root, and the LIR
                  // resources are not read.
                  getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(iceConfigDoc));
                  return;
              }
              // Both LIR resources are read from the same collection path used by
              // doGetExclusiveSearchMapEntries.
              String lirCollection = "/db/infobase/SP/LIR/";
              String resourceID = "LIR.SEARCH_excluded_xml.xml";
              String responseString = museInfoBase.getInfoBaseManager().getXMLResourceFromDatabase(lirCollection, resourceID);
              
              // creates a document starting from the response String
              Document searchMapDoc = ICEXmlUtil.createXmlDocument(responseString, false);                
              NodeList lastExcludedList = searchMapDoc.getElementsByTagName("MAP");
              int lastExcludedListLen = (lastExcludedList == null ? 0 : lastExcludedList.getLength());
            
              // for each user exclusive target, get his associated connector from the excluded search map
              List exclusiveTargets = new ArrayList();
              Set exclusiveConnectors = new HashSet();
              for (int i=0; i<lastExcludedListLen; i++)
              {
                  Element current = (Element)lastExcludedList.item(i);
                  String currentTargetID = ICEXmlUtil.getChildValue(current, "TARGET");
                  String currentConnector = ICEXmlUtil.getChildValue(current, "MODULE");
                  
                  // checks if current map entry is related to one of the user exclusive targets
                  if(exclusiveTargetsForUser.contains(currentTargetID)){
                      exclusiveTargets.add(currentTargetID);
                      // A Set keeps each connector once, even when several exclusive targets use
                      // the same MODULE. MODULE values are compared with connector class names
                      // below.
                      exclusiveConnectors.add(currentConnector);
                  }
              }
              log(ICELog.DEBUG, "Obtained the list of sources excluded from map at the last RePack (for the logged-in user): "
                              + exclusiveTargets);
              
              // Targets that are exclusive now but were not excluded at the last repack only
              // produce a warning. No connector entries are returned for them.
              int listLen = exclusiveTargetsForUser.size();
              for (int i=0; i<listLen; i++){
                    if (!exclusiveTargets.contains(exclusiveTargetsForUser.get(i)))
                    {
                        log(ICELog.WARNING, "The [" + exclusiveTargetsForUser.get(i) + "] source's exclusivity has changed since the last repack.");
                    }
              } 
              
              String connResourceID = "LIR.Connectors_excluded_xml.xml";
              String connResponseString = museInfoBase.getInfoBaseManager().getXMLResourceFromDatabase(lirCollection, connResourceID);
                             
              // creates a document starting from the response String
              Document connectorsDoc = ICEXmlUtil.createXmlDocument(connResponseString, false);
              log(ICELog.DEBUG, "Received Connectors_excluded_xml.xml :" + connResponseString);
              
              // read the connectors and authenticators maps from the MAP file
              Hashtable connectorsMap = MuseInfoBaseUtil.getConnectorsFromMapFile(connectorsDoc);
              Hashtable authenticatorsMap = MuseInfoBaseUtil.getAuthenticatorsFromMapFile(connectorsDoc);
              
              Set exclusiveAuthenticators = new HashSet();
              Set exclusiveAuthGroups = new HashSet();
              
              // get the related authenticators for the given exclusive connectors
              for(Iterator it = connectorsMap.values().iterator(); it.hasNext();)
              {
                  Connector con = (Connector) it.next();
                  // filtering the current connectors
                  if(exclusiveConnectors.contains(con.getClassName()))
                  {
                      // Only connectors matched directly from the search map contribute their
                      // authenticators and referenced groups.
                      List connAuth = con.getAuthenticatorsList();
                      for(Iterator j = connAuth.iterator(); j.hasNext();)
                      {
                          Authenticator auth = (Authenticator) j.next();
                          exclusiveAuthenticators.add(auth.getName());
                      }
                      List connAuthGroups = con.getReferedGroupsNames();
                      for( Iterator g = connAuthGroups.iterator(); g.hasNext();)
                      {
                          String groupName = (String) g.next();
                          exclusiveAuthGroups.add(groupName);
                      }
                  }
              }
              
              // Apply dependencies also...
              // In short terms:
              //     for each connector from exclusiveConnectors - get his dependencies
              //     for each future authenticator from connectors - get his dependencies
              boolean conAdded = false;
              // Expands exclusiveConnectors to the transitive closure of connector dependencies.
              // Each pass adds every dependency not yet in the set, and the loop repeats until a
              // pass adds nothing. Example: A depends on B and B depends on C. Pass one adds B,
              // pass two adds C, pass three adds nothing and the loop ends. The set only grows and
              // already known names are skipped, so cyclic dependencies still end.
              do {
                  // Each pass walks a snapshot of the set. Adding to the HashSet while iterating
                  // it directly would make its fail-fast iterator throw
                  // ConcurrentModificationException.
                  List tempCopy = new ArrayList();
                  tempCopy.addAll(exclusiveConnectors);
                  // Reset before every pass, so the do-while stops after the first pass that finds
                  // no new class name.
                  conAdded = false;
                  for(Iterator i = tempCopy.iterator(); i.hasNext();)
                  {
                      String conName = (String) i.next();
                      // The map is looked up by class name, both for the MODULE values from the
                      // search map and for the dependency names added here. A name with no entry
                      // in the map stays in the set but contributes no further dependencies.
                      Connector con = (Connector) connectorsMap.get(conName);
                      if(con==null)
                          continue;
                      List dependencies = con.getDependenciesClasses();
                      if(dependencies!=null)
                      {
                          for(Iterator j = dependencies.iterator(); j.hasNext();)
                          {
                              String className = (String) j.next();
                              // if depndencie not already added - add it
                              if(!exclusiveConnectors.contains(className))
                              {
                                  exclusiveConnectors.add(className);
                                  // mark that we added a new one
                                  conAdded = true;
                              }
                          }
                      }
                  }
              } while(conAdded); // while we did at least one loop cycle, repeat another one
              
              boolean authAdded = false;
              // Same fixed-point expansion for authenticators. It only follows names already
              // placed in exclusiveAuthenticators, with a snapshot per pass for the same
              // ConcurrentModificationException reason.
              do {
                  List tempCopy = new ArrayList();
                  tempCopy.addAll(exclusiveAuthenticators);
                  authAdded = false;
                  for(Iterator i = tempCopy.iterator(); i.hasNext();)
                  {
                      String authName = (String) i.next();
                      // Dependency names go into the same set as the authenticator names and are
                      // looked up with them. A dependency is therefore followed, and later output,
                      // only if it matches an authenticator name in the map and a name attribute
                      // in the file.
                      Authenticator auth = (Authenticator) authenticatorsMap.get(authName);
                      if(auth==null)
                          continue;
                      List dependencies = auth.getDependenciesClasses();
                      if(dependencies!=null)
                      {
                          for(Iterator j = dependencies.iterator(); j.hasNext();)
                          {
                              String className = (String) j.next();
                              // if depndencie not already added - add it
                              if(!exclusiveAuthenticators.contains(className))
                              {
                                  exclusiveAuthenticators.add(className);
                                  // mark that we added a new one
                                  authAdded = true;
                              }
                          }
                      }
                  }
              } while(authAdded); // while we did at least one loop cycle, repeat another one
              
                log(ICELog.DEBUG, "Obtained the list of connectors excluded from map at the last RePack (for the logged-in user): "
                              + exclusiveConnectors);
                
              log(ICELog.DEBUG, "Obtained the list of authenticators excluded from map at the last RePack (for the logged-in user): "
                          + exclusiveAuthenticators);
              log(ICELog.DEBUG, "Obtained the list of authenticators groups excluded from map at the last RePack (for the logged-in user): "
                        + exclusiveAuthGroups);
              
              // creates the connectors element which will contain all exclusive connectors XML node
              Element connectorsElem = iceConfigDoc.createElement("CONNECTORS");
              iceConfigDocRoot.appendChild(connectorsElem);
              
              // CONNECTOR elements are copied in the order of the connectors file, matched by
              // their class attribute. importNode with deep=true copies each whole subtree into
              // the output document, since DOM nodes cannot be appended across documents.
              NodeList connNodeList = connectorsDoc.getElementsByTagName("CONNECTOR");
              int connNodeListLen = (connNodeList == null ? 0 : connNodeList.getLength());
              // for each existing connector node, search if it's added in the exclusive connectors set
              for (int i=0; i<connNodeListLen; i++)
              {
                  Element connElement = (Element)connNodeList.item(i);
                  String className = connElement.getAttribute("class");
                  // append the connector node to the resulted tree, only if the connector class is in the exclusive connectors set
                  if(exclusiveConnectors.contains(className))
                  {
                      connectorsElem.appendChild(iceConfigDoc.importNode(connElement, true));
                  }
                    
              }
             
              // creates the authenticators element which will contain all exclusive authenticators XML node
              Element authenticatorsElem = iceConfigDoc.createElement("AUTHENTICATORS");
              iceConfigDocRoot.appendChild(authenticatorsElem);
              
              // get the XML list of authenticators elements, that are in the AUTHENTICATORS list
              NodeList authNodeList = connectorsDoc.getElementsByTagName("AUTHENTICATORS");
              int authNodeListLen = (authNodeList == null ? 0 : authNodeList.getLength());
              // When the file has several AUTHENTICATORS elements, only the last one in document
              // order is read.
              if(authNodeListLen > 0)
              {
                    // get the last element from the authenticators node
                    Element authElem = (Element) authNodeList.item(authNodeListLen - 1);
                    
                    // get the authenticators defined in that element
                    authNodeList = authElem.getElementsByTagName("AUTHENTICATOR");
                    authNodeListLen = (authNodeList == null ? 0 : authNodeList.getLength());
                    // for every authentication node, search if it's added in the exclusive authenticators set
                    for (int i=0; i<authNodeListLen; i++)
                    {
                        Element authElement = (Element)authNodeList.item(i);
                        // getAttribute returns "" for a missing attribute, so AUTHENTICATOR
                        // elements without a name are never copied.
                        String className = authElement.getAttribute("name");
                        // append the authenticator node to the resulted tree, only if it's name is in the exclusive authenticators set
                        if(!className.equals(""))
                        {
                            if(exclusiveAuthenticators.contains(className))
                            {
                                authenticatorsElem.appendChild(iceConfigDoc.importNode(authElement, true));
                            }
                        }
                    }
              }
                    
                // search for authentication groups that were referred by exclusive connectors
                NodeList authGroupList = connectorsDoc.getElementsByTagName("GROUP");
                // GROUP elements are searched in the whole connectors document, not only under the
                // last AUTHENTICATORS element. Matching groups are placed inside the output
                // AUTHENTICATORS element.
                int authGroupListLen = (authGroupList == null ? 0 : authGroupList.getLength());
              for (int i=0; i<authGroupListLen; i++)
              {
                  Element groupElement = (Element)authGroupList.item(i);
                  String groupName = groupElement.getAttribute("name");
                  // append the group node to the resulted tree, only if it's name is in the exclusive group set
                      if(exclusiveAuthGroups.contains(groupName))
                      {
                          authenticatorsElem.appendChild(iceConfigDoc.importNode(groupElement, true));
                      }
              }
              getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(iceConfigDoc));
          }
          catch(Exception ex){
              // Any failure, including a missing or unparsable LIR resource, is returned as a
              // plain message containing the exception text, not through displayError.
              getFactoryOutput().displayMessage(request, response, ex.getMessage());
          }
      }
      

      /**
       * Handler for <i>moveLastUpdated</i> method.
       * 
       * @param request    the http servlet request
       * @param response   the http servlet response
       */
      public void doMoveLastUpdated(HttpServletRequest request, HttpServletResponse response)
      {
          try
          {
              museInfoBase.moveLastUpdated(new HttpRequestParameters(request, i18nSupport, needsConversion));
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
    
              return;
          }

          getFactoryOutput().displayMessage(request, response, "");
      }
      
      /**
       * Handler for <i>importAuthorityRecord</i> method.
       * 
       * @param request   the http servlet request
       * @param response  the http servlet response
       */  
      public void doImportAuthorityRecord(HttpServletRequest request, HttpServletResponse response)
      {
          InfoBaseXmlResultSet resultSet = null;
        
          try 
          {
              // Record imports are stamped with the current user and the current time in UTC.
              Map parameters = new TreeMap();
            
              parameters.put("userID", getUserName());
              parameters.put("currentDate", MuseInfoBaseUtil.getUTCTime(new Date()));
              
            resultSet = museInfoBase.importAuthorityRecord(new HttpRequestParameters(request, i18nSupport, needsConversion), parameters);
          }
          catch(MuseInfoBaseException e)
          {
              getFactoryOutput().displayError(request, response, e);
            
              return;
          }
        
          Vector errors = resultSet.getErrors();
          if (errors != null && errors.size()>0) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
          }
      }
      
        /**
         * Handler for <i>doUpdateRecord</i> method.
         * 
         * @param request   the http servlet request
         * @param response  the http servlet response
         */
        public void doUpdateRecord(HttpServletRequest request, HttpServletResponse response)
        {
            InfoBaseXmlResultSet resultSet = null;
        
            try 
            {
                Map parameters = new TreeMap();
            
                parameters.put("userID", getUserName());
                parameters.put("currentDate", MuseInfoBaseUtil.getUTCTime(new Date()));
                
                // Same user and UTC timestamp parameters as doImportAuthorityRecord.
                resultSet = museInfoBase.updateRecord(new HttpRequestParameters(request, i18nSupport, needsConversion), parameters);
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
        
            Vector errors = resultSet.getErrors();
            if (errors != null && errors.size()>0) 
            {
                getFactoryOutput().displayError(request, response, errors);
            } 
            else {
                getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
            }
        }

    /**
     * Handler for <i>addSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doAddSerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // The current user name is passed to every serial number change: add, delete, extend,
            // enable and disable.
            museInfoBase.addSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), getUserName());
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
    
            return;
        }
    
        getFactoryOutput().displayMessage(request, response, "");
     }
    
    /**
     * Handler for <i>deleteSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doDeleteSerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            museInfoBase.deleteSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), getUserName());
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
    
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Handler for <i>extendSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doExtendSerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            museInfoBase.extendSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), getUserName());
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
    
            return;
        }
  
        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Handler for <i>enableSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doEnableSerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
      try
      {
          museInfoBase.enableSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), getUserName());
      }
      catch(MuseInfoBaseException e)
      {
          getFactoryOutput().displayError(request, response, e);
  
          return;
      }
  
      getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Handler for <i>disableSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
     public void doDisableSerialNumber(HttpServletRequest request, HttpServletResponse response)
     {
        try
        {
            museInfoBase.disableSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), getUserName());
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
    
            return;
        }
       
        getFactoryOutput().displayMessage(request, response, "");
     }
    
    /**
     * Handler for <i>getSerialProperties</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doGetSerialProperties(HttpServletRequest request, HttpServletResponse response)
    {
        String fileName = "serial.properties";
        
        try 
        {
          HttpRequestParameters req = new HttpRequestParameters(request, i18nSupport, needsConversion);
            String sn = request.getParameter("sn");
            // A missing or whitespace-only sn is rejected before the InfoBase is contacted.
            if (sn == null || sn.trim().length() == 0) {
                getFactoryOutput().displayError(request, response, "The [sn] parameter is empty.");
                return;
            }
            
            Document doc = null;
          try 
          {              
              // The serial number must verify before any properties are generated. Any exception
              // stops the handler with the verification message. The returned document is not
              // read, and doc is reused below for the response.
              doc = museInfoBase.getInfoBaseManager().verifySerialNumber(sn);
          }catch(Exception e)
          {                  
              log(4, "[verifySerialNumber] " + e.getMessage());
              getFactoryOutput().displayError(request, response, e.getMessage());
              return;
          }
                                  
            ByteArrayOutputStream serialOutStream = new ByteArrayOutputStream();          
            // The properties are generated into memory first, so a generation failure reaches the
            // outer catch before anything is written to the response.
            museInfoBase.generateSerialProperties(req, serialOutStream);
            
            // Same split as doDownloadMuseManual: "muse-xml" clients get the file Base64-encoded
            // in XML, other clients get a raw attachment named serial.properties.
            if (request.getScheme().equals("muse-xml")) 
            {         
                // create XML document
                doc = ICEXmlUtil.createXmlDocument();
                
                // create the root element and append it to the document
                Element resultElement = doc.createElement("RESULT");
                doc.appendChild(resultElement);
                  
                // create the FILE element and append it to the root
                Element fileElement = doc.createElement("FILE");
                resultElement.appendChild(fileElement);
                  
                // create the text node with the name of the file
                fileElement.appendChild(doc.createTextNode(fileName));
                // Records the generation time in UTC on the FILE element. The streamed variant
                // carries no date.
                fileElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date()));              

                // retrieve the content of the file encoded in BASE64 into a String
                String encodedFileString = ICEBase64.encode(serialOutStream.toByteArray());
                
                // create the DATA element and append it to the root
                Element dataElement = doc.createElement("DATA");
                dataElement.appendChild(doc.createTextNode(encodedFileString));
                resultElement.appendChild(dataElement);
                
                InfoBaseXmlResponse responseMessage = new InfoBaseXmlResponse();
                String referenceID = request.getParameter("REFERENCE_ID");
                responseMessage.setReference(referenceID);
                responseMessage.setResponseMessage(ICEXmlUtil.documentToString(doc));
                
                // send the response
                getFactoryOutput().displayResponse(request, response, responseMessage);
            }
            else 
            {                
                InputStream input = new ByteArrayInputStream(serialOutStream.toByteArray());                            
                response.setHeader("Content-disposition", "attachment; filename=\"" + fileName + "\"");
                // The properties are always offered as an attachment, whatever the client's
                // accepted types.
                sendStream(request, response, input, "application/binary");
            }
        }
        catch(Exception e) 
        {
            getFactoryOutput().displayError(request, response, e.getMessage());
        }
    }
    
    /**
     * Handler for <i>getSerialNumbers</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doGetSerialNumbers(HttpServletRequest request, HttpServletResponse response)
    {
        InfoBaseXmlResultSet resultSet = null;
    
        try
        {
            resultSet = museInfoBase.getSerialNumbers(new HttpRequestParameters(request, i18nSupport, needsConversion));
        }
        catch(Exception e)
        {
            getFactoryOutput().displayError(request, response, e);
    
            return;
        }
    
        Vector errors = resultSet.getErrors();
        if (errors != null && errors.size()>0) 
        {
            getFactoryOutput().displayError(request, response, errors);
        } 
        else {
            getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
        }
    }
    
    /**
     * Handler for <i>getNews</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doGetNews(HttpServletRequest request, HttpServletResponse response)
    {
        InfoBaseXmlResultSet resultSet = null;
        
        try
        {
            // News are selected for the resolved partner key, which is the user name for users
            // without a partner.
            resultSet = museInfoBase.getNews(new HttpRequestParameters(request, i18nSupport, needsConversion),getPartnerID());
        }
        catch(Exception e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        Vector errors = resultSet.getErrors();
        if (errors != null && errors.size()>0) 
        {
            getFactoryOutput().displayError(request, response, errors);
        } 
        else {
            getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
        }
    }
    
    /**
      * Handler for <i>getPartners</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
     public void doGetPartners(HttpServletRequest request, HttpServletResponse response)
     {
         InfoBaseXmlResultSet resultSet = null;
        
         try
         {
             resultSet = museInfoBase.getPartners(new HttpRequestParameters(request, i18nSupport, needsConversion));
         }
         catch(Exception e)
         {
             getFactoryOutput().displayError(request, response, e);
        
             return;
         }
        
         Vector errors = resultSet.getErrors();
         if (errors != null && errors.size()>0) 
         {
             getFactoryOutput().displayError(request, response, errors);
         } 
         else {
             getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
         }
     }    
     
    /**
     * Handler for <i>addRegistrationInformation</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doAddRegistrationInformation(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            museInfoBase.addRegistrationInformation(new HttpRequestParameters(request, i18nSupport, needsConversion));
        }
        catch(Exception e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Handler for <i>verifySerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doVerifySerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
        InfoBaseXmlResultSet resultSet = null;
        
        try
        {
            // The caller's remote address is passed with the verification request.
            resultSet = museInfoBase.verifySerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion), request.getRemoteAddr());
        }
        catch(Exception e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        Vector errors = resultSet.getErrors();
        if (errors != null && errors.size()>0) 
        {
            getFactoryOutput().displayError(request, response, errors);
        } 
        else {
            getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
        }    
    }

    /**
     * Handler for <i>getDevelopmentStatusCodes</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doGetDevelopmentStatusCodes(HttpServletRequest request, HttpServletResponse response)
    {
        String xmlResult = null;
        
        try
        {
            // Takes no request parameters. The XML is returned as produced.
            xmlResult = museInfoBase.getDevelopmentStatusCodes();
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, xmlResult);
    }

    /**
     * Handler for <i>updateTestStatusCodes</i> method. If no application ID is
     * provided, then this method will update the test stati for the
     * global application ID.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doUpdateTestStati(HttpServletRequest request, HttpServletResponse response)
    {
        String applicationID = MuseInfoBaseConfiguration.globalAppName;
        String messageStr = "";
        
        try
        {
            String providedApplicationID = request.getParameter("app");
            // A missing app parameter falls back to the global application and adds a note to the
            // output. An empty value is used as given.
            if (providedApplicationID == null) {
                messageStr = messageStr + "Application ID was not provided. The default application ID of " + applicationID + " will be used.\n";
            } else {
                applicationID = providedApplicationID;
            }
            museInfoBase.updateTestStatusCodes(applicationID);
        }
        catch(MuseInfoBaseException e)
        {
            // The fallback note is included with both the error and the success message.
            getFactoryOutput().displayError(request, response, messageStr + e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, messageStr + "Test Stati have been updated for application " + applicationID);
    }

    /**
     * Handler for <i>setSerialNotificationHistoryRecord</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doSetSerialNotificationHistoryRecord(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {
            museInfoBase.setSerialNotificationHistoryRecord(new HttpRequestParameters(request, i18nSupport, needsConversion));
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
            
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Handler for <i>denyExtensionSerialNumber</i> method.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     */
    public void doDenyExtensionSerialNumber(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {
            museInfoBase.denyExtensionSerialNumber(new HttpRequestParameters(request, i18nSupport, needsConversion));
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
            
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }
    

    
    /**
     * Extra preparing on session objects.
     */
    public void processExtraData()
    {
        // call super's method.
        super.processExtraData();
        
        // The views manager is built once per session from the user home and the group home in the
        // groups configuration. If building it fails it stays null, the error is only logged, and
        // a later call tries again.
        if(viewsManager == null)
        {
            try
            {
                String userHome = getSubject().getUserHome();
                MuseInfoBaseUserManager userManager = new MuseInfoBaseUserManager(MuseInfoBaseConfiguration.groupsConfigurationFile);
                String groupHome = userManager.getGroupHome(getSubject().getUserGroup());
                
                log(ICELog.DEBUG, "Group Home:" + groupHome);
                
                viewsManager = new UserViewsManager(userHome, groupHome);            
            }
            catch(Exception e)
            {
                log(ICELog.ERROR, "Error to create UserViewsManager: " + e.getMessage());
            }
        }
        
        try
        {
            // The connections manager exists only when source factories are configured. A new
            // manager is created on every call and replaces any earlier one.
            if(MuseInfoBaseConfiguration.sourceFactoriesConfiguration != null){
                connectionsManager = new InfoBaseConnectionsManager(MuseInfoBaseConfiguration.sourceFactoriesConfiguration);
                // Shares the session log so remote connection messages appear with the session's
                // own messages.
                connectionsManager.setLog(log);
            }
        }
        catch(Exception e)
        {
            log(ICELog.ERROR, "Error to create connections manager: " + e.getMessage());
        }
    }
    
    /**
     * Process the response of the infobase request and sent the result to the output stream.
     * 
     * @param   request         the http servlet request
     * @param   response        the http servlet response
     * @param   responseMessage InfoBase response object
     */
    public void displayResponse(
        HttpServletRequest request, 
        HttpServletResponse response, 
        InfoBaseXmlResponse responseMessage)
    {
        // Each block below has its own try, so a failed lookup never stops the response from being
        // rendered.
        try 
        {
            String lastGIBUpdate = (String)getAttribute("lastGIBUpdate");
            if (lastGIBUpdate == null) 
            {
                lastGIBUpdate = museInfoBase.getLastUpdate();
                if (lastGIBUpdate == null) 
                {
                    // A null lookup result is cached as "", so it is not queried again in this
                    // session. An exception caches nothing, so the next call retries.
                    lastGIBUpdate = "";
                }
                setAttribute("lastGIBUpdate", lastGIBUpdate);
            }
            request.setAttribute("lastGIBUpdate", lastGIBUpdate);
        }
        catch (Exception e)
        {
            log(ICELog.ERROR, "Could not get last GIB update date: " + e.getMessage());
        }

        // Each name serves three roles: the session attribute key, the key passed to
        // getUpdatedData, and the request attribute name. Every name has its own try, so one
        // failing lookup does not skip the others.
        String[] vars = {"newSourcesRepack", "updatedSourcesRepack", "failedSourcesRepack"};
        
        for (int i=0; i<vars.length; i++)
        {
            try 
            {
                String val = (String)getAttribute(vars[i]);
                if (val == null) 
                {
                    val = museInfoBase.getUpdatedData(vars[i]);
                    if (val == null) 
                    {
                        val = "";
                    }
                    setAttribute(vars[i], val);
                }
                request.setAttribute(vars[i], val);
            }
            catch (Exception e)
            {
                log(ICELog.ERROR, "Could not get value for " + vars[i] + ": " + e.getMessage());
            }
        }
        
        try
        {
            String partnerProducts = (String)getAttribute("partnerProducts");
            if (partnerProducts == null)
            {
                partnerProducts = museInfoBase.getPartnerProducts(getUserName(), getUserGroup());
                if (partnerProducts == null)
                {
                    partnerProducts = "";
                }
                setAttribute("partnerProducts", partnerProducts);
            }
            request.setAttribute("partnerProducts", partnerProducts);
            // cache and expose the partner information
            Map<String, String> partnerInformation = (Map<String, String>)getAttribute("partnerInformation");
            // Unlike the string values, partner information is cached only when non-empty. An
            // empty or null result is queried again on every call and is not exposed on the
            // request.
            if (partnerInformation == null || partnerInformation.isEmpty())
            {
                partnerInformation = museInfoBase.getPartnerInformation(getUserName());
                if (partnerInformation != null && !partnerInformation.isEmpty())
                {
                    setAttribute("partnerInformation", partnerInformation);
                }
            }
            if (partnerInformation != null && !partnerInformation.isEmpty()) {
                request.setAttribute("partnerInformation", partnerInformation);
            }            
        }
        catch (Exception e)
        {
            log(ICELog.ERROR, "Could not get partner products: " + e.getMessage());
        }
        
        try
        {
            String user = (String)getAttribute("user");
            if (user == null)
            {
                user = getUserName();
                if (user == null)
                {
                    user = "";
                }
                setAttribute("user", user);
            }
            request.setAttribute("user", user);
        }
        catch (Exception e)
        {
            log(ICELog.ERROR, "Could not get logged on user: " + e.getMessage());
        }
        
        // Called last so that every request attribute set above is available when the parent
        // renders the response. Each lookup above catches its own exceptions, so this call is
        // always reached.
        super.displayResponse(request, response, responseMessage);
    }
  
    /**
     * Clear the cache in the InfobaseManager.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doClearCacheFromInfobaseManager(HttpServletRequest request, HttpServletResponse response)
    {
        // clear the cache
        museInfoBase.clearCacheFromInfobaseManager();

        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Reindex a database collection.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doReindexCollection(HttpServletRequest request, HttpServletResponse response)
    {
        // get the collection to be reindexed from the parameter
        String collectionPath = request.getParameter("collectionPath");
        
        try
        {
            // Only XMLDBException is caught here. Other exceptions propagate to the caller.
            museInfoBase.reindexCollection(collectionPath);
        }
        catch(XMLDBException e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }
    
    /**
     * Create index for SAR collection.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doCreateSARIndex(HttpServletRequest request, HttpServletResponse response)
    {
        try 
        {    
            museInfoBase.createSARIndex();
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");
    }

    /**
     * Handler for <i>doQuery</i> method.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doQuery(HttpServletRequest request, HttpServletResponse response)
    {
        String functionName = request.getParameter("functionName");

        try {    
            // functionName is passed on exactly as sent in the request.
            museInfoBase.query(functionName);
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
        
            return;
        }
        
        getFactoryOutput().displayMessage(request, response, "");

    }
    
    /**
     * Handler for <i>doStoreFileIntoDatabase</i> method.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doStoreFileIntoDatabase(HttpServletRequest request, HttpServletResponse response) 
    {
        // Only multipart requests carry an uploaded file. Any other request type is rejected with
        // an error message.
        if (request instanceof MultipartRequestWrapper) 
        {
            MultipartRequestWrapper multipartRequest = (MultipartRequestWrapper)request;
            // The file must be sent in the form field named "uploadFile".
            FileItem fileItem = multipartRequest.getFileItem("uploadFile");
            if(fileItem==null)
            {    
                getFactoryOutput().displayError(request, response, "Upload file error: Unspecified file(uploadFile).");
                return;
            }
            
            // A file item whose base name is missing or blank is rejected before anything is
            // stored.
            String fileName = MultipartRequestWrapper.getFileBaseName(fileItem);
            if(fileName==null || fileName.trim().length()==0)
            {
                getFactoryOutput().displayError(request, response, "Upload file error: Unspecified file(baseName).");
                return;
            }
            
            try 
            {
                InputStream input = fileItem.getInputStream();
                // This HttpRequestParameters is built without the session's i18n settings, unlike
                // most handlers.
                museInfoBase.storeFileIntoDatabase(new HttpRequestParameters(request), input);
            }catch(Exception e){
                
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
            
            getFactoryOutput().displayMessage(request, response, "");
        }  
        else 
        {            
            getFactoryOutput().displayError(request, response, "Upload file error: Unspecified file(invalid request).");
        }
    }
    
    /**
     * Handler for <i>doExtractFileFromDatabase</i> method.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doExtractFileFromDatabase(HttpServletRequest request, HttpServletResponse response) 
    {
        String fileName = request.getParameter("fileName");
        try 
        {            
            // The whole file is held as a String and re-encoded as UTF-8 bytes before streaming.
            String responseContent = museInfoBase.extractFileFromDatabase(new HttpRequestParameters(request));
                
                // set the attachment file name
                response.setHeader("Content-disposition", "attachment; filename=\"" + fileName + "\"");
                    
                     // create the input stream from the response
                InputStream input = new java.io.ByteArrayInputStream(responseContent.getBytes("UTF-8"));
                   
                    // send the input stream to the response
                sendStream(request, response, input, getServletContext().getMimeType(fileName));
                    
                  // The attachment name and the MIME type both come from the fileName parameter.
                  return;
            
        }catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
            
            return;
        } catch(UnsupportedEncodingException e) {
            getFactoryOutput().displayError(request, response, e);
            
            return;
         }
    }
    
    /**
     * Extracts a file from the database and returns its content as a stream.
     * 
     * @param request   the http servlet request
     * @param response  the http servlet response
     * @return the file content as a stream, or null if the extraction failed
     */
    public InputStream doExtractStreamFromDatabase(HttpServletRequest request, HttpServletResponse response) 
    {
        // Returns null after an error has already been written to the response. Callers must check
        // for null and must not write to the response again.
        InputStream input = null;
        
        try 
        {            
            // The content is converted to UTF-8 bytes in memory. The returned stream needs no
            // external resource to be released.
            String responseContent = museInfoBase.extractFileFromDatabase(new HttpRequestParameters(request));
                    
                     // create the input stream from the response
                input = new java.io.ByteArrayInputStream(responseContent.getBytes("UTF-8"));
                    
            return input;
            
        }catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
        } catch(UnsupportedEncodingException e) {
            getFactoryOutput().displayError(request, response, e);
         }
         return input;
    }
    
    /**
     * Handler for <i>doParseChangesXml</i> method.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
     public void doParseChangesXml(HttpServletRequest request, HttpServletResponse response) 
     {
         InfoBaseXmlResult result = null;
        String museVersion = request.getParameter("ver");
        String docName = request.getParameter("fileName");
        
        try 
        {            
             result = museInfoBase.parseChangesXml(museVersion, docName);
             
         }catch(Exception e)
         {
             getFactoryOutput().displayError(request, response, e);
            
             return;
         } 
        
        // A null result is shown as an empty message.
        getFactoryOutput().displayMessage(request, response, (result != null ? result.toXMLString() : ""));
      }
 
     /**
     * Handler for <i>createMissingPatchRecords</i> method.
     * 
     * @param   request  the http servlet request
      * @param   response the http servlet response
      */ 
      public void doCreateMissingPatchRecords(HttpServletRequest request, HttpServletResponse response) 
      {
          InfoBaseXmlResultSet resultSet = null;
          
          try
          {
              resultSet = museInfoBase.createMissingPatchRecords();
          }
          catch(Exception e)
          {
              getFactoryOutput().displayError(request, response, e);
              
              return;
          }
          
          Vector errors = resultSet.getErrors();
          if (errors != null && !errors.isEmpty()) 
          {
              getFactoryOutput().displayError(request, response, errors);
          } 
          else {
              getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
          }
      }
      
      	/**
	 * Handler for <i>getUpdatedSources</i> method.
	 * 
	 * @param request
	 *            the http servlet request
	 * @param response
	 *            the http servlet response
	 */
	public void doGetUpdatedSources(HttpServletRequest request, HttpServletResponse response) {
		InfoBaseXmlResultSet result = null;

		try {
			result = museInfoBase.getUpdatedSources();
		} catch (MuseInfoBaseException e) {
			getFactoryOutput().displayError(request, response, e);

			return;
		}
		
    	// A null result is sent as an empty message rather than an error.
    	getFactoryOutput().displayMessage(request, response, (result != null ? result.toXMLString() : ""));       
	}

	/**
	 * Handler for <i>repackUpdatedSource</i> method.
	 * 
	 * @param request
	 *            the http servlet request
	 * @param response
	 *            the http servlet response
	 */
	public void doRepackUpdatedSource(HttpServletRequest request, HttpServletResponse response) {
		InfoBaseXmlResultSet result = null;
		Map sourcePackageParameters = new HashMap();
		String sar = request.getParameter("SAR");
		String dar = request.getParameter("DAR");
		String har = request.getParameter("HAR");
		String tar = request.getParameter("TAR");
		String carsParam = request.getParameter("CAR");
		String aarsParam = request.getParameter("AAR");
		
		// CAR and AAR take ";"-separated IDs here, e.g. "c1;c2" becomes ["c1","c2"].
		// doImportAndRepack splits on spaces instead. A missing parameter gives null.
		String[] cars = carsParam != null ? carsParam.split(";") : null;
		String[] aars = aarsParam != null ? aarsParam.split(";") : null;		
		
		sourcePackageParameters.put("sarID", sar);
		// The SAR ID doubles as the map target ID for this repack.
		sourcePackageParameters.put("mapTargetID", sar);
		sourcePackageParameters.put("darID", dar);
		sourcePackageParameters.put("harID", har);
		sourcePackageParameters.put("tarID", tar);
		sourcePackageParameters.put("carIDs", cars);
		sourcePackageParameters.put("aarIDs", aars);

		try {
			result = museInfoBase.repackUpdatedSource(sourcePackageParameters);
		} catch (MuseInfoBaseException e) {
			getFactoryOutput().displayError(request, response, e);
			return;
		}
		
    	getFactoryOutput().displayMessage(request, response, (result != null ? result.toXMLString() : ""));    		
	}
	
	
    /**
     * Handler for <i>exportPartnerSpRelatedRecords</i> method.
     * 
     * @param   request  the http servlet request
     * @param   response the http servlet response
     */
    public void doExportPartnerSpRelatedRecords(HttpServletRequest request, HttpServletResponse response) 
    {
        // obtains the partnerID
        String partnerID = getPartnerID();
        
        // obtains the last export report from the request
        String lastExportReport = request.getParameter("lastExportReport");
        
        InfoBaseXmlResponse xmlResponse = null;
        
        try
        { 
            // partnerID uses the fallback to the user name. lastExportReport may be null when the
            // parameter is absent.
            xmlResponse = museInfoBase.exportPartnerSpRelatedRecords(partnerID, lastExportReport);
        }
        catch(Exception e)
        {
            getFactoryOutput().displayError(request, response, e);
            
            return;
        }
        
        // Errors are sent together with the response message rather than replacing it.
        Vector errors = xmlResponse.getErrors();    
        getFactoryOutput().displayMessage(request, response, xmlResponse.getResponseMessage(), errors);
     }

    /**
	 * Handler for <i>importPartnerSpRelatedRecords</i> method.
	 * 
	 * @param request   the http servlet request
	 * @param response  the http servlet response
	 */
	 public void doImportPartnerSpRelatedRecords(HttpServletRequest request, HttpServletResponse response) 
     {
         // obtains the dbPath
         String dbPath = request.getParameter("dbPath");         
         String requestIP = request.getRemoteAddr();
         
         // sanity checks - if parameter is null or empty
         if(dbPath==null || dbPath.equals("")){
             // dbPath must be non-empty. The caller's remote address is passed with it to the
             // import.
             getFactoryOutput().displayError(request, response, new Exception("Missing parameter: [" + "dbPath" + "]"));
             return;
         }
         
         InfoBaseXmlResponse xmlResponse = null;
         
         try
         { 
             xmlResponse = museInfoBase.importPartnerSpRelatedRecords(dbPath, requestIP);
         }
         catch(Exception e)
         {
             getFactoryOutput().displayError(request, response, e);
        
             return;
         }
     
         Vector errors = xmlResponse.getErrors();    
         getFactoryOutput().displayMessage(request, response, xmlResponse.getResponseMessage(), errors);
      }
     
         /**
         * Handler for <i>getPartnerUpdatedSpIDs</i> method.
         * 
         * @param   request  the http servlet request
         * @param   response the http servlet response
         */
         public void doGetPartnerUpdatedSpIDs(HttpServletRequest request, HttpServletResponse response) 
     {                  
        // obtains the partnerID
        String partnerID = getPartnerID();
        
        // obtains the updatedAfter date
        String updatedAfterString = request.getParameter("updatedAfter");
        // A missing or empty updatedAfter is passed on as null. A value that does not parse is
        // rejected before the InfoBase is queried.
        Date updatedAfterDate = null;
        // sanity checks
        if(updatedAfterString != null && !updatedAfterString.equals(""))
        {
            try
            {
                updatedAfterDate = MuseInfoBaseUtil.UTC2LocalTimeZone(updatedAfterString);
            }
            catch (ParseException e) 
            {
                getFactoryOutput().displayError(request, response, new Exception("Unable to parse [updatedAfter] to UTC format: " + e.getMessage()));
                return;
            }
        }
        
        InfoBaseXmlResponse infoBaseXmlResponse = null;
        
        try
        {   
            // A null date is passed through when no updatedAfter value was given.
            infoBaseXmlResponse = museInfoBase.getPartnerUpdatedSpIDs(partnerID, updatedAfterDate);
        }
        catch(MuseInfoBaseException e)
        {
            getFactoryOutput().displayError(request, response, e);
            return;
        }

        Vector errors = infoBaseXmlResponse.getErrors();    
        getFactoryOutput().displayMessage(request, response, infoBaseXmlResponse.getResponseMessage(), errors);
     }
     
         /**
          * Handler for <i>autoUpdateSourceGroups</i> method.
          * 
          * @param   request  the http servlet request
          * @param   response the http servlet response
          */
          public void doAutoUpdateSourceGroups(HttpServletRequest request, HttpServletResponse response) 
          {
              // Obtain the groupID/s from the request
              String[] sourceGroupIDs = request.getParameterValues("groupID");
              // sanity checks
              if((sourceGroupIDs == null) || (sourceGroupIDs.length==0) || (sourceGroupIDs[0].length()==0)){
                  // Several groupID values are accepted. Only the first value is checked for being
                  // empty.
                  getFactoryOutput().displayError(request, response, "Missing parameter: [groupID].");
                  return;
              }
              
              InfoBaseXmlResponse xmlResponse = null;
              
              try
              {
                  // All groupID values are passed as a fixed-size list backed by the request
                  // array.
                  xmlResponse = museInfoBase.autoUpdateSourceGroups(Arrays.asList(sourceGroupIDs));
              }
              catch(MuseInfoBaseException e)
              {
                  getFactoryOutput().displayError(request, response, e);
                  
                  return;
              }
              
               // display the result
              Vector errors = xmlResponse.getErrors();    
            getFactoryOutput().displayMessage(request, response, xmlResponse.getResponseMessage(), errors);
           }
       
          /**
           * Handler for <i>getSourcesListByStatus</i> method.
           * 
           * @param   request  the http servlet request
           * @param   response the http servlet response
           */
           public void doGetSourcesListByStatus(HttpServletRequest request, HttpServletResponse response) 
           {
               InfoBaseXmlResultSet resultSet = null;
               
               try
            {
                resultSet = museInfoBase.getSourcesListByStatus(new HttpRequestParameters(request, i18nSupport, needsConversion));
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
            
            Vector errors = resultSet.getErrors();
            if (errors != null && errors.size() > 0) 
            {
                getFactoryOutput().displayError(request, response, errors);
            } 
            else {
                getFactoryOutput().displayMessage(request, response, resultSet.toXMLString());
            }
         }
        
         /**
          * Handler for <i>getConflictualRecords</i> method.
          * 
          * @param   request  the http servlet request
          * @param   response the http servlet response
          */
        public void doGetConflictualRecords(HttpServletRequest request, HttpServletResponse response) 
        {
            InfoBaseXmlResultSet resultSet = null;
            
            try
            {
                resultSet = museInfoBase.getConflictualRecords();
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
            
            getFactoryOutput().displayMessage(request, response, resultSet.toXMLString(), resultSet.getErrors());
        }
        
        /**
          * Handler for <i>moveConflictualOrphanRecords</i> method.
          * 
          * @param   request  the http servlet request
          * @param   response the http servlet response
          */
        public void doMoveConflictualOrphanRecords(HttpServletRequest request, HttpServletResponse response) 
        {
            InfoBaseXmlResponse xmlResponse = null;
            
            try
            {
                // Errors travel with the response message, so a partial result is still shown.
                xmlResponse = museInfoBase.moveConflictualOrphanRecords(new HttpRequestParameters(request, i18nSupport, needsConversion));
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
        
            getFactoryOutput().displayMessage(request, response, xmlResponse.getResponseMessage(), xmlResponse.getErrors());
        }
      
        /**
          * Handler for <i>moveConflictualSourcePackage</i> method.
          * 
          * @param   request  the http servlet request
          * @param   response the http servlet response
          */
        public void doMoveConflictualSourcePackage(HttpServletRequest request, HttpServletResponse response) 
        {
            InfoBaseXmlResponse xmlResponse = null;
            
            try
            {
                xmlResponse = museInfoBase.moveConflictualSourcePackage(new HttpRequestParameters(request, i18nSupport, needsConversion));
            }
            catch(MuseInfoBaseException e)
            {
                getFactoryOutput().displayError(request, response, e);
            
                return;
            }
        
            getFactoryOutput().displayMessage(request, response, xmlResponse.getResponseMessage(), xmlResponse.getErrors());
         }
        
        /**
         * Handler for <i>getRecordIDsInfo</i> method.
         * 
         * @param request       the http servlet request
         * @param response      the http servlet response
         */
        public void doGetRecordIDsInfo(HttpServletRequest request, HttpServletResponse response) 
        {
            String recordIDsString = request.getParameter("recordIDs");
            String recordTypesString = request.getParameter("recordTypes");
            String appendRemoteInfoString = request.getParameter("appendRemoteInfo");
            String prefixValidateString = request.getParameter("prefixValidate");
            boolean appendRemoteInfo = false;
            boolean prefixValidate = false;
            String timeout = request.getParameter("timeout");
            
            Document recordIDsResponseDoc = null;
            InfoBaseRecordIDsManager validator = null;
            
            try {
                if(recordIDsString == null || recordIDsString.isEmpty())
                    throw new MuseInfoBaseException("[recordIDs] parameter is empty.");
                if(recordTypesString == null || recordTypesString.isEmpty())
                    throw new MuseInfoBaseException("[recordTypes] parameter is empty.");
                // The split serves only to compare entry counts; the original strings are passed
                // on unchanged. String.split drops trailing empty entries. Example: "a;b;" counts
                // as 2, so it matches "SAR;DAR", but ";a" counts as 2 with an empty first entry.
                String[] recordIDs = recordIDsString.split(";");
                String[] recordTypes = recordTypesString.split(";");
                if(recordIDs.length != recordTypes.length)
                    throw new MuseInfoBaseException("Different number of entries in [recordIDs] and [recordTypes].");
                // verify if the timeout is a valid integer
                int timeoutValue = 0;
                // A missing or empty timeout is passed on as 0. A non-numeric value is turned into
                // a MuseInfoBaseException and reported like the other parameter errors.
                if(timeout != null && !timeout.isEmpty()){
                    try{
                        // Boolean.parseBoolean returns true only for "true" in any letter case.
                        // Any other text yields false rather than an error, for both
                        // appendRemoteInfo and prefixValidate.
                        timeoutValue = Integer.parseInt(timeout);
                    }
                    catch(NumberFormatException e){
                        throw new MuseInfoBaseException("Invalid value for timeout parameter:" + timeout);
                    }
                }
                // verify if the appendRemoteInfo is a valid value(true, false)
                if(appendRemoteInfoString != null && !appendRemoteInfoString.isEmpty())
                    appendRemoteInfo = Boolean.parseBoolean(appendRemoteInfoString);
                // verify if the prefixValidate is a valid value - e.g.(true, false)
                if(prefixValidateString != null && !prefixValidateString.isEmpty())
                    prefixValidate = Boolean.parseBoolean(prefixValidateString);           
                // lets get the RecordIDs information
                validator = new InfoBaseRecordIDsManager(museInfoBase.getInfoBaseManager(), connectionsManager);
                // connectionsManager is passed as is and may be null when no source factories
                // configuration was loaded.
                validator.setLog(log);
                recordIDsResponseDoc = validator.getRecordIDsInfoResponse(recordIDsString, recordTypesString, appendRemoteInfo, prefixValidate, timeoutValue);
            }
            catch(Exception e) {
                // Every exception, including the parameter checks thrown above, ends here. The
                // message goes to the error log and the full stack trace only to the debug log.
                log(ICELog.ERROR, "Unable to retrieve records information: " + e.getMessage());
                log(ICELog.DEBUG, "Unable to retrieve records information: " + MuseServletUtil.getStackTrace(e));
                getFactoryOutput().displayError(request, response, e);
                return;
            }
            // This point is reached only when no exception occurred, so recordIDsResponseDoc has
            // been assigned.
            getFactoryOutput().displayMessage(request, response, ICEXmlUtil.documentToString(recordIDsResponseDoc));
        }
        
        /**
         * Notification when Http Session data is unbound.
         * In this class is used to close the connections to the remote InfoBase servers
         * 
         * @param event - event when session is destroyed
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            // Remote InfoBase connections are shut down before the parent unbinding runs. A
            // shutdown failure is only logged, so super.valueUnbound always runs.
            log(ICELog.NOTICE, "Unbinding Global InfoBase Session from httpSession...");
            
            // shutting down all remote InfoBase server connections
            if (connectionsManager != null)
            {
                try
                {
                    connectionsManager.shutdownConnections();                
                } catch (Exception e)
                {
                    log(ICELog.ERROR, "Error occurs when shutdown remote infobase server connections.");
                }
            }
            super.valueUnbound(event);
        }
        
        
        /**
         * Class testing purpose only
         * @param args
         */
        public static void main(String[] args){
            try{
                ICEURLReaderFTPConnection conn = new ICEURLReaderFTPConnection();
                conn.connect("ftp.example");
                conn.login("ftpuser","<password>");
                long size = conn.getFileSize("/tmp/ftp-tests/a");
                System.out.println("file size="+size);
                InputStream is = conn.createInputStream("/tmp/ftp-tests/a");
                byte[] buf = new byte[8192];
                int count;
                while((count = is.read(buf, 0, buf.length)) != -1){
                    String read = new String(buf, 0, count);
                    System.out.println("read: " + read);
                }
                conn.disconnect();
                
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        
}
