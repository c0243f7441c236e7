package com.soldetix.ice.util.data;

/**
   An interface that must be implemented by factories of objects that implements the ICEFormat specification
 */
public interface ICEFormatFactory 
{
    /**
       Produces instances of ICEFormat specification implementations
    */
    public ICEFormat makeICEFormat();
}
