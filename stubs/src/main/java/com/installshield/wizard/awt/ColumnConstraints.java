// Stand-in for the installer host's column layout constraints (com.installshield.wizard.awt.ColumnConstraints),
// used by the installer's serial-number and service views with ColumnLayout.
package com.installshield.wizard.awt;

public class ColumnConstraints {

    private final boolean fill;

    private ColumnConstraints(boolean fill) {
        this.fill = fill;
    }

    /** The component takes the full width of the column. */
    public static Object createHorizontalFill() {
        return new ColumnConstraints(true);
    }

    /** The component keeps its preferred width, at the left. */
    public static Object createLeftAlign() {
        return new ColumnConstraints(false);
    }

    public boolean isHorizontalFill() {
        return fill;
    }
}
