/*
 * Builds the Swing view of a DeleteDirPanel wizard panel, showing the panel's resolved delete-all
 * message in a wrapping label. initialize first lets the superclass set up, then lays the label
 * out inside an inner GridBag container that fills the whole view. customEntered revalidates the
 * layout and gives the label focus, so it depends on initialize having created the label first.
 * exiting only delegates to the superclass, and property changes are ignored.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardPanelImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * This class implements the DeleteDirPanel view for the Default look and feel.
 */
public class DeleteDirPanelSwingImpl extends SwingWizardPanelImpl {

    JFlowLabel mxLabel = null;


    /**
     * The cast throws ClassCastException if the panel behind this view is not a DeleteDirPanel.
     */
    protected DeleteDirPanel getDeleteDirPanel() {
        return ( DeleteDirPanel ) getPanel();
    }


    @Override
    public void initialize( WizardBeanEvent evt ) {
        super.initialize( evt );
        jbInit( evt );
    }//initialize()


    private void jbInit( WizardBeanEvent evt ) {
        mxLabel = new JFlowLabel();
        // The message is passed through the wizard's string resolution before display, so it may
        // hold installer variables.
        mxLabel.setText( resolveString( getDeleteDirPanel().getDeleteAllMessage() ) );

        JPanel mxInnerCenterContainer = new JPanel();

        int currentLine = 0;
        mxInnerCenterContainer.setLayout( new GridBagLayout() );
        // weightx 1.0 with weighty 0.0 lets the label take extra width but no extra height, with a
        // 5 pixel margin on every side.
        mxInnerCenterContainer.add(mxLabel, new GridBagConstraints( 0, currentLine, 1, 1,1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        setLayout( new GridBagLayout() );
        // Weights of 1.0 in both directions with BOTH fill make the inner container take all space
        // in the view.
        add( mxInnerCenterContainer, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }//jbInit


    public void customEntered() {
        validate();
        mxLabel.requestFocus();
    }//customEntered()


    @Override
    public void exiting( WizardBeanEvent evt ) {
        super.exiting( evt );
    }//exiting()


    @Override
    public void propertyChanged( String propertyName ) {
    }//propertyChanged()


}//DeleteDirPanelSwingImpl
