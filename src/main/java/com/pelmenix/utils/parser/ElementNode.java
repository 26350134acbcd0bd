/*
 * Wraps one DOM node and records its type: the tag name for an element, TEXTCONTENT for a text
 * node, and empty for anything else. It offers child lists, attribute lookup and XML
 * serialization. Child lists build fresh wrappers on each call, and the serializers escape text
 * and attribute values through normalize, which keeps recognised entity references. A lazily
 * created map lets callers attach their own key-value pairs.
 */
package com.pelmenix.utils.parser;

import com.pelmenix.utils.exceptions.cciException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

  /** This class wraps a DOM node read from an xml or xsl file
	  and keeps the type of the tag; a text node gets the type TEXTCONTENT
	*/

public class ElementNode {

  private String _type;
  private Node _node;
  /**
   * Null until put or keySet first needs it; neither getAtributes nor any serializer includes its
   * entries.
   */
  public  HashMap storeMap;

  public ElementNode() {
	_node = null;
	_type = "";
	storeMap = null;
  }
  
  /**
   * Gets its node by parsing the text <type/> through XMLParser and taking the root, so type row
   * gives a <row/> element with no attributes or children.
   */
  public ElementNode(String _type) throws cciException {
    this._type = _type;
    // a new element of this type, without attributes
    this._node = new XMLParser("<" + _type + "/>", false, "string").getRoot()._node;
  }
  
  /**
   * CDATA sections, comments and other node kinds keep the empty type.
   */
  public ElementNode(Node _node) {
	this._node = _node;
	this._type = "";
	storeMap = null;
  	if (_node.getNodeType() == Node.ELEMENT_NODE)this._type=_node.getNodeName();
	if (_node.getNodeType() == Node.TEXT_NODE)this._type="TEXTCONTENT";
  }
  
  public void put(String key, String value) {
  	instanceMap();
    storeMap.put(key,value);
  }
  
  public Set keySet() {
  	instanceMap();
    return(storeMap.keySet());
  }
  
  private void instanceMap() {
  	if (storeMap==null) {
  	  storeMap = new HashMap();
  	}
  }
  
  public String getType() {
	return _type;
  }

  public String get_type() {
	return getType();
  }

  /**
   * Afterwards getType still answers, but methods that read the node, such as getChildren or
   * toXML, throw NullPointerException.
   */
  public void freeup() {
	_node = null;
  }

  public String getContents() {
  	if (_node.getNodeType() == Node.TEXT_NODE) {
  	  return _node.getNodeValue();
    } else {
  	  return "";
    }
  }

  public List get_children() {
    return getChildren();
  }
  
  /**
   * @return the element children of this node
  */
  public List getChildren() {
  	NodeList children = _node.getChildNodes();
  	List _list = new ArrayList();
  	if (children!=null) {
  	  int len = children.getLength();
  	  for (int i=0;i<len;i++) {
  	    Node _this_node=children.item(i);
  	    // Only element children are kept, so text, CDATA and comments are skipped.
  	    if (_this_node.getNodeType() == Node.ELEMENT_NODE) {
    		_list.add(new ElementNode(_this_node));
    	}
  	  }
  	}
    return(_list);
  }
  
  /**
   * @return the element and text children of this node
  */
  public List getAllChildren() {
  	NodeList children = _node.getChildNodes();
  	List _list = new ArrayList();
  	if (children!=null) {
  	  int len = children.getLength();
  	  for (int i=0;i<len;i++) {
  	    Node _this_node=children.item(i);
  	    // Text nodes are kept too, so TEXTCONTENT wrappers appear among the elements in document
  	    // order.
  	    if( _this_node.getNodeType() == Node.ELEMENT_NODE ||
  	        _this_node.getNodeType() == Node.TEXT_NODE ) {
    		_list.add(new ElementNode(_this_node));
    	}
  	  }
  	}
    return(_list);
  }
  
  /**
   * Same filter as getAllChildren, applied to the given node; the parameter shadows the field.
   */
  public List getChildren(Node _node) {
  	NodeList children = _node.getChildNodes();
  	List _list = new ArrayList();
  	if (children!=null) {
  	  int len = children.getLength();
  	  for (int i=0;i<len;i++) {
  	    Node _this_node=children.item(i);
  	    if( _this_node.getNodeType() == Node.ELEMENT_NODE ||
  	        _this_node.getNodeType() == Node.TEXT_NODE ) {
    		_list.add(new ElementNode(_this_node));
    	}
  	  }
  	}
    return(_list);
  }
  
  /**
   * @return the text of all direct text children
   */
  public String getTextContents() {
  	StringBuffer txt = new StringBuffer();
  	NodeList children = _node.getChildNodes();
  	if (children!=null) {
  	  int len = children.getLength();
  	  for (int i=0;i<len;i++) {
  	    Node _this_node=children.item(i);
  	    // Only direct text children are joined, so <a>x<b>y</b>z</a> gives xz.
  	    if (_this_node.getNodeType() == Node.TEXT_NODE) {
    		txt.append(_this_node.getNodeValue());
    	}
  	  }
  	}
    return(txt.toString());
  }
  
  /**
   * @return the value of this node if it is a text node, else ""
  */
  public String getTextContent() {
  	if (_node.getNodeType() == Node.TEXT_NODE) {
  	  return _node.getNodeValue();
    } else {
  	  return "";
    }
  }
  
  /**
   * Precondition: the wrapped node must be an Element, or the cast throws ClassCastException.
   */
  public String addAttribute(String key, String val)throws cciException {
	((Element) _node).setAttribute(key, val);
	return val;
  }
  
  public String getAttribute(String key) {
  	String attr = "";
  	// The pseudo-keys TextContent and TextContents, matched case-insensitively, win over real
  	// attributes of those names. An absent attribute yields the empty string.
  	if (key.equalsIgnoreCase("TextContent")) {
  	  attr = getTextContent();
  	} else if (key.equalsIgnoreCase("TextContents")) {
  	  attr = getTextContents();
  	} else if (_node != null) {
  	  NamedNodeMap attrs = _node.getAttributes();
  	  if (attrs!=null && attrs.getNamedItem(key)!= null) {
  	    return(attrs.getNamedItem(key).getNodeValue());
  	  }
  	}
    return attr;
  }

  public String get_attr(String key) {
	return(getAttribute(key));
  }
   
  public HashMap getAtributes() {
  	HashMap ret = new HashMap();
  	NamedNodeMap attrs = _node.getAttributes();
  	int len=0;
  	if (attrs!=null) {
  	  len = attrs.getLength();
  	}
  	for (int i=0; i<len; i++) {
      Attr attr = (Attr)attrs.item(i);
      ret.put(attr.getNodeName(), attr.getNodeValue());
  	}
  	// The pseudo-keys are added only when their text is non-empty.
  	String txt = getTextContent();
    if ( txt.length() > 0 )
  	  ret.put("TextContent",txt);
  	txt = getTextContents();
    if ( txt.length() > 0 )
  	  ret.put("TextContents",txt);
    return(ret);
  }
  
  /**
   * Writes only this element's attributes and direct text, leaving child elements out. Text goes
   * through canonical normalize, so a newline becomes &#10;.
   */
  public String toXML() {
  	StringBuffer xml = new StringBuffer();
  	xml.append("<").append(getType());
  	NamedNodeMap attrs = _node.getAttributes();
  	int len=0;
  	if (attrs!=null) {
  	  len = attrs.getLength();
  	}
  	for (int i=0; i<len; i++) {
      Attr attr = (Attr)attrs.item(i);
      xml.append(attr(attr.getNodeName(), attr.getNodeValue()));
  	}
  	xml.append(">");
  	xml.append(normalize(getTextContents()));
  	xml.append("</").append(getType()).append(">");
  	return xml.toString();
  }

  /**
   * Recursive full serialization. Text is escaped without canonical line-break encoding, so
   * newlines stay literal, while attribute values always get canonical escaping through attr.
   */
  public String nodeToXML() {
	StringBuffer xml = new StringBuffer();
	if( getType().equals("TEXTCONTENT") ) {
	  return(normalize(getTextContent(), false));
	}
	xml.append("<").append(getType());
	NamedNodeMap attrs = _node.getAttributes();
	int len=0;
	if (attrs!=null) {
	  len = attrs.getLength();
	}
	for (int i=0; i<len; i++) {
	  Attr attr = (Attr)attrs.item(i);
	  xml.append(attr(attr.getNodeName(), attr.getNodeValue()));
	}
	xml.append(">");
	Iterator cIt = getAllChildren().iterator();
	while( cIt.hasNext() )  {
		ElementNode child =(ElementNode)cIt.next();
		xml.append(child.nodeToXML());
	}
	xml.append("</").append(getType()).append(">");
	return xml.toString();
  }

  /**
   * Writes the children without this node's own tags, giving its inner markup, each child in the
   * form nodeToXML produces.
   */
  public String childrenToXML() {
	StringBuffer xml = new StringBuffer();
	Iterator ccIt = getAllChildren().iterator();
	while( ccIt.hasNext() )  {
		ElementNode child =(ElementNode)ccIt.next();
		if( child.getType().equals("TEXTCONTENT") ) {
			xml.append(normalize(child.getTextContent(), false));
			continue;
		}
		xml.append("<").append(child.getType());
		NamedNodeMap attrs = child._node.getAttributes();
		int len=0;
		if (attrs!=null) {
		len = attrs.getLength();
		}
		for (int i=0; i<len; i++) {
			Attr attr = (Attr)attrs.item(i);
			xml.append(attr(attr.getNodeName(), attr.getNodeValue()));
		}
		xml.append(">");
		Iterator cIt = child.getAllChildren().iterator();
		while( cIt.hasNext() )  {
			ElementNode grandChild =(ElementNode)cIt.next();
			xml.append(grandChild.nodeToXML());
		}
		xml.append("</").append(child.getType()).append(">");
	}
	return xml.toString();
  }

  /**
   * Pads with a space on each side, so a tag comes out as <x id="1" >.
   */
  public static String attr(String key, String val) {
  	return( " "+key+"=\"" + normalize(val)+"\" ");
  }
  
  
  /**
   * Accepts tab, line feed, carriage return, space, and codes 33 to 126 except 38. In normalize,
   * the characters <, >, & and " are handled before this test is reached.
   */
  public static boolean isAllowedChar( char ch ) {
	boolean allowed = false;
	int intCh = (int) ch;
	if( 
	( intCh >= 33 && intCh <= 37  ) || 
	( intCh >= 39 && intCh <= 58  ) || 
	( intCh >= 59 && intCh <= 126 ) ||
	intCh == 61   || 
	intCh == 10   ||
	intCh == 13   ||
	intCh == 9    ||
	intCh == 32   ||
	intCh == 9   
	)  {
	  allowed = true;
	}
	return (allowed);
  }
  
  /**
   * Given the text after an &, tells whether it already starts an entity: any # reference, or lt;,
   * gt;, amp;, quot; or apos;. A prefix too short to take leaves its substring null, and the test
   * ends with false.
   */
  private static boolean alreadyNormalized( String nextchars ) {
	String nextone = null;
	String nextthree = null;
	String nextfour = null;
	String nextfive = null;
	try{  nextone = nextchars.substring(0,1); } catch(Exception ex ){}
	try{  nextthree = nextchars.substring(0,3); } catch(Exception ex ){}
	try{  nextfour = nextchars.substring(0,4); } catch(Exception ex ){}
	try{  nextfive = nextchars.substring(0,5); } catch(Exception ex ){}
	if( nextone == null ) return(false);
		if( nextone.equals("#")) {
			return(true);
		}
	if( nextthree == null ) return(false);
		if( nextthree.equals("lt;")) {
			return(true);
		} else if(nextthree.equals("gt;")) {
			return(true);
		}
	if( nextfour == null ) return(false);
		if( nextfour.equals("amp;")) {
			return(true);
		} else if(nextfour.equals("#13;")) {
			return(true);
		} else if(nextfour.equals("#10;")) {
			return(true);
		}
	if( nextfive == null ) return(false);
	if( nextfive.equals("quot;")) {
			return(true);
	} else if (nextfive.equals("apos;")) {
			return(true);
	}
	return(false);
  }
  
  public static String normalize(String s) {
	return(normalize(s,true));
  }
  
  /**
   * &lt; stays as it is while a&b becomes a&amp;b. When canonical is false, \r and \n fall through
   * to default and stay literal. Other characters outside isAllowedChar become numeric references,
   * so é gives &#233;. A null input yields "".
   */
  public static String normalize(String s, boolean canonical) {
    StringBuffer str = new StringBuffer();
	int len = (s != null) ? s.length() : 0;
    for (int i = 0; i < len; i++) {
    	char ch = s.charAt(i);
    	switch (ch) {
    	  case '<': { str.append("&lt;"); break; }
      	  case '>': { str.append("&gt;"); break;}
      	  case '&': {
			String nextchars;
			// For a trailing & this is empty, which alreadyNormalized rejects, giving &amp;.
			nextchars=s.substring(i+1);
			if( alreadyNormalized(nextchars) ) { str.append(ch); }
		  	else { str.append("&amp;"); } 
			break;
		  }
      	  case '"': { str.append("&quot;"); break; }
      	  case '\r':
      	  case '\n': {
      		if (canonical) {
                str.append("&#");
                str.append(Integer.toString(ch));
                str.append(';');
                break;
      		}
              // else, default append char
      	  }
      	  default: {
		  	// this is an allowed character, we just add it to the result buffer
      		if( isAllowedChar(ch) ) {
			  str.append(ch);
			// we replace all other characters by their Unicode value
      		}else {
				str.append("&#");
				str.append((int)ch) ;
				str.append(';');
			}
      	  }
    	}
	}
    return(str.toString());
  }
  
  // This method escapes only & for html file
  public static String partNormalize(String s) {
    StringBuffer str = new StringBuffer();
	int len = (s != null) ? s.length() : 0;
    for (int i = 0; i < len; i++) {
    	char ch = s.charAt(i);
    	switch (ch) {
      	  // Unlike normalize, an & that starts an entity is escaped as well, so &lt; becomes
      	  // &amp;lt;.
      	  case '&': {
			str.append("&amp;");
			break;
		  }
      	  default: {
		  	str.append(ch);}
    	}
	}
    return(str.toString());
  }
  
  public String toString() {
	return this.nodeToXML();
  }

  /**
   * This function normalizes the database queries and descriptions
   * @param data
   * @return the data with '#' replaced by "no. " and '&' by "and"
   */
  public static String normalizeDBInfo(String data)   {

	StringBuffer str = new StringBuffer();
	int len = (data != null) ? data.length() : 0;
	for (int i = 0; i < len; i++) {
	  char ch = data.charAt(i);
	  // For example, A&B #3 becomes AandB no. 3, with no spaces added around "and".
	  switch (ch) {
		case '#': { str.append("no. "); break; }
		case '&': { str.append("and"); break; }
		default: {
		  str.append(ch);
		}
	  }
	}
	return(str.toString());
  }
}
