// Stand-in for the installer host's com.installshield.util.OperationRejectedException, thrown by
// WizardTree edits (used by the installer's ConfigurationsPanel).
package com.installshield.util;

public class OperationRejectedException extends Exception {

    public OperationRejectedException(String message) {
        super(message);
    }
}
