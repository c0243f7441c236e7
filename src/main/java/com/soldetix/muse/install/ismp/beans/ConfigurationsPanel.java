/*
 * Wizard panel that gathers the ConfigurationPanel beans following it in the wizard tree into a
 * list of ConfigurationPanelItem entries the first time it is entered, removing those beans from
 * the tree. Later it puts one chosen page back right after itself through showConfigPage. Property
 * names sent through propertyChanged are how its UI views learn to act: custom_entered from
 * entered, and do_next from showConfigPage. build adds the UI and BeanInfo classes of the wizard's
 * beans, plus their imports, to the archive. queryExit asks for confirmation unless a
 * configuration page follows.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationManager;
import com.soldetix.muse.install.ismp.InstalledMuseProducts;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.Imports;
import com.soldetix.muse.install.utils.XMLUtils;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.util.ArrayList;
import java.util.Vector;

/**
 * this bean will hold all configurations pages, like Tree Search Configuration, Edufind WEb Services, Reporter Configuration, en.
 */


public class ConfigurationsPanel extends WizardPanel {

	private String panelCaption = "Here is the list of available configuration pages. Please choose one:";
	private String listCaption = "Configurations List";
	private String initialDescriptionCaption = "Please select a configuration.";

	private Vector configPages = null;
    
    public ConfigurationsPanel(){
    }

     @Override
     public boolean queryEnter(WizardBeanEvent arg0){
          
          //create list with configuration pages
          WizardTree wt = getWizard().getWizardTree();
          WizardBean wb = wt.getNextSibling(this);
          // On first entry, the configuration manager is set up for the install location taken
          // from the InstallLocationFromVPDRegistry bean, and following siblings are then consumed
          // while they are ConfigurationPanels. Each removal makes the next bean the new sibling.
          // For a tree of this, A, B, X where only A meets its conditions, configPages ends as
          // [A], and A and B are both removed, leaving X next.
          if(configPages == null){

                String muse_home = ((InstallLocationFromVPDRegistry)Util.getWizardBeanInstance(
					getWizard(), InstallLocationFromVPDRegistry.class)).getInstallLocation();

              ConfigurationManager.getConfigurationManager(muse_home);
              InstalledMuseProducts ip = new InstalledMuseProducts();

              ip.initializeConfigurators(this);
              
		  configPages = new Vector();
              //remove all ConfigurationPanel objects next of this object
              while(wb != null && (wb instanceof ConfigurationPanel)){
                    ConfigurationPanel cfgPanel = (ConfigurationPanel)wb;
		      if( cfgPanel.conditionsMet()) {
                      cfgPanel.setNavigationOptions(1);
		    	  ConfigurationPanelItem configPanelItem = new ConfigurationPanelItem(cfgPanel, this);
	    		  configPages.add(configPanelItem);
		      }
    	          try{
                    wt.remove(wb);
                }catch(OperationRejectedException e){
                }
    	          wb = wt.getNextSibling(this);
              }
          }else if(wb != null && wb instanceof ConfigurationPanel){
              //we are coming back from last ConfigurationPanel
              try{
                // A configuration panel found next on a later entry, such as one showConfigPage
                // inserted, is taken out so that the list page is again followed by the rest of
                // the wizard.
                wt.remove(wb);
              }catch(OperationRejectedException e){
              }
          }
          return true;
      }

	@Override
	public void build( WizardBuilderSupport support ) {
		super.build(support);

          ArrayList wizardBeans = Util.getWizardBeanCLasses(support.getWizard());
          // wbSize is read before the loop so the name strings appended below are not visited as
          // classes. Each class whose superclass chain reaches WizardBean gets its SwingImpl,
          // AWTImpl, ConsoleImpl and BeanInfo class names added.
          int wbSize = wizardBeans.size();
          for(int i = 0; i < wbSize; i++){
              Class c = (Class)wizardBeans.get(i);
              Class sc = c;
              while(sc != null){
                  if(sc == WizardBean.class){
                      String className = c.getName();
                      wizardBeans.add(className + "SwingImpl");
                      wizardBeans.add(className + "AWTImpl");
                      wizardBeans.add(className + "ConsoleImpl");
                      wizardBeans.add(className + "BeanInfo");
                      break;
                  }
                  sc = sc.getSuperclass();
              }
          }
          Imports imp = new Imports(wizardBeans);
          ArrayList imports = imp.getImports();
          // Every import found for those names is registered as a required class before the
          // imports are added to the archive.
          for(int i = imports.size() - 1; i >= 0; i--){
              Util.addRequiredClass(this, support, (String)imports.get(i));
          }
          //now add the imports to the archive
          XMLUtils.addImportsToArchive(this, support);
	}

    public void showConfigPage(ConfigurationPanelItem cfgItem){
        try{
          WizardTree wt = getWizard().getWizardTree();
          WizardBean wb = wt.getNextSibling(this);
          if(wb instanceof ConfigurationPanel)
            wt.remove(wb);
          // Any configuration panel already after this one is replaced. The chosen page goes to
          // the next index under the same parent, and do_next asks the UI to move on to it. If the
          // tree rejects a change, the error is dropped and nothing advances.
          wt.insert(wt.getParent(this), wt.getChildIndex(this) + 1, cfgItem.getConfigurationPanel());
          propertyChanged("do_next");
        }catch(OperationRejectedException e){
        }
    }

	public boolean entered(WizardBeanEvent arg0){
	    // Lets the UI view rebuild its choices from configPages, which queryEnter filled before
	    // entry.
	    propertyChanged("custom_entered");
         return true;
     }

	public Vector getConfigPages(){
		return configPages;
	}

	public String getInitialDescriptionCaption(){
		return initialDescriptionCaption;
	}

	public void setInitialDescriptionCaption(String initialDescriptionCaption){
		this.initialDescriptionCaption = initialDescriptionCaption;
	}

	public String getListCaption(){
		return listCaption;
	}

	public void setListCaption(String listCaption){
		this.listCaption = listCaption;
	}

	public String getPanelCaption(){
		return panelCaption;
	}

	public void setPanelCaption(String panelCaption){
		this.panelCaption = panelCaption;
	}

	
	@Override
	public boolean queryExit( WizardBeanEvent event ){
		
		// ask for confirmation unless a configuration page follows
		WizardTree wt = getWizard().getWizardTree();
		WizardBean wb = wt.getNextSibling(this);
		// No prompt when a configuration page follows, since leaving then moves into that page. OK
		// or a null answer goes on to the default exit check, and Cancel keeps the panel. A
		// ServiceException also falls through to the default check.
		if( wb == null || ! ( wb instanceof ConfigurationPanel ) ) {
		    try{
		        WizardServices wizardServices = getServices();

		    	String [] options = new String [] {"OK", "Cancel"};
		    	Object ret = wizardServices.getUserInput("Are you sure you want to quit the setup?",
		        		"Are you sure you want to quit the setup?", options, options[1]);
		    	if (ret == null || ret.equals(options[0]))
	    			return super.queryExit(event);
	    		else
	    			return false;
		    } catch(ServiceException e){
		    	e.printStackTrace();
		    }
	    }
		return super.queryExit(event);
	}
}
