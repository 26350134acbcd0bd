/*
 * Exercises the rule engine and the compiled model functions on the model engine/model.xml. It
 * covers rules firing and being undone as question Q1 changes, and the blackboard's handling of
 * odd fact calls. It also covers a spreadsheet computed through the generated function class,
 * saved instances keeping their rule state, and compile failures reported as cciException.
 */
package com.pelmenix.cpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmenix.components.spreadsheet.cciSpreadsheet;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.auxilliary.cciLoad;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciActionButton;
import com.pelmenix.orch.components.cciSimpleQuestion;
import com.pelmenix.orch.controller.WebApp;
import com.pelmenix.utils.exceptions.cciException;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class RuleEngineTest {

  private static cciModel model;

  @BeforeClass
  public static void loadModel() throws Exception {
    model = WebApp.model("engine/model.xml");
  }

  private static cciInstance newInstance() {
    cciInstance instance = new cciInstance();
    instance.setModel(model);
    return instance;
  }

  private static cciSimpleQuestion question(cciInstance instance, String name) throws Exception {
    return (cciSimpleQuestion) instance.getEntity("name", name);
  }

  /**
   * When the rule is active, Q2 loses options x and y but never z, Q3 has a hide output, Q4 is
   * required and button B1 is inactive; when the rule is inactive, each of these is reversed.
   */
  private static void assertRuleEffects(cciInstance instance, boolean on) throws Exception {
    assertEquals(on, question(instance, "Q2").getEliminations().contains("x"));
    assertEquals(on, question(instance, "Q2").getEliminations().contains("y"));
    assertFalse(question(instance, "Q2").getEliminations().contains("z"));
    assertEquals(on, question(instance, "Q3").getHideOutput() != null);
    assertEquals(on, question(instance, "Q4").getRequired());
    assertEquals(!on, ((cciActionButton) instance.getEntity("name", "B1")).isButtonActive());
  }

  @Test
  public void ruleFiresOnAnswerAndIsUndoneWhenTheAnswerChangesBack() throws Exception {
    cciInstance instance = newInstance();
    assertRuleEffects(instance, false);
    question(instance, "Q1").process(new String[] {"a"}, instance);
    assertRuleEffects(instance, true);
    // the same answer again fires nothing twice
    question(instance, "Q1").process(new String[] {"a"}, instance);
    // Changing the answer to b undoes every effect, and the blackboard then holds exactly one
    // inactive rule.
    question(instance, "Q1").process(new String[] {"b"}, instance);
    assertRuleEffects(instance, false);
    assertEquals(1, instance.getBlackBoard().getInactiveRules().size());
  }

  @Test
  public void blackboardToleratesUnbalancedAndNullFacts() throws Exception {
    cciInstance instance = newInstance();
    cciBlackBoard bb = instance.getBlackBoard();
    // Neither a null fact nor deactivating Q1 before it was ever activated may throw.
    bb.processFact(null, true);
    bb.processFact(question(instance, "Q1"), false);
    bb.processFact(question(instance, "Q1"), true);
    assertTrue(bb.toInstanceXML().startsWith("<BLACKBOARD>"));
    // showLog is expected to give an empty string here.
    assertEquals("", bb.showLog("20"));
  }

  @Test
  public void spreadsheetComputesThroughTheCompiledModelFunction() throws Exception {
    model.toXML();
    // Debug information is kept and no extra classpath is given; cciCompiler's parent is the
    // test's class loader, through which the generated class finds cciCompiledFunction.
    byte[] bytes = model.getFunctionGenerator().getCompiledBytes(null, true);
    model.setCompiledFunctionClass(new cciCompiler(getClass().getClassLoader()).getClass(bytes));

    cciInstance instance = newInstance();
    cciSpreadsheet sheet = (cciSpreadsheet) instance.getEntity("name", "S1");
    // This sends the answer 4 with the id eE17_A1, then fetches S1 again before resolving it.
    sheet.process(new String[] {"4"}, new cciId("eE17_A1"), instance);
    sheet = (cciSpreadsheet) instance.getEntity("name", "S1");
    sheet.resolve(instance);
    assertEquals("12.4", sheet.getSlot("cell_C1", instance));
    // getStringValue with composite "" goes through slot, which looks B1 up by name in that
    // composite and then without a composite, and turns a missing fact or slot into "".
    assertEquals("a formula reads the key of a button", "", instance.getBlackBoard().getCompiledFunction().getStringValue("", "B1", "key"));
  }

  @Test
  public void savedInstanceReopensWithItsAnswersAndRuleState() throws Exception {
    cciInstance instance = newInstance();
    question(instance, "Q1").process(new String[] {"a"}, instance);
    question(instance, "Q3").process(new String[] {"note"}, instance);
    File f = File.createTempFile("instance", ".xml");
    f.deleteOnExit();
    FileWriter w = new FileWriter(f);
    w.write(instance.toXML());
    w.close();

    // The reloaded instance is expected to keep the document id and both answers.
    cciInstance reopened = cciLoad.load_instance(f.getPath(), "file");
    assertEquals(instance.getDocId(), reopened.getDocId());
    assertEquals("A", question(reopened, "Q1").getSlot("selection", reopened));
    assertEquals("note", question(reopened, "Q3").getSlot("selection", reopened));
    // The rule effects come back with the saved state and are still undone by a new answer.
    assertRuleEffects(reopened, true);
    question(reopened, "Q1").process(new String[] {"b"}, reopened);
    assertRuleEffects(reopened, false);
  }

  @Test(expected = cciException.class)
  public void compileErrorOfAFormulaIsReported() throws Exception {
    cciFunctionGenerator fg = new cciFunctionGenerator();
    // nosuch is declared nowhere in the class, so javac fails and getCompiledBytes throws.
    fg.addUserFunction("1", "public double f() { return nosuch; }");
    fg.getCompiledBytes(null, false);
  }

  @Test(expected = cciException.class)
  public void aUserFunctionDeclaringAClassOfItsOwnIsReported() throws Exception {
    cciFunctionGenerator fg = new cciFunctionGenerator();
    // The anonymous class would be written as a second class file beside cciModelFunction, which
    // the generator's file manager refuses.
    fg.addUserFunction("1", "public Object f() { return new Object() { public String toString() { return \"f\"; } }; }");
    fg.getCompiledBytes(null, false);
  }
}
