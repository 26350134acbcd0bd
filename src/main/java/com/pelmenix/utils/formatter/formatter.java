/*
 * Static text helpers for display. They format numbers with grouping and currency or percent
 * signs, replace literal substrings, escape text for HTML and JavaScript, and reshape timestamp
 * strings from year-month-day order to month/day/year. formatDate and formatD split a timestamp on
 * spaces and hand the date token to fDate and the time token to fTime. The number formatter shares
 * one DecimalFormat that each call reconfigures.
 */
package com.pelmenix.utils.formatter;

import com.pelmenix.utils.logger.cciLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class formatter {

    /**
     * format() picks its pattern and sign from these codes.
     */
    public static final int CURRENCY        = 0;
    public static final int PERCENT        = 1;
    public static final int NUMBER        = 2;
    public static final int FORMATTEDNUMBER = 3;
    
    /**
     * Created for the default locale, so grouping and decimal separators follow that locale;
     * applyPattern replaces the pattern on every call.
     */
    private static DecimalFormat format =
        (DecimalFormat) NumberFormat.getInstance();    
    
    public static String format(double number, int f, int decimals) {
        String ret      = "";
        String pattern  = "";
        // Any other code leaves the pattern empty except for the decimals added below.
        if ( (f==CURRENCY) || (f==FORMATTEDNUMBER)) pattern = "###,###,###";
        if ( (f==PERCENT) || (f==NUMBER)) pattern = "###";
        
        // For 2 decimals the CURRENCY pattern becomes "###,###,###.##". Setting the minimum
        // fraction digits forces trailing zeros, so 1234.5 gives "$1,234.50" in an English locale.
        if (decimals>0) {
            pattern += ".";
            for (int k=0; k < decimals;k++) pattern += "#";    
        }
        
        format.applyPattern(pattern);
        format.setMinimumFractionDigits(decimals);
        
        if (f==CURRENCY) return ("$" + format.format(number));
        // The pattern has no percent sign, so the value is not multiplied by 100: format(12.5,
        // PERCENT, 1) gives "12.5%".
        if (f==PERCENT) return (format.format(number) + "%");
        
        return ( format.format(number));

    }
    
    /**
     * Replaces every occurrence from left to right by recursing on the text after each match, so
     * inserted text is never scanned again: substitute("a-b-c", "-", "+") gives "a+b+c". Each
     * match adds one level of recursion.
     */
    public static String substitute(String text, String from, String to) {
        if (text.indexOf(from) < 0) return text;
        int index   = text.indexOf(from);
        int lth     = from.length();
        return (text.substring(0,index)
                     + to
                     + substitute(text.substring(index+lth),from,to));
        
        
    }
    
    
    /** text for HTML, in an element or a quoted attribute */
    public static String escapeHtml(Object o) {
        // A null argument becomes the text "null". The extra 16 characters of capacity leave room
        // for a few entity expansions.
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped too, so the output fits in attributes quoted with
                // either single or double quotes.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** text for a quoted JavaScript string, also inside an HTML attribute or a javascript: link */
    public static String escapeJs(Object o) {
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Quotes are escaped, and angle brackets, ampersand and percent become hex
                // escapes. The output then holds none of those characters, so it cannot end the
                // string or an enclosing attribute or script element, and percent-decoding of a
                // javascript: link leaves it unchanged.
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\x22"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                case '&': sb.append("\\x26"); break;
                // Raw line breaks would end a JavaScript string literal, so they become \n and \r.
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * "Y-M-D h:m:s.f" becomes "M/D/Y h:m:s". A null input throws inside the try and is logged, and
     * the result is a single space because both parts stay empty.
     */
    public static String formatDate(String d) {
        String date1 = "";
        String time1 = "";
        try {
        
            StringTokenizer dt  = new StringTokenizer(d.trim(), " " );
            date1 = (dt.hasMoreTokens())?fDate(dt.nextToken(),"-","YMD"):"";
            time1 = (dt.hasMoreTokens())?fTime(dt.nextToken()):"";


        }

        catch(NullPointerException ex) {
               cciLogger.getInstance("ORCHESTRA").warn("", ex);
        }
        return date1 + " " + time1;
    }
    
    public static String formatDate(String d, String pattern){
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        // Date(String) parses with the legacy Date.parse rules and throws IllegalArgumentException
        // on text it cannot read.
        Date dd = new Date(d);
        return df.format(dd);
    }
    
    
    /**
     * Like formatDate, but returns only the reordered date, and "" for null input.
     */
    public static String formatD(String d) {
        if (d==null) return "";
        
        String date = "";
        
        try {
        
            StringTokenizer dt  = new StringTokenizer(d.trim(), " " );
            date = (dt.hasMoreTokens())?fDate(dt.nextToken(),"-","YMD"):"";


        }

        catch(NullPointerException ex) {
               cciLogger.getInstance("ORCHESTRA").warn("", ex);
        }

        return date;
    }
    
    public static String fDate(String date, String delim, String format) {
    
        // Text without the delimiter is returned unchanged.
        if (date.indexOf(delim) == -1) return date;
        // The position of each letter in format gives the index of the token it names; with "YMD",
        // "A-B-C" yields "B/C/A". A letter absent from format leaves that part empty, and tokens
        // past the named positions are read and dropped.
        int Y = format.indexOf("Y");
        int M = format.indexOf("M");
        int D = format.indexOf("D");
        
        String year     = "";
        String month    = "";
        String day      = "";
                
        StringTokenizer d  = new StringTokenizer(date, delim );
        int i =0;
        while (d.hasMoreTokens()) {
            if (i==Y) year = d.nextToken();
            if (i==M) month = d.nextToken();
            if (i==D) day = d.nextToken();
            if (i!=Y && i!=M && i!=D) d.nextToken();
            i++;
        }
        
        return month+"/"+day+"/"+year;
    }
    
    
    /**
     * Keeps hours and minutes and trims seconds to two characters: "14:05:30.0" gives "14:05:30".
     * Seconds shorter than two characters are dropped, "14:05" stays as it is, and an input with
     * no tokens yields ":".
     */
    public static String fTime(String t) {
    
    
        StringTokenizer tt  = new StringTokenizer(t, ":" );
        String time         = (tt.hasMoreTokens())?tt.nextToken():"";
        
        time += ":";
        time += (tt.hasMoreTokens())?tt.nextToken():"";
        
        String sec = (tt.hasMoreTokens())?tt.nextToken():"";
        time += (sec.length() >= 2)?(":" + sec.substring(0,2)):"";
        return  time;
    
    }

}
