package com.soldetix.muse.factory.infobase.sessions;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.HttpRequestParameters;
import com.soldetix.muse.factory.infobase.MuseInfoBase;
import com.soldetix.muse.factory.infobase.MuseInfoBaseConfiguration;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;

public class LocalInfobaseSession extends FactoryBaseSession
{
   /**
    * This stays null until it is set by the constructor or by processExtraData. Each do* method
    * dereferences it without a null check.
    */
   protected MuseInfoBase museInfoBase = null;

   public LocalInfobaseSession()
   {
      this.museInfoBase = null;
      log(ICELog.NOTICE,"Starting Local InfoBase Session...");
   }


   /**
    * Creates a new instance of the session with this <i>museInfoBase</i>.
    *
    * @param museInfoBase  the module to provide the information access
    * @param infobaseLog   the log
    * @param sessionID     user's main session
    */
   public LocalInfobaseSession(MuseInfoBase museInfoBase, ICELog infobaseLog, String sessionID)
   {
      this.museInfoBase = museInfoBase;
      log(ICELog.NOTICE,"Starting Local InfoBase Session...");
   }   //   LocalInfobaseSession(MuseInfoBase, ICELog, String)


   public String toString()
   {
      // sessionID comes from the base class. The three-argument constructor does not assign it.
      return "[" + this.getClass().getName() + ": " + sessionID + "]";
   }


   /**
    * Gets the local packages <b>version</b> information.
    * Uses the HTTP parameters: <i>package, ancestor, aliasfor, filterfor, receipt no</i> and <i>receipt start</i>.
    * A vector with the names of the latest (or all) versions for every package will be returned.
    * If <i>aliasfor</i> or <i>filterfor</i> is given, a vector with the names of some packages complying a
    * criteria (packages that can be aliases for this package or packages that can be filtered for this package)
    * will be returned.
    *
    * @param request  containing the request parameter
    * @param response if there are no errors the parameter list will be printed here
    */
   public void doGetLocalPackagesVersionInfo(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // The local download directory from the configuration tells the infobase where to look
         // for the packages. This is the same call doGetLocalSourcePackagesVersionInfo makes, so
         // both request modes return identical output.
         infobaseResultSet = museInfoBase.getSourcePackagesVersionInfo(new HttpRequestParameters(request,i18nSupport,needsConversion), MuseInfoBaseConfiguration.localDownloadDirectory);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // The XML and the result set's errors are displayed together, so a partial result can carry
      // errors without being discarded. The result set is assumed non-null whenever no exception
      // was thrown.
      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doGetLocalPackagesVersionInfo


   /**
    * Gets the <b> local source packages</b> version information.
    * Uses the HTTP parameters: <i>package, ancestor</i> (should be "true" if the test-set packages should also be listed).
    * A vector with the names of the latest (or all) versions for every package will be returned.
    *
    * @param request  containing the request parameter
    * @param response if there are no errors the parameter list will be printed here
    *
    */
   public void doGetLocalSourcePackagesVersionInfo(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;

      try
      {
         // Identical to doGetLocalPackagesVersionInfo: same infobase call and same download
         // directory.
         infobaseResultSet = museInfoBase.getSourcePackagesVersionInfo(new HttpRequestParameters(request,i18nSupport,needsConversion), MuseInfoBaseConfiguration.localDownloadDirectory);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doGetLocalSourcePackagesVersionInfo


   public void doGetLocalPackagesStatus(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      // applicationID is checked here, before the infobase is called, because getPackagesStatus
      // receives it as a separate argument besides the full request parameters.
      String application = request.getParameter("applicationID");

      // The value is trimmed before its length is tested, so a value made only of whitespace is
      // rejected like a missing one. The untrimmed value is what gets passed on.
      if(application == null || application.trim().length() == 0)
      {
         getFactoryOutput().displayError(request, response, "Application is missing.");
         return;
      }

      try
      {
         infobaseResultSet = museInfoBase.getPackagesStatus(new HttpRequestParameters(request,i18nSupport,needsConversion), application);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }


   /**
    * Gets the <b>local source packages</b> status information.
    * Uses the HTTP parameters: <i>applicationID</i>.
    *
    * @param request  containing the request parameter
    * @param response used to display the resulted parameter
    */
   public void doGetLocalSourcePackagesStatus (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      // Same applicationID check as in doGetLocalPackagesStatus, applied before the source-package
      // status lookup.
      String application = request.getParameter("applicationID");

      // Both null and blank values stop the request with "Application is missing." and no infobase
      // call is made.
      if(application == null || application.trim().length() == 0)
      {
         getFactoryOutput().displayError(request, response, "Application is missing.");
         return;
      }

      try
      {
         infobaseResultSet = museInfoBase.getSourcePackagesStatus(new HttpRequestParameters(request, i18nSupport, needsConversion), application);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }


   /**
    * Gets the packages installation informations for a given <i>application</i>
    * identified by its application's ID.
    *
    * @param request  containing the request parameter
    * @param response used to display the implied parameter
    */
   public void doGetPackagesInstallHistoryInfo (HttpServletRequest request, HttpServletResponse response)
   {
      //this method is obsoleted by "doGetSourcePackagesInstallHistoryInfo"
      doGetSourcePackagesInstallHistoryInfo (request, response);
   }   


   /**
    * Gets the <b>source</b> packages installation informations for a given <i>application</i>
    * identified by its application's ID.
    * The infobase will give as a result the installations of all <b>target</b> packages that
    * are "included" in the given <b>application</b>.
    * If this application has its own source packages (like <b>source packages</b>, e.g.
    * "hilbert.init", but identified through its ApplicationID) the infobase will give also
    * their installation results. 
    *
    * @param request  containing the request parameter
    * @param response used to display the implied parameter
    */
   public void doGetSourcePackagesInstallHistoryInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // All parameters are forwarded unchanged. The infobase decides which target and source
         // package installations belong to the application.
         infobaseResultSet = museInfoBase.getSourcePackagesInstallationInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doGetSourcePackagesInstallHistoryInfo


   /**
    * Sets the packages download statistics into infobase.
    *
    * @param request  used to get the  parameter name-value pairs
    *                 Note: the names of the name-value pairs are also parameter's names in the header.
    *                       This means that the parameter "aaa"="bbb" ==> "filename"="Muffyman_d5.jar"
    *                       will be in the resulted XML as
    *                       <parameter aaa="bbb" filename="Muffyman_d5.jar"/>
    *                       in contrast with default sub-mode methods.
    * @param response  used to confirm the operation
    */
   public void doSetPackagesDownloadInfo (HttpServletRequest request, HttpServletResponse response)
   {
      //this method is obsoleted by "doSetSourcePackagesDownloadInfo"
      doSetSourcePackagesDownloadInfo (request, response);
   }   //   doSetPackagesDownloadInfo
                                                                    

   /**
    * Sets the <b>source package</b> download statistics into infobase.
    *
    * @param request  used to get the  parameter name-value pairs
    *                 Note: the names of the name-value pairs are also parameter's names in the header.
    *                       This means that the parameter "aaa"="bbb" ==> "filename"="Muffyman_d5.jar"
    *                       will be in the resulted XML as
    *                       <parameter aaa="bbb" filename="Muffyman_d5.jar"/>
    *                       in contrast with default sub-mode methods.
    * @param response  used to confirm the operation
    */
   public void doSetSourcePackagesDownloadInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // The request parameters are wrapped with the session's i18n settings, so any conversion
         // happens before the infobase sees the values.
         infobaseResultSet = museInfoBase.setSourcePackagesDownloadInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }


   /**
    * Sets the <b>installation status for a given package</b>.
    * Uses the HTTP parameters: <i>result</i> (hilbert exit code), <i>installprofile</i> (e.g. admin2), <i>lastrun</i>, <i>user, timeelapsed, application, installmode</i> (can be std or upd),
    *                            <i>osname</i>, <i>osversion</i>, <i>osarch</i>,
    *                            <i>userhomedir</i>, <i>userdomain</i> (windows only), <i>iexplorerver</i> (msie only),
    *                            <i>machinename</i>, <i>machineip</i>, <i>isadmin</i>,
    *                            <i>javavendor</i>, <i>javavendorurl</i>, <i>javaversion</i> and <i>entry</i>, <i>package</i> (belonging to "prerequisites" - optional).
    * @param request used to get parameters name-value pairs
    *                Note: the names of the name-value pairs are also parameter's names in the header.
    *                This means that the parameter "aaa"="bbb" ==> "result"="0" and "time"="xxx"
    *                will be in the resulted XML as
    *                <parameter aaa="bbb" result="0" time="xxx"/>
    *                in contrast with default sub-mode methods.
    * @param response used to confirm the operation
    */
   public void doSetPackagesInstallationInfo (HttpServletRequest request, HttpServletResponse response)
   {
      //this method is obsoleted by "doSetSourcePackagesInstallationInfo"
      doSetSourcePackagesInstallationInfo (request, response);
   }   //   doSetPackagesInstallationInfo


   /**
    * Sets the download information for package files into infobase.
    *
    * @param request  used to get the download information
    * @param response used to confirm the operation
    */
   public void doSetPackageFilesDownloadInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // This follows the same pattern as the other setters: an exception returns the error
         // page, and otherwise the XML is shown together with the result-set errors.
         infobaseResultSet = museInfoBase.setPackageFilesDownloadInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doSetPackageFilesDownloadInfo


   /**
    * Sets the status for a given <b>source package</b>.
    * Uses the HTTP parameters: <i>result</i> (-1 as error; 0 as "already installed" (only if
    *                            HTTP parameter <i>installmode</i> is "std"); 1 otherwise),
    *                            <i>time, application, version</i>, <i>installprofile</i>,
    *                            <i>applicationid, localmachineid</i> (PC/user/<i>application</i>),
    *                            <i>machinename, machineip, userhomedir, osname, osarch, osversion</i>,
    *                            <i>userdomain</i> (windows only), <i>javavendor, javavendorurl, javaversion, muffyarch</i> (32/64),
    *                            <i>iexplorerver</i> (including minor) (msie only), <i>installmode</i> (can be std or upd),
    *                            <i>user, displayname, email, isadmin</i>.
    *                            Update mode has also <i>errmsg</i> (not mandatory) and <i>errlevel</i> (error level; relevant only if <i>result</i> is -1).
    * @param request  used to get the install information
    * @param response used to confirm the operation
    */
   public void doSetSourcePackagesInstallationInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // The older doSetPackagesInstallationInfo also ends up here, so a change to this method
         // affects both request modes.
         infobaseResultSet = museInfoBase.setSourcePackagesInstallationInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doSetSourcePackagesInstallationInfo


   /**
    * Sets the status for a package file after it was installed (or downloaded).
    * <p>
    * Mandatory HTTP parameters: <i>operation, time, filename, packagename</i>, <i>result</i>, <i>errormessage</i>, <i>learnmode</i>.
    *
    * @param request  used to get the installation information
    * @param response printing the installation status
    */
   public void doSetPackageFilesInstallationInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // Both the result XML and the errors are reported back to the caller.
         infobaseResultSet = museInfoBase.setPackageFilesInstallationInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }


   /**
    * Gets the package files installation informations.
    *
    * @param request  containing the request parameter
    * @param response used to display the implied parameter
    */
   public void doGetPackageFilesInstallHistoryInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // A null result set here would fail at toXMLString, unlike in the test getters, which
         // check for null.
         infobaseResultSet = museInfoBase.getPackageFilesInstallationInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doGetPackageFilesInstallHistoryInfo


   /**
    * Sets the automatic update flag for a given machine in
    * a table in a given infobase connection.
    *
    * @param request request used to get the parameters for a given machine
    *
    * @param response used to confirm the operation
    */
   public void doMarkPackagesAutomaticUpdate (HttpServletRequest request, HttpServletResponse response)
   {
      //this method is obsoleted by "doMarkSourcePackagesAutomaticUpdate"
      doMarkSourcePackagesAutomaticUpdate (request, response);
   }   //   doMarkPackagesAutomaticUpdate


   /**
    * Sets the automatic update flag for a given <b>source package</b> in
    * a table in a given infobase connection.
    *
    * @param request request used to get the parameters for a given machine
    *
    * @param response used to confirm the operation
    */
   public void doMarkSourcePackagesAutomaticUpdate (HttpServletRequest request, HttpServletResponse response)
   {                            
      InfoBaseXmlResultSet infobaseResultSet = null;

      try
      {
         // The older doMarkPackagesAutomaticUpdate delegates to this method.
         infobaseResultSet = museInfoBase.markSourcePackagesAutomaticUpdate(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
	  getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doMarkSourcePackagesAutomaticUpdate


   /**
    * Sets the <b>uninstallation status for a given source package</b>.
    * Uses the HTTP parameters: <i>localmachineid</i> (PC/user/<i>application</i>: "PC" is machineip/lastIpByte or machinename and username or userhomedir),
    *                                                 something like "192-user1-hilbert" or "Mydocs-user1-hilbert"
    *                                                 if the field is empty the infobase will use client's IP/username
    *                                                 and "hilbert" (or other) will be added to this field.
    *                           <i>application</i>,
    *                           <i>machinename</i>,
    *                           <i>machineip</i>,
    *                           <i>time</i>,
    *                           <i>user</i>,
    *                           <i>sourcepackage</i> - the package that was uninstalled (optional).
    *
    * @param request used to get parameters name-value pairs
    *                Note: the names of the name-value pairs are also parameter's names in the header.
    *                This means that the parameter "aaa"="bbb" ==> "result"="0" and "time"="xxx"
    *                will be in the resulted XML as
    *                <parameter aaa="bbb" result="0" time="xxx"/>
    *                in contrast with default sub-mode methods.
    * @param response used to confirm the operation
    */
   public void doSetPackagesUninstallationInfo (HttpServletRequest request, HttpServletResponse response)
   {                
      //this method is obsoleted by "doSetSourcePackagesUninstallationInfo"
      doSetSourcePackagesUninstallationInfo (request, response);
   }   //   doSetPackagesUninstallationInfo


   /**
    * Sets the <b>uninstallation status for a given source package</b>.
    * Uses the HTTP parameters: <i>localmachineid</i> (PC/user/<i>application</i>: "PC" is machineip/lastIpByte or machinename and username or userhomedir),
    *                                                 something like "192-user1-hilbert" or "Mydocs-user1-hilbert"
    *                                                 if the field is empty the infobase will use client's IP/username
    *                                                 and "hilbert" (or other) will be added to this field.
    *                           <i>application</i>,
    *                           <i>machinename</i>,
    *                           <i>machineip</i>,
    *                           <i>time</i>,
    *                           <i>user</i>,
    *                           <i>sourcepackage</i> - the package that was uninstalled (optional).
    *
    * @param request used to get parameters name-value pairs
    *                Note: the names of the name-value pairs are also parameter's names in the header.
    *                This means that the parameter "aaa"="bbb" ==> "result"="0" and "time"="xxx"
    *                will be in the resulted XML as
    *                <parameter aaa="bbb" result="0" time="xxx"/>
    *                in contrast with default sub-mode methods.
    * @param response used to confirm the operation
    */
   public void doSetSourcePackagesUninstallationInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         // The older doSetPackagesUninstallationInfo delegates to this method, so both share this
         // behaviour.
         infobaseResultSet = museInfoBase.setSourcePackagesUninstallationInfo(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doSetSourcePackagesUninstallationInfo


   /**
    * Gets the test definition for the given request parameters.
    *
    * @param request parameters
    * @param response XML response
    */
   public void doGetTestDefinition (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         infobaseResultSet = museInfoBase.getTestDefinition(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      //if the test is not defined yet ==> empty output
      getFactoryOutput().displayMessage(request, response, (infobaseResultSet!=null?infobaseResultSet.toXMLString():""));     
   }   //   doGetTestDefinition


   /**
    * Sets the test definition from the given request parameters.
    *
    * @param request parameters
    * @param response XML response
    */
   public void doSetTestDefinition (HttpServletRequest request, HttpServletResponse response)
   {
      try
      {                   
         // The setter returns nothing to display. Success is signalled by an empty message, and
         // failure by the error page.
         museInfoBase.setTestDefinition(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
      getFactoryOutput().displayMessage(request, response, "");
   }   //   doSetTestDefinition


   /**
    * Gets the test history for a given machine and user.
    *
    * @param request parameters
    * @param response XML response
    */
   public void doGetTestHistory (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         infobaseResultSet = museInfoBase.getTestHistory(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      //if the test is not defined yet ==> empty output
      getFactoryOutput().displayMessage(request, response, (infobaseResultSet!=null?infobaseResultSet.toXMLString():""));      
   }



   /**
    * Sets the <b>test history of a machine-user</b>.
    *
    * Uses the HTTP parameters: <i>application</i> , <i>muffyarch</i>, <i>learnmode</i>, <i>user</i>, <i>osname</i> (e.g. "Windows+Vista"),
    *                           <i>osversion</i>, <i>osarch</i>, <i>machinename</i>, <i>machineip</i>, <i>testname</i>, <i>testdate</i>,
    *                           <i>testjar</i>, <i>muffyversion</i>, <i>infohilbertmessages</i>, <i>jvmversion</i> etc.
    *                           All these parameters are mandatory except <i>infohilbertmessages</i> (there is no need to have HILBERT messages
    *                           for all types of test !!!).
    *
    * @param request  used to get the  parameter name-value pairs
    *                 Note: the names of the name-value pairs are also parameter's names in the header.
    *                       This means that the parameter "aaa"="bbb" ==> "filename"="Muffyman_d5.jar"
    *                       will be in the resulted XML as
    *                       <parameter aaa="bbb" filename="Muffyman_d5.jar"/>
    *                       in contrast with default sub-mode methods.
    * @param response  used to confirm the operation
    */
   public void doSetTestHistory (HttpServletRequest request, HttpServletResponse response)
   {
      try
      {
         // Success is answered with an empty message. Only a MuseInfoBaseException is turned into
         // an error response.
         museInfoBase.setTestHistory(new HttpRequestParameters(request,i18nSupport,needsConversion));
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }
      getFactoryOutput().displayMessage(request, response, "");
   }   //   doSetTestHistory

   /**
    * Returns the local <b>file history</b> for a given package (version).
    * If the result contains errors, they are displayed instead of the file history.
    *
    * @param request  containing the parameters needed
    * @param response for printing the file history information
    */
   public void doGetLocalPackageFileInfo (HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;
      try
      {
         infobaseResultSet = museInfoBase.getPackagesFileInfo(new HttpRequestParameters(request,i18nSupport,needsConversion), MuseInfoBaseConfiguration.localDownloadDirectory);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // Unlike the sibling methods, this one shows either the XML or the errors, never both. Both
      // a null vector and an empty vector count as "no errors".
      Vector errors = infobaseResultSet.getErrors();
      if(errors == null || errors.size() == 0)
      {
         getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString());
      }
      else
      {
         // Only the error vector is sent, and the file history XML is dropped.
         getFactoryOutput().displayError(request, response,
                                         errors);
      }
   }   //   doGetLocalPackageFileInfo


   /**
    * Gets the local packages <b>file</b> information.
    * Uses the HTTP parameters: <i>package, version</i> (optional).
    * A vector with the name of the package (with its latest version)
    * (or of a given version, if that version is given) and all its files (with all
    * their versions) will be returned.
    *
    * @param request  containing the request parameter
    * @param response if there are no errors the parameter list will be printed here
    */
   public void doGetLocalPackagesFileInfo(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infobaseResultSet = null;

      try
      {
         // Same infobase call as doGetLocalPackageFileInfo, but errors are shown alongside the XML
         // instead of replacing it.
         infobaseResultSet = museInfoBase.getPackagesFileInfo(new HttpRequestParameters(request,i18nSupport,needsConversion), MuseInfoBaseConfiguration.localDownloadDirectory);
      }
      catch(MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, infobaseResultSet.toXMLString(), infobaseResultSet.getErrors());
   }   //   doGetLocalPackagesFileInfo


   /**
    * Returns the installation history record.
    *
    * @param request  used to get the parameters needed
    * @param response used to send the results, or an empty message if there is no result
    */
   public void doGetInstallationHistoryRecord(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResultSet infoBaseResultSet = null;

      try
      {
         // Any Exception is caught here, not just MuseInfoBaseException, so runtime failures from
         // the infobase are reported through displayError instead of propagating to the servlet
         // container.
         infoBaseResultSet = museInfoBase.getSourceInstallationHistoryRecord(new HttpRequestParameters(request, i18nSupport, needsConversion));
      }
      catch (Exception e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // A null result means there is no matching record, and it yields an empty message.
      getFactoryOutput().displayMessage(request, response, infoBaseResultSet != null ? infoBaseResultSet.toXMLString() : "");
   }   //   doGetInstallationHistoryRecord


   /**
    * Stores an uploaded installation history record in the infobase.
    *
    * @param request contains the record parameters
    * @param response answers with an empty message or the error occurred
    */
   public void doSetInstallationHistoryRecord(HttpServletRequest request, HttpServletResponse response)
   {
      try
      {
         // As in the getter, every Exception is turned into an error response. On success the
         // reply is an empty message.
         museInfoBase.setSourceInstallationHistoryRecord(new HttpRequestParameters(request, i18nSupport, needsConversion));
      }
      catch (Exception e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      getFactoryOutput().displayMessage(request, response, "");
   }


   /**
    * Gets a list of test history record collections.
    * Uses no HTTP parameters.
    *
    * @param request  the HTTP request
    * @param response used to display the list
    */
   public void doGetTestHistoryRecordCollectionList(HttpServletRequest request, HttpServletResponse response)
   {
      InfoBaseXmlResult infoBaseResult = null;

      try
      {
         // This call takes no request parameters; the whole list comes from the infobase.
         infoBaseResult = museInfoBase.getTestHistoryRecordCollectionList();
      }
      catch (Exception e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // A null result yields an empty message.
      getFactoryOutput().displayMessage(request, response, (infoBaseResult != null ? infoBaseResult.toXMLString() : ""));
   }


   /**
    * Removes the extra test entries from a test history record.
    * HTTP parameters:
    * <ul>
    *   <li>thrID - test history record ID (name)</li>
    *   <li>maxAllowedEntries - maximum number of entries allowed in the record</li>
    *   <li>deleteBatchSize - number of entries deleted in a batch</li>
    * </ul>
    *
    * @param request  containing the parameters
    * @param response used to display the result
    */
   public void doRemoveExtraTestEntriesFromTestHistoryRecord(HttpServletRequest request, HttpServletResponse response)
   {
      // Both numeric parameters are required. A missing parameter reaches Integer.parseInt as
      // null, which throws NumberFormatException and is reported like a malformed number.
      InfoBaseXmlResult infoBaseResult = null;
      String thrID = request.getParameter("thrID");
      // The value 500 only matters if parsing fails, and that path returns early, so the request's
      // maxAllowedEntries is always what gets passed on.
      int maximumAllowedEntries = 500;
      int deleteBatchSize;

      try
      {
         // maximumAllowedEntries is parsed before deleteBatchSize, so if both are bad, the error
         // shown is the one for maxAllowedEntries.
         maximumAllowedEntries = Integer.parseInt(request.getParameter("maxAllowedEntries"));
         deleteBatchSize =  Integer.parseInt(request.getParameter("deleteBatchSize"));
      }
      catch (NumberFormatException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // Parse errors and infobase errors go through separate catch blocks, so each kind returns
      // its own error message before any result is displayed.
      try
      {
         // thrID is passed on as read. It can be null when the parameter is absent, because only
         // the two numeric parameters are validated here.
         infoBaseResult = museInfoBase.removeExtraTestEntriesFromTestHistoryRecord(thrID, maximumAllowedEntries, deleteBatchSize);
      }
      catch (MuseInfoBaseException e)
      {
         getFactoryOutput().displayError(request, response, e);
         return;
      }

      // A null result produces an empty message rather than an error.
      getFactoryOutput().displayMessage(request, response, (infoBaseResult != null ? infoBaseResult.toXMLString() : ""));
   }


   public void valueBound(HttpSessionBindingEvent event)
   {
      log(ICELog.NOTICE,"Binding Local InfoBase Session to httpSession...");
   }

   public void valueUnbound(HttpSessionBindingEvent event)
   {
      log(ICELog.NOTICE,"Unbinding Local InfoBase Session from httpSession...");
   }

   /**
    * Runs the base class's extra-data handling first, then fills museInfoBase from the
    * "MuseInfoBase" extra data only when no instance was given to the constructor. Every do*
    * method calls museInfoBase directly, so this must run before the first request when the
    * no-argument constructor is used.
    */
   public void processExtraData()
   {
      super.processExtraData();
      // An instance passed to the three-argument constructor is kept; the extra data never
      // replaces it.
      if(museInfoBase == null)
      {
         museInfoBase = (MuseInfoBase) getExtraData("MuseInfoBase");
      }
   }
}
