/*
 * Starts the test web app's sync servlet and fills a sync_items table. It then sends
 * DbTableRequests and parses the XML replies into response objects. Each request is pointed at the
 * test server's URL by reflection before it is sent. The tests cover whole-table and filtered
 * reads, raw CLOB reads, PutData, an unknown action, and refused requests.
 */
package com.pelmenix.utils.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.dba.DbColumn;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.xmlapi.XmlDbColumn;
import com.pelmenix.utils.xmlapi.XmlDbRow;
import com.pelmenix.utils.xmlapi.XmlRequest;
import com.pelmenix.utils.xmlapi.XmlResponse;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;

import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class SyncServletTest {

  @BeforeClass
  public static void items() throws Exception {
    WebApp.url("sync");
    DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
    db.execute_update("CREATE TABLE IF NOT EXISTS sync_items (item_id INTEGER PRIMARY KEY, item_name VARCHAR(50), item_note CLOB)");
    // The table is emptied and refilled before the tests run, so the whole table holds exactly the
    // two rows below, and item 2 has a NULL note.
    db.execute_update("DELETE FROM sync_items");
    db.execute_update("INSERT INTO sync_items VALUES (1, 'bolt', '<NOTE>M8</NOTE>'), (2, 'nut', NULL)");
  }

  /** sends the request to the test server instead of the URL it names and reads the answer */
  private static byte[] send(XmlRequest request) throws Exception {
    Field url = XmlRequest.class.getDeclaredField("url");
    url.setAccessible(true);
    // The private url field is overwritten by reflection, so the request goes to the test server
    // whatever URL it named.
    url.set(request, new URL(WebApp.url("sync")));
    return new ByteRequestSender(request).send();
  }

  private static XmlResponse answer(XmlRequest request) throws Exception {
    return answer(send(request));
  }

  private static XmlResponse answer(byte[] reply) throws Exception {
    // The reply is parsed with JDOM, and the factory chooses the response type from the document,
    // which is why callers cast to DbTableResponse or read the error fields.
    return XmlResponseFactory.determineResponse(new SAXBuilder().build(new ByteArrayInputStream(reply)));
  }

  /** a class that is no DbObject */
  public static class Counter {
    /**
     * Counts constructor calls, so a test can show that a class name was refused without the class
     * being instantiated.
     */
    static int made = 0;
    public Counter() { made++; }
  }

  @Test
  public void getDataAnswersTheRowsOfTheTable() throws Exception {
    DbTableResponse all = (DbTableResponse) answer(new DbTableRequest(new SyncItem(), "GetData"));
    assertEquals("sync_items", all.getTableName());
    assertEquals(2, all.getRows().size());

    DbColumn name = new DbColumn("ITEM_NAME", "STRING", "nut", false);
    // A column that carries a value filters the rows on it.
    DbTableResponse found = (DbTableResponse) answer(new DbTableRequest(new SyncItem(), Collections.singletonList(name), "GetData"));
    assertEquals(1, found.getRows().size());
    Iterator columns = ((XmlDbRow) found.getRows().iterator().next()).getColumns().iterator();
    XmlDbColumn id = (XmlDbColumn) columns.next();
    assertEquals("ITEM_ID", id.getColumnName());
    // ITEM_ID comes first in the matching row, and its value arrives as the string "2".
    assertEquals("2", id.getValue());

    DbColumn number = new DbColumn("ITEM_ID", "INTEGER", new Integer(1), true);
    // An INTEGER filter works too, with its value given as an Integer.
    found = (DbTableResponse) answer(new DbTableRequest(new SyncItem(), Collections.singletonList(number), "GetData"));
    assertEquals(1, found.getRows().size());
  }

  @Test
  public void getDataOfAClobColumnAnswersItsText() throws Exception {
    DbColumn name = new DbColumn("ITEM_NAME", "STRING", "bolt", false);
    DbColumn note = new DbColumn("ITEM_NOTE", "CLOB", false);
    // When a CLOB column is named, the reply is not XML but that column's raw text, read as UTF-8.
    assertEquals("<NOTE>M8</NOTE>", new String(send(new DbTableRequest(new SyncItem(), Collections.singletonList(name), note, "GetData")), "UTF-8"));
  }

  @Test
  public void putDataIsAnswered() throws Exception {
    // PutData is answered with an empty body.
    assertEquals(0, send(new DbTableRequest(new SyncItem(), "PutData")).length);
  }

  @Test
  public void anUnknownActionIsAnsweredWithItsError() throws Exception {
    XmlResponse error = answer(new DbTableRequest(new SyncItem(), "DropData"));
    // The error code is the exception's class name.
    assertEquals("com.pelmenix.utils.exceptions.cciException", error.getErrorCode());
    assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("Unknown action"));
  }

  @Test
  public void aRequestNamingNoDbObjectClassOrWithADoctypeIsRefused() throws Exception {
    DbTableRequest request = new DbTableRequest(new SyncItem(), "GetData");
    // The class name in the request is replaced by one that exists but does not extend DbObject.
    request.getRootElement().getChild("DbTable").getChild("DbObjectClassName").setText(Counter.class.getName());
    XmlResponse error = answer(request);
    assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("Not a DbObject class"));
    assertEquals(0, Counter.made);

    String xml = "<!DOCTYPE DbTableRequest [<!ENTITY action \"GetData\">]><DbTableRequest><Request><RequestAction>&action;</RequestAction></Request>"
        + "<DbTable><DbObjectClassName>" + SyncItem.class.getName() + "</DbObjectClassName></DbTable></DbTableRequest>";
    // This request bypasses XmlRequest and posts the XML form-encoded as XML_REQUEST. Its inline
    // DOCTYPE declaring an entity must be refused with a message naming DOCTYPE.
    error = answer(new WebApp().request("sync", "XML_REQUEST=" + URLEncoder.encode(xml, "UTF-8")));
    assertTrue(error.getErrorMessage(), error.getErrorMessage().contains("DOCTYPE"));
  }
}
