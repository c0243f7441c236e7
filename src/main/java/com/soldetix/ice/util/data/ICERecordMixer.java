package com.soldetix.ice.util.data;

/**
   An interface for all implementations that mix 2 ICE records
 */
public interface ICERecordMixer 
{

    /**
       Combines unique values from the smart and nonSmart properties of two ICE records (as specified by record1 and record2) and also the unique idrs in an ICERecord (as specified by mixedRecord)
       @param record1 the smart record whose properties are merged to mixedRecord
       @param record2 the nonSmart record whose properties are merged to mixedRecord
       @param mixedRecord the mixed record
       @return a reference to the modified mixedRecord
    */
    public ICERecord mix( ICERecord record1, ICERecord record2, String mixedRecord ) throws ICEDataException;

}
