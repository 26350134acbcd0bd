package com.pelmenix.utils.antlr;

import com.pelmenix.utils.exceptions.cciException;

import java.util.List;

/**
 * @Description:
 * symbol table service
 */
public interface symbolTable{
	/**
		@param xpath xpath to slot
		@param flags specialized data
	 */
	public Object getSlot(String xpath,List flags)
		throws	cciException;
	/**
		@param xpath fully qualified slot name
		@param flags specialized data
		@param funcArgs function arguments
	 */
	public Object invoke(String xpath,List funcArgs,List flags)
		throws	cciException;
}
