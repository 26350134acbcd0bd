package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

/**
 * A fact of the rule engine: an entity whose slots the rules read and
 * which receives the actions of the rules
 */
public interface cciFact {

    String getId();

    String getName();

    String getComposite();

    String getSlot(String slot) throws cciException;

    /**
     * @param map action parameters (ACTION and OPTIONS)
     * @param activations +ve to activate, -ve to deactivate
     */
    void processAction(HashMap map, int activations) throws cciException;
}
