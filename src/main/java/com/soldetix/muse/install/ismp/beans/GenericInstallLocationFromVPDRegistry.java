package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

/**
 * This wizard bean finds an item in the registry which contains the specified uid
 * and sets this bean's installLocation property.
 */

public class GenericInstallLocationFromVPDRegistry extends WizardBean
{
    /**
     * String which indicates the uid. If the this uid is found in SoftwareObject's uid
     * from registry database, then install location is set with SoftwareObject's InstallLocation
     */
    private String uid = "";

    /**
     * String which will contain SoftwareObject's install location
     */
    private String installLocation = "";

    /**
     * Contains the names of the classes that are added to the build as required classes.
     */
    private String[] requiredClassNames = new String[0];

    /**
     * execute method
     * @param wizardBeanEvent com.installshield.wizard.WizardBeanEvent
     */
    public void execute(WizardBeanEvent wizardBeanEvent)
    {
        int                         i;
        int                         instance = 1;

        uid = resolveString(uid);

        SoftwareObjectKey           key = new SoftwareObjectKey();
        key.setUID( uid );
        key.setInstance( instance );

        SoftwareObject[]            an_software = new SoftwareObject[]{};
        SoftwareObject              software_one = null;

        try
        {
            RegistryService         serv_reg = (RegistryService) getService("registryService");

            // Reset before the search so a value from an earlier run does not survive a failed
            // lookup.
            installLocation = "";

            try
            {
                // Lookup or path errors end the scan silently. Any location already found is kept.
                an_software = serv_reg.getSoftwareObjects( uid );
                for( i = 0; i < an_software.length; i++ )
                {
                    software_one = an_software[i];

                    String sInstallLocation = software_one.getInstallLocation();
                    File directory = new File(sInstallLocation);
                    if( directory.exists() )
                    {
	                    if(directory.isDirectory())
	                    	installLocation = sInstallLocation;
                    }
                }
            }
            catch( Exception e )
            { /* not really critical . .   .. continue */ }
        }
        catch( Exception e )
        {
        	installLocation = "";

        	Util.logWizardEvent(this, "Error while trying to find the previous installation of the specified product.\n" + e.getMessage());
        	Util.processException(getServices(), this, e, "err");
        }
    }

    /**
     * build method
     * @param wizardBuilderSupport com.installshield.wizard.WizardBuilderSupport
     */
    public void build(WizardBuilderSupport wizardBuilderSupport)
    {
        super.build(wizardBuilderSupport);
        // execute fetches registryService by this name at install time, so it must be declared in
        // the build.
        wizardBuilderSupport.putRequiredService("registryService");

        // Each configured class name is packaged with the installer.
        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, wizardBuilderSupport, requiredClassNames[i]);
        }
    }

    public String getUid()
    {
        return uid;
    } /* getUid */

    public void setUid(String uid)
    {
        this.uid = uid;
    } /* setUid */

    public String getInstallLocation()
    {
        return installLocation;
    } /* getInstallLocation */

    public String[] getRequiredClassNames()
    {
        return requiredClassNames;
    } /* getRequiredClassNames */

    public void setRequiredClassNames(String[] requiredClassNames)
    {
        this.requiredClassNames = requiredClassNames;
    } /* setRequiredClassNames */
}
