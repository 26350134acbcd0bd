/*
 * Abstract base for pluggable exporters: subclasses build the export XML from the cache, and
 * initialize stores the owning manager so getExport can return it.
 */
package com.pelmenix.orch.export;

import com.pelmenix.orch.cciCache;
import com.pelmenix.utils.exceptions.cciException;

/**
 * Base class for exporters that generate the export XML.
 */
public abstract class cciExporter
{
	cciExportManager exporter = null;
	public abstract StringBuffer generateExportXml(cciCache cache) throws cciException;

	public void initialize(cciExportManager exp, cciCache cache) throws cciException {
		exporter = exp;
	}

	public cciExportManager getExport() {
		return exporter;
	}
}
