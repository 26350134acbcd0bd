package com.pelmenix.utils.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/*
 * This class is to generate common form objects like a listbox in the form of 
 * HTML tags
 *
 */
public class htmlGenerator {

  // This function is to generate a SELECT list box using the list 'options' given
  // as input parameter
  public static String gen_select(String name, Map options, 
		  							String value, String autosubmit) {
  
    String ret = "";
    // The name is quoted but autosubmit is written into the tag as given, so it can carry any
    // extra attributes, such as an onchange handler.
    ret += "<SELECT NAME=\"" + name + "\" "+autosubmit+" >";
    // Options appear in the map's iteration order. Keys and labels must be Strings, or the casts
    // throw ClassCastException.
    Iterator i = options.keySet().iterator();
    while( i.hasNext()) {
      String key = (String)i.next();
      ret += "<OPTION VALUE=" + key;
      // Only the option whose key equals value is marked; a null value marks none.
      if( key.equals(value)) ret += " SELECTED";
      ret += ">";
      ret += (String)options.get(key);
    }
    ret += "</SELECT>";
    return ret;
  }   

  // this function will loop through the sql and prepare a map containing
  // key and value pair of the fieldnames between SELECT and FROM.
  // if the fieldname contains a prefix like "xyz.fieldname" , then the
  // part after the prefix alone will be stored in the map
  
  public static HashMap get_sqlmap(String sql) {
    
    int start, end;
    start = sql.toUpperCase().indexOf("SELECT");
    end   = sql.toUpperCase().indexOf("FROM");
    HashMap ret = new HashMap();
    if( start<0 || end<0) {
     return(ret);
    }
    // start+6 skips the word SELECT, and only the first FROM ends the list. For example, "select
    // a.id, name from t" gives the keys "id" and "name", each mapped to itself.
    StringTokenizer st = new StringTokenizer(sql.substring(start+6,end).trim(),",");
    while( st.hasMoreTokens()) {
     String field= st.nextToken().trim();
     int index;
     index = field.indexOf(".");
     if( index >= 0) {
	  // remove the prefix
	   field = field.substring(index+1);
     }
      ret.put(field,field);
    }
    return(ret);
  }
}
