/*
 * Keeps a single schedule (never, once, daily, weekly or monthly) and answers whether the current
 * minute matches it. The constructor seeds every date-time field with the current time. schedule
 * then stores the type and overwrites the fields that type uses from a map keyed by Calendar field
 * constants, applying a default and logging an error for each missing one. isTime compares the
 * clock with only the fields the type uses, at minute granularity, so it returns true on every
 * call during a matching minute; callers must avoid acting twice within that minute.
 */
package com.soldetix.muse.proxy.update;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class Scheduler
{
  /**
   * Type codes passed to schedule and compared in isTime; any other value is stored but never
   * fires.
   */
  public static final int NEVER = 0;
  public static final int ONCE = 1;
  public static final int DAILY = 2;
  public static final int WEEKLY = 3;
  public static final int MONTHLY = 4;

  private int type = NEVER;

  /**
   * Fields the current type does not use keep whatever the constructor or an earlier schedule call
   * left in them.
   */
  private int year;
  private int month;
  private int dayOfMonth;
  /**
   * Uses Calendar's numbering, where 1 is Sunday.
   */
  private int dayOfWeek;
  private int hour;
  private int minute;

  /**
   * Because of this seeding, a ONCE schedule without a YEAR entry targets the current year.
   */
  public Scheduler(int type, HashMap<Integer, Integer> moment)
  {
    Calendar currentTime = new GregorianCalendar();
    year = currentTime.get(Calendar.YEAR);
    month = currentTime.get(Calendar.MONTH);
    dayOfMonth = currentTime.get(Calendar.DAY_OF_MONTH);
    dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
    hour = currentTime.get(Calendar.HOUR_OF_DAY);
    minute = currentTime.get(Calendar.MINUTE);

    schedule(type, moment);
  } //~constructor

  /**
   * moment is read only for types other than NEVER, so it may be null just for NEVER; for the
   * other types a null map throws NullPointerException. Switching type does not reset the fields
   * the new type ignores.
   */
  public void schedule(int type, HashMap<Integer, Integer> moment)
  {
    this.type = type;
    Integer fieldValue = null;
    String momentTypeString = "", fieldTypeString = "", fieldDefaultValueString = "";
    String errorMessage = null;
    switch(type)
    {
      // NEVER changes only the type, and isTime then always returns false.
      case NEVER:
        break;
      case ONCE:
        momentTypeString = "once";
        //year initialization
        fieldValue = moment.get(Calendar.YEAR);
        if(fieldValue != null)
        {
          year = fieldValue;
        }
        //month initialization
        fieldValue = moment.get(Calendar.MONTH);
        if(fieldValue != null)
        {
          month = fieldValue;
        }
        else
        {
          // The default of 1 means January, since isTime compares month as one-based.
          month = 1;
          fieldTypeString = "MONTH";
          fieldDefaultValueString = "" + month;
          // Each missing field produces its own log entry naming the moment type, the field and
          // the default applied.
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );
        }
        //dayOfMonth initialization
        fieldValue = moment.get(Calendar.DAY_OF_MONTH);
        if(fieldValue != null)
        {
          dayOfMonth = fieldValue;
        }
        else
        {
          dayOfMonth = 1;
          fieldTypeString = "DAY_OF_MONTH";
          fieldDefaultValueString = "" + dayOfMonth;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //hour initialization
        fieldValue = moment.get(Calendar.HOUR_OF_DAY);
        if(fieldValue != null)
        {
          hour = fieldValue;
        }
        else
        {
          hour = 0;
          fieldTypeString = "HOUR";
          fieldDefaultValueString = "" + hour;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //minute initialization
        fieldValue = moment.get(Calendar.MINUTE);
        if(fieldValue != null)
        {
          minute = fieldValue;
        }
        else
        {
          minute = 0;
          fieldTypeString = "MINUTE";
          fieldDefaultValueString = "" + minute;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        break;

      case DAILY:
        momentTypeString = "daily";
        //hour initialization
        fieldValue = moment.get(Calendar.HOUR_OF_DAY);
        if(fieldValue != null)
        {
          hour = fieldValue;
        }
        else
        {
          hour = 0;
          fieldTypeString = "HOUR";
          fieldDefaultValueString = "" + hour;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );
        }
        //minute initialization
        fieldValue = moment.get(Calendar.MINUTE);
        if(fieldValue != null)
        {
          minute = fieldValue;
        }
        else
        {
          minute = 0;
          fieldTypeString = "MINUTE";
          fieldDefaultValueString = "" + minute;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        break;

      case WEEKLY:
        momentTypeString = "weekly";
        //dayOfWeek initialization
        fieldValue = moment.get(Calendar.DAY_OF_WEEK);
        if(fieldValue != null)
        {
          dayOfWeek = fieldValue;
        }
        else
        {
          // 1 is Sunday in Calendar's numbering.
          dayOfWeek = 1;
          fieldTypeString = "DAY_OF_WEEK";
          fieldDefaultValueString = "" + dayOfWeek;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //hour initialization
        fieldValue = moment.get(Calendar.HOUR_OF_DAY);
        if(fieldValue != null)
        {
          hour = fieldValue;
        }
        else
        {
          hour = 0;
          fieldTypeString = "HOUR";
          fieldDefaultValueString = "" + hour;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //minute initialization
        fieldValue = moment.get(Calendar.MINUTE);
        if(fieldValue != null)
        {
          minute = fieldValue;
        }
        else
        {
          minute = 0;
          fieldTypeString = "MINUTE";
          fieldDefaultValueString = "" + minute;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        break;

      case MONTHLY:
        momentTypeString = "monthly";
        //dayOfMonth initialization
        fieldValue = moment.get(Calendar.DAY_OF_MONTH);
        if(fieldValue != null)
        {
          dayOfMonth = fieldValue;
        }
        else
        {
          dayOfMonth = 1;
          fieldTypeString = "DAY_OF_MONTH";
          fieldDefaultValueString = "" + dayOfMonth;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //hour initialization
        fieldValue = moment.get(Calendar.HOUR_OF_DAY);
        if(fieldValue != null)
        {
          hour = fieldValue;
        }
        else
        {
          hour = 0;
          fieldTypeString = "HOUR";
          fieldDefaultValueString = "" + hour;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        //minute initialization
        fieldValue = moment.get(Calendar.MINUTE);
        if(fieldValue != null)
        {
          minute = fieldValue;
        }
        else
        {
          minute = 0;
          fieldTypeString = "MINUTE";
          fieldDefaultValueString = "" + minute;
          errorMessage = constructSchedulerErrorMessage(momentTypeString, fieldTypeString, fieldDefaultValueString);
          MuseProxy.log(ICELog.ERROR, this, errorMessage );

        }
        break;
    }
  } //~schedule

  /**
   * Builds the text logged for a missing field, naming the field, the moment type, the file from
   * MuseProxy.CONFIGURATION_FILE_NAME and the default applied.
   */
  private String constructSchedulerErrorMessage(String momentType, String fieldType, String defaultFieldValue)
  {
    return "The Scheduler cannot find the \"" + fieldType + "\"" +
           " field for the Moment of type: \"" + momentType + "\"" +
           " in the " + "\"" + MuseProxy.CONFIGURATION_FILE_NAME + "\"" +
           " file. Its value will be initialized with the default value: " +
           "\"" + defaultFieldValue + "\".";
  }//~constructSchedulerErrorMessage

  /**
   * Package-private check polled by UpdatesManager.run. Each branch returns false at the first
   * field that differs, so true means every field the type uses equals the current clock.
   */
  boolean isTime()
  {
    if( type == NEVER ) return false;

    Calendar currentTime = new GregorianCalendar();

    if(type == ONCE)
    {
      if( currentTime.get(Calendar.YEAR) != year ) return false;
      // Calendar months start at 0, so one is added: in March Calendar.MONTH is 2, and month must
      // be 3 to match.
      if( currentTime.get(Calendar.MONTH) + 1 != month ) return false;
      if( currentTime.get(Calendar.DAY_OF_MONTH) != dayOfMonth ) return false;
      if( currentTime.get(Calendar.HOUR_OF_DAY) != hour ) return false;
      if( currentTime.get(Calendar.MINUTE) != minute ) return false;
    }
    else if(type == DAILY)
    {
      // Only hour and minute are checked, so hour 2 and minute 30 match from 02:30:00 to 02:30:59
      // every day.
      if( currentTime.get(Calendar.HOUR_OF_DAY) != hour ) return false;
      if( currentTime.get(Calendar.MINUTE) != minute ) return false;
    }
    else if(type == WEEKLY)
    {
      if( currentTime.get(Calendar.DAY_OF_WEEK) != dayOfWeek ) return false;
      if( currentTime.get(Calendar.HOUR_OF_DAY) != hour ) return false;
      if( currentTime.get(Calendar.MINUTE) != minute ) return false;
    }
    else if(type == MONTHLY)
    {
      // A dayOfMonth that a month lacks, such as 31 in April, never matches in that month.
      if( currentTime.get(Calendar.DAY_OF_MONTH) != dayOfMonth ) return false;
      if( currentTime.get(Calendar.HOUR_OF_DAY) != hour ) return false;
      if( currentTime.get(Calendar.MINUTE) != minute ) return false;
    }
    else
    {
      // Unknown type codes never fire.
      return false;
    }

    return true;
  } //~isTime

  //accessor methods

  public int getType()
  {
    return type;
  }

  public int getYear()
  {
    return year;
  }

  public int getMonth()
  {
    return month;
  }

  public int getDayOfMonth()
  {
    return dayOfMonth;
  }

  public int getDayOfWeek()
  {
    return dayOfWeek;
  }

  public int getHour()
  {
    return hour;
  }

  public int getMinute()
  {
    return minute;
  }
}
