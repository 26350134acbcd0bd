/*
 * Per-session holder for web views: a name-to-display map where each slot stacks displays through
 * parent links, a param map, and the one cache those displays read. edit and load_document choose
 * that cache and set editModel. set_display pushes or replaces a display and runs its init, and
 * process_request forwards a request to every display, which may pop or remove itself. present
 * renders one slot, and release and release_all clear state.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.orch.auxilliary.cciLoad;
import com.pelmenix.orch.auxilliary.cciOrchestra;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciModel;
import com.pelmenix.utils.exceptions.cciException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
This object is only meant for the Web front end, and has functions that can control Web displays.
*/

public class cciHttpShell implements Serializable
{
   /**
    * Exceptions from the preload are ignored, so constructing a shell does not fail on them.
    */
   public cciHttpShell()
   {
    try
    {
     cciOrchestra.test_preload();
    }
    catch (Exception e) {;}
   }


//__________________________________________________________________________
//		INSTANCE VARIABLES
//__________________________________________________________________________

    private TreeMap params = new TreeMap();
    private long last_used = 0;
    /**
     * Sorted by display name, which fixes the order in which process_request visits the displays.
     */
    private TreeMap displays = new TreeMap();
    /**
     * True when the cache holds a cciModel being edited, false when it holds a cciInstance
     * configuration.
     */
    private boolean editModel = false;
    private cciCache cache = null;

    public cciCache getCache()
    {return cache;}
    public void setCache(cciCache cache)
    {this.cache = cache;}
//__________________________________________________________________________
//      GET/SET METHODS
//__________________________________________________________________________
    public long get_last_used()
    {
     return this.last_used;
    }

    public void set_last_used()
    {
     this.last_used = System.currentTimeMillis();
    }

    public Map get_displays()
    {return this.displays;}

    public String get_param(String key)
    {return (String) this.params.get(key);}

    public void set_param_object(String key, Object value)
    {this.params.put(key, value);}

    public Object get_param_object(String key)
    {return this.params.get(key);}

    public void set_param(String key, String value)
    {this.params.put(key, value);}


    public boolean editModel()
    {return this.editModel;}

//______________________________________________________________
//		PREPARE object
//______________________________________________________________

	public void set_display(String name, String type, String param, boolean replace) throws cciException
	{
     // Example: if slot "main" holds A, set_display("main", ..., false) makes the new display B
     // with parent A, and a later pop_display("main") restores A; with replace true, A is popped
     // first, so B takes A's parent instead.
     try
     {
      cciHttpDisplay c = new cciHttpDisplay();
      c.set_shell(this);
      c.setName(name);
      c.setType(type);
      // param must not be null; the empty string means no parameter. Entity displays store it
      // under "entity", others under "display_param".
      if (!param.equals(""))
      {
       if (type.equals("entity"))
        c.set_param("entity", param);
       else
        c.set_param("display_param", param);
      }
      if (replace) this.pop_display(name);
      cciHttpDisplay parent = (cciHttpDisplay) this.displays.get(name);
      if (parent != null) c.set_parent(parent);
      // The slot is emptied before init, so if init throws, the name is left with no display and
      // the error is wrapped below.
      this.displays.remove(name);
	  c.init();
      this.displays.put(name, c);
      System.out.println("Added view " + name + " of type " + type);
      }
      catch (Exception e)
      {
       throw new cciException("Unable to set display", e);
      }
	}

    /**
     * Both checks reduce to whether a cache is set; editModel does not change the answer.
     */
    public boolean loaded()
    {
     if ((this.editModel) && (this.getCache() != null)) return true;
     if ((!this.editModel) && (this.getCache() != null)) return true;
     return false;
    }

    public void edit(String key, String type) throws cciException
    {

	  // Types other than model, config and newconfig leave the shell unchanged.
	  if (type.equals("model"))
	  {
	   this.editModel = true;
	   // Key "0" means a new model with a random id from 0 to 9999999, marked by the "newmodel"
	   // param; any other key loads that model.
	   if (!key.equals("0"))
	   {
	    cciModel m = cciOrchestra.findModelById("global", key);
	    this.setCache(m);
	   }
	   else
        {
         cciModel m = new cciModel();
         m.setModelId(((int) (Math.random() * 10000000)) + "");
         this.setCache(m);
         set_param("newmodel", "yes");
        }
	   ((cciModel) this.getCache()).unlock();
	  }
	  else if (type.equals("config"))
	  {
	   // A config is loaded from the "db" source by key; newconfig instead starts an empty
	   // instance bound to the model with that key.
	   this.editModel = false;
	   cciInstance instance = cciLoad.load_instance(key, "db");
       this.setCache(instance);
	  }
      else if (type.equals("newconfig"))
	  {
	   this.editModel = false;
	   this.setCache(new cciInstance());
	   ((cciInstance) this.getCache()).setModel(cciOrchestra.getModelById("global", key));
	  }
    }

    public void load_document(String type, String key) throws cciException
    {
     // Both document types first resolve the model id from the model name through cciLoad.
     if (type.equals("new_config_byModelname"))
     {
   	  this.editModel = false;
 	  this.setCache(new cciInstance());
 	  String modelId = cciLoad.getModelId("global", "name", key);
 	  System.out.println("Model Id is " + modelId);
 	  ((cciInstance) this.getCache()).setModel(cciOrchestra.getModelById("global", modelId));
     }
     else if (type.equals("model_by_name"))
     {
	  this.editModel = true;
	  String modelId = cciLoad.getModelId("global", "name", key);
	  this.setCache(cciOrchestra.findModelById("global", modelId));
     }
    }

    public cciHttpDisplay get_display(String name)
    {
     return (cciHttpDisplay) this.displays.get(name);
    }

    public void remove_display(String name)
    {
     this.displays.remove(name);
    }

    /**
     * The slot gets the removed display's parent, or disappears if there is none or the slot was
     * already empty.
     */
    public void pop_display(String name)
    {
     cciHttpDisplay c = (cciHttpDisplay) this.displays.get(name);
     this.displays.remove(name);
     if (c != null)
     {
      c = c.getParent();
      if (c != null) this.displays.put(name, c);
     }
    }

//__________________________________________________________________________
//		PROCESS REQUEST
//__________________________________________________________________________

    public String process_request(HttpServletRequest request) throws cciException
    {
     // Keys are copied before any display runs, because a display's process can pop or remove
     // entries; the null check skips names emptied in the meantime.
     int size = this.displays.size();
     String[] keys = new String[size];
     int index = 0;
     cciHttpDisplay c;
     Iterator i = this.displays.keySet().iterator();
     while (i.hasNext())
     {
      keys[index] = (String) i.next();
      index++;
     }
     for (int j=0; j < size; j++)
     {
      c = (cciHttpDisplay) this.displays.get(keys[j]);
      if (c != null)
      {
       c.process(request);
      }
     }
     return "";
    }


//__________________________________________________________________________
//		RELEASE
//__________________________________________________________________________

    public void release(String contents) throws cciException
    {
     // Matching is by substring, so one string can ask for several parts: "enginedisplaysparams"
     // clears all three. The engine part drops the cache only in model-edit mode, then leaves
     // config mode set.
     if (contents.indexOf("displays") >= 0)
      this.displays.clear();
     if (contents.indexOf("params") >= 0)
      this.params.clear();
     if (contents.indexOf("engine") >= 0)
     {
      if (this.editModel)
       this.setCache(null);
      this.editModel = false;
     }
    }

    public void release_all() throws cciException
    {
     // Unlike release, the cache is dropped whatever the mode, editModel is kept, and last_used is
     // refreshed.
     this.displays.clear();
     this.params.clear();
     this.setCache(null);
     this.set_last_used();
    }

//__________________________________________________________________________
//		PRESENT
//__________________________________________________________________________

    public String present(String name, HashMap params) throws cciException
    {
     cciHttpDisplay c = this.get_display(name);
     if (c != null)
     {
          // Without params the display is rendered against the global environment properties; a
          // missing slot renders as an empty string.
          if (params != null)
           return c.present(params);
          else
           return c.present(cciOrchestra.global_env().get_properties());
     }
     return "";
    }
}
