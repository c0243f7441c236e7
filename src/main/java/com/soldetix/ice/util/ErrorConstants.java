package com.soldetix.ice.util;

/**
 * ErrorConstants is a class that contains
 * the constants for the error messages.
 */
public class ErrorConstants {

    /**
     * The base value for the PM errors.
     */
    private static final int BASE_STATUS_CODE_PM = 0;

    /**
     * The io error message by PM.
     */
    public static final int MPM_IO_ERROR = BASE_STATUS_CODE_PM + 1;

    /**
     * The not enough parameters error message by PM.
     */
    public static final int MPM_NOT_ENOUGH_PARAMETERS = BASE_STATUS_CODE_PM + 2;

    /**
     * The wrong parameter error message by PM.
     */
    public static final int MPM_WRONG_PARAMETER = BASE_STATUS_CODE_PM + 3;

    /**
     * The missing parameter value error message by PM.
     */
    public static final int MPM_MISSING_PARAMETER_VALUE = BASE_STATUS_CODE_PM + 4;

    /**
     * The wrong number format error message by PM.
     */
    public static final int MPM_WRONG_NUMBER_FORMAT = BASE_STATUS_CODE_PM + 5;

    /**
     * The empty parameter value error message by PM.
     */
    public static final int MPM_EMPTY_PARAMETER_VALUE = BASE_STATUS_CODE_PM + 6;

    /**
     * The parameter file name not found error message by PM.
     */
    public static final int MPM_FILE_NOT_FOUND = BASE_STATUS_CODE_PM + 7;

    /**
     * The bad format error message by PM.
     */
    public static final int MPM_BAD_FORMED = BASE_STATUS_CODE_PM + 8;

    /**
     * The wrong format source error message by PM.
     */
    public static final int MPM_WRONG_FORMAT = BASE_STATUS_CODE_PM + 9;

    /**
     * The wrong format query error message by PM.
     */
    public static final int MPM_WRONG_QUERY_FORMAT = BASE_STATUS_CODE_PM + 10;  
    
    /**
     * The unsupported query error message by PM.
     */
    public static final int MPM_UNSUPPORTED_QUERY = BASE_STATUS_CODE_PM + 11;
    
    /**
     * The class of session obj not found error message by PM.
     */
    public static final int MPM_CLASS_NOT_FOUND = BASE_STATUS_CODE_PM + 12;
    
    /**
     * Interrupted exception.
     */
    public static final int MPM_INTERRUPTED = BASE_STATUS_CODE_PM + 13;
    
    /**
     * Unsupported Limiter Status Code Mapping
     */
    public static final int MPM_UNSUPPORTED_LIMITER = BASE_STATUS_CODE_PM + 14;

    /**
     * The user level for the PM errors.
     */
    public static final int MPM_USER = 100;


    /**
     * The base value for the PM Internal errors.
     */
    private static final int BASE_STATUS_CODE_PM_INTERNAL = 400;
    
    /**
     * The malformed URL error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_MALFORMED_URL = BASE_STATUS_CODE_PM_INTERNAL + 1;
    
    /**
     * The file not found error message by Bridge Helper output channel.
     */
    public static final int MPM_INTERNAL_FILE_NOT_FOUND = BASE_STATUS_CODE_PM_INTERNAL + 2;
    
    /**
     * The io error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_IO_ERROR = BASE_STATUS_CODE_PM_INTERNAL + 3;    
    
    /**
     * The unspecified error message error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_UNSPECIFIED_ERROR = BASE_STATUS_CODE_PM_INTERNAL + 4;
    
    /**
     * The bad format ICE reply message error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_BAD_FORMED = BASE_STATUS_CODE_PM_INTERNAL + 5;
 
    /**
     * The wrong format of the source from ICE file error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_WRONG_FORMAT = BASE_STATUS_CODE_PM_INTERNAL + 6;
   
    /**
     * The unknown instruction message error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_UNKNOWN_INSTRUCTION = BASE_STATUS_CODE_PM_INTERNAL + 7;

    /**
     * The wrong format of the command from ICE error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_WRONG_MESSAGE_FORMAT = BASE_STATUS_CODE_PM_INTERNAL + 8;

    /**
     * The unexpected command from ICE but with valid format error message by Bridge Helper Thread.
     */
    public static final int MPM_INTERNAL_UNEXPECTED_MESSAGE = BASE_STATUS_CODE_PM_INTERNAL + 9;

    /**
     * The special user level for the PM Internal errors.
     */
    public static final int MPM_INTERNAL_USER = 450;

    /**
     * The base value for the SI (from PM to SI) errors.
     */
    private static final int BASE_STATUS_CODE_SI = 900;

    /**
     * PM got an unknown instruction from SI.
     */
    public static final int MSI_UNKNOWN_INSTRUCTION = BASE_STATUS_CODE_SI + 1;

    /**
     * PM got a Wrong Message Format from SI.
     */
    public static final int MSI_WRONG_FORMAT = BASE_STATUS_CODE_SI + 2;

    /**
     * PM got a BAD_FORMED message from SI.
     */
    public static final int MSI_BAD_FORMED = BASE_STATUS_CODE_SI + 3;

    /**
     * PM got a message previous to a login command from SI.
     */
    public static final int MSI_LOGON_FIRST = BASE_STATUS_CODE_SI + 4;

    /**
     * PM got an Unknow Error message from SI.
     */
    public static final int MSI_UNKNOWN_ERROR = BASE_STATUS_CODE_SI + 5;

    /**
     * PM got the CRITICAL_ERROR message from SI.
     */
    public static final int MSI_CRITICAL_ERROR = BASE_STATUS_CODE_SI + 6;

    /**
     * PM got the SYSTEM_BUSY message from SI.
     */
    public static final int MSI_SYSTEM_BUSY = BASE_STATUS_CODE_SI + 7;


    /**
     * The base value for the SI internal errors.
     */
    private static final int BASE_STATUS_CODE_SI_INTERNAL = 950;

    /**
     * Used if an IO Exception occurs on PM side.
     */
    public static final int MSI_INTERNAL_IO_ERROR = BASE_STATUS_CODE_SI_INTERNAL + 1;

    /**
     * The base value for the PM CHILD errors.
     */
    public static final int BASE_STATUS_CODE_PM_CHILD = 2000;

     /**
     * The base value for the IE (from PM to IE) errors.
     */
    private static final int BASE_STATUS_CODE_IE = 500;

    /**
     * The incorrect logon error message by PM.
     */
    public static final int MIE_INCORRECT_LOGON = BASE_STATUS_CODE_IE + 1;

    /**
     * The not enough parameters error message by PM.
     */
    public static final int MIE_NOT_ENOUGHT_PARAMETERS = BASE_STATUS_CODE_IE + 2;

    /**
     * The instruction it's not running error message by PM.
     */
    public static final int MIE_INSTRUCTION_NOT_RUNNING = BASE_STATUS_CODE_IE + 3;

    /**
     * The wrong parameter error message by PM.
     */
    public static final int MIE_WRONG_PARAMETER = BASE_STATUS_CODE_IE + 4;

    /**
     * The bad parameter value error message by PM.
     */
    public static final int MIE_MISSING_PARAMETER_VALUE = BASE_STATUS_CODE_IE + 5;

    /**
     * The account expired error message by PM.
     */
    public static final int MIE_ACCOUNT_EXPIRED = BASE_STATUS_CODE_IE + 6;

    /**
     * The maximum number of user sessions error message by PM.
     */
    public static final int MIE_MAX_USER_SESSIONS = BASE_STATUS_CODE_IE + 7;

    /**
     * The maximum number of user emails error message by PM.
     */
    public static final int MIE_MAX_USER_EMAILS = BASE_STATUS_CODE_IE + 8;

    /**
     * The base value for the PM Internal errors to IE.
     */
    private static final int BASE_STATUS_CODE_IE_INTERNAL = 800;

    /**
     * The bad format error message by PM.
     */
    public static final int MIE_INTERNAL_BAD_FORMED = BASE_STATUS_CODE_IE_INTERNAL + 1;

    /**
     * The Parameter File Not Found error message by PM.
     */
    public static final int MIE_INTERNAL_FILE_NOT_FOUND = BASE_STATUS_CODE_IE_INTERNAL + 2;

     /**
     * The wrong format source error message by PM.
     */
    public static final int MIE_INTERNAL_WRONG_FORMAT = BASE_STATUS_CODE_IE_INTERNAL + 3;

    /**
     * The io error message by PM to IE.
     */
    public static final int MIE_INTERNAL_IO_ERROR = BASE_STATUS_CODE_IE_INTERNAL + 4;

    /**
     * The bad security message error message by PM to IE.
     */
    public static final int MIE_INTERNAL_SECURITY = BASE_STATUS_CODE_IE_INTERNAL + 5;
    
    /**
     * The base value for the SM (from PM to SM) status codes.
     */
    public static final int BASE_STATUS_CODE_SM = 1000;
    
    /**
     * The size of status codes transmited from SM to PM
     */
     public static final int STATUS_CODE_SM_SLICE = 20;

    /**
     * The value code for the first error from Bridge
     */
    public static final int BASE_STATUS_CODE_BRIDGE = 4000;

    /**
     * The io error message from Bridge.
     */
    public static final int BRIDGE_IO_ERROR = BASE_STATUS_CODE_BRIDGE + 1;

    /**
     * The error message when the parameters are not enough.
     */
    public static final int BRIDGE_NOT_ENOUGH_PARAMETERS = BASE_STATUS_CODE_BRIDGE + 2;

    /**
     * The error message for wrong or invalid parameters for command.
     */
    public static final int BRIDGE_WRONG_PARAMETER = BASE_STATUS_CODE_BRIDGE + 3;

    /**
     * The error message for unspecified errors.
     */
    public static final int BRIDGE_UNSPECIFIED_ERROR = BASE_STATUS_CODE_BRIDGE + 4;

    /**
     * The error message for mising parameter in logon command.
     */
    public static final int BRIDGE_MISSING_PARAMETER_VALUE = BASE_STATUS_CODE_BRIDGE + 5;

    /**
     * The error message for wrong message format.
     */
    public static final int BRIDGE_WRONG_MESSAGE_FORMAT = BASE_STATUS_CODE_BRIDGE + 6;

    /**
     * The error message for incorrect logon from Bridge.
     */
    public static final int BRIDGE_INCORRECT_LOGON = BASE_STATUS_CODE_BRIDGE + 7;

    /**
     * The error message for command message sent before a logon.
     */
    public static final int BRIDGE_LOGON_FIRST = BASE_STATUS_CODE_BRIDGE + 8;

    /**
     * The error message for command message sent when the client 
     * is not succesfully connected by logon.
     */
    public static final int BRIDGE_NOT_LOGGED = BASE_STATUS_CODE_BRIDGE + 9;

    /**
     * The error message when the class from the InstructionLogger is not valid.
     */
    public static final int BRIDGE_CLASS_NOT_FOUND = BASE_STATUS_CODE_BRIDGE + 10;

    /**
     * The error message when the thread was interrupted by another thread.
     */
    public static final int BRIDGE_INTERRUPTED = BASE_STATUS_CODE_BRIDGE + 11;

    /**
     * The internal error message from Bridge.
     */
    public static final int BRIDGE_INTERNAL_ERROR = BASE_STATUS_CODE_BRIDGE + 12;

    /**
     * The error message for an unknown status code
     */
    public static final int BRIDGE_UNKNOWN_STATUS_CODE = BASE_STATUS_CODE_BRIDGE + 13;

    /**
     * The error message for unknown instruction.
     */
    public static final int BRIDGE_UNKNOWN_INSTRUCTION = BASE_STATUS_CODE_BRIDGE + 14;

}
