/*
 * Declares the abstract contract for a saved search that is also a workroom item. It covers the
 * query and its type, the targets, paging, dedupe and ranking settings, the alert and delta result
 * sets, and a map of named custom parameters that each hold several values. Concrete subclasses
 * supply the storage for every property and the XML form that toXml returns. The two concrete
 * methods adapt single-value custom parameters to the abstract multi-valued methods, so a subclass
 * stores arrays once and callers still get single-value access.
 */
package com.soldetix.ice.util.data;

import com.soldetix.ice.util.data.workroom.ICEWorkroomItem;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 *  This is an abstract class which represents a saved search.
 *  <br>
 */

public abstract class ICESavedSearch implements ICEWorkroomItem{

    /**
     * Creation time is offered both as text and as a long timestamp, and the implementation
     * supplies both.
     */
    public abstract String getDateCreated();
    
    public abstract long getTimeStampCreated();
    
    public abstract void setEnabled(boolean status);

    public abstract boolean isEnabled();

    public abstract String getDescription();

    public abstract void setDescription(String description);

    public abstract boolean isTemporary();

    public abstract void setTemporary(boolean temporary);

    public abstract boolean isAlertEnabled();

    public abstract void setAlertEnabled(boolean enable);

    public abstract String getIdentifier();

    public abstract void setIdentifier(String identifier);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getDedupeKey();

    public abstract void setDedupeKey(String dedupeKey);

    public abstract String getDedupeMode();

    public abstract void setDedupeMode(String dedupeMode);

    public abstract String getDedupeMixMode();

    public abstract void setDedupeMixMode(String dedupeMixMode);

    public abstract String getJitterbugKey();

    public abstract void setJitterbugKey(String jitterbugKey);

    public abstract String getDistillKey();
    
    public abstract String getActiveTopic();

    public abstract void setDistillKey(String distillKey);
    
    public abstract void setActiveTopic(String activeTopic);

    public abstract int getPerPage();
    public abstract void setPerPage(int perPage);

    public abstract int getPerTarget();
    public abstract void setPerTarget(int perTarget);

    public abstract String getQuery();
    public abstract void setQuery(String query);
    public abstract String getQueryType();
    public abstract void setQueryType(String queryType);

    public abstract String getRankingKey();
    public abstract void setRankingKey(String rankingKey);
    public abstract String getRankingMode();
    public abstract void setRankingMode(String rankingMode);
    public abstract String getRankingOrder();
    public abstract void setRankingOrder(String rankingOrder);

    /**
     * The flag is set as a boolean but read back as a String, so the text form comes from the
     * implementation.
     */
    public abstract String getAppend();
    public abstract void setAppend(boolean append);

    public abstract int getStart();
    public abstract void setStart(int start);

    public abstract String getTargets();
    public abstract void setTargets(String targets);
    /**
     * Targets appear both as one string and as an array; how the two forms map onto each other is
     * left to the implementation.
     */
    public abstract String[] getTargetsList();
    public abstract void setTargetsList(String[] list);

    public abstract String getIndividualStart();
    public abstract void setIndividualStart(String individualStart);
    
    public abstract String getAlertResultSet();
    public abstract String getDeltaResultSet();
    public abstract void setAlertResultSet(String alertResultSet);
    public abstract void setDeltaResultSet(String deltaResultSet);
    public abstract void setAlertInterval(long alertInterval);
    public abstract long getAlertInterval();
    public abstract void setAlertExpiry(long alertExpiry);
    public abstract long getAlertExpiry();
    public abstract void setAlertRecordFormat(String alertRecordFormat);
    public abstract String getAlertRecordFormat();
    public abstract void setAlertLastRunTime(long lastRunTime);
    public abstract long getAlertLastRunTime();

    public abstract ICEIndividualQueries getIndividualQueries();
    public abstract void setIndividualQueries(ICEIndividualQueries iQueries);

    /**
     * Sets custom parameter
     * @param paramName parameter name
     * @param values parameter values
     */
    public abstract void setCustomParameter(String paramName, String[] values);

    /**
     * Sets custom parameter to a single value
     * @param paramName parameter name
     * @param value parameter value
     */
    public void setCustomParameter(String paramName, String value) {
        // Wraps the value in a one-element array for the multi-valued setter; a null value is
        // passed as an array holding null, not as a removal.
        String[] values = new String[1];
        values[0] = value;
        setCustomParameter(paramName, values);
    }

    /**
     * Returns custom parameter values
     * @param paramName parameter name
     * @return parameter values; null if not found
     */
    public abstract String[] getCustomParameterValues(String paramName);

    /**
     * Returns custom parameter value
     * @param paramName parameter name
     * @return first parameter value; null if not found
     */
    public String getCustomParameter(String paramName) {
        // Only the first stored value comes back: values {"a", "b"} give "a", and both a missing
        // parameter and an empty array give null.
        String[] result = getCustomParameterValues(paramName);
        if (result != null && result.length > 0) {
            return result[0];
        }
        else {
            return null;
        }
    }

    /**
     * Sets all the custom parameters
     */
    public abstract void setAllCustomParameters(HashMap<String, Vector<String>> customParameters);
    
    /**
     * Gets all the custom parameters
     */
    public abstract HashMap<String, Vector<String>> getAllCustomParameters(); 

    
    /**
     * Gets a field by selector name.
     */
    public abstract String getFieldBySelector(String selector);
    
    /**
     * @return the saved search xml document object
     */
    public abstract Document toXml();
}
