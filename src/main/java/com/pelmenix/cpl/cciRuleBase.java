package com.pelmenix.cpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rules of one model, keyed by rule id, and the model's compiled function class
 */
public class cciRuleBase implements Serializable {

    /**
     * A node of a rule condition: ROOT, AND, OR or PATTERN ("Name~op~value~slot")
     */
    public static class Condition implements Serializable {
        public String type;
        public String pattern;
        public List children = new ArrayList();

        public Condition(String type, String pattern) {
            this.type = type;
            this.pattern = pattern;
        }
    }

    /**
     * A rule: its condition tree and its actions ("Op~TargetName~values")
     */
    public static class Rule implements Serializable {
        public String id;
        public String name;
        public Condition condition;
        public List actions = new ArrayList();

        public Rule(String id, String name, Condition condition) {
            this.id = id;
            this.name = name;
            this.condition = condition;
        }
    }

    private HashMap rules = new HashMap();
    private transient Class compiledFunctionClass = null;

    /**
     * @param name name of the rule base (none for a model's own)
     * @param functionGenerator the sources of the model's functions; their class is set once compiled
     */
    public cciRuleBase(String name, cciFunctionGenerator functionGenerator) {
    }

    public void putRule(Rule rule) {
        rules.put(rule.id, rule);
    }

    public Rule getRule(String id) {
        return (Rule) rules.get(id);
    }

    public List getRules() {
        return new ArrayList(rules.values());
    }

    public void setCompiledFunctionClass(Class c) {
        compiledFunctionClass = c;
    }

    public Class getCompiledFunctionClass() {
        return compiledFunctionClass;
    }
}
