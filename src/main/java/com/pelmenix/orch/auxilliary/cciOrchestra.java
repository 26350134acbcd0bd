package com.pelmenix.orch.auxilliary;

import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.controller.cciHttpShell;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The loading class for Orchestra
 * 
 * This is a static class that controls access to models.  Orchestra uses static classes because there is only one set of
 * models.  The model needs to be loaded and then available whenever needed in the Java code.
 */
public class cciOrchestra
{

    // modelsById is a hash table indexed by ID
    private static HashMap modelsById = new HashMap();

    // modelsByName is a hash table indexed by model Name
    private static HashMap modelsByName = new HashMap();

    /** list of cciHttpShell containing sessions datas */
    private static java.util.List shells = new java.util.ArrayList();
    // environments store the *.env.xml environments (globals, etc. ...)
    private static HashMap environments = new HashMap();
    public static String orchestraId = "";

    /** la variable qui gère la lecture du fichier d'environnement */
    private static boolean loaded = false;

    /** pour chaque model, enregistre le temps d'accès le plus récent */
    private static HashMap modelsAge = new HashMap();

    /**
     * getter of the Orchestra id
     */
    public static String id()
    {
        return orchestraId;
    }

    /**
     * whether the environment has been loaded
     */
    public static boolean loaded()
    {
        return loaded;
    }

    /**
     * on récupère un template depuis un environnement déterminé (appName)
     */
    public static Object getTemplate(String appName, String property, String key)
    {
        return getEnv(appName).getTemplate(property, key);

    }

    /**
     * on récupère un template depuis l'environnement global
     */
    public static String getTemplate(String key)
    {
        return (String) global_env().getTemplate("template", key);

    }

    /**
     * on récupère un template depuis un environnement déterminé (appName)
     */
    public static String getTemplate(String appName, String key)
    {
        return (String) getEnv(appName).getTemplate("template", key);
    }

    /**
     * Every model access comes through here. It refreshes the access time of the given id, but
     * only if that id is already in modelsById. It then evicts every model idle longer than
     * modelMaxAge, in milliseconds, so any lookup can unload other models.
     */
    private static synchronized void setModelAge(String key)
    {
        String maxAge = global_env().get_property("modelMaxAge");
        if (modelsById.containsKey(key))
            modelsAge.put(key, new Long(System.currentTimeMillis()));
        // 30 * 60 * 1000 = 1,800,000 ms. This applies when the property is absent, and the catch
        // below restores it when the property is not a number.
        long modelMaxAge = 30 * 60 * 1000; // defaults to 30 minutes
        try
        {
            if (maxAge != null)
                modelMaxAge = Long.parseLong(maxAge);
        }
        catch (Exception e)
        {
            modelMaxAge = 30 * 60 * 1000;
        }
        unloadModels(checkModelAge(modelMaxAge));
    }

    /**
     * Expired ids are collected into a list instead of being removed here, because removing from
     * modelsAge while iterating its key set would break the iterator. Returns null, not an empty
     * list, when nothing has expired.
     */
    private static java.util.List checkModelAge(long maxAge)
    {
        ArrayList removeModels = null;
        long ctime = System.currentTimeMillis();
        for (Iterator mIt = modelsAge.keySet().iterator(); mIt.hasNext();)
        {
            String modelId = (String) mIt.next();
            Long age = (Long) modelsAge.get(modelId);
            if (age != null && (ctime - age.longValue()) > maxAge)
            {
                if (removeModels == null)
                    removeModels = new ArrayList();
                removeModels.add(modelId);
            }
        }
        return removeModels;
    }

    /**
     * A null list means nothing expired. Each id is dropped from all three maps, so name lookups
     * cannot keep handing out an evicted model.
     */
    private static void unloadModels(java.util.List removeModels)
    {
        if (removeModels != null)
        {
            for (Iterator mIt = removeModels.iterator(); mIt.hasNext();)
            {
                String modelId = (String) mIt.next();
                // The name map is keyed by name, so the entry is found by its value, the model
                // held under this id. Collection.remove drops a single matching entry.
                modelsByName.values().remove(modelsById.get(modelId));
                modelsById.remove(modelId);
                modelsAge.remove(modelId);
            }
        }
    }

    /**
     * on recharge un modèle pour une application donnée
     */
    public static synchronized void reloadModel(String appName, String key) throws cciException
    {
        // The old model is removed from both maps before reloading. If the load below throws, the
        // model stays unloaded.
        modelsByName.values().remove(modelsById.remove(key));
        cciModel ret = findModelById(appName, key);
        ret.setApplicationName(appName);
        ret.lock(); // should be locked after 1st retrieval from the data base
        modelsById.put(key, ret);
        setModelAge(key);
    }

    /**
     * on récupère un modèle pour un application donnée <br>
     * <br>
     * si le modèle n'est pas présent on va le charger.
     * 
     * @param appName
     *            application name
     * @param key
     *            model id
     */
    public static synchronized cciModel getModelById(String appName, String key) throws cciException
    {
        // On a miss the model is loaded and stored under the requested id only, not under its
        // name.
        cciModel ret = (cciModel) modelsById.get(key);
        if (ret == null) {
            ret = findModelById(appName, key);
            ret.setApplicationName(appName);
            ret.lock(); // pour empêcher la génération du code dans l utalisation des modèle
            if (modelsById.get(key) == null) {
                modelsById.put(key, ret);
            }
            // The caller always receives the instance held in the map.
            ret = (cciModel) modelsById.get(key);
        }
        setModelAge(key);
        return ret;
    }

    /**
     * get a model for the specified application <br>
     * <br>
     * to call this method:<br>
     * <code>
     * cciOrchestra. getModelByName((String) appName, (String) modelName);
     * </code>
     * 
     * @param appName
     *            application name
     * @param name
     *            model name
     */
    public static synchronized cciModel getModelByName(String appName, String name) throws cciException
    {
        // A model loaded by name is registered under both its name and its id, so id lookups and
        // age eviction also see it.
        cciModel ret = (cciModel) modelsByName.get(name);

        if (ret == null)
        {
            ret = findModelByName(appName, name);
            ret.setApplicationName(appName);
            ret.lock(); // pour empêcher la génération du code dans l utalisation des modèle
            if (modelsByName.get(name) == null)
            {
                modelsByName.put(name, ret);
                modelsById.put(ret.getModelId(), ret);
            }
        }
        // The age is keyed by the model's own id, not by the name that was asked for.
        setModelAge(ret.getModelId());
        return ret;
    }

    /**
     * Never loads. Returns null when the id is not cached.
     */
    public static synchronized cciModel getModelById(String key) throws cciException
    {
        setModelAge(key);
        return (cciModel) modelsById.get(key);
    }

    /**
     * Registers under the id only, so a name lookup still loads its own copy.
     */
    public static synchronized void putModel(String key, cciModel model) throws cciException
    {
        modelsById.put(key, model);
        setModelAge(key);
    }

    /**
     * return, and let him login and obey to orchestra rules
     */
    public static cciHttpShell get_shell(cciHttpShell shell) throws cciException
    {
        // Only in DEMO login mode is the number of shells capped; other modes return the argument
        // untracked. maxshells defaults to 30 and stays 30 when the property is not a number.
        String logintype = global_env().get_property("logintype");
        if (logintype != null && logintype.equals("DEMO"))
        {
            int maxshells = 30;
            if (global_env().get_property("maxshells") != null)
            {
                try
                {
                    maxshells = Integer.parseInt(global_env().get_property("maxshells"));
                }
                catch (Exception e)
                {
                }
            }

            // Below the cap, the caller's shell is kept and used as is.
            if (shells.size() < maxshells)
            {
                shells.add(shell);
                return shell;
            }
            // reuse the least recently used shell
            long min = System.currentTimeMillis();
            cciHttpShell ret = shell;
            // At the cap, the caller's shell is replaced by the least recently used stored shell,
            // which is released before being handed out.
            for (int i = 0; i < maxshells; i++)
            {
                cciHttpShell temp = (cciHttpShell) shells.get(i);
                // 5,000,000 ms is about 83 minutes. Shells idle longer than that are released even
                // when they are not the one chosen.
                if (System.currentTimeMillis() - temp.get_last_used() > 5000000)
                    temp.release_all();
                if (temp.get_last_used() < min)
                {
                    ret = temp;
                    min = temp.get_last_used();
                }
            }
            ret.release_all();
            return ret;
        }
        return shell;
    }

    /**
     * load a model by id for the given application
     */
    public static cciModel findModelById(String appName, String id) throws cciException
    {
        try
        {

            // Any failure here, including an exception from the steps that follow, surfaces as a
            // cciException.
            cciModel m = cciLoad.loadModelById(appName, id);
            m.setApplicationName(appName);
            m.lock(); // pour empêcher la génération du code dans l utalisation des modèle
            return m;
        }
        catch (Exception e)
        {
            throw new cciException("Unable to load Model with id " + id + " for app " + appName, e);
        }
    }

    /**
     * load a model by name for the given application
     */
    public static cciModel findModelByName(String appName, String name) throws cciException
    {
        try
        {
            cciModel m = cciLoad.loadModelByName(appName, name);
            m.setApplicationName(appName);
            m.lock(); // pour empêcher la génération du code dans l utalisation des modèle
            return m;
        }
        catch (Exception e)
        {
            throw new cciException("Unable to load Model", e);
        }
    }

    /**
     * on ajoute un modèle dans Orchestra
     * 
     * @param m
     *            the model
     */
    public static synchronized void addModel(cciModel m) throws cciException
    {
        modelsById.put(m.getModelId(), m);
        setModelAge(m.getModelId());
    }

    /**
     * pour tester le préchargement <br>
     * on charge l'environnement global depuis un fichier ou une URL
     */
    public static void test_preload(String path, String type) throws cciException
    {
        if (!loaded)
            preload(path, type);
    }

    /**
     * pour tester le préchargement <br>
     * on charge l'environnement global depuis un fichier env.xml local
     */
    public static void test_preload() throws cciException
    {
        if (!loaded)
            preload("env.xml", "file");
    }

    /**
     * accès à la base du GE
     */
    public static DBAccess global_db()
    {
        return (global_env().db("default_connection"));
    }

    /**
     * Chargement d'un environnement par défaut
     */
    public static cciEnv global_env()
    {
        return getEnv("global");
    }

    /**
     * get an env by name if doesn't exists, we create a new one
     */
    public static cciEnv getEnv(String envName)
    {
        // Creates an empty environment on first request, so this method, and global_env, never
        // return null.
        if (environments.get(envName) == null)
        {
            cciEnv env = new cciEnv();

            environments.put(envName, env);
        }

        return (cciEnv) environments.get(envName);

    }

    /**
     * load a cciEnv
     */
    public static void preload(String path, String type) throws cciException
    {
        preload("global", path, type);

    }

    public static String getApplicationName()
    {
        // preload stores the environment name under this key in the same map that holds the
        // environments.
        return (String) environments.get("APPLICATIONNAME");
    }

    /**
     * load a cciEnv if he doesn't already exist.
     */
    public static void preload(String envName, String path, String type) throws cciException
    {
        try
        {
            cciEnv env = (cciEnv) environments.get(envName);

            // Only the first preload of a name creates its environment and records that name as
            // the application name. Later calls reload into the existing environment.
            if (env == null)
            {
                env = new cciEnv();
                environments.put(envName, env);
                environments.put("APPLICATIONNAME", envName);
            }
            // Seconds divided by a thousand, so the id changes every 1,000 seconds. For example,
            // 1,700,000,000,000 ms gives "1700000".
            orchestraId = "" + (int) (System.currentTimeMillis() / 1000000);

            env.load_env(path, type);

        }
        catch (Exception e)
        {
            throw new cciException("Unable to load Environment", e);
        }
        // Set only after load_env succeeds. A failed load still leaves the new environment in the
        // map.
        loaded = true;
    }

    /**
     * load an new cciEnv
     */
    public static void load(String envName, String path, String type) throws cciException
    {
        try
        {
            // Unlike preload, this always replaces any existing environment of that name and does
            // not record an application name.
            cciEnv env = new cciEnv();
            environments.put(envName, env);

            orchestraId = "" + (int) (System.currentTimeMillis() / 1000000);

            env.load_env(path, type);

        }
        catch (Exception e)
        {
            throw new cciException("Unable to load Environment", e);
        }
        loaded = true;
    }

    /**
     * on efface tous les modèles
     */
    public static synchronized void clearModels()
    {
        // modelsAge is left as is. Its stale ids are dropped by the next age check.
        modelsById.clear();
        modelsByName.clear();
    }

    /**
     * on efface l'environnement global
     */
    public static void clear_env()
    {
        // Only the global environment is removed. The next global_env call creates an empty one.
        loaded = false;
        environments.remove("global");
    }

    /**
     * on efface tous les modèles et l'environnement global
     */
    public static void clear_all()
    {
        clearModels();
        clear_env();
    }

    /**
     * on déploie tous les modèles
     */
    public static synchronized void redeployModels() throws cciException
    {
        // A model held in both maps is refreshed twice.
        for (Iterator i = modelsById.values().iterator(); i.hasNext();)
        {
            cciModel model = (cciModel) i.next();
            model.refreshSimpleQuestions();
        }

        for (Iterator i = modelsByName.values().iterator(); i.hasNext();)
        {
            cciModel model = (cciModel) i.next();
            model.refreshSimpleQuestions();
        }
    }
}
