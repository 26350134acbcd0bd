/*
 * Default resolver: finds the report's entity by its name in the cache and returns the requested
 * slot value.
 */
package com.pelmenix.orch.report;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.utils.exceptions.cciException;

public class cciReportEntityResolver {

    public cciReportEntityResolver() {
    }
    
    public String resolve(cciCache cache, cciReportEntity reportEtity) throws cciException {
        String ret = "";
        // The cache must be a cciInstance, or this cast throws ClassCastException.
        cciInstance instance = (cciInstance)cache ;
        cciEntity entity = instance.getEntity("name",reportEtity.getEntity());
        ret = entity.getSlot(reportEtity.getSlot(), cache);
        return ret;
    }
}
