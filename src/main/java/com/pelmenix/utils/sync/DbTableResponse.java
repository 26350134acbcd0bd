/*
 * Models a "DbTableResponse" XML message that carries a table and, optionally, a ResultSet of
 * rows. The collection constructor turns each DbObject into an XmlDbRow holding one XmlDbColumn
 * per column. The Element constructor parses a received root back into XmlDbRow objects for
 * getRows.
 */
package com.pelmenix.utils.sync;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.dba.DbObject;
import com.pelmenix.utils.xmlapi.XmlDbColumn;
import com.pelmenix.utils.xmlapi.XmlDbRow;
import com.pelmenix.utils.xmlapi.XmlDbTable;
import com.pelmenix.utils.xmlapi.XmlResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

public class DbTableResponse extends XmlResponse {

    public static final String NAME = "DbTableResponse";

    private Vector dbRows;

    /**
     * Carries only the table element, with no ResultSet.
     */
    public DbTableResponse(String tableName) {
        super(NAME);
        XmlDbTable dbTable = new XmlDbTable(tableName);
        super.getRootElement().addContent(dbTable);
    }

    public DbTableResponse(String tableName, Collection objects) {
        super(NAME);
        // Build resultSet
        Element resultSet = new Element("ResultSet");
        // Build table
        XmlDbTable dbTable = new XmlDbTable(tableName);
        //Build rows
        Iterator objectCollectionIt = objects.iterator();
        while(objectCollectionIt.hasNext()){
          XmlDbRow row = new XmlDbRow();
          DbObject o = (DbObject)objectCollectionIt.next();
          Iterator columnCollectionIt = o.getColumns().iterator();
          while(columnCollectionIt.hasNext()){
            DbColumn c = (DbColumn)columnCollectionIt.next();
            XmlDbColumn xc = new XmlDbColumn(c);
            row.addColumn(xc);
          }
          // Rows are collected before the table is attached, but DbTable is added to the root
          // first, so it comes before ResultSet in the output.
          resultSet.addContent(row);
        }
        super.getRootElement().addContent(dbTable);
        super.getRootElement().addContent(resultSet);
    }

    public DbTableResponse(Element root) {
        super(root);
        this.dbRows = buildRows();
    }

    public String getTableName() {
        // Reads the text of the TableName child of DbTable.
        return super.getRootElement().getChild("DbTable").getChildText("TableName");
    }

    public Collection getRows() {
        if (this.dbRows == null) {
            this.dbRows = buildRows();
        }
        return this.dbRows;
    }

    private Vector buildRows(){
        Vector rows = new Vector();
        Element resultSet = super.getRootElement().getChild("ResultSet");
        // Expects a ResultSet element to be present; an empty one yields an empty collection.
        Iterator it = resultSet.getChildren("DbRow").iterator();
        while(it.hasNext()){
            rows.add( new XmlDbRow( (Element)it.next()));
        }
        return rows;
    }
}
