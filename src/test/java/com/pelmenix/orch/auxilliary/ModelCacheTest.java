/*
 * Tests cciOrchestra's model cache and its pool of DEMO shells. saveModel runs once and stores
 * model 9100, named "shades", with a drop-down question whose options come from the shades table.
 * Tests look models up by id and by name, make them expire with the modelMaxAge property, reload,
 * clear and redeploy them, and add them from several threads. The cache and the global properties
 * are shared, so each test removes the properties it sets in a finally block.
 */
package com.pelmenix.orch.auxilliary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** L-7: models saved in orchestra_models load once into cciOrchestra and age out; DEMO shells are pooled. */
public class ModelCacheTest {

  /**
   * Handle for orchestra_model_db, used to create and change the shades table.
   */
  private static DBAccess db;

  @BeforeClass
  public static void saveModel() throws Exception {
    WebApp.database();
    db = cciOrchestra.global_env().db("orchestra_model_db");
    // Recreates shades with the single row r/Red, so the Shade question starts with one option.
    db.execute_update("drop table shades if exists");
    db.execute_update("create table shades (code varchar(5), label varchar(20))");
    db.execute_update("insert into shades values ('r','Red')");
    save("");
  }

  /**
   * Saves model 9100 again under the same name and version. extraQuestion is XML added inside the
   * Main group after Shade: the empty string gives the base model, and a SIMPLEQUESTION element
   * adds a question.
   */
  private static void save(String extraQuestion) throws Exception {
    HashMap params = new HashMap();
    params.put("id", "9100");
    params.put("class", new byte[0]);
    params.put("xml", "<ORCHMODEL ID=\"9100\" NAME=\"shades\" VERSION=\"1\"><GROUP ID=\"1\" NAME=\"Main\">"
        + "<SIMPLEQUESTION ID=\"11\" NAME=\"Shade\" TYPE=\"SingleSelect\" DEFAULT_TYPE=\"DropDown\" DDPOPULATION=\"2\" "
        + "DATASOURCE=\"orchestra_model_db\" DATASQL=\"select code,label from shades\"/>" + extraQuestion + "</GROUP></ORCHMODEL>");
    DBAccess.saveModel("global", params, "shades", "1", "admin");
  }

  /**
   * Looks up the cached model 9100 in the "global" environment.
   */
  private static cciModel byId() throws Exception {
    return cciOrchestra.getModelById("global", "9100");
  }

  @Test
  public void modelsLoadOnceAndAgeOutAfterModelMaxAge() throws Exception {
    // Two lookups return the same instance, so the model is loaded once and then served from the
    // cache.
    assertSame(byId(), byId());
    cciModel byName = cciOrchestra.getModelByName("global", "shades");
    assertSame(byName, cciOrchestra.getModelByName("global", "shades"));
    // Lookups by name and by id share one cached instance.
    assertSame(byName, byId());

    HashMap properties = cciOrchestra.global_env().get_properties();
    // With modelMaxAge at 50 and a 100 ms sleep, the test expects the next addModel to drop the
    // old entries. Later lookups then load fresh instances.
    properties.put("modelMaxAge", "50");
    try {
      Thread.sleep(100);
      cciOrchestra.addModel(new cciModel());
    } finally {
      // Removed even on failure, so the other tests keep the default ageing.
      properties.remove("modelMaxAge");
    }
    assertNotSame(byName, byId());
    assertNotSame(byName, cciOrchestra.getModelByName("global", "shades"));
  }

  @Test
  public void reloadAndClearLoadTheSavedModelAgain() throws Exception {
    cciModel before = byId();
    // Also puts the model into the by-name cache, so the reload below must replace both entries.
    cciOrchestra.getModelByName("global", "shades");
    save("<SIMPLEQUESTION ID=\"12\" NAME=\"Tint\" TYPE=\"FreeForm\"/>");
    // Saving to the database alone does not replace the cached instance.
    assertSame(before, byId());
    // reloadModel reads the saved row again, so both the id and the name lookups now see the added
    // Tint question.
    cciOrchestra.reloadModel("global", "9100");
    assertNotNull(byId().getEntity("name", "Tint"));
    assertNotNull(cciOrchestra.getModelByName("global", "shades").getEntity("name", "Tint"));
    before = byId();
    // clearModels empties the cache, so the next lookup builds a new instance.
    cciOrchestra.clearModels();
    assertNotSame(before, byId());
  }

  /**
   * Model 9101 contains a NOTE element; the test expects the lookup to throw cciException rather
   * than return a model that only partly loaded.
   */
  @Test(expected = cciException.class)
  public void aSavedModelWithANodeThatFailsToLoadIsNotReturned() throws Exception {
    HashMap params = new HashMap();
    params.put("id", "9101");
    params.put("class", new byte[0]);
    params.put("xml", "<ORCHMODEL ID=\"9101\" NAME=\"notes\" VERSION=\"1\"><NOTE ID=\"21\" NAME=\"Hint\"/><GROUP ID=\"2\" NAME=\"Main\"/></ORCHMODEL>");
    DBAccess.saveModel("global", params, "notes", "1", "admin");
    cciOrchestra.getModelById("global", "9101");
  }

  @Test
  public void redeployRefreshesDatabaseOptionsOfLoadedModels() throws Exception {
    cciModel model = byId();
    // Option b is not yet in the shades table, so Shade has no description for it.
    assertNull(((cciSimpleQuestion) model.getEntity("name", "Shade")).get_option_description("b"));
    db.execute_update("insert into shades values ('b','Blue')");
    // The test expects redeployModels to refresh the options of the same cached instance, since
    // model is not looked up again.
    cciOrchestra.redeployModels();
    assertEquals("Blue", ((cciSimpleQuestion) model.getEntity("name", "Shade")).get_option_description("b"));
  }

  @Test
  public void modelsAreAddedAndLookedUpFromManyThreadsAtOnce() throws Exception {
    // Failures inside worker threads would not fail the test, so they are collected here and
    // checked at the end.
    final List errors = Collections.synchronizedList(new ArrayList());
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++) {
      // Each thread uses its own id range, 1000 apart, and stays within it with 500 ids. For
      // example, thread 1 uses 9201000 to 9201499, so no two threads share an id.
      final int base = 9200000 + t * 1000;
      threads[t] = new Thread() {
        public void run() {
          try {
            for (int i = 0; i < 500; i++) {
              cciModel model = new cciModel();
              model.setModelId("" + (base + i));
              cciOrchestra.addModel(model);
              // Each thread must at once get back the very model it added, even while the other
              // threads add theirs.
              assertSame(model, cciOrchestra.getModelById("" + (base + i)));
            }
          } catch (Throwable e) {
            errors.add(e);
          }
        }
      };
      threads[t].start();
    }
    // Waits up to 60000 ms for each thread.
    for (int t = 0; t < threads.length; t++) threads[t].join(60000);
    // An empty synchronized list prints as "[]".
    assertEquals("[]", errors.toString());
  }

  @Test
  public void demoShellsArePooledAndStaleOnesReleased() throws Exception {
    HashMap properties = cciOrchestra.global_env().get_properties();
    // DEMO login with at most two pooled shells.
    properties.put("logintype", "DEMO");
    properties.put("maxshells", "2");
    try {
      cciHttpShell recent = new cciHttpShell();
      cciHttpShell stale = new cciHttpShell();
      // While the pool has room, a new shell is returned as itself.
      assertSame(recent, cciOrchestra.get_shell(recent));
      assertSame(stale, cciOrchestra.get_shell(stale));
      // Each shell gets a cached instance, so the test can see later whether it was released.
      recent.setCache(new cciInstance());
      stale.setCache(new cciInstance());
      recent.set_last_used();
      // The pause lets time pass after recent's set_last_used.
      Thread.sleep(5);

      // With the pool full, the test expects a third request to get back recent, the shell used
      // last, and the caches of both pooled shells to be cleared.
      assertSame(recent, cciOrchestra.get_shell(new cciHttpShell()));
      assertNull(recent.getCache());
      assertNull(stale.getCache());
    } finally {
      // Restores the default login type and pool size for the other tests.
      properties.remove("logintype");
      properties.remove("maxshells");
    }
  }
}
