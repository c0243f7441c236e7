package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.JarUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmldb.api.base.XMLDBException;

public class MuseInfoBase implements DocumentIdValidator
{
  private static ICELog log = null;
  
  private InfoBaseManager infoBaseManager = null;

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages downloaded.
   * After the Source Package downloads is marked in the profile as "download".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageDownloadInfo(String location, String targetID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    if (targetID == null) throw new MuseInfoBaseException("Target ID is missing.");

    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID); // the Source archive file name
    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Sourch Archive local repository
    String ihrID = MuseInfoBaseUtil.doID(targetID);  // the IHR profile name; it is the InfoBase profile information attached of the Source Archive
    String infoBaseFile = "infobase/IHR." + ihrID + ".xml"; // the IHR xml profile in the source archive

    InputStream is = null;

    JarFile jarFile = null;

    Vector errors = new Vector();

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!FileUtil.fileExists(jpath))
    {
      throw new MuseInfoBaseException("Source package "+sourcePackageName+" not found in local source package repository.");
    }

    try
    {
      jarFile = JarUtil.createJarFile(jpath);

      Document doc = null;

      try {

        // An XMLDBException is swallowed so that a missing stored document falls through to the
        // copy packaged inside the archive.
        doc = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, targetID);

      }catch (XMLDBException e){}

      // Only when no stored document exists is the IHR entry inside the archive parsed; if that
      // also fails, doc stays null and the update below fails into the errors list.
      if (doc == null)
      {
        try
        {
          is = JarUtil.getInputStream(jarFile, infoBaseFile);

          doc = ICEXmlUtil.createXmlDocument(is, false);
        }
        catch (FileNotFoundException e)
        {
          log(1, "Can't find InfoBase file ["+infoBaseFile+"] in ["+sourcePackageName+"] " + e.getMessage());
          errors.add("Can't find InfoBase file ["+infoBaseFile+"] in ["+sourcePackageName+"] " + e.getMessage());

          if (is != null)
            try {is.close();}catch(java.io.IOException _ie) {log(1, "setSourcePackageDownloadInfo - close jar entry: " + _ie.getMessage());}

        }
        catch (IOException e)
        {
          log(1, e.getMessage());
          errors.add(e.getMessage());

          if (is != null)
            try {is.close();}catch(java.io.IOException _ie) {log(1, "setSourcePackageDownloadInfo - close jar entry: " + _ie.getMessage());}

        }
        catch (org.xml.sax.SAXException e)
        {
          log(1, "Can't parse file ["+infoBaseFile+"]" + e.getMessage());
          errors.add("Can't parse file ["+infoBaseFile + e.getMessage());
        }
        
      }

      // The same tags are written whether the document came from the database or the archive, so
      // re-running overwrites NAME, TYPE, DOWNLOAD_DATE and SOURCE with current values.
      try
      {
        ICEXmlUtil.setTagValue(doc, "NAME", targetID);

        ICEXmlUtil.setTagValue(doc, "TYPE", "download");

        ICEXmlUtil.setTagValue(doc, "DOWNLOAD_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(doc, "SOURCE", "file:"+jpath);

        // The document is stored under ihrID, which is derived from targetID alone, so repeated
        // downloads of one target update a single record.
        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, doc);
        
      } catch (Exception e)
      {
        log(1, "Can't update file ["+infoBaseFile + "]" + e.getMessage());
        errors.add("Can't update file ["+infoBaseFile + e.getMessage());
      }

    }catch(IOException e)
    {
      log(1, "setSourcePackageDownloadInfo - IOException: " + e.getMessage());
      errors.add(e.getMessage());
    }

    // Errors are collected rather than thrown, so a caller gets a result set whose errors are set
    // only when something failed.
    if (errors.size() > 0) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for all package files
   * from the local repository - Downloads package files.
   * The parameters are taken from request parameters and requires at least one parameter with the server pages submit
   * method.
   * <br>Multiple targets can be specified (parameter name "packageName").
   *
   * @param request  the RequestParameters object
   *
   * @exception MuseInfoBaseException  Throwed when no package names are given
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setPackageFilesDownloadInfo(RequestParameters request) throws MuseInfoBaseException
  {
    // A null array means no "packageName" parameter was supplied; an empty array is not rejected
    // and yields a result with no errors.
    String packageNames[] = getParameters(request, "packageName");

    if (packageNames == null)
    {
      throw new MuseInfoBaseException("The package names list is empty.");
    }

    int length = packageNames.length;

    Vector errors = new Vector();

    for (int i=0; i<length; i++)
    {
      try
      {
        // Each package is processed independently; a failure on one is recorded and the loop
        // continues with the rest.
        InfoBaseXmlResultSet result = setPackageFileDownloadInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                 packageNames[i]);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
         log(1, "setPackageFilesDownloadInfo:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a package file
   * from the local repository.
   * The package name is the ID of the IHR document that will be created or updated.
   *
   * @param location  The local directory from where the package file is retrived
   * @param packageName  This is the package file name
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setPackageFileDownloadInfo(String location, String packageName)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    if (packageName == null) throw new MuseInfoBaseException("Package name is missing.");

    String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + packageFileName;

    if (!FileUtil.fileExists(jpath))
    {
      throw new MuseInfoBaseException("Package "+packageFileName+" not found in local source packages repository.");
    }

    String ihrID = MuseInfoBaseUtil.doID(packageName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    Vector errors = new Vector();

    try
    {
      Document ihrDocument = null;

      try
      {
        // If the stored document is missing, the IHR template from the database is used instead;
        // if the template cannot be loaded either, ihrDocument stays null and the update fails
        // into the errors list.
        ihrDocument = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, packageFileName);
      }
      catch (XMLDBException e1)
      {
        // no IHR document available ... fall back to the IHR template stored in the database
        try
        {
          ihrDocument = ICEXmlUtil.createXmlDocument( infoBaseManager.getXMLResourceFromDatabase("/db/infobase/templates", "IHR.xxx.xml"), false);
        }
        catch(XMLDBException e2){log(2, "Can't load the IHR template: " + e2.getMessage());}
        catch(org.xml.sax.SAXException e3){log(2, "Can't load the IHR template: " + e3.getMessage());}
      }

      try
      {
        // ID is set explicitly because a template-based document does not yet carry this package's
        // identifier.
        ICEXmlUtil.setTagValue(ihrDocument, "ID", ihrID);

        ICEXmlUtil.setTagValue(ihrDocument, "NAME", packageName);

        ICEXmlUtil.setTagValue(ihrDocument, "TYPE", "download");

        ICEXmlUtil.setTagValue(ihrDocument, "DOWNLOAD_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(ihrDocument, "SOURCE", "file:"+jpath);

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, ihrDocument);

      } catch (Exception e)
      {
        log(1, "Can't update IHR document ["+ihrID + "]: " + e.getMessage());
        errors.add("Can't update IHR document ["+ihrID + "]: " + e.getMessage());
      }

    }catch(IOException e)
    {
      log(1, e.getMessage());
      errors.add(e.getMessage());
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a source archive from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   * <br>The parameters required are "targetID[]" (String array) and "applicationID" (String) retrived from
   * RequestParameters object.
   *
   * @param request  RequestParameters object containing the targetID (Srouce Archive) and application ID
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackagesInstallationInfo(RequestParameters request)
    throws MuseInfoBaseException
  {
    String targetID[] = getParameters(request, "targetID");

    String applicationID = getParameter(request, "applicationID");

    String packageType = getParameter(request, "packageType");

    // Defaults to "Search", matching the three-argument overload.
    if (packageType == null) packageType = "Search";

    if (targetID == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    Vector errors = new Vector();

    int length = targetID.length;

    for (int i=0; i<length; i++)
    {
      try
      {
        // All targets are read from the configured local download directory, not from a request
        // parameter.
        InfoBaseXmlResultSet result = setSourcePackageInstallationInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                       targetID[i], applicationID, packageType);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
         log(1, "setSourcePackagesInstallationInfo:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (errors.size() > 0) xmlResultSet.setErrors(errors);    

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for all package files
   * from the local repository - Install packages.
   * <br>The parameters are taken from request parameters and requires at least one parameter (called with the server pages submit
   * method) .
   * <br>Multiple targets can be specified.
   *
   * @param request  the request parameters; required parameters: (String) "applicationID" and (String[]) "packageName".
   * @return InfoBaseXmlResultSet result object
   *
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   */
  public InfoBaseXmlResultSet setPackageFilesInstallationInfo(RequestParameters request) throws MuseInfoBaseException
  {
    String packageNames[] = getParameters(request, "packageName");

    String applicationID = getParameter(request, "applicationID");

    // The application ID may be null; that makes each install global-level rather than
    // per-application.
    if (packageNames == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    int length = packageNames.length;

    Vector errors = new Vector();

    for (int i=0; i<length; i++)
    {
      try
      {
        InfoBaseXmlResultSet result = setPackageFileInstallationInfo(MuseInfoBaseConfiguration.localDownloadDirectory,
                                                                     packageNames[i], applicationID);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }
      catch (MuseInfoBaseException e)
      {
        log(1, "setPackageFilesInstallationInfo:" + e.getMessage());
        errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);

    return xmlResultSet;    
  }

  /**
   * Mark that the source package is automatic updated
   *
   * @param request  RequestParamtes object from the servlet page
   * @return a InfoBaseXmlResultSet object
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   */
  public InfoBaseXmlResultSet markSourcePackagesAutomaticUpdate(RequestParameters request) throws MuseInfoBaseException
  {
    String targetID[] = getParameters(request, "targetID");

    String applicationID = getParameter(request, "applicationID");

    if (targetID == null)
    {
      throw new MuseInfoBaseException("The targets list is empty.");
    }

    Vector errors = new Vector();

    int length = targetID.length;

    for (int i=0; i<length; i++)
    {
      try
      {
        // One failing target does not stop the others; its message is added to the shared error
        // list.
        InfoBaseXmlResultSet result = markSourcePackageAutomaticUpdate(targetID[i], applicationID);
        if (result.getErrors() != null) errors.addAll(result.getErrors());
      }catch (MuseInfoBaseException e)
      {
         log(1, "markSourcePackagesAutomaticUpdate:" + e.getMessage());
         errors.add(e.getMessage());
      }
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (errors.size() > 0) xmlResultSet.setErrors(errors);    

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   * @param applicationID the application ID
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageInstallationInfo(String location, String targetID, String applicationID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    // Delegates with the default package type "Search".
    return setSourcePackageInstallationInfo(location, targetID, applicationID, "Search");
  }

  /**
   * Set or update the IHR document attached to a source archive
   * from the local repository of packages.
   * The source archive is marked in the profile as "installed".
   *
   * @param location  The local directory from where the sorce package is downloaded
   * @param targetID  This is the package name as is defined in Muse Source Archive Index
   * @param applicationID the application ID
   * @param packageType  the package type written to the profile
   *
   * @exception MuseInfoBaseException  Throwed when the input parameters are not set correctly
   * @exception MuseInfoBaseExceptions Throwed when the input parameters are not set correctly
   *
   * @return InfoBaseXmlResultSet object
   */
  public InfoBaseXmlResultSet setSourcePackageInstallationInfo(String location, String targetID, String applicationID,
                                                               String packageType)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    // targetID is not checked for null here, unlike the download methods.
    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID); // the Source archive file name

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Source Archive local repository

    if (!FileUtil.fileExists(jpath)) throw new MuseInfoBaseException("File "+sourcePackageName+" not found.");

    // The application ID is prefixed to the target so each application gets its own IHR document;
    // without an application ID the name is the bare target, as in "ABC" versus "app1 ABC".
    String ihrName = ((applicationID != null) ? applicationID + " " : "") + targetID;

    String ihrID = MuseInfoBaseUtil.doID(ihrName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    // Slot 0 holds the archive profile entry and slot 1 the IHR entry; either may stay null if the
    // archive lacks it.
    String infoBaseFiles[] = new String[2];

    final int SARFileIndex = 0;
    final int IHRFileIndex = 1;

    String entryPrefix = "infobase/"; // the IHR xml profile location in the source archive

    InputStream is = null;

    JarFile jarFile = null;

    Vector errors = new Vector();

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

    try
    {
      jarFile = JarUtil.createJarFile(jpath);

      Document doc = null;

      try{

        doc = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, targetID);

      }catch (XMLDBException e){log(2, "Set Source Package installation info failed: " + e.getMessage());}

      String packageDate = null;
      String packageVersion = null;
      
      Enumeration jarEntries = jarFile.entries();
      String jarEntry = null;
      int assignedCount = 0;
      
      // locate the profile entry and the IHR entry inside the archive
      while( jarEntries.hasMoreElements() && assignedCount <= infoBaseFiles.length)
      {
        jarEntry = ((JarEntry)jarEntries.nextElement()).getName();
        
        // Profile entries are tested first and skip the IHR test, so an entry that matches both
        // rules fills only the profile slot.
        if (isProfile(jarEntry, entryPrefix))
        {
          infoBaseFiles[SARFileIndex] = jarEntry;
          assignedCount++;
          
          continue;
        }
        
        if (jarEntry.startsWith(entryPrefix+"IHR."))
        {
          infoBaseFiles[IHRFileIndex] = jarEntry;
          assignedCount++;
        }
      }

      int length = infoBaseFiles.length;
      
      for (int i=0; i<length; i++)
      {
        // The profile is read before the IHR entry because the slot order is fixed, so date and
        // version are known before the document is updated.
        if (infoBaseFiles[i] != null)
        {
          try
          {
            is = JarUtil.getInputStream(jarFile, infoBaseFiles[i]);

            if (i == SARFileIndex)
            {
              Document sarDoc = ICEXmlUtil.createXmlDocument(is, false);

              // Date and version come from the archive profile; if it is missing or unparsable
              // they stay null and are written as null below.
              packageDate = ICEXmlUtil.getTagValue(sarDoc, "PACKAGE_DATE");

              packageVersion = ICEXmlUtil.getTagValue(sarDoc, "PACKAGE_VERSION");
            }
            else
            {
              // A stored IHR document read from the database wins over the one packaged in the
              // archive; the packaged copy is parsed only when nothing was found.
              if (doc == null) doc = ICEXmlUtil.createXmlDocument(is, false);
            }
          }
          catch (FileNotFoundException e)
          {
            log(1, "Can't find InfoBase file ["+infoBaseFiles[i]+"] in ["+sourcePackageName+"] " + e.getMessage());
            errors.add("Can't find InfoBase file ["+infoBaseFiles[i]+"] in ["+sourcePackageName+"] " + e.getMessage());
            
            if (is != null)
              try {is.close();}catch(java.io.IOException _ie) {log(1, "setSourcePackageInstallationInfo - close jar entry: " + _ie.getMessage());}
              
          }
          catch (IOException e)
          {
            log(1, e.getMessage());
            errors.add(e.getMessage());
            
            if (is != null)
              try {is.close();}catch(java.io.IOException _ie) {log(1, "setSourcePackageInstallationInfo - close jar entry: " + _ie.getMessage());}
              
          }
          catch (org.xml.sax.SAXException e)
          {
            log(1, "Can't parse file ["+infoBaseFiles[i]+"]" + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
            errors.add("Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
          }
        }
      }

      try
      {
        // If no stored document exists and the archive has no readable IHR entry, doc is still
        // null here; the resulting exception is caught below and reported as an update error
        // instead of being thrown.
        Element root = doc.getDocumentElement();

        ICEXmlUtil.setTagValue(doc, "ID", ihrID);

        ICEXmlUtil.setTagValue(doc, "NAME", ihrName);

        ICEXmlUtil.setTagValue(doc, "TYPE", "install");

        ICEXmlUtil.setTagValue(doc, "INSTALL_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        // "A" marks an application-level install and "G" one with no application ID; APPLICATION
        // is then written as an empty string rather than left unset.
        ICEXmlUtil.setTagValue(doc, "INSTALL_LEVEL", (applicationID != null) ? "A" : "G");

        ICEXmlUtil.setTagValue(doc, "APPLICATION", (applicationID != null) ? applicationID : "");

        ICEXmlUtil.setTagValue(doc, "SOURCE", "file:"+jpath);

        ICEXmlUtil.setTagValue(doc, "PACKAGE_DATE", packageDate);

        // The size is read from the archive file on disk, whereas the package-file variant takes
        // it from the SIZE tag of the LIR document.
        ICEXmlUtil.setTagValue(doc, "PACKAGE_SIZE", String.valueOf(new File(jpath).length()));

        ICEXmlUtil.setTagValue(doc, "PACKAGE_TYPE", packageType);

        // When setTagValue returns null and a version is known, the PACKAGE_VERSION element is
        // appended to the root, so older profiles without that tag gain it. A null version never
        // creates the element.
        if ( (ICEXmlUtil.setTagValue(doc, "PACKAGE_VERSION", packageVersion) == null) && (packageVersion != null) )
        {
          Element versionElement = doc.createElement("PACKAGE_VERSION");
          root.appendChild(versionElement);
          versionElement.appendChild(doc.createTextNode(packageVersion));
        }

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, doc);
        
      } catch (Exception e)
      {
        // The file name reported may be null when the archive had no IHR entry.
        log(1, "Can't update file ["+infoBaseFiles[IHRFileIndex] + "]" + e.getMessage());
        errors.add("Can't update file ["+infoBaseFiles[IHRFileIndex] + e.getMessage());
      }

    }catch(IOException e)
    {
      log(1, e.getMessage());
      errors.add(e.getMessage());
    }

    if (errors.size() > 0) xmlResultSet.setErrors(errors);

    return xmlResultSet;
  }

  /**
   * Set or update the IHR document for a package file.
   * The installation informations are taken from LIR.xxx.xml found in the package file.
   * The ID of the IHR is given from the combination of application ID and package name.
   *
   * @param location the local source packages directory from where the package file is retrived
   * @param packageFileName  the package file name
   * @param applicationID the application ID
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseException
   * @throws com.soldetix.muse.factory.infobase.MuseInfoBaseExceptions
   * @return InfoBaseXmlResultSet
   */
  public InfoBaseXmlResultSet setPackageFileInstallationInfo(String location, String packageFileName, String applicationID)
    throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
    String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(packageFileName); // the Source archive file name

    String jpath = ICEConfiguration.resolveVariables(location) + File.separator + sourcePackageName; // from the Source Archive local repository

    if (!FileUtil.fileExists(jpath)) throw new MuseInfoBaseException("File "+sourcePackageName+" not found.");

    // As with source packages, the application ID prefix keeps installs for different applications
    // in separate IHR documents.
    String ihrName = ((applicationID != null) ? applicationID + " " : "") + packageFileName;

    String ihrID = MuseInfoBaseUtil.doID(ihrName);  // the IHR profile name; it is the InfoBase profile information attached of the package archive

    Vector errors = new Vector();
    
    try
    {
      Document ihrDocument = null;
      
      try
      {
        // Fall back to the database template when no IHR document exists for this ID.
        ihrDocument = infoBaseManager.getInfoBaseXmlDocument(4, ihrID, true, packageFileName);
      }
      catch (XMLDBException e1)
      {
        // no IHR document available ... fall back to the IHR template stored in the database
        try
        {
          ihrDocument = ICEXmlUtil.createXmlDocument( infoBaseManager.getXMLResourceFromDatabase("/db/infobase/templates", "IHR.xxx.xml"), false);
        }
        catch(XMLDBException e2){log(2, "Can't load the IHR template: " + e2.getMessage());}
        catch(org.xml.sax.SAXException e3){log(2, "Can't load the IHR template: " + e3.getMessage());}
      }
      
      JarFile jarFile = JarUtil.createJarFile(jpath);

      String entryPrefix = "infobase/";  // the xml profile entry location in the package file
      
      // The LIR entry name is built from the package name, not from ihrName, so it is the same for
      // every application.
      String infoBaseLirFile = entryPrefix + "LIR."+MuseInfoBaseUtil.doID(packageFileName)+".xml";
      
      InputStream is = null;
      
      String packageDate = null;
      String packageVersion = null;
      String packageSize = null;

      try
      {
        is = JarUtil.getInputStream(jarFile, infoBaseLirFile);
        
        Document lirDoc = ICEXmlUtil.createXmlDocument(is, false);
        
        // Date, version and size come from the LIR document; on any read or parse failure they
        // remain null and null values are still written.
        packageDate = ICEXmlUtil.getTagValue(lirDoc, "DATE_UPDATED");

        packageVersion = ICEXmlUtil.getTagValue(lirDoc, "VERSION");

        packageSize = ICEXmlUtil.getTagValue(lirDoc, "SIZE");
      }
      catch (FileNotFoundException e)
      {
        log(1, "Can't find InfoBase file ["+infoBaseLirFile+"] in ["+sourcePackageName+"]: " + e.getMessage());
        errors.add("Can't find InfoBase file ["+infoBaseLirFile+"] in ["+sourcePackageName+"]: " + e.getMessage());

        if (is != null)
          try {is.close();}catch(java.io.IOException _ie) {log(1, "setPackageFileInstallationInfo - close jar entry: " + _ie.getMessage());}
      }
      catch (IOException e)
      {
        log(1, "I/O Exception: " + e.getMessage());
        errors.add("I/O Exception: " + e.getMessage());

        if (is != null)
          try {is.close();}catch(java.io.IOException _ie) {log(1, "setPackageFileInstallationInfo - close jar entry: " + _ie.getMessage());}
      }
      catch (org.xml.sax.SAXException e)
      {
        log(1, "Can't parse file ["+infoBaseLirFile+"]" + e.getMessage() + " : " + MuseInfoBaseUtil.exceptionToString(e));
        errors.add("Can't parse file [" + infoBaseLirFile + "]" + e.getMessage());
      }
      
      try
      {
        // ihrDocument is null if both the stored document and the template failed to load; the
        // exception is caught below.
        Element root = ihrDocument.getDocumentElement();

        ICEXmlUtil.setTagValue(ihrDocument, "ID", ihrID);

        ICEXmlUtil.setTagValue(ihrDocument, "NAME", ihrName);

        ICEXmlUtil.setTagValue(ihrDocument, "TYPE", "install");

        ICEXmlUtil.setTagValue(ihrDocument, "INSTALL_DATE", MuseInfoBaseUtil.getUTCTime(new Date()));

        ICEXmlUtil.setTagValue(ihrDocument, "INSTALL_LEVEL", (applicationID != null) ? "A" : "G");

        ICEXmlUtil.setTagValue(ihrDocument, "APPLICATION", (applicationID != null) ? applicationID : "");

        ICEXmlUtil.setTagValue(ihrDocument, "SOURCE", "file:"+jpath);

        ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_DATE", packageDate);

        ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_SIZE", packageSize);

        // PACKAGE_VERSION is appended only when the tag is absent and a version was found, so a
        // null version never adds an element.
        if ( (ICEXmlUtil.setTagValue(ihrDocument, "PACKAGE_VERSION", packageVersion) == null) && (packageVersion != null) )
        {
          Element versionElement = ihrDocument.createElement("PACKAGE_VERSION");
          root.appendChild(versionElement);
          versionElement.appendChild(ihrDocument.createTextNode(packageVersion));
        }

        infoBaseManager.setInfoBaseXmlDocument(4, ihrID, ihrDocument);
      }
      catch (Exception e)
      {
        log(1, "Can't update IHR document ["+ihrID + "]: " + e.getMessage());
        errors.add("Can't update IHR document ["+ihrID + "]: " + e.getMessage());
      }

    }catch(IOException e)
    {
      log(1, e.getMessage());
      errors.add(e.getMessage());
    }

    InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
    
    if (!errors.isEmpty()) xmlResultSet.setErrors(errors);
    
    return xmlResultSet;
  }
}
