package com.pelmenix.utils.xmlapi;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

public class XmlDbRow extends XmlElement {

    private Vector columns = null;

    /**
     * constructor for XmlDbRows built from an element with DbColumns
     * @param row
     */
    public XmlDbRow(Element row) {
        super(row);
        columns = buildColumns();
    }

    /**
     * constructor for an empty XmlDbRow (no columns)
     */
    public XmlDbRow() {
        super("DbRow");
    }

    /**
     * The list is built once and then cached. Columns added later through addColumn do not appear
     * in it.
     */
    public Collection getColumns() {
        if (columns == null) {
            columns = buildColumns();
        }
        return columns;
    }

    /**
     * method to add one column to the row
     * @param column
     */
    public void addColumn(XmlDbColumn column) {
        super.addContent(column);
    }

    private Vector buildColumns() {
        Vector columns = new Vector();
        // Only direct children named Column are wrapped. Each wrap moves that child's attributes
        // and element children into the new XmlDbColumn.
        Iterator it = getChildren("Column").iterator();
        while (it.hasNext()) {
            columns.add(new XmlDbColumn((Element) it.next()));
        }
        return columns;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();


        return sb.toString();
    }
}
