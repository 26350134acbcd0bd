/*
 * Copies a JDBC ResultSet into memory as a list of rows, each row an ArrayList of column values,
 * then offers cursor-style reads over that copy. Columns whose type name suggests binary or
 * serialized content are stored as byte arrays; all others are stored as strings. The cursor
 * starts before the first row, so next must be called before any getter. Getters take 1-based
 * column indexes as JDBC does, and name lookups scan colnames for an exact, case-sensitive match.
 */
package com.pelmenix.utils.db;

import com.pelmenix.utils.exceptions.cciException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class Rset extends ArrayList {

    private int cols=0;
    /**
     * Index of the last stored row, which is -1 for an empty result. currow is the cursor and also
     * starts at -1, before the first row.
     */
    private int rows=-1;
    private int currow=-1;
    private String[] colnames=null;
    private String[] coltypes=null;

    public Rset(ResultSet rs, String dbid) throws cciException {
        try{
            cols=rs.getMetaData().getColumnCount();
            // Both arrays are sized cols+1, so JDBC's 1-based column index maps directly and slot
            // 0 stays unused.
            colnames=new String[cols+1];
            coltypes=new String[cols+1];

            for(int i=1; i<=cols; i++){
                colnames[i]=rs.getMetaData().getColumnName(i);
                coltypes[i]=rs.getMetaData().getColumnTypeName(i);
            }

            while(rs.next()){
                ArrayList vals=new ArrayList();

                //retrieving values
                for(int i=0; i<cols; i++){
                    // A column counts as binary if its type name is exactly "java.lang.Object" or
                    // contains "binary", "erializable" or "image". Binary values are fetched by
                    // column name through getBytes; all others are fetched by position with
                    // getString.
                    if(coltypes[i+1].equals("java.lang.Object")||
                       coltypes[i+1].indexOf("binary")>=0||
                       coltypes[i+1].indexOf("erializable")>=0||
                       coltypes[i+1].indexOf("image")>=0)
                        vals.add(getBytes(rs,colnames[i+1],dbid));
                    else
                        vals.add(rs.getString(i+1));
                }

                add(vals);
                // rows ends at size()-1; for example, 3 fetched rows leave rows at 2.
                rows++;
            }
        }
        catch(Exception e){throw new cciException(e);}
    }

    public boolean next(){
        // With 3 rows, next returns true three times (currow 0, 1, 2) and then false. With an
        // empty result, rows and currow are both -1, so it returns false at once.
        if(currow==rows)return false;
        else{currow++;return true;}
    }

    public boolean has_next(){
        if(currow==rows)return false;
        else return true;
    }

    public boolean prev(){
        // Stops at row 0 and never returns the cursor to -1.
        if(currow<=0)return false;
        else{currow--;return true;}
    }

    public Object getObject(int i) throws cciException {
        if(i>=1 && i<=cols){
            List d=(List)get(currow);
            // The cell must hold a byte array containing a Java serialization stream. A String
            // cell throws ClassCastException here, outside the try, so it is not wrapped in
            // cciException. An out-of-range index returns "" rather than null.
            byte[] b=(byte[])d.get(i-1);
            Object obj=null;
            ByteArrayInputStream bis=null;
            ObjectInputStream ois=null;
            try{
                bis=new ByteArrayInputStream(b);
                ois=new ObjectInputStream(bis);
                obj=ois.readObject();
                ois.close();bis.close();
                return obj;
            }
            catch(Exception e){throw new cciException(e);}
        } else return "";
    }

    public byte[] getBytes(int i){
        if(i>=1 && i<=cols){
            List d=(List)get(currow);
            return (byte[])d.get(i-1);
        } else return null;
    }

    public Object getObject(String key) throws cciException {
        int colid=-1;
        for(int i=1; i<=cols; i++){
            // There is no break, so if names repeat the last match wins. With no match colid stays
            // -1, so getObject returns "" and getString returns null.
            if(colnames[i].equals(key))colid=i;
        }
        return getObject(colid);
    }

    public String getString(int i){
        if(i>=1 && i<=cols){
            List d=(List)get(currow);
            return (String)d.get(i-1);
        } else return null;
    }

    public String getString(String key){
        int colid=-1;
        for(int i=1; i<=cols; i++){
            if(colnames[i].equals(key))colid=i;
        }
        return getString(colid);
    }

    public byte[] getBytes(ResultSet rs, String col_name, String _db_id)throws cciException{
        try{
            return rs.getBytes(col_name);
        }
        catch(Exception e){
            throw new cciException("Rset :: Error in getBytes()",e);
        }
    }

}
