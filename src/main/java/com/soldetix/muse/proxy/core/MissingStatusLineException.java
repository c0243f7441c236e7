package com.soldetix.muse.proxy.core;

/**
  *  Signals a missing status line.
  */
public class MissingStatusLineException extends java.io.IOException
{
   /**
    * Thrown when a status line is expected but absent.
    */
   public MissingStatusLineException( String msg )
   {
      super(msg);
   }
}
