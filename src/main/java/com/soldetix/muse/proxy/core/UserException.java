package com.soldetix.muse.proxy.core;

public class UserException extends Exception {

    /**
     * The value is the class-load time, so serialized instances from another run may fail to
     * deserialize with a version mismatch.
     */
    private static final long serialVersionUID = System.currentTimeMillis();

    /**
     * Defaults to not fatal unless the two-argument constructor or setFatal sets it.
     */
    private boolean fatal = false;

    public UserException(String message){
        super(message);
    }

    /**
     * Constructor.
     */
    public UserException(String message, boolean gravity){
        super(message);
        setFatal(gravity);
    }

    /**
     * Returns true if this exception is of a serious nature.
     */
    public boolean isFatal(){
        return fatal;
    }

    /**
     * Sets the gravity of this exception.
     * @param  fatal true if is of a serious nature, false otherwise.
     */
    public void setFatal(boolean fatal){
        this.fatal = fatal;
    }

}
