/*
 * Copies selected login entries from one JAAS configuration file into another during install.
 * install turns the two configured paths into absolute paths under the install location. Only when
 * both files exist does it call mergeJaasFiles, which adds each base-file entry whose ID matches
 * mergedIdRegex and is not yet in the merged file, then saves the merged file. build registers the
 * helper classes and the file service the action uses at install time. Errors are logged and
 * passed to Util.processException rather than thrown.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.JaasConfigDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.File;
import java.util.ArrayList;

public class AddNodesToJaasConfigFiles extends ProductAction {

  private String baseFile = "";
  private String mergedFile = "";
  /**
   * String.matches must match the entire ID. So "control.admin" and "JMX.reader" are copied, while
   * "admin" and "controlx.a" are not.
   */
  private String mergedIdRegex = "(control|JMX)\\.(.*)";

  public void install(ProductActionSupport support) {
    
    // The fields are overwritten with the resolved, converted values, so a later install or
    // replace resolves these already resolved paths again.
    baseFile = resolveString(baseFile);      
    mergedFile = resolveString(mergedFile);
    baseFile = Util.convertPath(baseFile);      
    mergedFile = Util.convertPath(mergedFile);

    String xbaseFile = resolveString("$P(absoluteInstallLocation)") + File.separator + baseFile;
    String xmergedFile = resolveString("$P(absoluteInstallLocation)") + File.separator + mergedFile;

    try {
        
        // If either file is absent, nothing is merged and no error is reported.
        if ((new File(xbaseFile)).exists() && (new File(xmergedFile)).exists()) {
                
            mergeJaasFiles (xmergedFile, xbaseFile);
        }

    } catch (Exception ex) {

       Util.logProductEvent(this, support, "Error while trying to merge the file \"" + baseFile + "\" into the file \"" + mergedFile + "\".\n" + ex.getMessage());
       Util.processException(getServices(), this, ex, "err");
    }
  }

  /**
   * The first argument is the file that receives entries and is saved. The second only supplies
   * them.
   */
  public void mergeJaasFiles (String mergedFile, String baseFile) throws Exception {

      JaasConfigDocument iceJaasConfig1 = new JaasConfigDocument(mergedFile);
      iceJaasConfig1.loadUserEntry(null);

      ArrayList<String> users1 = iceJaasConfig1.getUserList();

      JaasConfigDocument iceJaasConfig2 = new JaasConfigDocument(baseFile);
      iceJaasConfig2.loadUserEntry(null);

      ArrayList<String> users2 = iceJaasConfig2.getUserList();
      
      for (int i = 0; i < users2.size(); i++) {

          String userName = users2.get(i);
          // A null or empty pattern copies nothing, yet the merged file is still saved below. IDs
          // already present in the target are skipped, never overwritten.
          if ((getMergedIdRegex() != null) && (getMergedIdRegex().length() > 0) && userName.matches(getMergedIdRegex()) && !users1.contains(userName)) {

              iceJaasConfig1.addUserEntry(userName, iceJaasConfig2.getUserEntry(userName));
          }
      }

      iceJaasConfig1.saveInOrderOfInsertion();
  }

  public void replace(ProductAction oldAction, ProductActionSupport support) {
	
	install(support);
  }

  public void build(ProductBuilderSupport support) {
      
    super.build(support);
   
    try {
        support.putRequiredService("fileService");

        //Utility classes
        Util.addRequiredClass(this,support,Util.class.getName());
        Util.addRequiredClass(this,support,JaasConfigDocument.class.getName());
        Util.addRequiredClass(this,support,JaasConfigDocument.JaasConfigEntry.class.getName());
        Util.addRequiredClass(this,support,JaasConfigDocument.JaasConfigInputStream.class.getName());
        Util.addRequiredClass(this,support,MuseUsersDocument.class.getName());

        support.putPackage("org.apache.regexp", true);

    } catch (Exception e) {
          e.printStackTrace();
    }
  }

  public String getBaseFile() {
      
      return baseFile;
  }

  public void setBaseFile(String baseFile) {

      this.baseFile = baseFile;
  }

  public String getMergedFile() {
      
      return mergedFile;
  }

  public void setMergedFile(String mergedFile) {

      this.mergedFile = mergedFile;
  }

  public String getMergedIdRegex() {
      
      return mergedIdRegex;
  }

  public void setMergedIdRegex(String mergedIDs) {

      this.mergedIdRegex = mergedIDs;
  }
}
