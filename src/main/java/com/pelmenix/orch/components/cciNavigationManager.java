/*
 * Declares what a navigation manager offers: choosing the current navigator and page, preparing
 * against a cciCache, testing whether a composite link is hidden, and collecting hidden holders.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

public interface cciNavigationManager {
   public void setCurrentNavigator(String navigatorId,String pageKey) throws cciException;
   public void setCurrentPage(String pageId,String compositeIndex)  throws cciException;
   public void prep(cciCache cache) throws cciException;
   public boolean isCompositeLinkHidden(String pageId,String compositeIndex)  throws cciException;
   public void getHiddenHolders(cciCache cache) throws cciException;
}
