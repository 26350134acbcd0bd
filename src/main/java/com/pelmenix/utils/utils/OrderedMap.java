package com.pelmenix.utils.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Title: OrderedMap</p>
 * <p>Description: creates an ordered map to store String key,value pairs and enables lookups
 * by both keys and values. Returns map values either in entered key order or
 * in alphabetical order. The default return order is the alphabetical order
 */

public class OrderedMap {
  public OrderedMap() {
  }

  public static int ENTERED_ORDER = 0;
  public static int ALPHA_ORDER = 1;
  
  int returnOrder = ALPHA_ORDER;

  /**
   * keys and values are parallel lists: the pair at index i is keys[i] with values[i]. map must
   * hold the same pairs, and every change has to update all three.
   */
  private List keys = new ArrayList();
  
  private List values = new ArrayList();

  /**
   * Keyed by value, not by key, mapping each value to its key, so ALPHA_ORDER follows the
   * comparator's ordering of values.
   */
  private Map map = new TreeMap(new AlphabeticComparator());

  public int getReturnOrder() {
    return returnOrder;
  }
  public void setReturnOrder(int _returnOrder) {
    returnOrder = _returnOrder;
  }


  /** method handles inserting key,value pair. It also ensures there are
   * no duplicates.  Keys must be distinct.Values must be distinct.
   * @param   String key, String value
   * @return  String previous value associated with key if there is
   *           no association with the the value being passed.
   */
  public String put(String key,String value) {
    String prevVal = null;
    if (key != null && value != null) {
      // makes sure neither the key,value pair already exists in maps
      if (values.indexOf(value) == -1 && keys.indexOf(key) == -1) {
        // Stays null whenever the pair is skipped.
        prevVal = (String) map.put(value,key);
        values.add(value);
        keys.add(key);
      }
    }
    return prevVal;
  }


  /** method to get the value associated with a key
   * @param   String key
   * @return  String value
   */
  public String get(String key) {
    return getValue(key);
  }

  /** method to get the value associated with a key
   * @param   String key
   * @return  String value
   */
  public String getValue(String key) {
    String value = null;
    int pos = keys.indexOf(key);
    if (pos != -1) {
      value = (String) values.get(pos);
    }
    return value;
  }

  /** method to get the key associated with a value
   * @param   String value
   * @return  String key
   */
  public String getKey(String value) {
    String key = null;
    int pos = values.indexOf(value);
    if (pos != -1) {
      key = (String) keys.get(pos);
    }
    return key;
  }

  /** method to remove a map entry associated with a key
   * @param   String key
   * @return  String value  that is removed
   */
  public String removeByKey(String key) {
    String ret = null;
    int pos = keys.indexOf(key);
    if (pos != -1) {
      keys.remove(pos);
      ret = (String) values.remove(pos);
      // map is keyed by value, so the removed value is what clears its entry.
      map.remove(ret);
    }
    return ret;
  }

  /** method to remove a map entry associated with a value
   * @param   String value
   * @return  String key  that is removed
   */
  public String removeByValue(String value) {
    String ret = null;
    int pos = values.indexOf(value);
    if (pos != -1) {
      ret =  (String) keys.remove(pos);
      values.remove(pos);
      map.remove(value);
    }
    return ret;
  }

  /** one increase the position of a key,value pair by one
   * @param   String key
   */
  public void moveUp(String key) {
    // Only the parallel lists are reordered; map needs no change because alpha order does not
    // depend on position. The first pair stays where it is.
    int pos = keys.indexOf(key);
    if (pos != -1) {
      if ((pos - 1) >= 0) {
        //begin key modif
        keys.remove(pos);
        keys.add(pos - 1, key);
        //begin value modif
        String value = (String) values.remove(pos);
        values.add(pos - 1, value);
      }
    }
  }


  /** one decrease the position of a key,value pair by one
   * @param   String key
   */
  public void moveDown(String key) {
    // Only the parallel lists are reordered. The last pair stays where it is.
    int pos = keys.indexOf(key);
    if (pos != -1) {
      if ((pos + 1) < keys.size()) {
        //begin key modif
        keys.remove(pos);
        keys.add(pos + 1, key);
        //begin value modif
        String value = (String) values.remove(pos);
        values.add(pos + 1, value);
      }
    }
  }


  /** obtains key iterator using OrderedMaps return order setting.
   */
  public Iterator iterator() {
    // Alpha order is rebuilt as a fresh key list on every call, while entered order iterates the
    // live key list. Any other returnOrder value returns null.
    Iterator keyIterator = null;
    if (returnOrder == ENTERED_ORDER) {
      keyIterator = keys.iterator();
    }
    else if (returnOrder == ALPHA_ORDER) {
      List alphaKeys = new ArrayList();
      Iterator mIt = map.keySet().iterator();
      while (mIt.hasNext()) {
        String alphaValue = (String)mIt.next();
        String alphaKey = (String)map.get(alphaValue);
        alphaKeys.add(alphaKey);

      }
      keyIterator = alphaKeys.iterator();

    }
    return keyIterator;
  }


  /** obtains an iterator by passing in a constant. The iterator will
   * return an set of key that are either in the order they were entered
   * or in alpha order depending on the constant passed. Constants available
   * are  OrderedMap.ENTERED_ORDER, OrderedMap.ALPHA_ORDER;
   * @param itType constant describing the desired return order
   */
  public Iterator iterator(int itType) {
    // Same as iterator(), but the order comes from the argument instead of returnOrder.
    Iterator keyIterator = null;
    if (itType == ENTERED_ORDER) {
      keyIterator = keys.iterator();
    }
    else if (itType == ALPHA_ORDER) {
      List alphaKeys = new ArrayList();
      Iterator mIt = map.keySet().iterator();
      while (mIt.hasNext()) {
        String alphaValue = (String)mIt.next();
        String alphaKey = (String)map.get(alphaValue);
        alphaKeys.add(alphaKey);

      }
      keyIterator = alphaKeys.iterator();

    }
    return keyIterator;
  }

  public void clear() {
    map.clear();
    keys.clear();
    values.clear();
  }

  public int size() {
    return keys.size();
  }

  /**
   * Each container is copied, so later puts, removes or moves on one map leave the other
   * unaffected; the String entries themselves are shared.
   */
  public OrderedMap getClone() {
    OrderedMap ret = new OrderedMap();
    ret.returnOrder = returnOrder;
    ret.keys = (ArrayList)((ArrayList)keys).clone();
    ret.values = (ArrayList)((ArrayList)values).clone();
    ret.map = (TreeMap)((TreeMap)map).clone();
    return ret;
  }



}
