package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;

/**
 * Finds the facts of an instance for the rule engine
 */
public interface cciFactFinder {

    /**
     * Find fact by slot value, inside a composite when compositeId is not empty
     * @return Found Fact or null if no match
     */
    cciFact getFact(String compositeId, String property, String key) throws cciException;

    cciFact getFact(String property, String key) throws cciException;

    /**
     * Same as getFact, for a fact that is going to receive an action
     */
    cciFact getFactForAction(String compositeId, String property, String key) throws cciException;

    cciFact getFactForAction(String property, String key) throws cciException;

    String getBaseEntityId(String id) throws cciException;

    String getComposite(String id) throws cciException;
}
