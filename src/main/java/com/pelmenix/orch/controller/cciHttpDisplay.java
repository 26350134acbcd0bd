/*
 * One named view slot on a cciHttpShell. init picks a cciHtmlDisplayFunction from the orchestra
 * templates, keyed by the display type or, for entity displays, by the runtime class of the entity
 * or group named in the "entity" param, and present and process hand their work to it. Displays in
 * one slot stack through parent links, which pop_display unwinds. An entity display needs its
 * shell set before init, because the cache is reached through the shell.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.utils.exceptions.cciException;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class cciHttpDisplay implements Serializable
{
   private cciHttpShell shell = null;
   private cciHttpDisplay parent = null;
   private String type = "";
   private String name = "";
   private String id = ""; 
   private String instance = "";
   private HashMap params = new HashMap();
   /**
    * Stays null until init finds a template; present then returns an empty string and process
    * skips the delegate call.
    */
   cciHtmlDisplayFunction displayFunction = null;

//__________________________________________________________________________
//		CONSTRUCTOR
//__________________________________________________________________________

	public cciHttpDisplay()
	{
	 // Random id from 0 to 9999999; process only acts on actions prefixed with this id and an
	 // underscore, which tells it which display an action targets.
	 this.id = ((int) (Math.random() * 10000000)) + "";
	}

//__________________________________________________________________________
//		GET/SET METHODS
//__________________________________________________________________________

	public cciHttpShell get_shell()
	{
	 return this.shell;
	}

	public String getType()
	{return this.type;}

	public String getName()
	{return this.name;}

	public String getId()
	{return this.id;}

	public String get_instance()
	{return this.instance;}

	public cciHttpDisplay getParent()
	{return this.parent;}

	public void set_instance(String value)
	{this.instance = value;}

	public void set_shell(cciHttpShell shell)
	{this.shell= shell;}

	public void setType(String type)
	{
	 this.type = type;
	}

	public void setName(String name)
	{
	 this.name = name;
	}

   public void set_parent(cciHttpDisplay parent)
   {this.parent = parent;}

	public Object get_param(String key)
	{
	 return this.params.get(key);
	}

	public String getString_param(String key)
	{
	 return (String) this.params.get(key);
	}

	public void set_param(String name, Object value)
	{
	 this.params.put(name, value);
	}

   public void remove_display()
   {
    // Drops the whole slot from the shell, whereas pop_display puts the parent back; both detach
    // this display from its shell.
    this.get_shell().remove_display(this.name);
    this.set_shell(null);
   }

   public void pop_display()
   {
    this.get_shell().pop_display(this.name);
    this.set_shell(null);
   }

//__________________________________________________________________________
//		 INIT
//__________________________________________________________________________

	public void init() throws cciException
	{
	 if (this.type.equals("entity"))
	 {
	  cciEntityGroup g = null;
	  cciEntity e = null;
	  // For entity displays the id becomes the entity key, so actions must then be prefixed with
	  // that key instead of the random id.
	  this.id = (String) params.get("entity");
	  e = this.getCache().getEntity((String) params.get("entity"));
	  // A key that names no entity is tried as a group.
	  if (e == null)
	   g = this.getCache().getGroup((String) params.get("entity"));
	  if ((e == null) && (g == null))
	  {
	   System.out.println("Entity is null"); return;
      }

	  // The template lookup uses the concrete class name of the entity or group, so each class can
	  // map to its own view.
	  if (e != null)
	   this.displayFunction = (cciHtmlDisplayFunction) cciOrchestra.getTemplate("global", "htmldisplay", e.getClass().getName());
      else
       this.displayFunction = (cciHtmlDisplayFunction) cciOrchestra.getTemplate("global", "htmldisplay", g.getClass().getName());
	  return;
     }
 	 // Non-entity types look up the template under the type string itself.
 	 this.displayFunction = (cciHtmlDisplayFunction) cciOrchestra.getTemplate("global", "htmldisplay", this.type);
	 if (this.displayFunction == null)
      System.out.println("However -- the display function turned out to be null " + this.type);
	}

	/**
	 * Same lookup order as init, entity first and then a group with that key; null when neither
	 * exists.
	 */
	public Object getEntity() throws cciException
	{
     Object o = this.getCache().getEntity((String) params.get("entity"));
     if (o != null) return o;
     o = this.getCache().getGroup((String) params.get("entity"));
     return o;
	}


	public String get_global_property(String key)
	{
	 return cciOrchestra.global_env().get_property(key);
	}

//__________________________________________________________________________
//		PRESENT
//__________________________________________________________________________

	public String present(HashMap params) throws cciException
	{
	 try
	 {
 	  if (this.displayFunction != null)
       System.out.println("View class is " + this.displayFunction.getClass().getName());
 	  if (this.displayFunction == null) return "";
	  return this.displayFunction.present(params, this);
     }
     catch (Exception e)
     {
      throw new cciException("Unable to prepare HTML representation", e);
     }
	}

//__________________________________________________________________________
//		PROCESS
//__________________________________________________________________________

	public void process(HttpServletRequest request) throws cciException
	{
	 double start = System.currentTimeMillis();
	 try
	 {
	  String action = request.getParameter("ACTION");
	  if (action == null) return;
	  if (action.equals("LOGOUT"))
	  {
 	   // The string contains "engine", "displays" and "params", so the shell's substring checks
 	   // clear all three.
 	   this.get_shell().release("enginedisplaysparams");
	   return;
      }
	  // Routing example: with id "4711" the action "4711_SAVEENTITY" starts at index 0, and
	  // substring(5) leaves "SAVEENTITY"; actions for other displays return here untouched.
	  if (action.indexOf(this.getId() + "_") != 0) return;
	  action = action.substring(this.getId().length()+1);
	  // Cancel pops back to the parent without letting the view function see the request.
	  if (action.equals("CANCELENTITY"))
	  {
 	   this.pop_display();
 	   return;
      }
	  // The view function runs first so that a save applies the submitted data before the display
	  // is popped.
	  if (this.displayFunction != null)
       this.displayFunction.process(request, this);
	  if (action.equals("SAVEENTITY"))
	  {
  	   this.pop_display();
  	   return;
	  }
     }
     catch (Exception e)
     {
      throw new cciException("Unable to process http request", e);
     }
     // Timing is printed only when no earlier return was taken.
     double end = System.currentTimeMillis();
     System.out.println("Time for processing is " + (end - start));
	}

	public cciCache getCache()
	{
     if (this.get_shell() == null) System.out.println("Null shell!");
	 return this.get_shell().getCache();
	}


}
