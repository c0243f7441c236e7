/*
 * Wizard bean that decides where the product is installed and which wizard pages to show. On its
 * first execute it resolves the configured and default locations. It keeps the configured one only
 * when a destination bean is found and the location names an existing directory; otherwise it
 * falls back to the default. It switches the destination and upgrades beans on or off to match,
 * then writes the chosen location to the product service. build registers each configured required
 * class with the wizard builder.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardTree;

import java.io.File;

public class CalculateMuseInstallLocation extends WizardBean 
{
    /**
     * Both locations may hold wizard placeholders; execute resolves them and converts the path
     * before use.
     */
    private String museInstallLocation = "";
    private String defaultMuseInstallLocation = "";
    private String destinationBeanId = "";
    private String upgradesBeanId = "";
    private String[] requiredClassNames=new String[0];
    
    
    /**
     * Makes execute run only once per bean instance, so a second pass does not redo the choice or
     * toggle the pages again.
     */
    boolean executedExecuteFunction = false; 
    
    public void execute(WizardBeanEvent event)
    {
        if ( executedExecuteFunction )
            return;
            
        executedExecuteFunction = true;
    
        museInstallLocation = Util.convertPath(resolveString(museInstallLocation));
        defaultMuseInstallLocation = Util.convertPath(resolveString(defaultMuseInstallLocation));
        
        WizardTree wt = getWizard().getWizardTree();
        
        WizardBean destinationBean = wt.getBean(destinationBeanId);
        WizardBean upgradesBean = wt.getBean(upgradesBeanId);

        if ( destinationBean == null )
        { // if destinationBean is not available - continue with the default install location
            museInstallLocation = defaultMuseInstallLocation;
        }
        else
        { 
            // An existing directory keeps the configured location and hides the destination panel.
            // A path that does not exist, or that is a regular file, switches to the default
            // location and shows the destination panel. It also hides the upgrades panel if that
            // bean was found.
            File instalationDirectoryFile = new File(museInstallLocation);
            
            // an existing install directory is kept and the destination panel is skipped
            if ( instalationDirectoryFile.exists() && instalationDirectoryFile.isDirectory() )
            {
                destinationBean.setActive(false);
            }
            else 
            {    
                 // else continue with the default install location
                 museInstallLocation = defaultMuseInstallLocation;
                 destinationBean.setActive(true);
                 if ( upgradesBean != null )
                    upgradesBean.setActive(false);
            }
        }

        // Any exception while storing the location is caught and reported through
        // Util.processException. The location computed above stays in the bean's field either way.
        try
        {
            ProductService productService = (ProductService) getService("productService");
            Util.setMuseInstallLocation(productService, museInstallLocation);
        }
        catch ( Exception ex )
        {
	       Util.processException(getServices(), this, ex, "err");
        }
    }
    
    /**
     * Adds each name in requiredClassNames to the build through Util.addRequiredClass; with the
     * default empty array nothing is added.
     */
    public void build(WizardBuilderSupport support)
    {
        super.build(support);
        
        for ( int i=0; i<requiredClassNames.length; i++ )
            Util.addRequiredClass(this, support, requiredClassNames[i]);
    }

    /**
     * Holds the chosen, resolved location after execute; before that it holds the configured,
     * unresolved value.
     */
    public String getMuseInstallLocation()
    {
        return museInstallLocation;
    }

    public void setMuseInstallLocation(String newMuseInstallLocation)
    {
        museInstallLocation = newMuseInstallLocation;
    }

    public void setDefaultMuseInstallLocation(String newDefaultMuseInstallLocation)
    {
        defaultMuseInstallLocation = newDefaultMuseInstallLocation;
    }

    public String getDefaultMuseInstallLocation()
    {
        return defaultMuseInstallLocation;
    }

    public void setDestinationBeanId(String newDestinationBeanId)
    {
        destinationBeanId = newDestinationBeanId;
    }
    
    public String getDestinationBeanId()
    {
        return destinationBeanId;
    }

    public String[] getRequiredClassNames()
    {
        return requiredClassNames;
    }
    
    public void setRequiredClassNames(String[] requiredClassNames)
    {
        this.requiredClassNames = requiredClassNames;
    }

    public String getUpgradesBeanId()
    {
        return upgradesBeanId;
    }

    public void setUpgradesBeanId(String upgradesBeanId)
    {
        this.upgradesBeanId = upgradesBeanId;
    }
}
