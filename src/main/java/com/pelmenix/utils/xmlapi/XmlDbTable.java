/*
 * Wraps a DbTable element whose TableName, DbObjectClassName and Column children are read as
 * trimmed text or as XmlDbColumn wrappers. Columns are parsed once and cached, but only the
 * Element constructor fills the cache right away.
 */
package com.pelmenix.utils.xmlapi;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jdom.Element;

public class XmlDbTable extends XmlElement {

  private Vector columns;

  public XmlDbTable(Element table) {
    super(table);
    columns = buildColumns();
  }

  public XmlDbTable(String tableName) {
    super("DbTable");
    super.setValue("TableName", tableName);
  }

  public XmlDbTable() {
    super("DbTable");
  }

  public String getTableName() {
    return getChildText("TableName");
  }

  public String getDbObjectClassName() {
    return getChildText("DbObjectClassName");
  }

  /**
   * addColumn does not update this cache, so columns added after the first call are left out.
   */
  public Collection getColumns() {
    if (columns == null) {
      columns = buildColumns();
    }
    return columns;
  }

  public void addColumn(XmlDbColumn column) {
    super.addContent(column);
  }

  public void setDbObjectClassName(String className) {
    super.setValue("DbObjectClassName", className);
  }

  /**
   * Each Column child is handed to an XmlDbColumn, which moves its attributes and children into a
   * new element.
   */
  private Vector buildColumns() {
    Vector columns = new Vector();
    Iterator it = getChildren("Column").iterator();
    while (it.hasNext()) {
      columns.add(new XmlDbColumn( (Element) it.next()));
    }
    return columns;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();


    return sb.toString();
  }
}
