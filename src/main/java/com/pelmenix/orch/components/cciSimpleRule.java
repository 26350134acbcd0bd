/*
 * Holds a rule as a tree of cciSimpleRuleNode objects plus two maps of pattern and action strings
 * keyed by ID, read from and written to a SIMPLERULE element. load builds the tree from the
 * CONDITION section through recursive addNode calls and registers every node in an id-keyed map so
 * getNode can find it. It then hands the rule to cciSimpleRuleTransformer. toXML runs the
 * transformer with its flag set to true before serialising the root node and both string maps.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.transform.cciSimpleRuleTransformer;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * The cciSimpleRule class holds reference to root node (cciSimpleRuleNode) of the
 * rule's node tree.
 */
public class cciSimpleRule extends cciEntity {

  private HashMap patterns = new HashMap();
  private HashMap actions = new HashMap();
  /**
   * Maps node id to node; a later node with the same id replaces the earlier entry.
   */
  private HashMap nodes = new HashMap();
  private cciSimpleRuleNode rootNode;

  public HashMap getNodes() {
    return nodes;
  }

  public HashMap getPatterns() {
    return patterns;
  }

  public HashMap getActions() {
    return actions;
  }

  /**
   * Creates a default ROOT node on first use and registers it under its id on every call; putting
   * the same node again leaves the map unchanged.
   */
  public cciSimpleRuleNode getRootNode() throws cciException {
    if (rootNode == null) {
      rootNode = new cciSimpleRuleNode("ROOT", null);
    }
    addNode(rootNode);
    return rootNode;
  }

  /**
   * Converts one XML element into a node under parent, or under the root when parent is null,
   * creating the root first if needed. Children are converted depth first in document order, but
   * PATTERN elements are leaves whose children are ignored. Any failure is rethrown as
   * cciException with the cause attached.
   */
  public cciSimpleRuleNode addNode(ElementNode n, cciSimpleRuleNode parent) throws cciException {
    try {
      if (rootNode == null) {
        rootNode = new cciSimpleRuleNode("ROOT", null);
        addNode(rootNode);
      }
      String type = n.getType();
      cciSimpleRuleNode ruleNode = null;
      if (parent == null) {
          ruleNode = new cciSimpleRuleNode(type, rootNode,n.getAttribute("ID"));
      } else {
          ruleNode = new cciSimpleRuleNode(type, parent,n.getAttribute("ID"));
      }
      ruleNode.setRule(this);
      // The node's pattern comes from the element's TextContents attribute, and its names come
      // from the TNAMES attribute.
      ruleNode.parsePattern(n.getAttribute("TextContents"));
      ruleNode.addTNames(n.getAttribute("TNAMES"));
      addNode(ruleNode);
      if (!type.equals("PATTERN")) {
        ListIterator i = n.getChildren().listIterator();
        while (i.hasNext()) {
          ElementNode child = (ElementNode) i.next();
          addNode(child, ruleNode);
        }
      }
      return ruleNode;
    }
    catch (Exception e) {
      throw new cciException("Error in cciRule: creating node ", e);
    }
  }

  /**
   * Reads only CONDITION, PATTERNS and ACTIONSTRINGS children. Inside CONDITION, a ROOT element
   * replaces rootNode with one carrying its ID, and its own children are not read. OR, AND and
   * PATTERN elements are attached under the current root, so element order matters: an OR before
   * any ROOT gets a default root from addNode, and a later ROOT becomes the new rootNode.
   */
  public void load(ElementNode n, cciEntityGroup parent, cciCache cache) throws cciException {
    try {
      super.load(n, parent, cache);
      ListIterator i = n.getChildren().listIterator();
      while (i.hasNext()) {
        ElementNode e = (ElementNode) i.next();
        if (e.getType().equals("CONDITION")) {
          ListIterator j = e.getChildren().listIterator();
          while (j.hasNext()) {
            ElementNode child = (ElementNode) j.next();

            if (child.getType().equals("ROOT")) {
              rootNode = new cciSimpleRuleNode("ROOT", null,child.getAttribute("ID"));
              addNode(rootNode);
            }
            if (child.getType().equals("OR")) {
              addNode(child, rootNode);
            }
            if (child.getType().equals("AND")) {
               addNode(child, rootNode);
            }
            if (child.getType().equals("PATTERN")) {
              addNode(child, rootNode);

            }

          }
        }
        if (e.getType().equals("PATTERNS")) {
          ListIterator j = e.getChildren().listIterator();
          while (j.hasNext()) {
            ElementNode child = (ElementNode) j.next();
            // Each pattern ID maps to its text; if an ID repeats, the last text wins.
            patterns.put(child.getAttribute("ID"), child.getAttribute("TextContents"));
          }
        }
        if (e.getType().equals("ACTIONSTRINGS")) {
          ListIterator j = e.getChildren().listIterator();
          while (j.hasNext()) {
            ElementNode child = (ElementNode) j.next();
            actions.put(child.getAttribute("ID"), child.getAttribute("TextContents"));
          }
        }
      }
      // The transformer runs with false after loading; toXML calls it with true before writing.
      cciSimpleRuleTransformer.doTransform(this, cache,false);
    }
    catch (Exception e) {
      throw new cciException("Error in cr: parsing XML ", e);
    }
  }

  public String toXML(cciCache cache) throws cciException {
    try {
      cciSimpleRuleTransformer.doTransform(this, cache,true);
      String ret = "";
      String s = "";
      ret += "<SIMPLERULE ";
      ret += ElementNode.attr("ID", getId());
      ret += ElementNode.attr("NAME", getName());
      ret += ElementNode.attr("TYPE", getType());
      ret += ElementNode.attr("DESCRIPTION", getDescription());

      ret += ">\n";
      ret += "<CONDITION>\n";
      ret += getRootNode().toXML();
      ret += "</CONDITION>\n";
      ret += "<PATTERNS>\n";
      // HashMap iteration gives no fixed order, so PATTERN and ACTION elements may come out in any
      // order.
      Iterator i = patterns.keySet().iterator();
      while (i.hasNext()) {
        s = (String) i.next();
        ret += "<PATTERN " + ElementNode.attr("ID", s) + ">"
            + ElementNode.normalize( (String) patterns.get(s), true) + "</PATTERN>";
      }
      ret += "</PATTERNS>\n";
      ret += "<ACTIONSTRINGS>\n";
      Iterator actionIterator = actions.keySet().iterator();
      while (actionIterator.hasNext()) {
        s = (String) actionIterator.next();
        ret += "<ACTION " + ElementNode.attr("ID", s) + ">"
            + ElementNode.normalize( (String) actions.get(s), true) + "</ACTION>";
      }
      ret += "</ACTIONSTRINGS>\n";
      ret += "</SIMPLERULE>\n";
      return ret;
    }
    catch (Exception e) {
      throw new cciException("Unable to generate XML for " + this.getName() + ":" +
                             this.getType(), e);
    }
  }

  public void addNode(cciSimpleRuleNode n) {
    nodes.put(n.getId(), n);
  }

  public cciSimpleRuleNode getNode(String id) {
    return (cciSimpleRuleNode) nodes.get(id);
  }

}
