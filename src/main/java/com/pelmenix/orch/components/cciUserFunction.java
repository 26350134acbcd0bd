/*
 * Holds a user-defined function entity: a return type, an ordered list of argument strings and a
 * source body, loaded from and written to USERFUNCTION XML. Both load and toXML build a method
 * declaration from these parts and hand it to the model's function generator under this entity's
 * id, so the cache passed to them must be a cciModel. Instance XML is empty in both directions.
 */
package com.pelmenix.orch.components;

import com.pelmenix.cpl.cciFunctionGenerator;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class cciUserFunction extends cciEntity {
  
  /**
   * Used verbatim as the return type in the generated declaration.
   */
  private String        returnType      = "String";
  
  private List          arguments       = new ArrayList();
  
public String getSource() {
    return source;
  }
  
  
public void setSource(String s) throws cciException {
    source = s;
  }
  
  private String        source          = "";
  
  
  /**
   * Joins with a trailing separator: ["int a", "int b"] gives "int a;int b;", which setArguments
   * splits back into the same list.
   */
  public String getArguments() {
    String ret = "";
    for ( int i=0;i<arguments.size(); i++ )
      ret += (String)arguments.get(i) + ";";
    return ret;
  }
  
  public void setArguments(String s) {
    // StringTokenizer skips empty tokens, so ";;x;" yields just [x]. A null argument throws.
    StringTokenizer st = new StringTokenizer(s,";");
    arguments.clear();
    while ( st.hasMoreTokens() )
      arguments.add(st.nextToken());
  }
  
  public void setReturn(String s) {
    returnType = s;
  }
  
  public String getReturn() {
    return returnType;
  }
  
  
  public void load(ElementNode node,cciEntityGroup parent,cciCache cache) throws cciException {
    try {
      super.load(node,parent,cache);
      setReturn(node.getAttribute("RETURN"));
      
      List elements = node.getChildren();
      ListIterator i = elements.listIterator();
      while ( i.hasNext() ) {
        ElementNode child = (ElementNode)i.next();
        // ARG children add arguments in document order, and a TEXT child's contents become the
        // source.
        if ( child.getType().equals("ARG") ) {
          String varname = child.getAttribute("NAME");
          arguments.add ( varname );
        }
        if ( child.getType().equals("TEXT") ) {
          setSource(child.getAttribute("TextContents"));
        }
        // The cast fails for a cache that is not a cciModel. That exception, like any other here,
        // is rethrown as a cciException.
        cciFunctionGenerator fg = ((cciModel)cache).getFunctionGenerator();
        String s = generateSource();
        if ( fg != null && s != null )
          fg.addUserFunction(getId(),s);
      }
      
    } catch ( Exception e ) {
      throw new cciException ( "Error in cciUserFunction: parsing XML ", e );
    }
  }
  
  // Returns this instance itself rather than a copy.
  @Override
public cciLoadable clonethis() throws cciException {
    return this;
  }
  
  
  public String toXML ( cciCache cache ) throws cciException {
    try {
      String ret = "";
      
      ret += "<USERFUNCTION ";
      ret += ElementNode.attr ( "ID", getId() );
      ret += ElementNode.attr ( "NAME", getName()) ;
      ret += ElementNode.attr ( "TYPE", getType()) ;
      ret += ElementNode.attr ( "RETURN", returnType );
      ret += ">\n";
      
      for ( int i=0; i<arguments.size(); i++ ) {
        ret += "<ARG ";
        ret += ElementNode.attr("NAME",(String)arguments.get(i));
        ret += "/>\n";
      }
      ret += "<TEXT>";
      ret += ElementNode.normalize ( source, true );
      ret += "</TEXT>\n";
      ret += "</USERFUNCTION>\n";
      
      // Serializing registers the current declaration again, so the generator reflects edits made
      // since load.
      cciFunctionGenerator fg = ((cciModel)cache).getFunctionGenerator();
      String s = generateSource();
      if ( fg != null && s != null )
        fg.addUserFunction(getId(),s);
      
      return ret;
      
    } catch ( Exception e ) {
      throw new cciException ( "Unable to generate XML for " + getName() + ":" + getType(), e );
    }
  }
  
  
  // No instance data is written
  public String toInstanceXML ( cciCache cache ) throws cciException { return ""; }
  
  // No instance data is read
  public void loadInstanceXML ( ElementNode node, cciCache cache ) throws cciException {}
  
  
  
  private String generateSource() {
    String tag = "";
    // The same tag line wraps both ends of the declaration, marking this function's id in the
    // generated text.
    tag = "\n //TAG=" + getId() + "\n";
    
    String ret = "public " + returnType + " " + getName() + "(";
    boolean first = true;
    ListIterator i = arguments.listIterator();
    while ( i.hasNext()) {
      if ( !first )
        ret += ",";
      ret += (String)i.next();
      first = false;
    }
    
    // For return type String, name f, arguments "int a" and "int b" and source "return a;", the
    // result is "public String f(int a,int b)" followed by a brace-wrapped body holding "return
    // a;".
    ret += ")\n{" + source + "\n}\n";
    return tag + ret + tag;
  }
  
  
}
