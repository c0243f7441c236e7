package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.wizard.service.WizardServices;

import java.io.File;

/**
 * class test for the existence of the specified file given as parameter ( custom condition );
 * if the specified file doesn't exist at build time, the next sibling product action is removed
 * and a DoNothingProductAction is added in its place

 */

public class CustomFileExistProductAction extends ProductAction
{
    private String fileName = "";

    public void install(ProductActionSupport pas)
    {
    }

    public void replace(ProductAction pa, ProductActionSupport pas)
    {
        this.install(pas);
    }

    public void uninstall(ProductActionSupport ps)
    {
    }


    /**
     * Runs at build time. If the resolved file is absent, the next sibling action is removed from
     * the tree and a DoNothingProductAction is added under the parent.
     */
    public void build(ProductBuilderSupport productbuildersupport)
    {
        super.build(productbuildersupport);
        WizardServices wizardSer = getServices();

        try
        {
            // The resolved path replaces the property value.
            fileName = wizardSer.resolveString(fileName);
            File specFile = new File(fileName);
            if (!specFile.exists())
            {
                long crtTime = System.currentTimeMillis();
                // The sibling is located relative to this action, so it is removed before the tree
                // is changed further.
                this.getProductTree().remove(this.getProductTree().getNextSibling(this));

                DoNothingProductAction doNothingProductAction = new DoNothingProductAction();
                // For example, bean id "copyDocs" gives "copyDocs_DoNothingProductAction".
                doNothingProductAction.setBeanId(this.getBeanId() + "_DoNothingProductAction");

                this.getProductTree().add(this.getParentComponent(), doNothingProductAction);
            }//if
        }//try
        catch (Exception e)
        {
            // Failures are reported but do not stop the build.
            Util.processException(wizardSer, this, e, "err");
        }//catch
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

}
