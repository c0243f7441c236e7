// Stand-in for the installer host's run-time variable store (reached through WizardServices.getISDatabase
// by the installer's IsTheFirstTomcatUpdate, UpdateTomcatConnectorAction and UpdateTomcatWithHttpConfigParam);
// its variables are what $V(name) strings resolve to.
package com.installshield.database.runtime;

import java.util.HashMap;
import java.util.Map;

public class ISDatabase {

    private final Map<String, String> variables = new HashMap<>();

    /** The variable's value, or null when it was never set. */
    public synchronized String getVariableValue(String name) {
        return variables.get(name);
    }

    public synchronized void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public void setVariableValue(String name, boolean value) {
        setVariableValue(name, String.valueOf(value));
    }
}
