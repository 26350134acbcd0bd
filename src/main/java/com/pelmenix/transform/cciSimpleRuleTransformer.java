package com.pelmenix.transform;

import com.pelmenix.cpl.cciRuleBase;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.components.cciSimpleRule;
import com.pelmenix.orch.components.cciSimpleRuleNode;
import com.pelmenix.utils.exceptions.cciException;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Puts a simple rule (its condition tree, patterns and actions) into the rule base
 * of the model, keyed by the rule id; a rule put again replaces the former one.
 * Entity names are kept as names: the blackboard resolves them when the rule runs.
 */
public class cciSimpleRuleTransformer {

  /**
   * @param rule the rule
   * @param cache the model
   * @param regenerate true when the rule is written out again (toXML), false when it is loaded
   */
  public static void doTransform(cciSimpleRule rule, cciCache cache, boolean regenerate) throws cciException {
    cciRuleBase.Rule r = new cciRuleBase.Rule(rule.getId(), rule.getName(), condition(rule, rule.getRootNode()));
    Iterator i = rule.getActions().values().iterator();
    while (i.hasNext()) {
      String action = (String) i.next();
      if (action != null && !action.equals("")) r.actions.add(action);
    }
    ((cciModel) cache).getRuleBase().putRule(r);
  }

  private static cciRuleBase.Condition condition(cciSimpleRule rule, cciSimpleRuleNode node) {
    String pattern = (String) rule.getPatterns().get(node.getId());
    if (pattern == null || pattern.equals("")) pattern = node.getPattern();
    cciRuleBase.Condition c = new cciRuleBase.Condition(node.getType(), node.getType().equals("PATTERN") ? pattern : null);
    ListIterator i = node.getChildren().listIterator();
    while (i.hasNext()) c.children.add(condition(rule, (cciSimpleRuleNode) i.next()));
    return c;
  }
}
