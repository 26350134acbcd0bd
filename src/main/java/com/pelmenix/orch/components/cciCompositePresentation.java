/*
 * Contract for rendering a named slot of a composite as a string, using the cache.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

public interface cciCompositePresentation {
	public String present(
		String slot,
		cciCache cache,
		cciComposite owner)
		throws cciException;
		

}
