// Stand-in for the installer host's spacer factory (com.installshield.wizard.awt.Spacing), used by the
// installer's AdministratorPanel views.
package com.installshield.wizard.awt;

import java.awt.Component;
import java.awt.Dimension;
import javax.swing.Box;

public class Spacing {

    public static Component createVerticalSpacing(int height) {
        return Box.createRigidArea(new Dimension(0, height));
    }
}
