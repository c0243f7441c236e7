/*
 * Appends one text entry to a file under the product install directory, unless the file already
 * contains it. install resolves the install location into muse_home and joins it with
 * productFileToBeModifiedPath. A missing file is left alone. Read or write failures go to
 * Util.processException instead of stopping the install. replace runs install again after the
 * superclass step.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AddEntryToTextFile extends ProductAction   {
 
  /**
   * Base directory for the relative path. build resolves it from an installer variable, and
   * install resolves it again from the product's absolute install location.
   */
  String muse_home = null;
  String productFileToBeModifiedPath = "";
  String entryToBeAdded = "";
  
  public String getProductFileToBeModifiedPath(){
      return productFileToBeModifiedPath;
  }
  
  public void setProductFileToBeModifiedPath(String productFileToBeModifiedPath){
      this.productFileToBeModifiedPath = productFileToBeModifiedPath;
  }
  
  public String getEntryToBeAdded(){
      return entryToBeAdded;
  }
  
  public void setEntryToBeAdded(String entryToBeAdded){
      this.entryToBeAdded = entryToBeAdded;
  }
 
  public void build(ProductBuilderSupport support) {
 
    // Any Throwable from resolution is swallowed, so muse_home keeps its previous value and the
    // build goes on.
    try {
      muse_home = resolveString("$A(MUSE_HOME)");
    } catch (Throwable thr) {
      
    }
    super.build(support);
    
  }


  public void install(ProductActionSupport support) throws ProductException {
  
    try {
        muse_home = resolveString("$P(absoluteInstallLocation)");
    } catch(Throwable thr) {
    
    } 

	try{
        String productFilePath = muse_home + File.separator + productFileToBeModifiedPath;
        File productFileToBeModified = new File(productFilePath);
        
        //if the file to be modified does not exist it is left untouched
        if(productFileToBeModified.exists()){
        
            //add the new entry to the file
            String newContentProductFile = getFileContent(productFileToBeModified);
            /* 
             *  append the entry only if it is not already present in the file
             */ 
            int index = getFileContent(productFileToBeModified).indexOf(entryToBeAdded);
            // indexOf searches the whole content as one string, so a match inside a longer line
            // also counts as present. Only with no match is the entry appended. Example: content
            // "a<sep>b<sep>" plus entry "X" gives "a<sep>b<sep>X", with no separator after X.
            if (index == -1){
                   newContentProductFile = getFileContent(productFileToBeModified) + entryToBeAdded;
            }
            // The file is rewritten whether or not the entry was added, using the text as
            // getFileContent rebuilt it.
            PrintWriter out = new PrintWriter( new BufferedWriter( new FileWriter(productFileToBeModified ) ) ) ;
            out.write(newContentProductFile);
            out.close();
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


  public void uninstall(ProductActionSupport support) throws ProductException {
    super.uninstall(support);
  }
  
  /**
  * returns the content of a file as a String.
  * @param file - the file to be read from
  * @return String - the content of the file as a String
  */
  public static String getFileContent(File file) throws IOException{
      
    FileReader readerFile = new FileReader(file);
    BufferedReader br = new BufferedReader(readerFile);
    
    String nextLine = "";
    StringBuffer sb = new StringBuffer();
    try{
        while((nextLine =br.readLine()) != null){
            sb.append(nextLine);
            // Each line, the last one included, gets the system line separator. Original line
            // endings are replaced, and a file of n lines yields n separators.
            sb.append(System.getProperty("line.separator"));
        }
    } finally {
        br.close();
        readerFile.close();
    }
    return sb.toString();
  }

  
  public static void main(String[] args) throws Exception{
    AddEntryToTextFile test = new AddEntryToTextFile();
    test.productFileToBeModifiedPath =  "admin/www/mcaa/products/products.db" ;
    test.entryToBeAdded = "<include \"products/proxy/proxy.db\">";
    test.install(null);
  }
}
