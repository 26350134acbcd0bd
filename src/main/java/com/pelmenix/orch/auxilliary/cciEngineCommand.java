package com.pelmenix.orch.auxilliary;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.utils.exceptions.cciException;

/**
 * Commands that add, delete, rename and move orchestra entity groups and entities.
 */

public class cciEngineCommand {

	/**
	 * Deletes a group from an environment.
	 * identifies the group with either fullname, name or id
	 * @param modifier	i or n (where to look for it). i -id, n is a name.
	 * @param identifier
	 * @param cac
	 * @throws cciException
	 */
	public static String deleteGroup(String modifier, String identifier,
			cciCache cac) throws cciException {
		cciEntityGroup g = null;
		// The i and n tests are independent, so with both letters the name lookup runs second and
		// wins. A name is tried as fullname first, then as a plain name, and only the name path
		// throws when nothing matches. The other commands repeat this lookup.
		if (modifier.indexOf("i") >= 0)
			g = cac.getGroup(identifier);
		if (modifier.indexOf("n") >= 0) {
			g = cac.getGroup("fullname", identifier);
			if (g == null)
				g = cac.getGroup("name", identifier);
			if (g == null)
				throw new cciException("Can't find parent");
		}

		if (g != null)
			g.delete(cac);
		// The cache is rebuilt after the delete so later lookups no longer find the group.
		cac.populateCache();
		
		return g.getId();
	}

	/**
	 * Deletes an entity from an environment.
	 * identifies the entity with either fullname, name or id
	 * @param modifier	i or n (where to look for it). i -id, n is a name.
	 * @param identifier
	 * @param cac
	 * @throws cciException
	 */
	public static String deleteEntity(String modifier, String identifier,
			cciCache cac) throws cciException {
		cciEntity e = null;
		if (modifier.indexOf("i") >= 0)
			e = cac.getEntity(identifier);
		if (modifier.indexOf("n") >= 0) {
			e = cac.getEntity("fullname", identifier);
			if (e == null)
				e = cac.getEntity("name", identifier);
			if (e == null)
				throw new cciException("Can't find parent");
		}

		if (e != null)
			e.delete(cac);
		cac.populateCache();
		
		return e.getId();
	}

	/**
	 * Renames an entity group from an environment. identified group with either
	 * fullname, name or id
	 * @param modifier	i or n (where to look for it). i -id, n -name.
	 * @param identifier
	 * @param newname
	 * @param cac
	 * @throws cciException
	 */
	public static String renameGroup(String modifier, String identifier,
			String newname, cciCache cac) throws cciException {
		cciEntityGroup g = null;
		if (modifier.indexOf("i") >= 0)
			g = cac.getGroup(identifier);
		if (modifier.indexOf("n") >= 0) {
			g = cac.getGroup("fullname", identifier);
			if (g == null)
				g = cac.getGroup("name", identifier);
			if (g == null)
				throw new cciException("Can't find parent");
		}
		g.setName(newname, cac);
		cac.populateCache();
		return g.getId();
	}

	/**
	 * Moves a group from one folder to another
	 * @param modifier		i - e1 is an id. n - e1 is a name
	 * @param e1
	 * @param tmodifier		i - e2 is an id. n - e2 is a name
	 * @param e2
	 * @param cac
	 * @throws cciException
	 */
	public static String moveGroup(String modifier, String e1,
			String tmodifier, String e2, cciCache cac) throws cciException {
		cciEntityGroup parent = null;
		cciEntityGroup child = null;

		if (modifier.indexOf("i") >= 0)
			child = cac.getGroup(e1);
		if (modifier.indexOf("n") >= 0) {
			child = cac.getGroup("fullname", e1);
			if (child == null)
				child = cac.getGroup("name", e1);
			if (child == null)
				throw new cciException("Can't find child");
		}
		if (tmodifier.indexOf("i") >= 0)
			parent = cac.getGroup(e2);
		if (tmodifier.indexOf("n") >= 0) {
			parent = cac.getGroup("fullname", e2);
			if (parent == null)
				parent = cac.getGroup("name", e2);
			if (parent == null)
				throw new cciException("Can't find parent");
		}
	   
		// check for the case that parent is one of the children:
		boolean isparent=child.isparent(parent,true,cac);
		// When the target lies inside the child's own subtree the move is skipped, leaving the
		// tree unchanged, and the child's id is still returned.
		if (!isparent)
		{	  
			// now move from parent to child
			child.getParent_group(cac).remove_child(child);
			// The child is detached from its current parent, listed under the new one, and then
			// pointed at it. populateCache runs last so the cache sees all three changes.
			parent.add_child(child.getId());
			child.set_parent(parent.getId(),cac); 
			cac.populateCache();
	    } 
		return child.getId();
	}

	/**
	 * Moves an element from one folder to another
	 * @param modifier		i - e1 is an id. n - e1 is a name
	 * @param e1
	 * @param tmodifier		i - e2 is an id. n - e2 is a name
	 * @param e2
	 * @param cac
	 * @throws cciException
	 */
	public static String moveEntity(String modifier, String e1, String tmodifier,
			String e2, cciCache cac) throws cciException {
		cciEntityGroup parent = null;
		cciEntity child = null;

		// get entity by id or name from id
		if (modifier.indexOf("i") >= 0)
			child = cac.getEntity(e1);
		if (modifier.indexOf("n") >= 0) {
			child = cac.getEntity("fullname", e1);
			if (child == null)
				child = cac.getEntity("name", e1);
			if (child == null)
				throw new cciException("Can't find child");
		}

		// get group by id or name from id
		if (tmodifier.indexOf("i") >= 0)
			parent = cac.getGroup(e2);
		if (tmodifier.indexOf("n") >= 0) {
			parent = cac.getGroup("fullname", e2);
			if (parent == null)
				parent = cac.getGroup("name", e2);
			if (parent == null)
				throw new cciException("Can't find parent");
		}

		// get current parent
		cciEntityGroup oldparent = cac.getGroup(child.getGroup());
		if (oldparent == null)
			throw new cciException("Could not find parent of source entity");

		// update groups
		oldparent.removeEntity(child.getId());
		parent.addEntity(child.getId());
		child.setGroup(parent.getId());
		cac.populateCache();
		return child.getId();
	}

	/**
	 * Adds a group to an environment.
	 * 
	 * @param appName
	 * @param modifier		i - identifier is an id. n - identifier is a name.
	 * @param identifier 	either id or name of the parent for the new group to be added.
	 * @param ename			name of the new group, empty for none
	 * @param cac
	 * @throws cciException
	 */
	public static String addGroup(String appName, String modifier,
			String identifier, String ename, cciCache cac) throws cciException {
		cciEntityGroup parent = null;
		cciEntityGroup g = null;

		if (modifier.indexOf("i") >= 0)
			parent = cac.getGroup(identifier);
		if (modifier.indexOf("n") >= 0) {
			parent = cac.getGroup("fullname", identifier);
			if (parent == null)
				parent = cac.getGroup("name", identifier);
			if (parent == null)
				throw new cciException("Can't find parent");
		}

		try {
			// The class name comes from the application's GROUP template and is created through
			// its no-argument constructor. Any failure while loading or creating it becomes a
			// cciException.
			g = (cciEntityGroup) Class.forName(cciOrchestra.getTemplate(appName, "GROUP"))
					.newInstance();
		} catch (Exception ep) {
			throw new cciException("Unable to instantiate template GROUP", ep);
		}

		g.set_parent(parent.getId(),cac);
		// Ids are random integers from 0 to 9999999 as text, e.g. Math.random() of 0.1234567 gives
		// "1234567". The id must be set before add_child and cac.addGroup, which use it.
		g.setId((int) (Math.random() * 10000000) + "");
		// if main group, then set type otherwise block
		if (!parent.getId().equals("0"))
			g.setType(parent.getType(), cac);
		// set up inter-group relation and register
		parent.add_child(g.getId());
		cac.addGroup(g);

		// now give the new group a name
		if (!ename.equals(""))
			g.setName(ename, cac);
		
		// make sure *all* objects in database are in sync and cache is uptodate.
		cac.populateCache();
		return g.getId();
	}

	/**
	 * Adds an entity to an environment.
	 * @param appName
	 * @param modifier		i - identifier is an id. n - identifier is a name.
	 * @param identifier 	either id or name of the parent to entity.
	 * @param template		template the entity is created from
	 * @param ename			name of the new entity
	 * @param cac
	 * @throws cciException
	 */
	public static String addEntity(String appName, String modifier,
			String identifier, String template, String ename, cciCache cac)
			throws cciException {
		cciEntityGroup parent = null;
		cciEntity e = null;

		if (modifier.indexOf("i") >= 0)
			parent = cac.getGroup(identifier);
		if (modifier.indexOf("n") >= 0) {
			parent = cac.getGroup("fullname", identifier);
			if (parent == null)
				parent = cac.getGroup("name", identifier);
			if (parent == null)
				throw new cciException("Can't find parent");
		}

		// create new entity based on template argument
		try {
			// template is a key into the application's templates and is resolved there to a class
			// name with a no-argument constructor.
			e = (cciEntity) Class
					.forName(cciOrchestra.getTemplate(appName, template))
					.newInstance();
		} catch (Exception ep) {
			throw new cciException("Unable to instantiate template " + template, ep);
		}

		// let the entity take its name and register with its parent group.
		e.init(ename, parent, cac);

		// make sure *all* objects in database are in sync and cache is uptodate.
		cac.populateCache();
		return e.getId();
	}
}
