// Stand-in for the installer host's service marker interface (com.installshield.wizard.service.Service),
// the parent of the services the installer gets through WizardServices.getService.
package com.installshield.wizard.service;

public interface Service {
}
