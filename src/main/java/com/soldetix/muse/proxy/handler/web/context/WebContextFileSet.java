package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of include and exclude rules with one type. The rule order affects the result.
 */
public class WebContextFileSet
{

    private WebContextFileSetType type = null;
    private List<WebContextFileSetRule> fileSetRulesList = null;

    private WebContextFileSetLoaderXml webContextFileSetLoaderXml = new WebContextFileSetLoaderXml(this);
    /**
     * Each set owns its loader and saver, both bound to this instance.
     */
    private WebContextFileSetSaverXml webContextFileSetSaverXml = new WebContextFileSetSaverXml(this);

    WebContextFileSet()
    {
        fileSetRulesList = new ArrayList<WebContextFileSetRule>();
    }

    /**
     * 
     * @return The type of the contained set of files.
     */
    public WebContextFileSetType getType()
    {
        return type;
    }

    /**
     * 
     * @param type
     *            The type of the contained set of files.
     */
    public void setType(WebContextFileSetType type)
    {
        this.type = type;
    }

    /**
     * 
     * @param fileSetRule
     */
    public void addFileSetRuleToList(WebContextFileSetRule fileSetRule)
    {
        fileSetRulesList.add(fileSetRule);
    }

    /**
     * Checks the path against all rules; the last matching rule decides.
     * 
     * @param path
     * @return True if the last matching rule is an include rule.
     */
    public boolean includesFilePath(String path)
    {
        if (path == null || path.length() == 0)
            return false;

        if (fileSetRulesList.size() == 0)
            return false;

        final int NOT_MATCHED = 0;
        final int MATCHED_INCLUDE = 1;
        final int MATCHED_EXCLUDE = -1;

        int matched = NOT_MATCHED;
        WebContextFileSetRule fileSetRule = null;
        boolean currentPatternMatched = false;
        Iterator<WebContextFileSetRule> iterator = fileSetRulesList.iterator();
        // Every rule is evaluated, and the last matching rule wins. For example, rules [include *,
        // exclude a.txt] exclude a.txt, while the reverse order includes it.
        while (iterator.hasNext())
        {
            fileSetRule = iterator.next();
            currentPatternMatched = fileSetRule.match(path);
            if (currentPatternMatched)
            {
                if (WebContextFileSetRule.WebContextFileSetRuleType.EXCLUDE.equals(fileSetRule.getType()))
                    matched = MATCHED_EXCLUDE;
                else
                    matched = MATCHED_INCLUDE;
            }
        }

        return (matched == MATCHED_INCLUDE);
    }

    /**
     * @return Returns the fileSetRulesList.
     */
    public List<WebContextFileSetRule> getFileSetRulesList()
    {
        return fileSetRulesList;
    }

    /**
     * @return Returns the webContextFileSetLoaderXml.
     */
    public WebContextFileSetLoaderXml getWebContextFileSetLoaderXml()
    {
        return webContextFileSetLoaderXml;
    }

    /**
     * @return Returns the webContextFileSetSaverXml.
     */
    public WebContextFileSetSaverXml getWebContextFileSetSaverXml()
    {
        return webContextFileSetSaverXml;
    }

}
