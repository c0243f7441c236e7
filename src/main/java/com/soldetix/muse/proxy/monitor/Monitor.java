package com.soldetix.muse.proxy.monitor;

import com.soldetix.muse.proxy.core.Handler;

/**
 * it helps with connections(Handlers) monitorization
 */

public interface Monitor {

    /**
    * Adds to the list the handler.
    *
    * @param h handler via connection with Client(browser).
    */
    public void register(Handler h);


    /**
    * Removes the handler from the list of handlers. The handler was previously added by register().
    *
    * @param h handler via connection with Client(browser).
    */
    public void unregister(Handler h);

}
