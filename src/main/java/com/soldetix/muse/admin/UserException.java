/*
 * Checked exception that carries a message and a fatal flag, false unless set.
 */
package com.soldetix.muse.admin;

public class UserException extends Exception {

    //if this is true we can't perform anything 
    private boolean fatal = false;

    public UserException(String s) {
        super(s);
    }

    /**
     * The gravity argument becomes the fatal flag through setFatal.
     */
    public UserException(String s, boolean gravity) {
        super(s);
        setFatal(gravity);
    }

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean _fatal) {
        fatal = _fatal;
    }
}
