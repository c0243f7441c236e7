package com.soldetix.ice.util;

/**
 *  ICESemaphore is an object wrapping accesses to a resource with a semaphore
 *  
 */

public class ICESemaphore
{
    private int value = 0;         /* number of concurrent resources */

    /**
     * ICESemaphore's  Constructor.
     *
     * @param pool
     * Max number of resources allowed in the pool.
     */
    public ICESemaphore(int pool)
    {
        // A negative pool is treated as 0, so every doWait blocks until doSignal is called.
        if (pool < 0) pool = 0;
        value = pool;
      
    }

    /**
     * Takes one resource in the pool.
     */
    public synchronized void doWait()
    {
        boolean interrupted = false;
        // The count is checked again after each wake, because a woken thread may find its unit
        // already taken by another.
        while (value == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException x)
            {
                // An interrupt does not end the wait. The flag is restored after a unit is taken
                // so the caller still sees it.
                interrupted = true;
            }
        }
        value--;
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Releases one resource by notifying.
     */
    public synchronized void doSignal()
    {
       doSignal(1);
    }
    /**
     * Releases defined quantity of  resource by notifying.
     *
     * @param quantity
     * number of resource to release.
     */
    public synchronized void doSignal(int quantity)
    {
      if (quantity <= 0) return;
      // There is no upper bound, so signals beyond the pool size raise the count above it.
      value+=quantity;

      for (int i = 0; i < quantity; i++)
      {
          // One notify per released unit wakes at most that many waiters.
          notify();
      }
    }
}
