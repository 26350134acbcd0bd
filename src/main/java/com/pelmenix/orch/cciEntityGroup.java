/*
 * Models a named group in a tree whose nodes live in cciCache and are linked only by string ids.
 * Each group keeps the id of its parent, a list of child group ids and a list of member entity
 * ids, and looks each one up through the cache (or a cciInstance for saving and loading) when it
 * needs it. Most operations recurse depth-first, visiting child groups before entities and
 * skipping ids that no longer resolve. load builds the tree from parsed XML, and toXML writes it
 * back in the same group-then-entity order.
 */
package com.pelmenix.orch;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class cciEntityGroup implements Serializable, cciLoadable, Cloneable 
{

private String id = "";
private String name = "";
private String fullname = "";
private String group_type = "";

/**
 * Both lists hold id strings, not objects; add methods do not check for duplicates, so the same id
 * can appear more than once.
 */
private List entities = new java.util.ArrayList();
private List children = new java.util.ArrayList();

/**
 * Id of the parent group; stays empty until set_parent runs, which getFullName, setName and delete
 * all rely on to find the parent.
 */
private String parent = "";
private String priority = "";

public final String getName()
 { return name; }

/**
 * Builds a dotted path by recursing up the parent chain, e.g. root named "" gives "[]", its child
 * "a" gives "[a]" (the "[]" prefix is dropped), and a grandchild "b" gives "[a].[b]".
 */
public final String getFullName(cciCache cache ) throws cciException
 {
	cciEntityGroup g = cache.getGroup(parent);
	if (g != null && !g.getFullName(cache).equals("[]") )
		{
		StringBuffer fname = new StringBuffer(100);
	 	fname.append(g.getFullName(cache)).append(".[").append(name).append("]");
	
		return fname.toString();
		}
	else
		{
		StringBuffer fname = new StringBuffer(50);
		fname.append("[").append(name).append("]");
		return fname.toString();
		}
 }

public final String getParent() { return parent; }

public final java.util.List getChildren() 
	{
 	return children;
  	}

  	
public final java.util.List get_entities() 
	{ return entities; }

public final String getId()
 { return id; }

public final String getType()
 { return group_type; }

public final void setId(String id)
 { this.id = id; }

/**
 * Produces a decimal string from 0 to 9999999; it does not check the cache for an existing group
 * with that id.
 */
public final void genId()
 {
	this.id = (int) (Math.random() * 10000000) + "";
 }

public final void set_fullname(String s)
 { this.fullname = s; }

public final void addEntity(String entity)
 {
  entities.add(entity);
  }

/**
 * Removes only the first occurrence of the id.
 */
public final void removeEntity(String entity)
 {
  if (entity == null)
   	return;
  int index = entities.indexOf(entity);
  if (index >= 0)
   entities.remove(index);
 }

public final void add_child(String child)
 { children.add(child); }

public final void remove_child(cciEntityGroup g)
 { remove_child(g.getId()); }

public final void remove_child(String id)
 {
  if (id == null)
   	return;
  int index = children.indexOf(id);
  if (index >= 0)
   children.remove(index);
 }

public final cciEntityGroup getParent_group(cciCache cache) throws cciException
 {  return cache.getGroup(parent); }

/**
 * When this group has no type yet it copies the parent's type, so the parent id must resolve in
 * the cache at that point.
 */
public final void set_parent ( String parent, cciCache cache ) throws cciException
 {
	this.parent = parent;
  	cciEntityGroup g = cache.getGroup(parent);
		if (group_type.equals("") )
	  		group_type = g.getType();
 	}

/**
 * Pushes the same type down to every descendant group reachable through the cache; member entities
 * are not changed.
 */
public final void setType(String type, cciCache cache)  throws cciException
 {
  group_type = type;
  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i.next());
    if (g != null)
      g.setType(type, cache);
   }
 }

public final void setNameNoCheck(String name)
 {
  this.name = name;
 }

public final void setName(String name, cciCache cache)  throws cciException
 { setName ( name, true, cache ); }

/**
 * Replaces '.', '[' and ']' with '_' because those characters delimit getFullName paths, e.g.
 * "a.b[1]" becomes "a_b_1_". The new name is kept only when a parent group resolves and check_name
 * accepts it; otherwise, with reset true and no name yet, it falls back to "cciEntityGroup " plus
 * the id, and in any other case the old name stays.
 */
public final void setName(String name, boolean reset, cciCache cache) throws cciException
 {
	try
 	{
  	String s1 = name.replace('.','_').replace('[','_').replace(']','_'); 
 
  	cciEntityGroup g = cache.getGroup(parent);
 
  	if ( g != null && g.check_name(s1,cache) ) 
   this.name = s1;
  	else if ( reset && this.name.equals ( "" ) )
    this.name = "cciEntityGroup " + this.id;
 	}
   	catch ( Exception e )
     {
		throw new cciException ( "Unable to set name of " + this.name + " to " + name, e );
     }


 }
 
 public String getPriority()
 	{
 	return this.priority;
 	}
 	
 public void setPriority(String val)
 	{
 	this.priority = val;
 	}

/**
 * Removes this group from the cache before recursing, then deletes child groups and entities, and
 * finally unlinks this id from the parent's child list; the group's own id lists are left as they
 * are.
 */
public final void delete(cciCache cache) throws cciException
	{
	try
 {
	
	  cache.removeGroup(this);
 
  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i.next());
    if (g != null)
      g.delete(cache);
   }

  ListIterator i1 = get_entities().listIterator();
  while (i1.hasNext())
   {
    cciEntity q = cache.getEntity((String)i1.next());
    if (q != null)
     	q.delete(cache); 
    	}
  cciEntityGroup g = cache.getGroup(parent);
  if (g != null)
    g.remove_child ( this );
  }
  catch (Exception e)
   {
	throw new cciException("Unable to delete group", e);
   }
 }

/**
 * Only entities are looked up by "name", so a group with the same name does not make this return
 * false.
 */
public final boolean check_name ( String name, cciCache cache ) throws cciException
 {
 	try
 	{
  	  	
  	cciEntity entity = cache.getEntity("name", name);
  	if ( entity != null ) return false;
  	}
  	catch ( Exception e )
  	{ throw new cciException ( "Unable to check name", e ); }
	return true;
 }

/**
 * With ancestor false this tests only direct children. With ancestor true it climbs from g's
 * parent, e.g. for this → a → b, isparent(b, true) misses b, then finds a in children and returns
 * true.
 */
public final boolean isparent ( cciEntityGroup g, boolean ancestor, cciCache cache ) throws cciException
 {
  try { 	
	if ( getChildren().indexOf(g.getId()) >= 0 )
       return true;
  	else
    if ( ancestor )
     {
			cciEntityGroup p = g.getParent_group(cache);
			if (p == null)
     	 		return false;
				return isparent(p, true, cache);
     }
    else
     	return false;
  }
 	catch (Exception e )
  { throw new cciException("Unable to check ancestor", e); }
 }

/**
 * Returns direct members only, entities first and then groups, without descending further.
 */
public final java.util.List get_all_children ( cciCache cache ) throws cciException
 {
  java.util.List l = new ArrayList();

  ListIterator i = get_entities().listIterator();
  while (i.hasNext())
   {
    cciEntity e = cache.getEntity((String)i.next());
    if (e != null)
      l.add(e);
   }

  ListIterator i1 = getChildren().listIterator();
  while (i1.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i1.next());
    if (g != null)
     	l.add(g);
   }

  return l;
 }


/**
 * Order matters: set_parent runs first so setName can find the parent, the id is set (or
 * generated) before setName so the fallback name uses it, and the group is registered with its
 * parent and the cache before its XML children load so their own set_parent calls can resolve it.
 */
public final void load ( ElementNode e, cciEntityGroup p, cciCache cache ) throws cciException
	{
	try
 {
		this.set_parent(p.getId(), cache);
  	this.setType ( e.getAttribute("TYPE"), cache );
  	this.setId ( e.getAttribute ( "ID" ) );
  	this.setPriority ( e.getAttribute ( "PRIORITY" ) );
  	if (getId() == null || getId().equals("")) setId((int) (Math.random() * 10000000) + "");
  	this.setName ( e.getAttribute ( "NAME" ), cache );
  	p.add_child ( this.getId() );
  	cache.addGroup(this); 
  	java.util.List elements = e.getChildren();
  	ListIterator i = elements.listIterator();
  	while ( i.hasNext() )
    {
   		ElementNode child = (ElementNode) i.next();
   		String type = child.getType();
   		// Child elements whose type has no registered template are skipped; a template class must
   		// be a cciEntityGroup or a cciEntity, or the cast throws and the load fails.
   		if ( cciOrchestra.getTemplate(cache.getApplicationName(), type) != null )
   		 {
   		   Object obj;
     		obj = Class.forName(cciOrchestra.getTemplate(cache.getApplicationName(), type)).newInstance();
     		
     		if ( obj instanceof cciEntityGroup )
	     	((cciEntityGroup) obj).load ( child, this, cache );
	     	else
     		((cciEntity) obj).load ( child, this, cache );
   		 }
   	}
  }
  catch ( Exception ex )
  {
   throw new cciException("XML Format Error for Entity " + name, ex);
  }
	}

/**
 * Saves through the cciInstance rather than the cache, child groups first, then entities; it
 * returns true whenever no exception is raised.
 */
public boolean doSave ( cciInstance instance, HashMap params ) throws cciException
	{
	try
		{
		
		ListIterator i = getChildren().listIterator();
  	while (i.hasNext())
   {
    cciEntityGroup g = instance.getGroup((String)i.next());
    if (g != null)
      g.doSave( instance, params );
   }
  	
		ListIterator i1 = get_entities().listIterator();
  	while (i1.hasNext())
   {
    cciEntity e = instance.getEntity((String)i1.next());
    if (e != null)
     	e.doSave( instance, params );
   	}
  	
  	return true;
  }
	catch ( Exception e )
		{
		throw new cciException( e );
      }
	}

/**
 * Mirrors doSave, passing the loader name unchanged to every member.
 */
public boolean doLoad ( String loader, cciInstance instance, HashMap params ) throws cciException
	{
	try
 {
  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = instance.getGroup((String)i.next());
    if (g != null)
      g.doLoad( loader, instance, params );
   }
  
  
  ListIterator i1 = get_entities().listIterator();
  while (i1.hasNext())
   {
    cciEntity e = 
     instance.getEntity((String)i1.next());
    if (e != null)
    { 	
     e.doLoad( loader, instance, params );
    }
   }
  return true;
  }
	catch ( Exception e )
 {
  throw new cciException( e );
      }
	}

/**
 * The map is threaded through every member, and each call may return a different map, so the
 * caller must use the returned one.
 */
public final HashMap getExternalKeys (HashMap hm, cciCache cache) throws cciException
	{
	try
	{
  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i.next());
    if (g != null)
    {
    	hm = g.getExternalKeys(hm, cache);
   		}
   }

	ListIterator i1 = get_entities().listIterator();
  while (i1.hasNext())
   {
    cciEntity e = cache.getEntity((String)i1.next());
    if (e != null)
    	hm = e.getExternalKeys(hm, cache);
   }
  return hm;
  }
  catch ( Exception e )
   {
    throw new cciException ( "Error getting external keys", e );
   }
	}

public final String toXML(cciCache cache) throws cciException
	{
	try
	{
  String ret = "";
  // the group with id "0" is written without its own GROUP element
  if (!getId().equals("0"))
   {

    ret += "<GROUP ";
    ret += ElementNode.attr("ID", this.getId());
    ret += ElementNode.attr("NAME", this.getName());
    ret += ElementNode.attr("TYPE", this.getType());
    ret += ElementNode.attr("PRIORITY",this.getPriority());
  	ret += ">\n";    

    }

  // Child groups are written before entities, the same order load reads them back in.
  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i.next());
    if ( g != null )
     ret = ret + g.toXML(cache);
   }

  ListIterator i1 = get_entities().listIterator();
  while (i1.hasNext())
   {
    cciEntity e = cache.getEntity((String)i1.next());
    if ( e != null )
     	ret = ret + e.toXML(cache);
    }
  if (!getId().equals("0"))
   ret = ret + "</GROUP>\n";
  return ret;
   }
  catch ( Exception e )
   {
    throw new cciException ( "Error converting to XML", e );
   }
	}

/**
 * Adds no element of its own; the result is just each member's instance XML joined in order.
 */
public final String toInstanceXML(cciCache cache) throws cciException
	{
	try
	{
  java.lang.StringBuffer ret = new StringBuffer(8192);

  ListIterator i = getChildren().listIterator();
  while (i.hasNext())
   {
    cciEntityGroup g = cache.getGroup((String)i.next());
    if ( g != null )
    	ret.append(g.toInstanceXML(cache));
   }

  ListIterator i1 = get_entities().listIterator();
  while (i1.hasNext())
   {
    cciEntity e = cache.getEntity((String)i1.next());
    if ( e != null )
 	    ret.append(e.toInstanceXML(cache));
    }
 	return ret.toString();
  }
  catch ( Exception e )
   {
    throw new cciException ( "Error converting to Instance XML", e );
   }
	}

public final void loadInstanceXML ( ElementNode e, cciCache cache ) throws cciException
	{
	}

/**
 * Object.clone makes a shallow copy, so the clone shares the entities and children lists with this
 * group.
 */
public final cciLoadable clonethis() throws cciException
	{
	try
	{
  return (cciLoadable) this.clone();
 	}
	catch ( Exception e )
	{ throw new cciException ( "Unable to clone", e ); }
	}
	
	/**
	 * Only this group's own entities are passed to processFact with the insert flag; child groups
	 * are not visited.
	 */
	public void processEntityFacts( cciCache cache, boolean insert ) throws cciException {
		Iterator it = get_entities ().iterator();
		while ( it.hasNext() ) {
			cciEntity en = cache.getEntity ( (String) it.next() ); 
			cache.processFact(en, insert);
		}
	} 
}
