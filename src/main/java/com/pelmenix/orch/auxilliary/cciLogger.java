/*
 * Keeps two logs. log_memory adds an amount to the memorylog row for the current session and hash,
 * or inserts that row, and only prints failures instead of throwing them. The performance log is
 * an in-memory list of "msg=number" strings.
 */
package com.pelmenix.orch.auxilliary;

import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.db.Rset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Utility library, as the name suggests put data into logs.
 */

public class cciLogger {
    /**
     * Static list shared by all callers; get_perflog hands out this same list.
     */
    private static List perflog=new ArrayList();
    /**
     * Static parameter map reused by every log_memory call, which is synchronized.
     */
    private static HashMap hm=new HashMap();
    
    public static synchronized void log_memory(Integer hash, String type, int ans, String message)
    {
        try
	    {	
            DBAccess d=cciOrchestra.global_env().db("orchestra_model_db");
            hm.clear();
            int curr_ans=0;
            Rset rs=d.execute_query("select ans from memorylog where sessionid="+cciOrchestra.id()+" and hash="+hash);
            if (rs.next())
            {
                // The new total is the stored ans plus ans, e.g. 5 stored and 3 passed gives 8;
                // the message is replaced only when non-empty.
                curr_ans=Integer.parseInt(rs.getString(1))+ans;
                hm.put("1",new Integer(curr_ans));
            if (message!=null && !message.equals("")) {
            hm.put("2",message);
            d.execute_update("update memorylog set ans = ?,message=? where sessionid="+cciOrchestra.id()+" and hash="+hash,hm);
                         } else
            	d.execute_update("update memorylog set ans = ? where sessionid="+cciOrchestra.id()+" and hash="+hash,hm);
            }
            else
            {
                // Keys "1" to "5" fill the five insert placeholders in order.
                hm.put("1",new Integer(cciOrchestra.id()));
                hm.put("2",hash);
                hm.put("3",type);
                hm.put("4",new Integer(ans));
                hm.put("5",message);
                d.execute_update("insert into memorylog(sessionid,hash,entity,ans,message) values (?,?,?,?,?)",hm);
                hm.clear();
            }
        }
        catch (Exception e)
    	{
            System.out.println("Unable to log memory");
            e.printStackTrace();
    	}    	
    }
    
    public static void add_perfitem(String msg, String number)
    {
        // For example, add_perfitem("load", "12") appends "load=12".
        perflog.add(msg+"="+number);
    }
    // removes all entries from the performance log
    public static void clear_perflog()
    {
        perflog.clear();
    }
    public static List get_perflog()
    {
        return perflog;
    }
        
}
