package com.soldetix.ice.message;

/**
 * Exception class for ICEInputFactory on making a ICE internal input request
 */
public class ICEInputMessageException extends ICEMessageException {
   /**
    * Carries only a text message; parser and transformer failures are reduced to their message
    * text.
    */
   public ICEInputMessageException(String errorMessage) {
      super(errorMessage);
   }
}
