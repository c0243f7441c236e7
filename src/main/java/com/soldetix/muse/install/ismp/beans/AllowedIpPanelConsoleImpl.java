package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.ArrayList;

/**
 * Console view for AllowedIpPanel; it edits the panel's allowed-IP list in place.
 */
public class AllowedIpPanelConsoleImpl  extends DefaultConsoleWizardPanelImpl
{

  protected AllowedIpPanel getMainPanel()
  {
    return (AllowedIpPanel)getPanel();
  }
  
  @Override
  public void initialize(WizardBeanEvent event)
  {
    super.initialize(event);
    // This is the panel's own list object, so additions and removals change the panel's data at
    // once.
    allowedList = getMainPanel().getIpAllowedList();
  }  
 
  int portBoxValue = -1;
  public int getPortBoxValue(){
  	return portBoxValue;
  }  

  ArrayList allowedList = null;
  public ArrayList getHostEntries(){
  	return allowedList;
  }

  /**
   * This method allows implementations of ConsoleWizardBean to
   * interact with a console.
   *
   * @param ttyDisp the console to interact with.
   */
  
	protected void consoleInteraction(TTYDisplay ttyDisp)
  {
		ttyDisp.setBaseIndent(0);
    AllowedIpPanel hep = getMainPanel();
    int questionNo = 0;
    
    final int questions = 2;
    final int questionAllowdIP = 0, questionProxyIP = 1;
    
    while(true)
    {    
      ttyDisp.printLine("");
      ttyDisp.printLine(hep.getTitle());
      ttyDisp.printLine("");
      ttyDisp.setBaseIndent(1);
      
      //first question
      ttyDisp.printLine("");
      ttyDisp.printLine(Util.clearTags(hep.getDescription()));
      ttyDisp.printLine("");
      ttyDisp.printLine("");
      
      
      ttyDisp.setBaseIndent(2);
      
      for(int i=0;i<allowedList.size();i++){
      	ttyDisp.print("("+(i+1)+")");
      	ttyDisp.printLine((String)allowedList.get(i));
      }
    
      ttyDisp.printLine("");
      
     if(questionAllowdIP==questionNo){
	        String resp = ttyDisp.prompt("Enter a new IP template to add, it's number to delete it or 0 when you are done: ");      
	        //if we have an address then we add it, else we suppose (as we should do) that it's an id number
	        if(resp.indexOf('.')!=-1){
	        	allowedList.add(resp);
	        }else{
		        try{
		        	int index = Integer.parseInt(resp);
		        	if(index==0) questionNo++;
		        	else if(index>0){
		        		if(index<=allowedList.size()){
		        			allowedList.remove(index-1);
		        		}   
		        	}
		        }catch(NumberFormatException nfex){}
	        }
	    }

      //the list is shown again until the user is done with it
      if(questionAllowdIP==questionNo) continue;
         
      // There is only one question, so when it is finished the loop stores the list and returns.
      if(++questionNo>=questions){
        hep.setIpAllowedList(allowedList);
        return;
      }
      
    }
  }

}
