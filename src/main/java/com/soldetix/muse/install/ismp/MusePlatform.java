package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.service.system.SystemUtilService;

import java.util.Properties;

/**
 Represents different platforms: <b>Windows 9x</b> or <b>Windows Non9x</b> or <b>Non Windows</b>.
 */
public class MusePlatform
{
  
  public static MusePlatform WINDOWS_9x_PLATFORM = new MusePlatform("Windows 9x");
  
  public static MusePlatform WINDOWS_Non_9x_PLATFORM = new MusePlatform("Windows Non 9x");

  public static MusePlatform NON_WINDOWS_PLATFORM = new MusePlatform("Non Windows");
  
  private String name = null;
  
  /**
   Private so that only the predefined platform instances exist.
   */
  private MusePlatform(String name)
  {
    this.name = name;
  }
  
  /**
   * Computed once per JVM; both detectPlatform overloads share and return this cached value.
   */
  private static MusePlatform detectedPlatform = null;
  
  /**
   Detect the platform for the running machine and return one of the instances of this class.<BR>
   if it can't detect WINDOWS_9x_PLATFORM is returned
   
   @param wizardBean - is the current wizardbean used to get access to the services
   
   @return one of WINDOWS_9x_PLATFORM or WINDOWS_Non_9x_PLATFORM or NON_WINDOWS_PLATFORM
   */
  public static MusePlatform detectPlatform(WizardBean wizardBean)
  {
    if (detectedPlatform != null)
      return detectedPlatform;
    
    // Stays as the fallback when lookup of the service or os.name fails.
    MusePlatform resultPlatform = WINDOWS_9x_PLATFORM;
    try
    {
      SystemUtilService systemUtilService = (SystemUtilService) wizardBean.getServices().getService( "systemUtilService" );
      Properties properties = systemUtilService.getOSProperties();
      String operatingSystem = properties.getProperty("os.name").toLowerCase();
      // Any os.name without "windows" counts as non-Windows; "windows 9" matches names like
      // "Windows 95" and "Windows 98".
      if (operatingSystem.indexOf("windows") == -1)
      {
        resultPlatform = NON_WINDOWS_PLATFORM;        
      }
      else
      {
        if (operatingSystem.indexOf("windows 9") != -1)
        {
          resultPlatform = WINDOWS_9x_PLATFORM;        
        }
        else
        {
          resultPlatform = WINDOWS_Non_9x_PLATFORM;        
        }
      }
    }
    catch (Exception ex)
    {
      Util.processException(wizardBean.getServices(), wizardBean, ex, "dbg");
    }
    
    detectedPlatform = resultPlatform;
    return detectedPlatform;
  }
  
  /**
   Detect the platform for the running machine and return one of the instances of this class.<BR>
   if it can't detect WINDOWS_9x_PLATFORM is returned
   
   @return one of WINDOWS_9x_PLATFORM or WINDOWS_Non_9x_PLATFORM or NON_WINDOWS_PLATFORM
   */
  public static MusePlatform detectPlatform()
  {
    if (detectedPlatform != null)
      return detectedPlatform;
    
    MusePlatform resultPlatform = WINDOWS_9x_PLATFORM;
    
    try
    {
      // Uses the JVM's own os.name instead of the wizard's OS properties, so the two overloads can
      // disagree; whichever runs first is cached.
      String operatingSystem = System.getProperty("os.name").toLowerCase();
      if (operatingSystem.indexOf("windows") == -1)
      {
        resultPlatform = NON_WINDOWS_PLATFORM;        
      }
      else
      {
        if (operatingSystem.indexOf("windows 9") != -1)
        {
          resultPlatform = WINDOWS_9x_PLATFORM;        
        }
        else
        {
          resultPlatform = WINDOWS_Non_9x_PLATFORM;        
        }
      }
    }
    catch (Exception ex)
    {
      Util.processException(null, null, ex, "dbg");
    }
    detectedPlatform = resultPlatform;
    return detectedPlatform;
  }
}
