/*
 * Groups the entities of one composite instance and builds a display name for it. The constructor
 * adds the holder to its composite's list, and the holder's position in that list later supplies
 * the ordinal used in names. Entities are kept both in insertion order and in a map keyed by id.
 * Lookups by base entity id walk the ordered list.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.utils.exceptions.cciException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class cciCompositeHolder {

	private String id = "";
	private List entities = new ArrayList();
	private cciComposite composite = null;
	private HashMap entitiesMap = new HashMap();


	public String getId() {
		return id;
	}
	
	public void setId(String _id) {
		id = _id;
	}
	
	public List getEntities() {
		return entities;
	}
	
	/**
	 * The argument must be a cciEntity or the cast throws. A repeated id replaces the map entry,
	 * while the list keeps both objects.
	 */
	public void addEntity(Object o) {
		this.entitiesMap.put(((cciEntity) o).getId(), o);		
		this.entities.add(o);
		
	}
	
	public HashMap getEntitiesMap() {
		return entitiesMap;
	}

	public cciComposite getComposite() {
		return composite;
	}

	public void setComposite(cciComposite _composite) {
		composite = _composite;
	}
	
	public cciCompositeHolder(cciComposite _composite) {
		setComposite(_composite);
		// Random whole number from 0 to 9999999, kept as a string.
		id = "" + ((int) (Math.random() * 10000000));
		getComposite().getComposites().add(this);
	}


	/**
	 * Returns the first entity in insertion order whose base entity id matches, or null when none
	 * does.
	 */
	public cciEntity findEntity(String _baseEntityId) {
		ListIterator iter = getEntities().listIterator();
		while (iter.hasNext()) {
			cciEntity entity = (cciEntity) iter.next();
			if (entity.getBaseEntityId().equals(_baseEntityId)) {
				return entity;
			}
		}
		return null;
	}

	
	public String getCompositeName(cciCache cache) throws cciException {
		
		//Calculate ordinal position in list.
		int ordinal = getComposite().getComposites().indexOf(this) + 1;
				
		getComposite().getCompositeName();
		
		// Parse out the name.
		StringTokenizer st = new StringTokenizer(getComposite().getCompositeEntity(), "[]", true);
		String token = "";
		String entityName = "";
		boolean inTag = false;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.equals("[")) {
				inTag = true;
			}
			else if (token.equals("]")) {
				inTag = false;
			} 
			else {
				if (!inTag) {
					entityName = entityName + token;
				} else {
					if (token.charAt(0) == '$') {
						entityName = entityName + token.substring(1) + " " + ordinal;
					} else {
						entityName = entityName + getEntityName(token, cache);
					}
				}
			}
		}
		
		return entityName;
	}


	/**
	 * Looks up the entity named by the token. It prefers this holder's own entity with the same
	 * base id, so that instance's selection is used, and falls back to the cached entity's
	 * selection. It returns "" when no entity has that name.
	 */
	private String getEntityName(String token, cciCache cache) throws cciException {
		// Resolve reference
		cciEntity ee = cache.getEntity("name", token);
		
		// Find the corresponding Entity in the composite list.
		cciEntity ce = null;
		if (ee != null) { 
			ce = findEntity(ee.getBaseEntityId());
		}
		
		// Return the current name.
		if (ce != null) {
			return ce.getSlot("selection", cache);
		}
		else if (ee != null) {
			return ee.getSlot("selection", cache);
		}
		else {
			return "";
		}
	}
	
	
}
