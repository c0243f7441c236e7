/*
 * Builds the Swing form of the administrator panel as a scrollable table with one row per entry in
 * the bean's stringTools list. Each row holds a label, a password field, a blank spacer label and
 * a confirmation field. jbInit fills parallel Vectors indexed like stringTools and prefills each
 * row by calling a getPassword_<id> method on the bean through reflection. exiting walks the same
 * indices and hands each row's password, confirmation and user name to the bean. selectField
 * focuses the first row that is blank or unconfirmed, and propertyChanged forwards busy, cursor
 * and Next-button requests to the Swing wizard UI.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 *  this is a Swing wizard page panel custom bean.
 */
public class AdministratorPanelSwingImpl extends DefaultSwingWizardPanelImpl {

    //declare ui elements:
    JFlowLabel mxFlowLabelPasswordPanelDescription = null;
    /**
     * After jbInit, these single-component fields refer only to the components of the last row
     * created. The rows themselves are reached through the Vectors.
     */
    JLabel mxLabelPassword = null;
    JPasswordField mxTextFieldPassword = null;
    JLabel mxLabelConfirmPassword = null;
    JPasswordField mxTextFieldConfirmPassword = null;
    JFlowLabel mxFlowLabelHostPanelDescription = null;
    /**
     * Set once in jbInit from stringTools.size(). It bounds the row loops in jbInit and exiting.
     */
    int nrOfConsoles =0;
    
    /**
     * These six Vectors are parallel: index i in each describes the same row, which matches index
     * i of stringTools.
     */
    Vector vecLabelPassword = new Vector();
    Vector vecTextFieldPassword = new Vector();
    Vector vecLabelConfirmPassword = new Vector();
    Vector vecTextFieldConfirmPassword = new Vector();
    Vector vecToolsId = new Vector();
    Vector vecUserName = new Vector();

    /**
     * Casts the framework's panel object to AdministratorPanel; any other panel type makes every
     * call fail with a ClassCastException.
     */
    protected AdministratorPanel getAdministratorPanel() {
        return (AdministratorPanel) getPanel();
    }

    /**
     * initialization method
     */
    public void initialize(WizardBeanEvent evt) {
        // The parent initialization runs before jbInit, which reads the bean and fills
        // getContentPane.
        super.initialize(evt);
        jbInit();
    }

    /**
     * ui init.
     */
    private void jbInit() {
        JPanel passwordPanel, hostPanel;

        //create the root container:
        Container mxRootContainer = getContentPane();

        //create the ui elements:
        mxFlowLabelPasswordPanelDescription = new JFlowLabel(getAdministratorPanel().getPasswordPanelDescription());
        
        // enteredCondition is called before stringTools is read. The row count is fixed at this
        // point, so entries added to the lists later get no row.
        getAdministratorPanel().enteredCondition();
        nrOfConsoles = getAdministratorPanel().stringTools.size();
        for (int i=0;i<nrOfConsoles;i++) {
        String id = (String)getAdministratorPanel().stringTools.get(i);
        // add(i, x) on a Vector of size i appends, which keeps all six Vectors aligned by row
        // index.
        vecToolsId.add(i, id);
        
        String _username = (String)getAdministratorPanel().stringToolsUserName.get(i);
        vecUserName.add(i, _username);
        
        // The row label comes from stringToolsLabels. The confirmation label is a single space
        // that fills spacer column 2.
        mxLabelPassword = new JLabel((String)getAdministratorPanel().stringToolsLabels.get(i));
        vecLabelPassword.add(i,mxLabelPassword);
        mxTextFieldPassword = new JPasswordField();
                
        mxTextFieldPassword.setEchoChar('*');
        vecTextFieldPassword.add(i, mxTextFieldPassword);
        
        mxLabelConfirmPassword = new JLabel(" ");
        vecLabelConfirmPassword.add(i,mxLabelConfirmPassword);
        mxTextFieldConfirmPassword = new JPasswordField();
        mxTextFieldConfirmPassword.setEchoChar('*');
        vecTextFieldConfirmPassword.add(i, mxTextFieldConfirmPassword);
        }
        
        mxFlowLabelHostPanelDescription = new JFlowLabel(getAdministratorPanel().getHostPanelDescription());
        
       // prefill each console's fields from the panel's "getPassword_<id>" property
       for (int i=0;i<nrOfConsoles;i++) {
          	// Starts as an empty string, so any reflection failure below leaves the row's fields
          	// empty.
          	String passwordOption = "";
       	    try {
       	      String id = (String)getAdministratorPanel().stringTools.get(i);
       	      // The getter name is built from the row id, so id X looks up a no-argument method
       	      // getPassword_X. If the method is missing, NoSuchMethodException is printed and the
       	      // row stays blank.
       	      Method m = getAdministratorPanel().getClass().getMethod("getPassword_" + id, null);
       	      try {  
       	    	// The getter's result is converted with toString and becomes the prefill for both
       	    	// fields of the row.
       	    	passwordOption = m.invoke(getAdministratorPanel(), null).toString();
       	        
	          } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	          } catch (IllegalAccessException e) {
	            e.printStackTrace();
	          } catch (InvocationTargetException e) {
	            e.printStackTrace();
	          }
	        } catch (SecurityException e) {
	          e.printStackTrace();
	        } catch (NoSuchMethodException e) {
	          e.printStackTrace();
	        }    
           // Both fields of the row receive the same value, so a prefilled row starts out
           // confirmed.
           if ( passwordOption!=null && passwordOption.length()>0) {
           	((JPasswordField)vecTextFieldPassword.get(i)).setText(passwordOption);
           	((JPasswordField)vecTextFieldConfirmPassword.get(i)).setText(passwordOption);
           }
      } 
       
                		
        
        //create the layout for the password part:
        JScrollPane scrollPane = new JScrollPane();

        // Row 0 holds the column headers. Weightx values of 0.6, 0.2, 0.0 and 0.1 share any extra
        // width among columns 0 to 3. The trailing spaces in the "Password" header widen that
        // header's text.
        passwordPanel = new JPanel();
    	
        passwordPanel.setLayout(new GridBagLayout());
        passwordPanel.add(new JLabel("Console name"),
        		new GridBagConstraints(0, 0, 1, 1, 0.6, 0, GridBagConstraints.NORTHWEST,
        			GridBagConstraints.NONE,
                    new Insets(5, 3, 0, 1), 0, 0));
        passwordPanel.add(new JLabel("Password             "),
    	    	new GridBagConstraints(1, 0, 1, 1, 0.2, 0, GridBagConstraints.NORTHWEST,
    	    		GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 5), 0, 0));
        passwordPanel.add(new JLabel(""),
    	    	new GridBagConstraints(2, 0, 1, 1, 0.0, 0, GridBagConstraints.NORTHWEST,
    	    		GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
        passwordPanel.add(new JLabel("Retyped password"),
    	    	new GridBagConstraints(3, 0, 1, 1, 0.1, 0, GridBagConstraints.NORTHWEST,
    	    		GridBagConstraints.HORIZONTAL,
                    new Insets(5, 0, 0, 5), 0, 0));
       
        
        // Each entry is placed in row i+1 because row 0 holds the headers. The columns use the
        // same weights and insets as the header row.
        for (int i=0;i<nrOfConsoles;i++) {
            passwordPanel.add((JLabel)vecLabelPassword.get(i),
    	                new GridBagConstraints(0, i+1, 1, 1, 0.6, 0, GridBagConstraints.NORTHWEST,
    	                	    GridBagConstraints.NONE,
    	                        new Insets(5, 3, 0, 1), 0, 0));
            
    
        passwordPanel.add((JPasswordField)vecTextFieldPassword.get(i),
    	                new GridBagConstraints(1, i+1, 1, 1, 0.2, 0, GridBagConstraints.NORTHWEST,
    	                	    GridBagConstraints.HORIZONTAL,
    	                        new Insets(5, 0, 0, 5), 0, 0));
        
    
        passwordPanel.add((JLabel)vecLabelConfirmPassword.get(i), 
    	                new GridBagConstraints(2, i+1, 1, 1, 0.0, 0, GridBagConstraints.NORTHWEST,
    	                	    GridBagConstraints.NONE, 
    	                        new Insets(0, 0, 0, 0), 0, 0));
        
        passwordPanel.add((JPasswordField)vecTextFieldConfirmPassword.get(i),
    	                new GridBagConstraints(3, i+1, 1, 1, 0.1, 0, GridBagConstraints.NORTHWEST, 
    	                	    GridBagConstraints.HORIZONTAL,
                            new Insets(5, 0, 0, 5), 0, 0));
        }
        
        // An empty JPanel in row nrOfConsoles+1, with weights 1 and 1 and BOTH fill, absorbs
        // leftover space and pushes the entry rows to the top.
        passwordPanel.add(new JPanel(), new GridBagConstraints(0, nrOfConsoles+1, 1, 1, 1, 1, 
        		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
    
        // Replaces the empty scroll pane created earlier. The vertical scrollbar appears only when
        // needed and the horizontal one never does, so many rows scroll instead of widening the
        // page.
        scrollPane = new JScrollPane(passwordPanel,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        
        //create the layout for the host name part:
        hostPanel = new JPanel();
        hostPanel.setLayout(new GridBagLayout());

        //add the components to the root container:
        int nr = 0;
        // The root grid holds the description in row 0, the scroll pane in row 1 and a small
        // spacing in row 2. Only the scroll pane has weighty (1.5) and BOTH fill, so it takes any
        // extra height.
        mxRootContainer.setLayout(new GridBagLayout());
        mxRootContainer.add(mxFlowLabelPasswordPanelDescription,
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 10, 5), 0, 0));
        
        mxRootContainer.add(scrollPane,
                new GridBagConstraints(0, nr++, 1, 1, 1.0, 1.5,
                                       GridBagConstraints.NORTHWEST,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 0, 5, 5), 0, 0));
        
        mxRootContainer.add(Spacing.createVerticalSpacing(1),
                            new GridBagConstraints(0, nr++, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.SOUTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 5, 5), 0, 0));
    }

    /**
     * Re-validates the panel and is reached through propertyChanged with "custom_entered". Unlike
     * the AWT form, it moves no focus.
     */
    public void customEntered() {
        validate();
    }

    /**
     * this method gets invoked when the panel is about to be left.
     */
    public void exiting(WizardBeanEvent evt) {
        //call parent method:
        super.exiting(evt);
        
        // Each row's password fields are read from their char arrays into Strings. An exception in
        // one row is printed to standard output and the loop continues with the next row.
        for (int i=0;i<nrOfConsoles;i++) {
        	
            try{
            	String _password = new String(((JPasswordField)vecTextFieldPassword.get(i)).getPassword());           
            	String _passwordConfirm = new String(((JPasswordField)vecTextFieldConfirmPassword.get(i)).getPassword());
            	String _username = (String)vecUserName.get(i);
            	// The row index is passed as text, "0", "1" and so on, together with the user name
            	// captured in jbInit.
            	getAdministratorPanel().setPasswordConfirmPasswordAndHost(i+"", _password, _passwordConfirm, _username);
            } catch (Exception e){
            	System.out.println("Exception" + e.toString());
            }
         }       
    }

    /**
     * For "password", the rows are scanned in order and the first row whose password is blank
     * after trimming, or differs from its confirmation, gets focus. When every row is valid, focus
     * does not move. "confirmPassword" and "hostName" do nothing beyond super.selectField.
     */
    public void selectField(String property) {
        super.selectField(property);
        if (property.equals("password")) {
            
            // focus the first console whose password is empty or not confirmed
        	for (int i=0;i<getAdministratorPanel().stringTools.size();i++) {
        		 String passwordFocus = new String(((JPasswordField)vecTextFieldPassword.get(i)).getPassword());           
             	 String passwordConfirmFocus = new String(((JPasswordField)vecTextFieldConfirmPassword.get(i)).getPassword());
        		  
            if (passwordFocus.trim().equals("")) {
            	((JPasswordField)vecTextFieldPassword.get(i)).requestFocus();
            	return;              
            }
            if (!passwordFocus.equals(passwordConfirmFocus)) {
            	((JPasswordField)vecTextFieldPassword.get(i)).requestFocus();
            	return;              
            }
                    
        	}
            
        } else if (property.equals("confirmPassword")) {

        } else if (property.equals("hostName")) {
           
        }
    }

    /**
     * this method gets invoked by the panel when a property is changed to
     * trigger some updates from the ui.
     */
    public void propertyChanged(String property) {
    		
    	
        // get reference to the wizard ui:
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();

        // do something based on property:
        if (property.equals("start_waiting")) {
            // use setBusy() to disable the wizard buttons, this will put the
            // wizard into a "wait" mode.
            wizardUI.setBusy();
        } else if (property.equals("finish_waiting")) {
            // an acknowledgment that the busy code has finished, clear busy
            wizardUI.clearBusy();
        } else if (property.equals("start_busy_cursor")) {
            // watch cursor, changed back to a normal cursor by
            // "finish_busy_cursor" (below).
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (property.equals("finish_busy_cursor")) {
            // normal cursor again
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (property.equals("enable_next_button")) {
            // enable the next button
            setNextButtonEnabled(true);
        } else if (property.equals("disable_next_button")) {
            // disable the next button
            setNextButtonEnabled(false);
        } else if (property.equals("custom_entered")) {
            // Lets the bean trigger the re-validation that customEntered performs. A "host_name"
            // change has no effect in this form.
            customEntered();
        }
        
        
        
        else if (property.equals("host_name")) {
        }
    }

    /**
     * Casts the wizard UI to SwingWizardUI, so this works only with the Swing interface. It then
     * enables or disables the Next control of the navigation controller.
     */
    private void setNextButtonEnabled(boolean b) {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        wizardUI.getNavigationController().next().setEnabled(b);
    }


}
