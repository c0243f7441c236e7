package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.CustomURLClassLoader;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.OptionsTemplateEntry;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

/**
 * This wizard panel offers a text field where the user can write the Serial Number.
 */

public class SerialNumberPanel extends WizardPanel
{
    private ClassLoader customClassLoader = null;
    private Class customICESerialNumberClass = null;
    private Object customICESerialNumber = null;

    /**
     * Util and CustomURLClassLoader are packaged so the serial-number classes can be loaded at
     * install time.
     */
    private static String[] requiredClassNames = { Util.class.getName(), CustomURLClassLoader.class.getName() };

    /**
     * Static and shared by all instances. build overwrites each entry with its resolved path, and
     * runtime lookups use getShortPath of those entries.
     */
    public static String[] requiredArchiveNames = { "$A(MUSE_INSTALL_HOME)/beans/lib/ice.jar",
                                                    "$A(MUSE_INSTALL_HOME)/beans/lib/iceutil.jar",
                                                    "$A(MUSE_INSTALL_HOME)/beans/lib/commons-cli-1.0.jar" };

    /**
     * Property representing the Serial Number typed by the user.
     */
    private String serialNumber = "";

    /**
     * Indicates the label that should be displayed for the Serial Number field
     */
    public static final String SERIAL_NUMBER_LABEL = "Serial Number:";

    /**
     * Runs only while no loader is set. On failure, the error is reported and
     * customICESerialNumberClass stays null.
     */
    protected void initializeCustomClassLoader()
    {
        if (customClassLoader == null)
        {
            try
            {
                WizardServices ws = getWizard().getServices();
                for (int i = 0; i < requiredArchiveNames.length; i++)
                {
                    // Each archive is added to the shared loader before the validator class is
                    // loaded from it.
                    Util.addURLToCustomClassLoader(ws.getResource(Util.getShortPath(requiredArchiveNames[i])));
                }
                customClassLoader = Util.getCustomClassLoader();
                // The validator class is loaded through the custom loader, not the installer's own
                // classpath.
                customICESerialNumberClass = Class.forName("com.soldetix.ice.util.serial.ICESerialNumber", true, customClassLoader);
            }
            catch (Exception e)
            {
                Util.logWizardEvent(this, "A required class cannot be loaded.");
                Util.processException(getServices(), this, e, "err");
            } // catch
        } // if
    } //initializeCustomClassLoader

    /**
     * Method <code>entered</code> is called when the user enters this panel. It fires the
     * <code>custom_entered</code> property change.
     *
     * @param evt The WizardBeanEvent encapsulating this event.
     *
     * @return <code>true</code>.
     */
    public boolean entered(WizardBeanEvent evt)
    {
        propertyChanged("custom_entered");
        return true;
    }

    /**
     * Method <code>queryExit</code> is called when the user leaves this panel. The Next button is disabled
     * while the Serial Number is validated and enabled again afterwards.
     *
     * @param evt The WizardBeanEvent encapsulating this event.
     *
     * @return Either <code>true</code> to allow the wizard to proceed to the next panel, or <code>false</code> to prevent the panel from exiting.
     */
    public boolean queryExit(WizardBeanEvent evt)
    {
        // disable the next button before events are sent to the validator
        propertyChanged("disable_next_button");
        boolean bRet = customQueryExit(evt);
        // renable the button. At this point the panel will actually exit
        propertyChanged("enable_next_button");
        return bRet;
    }

    /**
     * Method <code>customQueryExit</code> validates the typed Serial Number; if it is not valid,
     * an error is shown and the Serial Number field is selected.
     *
     */
    public boolean customQueryExit(WizardBeanEvent evt)
    {
        try
        {
            // ICESerialNumber is built with the typed number and true, then its validate() result
            // decides.
            customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{serialNumber, new Boolean(true)});

            Boolean isSerialNumberValid = (Boolean)customICESerialNumberClass.getMethod("validate", null).invoke(customICESerialNumber, null);

            if(isSerialNumberValid.booleanValue() == false)
            {
                //clear current ICESerialNumber
                customICESerialNumber = null;
                throw new Exception("The Serial Number you have typed does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            }
        }
        catch (Exception e)
        {
            showError(evt);
            this.selectImplField("serialNumber");
            return false;
        }
        return true;
    } //customQueryExit

    /**
     * Method <code>showError</code> shows a warning that the Serial Number is not valid.
     *
     */
    private void showError(WizardBeanEvent evt)
    {
        Util.showMessage(this.getServices(), "WARNING", "The Serial Number you have typed does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
    }

    /**
     * Method <code>build</code> adds the required classes and archives to the build.
     *
     */
    public void build(WizardBuilderSupport s)
    {
        // Classes and jars are packaged so initializeCustomClassLoader can find them at install
        // time.
        super.build(s);
        for (int i = 0; i < requiredClassNames.length; i++)
        {
            Util.addRequiredClass(this, s, requiredClassNames[i]);
        } // for

        for (int i = 0; i < requiredArchiveNames.length; i++)
        {
            // The resolved path is written back into the shared static array.
            requiredArchiveNames[i] = this.resolveString(requiredArchiveNames[i]);
            Util.addRequiredArchiveAsFile(this, s, requiredArchiveNames[i]);
        } // for
    }

    /**
     * Method <code>execute</code> validates the Serial Number and exits the wizard if it is not valid.
     */
    public void execute(WizardBeanEvent event)
    {
        try
        {   /* the Serial Number is validated again here */
            // The loader is initialized here before the class is used.
            initializeCustomClassLoader();
            customICESerialNumber = customICESerialNumberClass.getConstructor(new Class[]{String.class, boolean.class}).newInstance(new Object[]{serialNumber, new Boolean(true)});

            Boolean isSerialNumberValid = (Boolean)customICESerialNumberClass.getMethod("validate", null).invoke(customICESerialNumber, null);

            if(isSerialNumberValid.booleanValue() == false)
            {
                throw new Exception("The Serial Number does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            }
        }
        catch (Exception ex)
        {
            Util.logWizardEvent(this, "The Serial Number does not match with the licensed one. Please check the Serial Number or contact your distributor for more details.");
            Util.processException(getServices(), this, ex, "err");
            getWizard().exit(0);
        }
    }

    /**
     * Gets the options template entries for this bean.  Options template entries are records used to create
     * an options file template from wizard beans.
     *
     * @param optionsFileType indicates the type of file being generated, one of
     * OPTIONS_TYPE_TEMPLATE or OPTIONS_TYPE_RUNTIME.
     *
     * @return an array of entries.
     */
    public OptionsTemplateEntry[] getOptionsTemplateEntries(int optionsFileType)
    {
        String title = "Serial Number";
        String doc = "The Serial Number of the product.";

        // In a template the value is the placeholder. At runtime it is the quoted typed value,
        // e.g. serial abc gives -W <beanId>.serialNumber="abc".
        String opt = "-W " + getBeanId() + ".serialNumber=";
        // 1 is the options file template type
        if (optionsFileType == 1)
        {
            opt += getOptionsFileTemplateValueStr();
        }
        else
        {
            opt += "\"" + getSerialNumber()+ "\"";
        }
        OptionsTemplateEntry ote = new OptionsTemplateEntry(title, doc, opt);
        return new OptionsTemplateEntry[] { ote };
    } //getOptionsTemplateEntries

    /**
     * Returns the serialNumber property value.
     *
     * @return the Serial Number
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Sets the serialNumber property value.
     *
     * @param serialNumber the Serial Number
     */
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }
} //SerialNumberPanel
