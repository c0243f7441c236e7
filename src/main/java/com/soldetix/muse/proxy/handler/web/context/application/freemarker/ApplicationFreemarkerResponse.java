package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.application.sources.model.Area;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;
import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerResponse;

import java.util.List;

/**
 * Class used to store data in freemarker template
 */
public class ApplicationFreemarkerResponse extends FreemarkerResponse {

    /**
     * Stores list of sources
     */
    private List<SourceData> sourcesList = null;

    /**
     * Number of source records
     */
    private int sourceRecordsNumber = 0;


    /**
     * Number of filtered source records 
     */
    private int filteredSourceRecordsNumber = 0;

    /**
     * Stores the number of displayed records per page
     */
    private String perPage = null;

    /**
     * Specify the display type
     */
    private String displayType = null;

    /**
      * Represent the sorting direction
     */
    private String sortDirection = null;

    /**
     * Sort fields from one page to another
     */
    private String sortBy = null;

    /**
     * Start field from one page to another
     */
    private String start = null;

    /**
     * Object that contains active options
     */
    private InterfaceOptionsData interfaceOptions = null;

    /**
     * List containing all available areas
     */
    private List<Area> areas = null;

    /**
     * Stores the default area id
     */
    private String defaultArea = null;

    /**
     * Stores the category form
     */
    private String categoryForm = null;

    /**
     * Stores the main form
     */
    private String mainForm = null;

    /**
     * Get data from sourcesList
     * @return List of SourceData
     */
    public List<SourceData> getSourcesList() {
        // Returns the stored list itself, so changes made through it show in this response.
        return sourcesList;
    }

    /**
     * Set area list
     * @param areas list of areas
     */
    public void setAreas(List<Area> areas) {
        this.areas = areas;
    }

    /**
     * Get the area with the given id
     * @param areaId area id
     * @return area, or null if not found
     */
    public Area getArea(String areaId) {
        // A null list or a null id gives null, so templates can look up an area before areas are
        // set.
        if ((areas == null) || (areaId == null)) return null;
        
        // Linear scan in list order; with duplicate ids the first match wins.
        for (Area area : areas) {
            // Each area must have a non-null id, or this throws a NullPointerException.
            if (area.getId().equals(areaId)) return area;
        }
        return null;
    }

    /**
     * Get area list
     * @return list of areas
     */
    public List<Area> getAreas() {
        // Returns the stored list itself, not a copy; may be null when setAreas was never called.
        return areas;
    }
    
    /**
     * @return the categoryForm
     */
    public String getCategoryForm() {
        return categoryForm;
    }

    /**
     * @param categoryForm the categoryForm to set
     */
    public void setCategoryForm(String categoryForm) {
        this.categoryForm = categoryForm;
    }

    /**
     * @return the mainForm
     */
    public String getMainForm() {
        return mainForm;
    }

    /**
     * @param mainForm the mainForm to set
     */
    public void setMainForm(String mainForm) {
        this.mainForm = mainForm;
    }

    /**
     * Sets the value of sourcesList
     * @param sourcesList sourcesList param
     */
    public void setSourcesList(List<SourceData> sourcesList) {
        this.sourcesList = sourcesList;
    }

    /**
     * Set sourceRecordsNumber
     * @param sourceRecordsNumber number of source records
     */
    public void setSourceRecordsNumber(int sourceRecordsNumber) {
        // Not checked against the filtered count; callers keep the two numbers consistent.
        this.sourceRecordsNumber = sourceRecordsNumber;
    }


    /**
     * Get sourceRecordsNumber
     * @return number of source records
     */
    public int getSourceRecordsNumber() {
        return sourceRecordsNumber;
    }

    /**
     * Get filteredSourceRecordsNumber
     * @return number of filtered source records
     */
    public int getFilteredSourceRecordsNumber() {
        return filteredSourceRecordsNumber;
    }

    /**
     * Set filteredSourceRecordsNumber
     * @param filteredSourceRecordsNumber number of filtered source records
     */
    public void setFilteredSourceRecordsNumber(int filteredSourceRecordsNumber) {
        // Stored as given; it is not derived from the sources list.
        this.filteredSourceRecordsNumber = filteredSourceRecordsNumber;
    }


    /**
     * Returns the number of records per page
     * @return the number of records per page
     */
    public String getPerPage() {
        return perPage;
    }


    /**
     * Set number of records per page
     * @param perPage number of records per page
     */
    public void setPerPage(String perPage) {
        // Kept as text, as received between pages; no number check is done here.
        this.perPage = perPage;
    }

    /**
     * Return the display type
     * @return the display type
     */
    public String getDisplayType() {
       return displayType;
    }

    /**
     * Set display type
     * @param displayType the type of display data
     */
    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Return the sort direction
     * @return the sort direction
     */
    public String getSortDirection() {
        return sortDirection;
    }

    /**
     * Set sort direction
     * @param sortDirection the sort direction
     */
    public void setSortDirection(String sortDirection) {
        this.sortDirection = sortDirection;
    }

    /**
     * Return sort by field from one page to another
     * @return sortBy
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * Set sort by field
     * @param sortBy sortBy field
     */
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Return start field
     * @return the start field
     */
    public String getStart() {
       // Kept as text so the paging position passes unchanged from one page to the next.
       return start;
    }

    /**
     * Set start field
     * @param start the start field
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Return interfaceOptions attribute
     * @return the interfaceOptions
     */
    public InterfaceOptionsData getInterfaceOptions() {
        return interfaceOptions;
    }

    /**
     * Set interfaceOptions
     * @param interfaceOptions the interfaceOptions
     */
    public void setInterfaceOptions(InterfaceOptionsData interfaceOptions) {
        this.interfaceOptions = interfaceOptions;
    }

    
    /**
     * @return the defaultArea
     */
    public String getDefaultArea() {
        return defaultArea;
    }

    /**
     * @param defaultArea the defaultArea to set
     */
    public void setDefaultArea(String defaultArea) {
        // Holds an area id; getArea(getDefaultArea()) returns null when no area has that id.
        this.defaultArea = defaultArea;
    }


}
