package com.soldetix.muse.factory.infobase.util;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEURLReaderFTPConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for the local file system plus instance methods for FTP transfers. The FTP
 * methods share one connection per instance and move the remote working directory as they go.
 */
public class FileUtil {
    /** separator for the files */
    public static final String separator = File.separator;

    private static boolean deleteSuccessful = false;

    ICEURLReaderFTPConnection ftpConnection = null;
    
    /**
     * Delete recursively a folder from the hard disk.
     * @param folderToDelete File
     * 
     * @return the result of the delete operation: if the delete has been done succesfully true else false
    */
    public static boolean xDelete(File folderToDelete) {
        // Returns true for null or for a path that no longer exists. Children are deleted first
        // because a directory can only be removed once empty.
        boolean deleted = false;
        if(folderToDelete != null) {
            if(folderToDelete.isFile()) {
                deleted = folderToDelete.delete();
                if(deleted) {
                    if(deleteSuccessful) {
                        deleteSuccessful = deleted;
                    }
                } else {
                    return false;
                }
            }
            if(folderToDelete.isDirectory()) {
                File[] childFile = folderToDelete.listFiles();
                if(childFile.length == 0) {
                    deleted = folderToDelete.delete();
                    if(deleted) {
                        if(deleteSuccessful) {
                            deleteSuccessful = deleted;
                        }
                    } else {
                        return false;
                    }
                } else {
                    // Results of the recursive calls are not checked; a child that can't be
                    // removed leaves this directory non-empty, so the delete just below fails and
                    // false is returned.
                    for(int i = 0; i < childFile.length; i++) {
                        xDelete(childFile[i]);
                    }
                    deleted = folderToDelete.delete();
                    if(deleted) {
                        if (deleteSuccessful) {
                            deleteSuccessful = deleted;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * This method can be called to delete a file from a given path.
     * 
     * @param path a String representing the given path
     */
    public static void deleteFile(String path) throws IOException {
        // A null path returns silently, but a missing file throws FileNotFoundException.
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            // At most 1 + RETRY_TO_DELETE_OR_MOVE delete attempts, 11 with the value of 10.
            int retry = 0;
            while (retry < RETRY_TO_DELETE_OR_MOVE && file.exists()) {
                file.delete();
                Runtime.getRuntime().gc();
                retry++;
            }
            if (file.exists()) {
                throw new IOException("Can't delete the file [" + file.getAbsolutePath() + "].");
            } else {
                return;
            }
        }
        throw new FileNotFoundException("File [" + path + "] not found.");
    }
    
    /**
     * This method can be called to move a file from a given source path to a given dest path.
     * 
     * @param source a String representing the source path
     * @param dest a String representing the destination path
     */
    public static void moveFile(String source, String dest, String fileName) throws IOException {
        // Any null argument returns without moving anything or throwing.
        if (source == null || dest == null || fileName == null) {
            return;
        }
        File oldFile = new File(source, fileName);
        File newFile = new File(dest, fileName);
        if (oldFile.exists()) {
            // An existing target is deleted first, since File.renameTo may fail on some platforms
            // when the target exists.
            if (newFile.exists()) {
                newFile.delete();
                // Up to RETRY_TO_DELETE_OR_MOVE further attempts, with a garbage collection
                // between them.
                int retry = 0;
                while (retry < RETRY_TO_DELETE_OR_MOVE && newFile.exists()) {
                    newFile.delete();
                    Runtime.getRuntime().gc();
                    retry++;
                }
                if (newFile.exists()) {
                    throw new IOException("Can't delete the old file [" + newFile.getAbsolutePath() + "].");
                }
            }
            // The length is read before the rename because oldFile is gone afterwards. A target
            // that doesn't exist reports length 0, so a rename of a non-empty file that never took
            // effect is reported by this length check, not by the message below.
            long oldFileLength = oldFile.length();
            oldFile.renameTo(newFile);
            int retry = 0;
            while (retry < RETRY_TO_DELETE_OR_MOVE && oldFile.exists()) {
                oldFile.renameTo(newFile);
                Runtime.getRuntime().gc();
                retry++;
            }
            if (oldFileLength != newFile.length()) {
                throw new IOException("Failed to copy full contents from [" + oldFile + "] to ["+newFile+"].");
            }
            if (!oldFile.exists()) {
                return;
            }
            throw new IOException("Can't move the old file [" + fileName + "] from "
                                  + source + " to [" + dest + "].");
        }
        throw new FileNotFoundException("File not found [" + oldFile + "].");
    }
    
    /** 
     * Copy resource to a path
     * @param source
     * @param dest
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void copyFile(String source, String dest) throws IOException,
        FileNotFoundException {
         
        byte buff[] = new byte[2048];
        // Both paths may contain ${...} variables, resolved here. An existing destination is
        // overwritten.
        FileInputStream in = new FileInputStream(ICEConfiguration.resolveVariables(source));
        FileOutputStream out = new FileOutputStream(ICEConfiguration.resolveVariables(dest));
        int c = 0;
        while ((c = in.read(buff)) != -1) {
            out.write(buff, 0, c);
        }
        in.close();
        out.close();
    }
    
    /**
     * copy a directory
     * @param directory File
     * @param dest String
     * @return boolean
     * @throws IOException
     * @throws SecurityException
     * @throws FileNotFoundException
     */
    public static boolean copyDirectory(File directory, String dest) throws IOException,
                                                                  SecurityException,
                FileNotFoundException {

        // Creates dest/<directory name>, reusing it if present, and copies the contents into it.
        // copyFile(File[], String) calls back here for subdirectories, so the whole tree is
        // copied. dest itself must exist, since mkdir makes only one level.
        if(!directory.isDirectory()) {
            return false;
        }
        /** create the name of the new dir*/
        File outputFile = new File( dest+File.separator+directory.getName() );
        boolean result = false;
        if(outputFile.isDirectory()) {
            result = true;
        } else {
            result = outputFile.mkdir();
        }
        if(result) {
            /** copy the files from this dir*/
            copyFile( directory.listFiles(), dest+File.separator+directory.getName() );
            return true;
        }
        return false;
    }
    
    /**
     * copy recursively
     * @param source
     * @param dest
     * @throws IOException
     * @throws SecurityException
     * @throws FileNotFoundException
     */
    public static void xCopy(String source, String dest) throws IOException,
                                                                  SecurityException,
                FileNotFoundException {
        // A file goes into dest under its own name when dest is a directory, otherwise to the path
        // dest. For a directory only its contents are copied, straight into dest, which must
        // already exist.
        File sourcef = new File( source );
        File destf = new File( dest );
        if(sourcef.isFile()) {
            /** we have a file*/
            if(destf.isDirectory()) {
                /** we have a directory*/
                copyFile( source,dest +separator+ sourcef.getName() );
            } else {
                copyFile( source, dest );
            }
        } else if(sourcef.isDirectory()) {
            /** we have a direcotry*/
            copyFile( sourcef.listFiles(),dest );
        } else {
            throw new FileNotFoundException( "File "+source+" not found." );
        }
    }

    /**
     *
     * @param files File[]
     * @param dest String
     * @throws IOException
     */
    public static void copyFile(File[] files,String dest) throws IOException, FileNotFoundException {
        File fromFile = null;
        File toFile = null;
        for(int i=0;i<files.length;i++) {
            fromFile = files[i];
            if(fromFile.isFile()) {
                toFile = new File( dest, fromFile.getName() );
                byte buff[] = new byte[2048];
                FileInputStream in = new FileInputStream( fromFile );
                FileOutputStream out = new FileOutputStream( toFile );
                int c = 0;
                while((c = in.read( buff )) != -1) {
                    out.write( buff, 0, c );
                }
                in.close();
                out.close();
            }
            if(fromFile.isDirectory()) {
                copyDirectory( fromFile, dest );
            }
        }
    }
  /**
     * Move file to a new directory
     * @param file
     * @param destDirectory
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void moveFile(File file, File destDirectory) throws FileNotFoundException, IOException{

       // The target keeps the source's name; missing destination directories are created first.
       if(file.exists()){
            if (!destDirectory.exists()) destDirectory.mkdirs();
            boolean success = file.renameTo( new File(destDirectory,file.getName()) );
            if (!success) {
              // rename failed - maybe because it's across file systems ...
              throw new IOException("Unable to move file ["+file+"] to ["+destDirectory+"].");
            }
       }else{
           throw new FileNotFoundException("File not found ["+file+"].");
       }

    }

    private final static Object tmpFileLock = new Object();
    /**
     * resave, delete, rename ... attemps
     */
    private final static int RETRY_TO_DELETE_OR_MOVE = 10;

    /**
     * Create a temporary directory and return it
     * @param preffix first part of the name of the directory created
     * @param suffix second part of the name of the directory created
     * @param parent the file represenation of the path containing the directory
     * @return File the created directory
     * @throws IOException if the directory can't be created
     */
    public static File createTempDir(String preffix, String suffix, final File parent)
            throws IOException {
        File tempFile;
        // The lock serializes callers of this method within this class; the exists loop is what
        // avoids names already on disk. parent must not be null.
        synchronized (tmpFileLock) {
            parent.mkdirs();
            do {
                tempFile = new File(parent, preffix + System.currentTimeMillis() + suffix);
                try {
                    // The pause makes the next pass likely to build its name from a later
                    // currentTimeMillis value.
                    Thread.sleep(1);
                } catch (InterruptedException ignored) {
                }
            } while (tempFile.exists());

            if(!tempFile.exists()){
                tempFile.mkdir();
            }
            // Success is judged by existence, not by the mkdir result.
            if (!tempFile.exists() ) {
                throw new IOException("Can not create temporary directory: "
                        + tempFile.getCanonicalPath());
            }
        }
        return tempFile;
    }
    

        /**
     * check if a given directory exists
     * @param path The directory
     * @return true if the directory exists, false otherwise
     */
    public static boolean dirExists(String path) {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

        /**
     * check if a given file exists
     * @param path The path to the file
     * @return true if the file exists, false otherwise
     */
    public static boolean fileExists(String path) {
        // Null gives false, and so does a directory.
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists() && !file.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Make a new directory in the hard disk of the local machine
     * @param dir The path for the new directory
     * @return true on success, false otherwise
     * @exception SecurityException if a security manager doesn't allow this op
     */
    public static boolean mkDir(String dir) throws SecurityException{
        File outputFile = new File(dir);
        // An existing regular file at the path gives false; an existing directory gives true
        // without creating anything.
        if(outputFile.exists()){
            if(outputFile.isDirectory()){
                return true;
            }else{
                return false;
            }
        }else{
            return outputFile.mkdir();
        }
    }

    /**
     * Make a directory on a local drive. Includes parent directories if not present.
     * @param dir The path for the new directory
     * @return true on success, false otherwise
     * @exception SecurityException if a security manager doesn't allow this op
     */
    public static boolean mkDirs(String dir) throws SecurityException{
        File outputFile = new File(dir);
        // Same rules as mkDir, but missing parents are created too.
        if(outputFile.exists()){
            if(outputFile.isDirectory()){
                return true;
            }else{
                return false;
            }
        }else{
            return outputFile.mkdirs();
        }
    }


    
    /**
     * Rename a file on a local drive only if a file with the new name 
     * doesn't yet exists. If a file with the new name exists 
     * java.io.IOException is thrown
     * @param oldFileName old file name
     * @param newFileName new file name
     * @return true if the rename operation is successful.
     * @exception IOException if a file with the new name already exists
     */

    public static boolean renameFile(String oldFileName, String newFileName)throws IOException{
        // The existence check comes first, so renaming an existing regular file to its own name
        // throws; the equal-name shortcut returns true only when no regular file has that name. A
        // directory at newFileName does not trigger the exception.
        if(fileExists(newFileName)){
            throw new IOException("File '"+newFileName+"'already exists.");
        }else if(oldFileName.equals(newFileName)){
            return true;
        }
        File oldFile = new File(oldFileName);
        File newFile = new File(newFileName);
        return oldFile.renameTo(newFile);
    }

    
    /**
     * Make a connection to the remote host
     * This protocol is not encripted.
     */
    public void connect(String host, int port, String user, String pass)
            throws UnknownHostException,
                   IOException {
        
        // Each call replaces this instance's connection. All FTP methods below use it, so connect
        // must succeed before any of them.
        ftpConnection = new ICEURLReaderFTPConnection();
        if(!ftpConnection.connect(host, port)){
            throw new IOException("Cannot connect to host " + host);
        }
        if(!ftpConnection.login(user,pass)){
            throw new IOException("Invalid user/password");
        }
        
    }

    /**
     * Close the connection to the remote machine
     */
    public void disconnect(){
        ftpConnection.disconnect();
    }

    /**
     * if localDir and remoteDir are files, the local file is uploaded to remote dir
     * if localDir and remoteDir are dirs, the content of localDir is uploaded to remoteDir
     * localDir is file and remoteDir is a directory is copied to this.
     * localDir is directory and remoteDir is not a directory -> false is returned
     * @param localDir The source directory
     * @param remoteDir The target directory
     * @throws IOException if an error occurs in the process
     * @returns true if the operation succeeded
     */
    public boolean uploadFiles(String localDir, String remoteDir)
            throws IOException {

        File sourceDir = new File(localDir);
        // A local directory can only go into an existing remote directory; false is returned
        // before anything changes remotely.
        if(sourceDir.isDirectory() && !ftpConnection.isDirectory(remoteDir)){
            return false;
        }

        //check if the remote dir exists and is a directory
        if(ftpConnection.isDirectory(remoteDir)){
            // The directory branch below relies on this change for its relative names and undoes
            // it with parentDirectory.
            ftpConnection.changeDirectory(remoteDir);
        }

        if(sourceDir.isDirectory()){
            String[] dirList = sourceDir.list();
            for(int i = 0; i < dirList.length; ++i){
                File currentFile= new File(sourceDir, dirList[i]);
                if(currentFile.isDirectory()){
                    ftpConnection.makeDirectory(dirList[i]);
                    // The recursive call works inside this subdirectory and ends with
                    // parentDirectory, so the loop carries on at this level.
                    ftpConnection.changeDirectory(dirList[i]);
                    uploadFiles(localDir + File.separator + dirList[i], concatPath(remoteDir,dirList[i]));
                }else{
                    // Files go to the current remote directory under their local name.
                    ftpConnection.uploadFile(concatPath( ftpConnection.getCurrentDirectory(), currentFile.getName() ), currentFile.getAbsolutePath());
                }
            }
            ftpConnection.parentDirectory();
            return true;
        }else{
            if(ftpConnection.isDirectory(remoteDir)){
                return ftpConnection.uploadFile(concatPath( concatPath(ftpConnection.getCurrentDirectory(), remoteDir), sourceDir.getName()), localDir);
            }else{
                return ftpConnection.uploadFile( remoteDir, localDir );
            }
        }
    }

    /**
     * Concatenate 2 strings (directoryName and fileName). If directoryName ends with "/" simply concatenate with fileName.
     * If not adds "/" to the directory name; remote FTP paths always use "/".
     * @param directoryName directory name
     * @param fileName file name
     * @return fully qualified file name
     */
    public String concatPath(String directoryName, String fileName){
      // "/pub" and "a.txt" give "/pub/a.txt"; "/pub/" gives the same without a doubled slash.
      if( directoryName.endsWith("/") ) return directoryName+fileName;
      else return directoryName+"/"+fileName;
    }

    /**
     * Download a file or a directory recursively from the remote host to a dir on the local machine
     * @param remoteDir The remote dir from where the files will be downloaded: can be a file
     * @param localDir The local directory where the files will be copied: can not be a file
     * @throws IOException if an error occurs at file creation or file writing
     */
    public void downloadFiles(String remoteDir, String localDir)
            throws IOException {
    // Saved so it can be put back at the end. The recursion changes the remote working directory
    // at every level and relies on each call restoring it, so the loop can keep using relative
    // names after a recursive call.
    String currentDirectory = ftpConnection.getCurrentDirectory();
        if(ftpConnection.isDirectory(remoteDir)){
            ftpConnection.changeDirectory(remoteDir);
            // Names are relative to remoteDir, now the working directory, and are fetched once
            // before any recursion moves elsewhere.
            Vector names = ftpConnection.namesList(".");
            String currentName = null;
            String fullPathName = null;
            while(!names.isEmpty()){
                currentName = (String)names.remove(0);
                
                if(remoteDir.endsWith("/")){
                    fullPathName = remoteDir + currentName;
                }else{
                    fullPathName = remoteDir + "/" + currentName;
                }
                
                // Names that would land outside localDir, such as ones containing "..", are
                // skipped.
                if(!isInsideDirectory(localDir, localDir + File.separator + currentName)){
                    continue;
                }
                
                if(ftpConnection.isDirectory(currentName)){
                    File t = new File(localDir + File.separator + currentName);
                    // An existing local directory is reused; the mkdir result is not checked.
                    t.mkdir();
                    downloadFiles(fullPathName, localDir + File.separator + currentName);
                }else{//it's a file
                    ftpConnection.downloadFile(fullPathName, localDir + File.separator + currentName);
                }
            }
        }else if(ftpConnection.isFile(remoteDir)){
            // For a single remote file, localDir is used as the target path itself.
            ftpConnection.downloadFile(remoteDir, localDir);
        }else{
            throw new IOException("File: " + remoteDir + " not found on remote server.");
        }
        ftpConnection.changeDirectory(currentDirectory);
    }

    /**
     * download files ONLY if they have been modified on the remote
     * (unless forceRefresh is set); the remote files are downloaded only if
     * they are newer than the current local files
     * @param remoteDir remote directory
     * @param localDir local directory
     * @param log ICELog - for logging purposes
     * @throws IOException
     */
    public int downloadNewFiles(String remoteDir, String localDir, String localTmpdir, ICELog log, boolean forceRefresh)
    throws IOException {
      // Both local directories must already exist. Remote subdirectories are skipped, not
      // descended into. Returns the number of failed downloads. A remoteDir that isn't a remote
      // directory is thrown only after the summary is logged and the remote working directory is
      // restored.
      File localFile = new File(localDir);
      File localTmpFile = new File(localTmpdir);
      int sucessfullDownloads=0, failedDownloads=0;
      if(!localFile.isDirectory()){
        throw new IOException("Dir: " + localDir + " not found on local machine.");
      }

      if(!localTmpFile.isDirectory()){
        throw new IOException("Dir: " + localTmpdir + " not found on local machine.");
      }

      String currentDirectory = ftpConnection.getCurrentDirectory();
      File currentFile = null, currentLocalTmpFile=null;
      IOException remoteDirExp = null;
      long start = System.currentTimeMillis();

      if(ftpConnection.isDirectory(remoteDir)){

        int binaryMode = ftpConnection.executeCommand("type i");

        if (binaryMode != 200) {
          throw new IOException("Can't set binary mode on remote server.");
        }

        /** list the files from the local dir*/
        File[] list=localFile.listFiles();
        Hashtable localFiles = new Hashtable();
        File f = null;
        for(int i=list.length-1;i>=0;--i){
          f = list[i];
          localFiles.put(f.getName(),f);
        }
          
        /** list the files currently downloaded in the local TEMPORARY dir*/
        list=localTmpFile.listFiles();          
        Hashtable localTmpFiles = new Hashtable();          
        for(int i=list.length-1;i>=0;--i){
          f = list[i];
          localTmpFiles.put(f.getName(),f);
        }
        
        // From here on the remote working directory is remoteDir, so plain names such as
        // currentName resolve inside it.
        ftpConnection.changeDirectory(remoteDir);
        Vector names = ftpConnection.namesList(".");
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        Date fileDate = null;
        String str;
        long fileTime1,fileTime,fileSize;
        boolean current,success;        
        currentFile = null;
        currentLocalTmpFile = null;
        String currentName;
        String fullPathName;

        System.out.println("There are " + names.size() + " files on FTP.");
        while(!names.isEmpty()){
          currentName = (String)names.remove(0);
          fullPathName = concatPath(remoteDir, currentName);

          // Names that would resolve outside localTmpdir once joined to it, such as ones
          // containing "..", are skipped before anything is written.
          if(!isInsideDirectory(localTmpdir, concatPath(localTmpdir, currentName))){
            continue;
          }
            
          if(ftpConnection.isDirectory(fullPathName)){
            //skip directories for now
            continue;
          }else{
        
            // The modification time comes back as a number whose decimal digits follow the
            // yyyyMMddHHmmss pattern of df. Zero or below means no time was returned for the full
            // path.
            fileTime1 = ftpConnection.getModificationTime(fullPathName);
            if (fileTime1 <= 0){
                // the full path was not accepted; retry with the plain name
                fileTime1 = ftpConnection.getModificationTime(currentName);
            }

            str = String.valueOf(fileTime1);
            fileTime = -1;          
            fileDate = new Date();          
            // If the digits don't parse, fileDate keeps the value set just above, the time of this
            // check.
            try {
              fileDate = df.parse(str); //fileTime = Date
            } catch (ParseException ignored) {
            }
            fileTime = fileDate.getTime();          
            fileSize = ftpConnection.getFileSize(currentName);
            // A local copy counts as current only if it is not older than the remote file and its
            // length equals the remote size exactly. forceRefresh downloads even current files.
            current = false;          
            // The temporary directory takes precedence: a copy there is compared before one in the
            // permanent directory.
            currentFile = (File)localTmpFiles.get(currentName);
            if(currentFile == null){
              currentFile = (File)localFiles.get(currentName);
            }

            /** if a file with this name exists in the permanent dir or temporary dir*/            
            if(currentFile != null){
                
              /** if the local file is as old as the remote / the same size*/
              if(currentFile.lastModified() >= fileTime
                  && currentFile.length() == fileSize
              ) {
                /** these files are identical*/
                current = true;
              }

            }
              
            
            /** if the files are the same or old and no refresh is forced*/
            if(current && !forceRefresh){
                /** skip to the next file*/
                continue;
            }//old or same


            String lName = concatPath(localTmpdir, currentName);
            success = true;            
            // Only a copy found in the temporary directory is truncated before the download. The
            // identity check against localTmpFiles leaves files in the permanent directory
            // untouched.
            try {
                /** if the local file exists*/
              if(
                  currentFile !=null
                  && currentFile == localTmpFiles.get(currentName)
                  && currentFile.isFile()
              ){
                /** truncate the file*/
                FileOutputStream fos = new FileOutputStream (currentFile);
                fos.write(new byte[]{});
                fos.close();
              }
              if(!ftpConnection.downloadFile(currentName, lName)){
                success = false;
                System.out.println("Failed downloading file: "+lName);
                log.log(ICELog.NOTICE, this, "Failed downloading file: "+ lName);
              }else {
                  System.out.println("Successfully downloaded: "+lName + "(" + fileTime + "," + fileSize + ")");
                  log.log(ICELog.NOTICE, this, "Successfully downloaded: "+lName);
              }
            }catch (Exception ex) {
              success = false;
              System.out.println("Failed downloading: "+lName);
              log.log(ICELog.NOTICE, this, "Failed downloading: "+ lName);
            }
            try {
                /** modify the downloaded files*/
              currentLocalTmpFile = new File(lName);
              if (!success) {
                // A failed transfer leaves no partial file in localTmpdir.
                if (currentLocalTmpFile.exists()) currentLocalTmpFile.delete();
                ++failedDownloads;
              } else {
                ++sucessfullDownloads;
                // Stamping the local file with the remote time lets the next run's lastModified
                // check treat it as current.
                currentLocalTmpFile.setLastModified(fileTime);
              }
            }catch(Exception ex1){
                throw new IOException("Write Error: "+ex1.getMessage());
            }
          }//!directory
        }
      } else {
        remoteDirExp = new IOException("Dir: " + remoteDir + " not a directory on remote server.");
      }

      System.out.println("FTP checking/transfers took " + (System.currentTimeMillis() - start) / 1000 + " seconds.");
        
      if(sucessfullDownloads > 0) {
          System.out.println("Successfully downloaded a total of " + sucessfullDownloads + " files.");
          log.log(ICELog.NOTICE, this, "Successfully downloaded a total of " + sucessfullDownloads + " files.");
      } else {
          System.out.println("No new files downloaded.");
          log.log(ICELog.NOTICE, this, "No new files downloaded.");
      }

      if(failedDownloads > 0) {
          System.out.println("Failed downloading a total of " + failedDownloads + " files.");
          log.log(ICELog.NOTICE, this, "Failed downloading a total of " + failedDownloads + " files. Please see the log file for details.");
      }

      // Restored before the deferred exception, so the remote working directory is the same on
      // return or throw.
      ftpConnection.changeDirectory(currentDirectory);

      if (remoteDirExp != null) throw remoteDirExp;
      
      return failedDownloads;
  
  }

    
        /**
     * Check whether a local path lies inside the given local directory
     * @param dir the local directory
     * @param path the local path
     * @return true if the path is located below the directory
     * @throws IOException if the canonical paths can't be computed
     */
    private static boolean isInsideDirectory(String dir, String path) throws IOException {
        // getCanonicalPath drops a trailing separator, so it is appended again; without it
        // "/data/tmp" would also accept "/data/tmp2/x". A path equal to dir itself is not counted
        // as inside, and links are resolved on both sides before comparing.
        String base = new File(dir + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Make a directory on the remote machine
     * @param dir The path to the new directory
     * @return true on success, false otherwise
     */
    public boolean mkRemoteDir(String dir) throws IOException{
        return ftpConnection.makeDirectory(dir);
    }

    /**
     * Download a file from an URL and store it to a destination file
     * @param remoteFileLocation location of the the remote file (can be a non http or non ftp)
     * @param localFilePath Path on the local drive where this file will be saved
     * @throws MalformedURLException if the URL provided is invalid
     * @throws IOException if the file at the URL can't be downloaded
     * @throws FileNotFoundException if the save location is a directory instead of a file
     */
    public static void downloadFile(String remoteFileLocation, String localFilePath) throws IOException  {
       URL location = new URL(remoteFileLocation);
       URLConnection connection = location.openConnection();
       InputStream in = connection.getInputStream();
       // An existing file at localFilePath is overwritten.
       FileOutputStream out = new FileOutputStream(localFilePath);
       byte[] buf = new byte[4096];
       int len = 0;
                        
       while( (len = in.read(buf,0,4096)) > 0 ){
         out.write(buf, 0, len);
       }
       in.close(); out.close();
  }

    //  LIST FILES
    
    /**
     * Get a <code>Node</code> with the files present in the local directory (parameter)
     * 
     * @param path a <code>String</code> representing the local directory whose files will be returned
     * @param doc the document used to create the nodes
     * 
     * @return a <code>Node</code> containing all the files in the local directory
     * 
     * @exception IOException if an error occurs in the list file process
     */
    public static Node getListFiles(String path, Document doc) throws IOException {
    File file = new File(path);
    // A regular file gives "not a directory" and a missing path "not found". When the directory
    // has a parent, a ".." entry for it comes first. TIME is the date only, short style, default
    // locale; FULL_PATH has known home directories replaced by their ${...} variable.
    Node node = doc.createElement("LIST_FILES");
    if(file.isFile()) {
        throw new IOException("File: " + path + " is not a directory");
    }

    if(file.isDirectory()) {
        File currentFile = null;
        if((currentFile = file.getParentFile()) != null) {
        Node doNode = doc.createElement("FILE");
        doNode.appendChild(ICEXmlUtil.createNode(doc, "NAME", ".."));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "FULL_PATH", replacePath(currentFile.getCanonicalPath())));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "TYPE", currentFile.isDirectory() == true ? "directory" : "file"));
        Date date = new Date(currentFile.lastModified());
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        doNode.appendChild(ICEXmlUtil.createNode(doc, "TIME", df.format(date)));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "SIZE", currentFile.length() + ""));
        node.appendChild(doNode);
        }

        File[] listFiles = file.listFiles();

        for(int index = 0; index < listFiles.length; index++) {
        currentFile = listFiles[index];
        Node doNode = doc.createElement("FILE");
        doNode.appendChild(ICEXmlUtil.createNode(doc, "NAME", currentFile.getName()));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "FULL_PATH", replacePath(currentFile.getCanonicalPath())));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "TYPE", currentFile.isDirectory() == true ? "directory" : "file"));
        Date date = new Date(currentFile.lastModified());
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        doNode.appendChild(ICEXmlUtil.createNode(doc, "TIME", df.format(date)));
        doNode.appendChild(ICEXmlUtil.createNode(doc, "SIZE", currentFile.length() + ""));
        node.appendChild(doNode);
        }
    } else {
        throw new IOException("File: " + path + " not found");
    }
    return node;
    } 
    
    
        /**
     * Get an XML <code>String</code> with the files present in the local directory (parameter)
     * 
     * @param path a <code>String</code> representing the local directory whose files will be returned
     * 
     * @return a <code>String</code> containing all the files in the local directory
     * 
     * @exception IOException if an error occurs in the list file process
     */
    public static String getListFiles(String path) throws IOException {
      
      Document doc = ICEXmlUtil.createXmlDocument();

      doc.appendChild(FileUtil.getListFiles(path, doc));
      
      return ICEXmlUtil.documentToString(doc, false);
      
    }
    
  /**
   * replace a path with its reference
   * @param path String
   * @throws IOException
   * @return String
   */
    public static String replacePath(String path) throws IOException{
    // The input is canonicalized the same way as the variable values, so the prefix test compares
    // like with like.
    path = getCanonicalPath(path);
    String canonicalName = null;

    String[] variables = new String[] {
        "${MUSE_HOME}", "${ICE_HOME}", "${MODULES_HOME}", "${USE_HOME}"
    };
    // Keys are the canonical paths the variables resolve to. If two variables resolve to the same
    // path, the later one in the array replaces the earlier.
    Hashtable values = new Hashtable();
    for(int i = 0; i < variables.length; i++) {
        values.put(getCanonicalPath(variables[i]), variables[i]);
    }

    int maxLength = 0;
    String variableName = null;
    //-- parse the variables for the bigger one
    Enumeration it = values.keys();
    while(it.hasMoreElements()) {
        String current = (String)it.nextElement();
        if(path.startsWith(current)) {
        String currentVariableName = (String)values.get(current);
        if(variableName == null || maxLength < current.length()) {
            maxLength = current.length();
            variableName = currentVariableName;
        }
        }
    }
    if(variableName != null) {
        canonicalName = variableName + path.substring(maxLength);
    } else {
        canonicalName = path;
    }
    return canonicalName;
    }

  /**
   * 
   * @param pathName String
   * @throws IOException
   * @return String
   */
  public static String getCanonicalPath(String pathName) throws IOException {
    // ${...} variables are resolved before canonicalizing, so callers may pass either form.
    File file = new File( ICEConfiguration.resolveVariables(pathName) );
    return file.getCanonicalPath();
  }

  /**
   * inSubTree(rootDirectory,path) checks if the path is a sub path of rootDirectory them returns true
   * 
   * @param rootDirectory the root path 
   * @param file the child path
   * 
   * @return true if file is a sub path of the rootDirectory
   * 
   * @exception Exception IOException throw when the root path or the child path is wrong
   */
  public static boolean inSubTree(String rootDirectory,String file) throws IOException {
    String root = getCanonicalPath(rootDirectory);
    String child = getCanonicalPath(file);
    // The test is a plain string prefix with no separator appended, and a path equal to
    // rootDirectory returns true.
    if(child.startsWith(root)) return true;
    return false;
  }

    
  /**
   * this method is given a name and it will take the file resource from the class loader.
   * 
   * @param name String
   * @exception FileNotFoundException is thorwn if the resource was not found
   * @return InputStream
   */
  public static InputStream getResource(String name) throws FileNotFoundException{
    ClassLoader loader = FileUtil.class.getClassLoader();
    // The caller owns the returned stream and must close it.
    InputStream in = loader.getResourceAsStream(name);
    if(in==null) throw new FileNotFoundException("Resource "+name+" not found");
    return in;
  }
 //===================================================================================
    

   

  /**
   * encode the content of an file
   * @param doc parent for the element
   * @param fileName the file to encode
   * 
   * @return Element XML element
   * @exception IOException an exception is thrown if the file does not exist
   **/    
   public static  Element encodeFile(Document doc, String fileName)
            throws IOException{
        // RESULT holds FILE, whose text is the bare file name with date and length attributes,
        // followed by DATA with the Base64 content.
        Element recordElement = doc.createElement("RESULT");
        Element fileElement = doc.createElement("FILE");
        File file = new File(fileName);
        fileElement.appendChild(doc.createTextNode(file.getName()));
        fileElement.setAttribute("date", MuseInfoBaseUtil.getUTCTime(new Date(file.lastModified())));
        fileElement.setAttribute("length", file.length()+"");
                
        recordElement.appendChild(fileElement);
        Element dataElement = doc.createElement("DATA");
        String encodedFileString = MuseInfoBaseUtil.encodeToBase64(fileName);
        
        dataElement.appendChild(doc.createTextNode(encodedFileString));                
        recordElement.appendChild(dataElement);
        
        return recordElement;
    }
    
      /**
   * encode more files
   * @param doc XML document
   * @param files the names of the files to encode
   * 
   * @return Element with the list of files encoded
   **/
    public static Element encodeFiles(Document doc, Vector files)
            throws IOException {
        
        Iterator it;
        Element filesElement = doc.createElement("FILES");
        String fileName;
        Element fileElement = null;
        // Elements of files must be Strings; one RESULT is added per file, in iteration order.
        for (it = files.iterator(); it.hasNext();) {
        fileName = (String)it.next();
        fileElement = encodeFile(doc, fileName);
        
        filesElement.appendChild(fileElement);
        }
        return filesElement;
    }
    
      /**
   * Decode (transform from String to file)
   * @param encodedText String
   * @param filePath String
   * @exception IOException
   * @return void
   */
  public static void decode(String encodedText, String filePath)
              throws IOException {

    byte[] decode = ICEBase64.decode(encodedText);
    // An existing file at filePath is overwritten with the decoded bytes.
    OutputStream out = new FileOutputStream(filePath);
    out.write(decode);
    out.close();
  }

  
  /**
   * get rev. number from the version text read by the given reader
   * @param br
   * @return the revision, or "???" if none is found
   */
  public static String getRev(BufferedReader br){
        String line;
        String rev="???";
        int pos;
        String revPrefix="Package version: $Revision: ";
        // Reading stops at end of input, at the first empty line, or at the first line containing
        // revPrefix. The revision is the text between the prefix and the next "$", trimmed:
        // "Package version: $Revision: 7 $" gives "7". With no closing "$", substring throws, the
        // exception is swallowed and "???" is returned.
        try{
            while( (line = br.readLine()) != null && !line.equals("")){
                if( (pos=line.indexOf(revPrefix))!=-1){
                    int strLen = revPrefix.length();
                    rev=line.substring(pos+strLen,line.indexOf("$",pos+strLen));
                    break;
                } //find rev line
            } //while
        }catch(Exception e){;}
        rev=rev.trim();
        return rev;
  }
  


  public static String getFileContent(File file) throws IOException{
    if( !file.exists() ){
      throw new FileNotFoundException();
    }
    StringBuffer contents = new StringBuffer();
    BufferedReader input =  new BufferedReader(new FileReader(file));
    String line = null; 
    //not declared within while loop
    while(( line = input.readLine() ) != null){
      contents.append(line);
      contents.append(System.getProperty("line.separator"));
    }
    input.close();
    return contents.toString();
  }
  
  /**
   * Given the path of the archive file which contains the desired file and the path of the file
   * than return the file in a Document.
   * @param archiveFilePath the desired archive
   * @param filePath the desired file
   * @return the file as a Document
   * @throws Exception if an error occured
   */
  public static Document getFileFromArchive(String archiveFilePath, String filePath) throws Exception {
    // fileExists also rejects a directory path.
    if (!FileUtil.fileExists(archiveFilePath)) throw new Exception("The archive "+archiveFilePath+" does not exist.");
    JarFile jarFile = null;
    InputStream is = null;
    Document doc = null;
    try {
      jarFile = JarUtil.createJarFile(archiveFilePath);
      is = JarUtil.getInputStream(jarFile, filePath);
    } catch (Exception e) {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ig) {
        }
      }
      throw new Exception("Can't find file [" + filePath + "] in ["+archiveFilePath+"] :" + e.getMessage());
    }

    try {
      doc = ICEXmlUtil.createXmlDocument(is, false);
    } catch (Exception e) {
      throw new Exception("Can't parse file [" + filePath+"]" + e.getMessage());
    }

    // The stream is closed only after parsing, since the Document is read from it.
    if (is != null) {
      try {
        is.close();
      } catch (IOException f) {
      }
    }
    if (jarFile != null) {
      try {
        jarFile.close();
      } catch (IOException f) {
      }
    }
    return doc;
  }

  public static void main(String[] args) {
  	FileUtil fu = new FileUtil();
  	try {
  		fu.connect("ftp-host.example", 21, "some_user", "some_password");
  		fu.uploadFiles("C:\\pub\\test", "/pub");
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  }  
}
