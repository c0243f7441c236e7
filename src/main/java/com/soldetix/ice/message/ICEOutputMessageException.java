package com.soldetix.ice.message;

/**
 * Exception class for ICEOutputFactory on making a ICE output
 */
public class ICEOutputMessageException extends ICEMessageException {
   /**
    * Raised by ICEOutputFactory when an output cannot be built; adds no state beyond the message.
    */
   public ICEOutputMessageException(String errorMessage) {
      super(errorMessage);
   }
}
