package com.soldetix.ice.message;

import com.soldetix.ice.core.ICEException;

/**
 * Exception class for ICEMessageFactory on making a ICE message
 */
public class ICEMessageException extends ICEException {
   /**
    * Base of the input and output message exceptions, so a caller can catch both with one clause.
    */
   public ICEMessageException(String errorMessage) {
      super(errorMessage);
   }
}
