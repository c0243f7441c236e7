package com.soldetix.ice.message;

import java.util.Hashtable;

/**
 * Output is derived either from a finished message plus parameters or from the output's serialized
 * string form.
 */
public interface ICEOutputFactory {            
   /**
   * Creates a ICE output request based on an ICE message.
   * @param iceMessage ICE message reference (used for inserting all the values from the ICE message)
   * @param parameters Hashtable with input parameters 
   * @return reference to the newly created output
   * @throws ICEOutputMessageException if the operation cannot be performed
   */
   public ICEOutput makeICEOutput(ICEMessage iceMessage, Hashtable parameters) throws ICEOutputMessageException;      
   
   /**
   * Creates a ICE output request based on its string representation .
   * @param iceMessageString ICE message as string
   * @return reference to the newly created output
   * @throws ICEOutputMessageException if the operation cannot be performed
   */
   public ICEOutput makeICEOutput(String iceMessageString) throws ICEOutputMessageException;   
                  
}
