/*
 * Declares a status holder that reads named slots against a cache, records change types, reports
 * lock state for a cache, and reads and writes its status and XML form.
 */
package com.pelmenix.orch;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

public interface cciStatusManager
{
    public String getSlot(String statusSlot, cciCache cm) throws cciException;
    public void registerChange(String changeType) throws cciException;
    public boolean isLocked(cciCache m) throws cciException;
    public String getStatus() throws cciException;
    public void setStatus(String status) throws cciException;
    public String toXML() throws cciException;
    public void loadXML(String source, ElementNode node, boolean swap) throws cciException;
}
