/*
 * Product action whose install step does nothing, with replace delegating to it. At build time it
 * declares the file service as required and packages each class named in requiredClassNames, which
 * is empty unless a setter supplies names; it also carries an xmlFile property.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

public class ServerNameProductAction extends ProductAction {
    private String requiredClassNames[] = new String[] {
    };

    private String xmlFile = null;

    public void install(ProductActionSupport support) {
     }

    public void replace(ProductAction oldAction, ProductActionSupport support) {
        // Replacing an older action behaves exactly like a fresh install.
        install( support );
    }

	public void build(ProductBuilderSupport support) {

        super.build(support);

        // Registers the file service as a requirement of this action at build time.
        support.putRequiredService("fileService");


        // With the default empty array this loop adds nothing.
        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
	}

  public String[] getRequiredClassNames()
  {
    return requiredClassNames;
  }

  public void setRequiredClassNames(String[] requiredClassNames)
  {
    this.requiredClassNames = requiredClassNames;
  }

  public String getXmlFile()
  {
    return xmlFile;
  }

  public void setXmlFile(String xmlFile)
  {
    this.xmlFile = xmlFile;
  }
}
