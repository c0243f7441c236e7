package com.soldetix.ice.util.z3950.dc2marc;

/**
 * Holds one record's MARC text lines, with the 008 string and loose values that MARCtidy adds as
 * extra fields.
 */
public class MarcRec
{
    private int ntitles;
    private int ncreators;

    /**
     * MARC text, one field per line, each line ending in a newline; MARCtidy reads it as tag and
     * indicators in 7 characters, then content from 8.
     */
    private String marcline;
    private String partitle;
    private String subtitle;
    private String year;
    private String url;
    private String fmat;
    /**
     * Null or blank means no 008 is written by MARCtidy or MARC2709.
     */
    private String s008;
    /**
     * Gets the fmat
     * @return Returns a String
     */
    public String getFmat()
    {
        return fmat;
    }

    /**
     * Sets the fmat
     * @param fmat The fmat to set
     */
    public void setFmat(String fmat)
    {
        this.fmat = fmat;
    }

    /**
     * Sets the marcline
     * @param marcline The marcline to set
     */
    public void setMarcline(String marcline)
    {
        this.marcline = marcline;
    }

    /**
     * Sets the ncreators
     * @param ncreators The ncreators to set
     */
    public void setNcreators(int ncreators)
    {
        this.ncreators = ncreators;
    }

    /**
     * Sets the ntitles
     * @param ntitles The ntitles to set
     */
    public void setNtitles(int ntitles)
    {
        this.ntitles = ntitles;
    }

    /**
     * Sets the partitle
     * @param partitle The partitle to set
     */
    public void setPartitle(String partitle)
    {
        this.partitle = partitle;
    }

    /**
     * Sets the s008
     * @param s008 The s008 to set
     */
    public void setS008(String s008)
    {
        this.s008 = s008;
    }

    /**
     * Sets the subtitle
     * @param subtitle The subtitle to set
     */
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    /**
     * Sets the url
     * @param url The url to set
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Sets the year
     * @param year The year to set
     */
    public void setYear(String year)
    {
        this.year = year;
    }


    /**
     * Gets the marcline
     * @return Returns a String
     */
    public String getMarcline()
    {
        return marcline;
    }

    /**
     * Gets the ncreators
     * @return Returns a int
     */
    public int getNcreators()
    {
        return ncreators;
    }

    /**
     * Gets the ntitles
     * @return Returns a int
     */
    public int getNtitles()
    {
        return ntitles;
    }

    /**
     * Gets the partitle
     * @return Returns a String
     */
    public String getPartitle()
    {
        return partitle;
    }

    /**
     * Gets the s008
     * @return Returns a String
     */
    public String getS008()
    {
        return s008;
    }

    /**
     * Gets the subtitle
     * @return Returns a String
     */
    public String getSubtitle()
    {
        return subtitle;
    }

    /**
     * Gets the url
     * @return Returns a String
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Gets the year
     * @return Returns a String
     */
    public String getYear()
    {
        return year;
    }
}
