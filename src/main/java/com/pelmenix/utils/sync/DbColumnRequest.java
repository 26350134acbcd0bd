/*
 * Builds a "DbColumnRequest" XML request naming one table and one column, addressed to a fixed
 * sync URL. It nests an XmlDbColumn that holds only the column's name inside an XmlDbTable under
 * the root element.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.XmlDbColumn;
import com.pelmenix.utils.xmlapi.XmlDbTable;
import com.pelmenix.utils.xmlapi.XmlRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class DbColumnRequest extends XmlRequest {
    
    public static final String NAME = "DbColumnRequest";
    
    private static String urlSpec = "http://localhost:8080/webcat/sync";
    
    public DbColumnRequest(String table, DbColumn dbColumn, String requestType) throws cciException, MalformedURLException {
        // The URL is built before the try, so a MalformedURLException reaches the caller
        // unwrapped, while later failures become cciException.
        super(NAME, requestType, new URL(urlSpec));
        try {
            XmlDbTable xt = new XmlDbTable(table);
            XmlDbColumn xc = new XmlDbColumn(dbColumn.getName());
            xt.addColumn(xc);
            super.getRootElement().addContent(xt);
        }
        catch (Exception cx) {
            throw new cciException(cx);
        }
    }

}
