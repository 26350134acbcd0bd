/*
 * Contract for a validator that checks required entities against previous page ids and builds a
 * related message from params.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;
import java.util.List;

public interface cciIntValidator {

  boolean checkRequired(cciCache cache, List prevPageIds, List rqEntities) throws cciException;

  String getCheckRequiredMsg(HashMap params, List rqEntities);
}
