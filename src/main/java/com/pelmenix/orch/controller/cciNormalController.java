/*
 * Applies posted values of the main configuration to its entities and renders the entity the
 * caller names. Both processRequest forms reduce their input to a map of value arrays and a map of
 * single params before process runs.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.dba.DbException;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.utils.exceptions.cciException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The controller NORMAL of the wizard: hands each posted field eE<entityId>[_sub] (a sheet cell
 * posts <entityId>_<cell>) with all its values to the process of its entity on the cache main,
 * then the link that submitProcForm posted (ACTION eE<entityId>, PARAMS the selection);
 * renders the entity named CONTROL_NAME
 */
public class cciNormalController extends cciMvcController
{
 public String getName()
 {
  return "NORMAL";
 }

 public void processRequest(HttpServletRequest request) throws cciException, DbException, Exception
 {
  // values keeps every value of a multi-valued field, such as several checked boxes; params keeps
  // only the first.
  HashMap values = new HashMap();
  HashMap params = new HashMap();
  Enumeration names = request.getParameterNames();
  while (names.hasMoreElements())
  {
   String name = (String) names.nextElement();
   values.put(name, request.getParameterValues(name));
   params.put(name, request.getParameter(name));
  }
  process(values, params);
 }

 public void processRequest(HashMap params) throws cciException
 {
  HashMap values = new HashMap();
  Iterator i = params.keySet().iterator();
  while (i.hasNext())
  {
   String name = (String) i.next();
   // Only String params become one-element arrays; any other entries stay only in params.
   if (params.get(name) instanceof String)
    values.put(name, new String[] {(String) params.get(name)});
  }
  process(values, params);
 }

 private void process(HashMap values, HashMap params) throws cciException
 {
  cciCache cache = getCache("main");
  Iterator i = values.keySet().iterator();
  while (i.hasNext())
  {
   String name = (String) i.next();
   // Each field name is read as an id whose first part names the entity; names that resolve to no
   // entity are skipped.
   cciId cid = new cciId(name);
   cciEntity entity = cache.getEntity(cid.first(1));
   if (entity != null)
    entity.process((String[]) values.get(name), cid, cache, params);
  }
  String action = (String) params.get("ACTION");
  // Runs after all field values are applied, so the posted link sees the state those fields set;
  // only an ACTION starting with eE names an entity.
  if ((action != null) && action.startsWith("eE"))
  {
   cciEntity entity = cache.getEntity(new cciId(action).first(1));
   if (entity != null)
    entity.process(new String[] {(String) params.get("PARAMS")}, null, cache, params);
  }
 }

 public HashMap generateControl(HashMap params) throws cciException
 {
  // A missing or unknown CONTROL_NAME gives a cciException rather than an empty control.
  cciEntity entity = getCache("main").getEntity("name", (String) params.get("CONTROL_NAME"));
  if (entity == null)
   throw new cciException("Cannot find entity: " + params.get("CONTROL_NAME"));
  return (HashMap) entity.generateHtml(getCache("main"), params);
 }
}
