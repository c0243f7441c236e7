package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.documents.JaasPolicyDocument;
import com.soldetix.muse.install.configurations.documents.MuseUsersDocument;
import com.soldetix.muse.install.configurations.documents.UsersPropertiesDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

/**
 * Captures the product's Users.properties entries at build time and applies them to the installed
 * file, removing them again on uninstall.
 */
public class AddToUsersPropertiesProductAction extends ProductAction {
  String muse_home = null;  

  private String[] adminUsersPropertiesUserEnties = null;
      
  private String productName = null;  
    
  public void build(ProductBuilderSupport support) {
    // This path is only a fallback used when MUSE_HOME cannot be resolved.
    muse_home = "c:\\tmp\\muse";
    try {
        muse_home = resolveString("$A(MUSE_HOME)");      
    } catch(Throwable thr) {

    } 

    try {
      //initialize the  UsersPropertiesDocument 
      UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/admin/Users.properties");
      //load the entries for each MUSE Users document
      MuseUsersDocument[] mud = new MuseUsersDocument[]{
        usersProperties
      };

      for(int i = 0; i < mud.length; ++i){
          // Only the entries belonging to productName are loaded.
          mud[i].loadUserEntry(productName);
      }
      //keep the loaded entries for install and uninstall
      adminUsersPropertiesUserEnties = usersProperties.getAlternateStringLoadedUserEntries();
            
    } catch (Exception e) {
        Util.processException(getServices(), this, e, "err");
    }
    Util.addBeanLocalImports(this, support);
    super.build(support);
  }

  public void print(String[] lines){
    for(int i = 0; i < lines.length; ++i){
        System.out.println(lines[i]);
    }
  }
  
  public void install(ProductActionSupport support) throws ProductException {
    try {
      muse_home = "d:\\muse";
      muse_home = resolveString("$P(absoluteInstallLocation)");      
    } catch(Throwable thr) {

    } 
    try {
        //initialize the MUSE Users documents 
        UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/admin/Users.properties");
        // The policy document is only constructed; nothing is set on it or saved.
        new JaasPolicyDocument(muse_home + "/aas/jaas.policy");
        
        //the MUSE Users document to be saved in the same order as in the 'allUser...Entries' arrays below
        MuseUsersDocument[] mud = new MuseUsersDocument[]{
          usersProperties
        };
        //the entries that will be set in each document
        String[][] allUserEntries = new String[][]{
	        adminUsersPropertiesUserEnties
        };

        for(int i = 0; i < mud.length; ++i){
            // If the build step failed, the entries are null here.
            mud[i].setUserEntries(allUserEntries[i], mud[i].getDefaultOverwriteOption());
            mud[i].save();
        }
    } catch (Exception e) {
        Util.processException(getServices(), this, e, "err");
    }   
   super.install(support);
  }

  public void replace(ProductAction oldAction, ProductActionSupport support) throws ProductException {
    super.replace(oldAction, support);
    install(support);
   }

  /**
  * get the userIDs from an array of alternating userID and entry strings.
  * @param userIDUserEntries
  * @return String[]
  */
  public String[] getUsersFromUserUserIDEntries(String[] userIDUserEntries){
    // This expects pairs of ID then entry. For ["a","x","b","y"] it returns ["a","b"]; a trailing
    // odd element is ignored.
    String[] userIDs = new String[userIDUserEntries.length/2];
    for(int i = userIDs.length - 1; i >= 0; --i){
        userIDs[i] = userIDUserEntries[2*i];
    }
    return userIDs;
  }

  public void uninstall(ProductActionSupport support) throws ProductException {
    
    try {
        try {
          muse_home = "d:\\muse";
          muse_home = resolveString("$P(absoluteInstallLocation)");      
        } catch(Throwable thr) {

        }       
        //initialize the MUSE Users documents 
        UsersPropertiesDocument usersProperties = new UsersPropertiesDocument(muse_home + "/admin/Users.properties");
        
        //the MUSE Users document to be saved in the same order as in the 'allUser...Entries' arrays below
        MuseUsersDocument[] mud = new MuseUsersDocument[]{
          usersProperties
        };
        
        //the user IDs that will be deleted from the each document's entries
        String[][] allUserEntries = new String[][]{
	        adminUsersPropertiesUserEnties
        };
        
        for(int i = 0; i < mud.length; ++i){
            // Only the IDs are deleted; the entry strings are dropped.
            mud[i].deleteUserEntries(getUsersFromUserUserIDEntries(allUserEntries[i]));
            mud[i].save();
        }
    } catch (Exception e) {
        Util.processException(getServices(), this, e, "err");
    }
    super.uninstall(support);
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String[] getAdminUsersPropertiesUserEnties() {
    return adminUsersPropertiesUserEnties;
  }

  public void setAdminUsersPropertiesUserEnties(String[] adminUsersPropertiesUserEnties) {
    this.adminUsersPropertiesUserEnties = adminUsersPropertiesUserEnties;
  }

}
