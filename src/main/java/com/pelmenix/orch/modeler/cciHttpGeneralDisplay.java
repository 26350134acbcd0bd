/*
 * Serves the "general:save" display. present renders the model's name and version with Save, Save
 * As New and Cancel links. process acts only on ACTION values that begin with the display id and
 * an underscore. Cancel pops the display. Save updates the current model, unless the shell marks
 * it as new or it has no id; in that case it falls through to Save As New, which first assigns a
 * random id. Both save paths store any non-empty name and version on the cached model, write it
 * through cciSave.saveModelToDB with the shell user's id, release "engine", pop "view" and then
 * pop this display. The four-argument overloads render nothing and do nothing.
 */
package com.pelmenix.orch.modeler;

import com.pelmenix.orch.auxilliary.cciSave;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciModel;
import com.pelmenix.orch.cciUser;
import com.pelmenix.orch.controller.cciHtmlDisplayFunction;
import com.pelmenix.orch.controller.cciHttpDisplay;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * General model displays, such as the form for saving the model
 * under a name and version.
 */
public class cciHttpGeneralDisplay implements cciHtmlDisplayFunction
{


	public cciHttpGeneralDisplay()
	{
	}

	public String present(HashMap props, cciHttpDisplay display) throws cciException
	{
		try
		{
			// Only the general:save type has a form; any other type yields an empty string.
			if (display.getType().equals("general:save"))
			return this.savehtml(props, display);

			return "";
		}
		catch (Exception ex)
		{
			// Any failure, including the cast of the cache to cciModel inside savehtml, is wrapped
			// here.
			throw new cciException("Unable to prepare HTML representation", ex);
		}
	}

	private String savehtml(HashMap props, cciHttpDisplay display)
	{
		String ret="";

		ret += "<TABLE cellpadding=0 cellspacing=0>";

		ret += "<TR><TD bgcolor=black colspan=2><font color=white><b>";
		ret += "Save Model";
		ret += "</b></font></TD></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Model Name";
		ret += "</TD><TD bgcolor=gray>";
		// With display id "save", the fields are named "save_name" and "save_version", which
		// process_save reads back.
		ret += "<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_"+"name\" VALUE=\""+formatter.escapeHtml(((cciModel)display.getCache()).getModelName())+"\">";
		ret += "</TD gray></TR>";

		ret += "<TR><TD bgcolor=gray>";
		ret += "Model Version";
		ret += "</TD><TD bgcolor=gray>";
		ret += "<INPUT TYPE=TEXTBOX NAME=\""+display.getId()+"_"+"version\" VALUE=\""+formatter.escapeHtml(((cciModel)display.getCache()).getModelVersion())+"\">";
		ret += "</TD gray></TR>";

		ret += "<TR><TD colspan=2 bgcolor=gray align=right>";
		ret += "<TABLE bgcolor=gray cellpadding=0 cellspacing=1><TR><TD width=70 align=center bgcolor=black>";
		// Each link posts the display id plus an action suffix, such as "save_SAVEMODEL". process
		// strips the prefix to get "SAVEMODEL".
		ret += "<A HREF=\"javascript:act('"+display.getId()+"_SAVEMODEL','0')\"><font color=white>Save</font></A>";
		ret += "</TD><TD bgcolor=black width=120 align=center>";
		ret += "<A HREF=\"javascript:act('"+display.getId()+"_SAVEMODELASNEW','0')\"><font color=white>Save As New</font></A>";
		ret += "</TD><TD bgcolor=black width=70 align=center>";
		ret += "<A HREF=\"javascript:act('"+display.getId()+"_CANCELSAVE','0')\"><font color=white>Cancel</font></A>";
		ret += "</TD></TR>";
		ret += "</TABLE>";


		return ret;
	}

	public void process(HttpServletRequest request, cciHttpDisplay display) throws cciException
	{
		try
		{
			String actionString = request.getParameter("ACTION");
			if (actionString==null)
			return;

			// we want to check if the action string start with the id of
			// the control => other action string is for someone else!
			if (actionString.indexOf(display.getId()+"_")!=0)
			return;

			// For example, id "save" and ACTION "save_CANCELSAVE" take the substring from index 5,
			// giving "CANCELSAVE".
			String action = actionString.substring(display.getId().length()+1);


			
			// Cancel is checked before the display type, so it pops the display whatever the type.
			if (action.equals("CANCELSAVE"))
			{
				display.pop_display();
				return;
			}
			
			if (display.getType().equals("general:save"))
			{
				this.process_save(request, display);
				return;
			}			
		}
		catch (Exception ex)
		{
			throw new cciException("Unable to process http request", ex);
		}

	}

	private void process_save(HttpServletRequest request, cciHttpDisplay display) throws cciException
	{
		String actionString = request.getParameter("ACTION");
		// The user comes from the shell's "user" parameter object. Its id is stored as the last
		// modifier on every save.
		cciUser user = (cciUser)display.get_shell().get_param_object("user");

		if (actionString==null)
			return;

		String action="";
		action="";
		
		// we want to check if the action string start with the id of
		// the control => other action string is for someone else!
		if (actionString.indexOf(display.getId()+"_")!=0)
			return;

		// Repeats the prefix check and stripping from process, because this method reads ACTION
		// again on its own.
		action = actionString.substring(display.getId().length()+1);

		if (action.equals("SAVEMODEL"))
		{
			// a new model or one without an ID is saved as new
			if (!display.get_shell().get_param("newmodel").equals("yes") &&
				!display.getCache().getModelId().equals(""))
			{

				String modelName ="";
				String modelVersion="";
				// Missing parameters become empty strings, and an empty value leaves the model's
				// current name or version unchanged.
				if ((modelName=request.getParameter(display.getId()+"_name"))==null)
				modelName="";
				if ((modelVersion=request.getParameter(display.getId()+"_version"))==null)
				modelVersion="";

				String cmd ="";
				if (!modelName.equals(""))
				{
					cmd += ",model_name='"+modelName+"'";
					((cciModel)display.getCache()).setModelName(modelName);
				}
				if (!modelVersion.equals(""))
				{
					cmd += ",model_version='"+modelVersion+"'";
					((cciModel)display.getCache()).setModelVersion(modelVersion);
				}
				cmd += ",model_last_modified_by='"+user.get_userid()+"'";
				// Saves using the model's name and version as they stand after the updates above.
				cciSave.saveModelToDB(display.getCache().getApplicationName(), (cciModel)display.getCache(), ((cciModel)display.getCache()).getModelName(), ((cciModel)display.getCache()).getModelVersion(), user.get_userid());

				// Only after the save does this release the shell's "engine", pop its "view"
				// display, and finally pop this display.
				display.get_shell().release("engine");
				display.get_shell().pop_display("view");
				
				display.pop_display();
				return;
			}
			else action = "SAVEMODELASNEW";
		}
		// The new id is a random integer from 0 to 9999999 stored as a string; for example,
		// Math.random() returning 0.1234567891 gives "1234567".
		if (action.equals("SAVEMODELASNEW"))
		{
			// save as new means that we have a brand new ID!

			display.getCache().setModelId(""+((int)(10000000*Math.random())));

			String modelName ="";
			String modelVersion="";
			if ((modelName=request.getParameter(display.getId()+"_name"))==null)
			modelName="";
			if ((modelVersion=request.getParameter(display.getId()+"_version"))==null)
			modelVersion="";

			String cmd ="";
			if (!modelName.equals(""))
			{
				cmd += ",model_name='"+modelName+"'";
				((cciModel)display.getCache()).setModelName(modelName);
			}
			if (!modelVersion.equals(""))
			{
				cmd += ",model_version='"+modelVersion+"'";
				((cciModel)display.getCache()).setModelVersion(modelVersion);
			}
			cmd += ",model_author='"+user.get_userid()+"'";
			cmd += ",model_last_modified_by='"+user.get_userid()+"'";
			cciSave.saveModelToDB(display.getCache().getApplicationName(), (cciModel)display.getCache(), ((cciModel)display.getCache()).getModelName(), ((cciModel)display.getCache()).getModelVersion(), user.get_userid());

			display.get_shell().release("engine");
			display.get_shell().pop_display("view");
			
			// Marking the model as no longer new lets a later Save in this shell update this
			// record in place.
			display.get_shell().set_param("newmodel", "no");

			display.pop_display();
			return;
		}


	}

	/**
	 * Returns an empty string; this display renders only through the two-argument present.
	 */
	public String present(HashMap pageparams, String forID, String id, cciCache cache) throws cciException
	{

		return "";

		}


	public void process(HttpServletRequest request, String forID, cciCache cache) throws cciException
	{
	}


}
