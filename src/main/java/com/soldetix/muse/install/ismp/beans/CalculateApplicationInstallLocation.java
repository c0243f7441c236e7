/*
 * Wizard step that decides where the product will be installed and switches which wizard panels
 * the user sees. execute resolves four bean ids and a default location, then reads the
 * installLocation found by another bean. Based on that value it activates either the destination
 * bean or the first and second beans. The chosen location is then passed to the product service
 * through Util.setMuseInstallLocation. build only registers extra required classes.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardTree;

import java.io.File;

public class CalculateApplicationInstallLocation extends WizardBean
{
  private String museInstallLocation = "";
  private String defaultMuseInstallLocation = "";

  private String firstBean = "";
  private String secondBean = "";

  private String destinationBean = "";
  private String findMuseInstallLocationBean = "";

  private String[] requiredClassNames = new String[0];

  public void execute(WizardBeanEvent evt)
  {
    // The default is resolved and path-converted on every execute, and museInstallLocation starts
    // from it, so each branch that rejects a found location falls back to it.
    defaultMuseInstallLocation = Util.convertPath(resolveString(defaultMuseInstallLocation));
    museInstallLocation = defaultMuseInstallLocation;

    firstBean = resolveString(firstBean);
    secondBean = resolveString(secondBean);
    destinationBean = resolveString(destinationBean);
    findMuseInstallLocationBean = resolveString(findMuseInstallLocationBean);

    // if any of the 4 beans is missing from the wizard tree, the default install location is used
    WizardTree wizardTree = evt.getWizard().getWizardTree();

    if((wizardTree.getBean(firstBean)  == null) ||
       (wizardTree.getBean(secondBean) == null) ||
       (wizardTree.getBean(destinationBean) == null) ||
       (wizardTree.getBean(findMuseInstallLocationBean) == null))
    {
      museInstallLocation = defaultMuseInstallLocation;
    }
    else
    {
      // Reads the installLocation property of the bean named by findMuseInstallLocationBean; e.g.
      // the id findLoc resolves $W(findLoc.installLocation).
      museInstallLocation = resolveString("$W("+findMuseInstallLocationBean+".installLocation)");

      if( museInstallLocation.equals("") )
      {
        // no previous install location was found: let the user choose the destination
        wizardTree.getBean(firstBean).setActive(false);
        wizardTree.getBean(secondBean).setActive(false);

        wizardTree.getBean(destinationBean).setActive(true);

        museInstallLocation = defaultMuseInstallLocation;
      }
      else
      {
        // A location was found, so the destination bean is hidden in both cases below and only the
        // first and second beans change.
        wizardTree.getBean(destinationBean).setActive(false);

        File instalationDirectoryFile = new File(museInstallLocation);

        // if we are in this case it means that the instalationDirectoryFile doesn't exists
        if( !instalationDirectoryFile.exists() || !instalationDirectoryFile.isDirectory() )
        {
          // When the found path is missing or is not a directory, the first and second beans are
          // shown and the default replaces the found path.
          wizardTree.getBean(firstBean).setActive(true);
          wizardTree.getBean(secondBean).setActive(true);

          museInstallLocation = defaultMuseInstallLocation;
        }
        else
        {
          // The found path is an existing directory, so it is kept and the first and second beans
          // stay inactive.
          wizardTree.getBean(firstBean).setActive(false);
          wizardTree.getBean(secondBean).setActive(false);
        }

      }
    }
    try
    {
      // The service lookup runs in every branch; a failure here or while storing the location goes
      // to Util.processException and execute returns normally.
      ProductService productService = (ProductService) getService("productService");

      Util.setMuseInstallLocation(productService, museInstallLocation);
    }
    catch (Exception ex)
    {
      Util.processException(getServices(), this, ex, "err");
    }
  }

  public void build(WizardBuilderSupport support)
  {
    super.build(support);
    for(int i=0; i<requiredClassNames.length; i++)
    {
      Util.addRequiredClass(this, support, requiredClassNames[i]);
    }
  }

  /**
   * Returns the location chosen by the last execute, or an empty string if execute has not run.
   */
  public String getMuseInstallLocation()
  {
    return museInstallLocation;
  }

  public String getFirstBean()
  {
    return firstBean;
  }

  public void setFirstBean(String newFirstBean)
  {
    firstBean = newFirstBean;
  }

  public String getSecondBean()
  {
    return secondBean;
  }

  public void setSecondBean(String newSecondBean)
  {
    secondBean = newSecondBean;
  }

  public void setDestinationBean(String destinationBean)
  {
    this.destinationBean = destinationBean;
  }

  public String getDestinationBean()
  {
    return destinationBean;
  }

  public void setFindMuseInstallLocationBean(String findMuseInstallLocationBean)
  {
    this.findMuseInstallLocationBean = findMuseInstallLocationBean;
  }

  public String getFindMuseInstallLocationBean()
  {
    return findMuseInstallLocationBean;
  }

  public String[] getRequiredClassNames()
  {
    return requiredClassNames;
  }

  public void setRequiredClassNames(String[] requiredClassNames)
  {
    this.requiredClassNames = requiredClassNames;
  }

  public void setDefaultMuseInstallLocation(String newDefaultMuseInstallLocation)
  {
    defaultMuseInstallLocation = newDefaultMuseInstallLocation;
  }

  public String getDefaultMuseInstallLocation()
  {
    return defaultMuseInstallLocation;
  }
}
