/*
 * Keeps a line present in a text file under the install location while a chosen feature is
 * selected, and removes it again on uninstall. Both install and uninstall read the file line by
 * line, compare each line to lineToReplace without regard to case, and rebuild the text without
 * the matching lines. install writes the file only when no match was found, appending the line.
 * uninstall writes it only when at least one match was removed.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AsciiFileAddLine extends ProductAction{

  /**
   * The line managed in the file; it is written exactly as given, though matching ignores case.
   */
  private String lineToReplace = null;
  /**
   * Path relative to the install location.
   */
  private String file = null;


  /**
   * Bean ID of the product-tree feature that must be active for install to touch the file.
   */
  private String productTreeID = null;

  public void build(ProductBuilderSupport support) {
    super.build(support);
  }

  public void install(ProductActionSupport support) {
    try {
      // Nothing is written unless the feature is active and its conditions are met.
      if (isProductSelectedInTree(productTreeID)) {
        String muse_home = resolveString("$P(absoluteInstallLocation)");
        BufferedReader asciiIn = new BufferedReader(new FileReader(new File(muse_home + File.separator + file)));
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        String line;
        while ((line = asciiIn.readLine()) != null) {
          if (!line.equalsIgnoreCase(lineToReplace)) {
            sb.append(line);
            sb.append(Util.LINE_SEPARATOR);
          } else {
            found = true;
          }
        }
        asciiIn.close();
        // Example: a file with lines A and B and lineToReplace c becomes A, B, c; if the file
        // already held C, it is left as it was.
        if (!found) {
          sb.append(lineToReplace);
          sb.append(Util.LINE_SEPARATOR);

          FileWriter fw = new FileWriter(new File(muse_home + File.separator + file));
          fw.write(sb.toString());
          fw.close();

        }
      }
    } catch (Exception e) {
      Util.processException(this.getServices(), this, e, "err");
    }

  }

  /**
   * Looks the ID up in the product tree and casts the bean to ProductFeature, so the ID must name
   * a feature.
   */
  private boolean isProductSelectedInTree(String name){
    ProductBean productbean = getProductTree().getBean(name);
    ProductFeature productFeature = (ProductFeature)productbean;
    return productFeature.isActive() && productFeature.conditionsMet();
  }

  public void replace(ProductAction oldAction, ProductActionSupport support) {
    install(support);
  }

  /**
   * Runs regardless of the feature selection and drops every case-insensitive match, so matching
   * lines added by other means are removed too.
   */
  public void uninstall(ProductActionSupport support) {
    try {
        String muse_home = resolveString("$P(absoluteInstallLocation)");
        BufferedReader asciiIn = new BufferedReader(new FileReader(new File(muse_home + File.separator + file)));
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        String line;

        while ((line = asciiIn.readLine()) != null) {
          if (!line.equalsIgnoreCase(lineToReplace)) {
            sb.append(line);
            sb.append(Util.LINE_SEPARATOR);
          } else {
            found = true;
          }
        }
        asciiIn.close();
        // Line separators in the rewritten file become Util.LINE_SEPARATOR, because each kept line
        // is re-terminated with it.
        if (found) {
          FileWriter fw = new FileWriter(new File(muse_home + File.separator + file));
          fw.write(sb.toString());
          fw.close();
        }
    } catch (Exception e) {
      Util.processException(getServices(), this, e, "err");
    }
  }

  public String getLineToReplace() {
    return lineToReplace;
  }

  public void setLineToReplace(String line) {
    this.lineToReplace = line;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public String getProductTreeID() {
    return productTreeID;
  }

  public void setProductTreeID(String productTreeID) {
    this.productTreeID = productTreeID;
  }
}
