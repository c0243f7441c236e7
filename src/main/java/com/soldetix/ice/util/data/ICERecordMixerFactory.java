package com.soldetix.ice.util.data;

/**
   An interface that must be implemented by factories of objects that implements the ICERecordMixer specification
 */
public interface ICERecordMixerFactory 
{
    /**
       Produces instances of ICERecordMixer specification implementations
    */
    public ICERecordMixer makeICERecordMixer();
}
