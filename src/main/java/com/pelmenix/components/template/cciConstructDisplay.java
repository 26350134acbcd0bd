/*
 * Declares a single renderer that turns a construct, the cache and parameters into an Object,
 * which callers must cast or convert.
 */
package com.pelmenix.components.template;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

public interface cciConstructDisplay
{
    public Object generateHtml(cciConstruct construct, cciCache cache, HashMap params) throws cciException;
}
