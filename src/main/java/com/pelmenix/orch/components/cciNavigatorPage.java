/*
 * Plain holder for one page's settings: key, description, type, group, source, save parameters and
 * two flags.
 */
package com.pelmenix.orch.components;

import java.util.HashMap;

public class cciNavigatorPage {
	private String key = "";
	private String description = "";
	private String type = "";
	private String group = "";
	private String source = "";
	/**
	 * Returned directly by getSaveParameters, so callers fill this map in place.
	 */
	private HashMap saveParameters = new HashMap();
	private boolean saveConfig = false;
	private boolean required = false;

	public String getKey() { return key; }
	public String getDescription() { return description; }
	public String getType() { return type; }
	public String getGroup() { return group; }
	public String getSource() { return source; }
	public HashMap getSaveParameters() { return saveParameters; }
	public boolean getSaveConfig() { return saveConfig; }
	public boolean getRequired() { return required; }

	public void setKey(String val) { key = val;	}
	public void setDescription(String val) { description = val; }
	public void setType(String val) { type = val; }
	public void setGroup(String val) { group = val; }
	public void setSource(String val) { source = val; }
	public void setSaveConfig(boolean val) { saveConfig = val; }
	/**
	 * Only the text TRUE, in any case, sets the flag; any other value clears it.
	 */
	public void setSaveConfig(String val) {
		if (val.equalsIgnoreCase("TRUE"))
			saveConfig = true;
		else
			saveConfig = false;
	}
	public void setRequired(boolean val) { required = val; }
	public void setRequired(String val) {
		if (val.equalsIgnoreCase("TRUE"))
			required = true;
		else
			required = false;
	}

	public cciNavigatorPage() {
		// Random key from 0 to 9999999: a Math.random() of 0.25 gives 2500000, and the description
		// then reads Page 2500000.
		setKey(((int) (Math.random() * 1E07)) + "");
		setDescription("Page " + getKey());
	}
}
