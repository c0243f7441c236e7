/*
 * Swing panel that edits a keystore through KeyStoreWraper. loadKeyStore reads the typed password,
 * opens the keystore and fills the sorted alias list, and selecting an alias shows its
 * description. Remove and import reload the list from the keystore afterwards. updateButtons
 * recomputes the button states after each load, selection or enable change. Descriptions from a
 * CertificatesPanelContainer go into the caller's map and serve as file chooser titles.
 */
package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing editor of a keystore, the twin of CertificatesPanelConsoleImpl: lists the aliases, shows
 * the description of the selected certificate, removes, exports or imports certificates and loads
 * the keystore with the typed password.
 */
public class CertificatesPanelSwingImpl extends JPanel implements ActionListener, ListSelectionListener
{
    /**
     * A wizard panel that supplies the descriptions (tooltips) of the certificates panel fields.
     */
    public interface CertificatesPanelContainer
    {
        /**
         * Any of these may return null. A null description is not recorded, and a null browse
         * description leaves the file chooser with its default title.
         */
        String getAliasesListDescr();
        String getCertificateDescrDescr();
        String getKeystorePasswordDescr();
        String getLoadKeystoreDescr();
        String getRemoveCertDescr();
        String getImportCertDescr();
        String getExportCertDescr();
        String getBrowseForCertDescr();
        String getBrowseForCertToExportDescr();
    }

    /**
     * May be null until setKeyStoreWrapper runs. With no keystore, a load just empties the list
     * and the certificate buttons stay disabled.
     */
    protected KeyStoreWraper keystore = null;
    protected WizardServices services = null;
    /**
     * Holds the sorted aliases of the last load and is handed to the list after each load. It is
     * emptied first, so a failed load shows no aliases.
     */
    protected Vector aliases = new Vector();

    private JList aliasesList = new JList();
    private JTextArea descriptionArea = new JTextArea(4, 20);
    private JPasswordField passwordField = new JPasswordField(12);
    private JButton loadButton = new JButton("Load");
    private JButton removeButton = new JButton("Remove");
    private JButton importButton = new JButton("Import...");
    private JButton exportButton = new JButton("Export...");
    /**
     * Remembered so that setEnabled(true) does not re-enable Load while the password is not
     * editable.
     */
    private boolean passwordEnable = true;

    private String browseForCertDescr = null;
    private String browseForCertToExportDescr = null;

    /**
     * @param keystore the keystore edited; may be set later with setKeyStoreWrapper
     * @param services the wizard services used to show messages, or null
     * @param container the panel giving the field descriptions when it is a CertificatesPanelContainer, or null
     * @param componentDescriptions map of component to description that the caller turns into tooltips, or null
     */
    public CertificatesPanelSwingImpl(KeyStoreWraper keystore, WizardServices services, WizardPanel container, HashMap componentDescriptions)
    {
        this.keystore = keystore;
        this.services = services;

        // Single selection, because remove and export act on the one selected alias.
        aliasesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        aliasesList.addListSelectionListener(this);
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);
        loadButton.addActionListener(this);
        removeButton.addActionListener(this);
        importButton.addActionListener(this);
        exportButton.addActionListener(this);

        setLayout(new GridBagLayout());
        JLabel aliasesLabel = new JLabel("Aliases:");
        JLabel descrLabel = new JLabel("Certificate description:");
        JLabel passLabel = new JLabel("Keystore password:");
        JScrollPane aliasesScroll = new JScrollPane(aliasesList);
        JScrollPane descrScroll = new JScrollPane(descriptionArea);

        // Column 0 holds the alias label and, spanning rows 1 to 3, the alias list. Columns 1 and
        // 2 hold the description label, the description area, the certificate buttons and the
        // password row. Only the list and the description area fill and take extra height.
        add(aliasesLabel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        add(descrLabel, new GridBagConstraints(1, 0, 2, 1, 0.5, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        add(aliasesScroll, new GridBagConstraints(0, 1, 1, 3, 0.5, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        add(descrScroll, new GridBagConstraints(1, 1, 2, 1, 0.5, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        JPanel certButtons = new JPanel();
        certButtons.add(removeButton);
        certButtons.add(importButton);
        certButtons.add(exportButton);
        add(certButtons, new GridBagConstraints(1, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel passPanel = new JPanel();
        passPanel.add(passLabel);
        passPanel.add(passwordField);
        passPanel.add(loadButton);
        add(passPanel, new GridBagConstraints(1, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Descriptions are recorded only when the container supplies them and the caller passed a
        // map. A label and its field share the same text.
        if (container instanceof CertificatesPanelContainer && componentDescriptions != null)
        {
            CertificatesPanelContainer descr = (CertificatesPanelContainer) container;
            putDescription(componentDescriptions, aliasesLabel, descr.getAliasesListDescr());
            putDescription(componentDescriptions, aliasesList, descr.getAliasesListDescr());
            putDescription(componentDescriptions, descrLabel, descr.getCertificateDescrDescr());
            putDescription(componentDescriptions, descriptionArea, descr.getCertificateDescrDescr());
            putDescription(componentDescriptions, passLabel, descr.getKeystorePasswordDescr());
            putDescription(componentDescriptions, passwordField, descr.getKeystorePasswordDescr());
            putDescription(componentDescriptions, loadButton, descr.getLoadKeystoreDescr());
            putDescription(componentDescriptions, removeButton, descr.getRemoveCertDescr());
            putDescription(componentDescriptions, importButton, descr.getImportCertDescr());
            putDescription(componentDescriptions, exportButton, descr.getExportCertDescr());
        }
        if (container instanceof CertificatesPanelContainer)
        {
            browseForCertDescr = ((CertificatesPanelContainer) container).getBrowseForCertDescr();
            browseForCertToExportDescr = ((CertificatesPanelContainer) container).getBrowseForCertToExportDescr();
        }
    }

    private static void putDescription(HashMap componentDescriptions, Component c, String descr)
    {
        if (descr != null)
            componentDescriptions.put(c, descr);
    }

    /**
     * Loads the keystore with the typed password and lists its aliases; a failure is shown to the
     * user and leaves the list empty.
     */
    public void loadKeyStore()
    {
        // Clearing first means a failed load, or having no keystore, leaves an empty list and a
        // blank description.
        aliases.removeAllElements();
        descriptionArea.setText("");
        if (keystore != null)
        {
            try
            {
                // The password is read from the field at each load, so setPass must come before a
                // load to take effect.
                keystore.loadKeyStore(getPass().toCharArray());
                Enumeration aliasesEnum = keystore.getKeyStoreAliases();
                while (aliasesEnum.hasMoreElements())
                    aliases.add(aliasesEnum.nextElement());
                // Sorted into natural order rather than the order the keystore gives.
                Collections.sort(aliases);
            }
            catch (ConfigurationException e)
            {
                showError("Could not load keystore: " + e.getMessage());
            }
        }
        // Runs even when loading failed, so the view always matches the cleared or refilled
        // Vector.
        aliasesList.setListData(aliases);
        updateButtons();
    }

    public String getPass()
    {
        return new String(passwordField.getPassword());
    }

    public void setPass(String pass)
    {
        passwordField.setText(pass);
    }

    /**
     * Loads at once with the password now in the field, so call setPass first when the password is
     * known.
     */
    public void setKeyStoreWrapper(KeyStoreWraper keystore)
    {
        this.keystore = keystore;
        loadKeyStore();
    }

    public void editablePassword(boolean flag)
    {
        passwordEnable = flag;
        passwordField.setEditable(flag);
        // Load stays usable only when the password is editable and the panel is enabled.
        loadButton.setEnabled(flag && isEnabled());
    }

    public void setEnabled(boolean enabled)
    {
        // super runs first because updateButtons reads isEnabled(). The three certificate buttons
        // are set only through updateButtons, so they follow both this flag and the keystore
        // state.
        super.setEnabled(enabled);
        aliasesList.setEnabled(enabled);
        descriptionArea.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loadButton.setEnabled(enabled && passwordEnable);
        updateButtons();
    }

    private void updateButtons()
    {
        // Import needs an open keystore on an enabled panel; remove and export also need a
        // selected alias.
        boolean open = keystore != null && keystore.isKeystoreOpen() && isEnabled();
        boolean selected = open && aliasesList.getSelectedValue() != null;
        importButton.setEnabled(open);
        removeButton.setEnabled(selected);
        exportButton.setEnabled(selected);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        Object alias = aliasesList.getSelectedValue();
        // Also fires when a reload clears the selection, which blanks the description. The caret
        // goes to 0 so a long description shows from its top.
        descriptionArea.setText(alias == null || keystore == null ? "" : keystore.getDescription(alias.toString()));
        descriptionArea.setCaretPosition(0);
        updateButtons();
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // The selection is read before any dialog, so the action applies to the alias selected
        // when the button was pressed.
        Object alias = aliasesList.getSelectedValue();
        try
        {
            if (source == loadButton)
            {
                loadKeyStore();
            }
            else if (source == removeButton && alias != null)
            {
                // Nothing is removed unless the user answers Yes.
                int answer = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the selected security certificate?", "Remove certificate", JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION)
                {
                    keystore.removeCertificate(alias.toString());
                    // Reloaded after a remove or import so the list shows the new aliases; export
                    // changes nothing and does not reload.
                    loadKeyStore();
                }
            }
            else if (source == exportButton && alias != null)
            {
                File file = chooseFile(browseForCertToExportDescr, true);
                if (file != null)
                    keystore.exportCertificate(file.getAbsolutePath(), alias.toString());
            }
            else if (source == importButton)
            {
                File file = chooseFile(browseForCertDescr, false);
                if (file != null)
                {
                    String newAlias = JOptionPane.showInputDialog(this, "Enter the alias for the selected certificate:");
                    // A cancelled dialog gives null and a blank alias is ignored. The alias is
                    // stored trimmed.
                    if (newAlias != null && newAlias.trim().length() > 0)
                    {
                        keystore.importCertificate(file.getAbsolutePath(), newAlias.trim());
                        loadKeyStore();
                    }
                }
            }
        }
        catch (ConfigurationException ex)
        {
            // A failing remove, export or import shows its message and leaves the list as it was.
            showError(ex.getMessage());
        }
    }

    private File chooseFile(String title, boolean save)
    {
        JFileChooser chooser = new JFileChooser();
        if (title != null)
            chooser.setDialogTitle(title);
        // Export uses a save dialog and import an open dialog. Cancelling returns null, which the
        // callers treat as no action.
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private void showError(String message)
    {
        // Uses the wizard services when there are any. Without them, a dialog is shown only while
        // the panel is on screen, and otherwise the message is not shown.
        if (services != null)
            Util.showMessage(services, "ERROR", message);
        else if (isShowing())
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
