package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.security.SecurityService;

/**
 * This bean checks whether the user running the installer has administrator rights
 * and stores the result in the isAdministrator bean property.
 */
public class TestAdministrator extends WizardBean {
  private boolean isAdministrator = true;
  private String[] requiredClassNames = new String[0];
  
  /**
   * Any failure of the security service is taken to mean the user is not an administrator.
   */
  public void execute(WizardBeanEvent event) {
    // Begin Service Code
    SecurityService securityService;
    try
    {
      securityService = (SecurityService)getService("securityService");
      isAdministrator = securityService.isCurrentUserAdmin();
    }
    catch(Exception e)
    {
      isAdministrator = false;
      Util.processException(getServices(), this, e, "wrn");
    }
  }

  public void build(WizardBuilderSupport support)
  {
    super.build(support);
    
    // Declares the security service at build time so that getService can find it at run time.
    support.putRequiredService ("securityService");

    // Begin Required Classes
    for (int i = 0; i < requiredClassNames.length; i++) 
      Util.addRequiredClass(this, support, requiredClassNames[i]);
  }

  /**
   * The bean property accessor method <code>setIsAdministrator</code>
   * sets the isAdministrator bean property.
   * @param isAdministrator A boolean  value.
   */
  public void setIsAdministrator(boolean isAdministrator) 
  {
    this.isAdministrator = isAdministrator;
  }

  /**
   * The bean property accessor method <code>isIsAdministrator</code>
   * returns the isAdministrator bean property.
   * @return  A boolean value.
   * @see setIsAdministrator
   */
  public boolean isIsAdministrator() 
  {
    return isAdministrator;
  }

  /**
   * The bean property accessor method <code>getRequiredClassNames</code> returns an array of the 
   * requiredClassNames bean property.
   * @return An array of the requiredClassNames bean property.
   * @see setRequiredClassNames
   */
  public String[] getRequiredClassNames() {
    return requiredClassNames;
  }

  /**
   * The bean property accessor method <code>setRequiredClassNames</code> sets the requiredClassNames bean property.
   */
  public void setRequiredClassNames(String[] requiredClassNames) {
    this.requiredClassNames = requiredClassNames;
  }
}
