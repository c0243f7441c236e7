package com.soldetix.muse.proxy.core;

/**
 * Filters applied to replies; implementations report problems through FilterException.
 */
public interface ReplyFilter extends Filter {
   
   /**
   * Filters the given reply.
   */
   public void filter(Reply reply) throws FilterException;
}
