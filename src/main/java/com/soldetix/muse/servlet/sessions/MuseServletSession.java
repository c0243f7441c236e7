package com.soldetix.muse.servlet.sessions;

import java.util.Map;

/**
 * A user session of a Muse servlet.
 */
public interface MuseServletSession
{
    public String getSessionID();

    public boolean isLoggedOn();

    public void setExtraData(String name, Object data);

    public Object getExtraData(String name);

    public Object getAttribute(String name);

    public void setAttribute(String name, Object value);

    /** The session attributes, as handed to the output templates. */
    public Map<String, Object> getSessionProperties();
}
