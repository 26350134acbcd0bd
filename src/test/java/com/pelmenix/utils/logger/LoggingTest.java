/*
 * Captures what OrchestraLogger sends to the ORCHESTRA logger through a temporary appender. It
 * also checks the memory log table by reading it back over the orchestra_model_db connection after
 * two calls with the same hash.
 */
package com.pelmenix.utils.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.db.Rset;

import java.io.StringWriter;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/** L-5: log4j configured from cci_logging.xml; the memory log table. */
public class LoggingTest {

  @Test
  public void orchestraLoggerWritesThroughTheConfigurationOfCciLoggingXml() {
    Logger orchestra = cciLogger.getInstance("ORCHESTRA");
    assertTrue(Logger.getRootLogger().getAppender("CONSOLE") instanceof ConsoleAppender);
    StringWriter out = new StringWriter();
    WriterAppender capture = new WriterAppender(new PatternLayout("%p %c %m|"), out);
    // The capturing appender is attached directly to ORCHESTRA and removed in finally, so later
    // tests do not write into it.
    orchestra.addAppender(capture);
    try {
      OrchestraLogger.info("model saved");
      OrchestraLogger.debug("below the configured level");
      OrchestraLogger.logError("model not found");
    } finally {
      orchestra.removeAppender(capture);
    }
    // Only INFO and ERROR reach the capture, in call order, because the effective level of
    // ORCHESTRA is above DEBUG.
    assertEquals("INFO ORCHESTRA model saved|ERROR ORCHESTRA model not found|", out.toString());
  }

  @Test
  public void memoryLogInsertsARowAndAddsUpLaterCounts() throws Exception {
    WebApp.database();
    DBAccess db = cciOrchestra.global_env().db("orchestra_model_db");
    com.pelmenix.orch.auxilliary.cciLogger.log_memory(new Integer(42), "cciSimpleQuestion", 1, "created");
    com.pelmenix.orch.auxilliary.cciLogger.log_memory(new Integer(42), "cciSimpleQuestion", 2, "changed");
    Rset rs = db.execute_query("select sessionid, entity, ans, message from memorylog where hash=42");
    rs.next();
    // Logging hash 42 twice leaves one row. Its ans adds up to 1 + 2 = 3, its message is the later
    // one, and its sessionid is the orchestra id.
    assertEquals(cciOrchestra.id() + " cciSimpleQuestion 3 changed",
        rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
    assertFalse(rs.next());
  }
}
