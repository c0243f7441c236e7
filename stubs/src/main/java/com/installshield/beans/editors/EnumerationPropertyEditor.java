// Stand-in for the installer host's enumeration property editor (com.installshield.beans.editors.EnumerationPropertyEditor),
// named by the installer's BeanInfo classes: a property sheet editor whose choices come from the
// descriptor's "enumerationValues" attribute (display name, value, unused third field, repeated).
package com.installshield.beans.editors;

import java.beans.PropertyEditorSupport;

public class EnumerationPropertyEditor extends PropertyEditorSupport {

    private Object[] enumerationValues = new Object[0];

    /** Takes the descriptor's "enumerationValues" array. */
    public void setEnumerationValues(Object[] enumerationValues) {
        this.enumerationValues = enumerationValues == null ? new Object[0] : enumerationValues.clone();
    }

    public String[] getTags() {
        String[] tags = new String[enumerationValues.length / 3];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = String.valueOf(enumerationValues[3 * i]);
        }
        return tags;
    }

    public String getAsText() {
        for (int i = 0; i + 1 < enumerationValues.length; i += 3) {
            if (enumerationValues[i + 1].equals(getValue())) {
                return String.valueOf(enumerationValues[i]);
            }
        }
        return String.valueOf(getValue());
    }

    public void setAsText(String text) {
        for (int i = 0; i + 1 < enumerationValues.length; i += 3) {
            if (String.valueOf(enumerationValues[i]).equals(text)) {
                setValue(enumerationValues[i + 1]);
                return;
            }
        }
        throw new IllegalArgumentException("not one of the choices: " + text);
    }
}
