/*
 * Keeps the truth state of a model's rules for one instance and reacts to changed facts.
 * processFact walks the rules whose condition tree names the changed fact and evaluates each tree
 * in that fact's composite through isTrue and matches. When a rule's state flips, processFact
 * records it in the active set and the log and passes +1 or -1 to fire, which sends each of the
 * rule's actions to the fact named as its target. The active set of "ruleId|composite" keys is the
 * shared state: toInstanceXML and loadInstanceXML save and restore it, and getInactiveRules and
 * statusString report from it, while showLog reports from the log. A fact finder must be set
 * before facts are processed, because matching and firing look facts up through it.
 */
package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The working memory of one instance: on each asserted fact it evaluates the rules
 * that read the fact and fires the actions of a rule when it turns true (+1) and
 * undoes them when it turns false (-1).
 * A rule inside a composite is evaluated apart for each composite.
 */
public class cciBlackBoard implements Serializable {

    private cciRuleBase ruleBase;
    /**
     * Transient, so after deserialization setFactFinder must be called again before processFact or
     * getCompiledFunction use it.
     */
    private transient cciFactFinder finder;
    /**
     * Cached instance of the rule base's compiled function class; it is transient, so it is
     * created again on first use after deserialization.
     */
    private transient cciCompiledFunction function;
    // "ruleId|composite" of the rules that are true
    private Set active = new HashSet();
    /**
     * Lines of the form "ruleId: fired|retracted by FactName[ in composite]", appended in order
     * and not cleared by this class; showLog filters them by rule id.
     */
    private List log = new ArrayList();

    public cciBlackBoard(cciRuleBase ruleBase) {
        this.ruleBase = ruleBase;
    }

    public void setFactFinder(cciFactFinder finder) {
        this.finder = finder;
    }

    public cciCompiledFunction getCompiledFunction() throws cciException {
        try {
            Class c = ruleBase.getCompiledFunctionClass();
            if (c == null) return null;
            // A new instance is made on first use, or when the rule base now returns a different
            // class; newInstance needs a public no-argument constructor.
            if (function == null || function.getClass() != c) {
                function = (cciCompiledFunction) c.newInstance();
                function.setFactFinder(finder);
            }
            return function;
        } catch (Exception e) {
            throw new cciException("Unable to create the model function", e);
        }
    }

    /**
     * @param fact the fact that changed
     * @param doAssert false before the change (nothing to do), true after it
     */
    public void processFact(cciFact fact, boolean doAssert) throws cciException {
        // The call made before a change does nothing; only the after-change call evaluates rules.
        if (fact == null || !doAssert) return;
        String composite = fact.getComposite();
        Iterator i = ruleBase.getRules().iterator();
        while (i.hasNext()) {
            cciRuleBase.Rule rule = (cciRuleBase.Rule) i.next();
            // Only rules with a pattern that names this fact are evaluated, so a change to one
            // fact does not re-evaluate unrelated rules.
            if (!reads(rule.condition, fact.getName())) continue;
            // State is kept per composite: rule R7 changed by a fact in composite C1 gets key
            // "R7|C1", and with an empty composite the key is "R7|".
            String key = rule.id + "|" + composite;
            boolean now = isTrue(rule.condition, composite);
            // Nothing fires unless the state flips, so a rule that stays true across several
            // changes fires its actions once, and +1 and -1 activations stay paired.
            if (now == active.contains(key)) continue;
            if (now) active.add(key);
            else active.remove(key);
            log.add(rule.id + ": " + (now ? "fired" : "retracted") + " by " + fact.getName()
                + (composite.equals("") ? "" : " in " + composite));
            // Fired after the active set is updated, so -1 goes only to a rule that was active for
            // this key, either from an earlier +1 or restored by loadInstanceXML.
            fire(rule, composite, now ? 1 : -1);
        }
    }

    private boolean reads(cciRuleBase.Condition c, String name) {
        // The first ~ token of a pattern is the entity name: "Color~equals~Red" is read by the
        // fact named Color; children are searched recursively.
        if (c.pattern != null && name.equals(token(c.pattern, 0, ""))) return true;
        ListIterator i = c.children.listIterator();
        while (i.hasNext())
            if (reads((cciRuleBase.Condition) i.next(), name)) return true;
        return false;
    }

    private boolean isTrue(cciRuleBase.Condition c, String composite) throws cciException {
        // A PATTERN node with no pattern is false; every other type acts as AND unless it is OR,
        // so ROOT and AND both need every child true.
        if (c.type.equals("PATTERN")) return c.pattern != null && matches(c.pattern, composite);
        boolean or = c.type.equals("OR");
        ListIterator i = c.children.listIterator();
        while (i.hasNext()) {
            // Short-circuits: for OR the first true child returns true, and for AND the first
            // false child returns false.
            if (isTrue((cciRuleBase.Condition) i.next(), composite) == or) return or;
        }
        // Reaching here means an OR found no true child (false) or an AND found no false child
        // (true), but an AND or ROOT with no children counts as false.
        return !or && c.children.size() > 0;
    }

    /**
     * @param pattern "Name~op~value~slot", op in equals/neq/ge/le/lt/gt, slot default selection
     */
    private boolean matches(String pattern, String composite) throws cciException {
        // The fact is looked up in the composite first, then outside any composite, so a pattern
        // evaluated in a composite can read a model-level fact.
        cciFact fact = finder.getFact(composite, "name", token(pattern, 0, ""));
        if (fact == null) fact = finder.getFact("name", token(pattern, 0, ""));
        if (fact == null) return false;
        String op = token(pattern, 1, "equals");
        String value = token(pattern, 2, "");
        // A missing op means equals and a missing slot means selection: "Size~ge~10" compares the
        // selection slot of Size with 10.
        String slot = fact.getSlot(token(pattern, 3, "selection"));
        if (slot == null) slot = "";
        // equal is true when the whole slot or any ~ part of it equals value, so a selection
        // "Red~Blue" matches the value "Blue".
        boolean equal = slot.equals(value);
        // a multiple selection is a ~ separated list
        StringTokenizer st = new StringTokenizer(slot, "~");
        while (st.hasMoreTokens()) equal = st.nextToken().equals(value) || equal;
        if (op.equals("equals")) return equal;
        if (op.equals("neq")) return !equal;
        // An empty slot fails every ordering test, so an unset value is never gt, lt, ge or le
        // anything.
        if (slot.equals("")) return false;
        int cmp;
        try {
            // Compared as numbers when both sides parse as doubles, so "9" lt "10" is true;
            // otherwise in string order, where "apple" lt "pear".
            cmp = Double.compare(Double.parseDouble(slot), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            cmp = slot.compareTo(value);
        }
        if (op.equals("ge")) return cmp >= 0;
        if (op.equals("le")) return cmp <= 0;
        if (op.equals("lt")) return cmp < 0;
        if (op.equals("gt")) return cmp > 0;
        // An unknown op makes the pattern false.
        return false;
    }

    /**
     * Sends each action "Op~Target~values" to its target as {ACTION, OPTIONS};
     * Hide and Show go as Act HIDE and Act SHOW
     */
    private void fire(cciRuleBase.Rule rule, String composite, int activations) throws cciException {
        ListIterator i = rule.actions.listIterator();
        while (i.hasNext()) {
            String action = (String) i.next();
            String op = token(action, 0, "");
            String target = token(action, 1, "");
            HashMap map = new HashMap();
            map.put("ACTION", op);
            map.put("OPTIONS", token(action, 2, ""));
            // Hide and Show take no options from the action: the fact receives ACTION Act with
            // OPTIONS HIDE or SHOW.
            if (op.equals("Hide") || op.equals("Show")) {
                map.put("ACTION", "Act");
                map.put("OPTIONS", op.toUpperCase());
            }
            // The target is searched in the rule's composite first, then at model level; an action
            // whose target is not found is skipped.
            cciFact fact = finder.getFactForAction(composite, "name", target);
            if (fact == null) fact = finder.getFactForAction("name", target);
            // activations is +1 when the rule became true and -1 when it became false, so the fact
            // can undo what an earlier +1 did.
            if (fact != null) fact.processAction(map, activations);
        }
    }

    private static String token(String s, int index, String dflt) {
        StringTokenizer st = new StringTokenizer(s, "~");
        // StringTokenizer drops empty tokens, so in "A~~B" index 1 is B and index 2 gives dflt;
        // any index past the end also gives dflt.
        for (int k = 0; k < index && st.hasMoreTokens(); k++) st.nextToken();
        return st.hasMoreTokens() ? st.nextToken() : dflt;
    }

    public String toInstanceXML() {
        StringBuffer xml = new StringBuffer("<BLACKBOARD>");
        Iterator i = active.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            // Each key is split at its first '|', so a rule id must not contain '|'; the composite
            // part may be empty.
            xml.append("<RULE").append(ElementNode.attr("ID", key.substring(0, key.indexOf('|'))))
                .append(ElementNode.attr("COMPOSITE", key.substring(key.indexOf('|') + 1))).append("/>");
        }
        return xml.append("</BLACKBOARD>").toString();
    }

    public void loadInstanceXML(ElementNode node) {
        // Replaces the whole active set, the reverse of toInstanceXML; no actions are fired while
        // loading.
        active.clear();
        ListIterator i = node.getChildren().listIterator();
        while (i.hasNext()) {
            ElementNode rule = (ElementNode) i.next();
            active.add(rule.getAttribute("ID") + "|" + rule.getAttribute("COMPOSITE"));
        }
    }

    /**
     * @return the ids of the rules that are true nowhere
     */
    public List getInactiveRules() {
        List ret = new ArrayList();
        Iterator i = ruleBase.getRules().iterator();
        while (i.hasNext()) {
            String id = ((cciRuleBase.Rule) i.next()).id;
            // A rule counts as active if it is true in any composite.
            if (!activeIn(id)) ret.add(id);
        }
        return ret;
    }

    private boolean activeIn(String ruleId) {
        Iterator i = active.iterator();
        while (i.hasNext())
            if (((String) i.next()).startsWith(ruleId + "|")) return true;
        return false;
    }

    public String showLog(String ruleId) {
        StringBuffer ret = new StringBuffer();
        ListIterator i = log.listIterator();
        while (i.hasNext()) {
            String line = (String) i.next();
            // The ':' after the id keeps rule R1 from matching the lines of R10.
            if (line.startsWith(ruleId + ":")) ret.append(line).append("\n");
        }
        return ret.toString();
    }

    /**
     * @param actions false for the rule's state and patterns, true for its actions
     */
    public String statusString(String ruleId, boolean actions) {
        cciRuleBase.Rule rule = ruleBase.getRule(ruleId);
        if (rule == null) return "";
        StringBuffer ret = new StringBuffer(rule.name);
        if (actions) {
            ListIterator i = rule.actions.listIterator();
            while (i.hasNext()) ret.append("\n  ").append(((String) i.next()).replace('~', ' '));
        } else {
            // Reports true if the rule is active in any composite, not in one particular
            // composite.
            ret.append(activeIn(ruleId) ? " is true" : " is false");
            patterns(rule.condition, ret);
        }
        return ret.toString();
    }

    private void patterns(cciRuleBase.Condition c, StringBuffer ret) {
        // Patterns are listed depth first, with ~ shown as spaces.
        if (c.pattern != null) ret.append("\n  ").append(c.pattern.replace('~', ' '));
        ListIterator i = c.children.listIterator();
        while (i.hasNext()) patterns((cciRuleBase.Condition) i.next(), ret);
    }
}
