/*
 * Contract for pluggable HTML views: implementations render markup through present and apply
 * submitted request data through process, working either from a cciHttpDisplay or from an entity
 * id, prefix or context name together with a cache.
 */
package com.pelmenix.orch.controller;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public interface cciHtmlDisplayFunction
{
 public String present(HashMap params, cciHttpDisplay display) throws cciException;
 public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException;
 public String present(HashMap params, String entityId, String prefix, cciCache cache) throws cciException;
 public void process(HttpServletRequest request, String contextName, cciCache cache) throws cciException;
}
