/*
 * Swing page for the license panel, made up of a read-only path field with a Browse button and a
 * label that shows the serial number read from the chosen file. Choosing a file calls the bean's
 * getSNFromSerialProperties at once, and leaving the page copies the path into the bean so the
 * bean checks that file. The bean drives the page by name through propertyChanged, which sets busy
 * state, cursor, the Next button and the on-enter focus. selectField focuses the serial label
 * after a failed check. initialize loads the bean's class loader before building the components,
 * so the classes are ready by the time a file is chosen.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * <code>ProxySerialNumberPanel</code> UI component for Swing mode.
 */

public class ProxySerialNumberPanelSwingImpl extends DefaultSwingWizardPanelImpl implements ActionListener {

	/**
	 * mxLabelSerialNumber stays hidden until a file has been chosen.
	 */
	private JLabel mxLabelSerialNumber = null;
	private JLabel mxLabelSerialProperties = null;
	private JLabel mxLabelSerialNumberField = null;

    private JButton mxOpenButtonSerialProperties = null;
    private JFileChooser mxFileChooserSerialPropertiesBrowse = null;
    
    /**
     * Not editable, so the path can only come from the chooser; exiting copies its text into the
     * bean.
     */
    private JTextField mxLabelSerialPropertiesPath = null;
    
    /**
     * Returns a static <code>ProxySerialNumberPanel</code> typed reference to the
     * <code>ProxySerialNumberPanel</code> instance.  The
     * <code>com.installshield.wizard.swing.DefaultSwingWizardPanelImpl.getPanel()</code>
     * method returns the wizard bean instance.
     *
     * @return reference to the ProxySerialNumberPanel instance
     * @see com.installshield.wizard.swing.DefaultSwingWizardPanelImpl.getPanel()
     */
    protected ProxySerialNumberPanel getSerialNumberPanel() {
	return ( ProxySerialNumberPanel) getPanel();
    }
    
    /**
     * Initializes the UI component.
     *
     * @param event com.installshield.wizard.WizardBeanEvent
     */
    public void initialize( WizardBeanEvent event ) {

	super.initialize( event );
	// The class loader must be ready before actionPerformed reads a license file.
	getSerialNumberPanel().initializeCustomClassLoader();
	jbInit();
    }
    
    /**
     * Initializes the visual components.
     */
    private void jbInit() {
	mxLabelSerialNumber = new JLabel (ProxySerialNumberPanel.SERIAL_NUMBER_LABEL);
	mxLabelSerialNumber.setVisible(false);

        mxLabelSerialNumberField = new JLabel();
	mxLabelSerialNumberField.setBackground(null);
	mxLabelSerialNumberField.setBorder(null);
	mxLabelSerialNumberField.setAutoscrolls(false);

	mxLabelSerialProperties = new JLabel (ProxySerialNumberPanel.SERIAL_PROPERTIES);

	//Create a file chooser
	mxOpenButtonSerialProperties = new JButton("Browse");
	mxLabelSerialPropertiesPath = new JTextField();
	mxLabelSerialPropertiesPath.setEditable(false);

	mxFileChooserSerialPropertiesBrowse = new JFileChooser();
	mxFileChooserSerialPropertiesBrowse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

	Container mxCenterContainer = getContentPane();
	
	// Three rows: the heading label, the path row and the serial row.
	mxCenterContainer.setLayout( new ColumnLayout(3) );
	mxCenterContainer.add( mxLabelSerialProperties,  ColumnConstraints.createLeftAlign() );
	
	// The path field takes weightx 1.0 and fills horizontally, while the button keeps its
	// preferred size to its right.
	JPanel serialProperties = new JPanel(new GridBagLayout());
	serialProperties.add (
	    mxLabelSerialPropertiesPath, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                                           GridBagConstraints.FIRST_LINE_START,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets( 5, 0, 0, 0 ), 0, 0 ) );

	serialProperties.add (
	    mxOpenButtonSerialProperties, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.NONE,
                                                             new Insets( 4, 5, 0, 0 ), 0, 0 ) );

	mxCenterContainer.add (serialProperties, ColumnConstraints.createHorizontalFill());

	JPanel serialNumber = new JPanel(new GridBagLayout());
	serialNumber.add (
	    mxLabelSerialNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.FIRST_LINE_START,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets( 5, 0, 0, 0 ), 0, 0 ) );

	serialNumber.add (
	    mxLabelSerialNumberField, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.FIRST_LINE_START,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets( 5, 5, 0, 0 ), 0, 0 ) );


	mxCenterContainer.add  (serialNumber, ColumnConstraints.createHorizontalFill());

	mxOpenButtonSerialProperties.addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent e) {
	//Handle open button action.

	Object src = e.getSource();

	if (src == mxOpenButtonSerialProperties) {
	    // Opens in the folder of the current entry: /opt/lic/key.lic opens in /opt/lic, and a
	    // directory path opens in that directory itself.
	    String currentSelectedFile = mxLabelSerialPropertiesPath.getText();
	    String currentDirectoryPath = null;
	    JFileChooser chooser = null;
	    if (currentSelectedFile != null && currentSelectedFile.trim().length() != 0) {
		File file = new File (currentSelectedFile);
		if (file.isDirectory())
		    currentDirectoryPath = file.getAbsolutePath();
		else
		    currentDirectoryPath = file.getParent(); // get the parent directory

		chooser = new JFileChooser(currentDirectoryPath);
	    } else { // default path
		chooser = new JFileChooser();
	    }

	    // Shows .properties and .lic files by default.
	    FileNameExtensionFilter filter = new FileNameExtensionFilter( "License File(*.properties, *.lic)", "properties", "lic");
	    chooser.setFileFilter(filter);
	    int returnVal = chooser.showOpenDialog(this);
	    String s = "";
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
		String selectedFilePath = chooser.getSelectedFile().getAbsolutePath();
		mxLabelSerialPropertiesPath.setText(selectedFilePath);
		// Shows the serial or the bean's error text straight away; the bean's path is only updated
		// in exiting.
		s = getSerialNumberPanel().getSNFromSerialProperties(selectedFilePath);
		mxLabelSerialNumberField.setText(s);
		mxLabelSerialNumber.setVisible(true);
	    }

	}
    }
    
    /**
     * Custom actions to be executed when the display is entered.
     */
    public void customEntered() {
	
        
        validate();
        // Gives the serial label focus whenever the page is entered.
        mxLabelSerialNumberField.requestFocus();
    }
    
    
    
    public void exiting( WizardBeanEvent event ) {
	super.exiting( event );

        // Copying the path here is what lets the bean's check use the file picked on this page.
        getSerialNumberPanel().setSerialPropertiesPath(mxLabelSerialPropertiesPath.getText());
    }
    
    /**
     * Called when the wizard requests that a field
     * in this panel be given the input focus.
     *
     * @param propertyName java.lang.String
     */
    public void selectField(String propertyName) {
	super.selectField(propertyName);

	// The bean asks for this name after a failed check.
	if(propertyName.equals("serialNumber")) {
	    mxLabelSerialNumberField.requestFocus();
	}
    }
    
    /**
     * Names sent by the bean: queryExit sends disable_next_button and enable_next_button around
     * the check, and entered sends custom_entered. Other names are ignored.
     */
    public void propertyChanged(String propertyName) {
        SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
        if(propertyName.equals("start_waiting")) { wizardUI.setBusy();
        } else if(propertyName.equals("finish_waiting")) { wizardUI.clearBusy();
        } else if (propertyName.equals("start_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else if (propertyName.equals("finish_busy_cursor")) {
            wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (propertyName.equals("enable_next_button")) {
            setNextButtonEnabled(true);
        } else if (propertyName.equals("disable_next_button")) {
            setNextButtonEnabled(false);
        } else if (propertyName.equals("custom_entered")) {
            customEntered();
        }
    }
    
    /**
     * Enables or disables the wizard's Next button through its navigation controller.
     */
    private void setNextButtonEnabled(boolean enabled) {
        SwingWizardUI _wizardUI = (SwingWizardUI) getWizard().getUI();
        _wizardUI.getNavigationController().next().setEnabled(enabled);
    }
}
