package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.JarUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResult;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MuseInfoBase implements DocumentIdValidator {
    /** log instance */
    private static ICELog log = null;

    /** infoBaseManager instance */
    private InfoBaseManager infoBaseManager = null;

    private List<String> packageTypes = new ArrayList<String>();

    /**
     * Takes the source package from the temporary packages directory, or from the packages directory
     * if it is not in the temporary one, and copies it in the downloads directory, keeping its last
     * modified date, if it is more recent than the copy already in the downloads directory.
     * The source package is moved from temporary packages directory to the packages directory,
     * if it is in temporary packages directory.
     * Parameters:
     *         targetID  -    target ID (Mandatory)
     * Throws:
     *          MuseInfoBaseException
     */

    public void moveLastUpdated(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {
        String targetID = getParameter(request, "targetID");

        if (targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }

        if (targetID == null || targetID.length() == 0) {
            throw new MuseInfoBaseException("Invalid number of target IDs.");
        }
        // The target ID is joined directly to directory paths below, so only a bare file name may
        // pass.
        if (!isPlainFileName(targetID)) {
            throw new MuseInfoBaseException("Invalid target ID: " + targetID);
        }
        // The temporary packages directory is checked first. A package found there is treated as
        // the newest and is moved to the packages directory at the end.
        String mSource = MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + targetID;
        File fis =  new File(mSource);
        boolean inTempPackagesDir = true;
        if(!fis.exists())
        {
           inTempPackagesDir = false;
           mSource = MuseInfoBaseConfiguration.packagesDirectory + File.separator + targetID;
        }

        String mDest = MuseInfoBaseConfiguration.downloadDirectory + File.separator + targetID;
        fis =  new File(mSource);
        if(!fis.exists())
           mDest = MuseInfoBaseConfiguration.downloadDirectory + File.separator + targetID;
        File ms = new File(mSource);
        File md = new File(mDest);
            if(ms.exists())
            {
                long sd = ms.lastModified();

               // The package is copied only when there is no download copy yet, or when the source
               // is strictly newer. An equal timestamp counts as "not changed".
               if((!md.exists()) || (sd > md.lastModified()))
               {
                    log(4, "Moving " + targetID + ".");
                    // The old copy is deleted before the copy is made, so a stale file is never
                    // left under the destination name.
                    if(md.exists())
                       md.delete();
                      try {
                          FileUtil.copyFile(mSource, mDest);
                          md = new File(mDest);
                          // The source timestamp is stamped onto the copy. Without it, the next
                          // call would compare against the copy time and could skip a real update.
                          md.setLastModified(sd);
                      }
                      catch(FileNotFoundException e){ log(1, e.getMessage());
                          throw new MuseInfoBaseException(e.getMessage()); }
                      catch(IOException e){ log(1, e.getMessage());
                          throw new MuseInfoBaseException(e.getMessage()); }
             }
             else
               log(4, targetID + " not changed.");

            // The move happens only after the copy succeeded. If the copy failed, an exception has
            // already been thrown and the package stays in the temporary directory.
            try{
                  // A package that came from the packages directory is not moved again.
                  if(inTempPackagesDir)
                      FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,MuseInfoBaseConfiguration.packagesDirectory, targetID);
            }catch(IOException e){ log(1, e.getMessage());
                  throw new MuseInfoBaseException(e.getMessage()); }
         }else{
                // A missing source in both directories is logged and then thrown, not collected as
                // an error.
                log(1, targetID +" not found!");
                throw new MuseInfoBaseException(targetID +" not found!");
         }
     return;
    }

    /*
     * Returns the file name, name, update date, size and version of each source package
     * read from the InfoBase file inside the source package.
     * spDirectory is the main directory where the source packages are searched.
     *
     * A package that is not found or whose InfoBase file can't be read adds an error
     * to the result set and no result.
     * */
    private InfoBaseXmlResultSet getPackagesFileInfo(String[] packagesName, String spDirectory) throws MuseInfoBaseException {
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      Vector errors = new Vector();

      for(String packageName :  packagesName){
        String packageFileName = MuseInfoBaseUtil.doPackageFileName(packageName);
        // The ".sp" name replaces everything after the last dot. For example "abc.xyz" gives
        // "abc.sp". A name with no dot gets ".sp" appended, so "abc" gives "abc.sp".
        int lastPointIndex = packageName.lastIndexOf('.');
        String fileName = null;
        if (lastPointIndex==-1)
           fileName = packageName+".sp";
        else
           fileName = packageName.substring(0, lastPointIndex)+".sp";
        String jpath = ICEConfiguration.resolveVariables(spDirectory)+"/"+packageFileName;
        String infoBaseFile = "infobase/LIR."+MuseInfoBaseUtil.doID(packageName)+".xml";
        InputStream is = null;
        JarFile jarFile = null;
        // A missing package adds an error for that name and the loop goes on with the next one.
        if(!FileUtil.fileExists(jpath))
        {
             errors.add("File "+packageFileName+" not found.");
        }
        else
        {
          // If opening the jar or the entry fails, "is" stays null and the parse step below fails
          // too. That package ends up with two errors and no result.
          try{
              jarFile = JarUtil.createJarFile(jpath);
              is = JarUtil.getInputStream(jarFile,  infoBaseFile);
          }catch(Exception e){
             log(1, "Can't find InfoBase file [" + infoBaseFile + "] in [" + packageFileName + "] "+e.getMessage());
             errors.add("Can't find InfoBase file [" + infoBaseFile + "] in [" + packageFileName + "] "+e.getMessage());
             if(is !=null)
                 try{is.close();}
                 catch(IOException e1){log(1, "getPackagesFileInfo: " + e1.getMessage() + " : "+ MuseInfoBaseUtil.exceptionToString(e1));}
          }
          try{
              Document doc = ICEXmlUtil.createXmlDocument(is, false);
              InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
              xmlResult.addField("FILE_NAME", fileName);
              xmlResult.addField("NAME", ICEXmlUtil.getTagValue(doc, "NAME"));
              xmlResult.addField("DATE_UPDATED", ICEXmlUtil.getTagValue(doc, "DATE_UPDATED"));
              xmlResult.addField("SIZE", ICEXmlUtil.getTagValue(doc, "SIZE"));
              xmlResult.addField("VERSION", ICEXmlUtil.getTagValue(doc, "VERSION"));
              xmlResultSet.appendResult(xmlResult);
          }catch(Exception e){
              log(1, "Can't parse file [" + infoBaseFile + "]" + e.getMessage());
              errors.add("Can't parse file [" + infoBaseFile + e.getMessage());
          }

          // The entry stream is closed before its jar file, and each close is guarded on its own
          // so one failure does not skip the other.
          if(is !=null)
            try{is.close();}
            catch(IOException e){log(1, "getPackagesFileInfo -close jar file: "  + e.getMessage() );}
          if(jarFile !=null)
            try{jarFile.close();}
            catch(IOException e){log(1, "getPackagesFileInfo - close jar file: "  + e.getMessage() );}
        }
      }
      // Errors are set only when there are some, so callers can test getErrors() for null.
      if(errors.size()>0)
         xmlResultSet.setErrors(errors);
      return xmlResultSet;
  }

  public InfoBaseXmlResultSet getSourcePackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
  {
        String[] targetID = getParameters(request, "targetID");
        if (targetID == null) {
              throw new MuseInfoBaseException("Target ID is missing.");
        }
        Vector errors = new Vector();
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();


        // Each target is handled on its own. An exception for one target becomes an error entry
        // and does not stop the rest.
        for (int i = 0; i < targetID.length; i++) {
               try {
             InfoBaseXmlResultSet targetResultSet = getSourcePackageVersionInfo(targetID[i], spDirectory);
             // Only the first result of each per-target set is kept, because
             // getSourcePackageVersionInfo appends at most one result.
             if( targetResultSet.getFirstResult() != null) {
               xmlResultSet.appendResult(targetResultSet.getFirstResult());
             }
             if( targetResultSet.getErrors() != null )
               errors.addAll(targetResultSet.getErrors());
           }catch( Exception e ) {
             log(1, "getSourcePackagesVersionInfo: " + e.getMessage() );
             errors.add(e.getMessage());
           }
        }

        if (errors.size()>0)
            xmlResultSet.setErrors(errors);
        return xmlResultSet;
    }

   public InfoBaseXmlResultSet getGlobalPackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
   {
     String  [] targetIDs = getParameters(request, "targetID");
     String type = getParameter( request, "packagesType" );

     if (targetIDs == null)
         throw new MuseInfoBaseException("Target ID is missing.");
     // A missing packages type defaults to "Search".
     if(type == null)
         type = "Search";

     Vector errors = new Vector();
     InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

     try {
       Document doc =  infoBaseManager.getGlobalPackagesVersionInfo( targetIDs, type);
       // This replaces the empty set built above. If the manager call throws, the empty set is
       // returned with just the error.
       xmlResultSet = new InfoBaseXmlResultSet(doc);
       if( xmlResultSet.getErrors() != null )
         errors.addAll(xmlResultSet.getErrors());
     }catch( Exception e ) {
       log(1, "getGlobalPackagesVersionInfo: " + e.getMessage() );
       errors.add(e.getMessage());
     }

     if (errors.size()>0)
        xmlResultSet.setErrors(errors);
     return xmlResultSet;
   }


   public InfoBaseXmlResultSet getGlobalSourcePackagesVersionInfo( RequestParameters request, String spDirectory ) throws MuseInfoBaseException, MuseInfoBaseExceptions
   {

     String  [] targetIDs = getParameters(request, "targetID");
     if (targetIDs == null)
         throw new MuseInfoBaseException("Target ID is missing.");
      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      try {
         Document doc =  infoBaseManager.getGlobalSourcePackagesVersionInfo( targetIDs);
         xmlResultSet = new InfoBaseXmlResultSet(doc);
         if( xmlResultSet.getErrors() != null )
          errors.addAll(xmlResultSet.getErrors());
      }catch( Exception e ) {
        log(1, "getGlobalSourcePackagesVersionInfo: " + e.getMessage() );
        errors.add(e.getMessage());
      }
      if (errors.size()>0)
         xmlResultSet.setErrors(errors);
      return xmlResultSet;
   }


        /*
        * The method receives the target IDs list and returns the source packages info,
        * or, for a packages type other than Search, the packages info of that type.
        **/

    public InfoBaseXmlResultSet getSourcePackagesInfo(RequestParameters request) throws MuseInfoBaseException, MuseInfoBaseExceptions {

        String[] targetIDs = getParameters(request, "targetID");
        String type = getParameter( request, "packagesType" );
        if (targetIDs == null) {
              throw new MuseInfoBaseException("Target ID is missing.");
         }
        if(type == null)
            type = "Search";
        Vector errors = new Vector();
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

        try {
            Document doc = null;
            // With "Search" (the default) the manager's source package lookup is used. Any other
            // type goes through the typed packages lookup.
            if(type.equals("Search"))
                doc =  infoBaseManager.getSourcePackagesInfo(targetIDs );
            else
                doc = infoBaseManager.getPackagesInfo( targetIDs, type );
            xmlResultSet = new InfoBaseXmlResultSet(doc);
            if( xmlResultSet.getErrors() != null )
             errors.addAll(xmlResultSet.getErrors());

        }catch( Exception e ) {
                log(1, "getSourcePackagesInfo: " + e.getMessage() );
                errors.add(e.getMessage());
            }

        if (errors.size()>0)
            xmlResultSet.setErrors(errors);
        return xmlResultSet;

     }

    public InfoBaseXmlResultSet getPackagesStatus( RequestParameters request, String mode  ) throws MuseInfoBaseException, MuseInfoBaseExceptions{

      String [] targetID = getParameters( request, "targetID" );
      String type = getParameter( request, "packagesType" );

      if ( targetID == null)
           throw new MuseInfoBaseException("Target ID is missing.");
      if( type == null )
          type = "Search";

      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();

      try {
            // A missing packages type falls back to "Search" before it is passed on with the mode.
            Document doc = infoBaseManager.getPackageTestHistoryStatus( targetID, mode, type);
            xmlResultSet = new InfoBaseXmlResultSet(doc);
            if( xmlResultSet.getErrors() != null )
               errors.addAll(xmlResultSet.getErrors());

      }catch( Exception e ) {
          log(1,"getPackagesStatus: " + e.getMessage());
          errors.add(e.getMessage());
      }

      if (errors.size()>0 )
              xmlResultSet.setErrors(errors);

      return xmlResultSet;
    }

    public InfoBaseXmlResultSet getSourcePackagesStatus( RequestParameters request, String deliveryModeComponent)
            throws MuseInfoBaseException, MuseInfoBaseExceptions {

       // The two-argument form never computes the test status. It always takes the single-document
       // path.
       return getSourcePackagesStatus(request, deliveryModeComponent, false);
    }

    public InfoBaseXmlResultSet getSourcePackagesStatus( RequestParameters request, String deliveryModeComponent, boolean computeTestStatus)
            throws MuseInfoBaseException, MuseInfoBaseExceptions {

      String[] targetID = getParameters(request, "targetID");

      if (targetID == null) {
          throw new MuseInfoBaseException("Target ID is missing.");
      }

      Vector errors = new Vector();
      InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      // When computeTestStatus is true, each target is asked for separately and one result is
      // built per target. Otherwise the whole list goes in a single call and the result set is
      // built from the returned document.
      if(computeTestStatus)
      {
          for ( int i=0; i<targetID.length; i++)
          {
              try
              {
                   String testHistory = infoBaseManager.getTestHistoryStatus( targetID[i], deliveryModeComponent, computeTestStatus);
                    // A null status from the manager is reported as "200".
                    if ( testHistory == null )
                      testHistory = "200";
                    InfoBaseXmlResult infoBaseResult = new InfoBaseXmlResult();
                    infoBaseResult.addField("ID", targetID[i]);
                    infoBaseResult.addField("STATUS", testHistory );
                    xmlResultSet.appendResult(infoBaseResult);;
              }catch(Exception e)
              {
                  // A failing target adds only its message here and is not logged. The other
                  // targets still get results.
                  errors.add(e.getMessage());
              }
          }
      }
      else
      {
		  try {
              Document doc = infoBaseManager.getTestHistoryStatus(targetID, deliveryModeComponent);
              xmlResultSet = new InfoBaseXmlResultSet(doc);
              if (xmlResultSet.getErrors() != null)
                  errors.addAll(xmlResultSet.getErrors());
          } catch (Exception e) {
              log(1, "getSourcePackagesStatus: " + e.getMessage());
              errors.add(e.getMessage());
          }
	  }
      if (errors.size()>0)
          xmlResultSet.setErrors(errors);

      return xmlResultSet;
    }



    /* Returns the date, version and tier from the profile InfoBase file and the highest
     * status from the AHR InfoBase files of the source package
     * */
    public InfoBaseXmlResultSet getSourcePackageVersionInfo(String targetID, String spDirectory) throws MuseInfoBaseException, IOException {
        if ( targetID == null) {
            throw new MuseInfoBaseException("Target ID is missing.");
        }
        // The derived package file name is checked as well as the target ID, because it is the
        // name joined to the directory.
        String sourcePackageName = MuseInfoBaseUtil.doPackageFileName(targetID);
        if (sourcePackageName == null || !isPlainFileName(sourcePackageName)) {
            throw new MuseInfoBaseException("Invalid target ID: " + targetID);
        }
        String jpath = ICEConfiguration.resolveVariables(spDirectory) + File.separator + sourcePackageName;
        if(!FileUtil.fileExists(jpath))
         throw new FileNotFoundException("File "+jpath+" not found.");
         // There are three slots, one per file kind: slot 0 is the profile file, slot 1 is the
         // profile AHR file, slot 2 is the CAR AHR file. A kind that is not found leaves its slot
         // null, and that slot is skipped below.
         String[] infoBaseFiles = new String[3];
         int SARFileIndex = 0;
         int AHRSARFileIndex = 1;
         int AHRCARFileIndex = 2;
         Vector errors = new Vector();
         InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
         JarFile jarFile = null;
         try{
               jarFile = JarUtil.createJarFile(jpath);
               Enumeration jarEntries = jarFile.entries();
               String entryPrefix = "infobase/";
               // If several entries match the same kind, the last one met in jar order overwrites
               // the earlier ones.
               for (int assignedCount = 0; jarEntries.hasMoreElements() && assignedCount <= infoBaseFiles.length;) {
                        String jarEntry = ((JarEntry) jarEntries.nextElement()).getName();
                        if (isProfile(jarEntry, entryPrefix)) {
                             infoBaseFiles[SARFileIndex] = jarEntry;
                             assignedCount++;
                        }
                        else
                        if (isProfileAHR(jarEntry, entryPrefix)) {
                             infoBaseFiles[AHRSARFileIndex] = jarEntry;
                             assignedCount++;
                        }
                        else
                        if (jarEntry.startsWith(entryPrefix + "AHR.car_")) {
                             infoBaseFiles[AHRCARFileIndex] = jarEntry;
                             assignedCount++; }
                    }
               InfoBaseXmlResult xmlResult = new InfoBaseXmlResult();
               xmlResult.addField("NAME", targetID);
               xmlResult.addField("PACKAGE_NAME", sourcePackageName);
               xmlResult.addField("PACKAGE_SIZE", String.valueOf(new File(jpath).length()));

               InputStream is = null;
               String packageVersion = null;
               String packageDate = null;
               // "000" is the starting status. Any AHR file status that compares higher replaces
               // it, so the result is the highest status found, or "000" if there are no AHR
               // files.
               String overallStatus = "000";
               String tier = "";
               for (int i = 0; i < infoBaseFiles.length; i++) {
                   try {
                       if (infoBaseFiles[i] != null) {
                           is = JarUtil.getInputStream(jarFile,  infoBaseFiles[i]);
                           Document doc = ICEXmlUtil.createXmlDocument(is, false);
                           // Only the profile file supplies date, version and tier. Every other
                           // slot supplies only a status.
                           if (i == SARFileIndex) {
                               packageDate = ICEXmlUtil.getTagValue(doc, "PACKAGE_DATE");
                               packageVersion = ICEXmlUtil.getTagValue(doc, "PACKAGE_VERSION");
                               tier = ICEXmlUtil.getTagValue(doc, "TIER");
                           } else {
                               String status = ICEXmlUtil.getTagValue(doc, "STATUS");
                               overallStatus = (MuseInfoBaseUtil.compare(overallStatus, status)) <= -1 ? status : overallStatus;
                           }
                       }
                   } catch (FileNotFoundException e) {
                       log(1, "Can't find InfoBase file [" + infoBaseFiles[i] + "] in [" + sourcePackageName + "] " + e.getMessage());
                       errors.add("Can't find InfoBase file [" + infoBaseFiles[i] + "] in [" + sourcePackageName + "] " + e.getMessage());
                       if (is != null)
                           try {is.close();
                           } catch (IOException e1) { log(1, "getSourcePackageVersionInfo - close jar file: " + e1.getMessage()); }
                   } catch (IOException e) {
                       log(1, e.getMessage());
                       errors.add(e.getMessage());
                       if (is != null) {
                           try { is.close(); }
                           catch (IOException e1) { e1.printStackTrace(); log(1, "getSourcePackageVersionInfo - close jar file: " + e1.getMessage()); }
                       }
                   } catch (SAXException e) {
                       log(1, "Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
                       errors.add("Can't parse file [" + infoBaseFiles[i] + "]" + e.getMessage());
                   }
               }
               // A missing version is reported as an empty string. A missing date is passed
               // through as read.
               if (packageVersion == null)
                   packageVersion = "";
               xmlResult.addField("PACKAGE_DATE", packageDate);
               xmlResult.addField("PACKAGE_VERSION", packageVersion);
               xmlResult.addField("STATUS", overallStatus);
               xmlResult.addField("TIER", tier);
               xmlResultSet.appendResult(xmlResult);
         }catch(IOException e){
                log(1, "getSourcePackageVersionInfo - IOException: " + e.getMessage());
                errors.add(e.getMessage());
         }
         if(errors.size()>0)
           xmlResultSet.setErrors(errors);
         return xmlResultSet;
    }

    /**
     * Accepts only a bare file name, so a name cannot reach outside the directory it is joined to.
     * An empty name, "." and "..", or any name whose last path element differs from the whole
     * fails. For example "a/b" fails because getName() returns "b".
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0 && name.equals(new File(name).getName())
                && !name.equals(".") && !name.equals("..");
    }

    private boolean isProfileAHR(String file, String entryPrefix) {
        boolean isProfileAHR = false;
        // Type names are lower-cased for the AHR prefix, for example "AHR.sar_" for a type "SAR".
        // The profile check below uses the type exactly as stored.
        int length = packageTypes.size();
        for (int i = 0; i < length; i++) {
            String type = packageTypes.get(i).toLowerCase();
            if (file.startsWith(entryPrefix + "AHR." + type + "_")) {
                isProfileAHR = true;
                break;
            }
        }
        return isProfileAHR;
    }


    private boolean isProfile(String file, String entryPrefix) {
        boolean isProfile = false;
        int length = packageTypes.size();
        for (int i = 0; i < length; i++) {
            String type = packageTypes.get(i);
            // The prefix ends with a dot, so a type matches only whole-name profile files such as
            // "infobase/<type>.xml".
            if (file.startsWith(entryPrefix + type + ".")) {
                isProfile = true;
                break;
            }
        }
        return isProfile;
    }


public InfoBaseXmlResultSet setSourcePackagesDownloadInfo(RequestParameters request) throws MuseInfoBaseException {

	 String [] targetID = getParameters(request, "targetID");
	 // Only a missing parameter is rejected here. An empty array returns an empty result set with
	 // no errors.
	 if ( targetID == null )
		throw new MuseInfoBaseException("The targets list is empty.");

     Vector errors = new Vector();

     for ( int i=0; i<targetID.length; i++ ) {
        try {
			// Every target is written to the local download directory. A failure on one target is
			// collected and does not stop the others.
			InfoBaseXmlResultSet result = setSourcePackageDownloadInfo( MuseInfoBaseConfiguration.localDownloadDirectory, targetID[i] );
            if ( result.getErrors() != null )
               errors.addAll( result.getErrors());
        } catch( MuseInfoBaseException e ) {
               log(1, "setSourcePackageDownloadInfo:" + e.getMessage());
               errors.add(e.getMessage());
        }
   	 }

	// The returned set carries only errors. Successful targets add nothing to it.
	InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
      if (errors.size()>0) {
         xmlResultSet.setErrors(errors);
      }
    return xmlResultSet;
  }

}
