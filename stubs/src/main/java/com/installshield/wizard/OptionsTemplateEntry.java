// Stand-in for the installer host's options-file entry (com.installshield.wizard.OptionsTemplateEntry),
// returned by the installer panels' getOptionsTemplateEntries.
package com.installshield.wizard;

public class OptionsTemplateEntry {

    private final String title;
    private final String documentation;
    private final String value;

    public OptionsTemplateEntry(String title, String documentation, String value) {
        this.title = title;
        this.documentation = documentation;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getValue() {
        return value;
    }
}
