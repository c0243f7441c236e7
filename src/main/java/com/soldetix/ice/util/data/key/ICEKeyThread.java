/*
 * Computes an ICEKey's value for one record at a time on its own thread. The private semaphores
 * ready, created with 1, and newRec, created with 0, pass one record at a time from addRecord to
 * run: addRecord waits on ready, stores the record and signals newRec, and run waits on newRec
 * before computing. After each attempt, run signals the semaphore given in the constructor and
 * then ready, so a caller can wait on that semaphore and then read getCurrentValue.
 */
package com.soldetix.ice.util.data.key;

import com.soldetix.ice.util.ICESemaphore;
import com.soldetix.ice.util.data.ICERecord;

public class ICEKeyThread extends Thread
{
    private boolean runnable = true;
    private ICEKeyProcessingException exception;
    
    private ICEKey key;
    private ICERecord record;
    private String value = ""; 
    
    private ICESemaphore semaphore;
    private ICESemaphore ready = new ICESemaphore(1);
    private ICESemaphore newRec = new ICESemaphore(0);
    
    public ICEKeyThread(ICEKey key,ICESemaphore semaphore)
    {
        this.key = key;
        this.semaphore = semaphore;
    }           
             
    public void setKey(ICEKey key)
    {
        this.key = key;
    }
    
    public void setSemaphore(ICESemaphore semaphore)
    {
        this.semaphore = semaphore;
    }
    
    public ICEKey getKey()
    {
        return key;
    }
    
    public ICESemaphore getSemaphore()
    {
        return semaphore;
    }
    
    public void addRecord(ICERecord record)
    {
        ready.doWait();
        this.record = record;
        newRec.doSignal();
    }
       
    public String getCurrentValue() throws ICEKeyProcessingException
    {
        // A failure from the last computation takes priority; in that case value holds the empty
        // string it was reset to.
        if(exception != null) throw exception;
       
        return value;
    }
    
    public void stopThread()
    {
        runnable = false;
        // The signal wakes run if it is waiting for a record, so it sees runnable false and exits
        // without computing.
        newRec.doSignal();
    }

    public void run()
    {
        while(runnable)
        {                                                  
            newRec.doWait();
            
            if(!runnable) break;
            
            exception = null;
            value = ""; 
            try
            {                 
                value = key.getValue(record);
            } 
            
            catch(ICEKeyProcessingException e)
            {
                exception = e;
            }
            
            catch(Exception e){
                exception = new ICEKeyProcessingException("Unexpected exception: " + e.getMessage());
            }
            
            catch(Error e) {
                if (e.getMessage() != null) {
                    exception = new ICEKeyProcessingException("Unexpected error: " + e.getMessage());
                }
                else {
                    exception = new ICEKeyProcessingException("Unexpected error: " + e);
                }
            }
                        
            finally
            {
                // Reached on success and on every caught failure, so a waiting caller is always
                // released.
                semaphore.doSignal();   
                ready.doSignal();                      
            }
        }
        
        record = null;
        key = null;
    }
}
