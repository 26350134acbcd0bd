package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;

/**
 * Raised by the rule engine
 */
public class cciRulebaseException extends cciException {
}
