/*
 * Renders and applies an HTML edit form for a cciExportManager held in the cache. present builds a
 * table whose text inputs are named with the entity id plus "_name" and "_class". process reads
 * those same request parameters back into the entity. The two-argument overloads called by the
 * display framework pass the display's id as both the entity id and the control id, and they use
 * the display's cache. If the cached entity is not a cciExportManager, present returns an empty
 * string and process changes nothing.
 */
package com.pelmenix.orch.export;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML editor for an export manager entity.
 * @see cciHtmlDisplayFunction
 */
public class cciExportDisplay implements cciHtmlDisplayFunction
{
	public cciExportDisplay()
	{
	}

	/**
	 * we do not create a main form here!
	 */
	public String present(HashMap pageparams, cciHttpDisplay display) throws cciException
	{

		String ret="";

		// Using one id for both arguments gives the input names and the Done action the same
		// prefix.
		return present(pageparams, display.getId(), display.getId(), display.getCache());

		}


	public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException
	{
				this.process(request, display.getId(), display.getCache());
	}


	public String present(HashMap props, String forID, String id, cciCache cache) throws cciException
	{
		// The instanceof test also rejects a null result from the cache.
		Object entity = cache.getEntity(forID);
		if (!(entity instanceof cciExportManager))
		return "";
		cciExportManager ee = (cciExportManager)entity;

		String ret="";

		ret += "<TABLE cellpadding=0 cellspacing=0>";

		ret += "<TR><TD bgcolor=black colspan=3><font color=white><b>";
		// The name is escaped before it goes into the page text and the VALUE attribute, so quotes
		// or angle brackets in it cannot break the markup.
		ret += "Edit System: "+formatter.escapeHtml(ee.getName());
		ret += "</b></font></TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Name";
		ret += "</TD><TD bgcolor=gray colspan=2>";
		// For example, forID "exp1" gives the input name "exp1_name", which process reads back.
		ret += "<INPUT SIZE=35 TYPE=TEXTBOX NAME=\""+forID+"_name\" VALUE=\""+formatter.escapeHtml(ee.getName())+"\">";
		ret += "</TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "XMLExporter&nbsp;Impl.&nbsp;Class&nbsp;";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT SIZE=35 TYPE=TEXTBOX NAME=\""+forID+"_class\" VALUE=\""+formatter.escapeHtml(ee.getXmlExporterClass())+"\">";
		ret += "</TD></TR>";

		ret += "<TR><TD colspan=3 bgcolor=gray align=right>";
		ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		// The link calls the page's act function with id + "_DONEENTITY". The process method shown
		// here never checks for that action.
		ret += "<A HREF=\"javascript:act('"+id+"_DONEENTITY','','0')\"><font color=white>Done</font></A>";
		ret += "</TD></TR>";
		ret += "</TABLE>";
		ret += "</TD></TR>";

		ret += "</TABLE>";

		return ret;

	}


	public void process(HttpServletRequest request, String forID, cciCache cache) throws cciException
	{
		Object entity = cache.getEntity(forID);
		if (!(entity instanceof cciExportManager))
		return;
		cciExportManager ee = (cciExportManager)entity;
		int lth  = forID.length()+1;
		String actionString = request.getParameter("ACTION");
		String postfix = actionString.substring(forID.length()+1);
		String msg = "";
		msg=request.getParameter("PAGEPARAMS");
		String val = "";
		// Each field is updated only when its parameter is present, so a request without this form
		// leaves the entity as it was. A new class name goes through setXmlExporterClass, which
		// also discards the cached exporter.
		if ((val=request.getParameter(forID+"_name"))!=null)
		{
			ee.setName(val, cache);
		}
		if ((val=request.getParameter(forID+"_class"))!=null)
		{
			ee.setXmlExporterClass(val);
		}
	}	
}
