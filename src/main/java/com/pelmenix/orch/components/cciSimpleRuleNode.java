/*
 * Builds and edits a tree of typed rule nodes that belong to one rule. Each node links to its
 * parent, keeps an ordered child list and can carry a pattern text and a comma-separated name
 * list. The constructors attach a new node to its parent and copy the parent's rule reference, so
 * nodes created under an existing node share that rule. toXML writes a subtree depth-first, moveTo
 * re-parents a node after an ancestor check by id, and delete removes a subtree from its parent
 * and from the rule's node collection.
 */
package com.pelmenix.orch.components;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class cciSimpleRuleNode implements Serializable {
  
  private cciSimpleRuleNode parent = null;
  
  private String type = "";
  
  private String stringTNames;
  
  private String stringPattern;
  
  /**
   * Stays null until addTNames finds at least one token.
   */
  private List tNames = null;
  
  private String id = "";
  
  private List children = new ArrayList();
  
  /**
   * Copied from the parent at construction, so nodes created under one parent refer to the same
   * rule unless setRule is called.
   */
  private cciSimpleRule rule;
  
  public cciSimpleRule getRule() {
    return rule;
  }
  
  public void setRule(cciSimpleRule rule) {
    this.rule = rule;
  }
  
  /**
   * The generated id is a decimal number from 0 to 9999999. The node registers itself with its
   * parent here, so callers must not add it again.
   */
  public cciSimpleRuleNode(String type, cciSimpleRuleNode parent) throws cciException {
    if ( type != null ) {
      this.type     = type;
    }
    
    setId(((int)(Math.random()*10000000)) + "");
    
    if ( parent != null ) {
      this.parent = parent;
      this.rule = parent.getRule();
      parent.addChild ( this );
    }
  }
  
  public cciSimpleRuleNode(String type, cciSimpleRuleNode parent, String id) throws cciException {
    if ( type != null )
      this.type     = type;
    
    // A null id throws here. An empty id falls back to the same random id as the other
    // constructor.
    if ( id.equals("") )
      setId(((int)(Math.random()*10000000)) + "");
    else
      setId(id);
    
    if ( parent != null ) {
      this.parent = parent;
      this.rule = parent.getRule();
      parent.addChild ( this );      
    }
  }
  
  public void setParent ( cciSimpleRuleNode parent ) {
    this.parent = parent;
  }
  
  public cciSimpleRuleNode parent() {
    return parent;
  }
  
  public List getChildren() {
    return children;
  }
  
  public String getType() {
    return type;
  }
  
  public String getId() {
    return id;
  }
  
  public String getPattern() {
    return stringPattern;
  }
  
  public String getStringTNames() {
    return stringTNames;
  }
  
  public List getTNames() {
    return tNames;
  }
  
  public void addChild ( cciSimpleRuleNode child ) {
    children.add ( child );
  }
  
  public void setId(String s) {
    id = s;
  }
  
  
  protected void addTNames ( String s ) {
    // Only PATTERN nodes take names. For "a,b", tNames becomes [a, b]. For ",," the raw text is
    // kept but tNames stays null, because no token exists.
    if ( s!= null && ! s.equals("")  && getType().equals("PATTERN") ) {
      stringTNames = s;
      StringTokenizer st = new StringTokenizer(s,",");
      if ( st.hasMoreTokens() )
        tNames = new ArrayList();
      while ( st.hasMoreTokens() ) {
        tNames.add ( st.nextToken() );
      }
    }
  }
  
  protected void parsePattern ( String s ) {
    if ( s != null ) {
      stringPattern = s;
    }
  }
  
  
  public String toXML() {
    String ret = "";
    
    // ROOT becomes a self-closing tag, and its children's XML follows it as siblings. Other types
    // open a tag, write the pattern text, add their children and then close, e.g. <PATTERN ID=..
    // TNAMES=..>text ... </PATTERN>.
    if ( type.equals("ROOT") ) {
      ret += "<" + type + " ";
      ret += ElementNode.attr("ID",getId());
      ret += "/>";
    }
    
    if ( !type.equals("ROOT") ) {
      ret += "<" + type + " ";
      ret += ElementNode.attr("ID",getId());
      if ( stringTNames != null ) {
        if ( !stringTNames.equals("") )
          ret += ElementNode.attr("TNAMES",this.stringTNames);
      }
      ret += ">\n";
      if ( stringPattern != null ) {
        if ( !stringPattern.equals("") )
          ret += ElementNode.normalize(this.stringPattern,true);
      }
    }
    
    ListIterator j = getChildren().listIterator();
    while ( j.hasNext() ) {
      ret += ((cciSimpleRuleNode)j.next()).toXML();
    }
    
    if ( !type.equals("ROOT") )
      ret += "</" + type + ">\n";
    
    return ret;
    
  }
  
  /**
   * Walks up the parent chain comparing ids, so the result is true when node is any ancestor of
   * this one, not only the direct parent.
   */
  public boolean isParent(cciSimpleRuleNode node) throws cciException {
    try {
      cciSimpleRuleNode parent = parent();
      if ( parent == null )  return false;
      else if ( parent.getId().equals(node.getId()) ) return true;
      else if ( parent.isParent(node) == false ) return false;
      else return true;
    } catch ( Exception e ) {
      throw new cciException("Unable to move clause",e);
    }
  }
  
  public void moveTo ( cciSimpleRuleNode node ) throws cciException {
    try {
      // A node without a parent makes parent() null, and the resulting exception is wrapped.
      if ( node.getId().equals(parent().getId()) ) return;
      if ( node.getId().equals(getId()) ) return;
      // Moving a node under one of its own descendants would create a cycle, so that case is
      // ignored.
      if ( node.isParent(this) ) return;
      
      // indexOf compares with equals, which this class does not override, so the exact instance is
      // removed.
      List l = parent().getChildren();
      int index = l.indexOf ( this );
      if ( index >= 0 )
        l.remove(index);
      setParent(node);
      node.addChild ( this );
    } catch ( Exception e ) {
      throw new cciException("Unable to move clause",e);
    }
  }
  
  public void delete(cciSimpleRule rule) throws cciException {
    delete(rule,true);
  }
  
  public void delete(cciSimpleRule rule,boolean remove_from_parent) throws cciException {
    try {
      
      // Children get false because this list is cleared afterwards. Removing them from the list
      // while iterating it would break the iterator.
      ListIterator j = getChildren().listIterator();
      while ( j.hasNext() ) {
        ((cciSimpleRuleNode)j.next()).delete(rule,false);
      }
      getChildren().clear();
      
      if (remove_from_parent) {
        List l = parent().getChildren();
        int index = l.indexOf ( this );
        if ( index >= 0 )
          l.remove(index);
      }
      
      // Every deleted node, children included, drops its own id entry from the rule.
      rule.getNodes().remove(getId());
    } catch ( cciException e ) {
      throw new cciException("Unable to delete",e);
    }
  }
  
}
