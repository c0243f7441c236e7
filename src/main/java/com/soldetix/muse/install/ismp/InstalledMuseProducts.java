package com.soldetix.muse.install.ismp;

import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.muse.install.configurations.AdminConfigurator;
import com.soldetix.muse.install.configurations.BrodartConfigurator;
import com.soldetix.muse.install.configurations.ConfigurationManager;
import com.soldetix.muse.install.configurations.EncompassConfigurator;
import com.soldetix.muse.install.configurations.EnrichConfigurator;
import com.soldetix.muse.install.configurations.FactoryConfigurator;
import com.soldetix.muse.install.configurations.GrokkerConfigurator;
import com.soldetix.muse.install.configurations.HTTPConfigurator;
import com.soldetix.muse.install.configurations.ICEConfigurator;
import com.soldetix.muse.install.configurations.IIIConfigurator;
import com.soldetix.muse.install.configurations.LexsConfigurator;
import com.soldetix.muse.install.configurations.MandarinConfigurator;
import com.soldetix.muse.install.configurations.ModulesConfigurator;
import com.soldetix.muse.install.configurations.OneBoxConfigurator;
import com.soldetix.muse.install.configurations.ProxyConfigurator;
import com.soldetix.muse.install.configurations.SesConfigurator;
import com.soldetix.muse.install.configurations.SoapConfigurator;
import com.soldetix.muse.install.configurations.TomcatConfigurator;
import com.soldetix.muse.install.configurations.UseToolsConfigurator;
import com.soldetix.muse.install.configurations.Web2Configurator;
import com.soldetix.muse.install.configurations.WebConfigurator;
import com.soldetix.muse.install.configurations.XmldbConfigurator;
import com.soldetix.muse.install.configurations.Z3950Configurator;
import com.soldetix.muse.install.ismp.beans.ProductInstalledCondition;
import com.installshield.wizard.WizardBean;

import java.util.ArrayList;

/**
 This class is used in the wizard to find what modules are installed.
 */

public class InstalledMuseProducts{
    /**
     A static array caching the installed status of all the MUSE products that might be installed on the
     current machine (-1 unknown, 0 not installed, 1 installed).
     */
    private static int[] productInstalled=null;

    /**
     An array of the UIDs of all the MUSE products that might be installed on
     the current machine.
     */
    private String[] productUIDs=null;

    /**
     To speed up the determination of the product status this product installed condition bean is declared as a static field.
     */
    private static ProductInstalledCondition pic = new ProductInstalledCondition();

    /**
       Contains the classes of the configurators.
     */
    private ArrayList configurators = new ArrayList();

    /**
       This implementation fills the productUIDs[] and productInstalled arrays.
     */
    public InstalledMuseProducts()
    {
      productInstalled=new int[ICESerialNumber.features.length];
      for(int i=productInstalled.length-1;i>=0;i--)
        productInstalled[i]=-1;

      // Indexes match ICESerialNumber.features; the explicit assignments below need that array to
      // hold at least 45 entries or they throw.
      productUIDs=new String[ICESerialNumber.features.length];

      productUIDs[0]="333a20b645d65502b6d33c4a2534231b";
      productUIDs[1]="4f39bfd4fc549fab88c4ccd969575225";
      productUIDs[2]="a819da57e5b41523a9b2d7df177cd113";

      productUIDs[3]="1cc80e6fdbd6efe7d100b5bb609964c6";
      productUIDs[4]="29a63910e2424faf8b04361530f3a0f6";
      productUIDs[5]="7772a10e63a3ca1c089a22a25c6d0ea7";
      productUIDs[6]="db15e0249fc10049aa6dff504132c9b9";
      productUIDs[7]="4f2985a40039a6fc5b9e47e245f690fe";
      productUIDs[8]="75e9062e8ecf7b961fac0b629726d710";
      // Indexes are not in order; index 39 is grouped here with 3 to 8.
      productUIDs[39]="c09dcca651db8bfec9d7c72c66f07447";

      productUIDs[9]="016f5fafd44608d54fb946edd62b6a7c";
      productUIDs[10]="2cbc40d7ce6e89539df7f836b4218a69";
      productUIDs[11]="4c99c060087b1684653ccc7a4f5815ba";
      productUIDs[12]="025c39e068fc0843c278570603ee63e5";
      productUIDs[13]="80cc8498e22d9fadfe124eb69cd0ac4a";

      // Entries left empty here or never assigned (null) are still passed to isInstalled.
      productUIDs[14]="";
      productUIDs[15]="";

      productUIDs[16]="1c96218e6fbc792725a1a6c43e6eaeb1";
      productUIDs[17]="1480fbdb0c7304096a1c681ee7cbd33d";
      productUIDs[18]="afafd9326bce9d7a84860d7924a63164";
      productUIDs[19]="bbbe7552dd85e07e7407775d1c36db33";
      productUIDs[20]="c20f6cd945850d3cd691970b64469c6c";
      productUIDs[21]="";

      productUIDs[22]="df78345bc654f91f71086829c8967ce7";

      productUIDs[23]="";
      productUIDs[24]="";

      productUIDs[25]="";

      productUIDs[26]="8438440abcc31f00afd5c6cd78e7a5a0";

      productUIDs[27]="bffd641411185f1dabca31b8f5247e5d";

      productUIDs[28]="";
      productUIDs[29]="";
      productUIDs[30]="";

      productUIDs[36]="3b2b608af72f4ab6c2c1cb62b9b2175d";

      productUIDs[42]="57e1c37f7c387f689775a8f21905582e";
      productUIDs[43]="6424ba0c1df3208725617fe735fa7d04";
      productUIDs[44]="6d9aa8a65b45f3218c9662dfcec5bd17";

      // Adding the configurators to the configurators list.
      configurators.add(FactoryConfigurator.class);
      configurators.add(com.soldetix.muse.install.configurations.HTTPConfigurator.class);
      configurators.add(ICEConfigurator.class);
      configurators.add(com.soldetix.muse.install.configurations.ProxyConfigurator.class);
      configurators.add(com.soldetix.muse.install.configurations.WebConfigurator.class);
      configurators.add(com.soldetix.muse.install.configurations.XmldbConfigurator.class);
      configurators.add(Web2Configurator.class);
      configurators.add(EnrichConfigurator.class);
      configurators.add(BrodartConfigurator.class);
      configurators.add(EncompassConfigurator.class);
      configurators.add(GrokkerConfigurator.class);
      configurators.add(SoapConfigurator.class);
      configurators.add(Z3950Configurator.class);
      configurators.add(MandarinConfigurator.class);
      configurators.add(IIIConfigurator.class);
      configurators.add(UseToolsConfigurator.class);
      configurators.add(ModulesConfigurator.class);
      configurators.add(AdminConfigurator.class);
      configurators.add(OneBoxConfigurator.class);
      configurators.add(SesConfigurator.class);
      configurators.add(LexsConfigurator.class);
      configurators.add(TomcatConfigurator.class);
    }

    /**
     This function returns TRUE if the product identified by prodID is
     installed on the current machine.
     @param prodID the identifier of the product that might exist on the
     current machine
     */
    public boolean isProductInstalled(int prodID)
    {
        // The result is cached per index as -1 unknown, 0 not installed, 1 installed, so the
        // condition bean is asked only once per product.
        if(productInstalled[prodID] == -1)
        {
            if(pic.isInstalled(productUIDs[prodID]))
            {
                productInstalled[prodID] = 1;
            }
            else
                productInstalled[prodID] = 0;
        }
        return productInstalled[prodID] == 1;
    }

    /**
       This method initializes the configurator existing in current install and stored in configurators array.
       All applicable configurators are added to the ConfigurationManager.
     */
    public void initializeConfigurators(WizardBean wb){
      ConfigurationManager cfgMan = ConfigurationManager.getConfigurationManager();
      pic.setWizardBean(wb);
      int prodID;
      // Goes through the list in reverse, so configurators are registered in the opposite order to
      // how they were added.
      for(int i = configurators.size() - 1; i >= 0; i--){
        Class configurator = (Class) configurators.get(i);
        try{
          // Each configurator class must have a public static int MUSE_PRODUCT_TO_CONFIGURE that
          // is a valid productUIDs index; if not, the error is reported and that configurator is
          // skipped.
          prodID = configurator.getField("MUSE_PRODUCT_TO_CONFIGURE").getInt(null);
          // Asks the bean directly and does not use or fill the productInstalled cache.
          if(pic.isInstalled(productUIDs[prodID]))
            cfgMan.getProductConfigurator(configurator);
        } catch(Exception e){
          Util.processException(wb.getServices(), this, e, "err");
        }
      }
    }
}
