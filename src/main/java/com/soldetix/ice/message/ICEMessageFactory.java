package com.soldetix.ice.message;

import java.util.Hashtable;

/**
 * Builds messages from an input, from an earlier message, or from serialized text; each failure is
 * reported as ICEMessageException.
 */
public interface ICEMessageFactory {            
   /**
   * Creates a ICE message request based on a ICE input.
   * @param iceInput ICE input reference
   * @param parameters Hashtable with input parameters 
   * @return reference to the newly created message
   * @throws ICEMessageException if message cannot be created
   */
   public ICEMessage makeICEMessage(ICEInput iceInput, Hashtable parameters) throws ICEMessageException;   
   
   /**
   * Creates a ICE message request based on a ICE message.
   * @param iceMessage ICE message reference (used for inserting all the values from the ICE message)
   * @param parameters Hashtable with input parameters 
   * @return reference to the newly created message
   * @throws ICEMessageException if message cannot be created
   */
   public ICEMessage makeICEMessage(ICEMessage iceMessage, Hashtable parameters) throws ICEMessageException;      
   
   /**
   * Creates a ICE message request based on its string representation.
   * @param iceMessageString ICE message as string
   * @return reference to the newly created message
   * @throws ICEMessageException if message cannot be created
   */
   public ICEMessage makeICEMessage(String iceMessageString) throws ICEMessageException;   
                  
}
