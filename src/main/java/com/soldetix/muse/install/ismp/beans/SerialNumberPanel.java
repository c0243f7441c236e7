/*
 * Validates the serial number typed into a wizard panel by loading a serial-number class from
 * bundled archives through a custom class loader and calling its validate method reflectively.
 * build packages the helper classes and archives with the installer and resolves the archive
 * paths, which initializeCustomClassLoader later turns into resource URLs for the loader.
 * queryExit checks the number when the user leaves the panel, while execute checks it again and
 * ends the wizard on failure. The serialNumber field feeds both checks and the options template
 * entry.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.WizardServices;

public class SerialNumberPanel extends SerialNumberAbstractPanel {
    /**
     * Built once and kept; the null check in initializeCustomClassLoader stops later calls from
     * adding the archives again.
     */
    private ClassLoader customClassLoader = null;
    /**
     * Stays null if loading failed, in which case the reflective checks below throw and are
     * handled as a rejected number.
     */
    private Class customICESerialNumberClass = null;
    private Object customICESerialNumber = null;


    private static String[] requiredClassNames =
            {
                Util.class.getName() ,
                CustomURLClassLoader.class.getName()
            };
    /**
     * Entries hold $A(...) placeholders until build rewrites them in place with resolved values;
     * the array is static, so every instance sees the rewritten strings afterwards.
     */
    public static String[] requiredArchiveNames = {"$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
                                                   "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
                                                   "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar"
                                                  };

    protected void initializeCustomClassLoader(){
        if (customClassLoader == null)
        {
            try{
                WizardServices ws = getWizard().getServices();
                // Each archive is registered as a wizard resource URL before the loader is
                // fetched, so the serial-number class can be found through it.
                for (int i = 0; i < requiredArchiveNames.length; i++)
                {
                    Util.addURLToCustomClassLoader(
                        ws.getResource(Util.getShortPath(requiredArchiveNames[i])));

                }
                customClassLoader = Util.getCustomClassLoader();

                // Passing true runs the class's static initialisers now, so a failure there
                // surfaces inside this try block.
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber",
                                                  true , customClassLoader);


            } catch(Exception ex)
            {
                // Failures are logged and passed to the exception handler but not rethrown,
                // leaving the class field null.
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, ex, "err");
            }
        }
    }


    public boolean entered(WizardBeanEvent event)
    {
        propertyChanged("custom_entered");
        return true;
    }

    public boolean queryExit(WizardBeanEvent event)
    {
        // The next button is disabled for the duration of the check and re-enabled afterwards
        // whatever the result.
        propertyChanged("disable_next_button");
        boolean value = customQueryExit(event);
        propertyChanged("enable_next_button");
        return value;
    }

    public boolean customQueryExit(WizardBeanEvent event)
    {
        try
        {

            // The constructor is looked up by its parameter types (String, boolean) and given the
            // typed number and true.
            customICESerialNumber = customICESerialNumberClass.getConstructor(
                new Class[] {String.class, boolean.class}).newInstance(
                new Object[] {serialNumber, new Boolean(true)});

            boolean validate = ((Boolean) customICESerialNumberClass.getMethod("validate", null)
                .invoke(customICESerialNumber, null)).booleanValue();

            if (! validate)
            {
                // Cleared so a rejected number leaves no validated instance behind.
                customICESerialNumber = null;
                throw new Exception("The Serial Number you have typed does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            }

            return true;
        }
        catch (Exception ex)
        {
            // Any exception, from a false validation or a failing reflective call, ends here: the
            // warning is shown, the serialNumber field is selected again and returning false keeps
            // the wizard on this panel.
            showError(event);
            selectImplField("serialNumber");
            return false;
        }


    }

    private void showError(WizardBeanEvent event)
    {
        Util.showMessage(getServices(), "WARNING",
                "The Serial Number you have typed does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
    }


    public void build(WizardBuilderSupport support)
    {
        super.build(support);

        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }

        for (int i = 0; i < requiredArchiveNames.length; i++)
        {
            // Resolved in place before packaging, so initializeCustomClassLoader later reads the
            // resolved paths.
            requiredArchiveNames[i] = resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, support, requiredArchiveNames[i]);
        }

        
    }

    public void execute(WizardBeanEvent event)
    {

        try
        {
            // Makes sure the class is loaded before the reflective calls; once the loader exists
            // this call does nothing.
            initializeCustomClassLoader();

            customICESerialNumber = customICESerialNumberClass.getConstructor(
                    new Class[] {String.class, boolean.class}).newInstance(
                    new Object[] {serialNumber, new Boolean(true)});

            boolean validate = ((Boolean) customICESerialNumberClass.getMethod("validate", null)
                    .invoke(customICESerialNumber, null)).booleanValue();

            if (! validate)
            {
                throw new Exception("The Serial Number does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            }
        }
        catch (Exception ex)
        {
            Util.logWizardEvent(this,
                    "The Serial Number does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            Util.processException(getServices(), this, ex, "err");
            // Any failure here ends the whole wizard after logging, instead of returning to the
            // panel.
            getWizard().exit(0);
        }
    }


    public OptionsTemplateEntry[] getOptionsTemplateEntries(int valueType)
    {
        String title = "Serial Number";
        String documentation = "The Serial Number of the product.";
        String option = "-W " + getBeanId() + ".serialNumber=";

        // Value type 1 writes the template placeholder; any other value writes the current number
        // in quotes, e.g. bean id sn and number AB-12 give -W sn.serialNumber="AB-12".
        if (valueType == 1)
        {
            option += getOptionsFileTemplateValueStr();

        } else
        {
            option += "\"" + getSerialNumber() + "\"";
        }

        
        return new OptionsTemplateEntry[] {
                new OptionsTemplateEntry(title, documentation, option)
                                          };
    }

    /*  -------------------------------------------------------------------------------------------------
           Serial Number Property.
       ------------------------------------------------------------------------------------------------- */
    private String serialNumber = "";

    public static final String SERIAL_NUMBER_LABEL = "Serial Number:";

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }
}
