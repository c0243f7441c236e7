package com.soldetix.ice.message;

import java.util.Hashtable;

/**
 * Factory pattern for ICE internal input request
 */
public interface ICEInputFactory {
   /**
   * Creates a new ICE input request based on its object string representation.
   * @param iceInputString ICE input as string
   * @return reference to the newly created request
   * @throws ICEInputMessageException if the operation cannot be performed
   */
   public ICEInput makeICEInput(String iceInputString) throws ICEInputMessageException;
   
   /**
   * Creates an input ICE request based on a message type and parameters. 
   * @param messageType ICE input type
   * @param parameters Hashtable with message parameters 
   * @return reference to the newly created request
   * @throws ICEInputMessageException if the operation cannot be performed
   */
   public ICEInput makeICEInput(String messageType, Hashtable parameters) throws ICEInputMessageException;
}
