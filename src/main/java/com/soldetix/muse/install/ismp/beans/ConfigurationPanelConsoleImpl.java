/*
 * The console form of a configuration panel: it shows the panel's property editors as a numbered
 * menu, lets the user edit them, validates all values and commits through the subclass's
 * commitChanges. initialize must run before consoleInteraction because it sets cfgPanel, and a
 * subclass must fill properties before either menu method runs. After each commit attempt, the
 * values are reloaded from their container. questionChangeObjections hands objections to a console
 * prompt and returns the result.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.ConsoleWizardPanelImpl;

import java.util.ArrayList;

public abstract class ConfigurationPanelConsoleImpl extends ConsoleWizardPanelImpl {

  /**
   * Returns true when the changes were committed, and false when unresolved change objections
   * block the commit; failures are reported as ConfigurationException.
   */
  protected abstract boolean commitChanges() throws ConfigurationException;

  protected PropertyEditorConsoleImpl[] properties = null;
  protected ConfigurationPanel cfgPanel = null;

  protected ConfigurationPanel getConfigurationPanel(){
    return (ConfigurationPanel)getPanel();
  }

  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    cfgPanel = getConfigurationPanel();
  }

  /**
   * Reloads every editor from its container; this runs before the menu is first shown and after
   * each commit attempt, so the menu shows the stored values.
   */
  public void initializeValues(){
      for (int i = 0; i < properties.length; i++) {
          properties[i].readValueFromCotainer();
      }
  }

  protected void consoleInteraction( TTYDisplay tty){

    initializeValues();

    while (true){
      tty.printHRule();
      tty.printLine();
      tty.printLine(cfgPanel.getConfigurationName());
      tty.printLine();
      tty.printLine(cfgPanel.getDescription());
      tty.printLine();
      for (int i = 0; i < properties.length; i++){
        // Choices are numbered from 1 so that 0 stays reserved for "done"; promptInt accepts 0
        // through properties.length.
        tty.print(i + 1 + ". ");
        properties[i].display();
      }
      tty.printLine("");
      int index = tty.promptInt("To select a choice enter its number, or 0 when you are done", 0, 0, properties.length);
      if (index == 0){
        tty.printLine();
        // Any answer other than 1 returns from consoleInteraction without committing, which is the
        // only way out of the loop.
        int index1 = tty.promptInt("Press 1 to commit changes, or 0 to continue", 0, 0, 1);

        if (index1 == 1){

          ArrayList notValidProperties = new ArrayList();
          for (int i = 0; i < properties.length; i++){
            // The labels of all invalid properties are gathered; if there is even one, the list is
            // printed and commitChanges is not called.
            if (!properties[i].validateInput(properties[i].getString())) notValidProperties.add( properties[i].getPropertyLabel());
          }

          if (notValidProperties.size() > 0){
            tty.printLine("The following properties do not contain legal values:");

            for (int i = 0; i < notValidProperties.size(); i++){
              tty.printIndentedLine( (String)notValidProperties.get(i), 3);
            }
            tty.printLine();
            tty.promptInt("Choose 0 to continue", 0,0,0);
            continue;
          }

          boolean commited = false;
          boolean error = false;

          try{
            commited = commitChanges();
          }catch (ConfigurationException e){
            Util.processException(this.getWizard().getServices(), this, e, "err");
            // Both the exception and its source exception are processed; the error flag keeps the
            // "NOT commited" message from also being printed.
            Util.processException(this.getWizard().getServices(), this, e.getSourceException(), "err");
            tty.printLine();
            tty.printLine("Error: " + e.getMessage());
            tty.printLine();
            tty.promptInt("Choose 0 to continue", 0,0,0);
            commited = false;
            error = true;
          }

          initializeValues();
          if (commited) {
              tty.printLine();
              tty.printLine("Your changes were commited.");
              tty.printLine();
              tty.promptInt("Choose 0 to continue", 0,0,0);
          }
          if (!commited && !error) {
              tty.printLine();
              tty.printLine("Your changes were NOT commited because there were unsolved change objections.");
              tty.printLine();
              tty.promptInt("Choose 0 to continue", 0,0,0);
          }

          continue;
        } else return;
      }

      // A non-empty result lists unmet conditions and blocks editing. For example, choice 2 checks
      // properties[1].
      String[] dependsOn = properties[index - 1].getShouldDisplay();
      if (dependsOn.length == 0)  properties[index - 1].readNewValue();
      else {
        tty.printLine("You cannot edit that property. Conditions are not met:");
        for (int i = 0; i < dependsOn.length; i++) tty.printIndentedLine(dependsOn[i]);
        tty.promptInt("Choose 0 to continue", 0,0,0);
      }
    }
  }


  public boolean questionChangeObjections(ChangeObjection[] cos) {
    // The console objection prompt runs on this panel's TTY and returns whether it resolved the
    // objections.
    ChangeObjectionsConsoleImpl questionWindow =
        new ChangeObjectionsConsoleImpl(cos, getPanel(), getTTY());

    questionWindow.display();
    return questionWindow.getResolution();
  }

}
