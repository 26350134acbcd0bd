/*
 * Parses month/day/year strings and converts them to and from Calendar values. Input strings are
 * split on "/" by getToken, which is used by getDate, getDateNumbers and checkFormat. Results
 * leave through formatters that differ in month numbering: getStringDate and getStringDateTime
 * print the zero-based Calendar month, while getAdjustedDate, getFirstOfMonth, getLastOfMonth and
 * getFormattedDate print it one-based. dateDiff, firstOfMonth and lastOfMonth catch parse errors
 * and return 0 or "" instead of throwing. add changes the Calendar passed to it rather than a
 * copy.
 */
package com.pelmenix.utils.date;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class cciDate implements Serializable {

//	parser of month/day/year date string
    private static String checkFormat(String indate) throws Exception {
        // The returned string keeps the zero-based month. For example, "1/15/2020" becomes
        // "0/15/2020", while "13/1/2020" gives month 12 and throws.
        StringTokenizer st = new StringTokenizer(indate, "/");
        int month = getToken(st) - 1;
        int date = getToken(st);
        int year = getToken(st);

        if(month <= 11 && date <= 31)
            return month + "/" + date + "/" + year;

        throw new Exception("Date format is incorrect! - (month>11) || (date>31)");
    }

//	internal
    private static int getToken(StringTokenizer st) throws Exception {
        // Each call consumes one token. A missing token throws here, and a non-numeric token makes
        // parseInt throw NumberFormatException. Tokens after the third are never read by the
        // callers.
        if(st.hasMoreTokens())
            return Integer.parseInt(st.nextToken());

        throw new Exception("Date format is incorrect!");
    }
//---------------------------------------------


//	get current date
    public static Calendar currentDate() {
        return Calendar.getInstance();
    }
//----------------------------------------------

//	calculates date difference
    public static int dateDiff(String startdate, String enddate) throws Exception {
        long diff = 0;
        try {
            // Both dates come from getDate at 00:01 local time, so the difference is nearly a
            // whole number of days. Rounding absorbs a daylight-saving hour and the small seconds
            // gap between the two getInstance calls. For example, 23 hours gives 0.958, which
            // rounds to 1. "1/1/2020" to "1/31/2020" gives 30, and the result is negative when the
            // end date is earlier.
            diff = (getDate(enddate)).getTime().getTime() - (getDate(startdate)).getTime().getTime();
            return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
        } catch(Exception e) {
            // Any parse failure also yields 0, which cannot be told apart from two equal dates.
            return 0;
        }
    }
//----------------------------------------------

//	interval functions
    public static String firstOfMonth(String indate, int offset) {
        try {
            Calendar inDate = getDate(indate);
            // The date is shifted first, then the month boundary is taken from the shifted date.
            // add mutates inDate and returns the same object.
            inDate = add(inDate, offset);
            return getFirstOfMonth(inDate);
        } catch(Exception e) {}
        return "";
    }

    public static String lastOfMonth(String indate, int offset) {
        try {
            Calendar inDate = getDate(indate);
            inDate = add(inDate, offset);
            return getLastOfMonth(inDate);
        } catch(Exception e) {}
        return "";
    }
//---------------------------------------------


//	conversion to Calendar
    public static Calendar getDate(String indate) throws Exception {
        StringTokenizer st = new StringTokenizer(indate, "/");
        int month = getToken(st) - 1;
        int date = getToken(st);
        int year = getToken(st);
        int hour = 0;
        int min = 1;

        Calendar calendar = Calendar.getInstance();
        // set does not clear the seconds and milliseconds taken from the current time. The default
        // lenient Calendar rolls out-of-range values over, so "2/30/2021" becomes March 2, and
        // "0/5/2021" gives month -1, which is December 2020.
        calendar.set(year, month, date, hour, min);

        return calendar;
    }
//-----------------------------------------------------------

    public static int[] getDateNumbers(String indate) throws Exception {
        int[] ret = new int[3];

        StringTokenizer st = new StringTokenizer(indate, "/");
        // Unlike getDate, the numbers are returned exactly as written, with no month shift:
        // "3/7/2021" gives {3, 7, 2021}.
        ret[0] = getToken(st);
        ret[1] = getToken(st);
        ret[2] = getToken(st);

        return ret;
    }



//	return date in string format:
//	month/day/year, month index starts from 0
    public static String getStringDate(Calendar c) {
        // March 7 2021 prints as "2/7/2021". Passing that string back to getDate yields a date one
        // month earlier.
        return (
                c.get(Calendar.MONTH)
                + "/" + c.get(Calendar.DAY_OF_MONTH)
                + "/" + c.get(Calendar.YEAR));
    }
//----------------------------------------------

    public static String getStringDateTime(Calendar c) {
        // Fields are not zero-padded, so 9:05:03 prints as "9:5:3".
        return (
                c.get(Calendar.MONTH)
                + "/" + c.get(Calendar.DAY_OF_MONTH)
                + "/" + c.get(Calendar.YEAR)
                + " " + c.get(Calendar.HOUR_OF_DAY)
                + ":" + c.get(Calendar.MINUTE)
                + ":" + c.get(Calendar.SECOND));
    }

    public static Calendar add(Calendar date, int daysOffset) {
        // Calendar.add carries across month and year boundaries, so Jan 31 plus 1 gives Feb 1.
        // Negative offsets move backwards.
        date.add(Calendar.DAY_OF_MONTH, daysOffset);
        return date;
    }

    public static String getAdjustedDate(Calendar c) {
        // The one-based month makes this the inverse of getDate: getDate("3/7/2021") formats back
        // to "3/7/2021".
        return (
                (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.DAY_OF_MONTH)
                + "/" + c.get(Calendar.YEAR));
    }

    public static String getFirstOfMonth(Calendar c) {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;    //index starts from 0 Jan
        int day = c.get(Calendar.DAY_OF_MONTH);

        // A date already on the 1st maps to its own month; any later day maps to the 1st of the
        // next month. For example, March 15 2021 gives "4/01/2021", and December 15 gives month
        // 13, which rolls over to "1/01/2022".
        if(day > 1)
            month++;

        if(month > 12) {
            month = 1;
            year++;
        }

        return (month + "/01/" + year);
    }

    public static String getLastOfMonth(Calendar c) {

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;    //index starts from 0 Jan
        int day = c.get(Calendar.DAY_OF_MONTH);

        if(month > 12) {
            month = 1;
            year++;
        }

        // The last day comes from c's own month and year, so Feb 2024 gives "2/29/2024" and Feb
        // 2023 gives "2/28/2023". Unlike getFirstOfMonth, the result never moves to the next
        // month.
        return (month + "/" + c.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + year);
    }

    /**
     * Every element must be a String in month/day/year form. The first bad entry aborts the whole
     * call with an exception. The stored strings carry zero-based months, as produced by
     * checkFormat.
     */
    private static List parseHolidays(List holidays) throws Exception {
        List holidaylist = new ArrayList();

        ListIterator hi = holidays.listIterator();
        while(hi.hasNext())
            holidaylist.add(checkFormat((String) hi.next()));

        return holidaylist;
    }
//--------------------------------------------------------

// formats a time in milliseconds as month/day/year
    public static String getFormattedDate(long l) {
        Date d = new Date(l);
        // Uses the default time zone, so the same millisecond value can give a different day on
        // another machine.
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        int month = c.get(Calendar.MONTH) + 1;	//index starts from 0 Jan
        int day = c.get(Calendar.DAY_OF_MONTH);
        int year = c.get(Calendar.YEAR);

        System.out.println("DATE        " + month + "/" + day + "/" + year);
        return (month + "/" + day + "/" + year);
    }

}
