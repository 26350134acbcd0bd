/*
 * Checks two expression tools. The JEP-based evaluator returns a Double for a valid expression and
 * the string "Error in function" for a malformed one. The parser turns infix text into an action
 * list in evaluation order.
 */
package com.pelmenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmenix.utils.jep.ExpressionEvaluator;
import com.pelmenix.utils.parser.Parser;

import org.junit.Test;

/** L-2 and L-3: the JEP evaluator and the algebraic parser. */
public class ExpressionsTest {

  @Test
  public void jepGivesTheValueOfAnExpressionOrAnError() {
    assertEquals(new Double(18), ExpressionEvaluator.parseExpression("2+3*4+sqrt(16)"));
    assertEquals("Error in function", ExpressionEvaluator.parseExpression("2+"));
  }

  @Test
  public void parserGivesTheActionListInEvaluationOrder() {
    Parser parser = new Parser();
    assertTrue(parser.parse("(1+2)*sin(0)^2"));
    // Each operator and function comes after its operands, so the parenthesised + comes before
    // sin, and ^ comes before *.
    assertEquals("[a 1, a 2, +, a 0, f sin, a 2, ^, *]", parser.get_actions().toString());
    assertEquals(0, parser.get_errors().size());
  }
}
