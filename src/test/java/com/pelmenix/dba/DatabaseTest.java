/*
 * Checks the database layer against the database that WebApp.database() sets up. It covers plain
 * queries and updates through DBAccess, row objects through the DbObject subclass Part, grouped
 * reports, and saving and loading models. It also checks that connections and statements are
 * closed after failures. createTables runs once before any test and stores the shared DBAccess in
 * db. All tests use that handle and the same parts table, so rows one test writes are visible to
 * the others.
 */
package com.pelmenix.dba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.orch.dba.DbModel;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.db.Rset;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** L-4: DBAccess, DbObject and DbReportRunner on the in-memory HSQLDB of env.xml. */
public class DatabaseTest {

  /**
   * Handle for the orchestra_model_db database, set once in createTables and used by every test
   * and by sessions().
   */
  private static DBAccess db;

  /** An application's table class. */
  public static class Part extends DbObject {
    /**
     * Binds each Part to the parts table under "global", the same first argument the tests pass to
     * DbModel, DBAccess.saveModel and the report runner.
     */
    public Part() {
      super("global", "parts", columns());
    }

    /**
     * The names are upper case while the table is created with unquoted lower-case names; HSQLDB
     * folds unquoted identifiers to upper case, so they match. Only PART_ID has the third argument
     * true, in line with the table's primary key, which findByPrimaryKey looks up.
     */
    private static Vector columns() {
      Vector v = new Vector();
      v.add(new DbColumn("PART_ID", DbColumn.INTEGER, true));
      v.add(new DbColumn("PART_NAME", DbColumn.STRING, false));
      v.add(new DbColumn("KIND", DbColumn.STRING, false));
      v.add(new DbColumn("PRICE", DbColumn.DOUBLE, false));
      return v;
    }

    /**
     * Builds a Part that is not yet stored, with all four columns set; the int and double are
     * boxed because set takes objects. Callers then call sync() to write it.
     */
    static Part of(int id, String name, String kind, double price) throws DbException {
      Part p = new Part();
      p.set("PART_ID", new Integer(id));
      p.set("PART_NAME", name);
      p.set("KIND", kind);
      p.set("PRICE", new Double(price));
      return p;
    }
  }

  @BeforeClass
  public static void createTables() throws Exception {
    WebApp.database();
    db = cciOrchestra.global_env().db("orchestra_model_db");
    // "if exists" keeps the drop from failing on a fresh database, and dropping first lets create
    // succeed when the table already exists.
    db.execute_update("drop table parts if exists");
    db.execute_update("create table parts (part_id integer primary key, part_name varchar(40), kind varchar(10), price double)");
  }

  /**
   * Joins the PART_NAME of each row with single spaces in iteration order, so assertions also
   * check row order. For example, rows bolt then axle give "bolt axle", and an empty collection
   * gives "".
   */
  private static String names(Collection parts) throws DbException {
    StringBuffer sb = new StringBuffer();
    for (Iterator i = parts.iterator(); i.hasNext();) sb.append(((DbObject) i.next()).get("PART_NAME")).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void dbAccessQueriesUpdatesAndMasksRows() throws Exception {
    db.execute_update("create table colours (code varchar(5), label varchar(20))");
    HashMap params = new HashMap();
    // Parameters are keyed by their 1-based placeholder position written as a string, so "1" binds
    // the first ? and "2" the second.
    params.put("1", "r");
    params.put("2", "Red");
    assertEquals(1, db.execute_update("insert into colours values (?,?)", params));
    db.execute_update("insert into colours values ('g','Green')");
    Rset rs = db.execute_query("select label from colours where code='g'");
    rs.next();
    assertEquals("Green", rs.getString(1));
    // The template is written once per row, with [1] and [2] replaced by that row's first and
    // second column. Ordered by label descending, Red comes before Green, giving
    // "<r>Red;<g>Green;".
    assertEquals("<r>Red;<g>Green;", db.masked_query("select code,label from colours order by label desc", "<[1]>[2];"));
  }

  @Test
  public void dbObjectFindsInsertsUpdatesAndDeletes() throws Exception {
    // Three rows: bolt at 0.5 and axle at 12 of kind metal, and cork at 1 of kind wood.
    Part.of(1, "bolt", "metal", 0.5).sync();
    Part.of(2, "axle", "metal", 12).sync();
    Part.of(3, "cork", "wood", 1).sync();

    // Only the key is set; findByPrimaryKey returns a loaded object, so its result is assigned
    // back to found.
    Part found = new Part();
    found.set("PART_ID", new Integer(2));
    found = (Part) found.findByPrimaryKey();
    assertEquals("axle", found.get("PART_NAME"));
    found.set("PRICE", new Double(15));
    // sync on a row that already exists updates it, so axle now costs 15.
    found.sync();

    Part metal = new Part();
    metal.set("KIND", "metal");
    // findBy matches on the listed columns, using this object's values, and sorts by the second
    // argument: by name this gives axle then bolt.
    assertEquals("axle bolt", names(metal.findBy(Arrays.asList(new String[] {"KIND"}), "PART_NAME")));
    // Sorted by price, bolt (0.5) comes before axle (15), so the next statement deletes bolt.
    assertEquals("bolt axle", names(metal.findBy(Arrays.asList(new String[] {"KIND"}), "PRICE")));

    ((DbObject) metal.findBy(Arrays.asList(new String[] {"KIND"}), "PRICE").iterator().next()).delete();
    assertEquals("axle cork", names(new Part().findAll()));
    // Bolt's key 1 was just deleted, so the lookup returns null instead of a row.
    assertNull(Part.of(1, "", "", 0).findByPrimaryKey());

    // Each row becomes a list of strings for the columns KIND and N, where N is the count alias.
    // After the delete, metal has only axle and wood has only cork.
    Collection rows = DbReportRunner.runMultipleStringColumnsReport(
        "select kind, count(*) as n from parts group by kind order by kind", new Part(), Arrays.asList(new String[] {"KIND", "N"}), "global");
    assertEquals("[[metal, 1], [wood, 1]]", rows.toString());
  }

  /**
   * The table no_such_models does not exist; the lookup is expected to surface that as a
   * DbException.
   */
  @Test(expected = DbException.class)
  public void modelLookupReportsADatabaseError() throws Exception {
    new DbModel("global", "no_such_models").findByPrimaryKey("77");
  }

  @Test
  public void nullValuesAreReadAndSearchedAsNullAndAKeylessObjectDeletesByItsConditions() throws Exception {
    Part nut = new Part();
    nut.set("PART_ID", new Integer(4));
    nut.set("PART_NAME", "nut");
    // KIND and PRICE are never set, so the row is stored with nulls there.
    nut.sync();
    // KIND is unset on the search object, and the test expects findBy to match rows whose kind is
    // null, which yields nut.
    Part found = (Part) new Part().findBy(Arrays.asList(new String[] {"KIND"})).iterator().next();
    assertEquals("nut", found.get("PART_NAME"));
    assertNull(found.get("PRICE"));

    // This DbColumn carries the value "nut" and false for the key flag, so the object below has no
    // primary key column.
    Vector byName = new Vector(Arrays.asList(new DbColumn[] {new DbColumn("PART_NAME", DbColumn.STRING, "nut", false)}));
    // The empty braces make an anonymous subclass, giving a bare DbObject over parts with just
    // this one column.
    DbObject keyless = new DbObject("global", "parts", byName) {};
    // The condition columns are set to the name column, so delete removes rows by PART_NAME =
    // 'nut' rather than by a key.
    keyless.setConditionColumns(byName);
    keyless.delete();
    // found still holds PART_ID 4, and after the delete by name no row has that key.
    assertNull(found.findByPrimaryKey());
  }

  @Test
  public void largeObjectsAreReadIntoTheModelAndTextKeepsItsCharacters() throws Exception {
    HashMap params = new HashMap();
    params.put("id", "78");
    params.put("xml", "<ORCHMODEL ID=\"78\"/>");
    params.put("class", new byte[] {4, 5});
    // After the params map, the arguments are model name, version and the author; the later test
    // reads these back as model_name, model_version and model_author.
    DBAccess.saveModel("global", params, "m78", "1", "admin");
    DbModel model = new DbModel("global", "orchestra_models").findByPrimaryKey(78);
    // The XML text column is read only after readBlobsAndClobs, which is why it comes before the
    // getColumn check.
    model.readBlobsAndClobs();
    assertEquals("<ORCHMODEL ID=\"78\"/>", model.getColumn(DbModel.XML).getValue());
    // findByWithClobAndBlob searches by the ID column and returns objects whose large columns
    // (here the class bytes) are already filled.
    model = (DbModel) model.findByWithClobAndBlob(DbModel.ID).iterator().next();
    assertArrayEquals(new byte[] {4, 5}, (byte[]) model.getColumn(DbModel.CLASS).getValue());

    PreparedStatement ps = db.get_connection().prepareStatement("update orchestra_models set model_xml=? where model_id=78");
    // Binds the text to placeholder 1 as a CLOB. The u-umlaut and sharp s check that characters
    // beyond ASCII come back unchanged.
    new DbColumn(DbColumn.CLOB, "Gr\u00fc\u00dfe").setPreparedStatement(ps, 1, false, true);
    ps.executeUpdate();
    // Passing null for the result set closes just the statement and its connection.
    db.close(null, ps, ps.getConnection());
    // The model was loaded before this raw update, yet the test expects get to return the newly
    // written text.
    assertEquals("Gr\u00fc\u00dfe", model.get(DbModel.XML));
  }

  @Test
  public void modelIsSavedAndLoadedAgain() throws Exception {
    HashMap params = new HashMap();
    params.put("id", "77");
    params.put("xml", "<ORCHMODEL ID=\"77\"/>");
    params.put("class", new byte[] {1, 2, 3});
    DBAccess.saveModel("global", params, "m77", "1", "admin");
    // loadModel returns the XML text at index 0 and the class bytes at index 1.
    List saved = DBAccess.loadModel("global", "77");
    assertEquals("<ORCHMODEL ID=\"77\"/>", saved.get(0));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) saved.get(1));

    params.put("xml", "<ORCHMODEL ID=\"77\" VERSION=\"2\"/>");
    // Saving again with the same id replaces the row; the test expects model_author to stay
    // "admin" while model_last_modified_by becomes "editor".
    DBAccess.saveModel("global", params, "m77", "2", "editor");
    assertEquals("<ORCHMODEL ID=\"77\" VERSION=\"2\"/>", DBAccess.loadModel("global", "77").get(0));
    Rset rs = db.execute_query("select model_name, model_version, model_author, model_last_modified_by from orchestra_models");
    rs.next();
    assertEquals("m77 2 admin editor", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
  }

  /**
   * Counts HSQLDB's open sessions and returns the count as text; a count that stays the same shows
   * that no connection was left open.
   */
  private static String sessions() throws DbException {
    Rset rs = db.execute_query("select count(*) from information_schema.system_sessions");
    rs.next();
    return rs.getString(1);
  }

  @Test
  public void failingQueriesAndUpdatesCloseTheirConnectionAndStatements() throws Exception {
    HashMap params = new HashMap();
    params.put("2", "metal");
    String open = sessions();
    try { db.execute_query("select * from no_such_table"); fail(); } catch (DbException e) {}
    // The map binds only position 2 while the statement has a single placeholder, so the update
    // fails after its statement has been prepared.
    try { db.execute_update("update parts set kind = ? where part_id = 0", params); fail(); } catch (DbException e) {}
    // Same session count as before: both failed calls released their connections.
    assertEquals(open, sessions());

    // inside a transaction the connection stays open, its statements are closed
    final Connection con = db.get_connection();
    // Collects every Statement the proxy hands out, so the test can check afterwards that each one
    // was closed.
    final List statements = new ArrayList();
    // startTransaction comes before setConnection, so this DBAccess works inside a transaction on
    // the given connection.
    DBAccess tx = new DBAccess();
    tx.set_dbId("HSQL");
    tx.startTransaction();
    // The dynamic proxy forwards each call to the real connection and records any Statement it
    // returns.
    tx.setConnection((Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (proxy, m, args) -> {
      Object r = m.invoke(con, args);
      if (r instanceof Statement) statements.add(r);
      return r;
    }));
    tx.execute_query("select count(*) from parts");
    try { tx.execute_update("update parts set kind = ? where part_id = 0", params); fail(); } catch (DbException e) {}
    // One successful query plus one failed update create exactly two statements.
    assertEquals(2, statements.size());
    assertTrue(((Statement) statements.get(0)).isClosed() && ((Statement) statements.get(1)).isClosed());
    // Inside the transaction, the failure leaves the connection open, so the test closes it
    // itself.
    assertFalse(con.isClosed());
    con.close();
  }
}
