package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.core.Importer;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;
import com.soldetix.muse.factory.infobase.security.ImportPermission;
import com.soldetix.muse.factory.infobase.security.RepackPermission;
import com.soldetix.muse.factory.infobase.util.FileUtil;
import com.soldetix.muse.factory.infobase.util.MuseInfoBaseUtil;
import com.soldetix.muse.factory.infobase.util.data.DocumentIdValidator;
import com.soldetix.muse.factory.infobase.util.data.InfoBaseXmlResultSet;
import com.soldetix.muse.factory.infobase.views.MuseInfoBaseViewEntry;
import com.soldetix.muse.factory.infobase.views.MuseInfoBaseViewXML;
import com.soldetix.muse.factory.infobase.views.UserViewsManager;
import com.soldetix.muse.xmldb.ibms.InfoBaseManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

public class MuseInfoBase implements DocumentIdValidator{

    private static ICELog log = null; 

    // the InfoBaseManager used to communicate with the DB
    private InfoBaseManager infoBaseManager = null;

    // the importer used for packing and repacking source packages
    private Importer importer = null;
    

    /**
     * execute an import view command
     * @param request the mandatory parameters for the command (viewID, sarID, sourcePackage)
     * @param viewsManager the active views manager
     * @param scriptParameters the global parameters
     * @return an <code>InfoBaseXmlResultSet</code> containing the result of the view
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet executeImportView(RequestParameters request, UserViewsManager viewsManager, Map scriptParameters) throws MuseInfoBaseException, MuseInfoBaseExceptions{

        String sarID = getParameter(request,"sarID");
        String sourcePackage = getParameter(request,"sourcePackage");

        //verify input parameters
        if(sarID == null)                  throw new MuseInfoBaseException("Target ID is missing.");
        if(sourcePackage == null)      throw new MuseInfoBaseException("Source Package name is missing.");

        //check for security
        SecurityManager sm = System.getSecurityManager();
        // Without an installed SecurityManager no permission is checked at all.
        if(sm != null){
            try{
                // The permission is named after the package, so a policy can grant import for
                // single packages.
                sm.checkPermission(new ImportPermission(sourcePackage));
            }catch(SecurityException se){
                log(1,"No permission to import package " + sourcePackage);
                throw new MuseInfoBaseException("No permission to import package " + sourcePackage);
            }
        }

        //get the requested view
        MuseInfoBaseViewXML museInfoBaseView = getView(request,viewsManager);

        //the result set of the view
        InfoBaseXmlResultSet infoBaseResultSet = null;

        try{
            //execute the view through xml:db process
            infoBaseResultSet = executeView(museInfoBaseView,request,scriptParameters);

        }catch(Exception ex){
              // Only the message is kept; the cause and its stack trace are lost.
              throw new MuseInfoBaseException(ex.getMessage());
        }

        //return the result set
        return infoBaseResultSet;
    }

    /**
     * update the current view xml document by running the view metadata query
     * @param request the mandatory parameters for the command (viewID)
     * @param viewsManager the active view manager
     * @param scriptParameters the global parameters
     * @return an <code>InfoBaseXmlResponse</code> object containing the result of the view updating
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResponse updateView(RequestParameters request, UserViewsManager viewsManager, Map scriptParameters) throws MuseInfoBaseException,
                                                                                                                                             MuseInfoBaseExceptions{
        //get the requested view
        MuseInfoBaseViewXML museInfoBaseView = getView(request,viewsManager);


        //the response
        InfoBaseXmlResponse response = null;

        try{
            
            //process view query
            String xquery = museInfoBaseView.processQuery(request,scriptParameters);
            //create a collection context
            String collection = "/db/infobase";

            log(8,"Execute XQUERY [updateView] :" + xquery + "\n");

            //execute the query
            String result = infoBaseManager.query(collection,xquery,100,1);

            log(8,"Result:" + result);

            //build the document for response
            Document docResponse = ICEXmlUtil.createXmlDocument(result,false);

            //build an InfoBaseXmlResultSet object out of it
            InfoBaseXmlResultSet infoBaseResultSet = new InfoBaseXmlResultSet(docResponse);
            // The view info and metadata are appended to this document's root, so they come after
            // the query results in the response.
            Document xmldoc = infoBaseResultSet.getXmlDocument();

            //process possible values

            museInfoBaseView.processPossiblesValues(xmldoc);

            // get the metaData of the view
            Element metaDataElement = museInfoBaseView.getMetaData(xmldoc, viewsManager);

            // get the view info
            Element viewInfoElement = museInfoBaseView.getViewInfo(xmldoc);

            // add the view info and the metaData to the xml document
            xmldoc.getDocumentElement().appendChild(viewInfoElement);
            xmldoc.getDocumentElement().appendChild(metaDataElement);

            //build the InfoBaseXmlResponse object
            response = new InfoBaseXmlResponse(0,ICEXmlUtil.nodeToString(xmldoc.getDocumentElement()),(Vector)null);

        }catch(Exception ex){
            log(1,"Execute Update View error: " + ex.getMessage()+
                              " : "+MuseInfoBaseUtil.exceptionToString(ex));
            throw new MuseInfoBaseException(ex.getMessage());
        }

        //return the response object
        return response;
    }


    /**
     * returns a muse info base view
     * @param request the request parameter that should contain the ID of the view
     * @param viewManager the active view manager
     * @return a <code>MuseInfoBaseViewXML</code> object
     * @throws MuseInfoBaseException when the request is missing the view ID
     *                               when no view matches the view ID
     *                               when the view file has errors
    */
    private MuseInfoBaseViewXML getView(RequestParameters request, UserViewsManager viewManager) throws MuseInfoBaseException{
        //get the view ID from RequestParameters
        String viewID = getParameter(request,"viewID");
        if(viewID == null) throw new MuseInfoBaseException("No ID for view.");

        //get the view definition file from manager
        String viewFileName = viewManager.getViewFile(viewID);
        // A name the manager does not know is checked only after variable resolution, so the null
        // check below has to come after resolveVariables.
        viewFileName = ICEConfiguration.resolveVariables(viewFileName);

        //check for the definition file
        if(viewFileName == null) throw new MuseInfoBaseException("View "+viewID+ " not found.");

        log(8,"Loading view file: " + viewFileName);

        //get the dom document for the view file
        Document doc = null;
        try{
            doc = ICEXmlUtil.createXmlDocument(new File(viewFileName),false);
        }catch(FileNotFoundException ex){
            log(1,"View  [" + viewID + "] definition file not found:" + ex.getMessage());
            throw new MuseInfoBaseException("View  [" + viewID + "] definition file not found.");
        }catch(IOException ex){
            log(1,"I/O error occured when processing view [" + viewID + "] definition file:" + ex.getMessage());
            throw new MuseInfoBaseException("I/O error occured when processing view [" + viewID + "] definition file.");
        }catch(SAXException ex){
            log(1,"XML error occured when processing view [" + viewID + "] definition file:" +
                             (ex.getException()!= null?ex.getException().getMessage():ex.getMessage()));
            // XML parse errors get the same message as I/O errors for the caller; the log keeps
            // the parser's underlying message.
            throw new MuseInfoBaseException("I/O error occured when processing view [" + viewID + "] definition file.");
        }

        //create a view with the doc loaded
        MuseInfoBaseViewXML museInfoBaseView = new MuseInfoBaseViewXML(doc);
        //set the view id
        museInfoBaseView.setId(viewID);

        // The view ID has already resolved to a file, so an entry for it is relied on here.
        MuseInfoBaseViewEntry museInfoBaseViewEntry = viewManager.getViewEntry(viewID);
        //set the init parameters
        museInfoBaseView.setInitParameters(museInfoBaseViewEntry.getInitParameters());

        //return the created view
        return museInfoBaseView;
    }



    /**
     *  Get the list of views that match some parameters:
     *  @param request the request object with filter parameters (type, level)
     *  @param viewManager instance of view manager
     *  @return the list of views as an xml string
     *  @throws MuseInfoBaseException
     */
    public String getViewsList(RequestParameters request, UserViewsManager viewManager) throws MuseInfoBaseException,
                                                                                               MuseInfoBaseExceptions{

        //check for view manager
        if(viewManager == null) throw new MuseInfoBaseException("User View Manager is empty.");

        //get the request parameters
        String type = getParameter(request,"type");
        // Missing filters fall back to type "list" and level "full".
        String level = getParameter(request,"level");

        //check the parameters for default values
        if(type == null) type = "list";
        if(level == null) level = "full";

        //get the views list
        Vector viewsEntries = viewManager.getViews(type,level);

        Document doc = null;
        Element root = null;

        //create a new Document
        doc = ICEXmlUtil.createXmlDocument();
        root = doc.createElement("LIST-VIEWS");
        doc.appendChild(root);

        //return the list data as an XML document
        Iterator i = viewsEntries.iterator();
        while(i.hasNext())
        {
                //get the data
                MuseInfoBaseViewEntry viewEntry = (MuseInfoBaseViewEntry)i.next();
                // Every entry is built with the same document so the elements can be appended to
                // its root directly.
                Element viewElement = viewEntry.toXML(doc);
                root.appendChild(viewElement);
        }

        String response = null;

        //finalize the document
        response = ICEXmlUtil.documentToString(doc);

        //and return the xml
        return response;
    }

    /**
     * verifies that a file path denotes a file located inside the given directory
     * @param directory the base directory
     * @param path the file path
     * @throws MuseInfoBaseException when the path points outside the directory
     */
    private static void checkInDirectory(String directory, String path) throws MuseInfoBaseException{
        try{
            // Both sides are canonicalized so that ".." segments and symbolic links are resolved
            // before comparing; a raw string compare would accept "dir/../other".
            String base = new File(directory + File.separator).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended only when the canonical base lacks one, so a root
            // directory like "/" is not turned into "//" while "/data/pkg" becomes "/data/pkg/";
            // this stops a sibling such as "/data/pkgX/file" from passing the prefix test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The target must lie strictly below the base: the base directory itself, after
            // canonicalization, has no trailing separator and therefore fails the test.
            if(!target.startsWith(prefix)) throw new MuseInfoBaseException("Invalid file name: " + path);
        }catch(IOException ex){
            // An I/O failure while resolving either path is reported as a rejection, so a path
            // that cannot be resolved is never treated as inside the directory.
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * Only presence is checked for the IDs; carIDs must be a non-null array but may be empty, and
     * aarIDs is read without being checked.
     */
    private void validateRepackParameters(Map sourcePackageParameters) throws MuseInfoBaseException{
        String sourcePackageType = (String)sourcePackageParameters.get("sourcePackageType");
        String mapTargetID = (String)sourcePackageParameters.get("mapTargetID");
        String sourcePackage = (String)sourcePackageParameters.get("sourcePackage");
        String rePackedSourcePackageName = (String)sourcePackageParameters.get("rePackedSourcePackageName");

        String sarID = (String)sourcePackageParameters.get("sarID");
        String darID = (String)sourcePackageParameters.get("darID");
        String tarID = (String)sourcePackageParameters.get("tarID");
        String harID = (String)sourcePackageParameters.get("harID");
        // A value stored under "carIDs" or "aarIDs" that is not a String array fails here with a
        // ClassCastException rather than a MuseInfoBaseException.
        String []carIDs = (String[])(String[])sourcePackageParameters.get("carIDs");
        String []aarIDs = (String[])(String[])sourcePackageParameters.get("aarIDs");

        //verify input parameters
        if(mapTargetID == null)                  throw new MuseInfoBaseException("Map target ID is missing.");
        if(sourcePackage == null)                throw new MuseInfoBaseException("Source Package name is missing.");
        if(rePackedSourcePackageName == null)    throw new MuseInfoBaseException("Source Package re-pack name is missing.");
        if(carIDs == null)                       throw new MuseInfoBaseException("CAR IDs are missing.");

        // Each name is checked against the directory it will later be read from or written to; the
        // temp directories are the ones used by the repack and move steps below.
        checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                         MuseInfoBaseConfiguration.packagesTempDirectory + File.separator + sourcePackage);
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory,
                         MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + rePackedSourcePackageName);

        // A missing type counts as "Search", so the four archive IDs are required unless a
        // different type is given explicitly.
        if(sourcePackageType == null || sourcePackageType.equals("Search")) {
            if(sarID == null)                    throw new MuseInfoBaseException("SAR ID is missing.");
            if(darID == null)                    throw new MuseInfoBaseException("DAR ID is missing.");
            if(tarID == null)                    throw new MuseInfoBaseException("TAR ID is missing.");
            if(harID == null)                    throw new MuseInfoBaseException("HAR ID is missing.");
        }
    }

    /**
     * re-packing a Source Package
     * @param sourcePackageParameters the repack parameters
     * @return an <code>InfoBaseXmlResultSet</code> object with the repack errors, if any
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet repackSourcePackage(Map sourcePackageParameters) throws MuseInfoBaseException,
                                                                                        MuseInfoBaseExceptions{
        //check parameters
        validateRepackParameters(sourcePackageParameters);

        // These are read again after validation, which has already rejected nulls and names that
        // escape their directories.
        String sourcePackage = (String)sourcePackageParameters.get("sourcePackage");
        String rePackedSourcePackageName = (String)sourcePackageParameters.get("rePackedSourcePackageName");

        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        Vector errors = new Vector();

        try{
            importer.repackSourcePackage(sourcePackageParameters, errors);

            // Errors gathered by the importer do not stop the operation; they travel back in the
            // result set while the files are still moved.
            if(errors.size() > 0){
                xmlResultSet.setErrors(errors);
            }

         }catch(IOException ex){
             log(1,"Failed repacking Source Package : " + ex.getMessage());
             throw new MuseInfoBaseException(ex.getMessage());
        }

         //move repacked SP to sp download dir
         try{
             // A failure to move the repacked package aborts the call, but a failure to move the
             // source package below is only logged, because the downloadable package has already
             // been produced.
             FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                               MuseInfoBaseConfiguration.downloadDirectory,rePackedSourcePackageName);
         }catch(IOException ex){
             log(1,"Failed moving Source Package Transmission Record from temp directory : " + ex.getMessage());
             throw new MuseInfoBaseException(ex.getMessage());
        }
        //move source package for storage
        try{
            FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                              MuseInfoBaseConfiguration.packagesDirectory,sourcePackage);
        }catch(IOException ex){
             // Logged at level 2 and swallowed, so the caller still receives the repack result.
             log(2,"Failed moving Source Package from temp directory : " + ex.getMessage());
        }

        //return the result set
        return xmlResultSet;
    }

    /**
     * repack a source package and update the source in the repository
     * @param sourcePackageParameters the repack parameters
     * @return an <code>InfoBaseXmlResultSet</code> object with the repack errors, if any
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet repackUpdatedSource(Map sourcePackageParameters) throws MuseInfoBaseException{
        InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
        String mapTargetID = (String)sourcePackageParameters.get("mapTargetID");

        // Both paths are built from the same mapTargetID; the map is copied from the packages
        // directory into the download temp directory, repacked there and the copy deleted
        // afterwards. For an ID "abc" the files are abc.jar and abc.sp.
        String tmpOutputFile = MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + mapTargetID + ".jar";
        String outputFile = MuseInfoBaseConfiguration.packagesDirectory + File.separator + mapTargetID + ".jar";

        // mapTargetID is not null-checked; a null gives the name "null.jar", which still passes
        // the directory checks.
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory, tmpOutputFile);
        checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory, outputFile);
        // The ".sp" output name is checked as well, because it is moved out of the download temp
        // directory after repacking.
        checkInDirectory(MuseInfoBaseConfiguration.downloadTempDirectory,
                         MuseInfoBaseConfiguration.downloadTempDirectory + File.separator + mapTargetID + ".sp");

        Vector errors = new Vector();

        try{
            // copy the target map from packages directory to download temp directory
            FileUtil.copyFile(outputFile, tmpOutputFile);

            importer.repackUpdatedSource(sourcePackageParameters, errors);

            // move repacked SP to sp download dir
            FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                              MuseInfoBaseConfiguration.downloadDirectory,mapTargetID + ".sp");

            // delete the temporary copy of the map
            FileUtil.deleteFile(tmpOutputFile);

            // Errors are only attached after every file step has succeeded; an IOException in any
            // step discards them and throws.
            if(errors.size() > 0){
                xmlResultSet.setErrors(errors);
            }

            return xmlResultSet;

        }catch(FileNotFoundException ex){
            log(1,"Failed repacking Source Package : " + ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }catch(IOException ex){
            log(1,"Failed repacking Source Package : " + ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * import map.xml files in custom infoBase and pack them
     * @param request the mandatory parameters for the command (targetID)
     * @return an <code>InfoBaseXmlResultSet</code> object with the errors, if any
     * @throws MuseInfoBaseException
     * @throws MuseInfoBaseExceptions
     */
    public InfoBaseXmlResultSet importAndPackMapFiles(RequestParameters request)throws MuseInfoBaseException,
                                                                                       MuseInfoBaseExceptions{


        //get the targetIDs parameter
        String[] targetIDs = getParameters(request,"targetID");

        //verify request
        if(targetIDs == null) throw new MuseInfoBaseException("Target IDs are missing.");
        // Every element must be non-null; an empty array passes this loop and the method then
        // returns an empty result.
        for(int i=0;i<targetIDs.length;i++) if(targetIDs[i] == null || targetIDs.length == 0) throw new MuseInfoBaseException("Invalid number of target IDs.");

        String fileName = null; //the name of the file to be imported
        String packedFileName = null; // the name of the packed file

        File mapFile = null;        //a file object for the map xml file
        File completeMapFile = null; //a complete map file object
        File excludedMapFile = null; // an excluded map file object

        Vector errors = new Vector();
        try{
            //import and pack all files in targetIDs array
            for(int i=0; i<targetIDs.length; i++){
                //get the file to be imported
                fileName = targetIDs[i];

                // The name is checked against both directories before either is tried, since the
                // file may come from either one.
                checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                                 MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
                checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory,
                                 MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);

                //try to find the file in the packages temp directory
                mapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
                // The temp directory is preferred; the stored copy in the packages directory is
                // used only when no new upload is present.
                if(!mapFile.exists()){
                    mapFile = new File(MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);
                    if(!mapFile.exists()) throw new MuseInfoBaseException("Map file [ " + mapFile.getName() + " ] missing. Cannot proceed with packing and importing.");
                }

                //create an entry in the LIR collection for this file
                String lirID = MuseInfoBaseUtil.doID(mapFile.getName());
                // The LIR entry is written before packing, so a packing failure leaves an entry
                // behind for this file.
                infoBaseManager.setInfoBaseLIRDocument(lirID,mapFile.getName(),mapFile.length(),"1.1.1.1");

                //import and pack the file
                packedFileName = importer.packMapFile(errors,mapFile.getName(),lirID);

                //try to find the complete map file, and if exists, store it in the infobase
                String completeFileName = fileName.replace(".xml","_complete.xml");
                // These side files are looked up only in the temp directory and are optional;
                // their absence is just logged.
                completeMapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+completeFileName);
                if (completeMapFile.exists()){
                    infoBaseManager.storeXMLResourceIntoDatabase("/db/infobase/SP/LIR/",
                                                                   "LIR."+MuseInfoBaseUtil.doID(completeFileName)+".xml",
                                                                   FileUtil.getFileContent(completeMapFile));

                    log(8,"Stored file in database: " + completeFileName);
                    // The side file is moved only after it has been stored, so a failed store
                    // leaves it in the temp directory for a retry.
                    FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                      MuseInfoBaseConfiguration.packagesDirectory,completeMapFile.getName());
                }else log(8,"File: [" + completeFileName + "] not found.");

                //try to find the excluded map file, and if exists, store it in the infobase
                String excludedFileName = fileName.replace(".xml","_excluded.xml");
                excludedMapFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+excludedFileName);
                if(excludedMapFile.exists()){
                    infoBaseManager.storeXMLResourceIntoDatabase("/db/infobase/SP/LIR/",
                                                                   "LIR."+MuseInfoBaseUtil.doID(excludedFileName)+".xml",
                                                                   FileUtil.getFileContent(excludedMapFile));
                    log(8,"Stored file in database: " + excludedMapFile);
                    FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                      MuseInfoBaseConfiguration.packagesDirectory,excludedMapFile.getName());
                }else log(8,"File: [" + excludedMapFile + "] not found.");


                //move source package for download
                FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                                  MuseInfoBaseConfiguration.downloadDirectory,packedFileName);

                //move the file from temp to local files directory
                FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                                  MuseInfoBaseConfiguration.packagesDirectory,mapFile.getName());
            }

            InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
            if(errors.size() > 0) xmlResultSet.setErrors(errors);

            return xmlResultSet;

        } catch (Exception ex){
            //throw the exception
            log(1,ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * import a custom jar file in custom infoBase and pack it
     * @param request the mandatory parameters for the command (fileName)
     * @return an <code>InfoBaseXmlResultSet</code> object with the errors, if any
     * @throws MuseInfoBaseException
     * @throws MuseInfoBaseExceptions
     */
    public InfoBaseXmlResultSet importAndPackCustomJarFile(RequestParameters request)throws MuseInfoBaseException,
                                                                                            MuseInfoBaseExceptions{
        //get the fileName parameter
        String fileName = getParameter(request,"fileName");
        String packedFileName = null; // the name of the packed file
        File customFile = null;        //a file object for the jar file

        Vector errors = new Vector();

        // fileName is not null-checked; a null is concatenated as "null" and then fails the
        // existence test below.
        checkInDirectory(MuseInfoBaseConfiguration.packagesTempDirectory,
                         MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
        checkInDirectory(MuseInfoBaseConfiguration.packagesDirectory,
                         MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);

        try{

            //try to find the file in the packages temp directory
            customFile = new File(MuseInfoBaseConfiguration.packagesTempDirectory+File.separator+fileName);
            if(!customFile.exists()){
                customFile = new File(MuseInfoBaseConfiguration.packagesDirectory+File.separator+fileName);
                if(!customFile.exists()) throw new MuseInfoBaseException("Jar file [ " + fileName + " ] missing. Cannot proceed with packing and importing.");
            }

            //create an entry in the LIR collection for this file
            String lirID = MuseInfoBaseUtil.doID(fileName);
            // Default version used when the jar has no readable journal entry.
            String version = "1.1.1.1";

            //get the jar file version if exists
            try{
                // Any failure while reading the version, including a missing
                // "META-INF/journal.txt" entry, is caught as Throwable and only logged, keeping
                // the default version. The jar is not closed on this path.
                JarFile jar = new JarFile(customFile);
                JarEntry je = jar.getJarEntry("META-INF/journal.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(jar.getInputStream(je)));
                version = FileUtil.getRev(in);

            }catch(Throwable e){
                log(1,e.getMessage());
            }

            // The LIR entry records the requested fileName, while packing uses the name of the
            // file actually found; the two are the same because both locations use fileName.
            infoBaseManager.setInfoBaseLIRDocument(lirID,fileName,customFile.length(),version);

            //import and pack the file
            packedFileName = importer.packJarFile(errors,customFile.getName(),lirID);

            //move source package for download
            FileUtil.moveFile(MuseInfoBaseConfiguration.downloadTempDirectory,
                              MuseInfoBaseConfiguration.downloadDirectory,packedFileName);

            //move the file from temp to local files directory
            FileUtil.moveFile(MuseInfoBaseConfiguration.packagesTempDirectory,
                              MuseInfoBaseConfiguration.packagesDirectory,customFile.getName());


            InfoBaseXmlResultSet xmlResultSet = new InfoBaseXmlResultSet();
            if(errors.size() > 0) xmlResultSet.setErrors(errors);
            return xmlResultSet;

        } catch (IOException ex){
            //throw the exception
            log(1,ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        } catch (XMLDBException ex){
            //throw the exception
            log(1,ex.getMessage());
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

     /**
     * Gets exclusive sources for a specified ownerID
     * @param ownerID the ID of the owner
     * @return an <code>InfoBaseXmlResultSet</code> object with the exclusive sources
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet getExclusiveSources(String ownerID) throws MuseInfoBaseException {
        try{
            // The owner ID is passed through unchanged; the empty string used below requests all
            // exclusive sources.
            Document sourcesDoc = ICEXmlUtil.createXmlDocument(infoBaseManager.getExclusiveSources(ownerID),false);
            return new InfoBaseXmlResultSet(sourcesDoc);
        }catch(Exception ex){
            //throw the exception
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * Gets all exclusive sources. Requires a <code>RepackPermission</code>
     * when a security manager is installed.
     *
     * @return an <code>InfoBaseXmlResultSet</code> object with all exclusive sources
     * @throws MuseInfoBaseException
     */
    public InfoBaseXmlResultSet getAllExclusiveSources() throws MuseInfoBaseException {

        //check for security
        SecurityManager sm = System.getSecurityManager();
        if(sm != null){
            try{
                // Listing every owner's sources needs RepackPermission, whereas the per-owner
                // query above has no permission check.
                sm.checkPermission(new RepackPermission());
            }catch(SecurityException se){
                log(2,"No permission to run command [getAllExclusiveSources]");
                throw new MuseInfoBaseException("No permission to run command [getAllExclusiveSources]");
            }
        }

        try{
            // An empty owner ID is what selects all owners here.
            Document sourcesDoc = ICEXmlUtil.createXmlDocument(infoBaseManager.getExclusiveSources(""),false);
            return new InfoBaseXmlResultSet(sourcesDoc);
        }catch(Exception ex){
            //throw the exception
            throw new MuseInfoBaseException(ex.getMessage());
        }
    }

    /**
     * gets the specified filetype of a specified map file
     * @param request the request parameters (fileName, filterType)
     * @return a document with the LIR and the requested map file content
     * @throws MuseInfoBaseException
     */
    public Document getLastRepackedMapFile(RequestParameters request) throws MuseInfoBaseException{

        //check for security
        SecurityManager sm = System.getSecurityManager();
        if(sm != null){
            try{
                sm.checkPermission(new RepackPermission());
            }catch(SecurityException se){
                log(2,"No permission to run command [getLastRepackedMapFile]");
                throw new MuseInfoBaseException("No permission to run command [getLastRepackedMapFile]");
            }
        }

        //get parameters
        String fileName = getParameter(request, "fileName");
        String filterType = getParameter(request, "filterType");

        //check for fileName parameter
        if(fileName == null) throw new MuseInfoBaseException("Parameter fileName is missing.");
        //set a default value for filterType
        if(filterType == null) filterType = "repacked";

        //make a new xml document
        Document doc = ICEXmlUtil.createXmlDocument();
        Element root = doc.createElement("LAST-REPACKED-MAP-FILE");
        doc.appendChild(root);
        root.setAttribute("fileName", fileName);
        root.setAttribute("filterType", filterType);

        // Variables are resolved both in the full path and in the base directory, so the
        // containment check compares like with like.
        String spFilePath = MuseInfoBaseConfiguration.downloadDirectory + FileUtil.separator + fileName + ".sp";
        spFilePath = ICEConfiguration.resolveVariables(spFilePath);
        // The check runs before the archive is opened, so a fileName containing ".." cannot read a
        // package outside the download directory.
        checkInDirectory(ICEConfiguration.resolveVariables(MuseInfoBaseConfiguration.downloadDirectory), spFilePath);

        // Both the LIR entry and the map file are read from the same ".sp" archive under a name
        // derived from fileName.
        String lirFileLocation = "infobase/LIR." + MuseInfoBaseUtil.doID(fileName) + ".xml";
        Document lirDoc = null;
        try{
            //put the lir file content into the xml too
            lirDoc = FileUtil.getFileFromArchive(spFilePath,lirFileLocation);
            // A missing package or LIR entry is not an error: the caller gets a document holding
            // only the root with its two attributes.
            root.appendChild(doc.importNode(lirDoc.getDocumentElement(), true));
        } catch (Exception ex){
            return doc;
        }

        // Only "repacked", "complete" and "excluded" are accepted; any other filter type is
        // rejected, but only after the LIR entry has been found.
        if(filterType.equals("repacked")){
            //get eventually the last repacked copy from the sp file
            Document mapDoc = null;
            try{
                //get the map file and put it in the doc too
                mapDoc = FileUtil.getFileFromArchive(spFilePath,fileName);
                root.appendChild(doc.importNode(mapDoc.getDocumentElement(), true));
                // As with the LIR entry, a missing map file in the archive leaves out that part
                // and returns what has been gathered.
                return doc;
            } catch (Exception ex){
                //skip exceptions
                return doc;
            }

        }else if(filterType.equals("complete") || filterType.equals("excluded")){
            //get eventually the complete/excluded copy from the LIR collection
            fileName = fileName.replace(".xml","_" + filterType + ".xml");
            String lirCollection = "/db/infobase/SP/LIR/";
            String resourceID = "LIR." + MuseInfoBaseUtil.doID(fileName) + ".xml";

            try{
                String response = infoBaseManager.getXMLResourceFromDatabase(lirCollection,resourceID);
                Document responseDoc = ICEXmlUtil.createXmlDocument(response, false);
                root.appendChild(doc.importNode(responseDoc.getDocumentElement(), true));
            } catch (Exception ex){
                String errorMessage = ex.getMessage();
                log(1,errorMessage);
                // getMessage may be null, so a null message would throw a NullPointerException
                // here instead of the wrapped exception.
                if(ex.getMessage().indexOf("document not found") != -1){
                    errorMessage = "Map file [" + fileName + " ] not found.";
                }
                throw new MuseInfoBaseException(errorMessage);
            }
        }else{
            throw new MuseInfoBaseException("Invalid filter type: " + filterType);
        }

        return doc;
    }
}
