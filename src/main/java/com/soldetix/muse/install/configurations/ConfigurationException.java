/*
 * Exception that can carry several underlying causes: one primary source plus any number of
 * further ones, all printed after its own stack trace.
 */
package com.soldetix.muse.install.configurations;

import java.util.ArrayList;

public class ConfigurationException extends Exception
{

    Exception srcExp = null;
    ArrayList srcExeptions = null;

    public ConfigurationException(String exp, Exception sourceExp)
    {
        super(exp);
        srcExp = sourceExp;
    }

    public Exception getSourceException()
    {
        return srcExp;
    }

    /**
     * The first exception added fills the primary slot, even if it is null; once that slot holds
     * an exception, null is ignored and every other exception is appended to the list in arrival
     * order.
     */
    public void addSourceException(Exception sourceExp)
    {
        if( srcExp==null )
        {
            srcExp = sourceExp;
            return ;
        }
        if( sourceExp==null )
        {
            return ;
        }
        if( srcExeptions==null )
        {
            srcExeptions = new ArrayList();
        }

        srcExeptions.add( sourceExp );
    }

    /**
     * Prints this exception, then the primary source, then the extra sources in the order they
     * were added; the two overloads below follow the same order on the given stream or writer.
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        if( srcExp!=null )
        {
            srcExp.printStackTrace();
        }
        if( srcExeptions!=null )
        {
            for(int i=0; i<srcExeptions.size(); i++)
            {
                ((Exception)srcExeptions.get(i)).printStackTrace();
            }
        }
    }

    public void printStackTrace(java.io.PrintStream s)
    {
        super.printStackTrace(s);
        if( srcExp!=null )
        {
            srcExp.printStackTrace(s);
        }
        if( srcExeptions!=null )
        {
            for(int i=0; i<srcExeptions.size(); i++)
            {
                ((Exception)srcExeptions.get(i)).printStackTrace(s);
            }
        }
    }

    public void printStackTrace(java.io.PrintWriter s)
    {
        super.printStackTrace(s);
        if( srcExp!=null )
        {
            srcExp.printStackTrace(s);
        }
        if( srcExeptions!=null )
        {
            for(int i=0; i<srcExeptions.size(); i++)
            {
                ((Exception)srcExeptions.get(i)).printStackTrace(s);
            }
        }
    }
    
}
