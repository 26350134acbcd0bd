/*
 * Runs the calculator shell with System.in, System.out and System.err swapped for in-memory
 * streams, and compares the transcript it prints. Engine then evaluates single expressions to
 * check precedence, comparisons, spreadsheet-style functions and the rejection of malformed input.
 */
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
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The path points at a shell configuration whose prompt is "orchestra> "; with no arguments
    // the prompt is "PROMPT$".
    String out = shell(in, new String[] {"../../shell.xml"}, err);
    // Each answer is followed by a blank line and then the next prompt.
    String p = "\n\norchestra> ";
    // Numbers print as doubles, so 1+2*3 shows 7.0, and <> means not-equal.
    assertTrue(out.startsWith("orchestra> 7.0" + p + "9.0" + p + "5.0" + p + "yes" + p + "ab" + p + "true" + p + "3.0" + p));
    // FOO(1) reports its failure on the error stream, and the shell still evaluates the lines
    // after it.
    assertTrue(err.toString().contains("Problems invoking function FOO with 1 arguments"));
    assertTrue(out.endsWith(p + "1.0" + p));
  }

  @Test
  public void shellWithoutArgumentsRunsUpToTheEndOfItsInput() {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Without an exit line the shell stops at the end of input after printing one last prompt; the
    // final line needs no newline.
    assertEquals("PROMPT$3.0\n\nPROMPT$6.0\n\nPROMPT$", shell("1+2\n2*3", new String[0], err));
    assertEquals("", err.toString());
  }

  // runs the shell on the input, returns what it prints; err gets its error stream
  private static String shell(String in, String[] args, ByteArrayOutputStream err) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream oldIn = System.in;
    PrintStream oldOut = System.out, oldErr = System.err;
    System.setIn(new ByteArrayInputStream(in.getBytes()));
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    // The original streams are restored in finally, so a failing Command.main cannot leave the
    // JVM's standard streams pointing at these buffers.
    try {
      Command.main(args);
    } finally {
      System.setIn(oldIn);
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    return out.toString();
  }

  @Test
  public void engineFollowsTheGrammar() throws Exception {
    Engine e = new Engine();
    // -2^2 gives 4, so the sign is applied before the power.
    assertEquals(Double.valueOf(4), e.process_expression("-2^2"));
    // % is the remainder, and a trailing ";" is accepted.
    assertEquals(Double.valueOf(1), e.process_expression("10 % 3;"));
    assertEquals(Double.valueOf(-1), e.process_expression("+1 - 4 / 2"));
    assertEquals(Boolean.TRUE, e.process_expression("\"a b\" = \"a b\""));
    assertEquals(Boolean.FALSE, e.process_expression("1.5 >= 2"));
    assertEquals(Boolean.TRUE, e.process_expression("OR(2 <= 1, 1 < 2) = TRUE"));
    assertEquals("ROUNDUP rounds up at its digits", Double.valueOf(2.13), e.process_expression("ROUNDUP(2.123,2)"));
    // ROUNDUP(1.1,2) stays 1.1 because there are no digits beyond the second to round up.
    assertEquals(Double.valueOf(1.1), e.process_expression("ROUNDUP(1.1,2)"));
    try {
      // Two operands with no operator between them must throw cciException.
      e.process_expression("1 2");
      fail();
    } catch (cciException x) {
    }
  }
}
