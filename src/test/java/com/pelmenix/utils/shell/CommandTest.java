package com.pelmenix.utils.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmenix.orch.engine.Engine;
import com.pelmenix.utils.exceptions.cciException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandTest {

  @Test
  public void shellPrintsTheValueOfEachLine() {
    String in = "1+2*3\n(1+2)*3\nMAX(1,5,3)\nIF(2>1,\"yes\",\"no\")\nCONCATENATE(\"a\",\"b\")\n3<>4\n"
        + "ROUNDUP(2.1,0)\nFOO(1)\n1\nexit\n";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    InputStream oldIn = System.in;
    PrintStream oldOut = System.out, oldErr = System.err;
    System.setIn(new ByteArrayInputStream(in.getBytes()));
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try {
      Command.main(new String[] {"../../shell.xml"});
    } finally {
      System.setIn(oldIn);
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    String p = "\n\norchestra> ";
    assertTrue(out.toString().startsWith("orchestra> 7.0" + p + "9.0" + p + "5.0" + p + "yes" + p + "ab" + p + "true" + p + "3.0" + p));
    assertTrue(err.toString().contains("Problems invoking function FOO with 1 arguments"));
    assertTrue(out.toString().endsWith(p + "1.0" + p));
  }

  @Test
  public void engineFollowsTheGrammar() throws Exception {
    Engine e = new Engine();
    assertEquals(Double.valueOf(4), e.process_expression("-2^2"));
    assertEquals(Double.valueOf(1), e.process_expression("10 % 3;"));
    assertEquals(Double.valueOf(-1), e.process_expression("+1 - 4 / 2"));
    assertEquals(Boolean.TRUE, e.process_expression("\"a b\" = \"a b\""));
    assertEquals(Boolean.FALSE, e.process_expression("1.5 >= 2"));
    assertEquals(Boolean.TRUE, e.process_expression("OR(2 <= 1, 1 < 2) = TRUE"));
    assertEquals("ROUNDUP rounds up at its digits", Double.valueOf(2.13), e.process_expression("ROUNDUP(2.123,2)"));
    assertEquals(Double.valueOf(1.1), e.process_expression("ROUNDUP(1.1,2)"));
    try {
      e.process_expression("1 2");
      fail();
    } catch (cciException x) {
    }
  }
}
