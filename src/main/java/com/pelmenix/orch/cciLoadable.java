/*
 * Declares how a model element loads from and writes to XML and clones itself, both for model
 * definition and for per-instance state.
 */
package com.pelmenix.orch;

import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.parser.ElementNode;

public interface cciLoadable {
	public void load(ElementNode root, cciEntityGroup parent, cciCache instance) throws cciException;

	public cciLoadable clonethis() throws cciException;

	public String toXML(cciCache instance) throws cciException;
	
	public String toInstanceXML(cciCache instance) throws cciException;
	
	public void loadInstanceXML(ElementNode root, cciCache instance) throws cciException;
}
