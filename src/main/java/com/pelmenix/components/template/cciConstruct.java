/*
 * Declares the contract for a construct. It loads from a parsed ElementNode or from key/value
 * pairs, writes itself out as XML and as instance XML, and reads instance XML back per key. It
 * processes a component, a model display and numeric actions against a cciCache and a parameter
 * map. It also exposes its id, a component reference, slot lookup by key, recalculate and
 * recompute hooks, and an initialized flag.
 */
package com.pelmenix.components.template;

import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface cciConstruct
{
    public void load(ElementNode node) throws cciException;
    public void load(String key, String value) throws cciException;
    
    public String toXML() throws cciException;
    public String toInstanceXML(String xml, cciCache cache) throws cciException;
    public void loadInstanceXML(String key, ElementNode node, cciCache cache) throws cciException;
    public void process(cciComponent component, String path[], cciId user, cciCache cache, HashMap params) throws cciException;
    public void processModel(cciTemplateDisplay display, String path[], cciId user, HashMap params, HttpServletRequest request) throws cciException;
    public void processAction(HashMap params, int action, cciCache cache) throws cciException;
    
    public String getId();
    public void setId(String id);
    
    public cciComponent getComponent();
    public void setComponent(cciComponent component);
    
    public String getSlot(String key, cciCache cache) throws cciException;
    public void recalculate(cciCache cache) throws cciException;
    public void recompute(cciCache cache) throws cciException;
    
    public boolean isInitialized();
    public void setInitialized(boolean initialized);
}
