package com.pelmenix.orch.controller;

import com.pelmenix.dba.DbException;
import com.pelmenix.orch.auxilliary.cciEnv;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for controllers
 * Controller represents an object capable of taking client request as input, processing it and generating a proper response
 */
public class cciMvcController implements Cloneable
{
 private cciMvcShell shell = null;
 private HashMap params = new HashMap();
 private String id = null;
 
 public cciMvcController(cciMvcShell shell)
 {
  this.shell = shell;
 }
 
 public cciMvcController()
 { }

 public String getId()
 {
  return id;
 }
 
 /**
  * Gets controller name (The name is supposed to be used in the form http parameters to identify the controller):
  * Example :
  * Request: http://localhost/orchestra?APPLICATION=portal&CONTROLLER=menu&ACTION=SellClick&PARAM=x
  * The request is targetted to controller Menu.
  */
 public String getName()
 {
  // Subclasses override this. The shell files controllers under this name, and the last one added
  // under a name is the one it returns.
  return "Null";
 }
 
 public void setShell(cciMvcShell shell)
 {
  this.shell = shell;
 }
 
 public cciMvcShell getShell()
 {
  return shell;
 }

 /**
  * Default does nothing. Subclasses handle the request.
  */
 public void processRequest(HttpServletRequest request) throws cciException, DbException, Exception
 {
 }
 
 public void processUploadRequest(HttpServletRequest request, HashMap params) throws cciException, DbException, Exception
 {
 }
 
 public void processRequest(HashMap params) throws cciException
 {
 }
 
 public cciCache getCache(String id)
 {
  return shell.getCache(id);
 }
 
 public String toString()
 {
  return "Controller is " + this.getId() + ":" + this.getName();
 }
 
 /**
  * Shallow copy via Object.clone, so the copy shares the params map and shell. Returns null if
  * cloning throws.
  */
 public cciMvcController cloneThis()
 {
  try
  {
   return (cciMvcController) clone();
  } catch (Exception ex)
  {
   return null;
  }
 }
 
 /**
  * Default returns null, meaning this controller produces no control.
  */
 public HashMap generateControl(HashMap params) throws cciException
 {
  return null;
 }
 
 public void setId(String id)
 {
  this.id = id;
 }
 
 public cciEnv getEnv()
 {
  // Needs a shell. The environment follows the shell's application name.
  return cciOrchestra.getEnv(this.getShell().getApplicationName());
 }
 
 public String getStringParam(String key)
 {
  return (String) params.get(key);
 }

 public void setParam(String id, Object param)
 {
  params.put(id, param);
 }
}
