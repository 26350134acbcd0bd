/*
 * Models a "DbTableRequest" XML message in both directions. The three client constructors write a
 * DbTable element holding the DbObject's class name, optionally with one column to fetch inside
 * DbTable. They can also add a SearchByColumns element with one column per given DbColumn, and all
 * of them target the same fixed sync URL. The Element constructor wraps a received root and parses
 * the search columns at once, while getDbTable and getSearchByColumns read the parts back for a
 * processor.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.dba.DbObject;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.xmlapi.XmlDbColumn;
import com.pelmenix.utils.xmlapi.XmlDbTable;
import com.pelmenix.utils.xmlapi.XmlRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class DbTableRequest extends XmlRequest {

    public static final String NAME = "DbTableRequest";

    private static String urlSpec = "http://localhost:8080/webcat/sync";

    /**
     * Cache of parsed search columns; it stays null after the client constructors until
     * getSearchByColumns builds it.
     */
    private Vector searchByColumns;

    public DbTableRequest(DbObject dbObject, String requestType) throws cciException, MalformedURLException {
        super(NAME, requestType, new URL(urlSpec));
        try {
            Element dbTable = new Element("DbTable");
            Element dbObjectClassName = new Element("DbObjectClassName");
            // Only the runtime class name is sent, so the receiver must be able to load and
            // instantiate that class.
            dbObjectClassName.addContent(dbObject.getClass().getName());
            dbTable.addContent(dbObjectClassName);
            super.getRootElement().addContent(dbTable);
        }
        catch (Exception cx) {
            throw new cciException(cx);
        }
    }

    public DbTableRequest(DbObject dbObject, Collection searchByColumns, String requestType)  throws cciException, MalformedURLException {
        super(NAME, requestType, new URL(urlSpec));
        try {
            Element dbTable = new Element("DbTable");
            Element dbObjectClassName = new Element("DbObjectClassName");
            dbObjectClassName.addContent(dbObject.getClass().getName());
            dbTable.addContent(dbObjectClassName);
            super.getRootElement().addContent(dbTable);

            Element searchBy = new Element("SearchByColumns");
            Iterator it = searchByColumns.iterator();
            while (it.hasNext()) {
                // Each element must be a DbColumn; anything else throws ClassCastException, which
                // is wrapped in cciException.
                DbColumn dbColumn = (DbColumn)it.next();
                XmlDbColumn column = new XmlDbColumn(dbColumn);
                searchBy.addContent(column);
            }

            super.getRootElement().addContent(searchBy);
        }
        catch (Exception cx) {
            throw new cciException(cx);
        }
    }

    public DbTableRequest(DbObject dbObject, Collection searchByColumns, DbColumn dbColumn, String requestType) throws cciException, MalformedURLException {
      super(NAME, requestType, new URL(urlSpec));
      try {
          Element dbTable = new Element("DbTable");
          Element dbObjectClassName = new Element("DbObjectClassName");
          dbObjectClassName.addContent(dbObject.getClass().getName());
          dbTable.addContent(dbObjectClassName);
          XmlDbColumn xcolumn = new XmlDbColumn(dbColumn);
          // This extra column sits inside DbTable, not SearchByColumns; the processor reads it as
          // the column to fetch and takes the CLOB path based on its type.
          dbTable.addContent(xcolumn);

          super.getRootElement().addContent(dbTable);

          Element searchBy = new Element("SearchByColumns");
          Iterator it = searchByColumns.iterator();
          while (it.hasNext()) {
              DbColumn dc = (DbColumn)it.next();
              XmlDbColumn xc = new XmlDbColumn(dc);
              searchBy.addContent(xc);
          }
          super.getRootElement().addContent(searchBy);
      }
      catch (Exception cx) {
          throw new cciException(cx);
      }
  }
    public DbTableRequest(Element root) {
        super(root);
        this.searchByColumns = buildColumns();
    }

    public XmlDbTable getDbTable() {
        // Wraps a clone, so changes to the returned table do not alter this request's XML.
        return new XmlDbTable((Element)super.getRootElement().getChild("DbTable").clone());
    }

    public Collection getSearchByColumns() {
        // Built once and then cached, so later changes to the XML are not seen.
        if (this.searchByColumns == null) {
            this.searchByColumns = buildColumns();
        }
        return searchByColumns;
    }

    private Vector buildColumns(){
        Vector columns = new Vector();
        Element searchColumns = super.getRootElement().getChild("SearchByColumns");
        // A request without a SearchByColumns element yields an empty collection rather than null,
        // which makes the processor fall back to findAll.
        if (searchColumns != null) {
            List children = searchColumns.getChildren("Column");
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();
                columns.add(new XmlDbColumn(element));
            }
        }
        return columns;
    }

}
