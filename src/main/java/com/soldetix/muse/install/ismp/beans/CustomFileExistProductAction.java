package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;

/**
 * Run the product group if a file exists on the hard-drive
 * @see com.soldetix.muse.install.ismp.beans.CustomFileExistProductAction 
 */
public class CustomFileExistProductAction extends ProductAction {

   private String fileName = "";

   /** initial point of the program (not really used) */
   public void install(ProductActionSupport support) {
   }

   /** replace */
   public void replace(ProductAction oldAction, ProductActionSupport support) {
      install(support);
   }

   /** uninstall */
   public void uninstall(ProductActionSupport support) {
   }

   public void build(ProductBuilderSupport support) {
      super.build(support);

      // Get referencs to the required services:
      WizardServices services = getServices();

      try {

         // The file name may hold InstallShield variables; the resolved value overwrites the
         // field, so later builds resolve the already-resolved path.
         fileName = services.resolveString( fileName );

         File fileCheck = new File( fileName );

         // Runs at build time, so the check is made on the machine building the installer, not on
         // the target machine.
         if ( ! fileCheck.exists() ) {
   
            System.currentTimeMillis();
         
            // the file is missing: replace the next sibling with an action that does nothing
            getProductTree().remove(getProductTree().getNextSibling(this));
            // The removed sibling is replaced by an empty action under this action's parent, so
            // the tree keeps a node in that place while installing nothing.
            DoNothingProductAction doNothingProductAction = new DoNothingProductAction();
            // The suffix keeps the new bean id distinct from this action's id.
            doNothingProductAction.setBeanId(this.getBeanId() + "_DoNothingProductAction");
            getProductTree().add(getParentComponent(), doNothingProductAction);
         }
      } catch ( Exception e ) {
           // Any failure is only reported; the next sibling then stays in the tree and is
           // installed.
           Util.processException( services, this, e, "err");
      };

   }

   // Bean accessors.

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String s) {
      fileName = s;
   }

}
