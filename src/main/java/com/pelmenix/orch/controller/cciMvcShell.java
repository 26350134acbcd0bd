/*
 * Per-session hub for MVC requests: it holds named caches, user references, attribute and value
 * maps, and a registry of controllers copied from the application environment. processRequest
 * routes on the CONTROLLER parameter and otherwise falls back to processRequestOld. That method
 * dispatches on ACTION to a controller found by id or by name, and also to the "NORMAL"
 * controller. The controller maps are built lazily by loadControllers on the first request, and
 * generateControl reuses the same lookup to build control HTML.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.components.template.cciTemplate;
import com.pelmenix.dba.DbException;
import com.pelmenix.dba.DbObject;
import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciUser;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.logger.OrchestraLogger;
import com.pelmenix.utils.upload.ServletUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
  This object is only meant for the Web front end, and has functions that can control Web displays.

  MVC
 */
public class cciMvcShell implements Serializable
{
 /**
  * Shells made without a name serve the "global" application.
  */
 public cciMvcShell()
 {
  this("global");
 }
 
 public cciMvcShell(String applicationName)
 {
  setApplicationName(applicationName);
 }

 private HashMap attributes = new HashMap();
 private HashMap values = new HashMap();
 private HashMap cacheMap = new HashMap();
 private cciUser cciUser = null;
 private DbObject user = null;
 private Object user2 = null;
 private long lastUsed = 0;
 private String applicationName = "";
 /**
  * Both stay null until loadControllers runs; controllersByName maps a controller name to a list
  * of ids, and the last entry is the one that lookups by name return.
  */
 private HashMap controllersByName = null;
 private HashMap controllersById = null;

 public long getLastUsed()
 {
  return this.lastUsed;
 }

 public void setLastUsed()
 {
  this.lastUsed = System.currentTimeMillis();
 }
 
 /**
  * Needs the maps from loadControllers. The shell is set before cloning so the copy carries it,
  * and the copy, not the passed controller, is registered under a fresh random id from 0 to
  * 9999999.
  */
 public void addController(cciMvcController controller)
 {
  if (controller == null) return;
  controller.setShell(this);
  String name = controller.getName();
  if (controllersByName.get(name) == null)
   controllersByName.put(name, new ArrayList());
  List l = (List) controllersByName.get(name);
  cciMvcController newController = controller.cloneThis();
  newController.setId(((int) (Math.random() * 10000000)) + "");
  l.add(newController.getId());
  controllersById.put(newController.getId(), newController);
 }
 
 /**
  * Removes the id from both maps; a controller whose name has no list is only dropped from the id
  * map.
  */
 private void removeController(cciMvcController controller)
 {
  String id = controller.getId();
  controllersById.remove(id);
  List l = (List) controllersByName.get(controller.getName());
  if (l == null) return;
  l.remove(id);
 }
 
 private void removeControllerById(String id)
 {
  removeController((cciMvcController) controllersById.get(id));
 }
 
 /**
  * Removes only the most recently added controller for the name, the same one getControllerByName
  * returns.
  */
 public void removeControllerByName(String name)
 {
  List l = (List) controllersByName.get(name);
  if ((l == null) || (l.size() == 0)) return;
  String id = (String) l.get(l.size() - 1);
  removeControllerById(id);
 }
 
 public cciMvcController getControllerById(String id)
 {
  return (cciMvcController) controllersById.get(id);
 }
 
 public cciMvcController getControllerByName(String name)
 {
  List l = (List) controllersByName.get(name);
  if ((l == null) || (l.size() == 0)) return null;
  String id = (String) l.get(l.size() - 1);
  return getControllerById(id);
 }

 /**
  * Each cache added is stamped with this shell's application name, and an instance also gets this
  * shell as its back-reference.
  */
 public void addCache(String id, cciCache cache)
 {
  cacheMap.put(id, cache);
  cache.setApplicationName(getApplicationName());
  if (cache instanceof cciInstance)
   ((cciInstance) cache).setShell(this);
 }

 /**
  * The removed cache is cleared as well as unmapped; an unknown id does nothing.
  */
 public void removeCache(String id) throws cciException
 {
  cciCache ch = (cciCache) cacheMap.remove(id);
  if (ch != null)
   ch.clear();
 }

 public cciCache getCache(String id)
 {
  return (cciCache) cacheMap.get(id);
 }

 /**
  * Creates an empty instance under cacheName and binds it to the application's model with that
  * name.
  */
 public void loadDocumentByModelName(String cacheName, String modelName) throws cciException
 {
  this.addCache(cacheName, new cciInstance());
  this.getCache(cacheName).setApplicationName(this.getApplicationName());
  ((cciInstance) this.getCache(cacheName)).setModel(cciOrchestra.getModelByName(this.applicationName, modelName));
 }
 
 public void loadModelByName(String cacheName, String modelName) throws cciException
 {
  this.addCache(cacheName, cciOrchestra.findModelByName(this.applicationName, modelName));
 }
 
 public void loadModelById(String cacheName, String modelId) throws cciException
 {
  this.addCache(cacheName, cciOrchestra.findModelById(this.applicationName, modelId));
 }
 
 public void setUser(DbObject user) throws cciException
 {
  this.user = user;
 }

 public void setUser2(Object user) throws cciException
 {
  this.user2 = user;
 }

 public DbObject getUser()
 {
  return this.user;
 }

 public Object getUser2()
 {
  return this.user2;
 }

 public void setCCIUser(cciUser user)
 {
  this.cciUser = user;
 }
 
 public cciUser getCCIUser()
 {
  return this.cciUser;
 }

 public Object getAttribute(String key)
 {
  return attributes.get(key);
 }

 public Object getValue(String key)
 {
  return values.get(key);
 }

 public void setAttribute(String key, Object val)
 {
  attributes.put(key, val);
 }

 public void setValue(String key, Object val) throws cciException
 {
  values.put(key, val);
 }

 public Object removeValue(String key)
 {
  return values.remove(key);
 }

 public String getStringAttribute(String key)
 {
  return (String) attributes.get(key);
 }

 public String getStringValue(String key)
 {
  return (String) values.get(key);
 }
 
 /**
  * Before loading this does nothing; afterwards the maps stay empty but non-null, so later
  * requests do not reload them and lookups by name find nothing.
  */
 public void removeAllControllers()
 {
  if (controllersById == null) return;
  controllersById.clear();
  controllersByName.clear();
 }

 public void invalidate(String id) throws cciException
 {
  removeAllControllers();
  this.releaseCache(id);
 }
 
 private void loadControllers()
 {
  this.controllersById = new HashMap();
  this.controllersByName = new HashMap();
  // Each controller registered in the application environment is cloned into this shell.
  Iterator i = cciOrchestra.getEnv(this.applicationName).getControllers().values().iterator();
  while (i.hasNext())
   addController((cciMvcController) i.next());
 }

 /**
  * Expects loadControllers to have run, as processRequestOld does before calling it. Navigation
  * params are stored first, and LOGOUT clears the DbObject user. The controller that
  * cciId.first(1) of the action names, by id and else by name, handles the map, and then "NORMAL"
  * handles it too.
  */
 public void processUploadRequest(HashMap map) throws cciException, Exception
 {
  this.setLastUsed();
  registerParameter(map, "NEXTPAGE");
  registerParameter(map, "THISPAGE");
  registerParameter(map, "PAGEPARAMS");
  registerParameter(map, "PROMPT");
  String action = (String) map.get("ACTION");
  if (action == null) return;
  cciId cid = new cciId(action);
  if (action.equals("LOGOUT"))
  {
   this.user = null;
   return;
  }

  if (this.getControllerById(cid.first(1)) != null)     
   getControllerById(cid.first(1)).processRequest(map);
  else if (this.getControllerByName(cid.first(1)) != null)
   getControllerByName(cid.first(1)).processRequest(map);
  getControllerByName("NORMAL").processRequest(map);   
 }

 public void processRequest(HttpServletRequest request) throws cciException
 {
  try
  {
   // A request without CONTROLLER goes to the ACTION-based path.
   String controllerName = request.getParameter("CONTROLLER");   
   if (controllerName == null)
   {
    processRequestOld(request);
    return;
   }
   
   setLastUsed();

   if (controllersById == null)
    loadControllers();     

   cciMvcController controller = getControllerByName(controllerName);
   if (controller == null)
    throw new cciException("Cannot find controller: " + controllerName);
   controller.processRequest(request);
  }
  catch(Exception e)
  {
   // Every failure, including a missing controller, reaches the caller as a cciException.
   throw new cciException(e);
  }
 }

 public void processRequestOld(HttpServletRequest request) throws cciException
 {
  try
  {
   this.setLastUsed();
   registerParameter(request, "NEXTPAGE");
   registerParameter(request, "THISPAGE");
   registerParameter(request, "PAGEPARAMS");
   registerParameter(request, "PROMPT");

   if (controllersById == null)
    loadControllers();     
   
   String action = request.getParameter("ACTION");
   // A query with no ACTION is treated as a multipart form, and its parsed fields are dispatched
   // instead.
   if (action == null)
   {	   
    processUploadRequest(ServletUtils.getMultiPartParams(request));
    return;
   }
   
   if (action.equals("LOGOUT"))
   {
    this.cciUser = null;
    return;
   }

   cciId cid = new cciId(action);

   // Here "NORMAL" runs before the targeted controller, the reverse of the order in the map-based
   // upload path.
   if (getControllerByName("NORMAL") != null)
    getControllerByName("NORMAL").processRequest(request);
    
   if (getControllerById(cid.first(1)) != null)     
    getControllerById(cid.first(1)).processRequest(request);
   else if (this.getControllerByName(cid.first(1)) != null)
    getControllerByName(cid.first(1)).processRequest(request);   
  } catch (Exception e)
  {
   throw new cciException(e);
  }
 }

 /**
  * Routes a multipart request by the CONTROLLER field parsed from its body and passes the parsed
  * fields to that controller.
  */
 public void processUploadRequest(HttpServletRequest request) throws cciException, DbException, Exception
 {
  HashMap params = ServletUtils.getMultiPartParams(request);
  String controllerName = (String) params.get("CONTROLLER");
  this.setLastUsed();

  if (controllersById == null)
   loadControllers();     

  cciMvcController controller = getControllerByName(controllerName);
  if (controller == null)
   throw new cciException("Cannot find controller: " + controllerName);
  controller.processUploadRequest(request, params);
 }

 /**
  * Only non-empty values are stored, so a value from an earlier request stays until a later
  * request supplies a new one.
  */
 public void registerParameter(HttpServletRequest request, String param) throws cciException
 {
  if ((request.getParameter(param) != null) && (!request.getParameter(param).equals("")))
   setValue(param, request.getParameter(param));
 }

 public void registerParameter(Map map, String param) throws cciException
 {
  String p = (String) map.get(param);
  if ((p != null) && (!p.equals("")))
   setValue(param, p);
 }
 
 public String getApplicationName()
 {
  return applicationName;
 }
 
 public void setApplicationName(String applicationName)
 {
  this.applicationName = applicationName;
 }
 
 /**
  * ENTITY_NAME takes priority: the entity of that name in the "main" cache renders itself, with
  * the stored PAGEPARAMS and PROMPT added to the caller's params map. Otherwise CONTROL_NAME adds
  * the model image paths and picks a controller the same way actions do, falling back to "NORMAL".
  * The result is null when neither key is set, when there is no "main" cache, or when the entity
  * is missing.
  */
 public HashMap generateControl(HashMap params) throws cciException
 {
  String entity_name = (String)params.get("ENTITY_NAME");
  if(entity_name != null)
  {
   if(getCache("main") == null) return null;
   cciEntity entity = getCache("main").getEntity("name", entity_name);
   params.put("PAGEPARAMS", getStringValue("PAGEPARAMS"));
   params.put("PROMPT", getStringValue("PROMPT"));
   if(entity != null)
    return (HashMap)entity.generateHtml(getCache("main"), params);
   else
    OrchestraLogger.getInstance().debug("Entity is null");
  }
  else
  {
   entity_name = (String)params.get("CONTROL_NAME");
   if(entity_name != null)
   {
    params.put("model_image_path", cciOrchestra.getEnv(this.getApplicationName()).get_property("model_image_path"));
    params.put("model_rpath", cciOrchestra.getEnv(this.getApplicationName()).get_property("model_rpath"));
    cciId cid = new cciId(entity_name);
    if (getControllerById(cid.first(1)) != null)     
     return getControllerById(cid.first(1)).generateControl(params);
    else if (this.getControllerByName(cid.first(1)) != null)
     return getControllerByName(cid.first(1)).generateControl(params);   
    else
     return getControllerByName("NORMAL").generateControl(params);
   }   
  }
  return null;
 }
 
 public void saveModel(String cacheName) throws cciException, DbException 
 {
 }

 /**
  * Releasing clears the cache and drops it from the map; invalidate also drops every controller
  * first.
  */
 public void releaseCache(String cacheName) throws cciException
 {
  this.getCache(cacheName);
  removeCache(cacheName);
 }

 public cciEnv getEnv()
 {
  return cciOrchestra.getEnv(this.applicationName);
 }

 public cciTemplate findTemplate(String typeName, HashMap criteria) throws cciException
 {
  return null;
 }
}
