package com.soldetix.ice.util.data;

import java.util.Hashtable;

/**
   An interface for all implementations of the ICE format specification
 */
public interface ICEFormat 
{

    /**
       Formats as specified by "format" a record as specified by "record"
    */
    public String format( String format, ICERecord record ) throws ICEDataException;

    /**
       Formats as specified by "format" a record as specified by "record". The parameters of format are specified by the group params
    */
    public String format( String format, ICERecord record, Hashtable params ) throws ICEDataException;

    /**
       Formats as specified by "format" a hitlist given by "xml"
    */
    public String format( String format, String xml ) throws ICEDataException;

    /**
       Formats as specified by "format" a specific data model based on the "config_info" object
    */
    public String format( String format, Hashtable config_info ) throws ICEDataException;

}
