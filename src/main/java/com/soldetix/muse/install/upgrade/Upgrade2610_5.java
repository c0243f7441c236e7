/*
 * Removes five directory trees under the Administrator and Services web contexts, one after
 * another, through the recursive deleteUnnecessaryDirectory. A path that does not exist is not a
 * directory, so it reaches the file branch, where File.delete does nothing and returns false. Any
 * exception is logged with its stack trace and rethrown.
 */
package com.soldetix.muse.install.upgrade;

import java.io.File;
import java.io.IOException;

/**
 * Deletes the www/public, www/css, www/images and www/stylesheets/popup directories of the
 * Administrator web context and the www/public directory of the Services web context.
 */
public class Upgrade2610_5 extends UpgradeBase {
    
    /**
     * The five deletions do not depend on each other; an exception in one only stops the ones
     * after it.
     */
    public void upgradeStep() throws Exception {
        try {         
            String unnecessaryFiltersDirPathContextAdmin = muse_home + "/proxy/webcontexts/Administrator/www/public";
            File unnecessaryFiltersDirAdmin = new File(unnecessaryFiltersDirPathContextAdmin);
            deleteUnnecessaryDirectory(unnecessaryFiltersDirAdmin);
            
            String unnecessaryFiltersDirPathContextAdminCss = muse_home + "/proxy/webcontexts/Administrator/www/css";
            File unnecessaryFiltersDirAdminCss = new File(unnecessaryFiltersDirPathContextAdminCss);
            deleteUnnecessaryDirectory(unnecessaryFiltersDirAdminCss);

            String unnecessaryFiltersDirPathContextAdminImages = muse_home + "/proxy/webcontexts/Administrator/www/images";
            File unnecessaryFiltersDirAdminImages = new File(unnecessaryFiltersDirPathContextAdminImages);
            deleteUnnecessaryDirectory(unnecessaryFiltersDirAdminImages);

            String unnecessaryFiltersDirPathContextAdminSP = muse_home + "/proxy/webcontexts/Administrator/www/stylesheets/popup";
            File unnecessaryFiltersDirAdminSP = new File(unnecessaryFiltersDirPathContextAdminSP);
            deleteUnnecessaryDirectory(unnecessaryFiltersDirAdminSP);

            String unnecessaryFiltersDirPathContextServices = muse_home + "/proxy/webcontexts/Services/www/public";
            File unnecessaryFiltersDirServices = new File(unnecessaryFiltersDirPathContextServices);
            deleteUnnecessaryDirectory(unnecessaryFiltersDirServices);
            
        } catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    public static void main(String[] args) throws Exception {
        try {
            UpgradeBase up = new Upgrade2610_5();
            up.execute();
        }
        catch (Exception e) {
            log(e.toString() + "|" + getStackTraceString(e));
            throw e;
        }
    }
    
    /**
     * Deletes depth first: a file is deleted directly, and a directory is emptied by recursing
     * into each entry and then deleted only if list() now shows it empty. The boolean results of
     * delete are ignored, so a child that cannot be removed leaves its directory and every
     * directory above it in place, with no error raised.
     */
    private void deleteUnnecessaryDirectory(File dir) throws IOException {
        if(dir.isDirectory()){
            // An already empty directory is deleted without recursing.
            if (dir.list().length == 0) {
                dir.delete();
            }
            else {
                //list all the directory contents
                String files[] = dir.list();
         
                for (String temp : files) {
                    //construct the file structure
                    File fileDelete = new File(dir, temp);
         
                    //recursive delete
                    deleteUnnecessaryDirectory(fileDelete);
                }
                //check the directory again, if empty then delete it
                if (dir.list().length == 0) {
                    // The second listing is needed because the first one was taken before the
                    // children were removed.
                    dir.delete();
                }
            }
         
        }
        else {
            //if file, then delete it
            dir.delete();
        }
    }
        
}
