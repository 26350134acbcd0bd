package com.pelmenix.utils.shell;

import com.pelmenix.utils.exceptions.cciException;

/**
 * Interface for classes wishing to process command input from Command.
 */
public interface EventProcessor
 {
    /**
     * The returned object's toString() is printed by Command; null prints nothing.
     */
    Object process_expression(String expr) throws cciException;
 }
