package com.soldetix.ice.util.data;

/**
   An interface for all implementations that mix 2 ICE records
 */
public interface ICERecordMixer 
{

    /**
       Combines unique values from the smart and nonSmart properties of two ICE records (as specified by record1 and record2) into a new ICE record, as the stylesheet named by mixedRecord describes
       @param record1 the smart record whose properties are merged into the mixed record
       @param record2 the nonSmart record whose properties are merged into the mixed record
       @param mixedRecord the stylesheet that makes the mixed record; the records are left unchanged
       @return the new mixed record
    */
    public ICERecord mix( ICERecord record1, ICERecord record2, String mixedRecord ) throws ICEDataException;

}
