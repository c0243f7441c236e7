package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ProductConfigurator;
import com.soldetix.muse.install.configurations.ProxyConfigurator;

/**
 * Muse Proxy configuration panel.
 */
public class ProxyConfigurationPanel extends ConfigurationPanel
{

  private String proxyPortDescr = "Proxy Port";





  public ProxyConfigurationPanel()
  {
    super();

    // This title replaces whatever name the base panel sets.
    configurationName = "Configure HTTP Server";

  }


  private ProxyConfigurator proxyConfigurator = null;




  public String getProxyPortDescr()
  {
    return proxyPortDescr;
  }

  public void setProxyPortDescr(String proxyPortDescr)
  {
    this.proxyPortDescr = proxyPortDescr;
  }


  //------------------ Main access method -------------------------------------

  /**
   * Obtains the Proxy configurator from the configuration manager
   *
   * @return ProxyConfigurator          the Proxy configurator
   */
  public ProxyConfigurator getProxyConfigurator()
  {
    // The configurator is looked up once and cached, so every caller gets the same instance for
    // this panel.
    if (proxyConfigurator==null)
    {
      // The cast assumes the configuration manager registers a ProxyConfigurator under this
      // product key; anything else throws ClassCastException.
      proxyConfigurator = (ProxyConfigurator) getCfgMng().getProductConfigurator(ProxyConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    }
    return proxyConfigurator;
  }


  /**
   * Returns the ProductConfigurator of this panel.
   *
   * @return  ProductConfigurator - the Proxy configurator
   */
   public ProductConfigurator getProductConfigurator()
   {
     return getProxyConfigurator();
   }







}
