/*
 * Console editor for the certificates in a keystore: it lists the aliases in sorted order and lets
 * the user view, delete, export or import certificates and change the keystore password.
 * readValueFromCotainer loads the keystore with the current pass and refills the aliases list.
 * readNewValue's menu loop calls it after every change so the numbering matches the keystore. Menu
 * numbers depend on the alias count n: aliases take 1 to n, n+1 imports, n+2 sets the password
 * when that option is enabled, and 0 exits.
 */
package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.beans.PropertyEditorConsoleImpl;
import com.installshield.util.TTYDisplay;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class CertificatesPanelConsoleImpl extends PropertyEditorConsoleImpl
{
    /**
     * When null, readValueFromCotainer returns at once and the alias list stays empty.
     */
    protected KeyStoreWraper keystore = null;
    protected Vector aliases = new Vector();

    public CertificatesPanelConsoleImpl(Object container,String propertyName,String propertyLabel,String propertyDescr, TTYDisplay tty, KeyStoreWraper keystore, String pass)
    {
        super(container, propertyName, propertyLabel, propertyDescr, tty);
        this.keystore = keystore;
        // keystore and pass are assigned before the load below, because readValueFromCotainer
        // opens the keystore with pass.
        this.pass = pass;
        readValueFromCotainer();
    }

    public void display()
    {
        tty.printLine(propertyLabel + ": ...");
    }

    /**
     * When false, the password choice is left out of the prompt text, and entering n+2 matches no
     * branch, so the menu is simply shown again.
     */
    private boolean passwordEnable=true;

    public void editablePassword(boolean flag)
    {
        this.passwordEnable = flag;
    }
    protected String pass = "";

    /**
     * Holds the message of the last failed load; nothing here clears it, and it is printed only
     * while the keystore is still not open.
     */
    protected String keystoreLoadErrMessage = "";

    public void readValueFromCotainer()
    {
        if(keystore == null)
            return;

        try
        {
            // Loading comes before the list is cleared, so a failed load keeps the previous
            // aliases and only records the error message.
            keystore.loadKeyStore(pass.toCharArray());

            Enumeration aliasesEnum = keystore.getKeyStoreAliases();
            aliases.removeAllElements();

            while(aliasesEnum.hasMoreElements())
                aliases.add((aliasesEnum.nextElement()));
            // Sorting uses the aliases' natural order, and that order fixes the menu numbers shown
            // by readNewValue.
            Collections.sort(aliases);
        }catch(ConfigurationException e)
        {
            keystoreLoadErrMessage = e.getMessage();    
        }
    }

    public boolean validateInput(String input)
    {
        return true;
    }

    public void readNewValue()
    {
        while(true)
        {
            tty.printHRule();
            tty.printLine();
            tty.printLine(propertyLabel);
            tty.printLine();
            tty.printLine(propertyDescr);
            tty.printLine();

            // A keystore that failed to open is retried each time the menu is redrawn, for example
            // after a new password has been entered.
            if(!keystore.isKeystoreOpen())
                readValueFromCotainer();

            if(keystore.isKeystoreOpen())
            {
                tty.printLine("Aliases:");

                int indent = tty.getBaseIndent();
                tty.setBaseIndent(indent + 3);

                String noIndent = " ";
                for(int i = 0; i < aliases.size(); i++)
                {
                  noIndent = "";
                  // Numbers 1 to 9 get a leading space so they line up with two-digit numbers; at
                  // i = 9 the label is '10' with no padding.
                  if(i < 9)
                      noIndent = " ";

                  tty.printLine(noIndent + (i+1) + ". " + aliases.get(i));
                }

                tty.printLine();
                tty.setBaseIndent(indent);
            }
            else
            {
              tty.printLine();
              tty.printLine("Could not load keystore: " + keystoreLoadErrMessage);
              tty.printLine();
            }

            String passPrompt = "";
            if(passwordEnable)
                passPrompt = (aliases.size() + 2) + " to set the keystore password,";

            // The accepted range always reaches n+2, even when the password option is hidden. With
            // 3 aliases: 1 to 3 select a certificate, 4 imports, 5 sets the password, 0 returns.
            int index = tty.promptInt("To select a choice enter its number, " + (aliases.size() + 1) + " to import a new certificate," + passPrompt +" or 0 when you are done", 0, 0, aliases.size() + 2);

            if(index == 0)
                return;

            if(index > 0 && index <= aliases.size())
            {
                // Menu numbers are 1-based, so choice 1 maps to element 0 of aliases.
                String alias = aliases.get(index - 1).toString();
                String descr = keystore.getDescription(alias);

                tty.printLine();

                tty.printLine("Certificate Alias: " + alias);

                tty.printLine("Certificate Description:");

                int indent = tty.getBaseIndent();
                tty.setBaseIndent(indent + 3);

                tty.printLine(descr);

                tty.setBaseIndent(indent);

                tty.printLine();

                int response = tty.promptInt("Press 1 to delete the selected security certificate, 2 to export it or 0 to continue", 0, 0, 2);

                if(response==1)
                {
                    try
                    {
                        tty.printLine();

                        int responseCheck = tty.promptInt("Are you sure you want to delete the selecte security certificate? Press 1 to confirm or 0 to cancel", 0, 0, 1);

                        if(responseCheck == 1)
                        {
                            keystore.removeCertificate(alias);

                            tty.printLine();

                            tty.printLine("The keystore with alias " + alias + " was removed from the keystore.");

                            tty.promptInt("Choose 0 to continue", 0, 0, 0);

                            tty.printLine();
                        }
                    }
                    catch (ConfigurationException e)
                    {
                        tty.printLine();
                        tty.printLine("Cannot delete the selected security certificate: " + e.getMessage());
                        tty.printLine();

                    }
                    // Reloading after the delete attempt, whether or not it succeeded, renumbers
                    // the menu for the next pass.
                    readValueFromCotainer();
                }
                else if(response==2)
                {
                    try
                    {
                        tty.printLine();

                        String path = tty.prompt("Enter the path for the file where the selected security certficate will be exported to:");

                        keystore.exportCertificate(path, alias);

                        tty.printLine();

                        tty.printLine("The security certificate was exported to: " + path);
                        
                        tty.printLine();
                    }
                    catch (ConfigurationException e)
                    {
                        tty.printLine();
                        tty.printLine("Cannot export the selected security certificate: " + e.getMessage());
                        tty.printLine();
                    }

                    tty.promptInt("Choose 0 to continue.", 0, 0, 0);

                    readValueFromCotainer();
                }
            }
            else if(index == (aliases.size() + 1))
            {
               tty.printLine();
               tty.printLine("Import security certificate");
               tty.printLine();

               String certPath = tty.prompt("Enter the path to the security certicate that you want to import: ");
               String certAlias = tty.prompt("Enter the alias for the selected certificate: ");

               try
               {
                   keystore.importCertificate(certPath, certAlias);
               }
               catch (ConfigurationException e)
               {
                  tty.printLine();
                  tty.printLine("Cannot import the selected security certificate: " + e.getMessage());
                  tty.promptInt("Choose 0 to continue", 0, 0, 0);
                  tty.printLine();

               }

               // The list is reloaded even after a failed import, so the next menu shows the
               // keystore as it now stands.
               readValueFromCotainer();

            }
            else if( index == (aliases.size() + 2) && passwordEnable )
            {
                tty.printLine();
                tty.printLine("Keystore password");
                tty.printLine();
                String newPass = tty.prompt("Enter the password for the keystore", pass);

                pass = newPass;

                // The new password is used for loading only when the keystore is not yet open;
                // otherwise it is just stored in pass for later loads.
                if(!keystore.isKeystoreOpen())
                {
                    try
                    {
                        keystore.loadKeyStore(pass.toCharArray());

                        // readValueFromCotainer loads the keystore again with the same password
                        // before it refreshes the aliases.
                        readValueFromCotainer();
                    }
                    catch(ConfigurationException e)
                    {
                        tty.printLine();

                        tty.printLine("Cannot load keystore: " + e.getMessage());

                        tty.promptInt("Choose 0 to continue", 0, 0, 0);

                        tty.printLine();
                    }
                }
            }
        }
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
