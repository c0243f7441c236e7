package com.soldetix.ice.util.log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Vector;

/**
 * This class provide the most usual log rotations (hourly, daily, weekly, monthly) with specific time setting
 *  (minutes, houres, weekday or day of month) according to a cron-like scheduler.
 */
public class ICELogScheduledRotation {
    
    public static final int HOURLY  = 0;
    public static final int DAILY   = 1;
    public static final int WEEKLY  = 2;
    public static final int MONTHLY = 3;
  
    private int  type = -1;
    private long minute = 0;
    private long hour = 0;
    private long weekday = 0;
    private long monthday = 0;  
    private static Vector<String> weekdays = null;
    /**
     * Moment of the last rotation made by this rule; the creation time until the first one.
     */
    private Calendar lastRotationTime = Calendar.getInstance();

    /**
     * The symbols follow the default locale, so weekday names are matched in that locale's
     * language.
     */
    private static DateFormatSymbols dateSymbols = new DateFormatSymbols();

    /**
     * Constructor
     */
    public ICELogScheduledRotation(String type, String dayOfMonth, String dayOfWeek, String hour, String minute) throws Exception{
        this(getRotationType(type), dayOfMonth, dayOfWeek, hour, minute);
    }

    /**
     * Constructor
     */
    public ICELogScheduledRotation(int type, String dayOfMonth, String dayOfWeek, String hour, String minute) throws Exception {
        this.type = type;           
        this.minute = parseNumber(minute, 0, 59);
        this.hour = parseNumber(hour, 0, 23);
        this.monthday = parseNumber(dayOfMonth, 1, 31);
    try { 
        // A name is tried first; if it is not recognised, dayOfWeek is read as a number from 0 to
        // 6.
        weekday = weekDay(dayOfWeek);    
    } catch (Exception ex) {
        weekday = parseNumber(dayOfWeek, 0, 6);
        // A number counts from 0 (Sunday), one below Calendar.DAY_OF_WEEK; a blank one stays 0.
        if (dayOfWeek != null && dayOfWeek.trim().length() > 0)
            weekday++;
    }
    }

    /**
     * Return a boolean that indicate if the rotation needs to be performed.
     * @param lastRotationTime Calendar instance which represents the moment when the last rotation was performed.
     * @param currentTime current time
     * @return boolean
     */
    public boolean isTimeToRotate(Calendar lastRotationTime, Calendar currentTime) {
        // A rule is due when more than 61 seconds have passed and either a whole cycle has elapsed
        // or the current minute matches the configured slot.
        Calendar now = currentTime;        
        long oneMinuteMilliSeconds = 60*1000;
        // The 61-second gap keeps the rule from firing twice within the minute it matches.
        long difference = now.getTimeInMillis() - lastRotationTime.getTimeInMillis();

        // more than one minute (plus one second) since the last rotation
        if (difference > (oneMinuteMilliSeconds+1000)) {
        
            boolean minuteOk = (now.get(Calendar.MINUTE) == minute);
            boolean hourOk = (now.get(Calendar.HOUR_OF_DAY) == hour);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, and weekday holds the same values,
            // a numeric 0..6 having been shifted by one when stored.
            boolean weekDayOK = (now.get(Calendar.DAY_OF_WEEK) == weekday);
            boolean monthDayOK = (now.get(Calendar.DAY_OF_MONTH) == monthday);        
            // A rotation older than one full cycle is due at once, even when the time slot does
            // not match. For DAILY, 26 hours since the last rotation returns true.
            long cycle = getCycleTime(type);
            boolean cyclePassed = (difference >= cycle);
   
            if (cyclePassed)
                return true;

            switch (type) {
                case HOURLY:
                    if (minuteOk)
                        return true;
                    break;
                case DAILY:
                    if (hourOk && minuteOk)
                        return true;
                    break;
                case WEEKLY:
                    if (weekDayOK && hourOk && minuteOk)
                        return true;
                    break;
                case MONTHLY:
                    if (monthDayOK && hourOk && minuteOk)
                        return true;        
                    break;
            default:
            }
        }
        
        return false;
    }

    /**
     * Return a boolean that indicate if the rotation needs to be performed, counted from the last
     * rotation this rule asked for; when it does, currentTime becomes that last rotation.
     * A slot missed between two checks (sleepTime apart) is caught up once a whole cycle has
     * passed.
     * @param sleepTime time in milliseconds the caller waits between two checks
     * @param currentTime current time
     * @return boolean
     */
    public synchronized boolean isTimeToRotate(long sleepTime, Calendar currentTime) {
        if (!isTimeToRotate(lastRotationTime, currentTime))
            return false;
        lastRotationTime = currentTime;
        return true;
    }

    private static int getRotationType(String type) throws Exception {
        // The name is matched with case and surrounding spaces ignored, so " weekly " gives
        // WEEKLY.
        type = type.toUpperCase().trim();
        if (type.equals("HOURLY"))
            return HOURLY;
        if (type.equals("DAILY"))
            return DAILY;
        if (type.equals("WEEKLY"))
            return WEEKLY;
        if (type.equals("MONTHLY"))
            return MONTHLY;
        throw new Exception("Unknown Rotation Type: " + type);
    }

    private int parseNumber(String number, int rangeStart, int rangeEnd) throws Exception {

        // A null or blank value gives 0 without a range check, so a blank day of month stores 0
        // even though the range starts at 1.
        if (number == null || number.trim().length() <= 0)
            return 0;

        // Integer.parseInt throws NumberFormatException on non-numeric text; the constructor
        // depends on this to reject a bad weekday.
        int value = Integer.parseInt(number);
        if (value < rangeStart || value > rangeEnd)
            throw new Exception();

        return value;
    }
    
    private int weekDay(String day) throws Exception {
       // The list is built once and shared by every instance, with short names first and full
       // names after.
       if (weekdays == null) {
           weekdays = new Vector<String>();
           String [] days = dateSymbols.getShortWeekdays();
           for (int indx = 0; indx<days.length; indx++)
               weekdays.add(days[indx].toLowerCase());
           
           days = dateSymbols.getWeekdays();
           for (int indx = 0; indx<days.length; indx++)
               weekdays.add(days[indx].toLowerCase());
       }
       if (day != null) {
           // getShortWeekdays and getWeekdays each return 8 entries, index 0 being empty, so index
           // modulo 8 maps both lists onto the Calendar.DAY_OF_WEEK values. "mon" is at 2 and
           // "monday" at 10, and both give 2.
           int position = weekdays.indexOf(day.toLowerCase());
           if (position != -1) {
              position = position % 8;
              return position;
           }
        }
        throw new Exception("Unknown Week Day");
    }
    private long getCycleTime(int ruleType) {
        long time = 1;
        
        // The switch is on the field type, not on ruleType. A month counts as 31 days, and an
        // unknown type gives 0.
        switch (type) {
            case HOURLY:
                return time*1000*60*60;
            case DAILY:
                return time*1000*60*60*24;
            case WEEKLY:
                return time*1000*60*60*24*7;
            case MONTHLY:
                return time*1000*60*60*24*31;
        default:
        }
        return 0;
    }

    /**
     * Returns the type.
     */
    public String getType() {
        if (type == HOURLY)
            return "hourly";
        if (type == DAILY)
            return "daily";
        if (type == WEEKLY)
            return "weekly";
        if (type == MONTHLY)
            return "monthly";
        return "unknown";
    }
    
    /**
     * Returns the minute.
     */
    public long getMinute() {
        return minute;
    }
    
    /**
     * Returns the hour.
     */
    public long getHour() {
        return hour;
    }

    /**
     * Returns the weekday.
     */
    public long getWeekday() {
        return weekday;
    }

    /**
     * Returns the monthday.
     */
    public long getMonthday() {
        return monthday;
    }
  
}
