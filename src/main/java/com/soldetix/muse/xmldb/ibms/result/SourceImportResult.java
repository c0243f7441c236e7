package com.soldetix.muse.xmldb.ibms.result;

/**
 * Outcome of importing a source package into the InfoBase: whether it was stored and the
 * development status the source had before (empty for a new source).
 */
public class SourceImportResult
{
    private boolean successful;
    private String previousSourceStatus;

    /**
     * Both values are only set here and no setters exist, so a result never changes after it is
     * built.
     */
    public SourceImportResult(boolean successful, String previousSourceStatus)
    {
        this.successful = successful;
        this.previousSourceStatus = previousSourceStatus;
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    public String getPreviousSourceStatus()
    {
        return previousSourceStatus;
    }
}
