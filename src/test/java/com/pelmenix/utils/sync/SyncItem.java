package com.pelmenix.utils.sync;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.dba.DbObject;

import java.util.Vector;

/** An application's table for the sync tests: sync_items of the global environment's database */
public class SyncItem extends DbObject {

  public SyncItem() {
    // Table sync_items of the "global" environment; SyncServletTest creates it with these three
    // columns.
    super("global", "sync_items", defineColumns());
  }

  private static Vector defineColumns() {
    Vector columns = new Vector();
    // Only ITEM_ID is flagged true; it is the table's primary key.
    columns.add(new DbColumn("ITEM_ID", "INTEGER", true));
    columns.add(new DbColumn("ITEM_NAME", "STRING", false));
    columns.add(new DbColumn("ITEM_NOTE", "CLOB", false));
    return columns;
  }
}
