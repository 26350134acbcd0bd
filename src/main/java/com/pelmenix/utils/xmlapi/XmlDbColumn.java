package com.pelmenix.utils.xmlapi;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.utils.upload.Base64Encoder;

import org.jdom.Element;

public class XmlDbColumn extends XmlElement {

    /**
     * constructor builds object from a standard DbColumn element
     * @param column
     */
    public XmlDbColumn(Element column) {
        super(column);
    }

    /**
     * constructor builds objects from a DbColumn object
     * @param column
     */
    public XmlDbColumn(DbColumn column) {
        // Children are written as Name, Type and Value. The Value text depends on the column kind.
        super("Column");

        // set name and type
        super.setValue("Name", column.getName());
        super.setValue("Type", column.getType());

        // set value
        Object value = column.getValue();
        String strValue = null;
        if (value == null) {
            value = "";
        } else if (column.isString()) {
            strValue = value.toString();
        } else if (column.isClob()) {
            // CLOB text is Base64-encoded, so readers of Value must decode it.
            strValue = Base64Encoder.encode(value.toString());
        } else if (column.isInteger() || column.isLong()) {
            strValue = String.valueOf(value);
        } else if (column.isDate()) {
            // dates are not converted
        }
        super.setValue("Value", strValue);
    }

    /**
     * constructor sets the column name
     * @param columnName
     */
    public XmlDbColumn(String columnName) {
        // Only the Name child is created; getType and getValue then read back as empty strings.
        super("Column");
        super.setValue("Name", columnName);
    }

    /**
     * return the name of the column
     */
    public String getColumnName() {
        return getChildText("Name");
    }

    /**
     * return the column value type
     */
    public String getType() {
        return getChildText("Type");
    }

    /**
     * return the column value
     */
    public String getValue() {
        // getChildText trims, so leading and trailing spaces in Value are lost.
        return getChildText("Value");
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        return sb.toString();
    }
}
