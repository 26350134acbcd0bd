/*
 * Models one question in a questionnaire: a set of options (key to description), the options the
 * user picked, the options hidden by rules, and a free-text value for FreeForm and Calculation
 * questions. `load`/`toXML` read and write its definition, and `loadInstanceXML`/`toInstanceXML`
 * read and write the answer state. `process`, `select` and `processAction` change that state, and
 * `generateHtml` renders it as a drop-down, radio, check-box, text box or text area. Options come
 * from OPTION children, from SQL (run once at load, or rerun with `[name]` parameters) or from
 * composite holders, depending on `dd_population`. In an instance cache, each state-changing call
 * first makes sure a clone is present via `addClone` and forwards to it, and wraps its changes in
 * `processFact(this,false)`/`processFact(this,true)`.
 */
package com.pelmenix.orch.components;

import com.pelmenix.orch.auxilliary.cciCellElement;
import com.pelmenix.orch.auxilliary.cciId;
import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.date.cciDate;
import com.pelmenix.utils.db.DBAccess;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.formatter.formatter;
import com.pelmenix.utils.logger.OrchestraLogger;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.utils.OrderedMap;
import com.pelmenix.utils.utils.objectPair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

/*********************************************************************
	SIMPLEQUESTION ELEMENT has the following attributes:
	- NAME
	- DEFAULT_TYPE
	- LABEL
	- MASK
	- HELP
	- DDPOPULATION
	- NOOPTIONCONTROLS
	- DATASOURCE
	- DATASQL

	The XML format for a SIMPLEQUETION is:
	<SIMPLEQUESTION NAME="Yes or No Question" DEFAULT_TYPE="DropDown" MASK="" HELP="" DDPOPULATION = "">
		<OPTION KEY="YES" DESCRIPTION="Yes"/>
		<OPTION KEY="NO" DESCRIPTION="No"/>
	</SIMPLEQUESTION>

	If DDPOPULATION = 2 or 3 then a live data connection is expected.  The
	"OPTIONS" specified in the XML description are ignored.
**********************************************************************/
public class cciSimpleQuestion extends cciEntity implements cciCellElement
{

	/**
	 * Read raw from DEFAULT_TYPE by `load`; `set_control_type` maps it to one value valid for the
	 * question type. `generateHtml` compares it with "Radio", "DropDown" and "TextArea" to pick a
	 * renderer.
	 */
	protected String	control_type			="";				// drop down/radio, etc
	/**
	 * The render methods emit only one handler: autorefresh wins over autochange, which wins over
	 * autosubmit.
	 */
	protected boolean	autosubmit				=false;				// if ture, submit on select
	private boolean		autorefresh				=false;				// if true, submit on select
	private boolean		autochange				=false;				// if true, submit on select
	protected boolean		showeliminated		=false;			// if true, show eliminated controls
	/**
	 * When true, `refreshOptionsFromDatabase` puts selected keys missing from a new query result
	 * back into the options, with their stored descriptions, so picks survive a reload.
	 */
	private boolean		keeppicks				=false;
	private String		label					="";				// label to show to user
	private String		mask					="";				// string defining value for widget
	private String		help					="";				// help string
	/**
	 * Set by the SetDefault action, consumed and cleared by the next `process` call, and also
	 * cleared at the start of `generateHtml`.
	 */
	private boolean		ignoreProcess			=false;				// skips the next process() call after a SetDefault action

	/**
	 * Option key to description; iteration order follows the `alphaOrder` setting.
	 */
	protected OrderedMap			entityOptions			=new OrderedMap();
	private   List				enteredOrder			=new ArrayList();
	/**
	 * Selected key to description; a description can be null until `updateSelectionValue` fills it
	 * from `entityOptions`.
	 */
	protected HashMap			entity_selections		=new HashMap();		// places names of turned on options
	/**
	 * May hold the same key several times: each Eliminate activation adds a copy and each Activate
	 * removes one. An option therefore stays hidden until all its copies are gone.
	 */
	protected List				entity_eliminations		=new ArrayList();	// places eliminate options into a list
	/**
	 * Text answer for FreeForm and Calculation questions; select types use `entity_selections`
	 * instead.
	 */
	private String			entity_value			="";
	/**
	 * For select types this is an option key placed in the selections at load; for FreeForm it
	 * becomes the initial `entity_value`.
	 */
	private String			entity_default			="";
	private boolean			is_required				=false;				// if checked properly, this field is required
	private boolean			allowNone				=true;				// if property is set, allow no selection (dd only)
	private boolean			showControlsWithNoOptions=false;			// if ture we show question even if there are no options
	/**
	 * 1 keeps the XML options. 2 runs `datasql` once at load (select types only). 3 reruns it with
	 * `[name]` parameters before each slot read and render. 4 collects options from composite
	 * holders. Other values make `refreshOptions` do nothing.
	 */
	private int			dd_population			=1;					// refresh option lists
	private String		datasource				="";				// determines which resource to use for live data
	private String		dbid					="";				// db globalid
	private String		datasql					="";				// SQL for live data
	/**
	 * Rewritten SQL of the last query; a non-redo refresh with the same SQL is skipped. It is
	 * reset to "" on failure so the next call queries again.
	 */
	private String		oldsql					="";				// last sql used (in case reset is not required)
	private boolean		alphaOrder				=true;				// display by alpha order otherwise display by added order
	private String		controlAttributes		="";				// attributes to use when generating control
	// reporting data
	private String		repType					="View";	// Type of question
	private String		dbtable					="";		// Database table name
	private String		dbcolumn				="";		// Database column name
	private String		dbcolumntype			="";			// Database column type
	private String      displaygroupid			="";
	private String		columnProperties		="";
	/**
	 * Sheet position, stored and returned only; nothing else in this class reads it.
	 */
	private int		row				=	0;		// Row at which the questions is present in the sheet
	private int		col				=	0;		// Column at which the questions is present in the sheet
	private String		linkedfilters			="";			// linked fillter questions
	/**
	 * When true, `initializeClone` seeds the clone's eliminations with every option key, so the
	 * instance copy starts with all options hidden.
	 */
	private boolean		eleminateAllOptions		=false;
	public boolean isEleminateAllOptions() {
		return eleminateAllOptions;
	}

	public void setEleminateAllOptions(boolean eleminateAllOptions) {
		this.eleminateAllOptions = eleminateAllOptions;
	}
	/**
	 * Only a case-insensitive "true" sets the flag; null and any other text clear it, unlike the
	 * other string setters, which leave the field unchanged.
	 */
	public void setEleminateAllOptions(String eleminateAllOptions) {
		this.eleminateAllOptions = ((eleminateAllOptions!=null) && (eleminateAllOptions.equalsIgnoreCase("true")));
	}
	public int getRow()			{	return	this.row;	}
	public int getCol()			{	return this.col;	}
	public void setRow(int i)	{	this.row	=	i;	}
	public void setCol(int i)	{	this.col	=	i;	}
	public List getEliminations(){ return entity_eliminations;}
	public boolean getEliminated(){ return showeliminated;}

	public cciSimpleQuestion()
	{
	}

	/**
	 * Controls only whether the "selection" slot passes through `ElementNode.normalize`; the "key"
	 * slot is never normalized.
	 */
	private boolean normalizeSlot=true;
	public boolean isSlotNormalized(){return normalizeSlot;}
	public void setSlotNormalize(boolean v){normalizeSlot=v;}
	/**
	 * Null or text other than TRUE/FALSE (in any case) leaves the current value unchanged.
	 */
	public void setSlotNormalize(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		setSlotNormalize(true);
		if (s.toUpperCase().equals("FALSE"))		setSlotNormalize(false);
	}
	public void setControlAttributes(String ctrl){controlAttributes=ctrl;}
	public String getControlAttributes(){return controlAttributes;}
	/**
	 * Returns the markup used when no ATTRS are set. A DropDown gets "SIZE=7 multiple" only for
	 * MultiSelect questions; a SingleSelect DropDown and any unlisted control get "".
	 */
	public String getDefaultAttributes(String controlType){
		String attrs="";
		if (controlType.equals("DropDown") && getType().equals("MultiSelect")) attrs="SIZE=7 multiple";
		else if (controlType.equals("TextBox")) attrs=" SIZE=25 ";
		else if (controlType.equals("Radio")) attrs="";
		else if (controlType.equals("TextArea")) attrs=" ROWS=5 COLS=30 ";
		return attrs;
	}
	public boolean getAlphaOrder(){return alphaOrder;}
	/**
	 * Switches the return order of the existing option map as well, so options added earlier are
	 * re-sorted or shown in entry order.
	 */
	public void setAlphaOrder(boolean b){
		alphaOrder=b;
		if (alphaOrder){
			entityOptions.setReturnOrder(OrderedMap.ALPHA_ORDER);
		}
		else {
			entityOptions.setReturnOrder(OrderedMap.ENTERED_ORDER);
		};
	}
	public void setAlphaOrder(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		setAlphaOrder(true);
		if (s.toUpperCase().equals("FALSE"))		setAlphaOrder(false);
	}


	public String get_option_description(String key){return entityOptions.get(key);}
	public String get_control_type(){return control_type;}
	public void addQuestionOption(String key, String value){entityOptions.put(key,value);}
	public OrderedMap get_options(){return entityOptions;}
	public List getEnteredOrder(){return enteredOrder;}
	public String get_question_value(){return entity_value;}
	public boolean get_autosubmit(){return autosubmit;}
	public boolean getAutoRefresh(){return autorefresh;}
	public boolean getAutoChange(){return autochange;}
	public String get_help(){return help;}
	public void set_help(String s){help=s;}
	public String get_mask(){return mask;}
	public void set_mask(String s){mask=s;}
	/**
	 * Returns the stored default after `ElementNode.normalize`; `load` uses this normalized form
	 * as the selection key.
	 */
	public String get_default(){return ElementNode.normalize(entity_default,true);}
	public boolean getKeepPicks(){return keeppicks;}
	public void set_default(String s){entity_default=s;}
	public String getLabel(){return label;}


	public String getRepType(){return repType;}

	/**
	 * Accepts exactly "Filter" or "View" (case-sensitive); anything else, including null, throws
	 * and leaves `repType` unchanged.
	 */
	public void setRepType(String type) throws cciException
	{
		if(type!=null && (type.equals("Filter") || type.equals("View"))) repType=type;
		else
		throw new cciException("INVALID REPTYPE"+type);
	}

	public String getdbcolumn(){return dbcolumn;}
	public String getdbcolumntype(){return dbcolumntype;}
	public String getdbtable(){return dbtable;}
	public String getlinkedfilters(){return linkedfilters;}

	public void setdbcolumn(String s){dbcolumn=s;}
	public void setdbcolumntype(String s){dbcolumntype=s;}
	public void setdbtable(String s){dbtable=s;}

	public String getdisplaygroupid(){ return displaygroupid;	}
	public void setdisplaygroupid( String str ) { this.displaygroupid = str; }

	public String getcolumnProperties(){ return columnProperties;	}
	public void setcolumnProperties( String str ) { this.columnProperties = str; }

	public void setDbId(String s){ dbid=s;	}
	public String getDbId() { return dbid;	}


	public void setlinkedfilters(String s)
	{
		this.linkedfilters=s;
	}

	public void set_label(String s){label=s;}
	public void set_autosubmit(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		autosubmit=true;
		if (s.toUpperCase().equals("FALSE"))	autosubmit=false;
	}
	public void setAutoRefresh(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		autorefresh=true;
		if (s.toUpperCase().equals("FALSE"))	autorefresh=false;
	}
	public void setAutoChange(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		autochange=true;
		if (s.toUpperCase().equals("FALSE"))	autochange=false;
	}
	public void setKeepPicks(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		keeppicks=true;
		if (s.toUpperCase().equals("FALSE"))	keeppicks=false;
	}
	public void set_autosubmit(boolean b){autosubmit=b;}
	public void setAutoRefresh(boolean b){autorefresh=b;}
	public void setAutoChange(boolean b){autochange=b;}
	/**
	 * Used as the HTML NAME of every control, so submitted values come back under "eE" followed by
	 * the entity id.
	 */
	protected String get_controlId(){return "eE"+getId();}
	public boolean get_required(){return is_required;}
	public void set_required(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		is_required=true;
		if (s.toUpperCase().equals("FALSE"))	is_required=false;
	}
	public boolean getAllowNone(){return allowNone;}
	public void setAllowNone(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		allowNone=true;
		if (s.toUpperCase().equals("FALSE"))	allowNone=false;
	}
	public boolean getShowControlsWithNoOptions(){return showControlsWithNoOptions;}
	public void setShowControlsWithNoOptions(String s){
		if (s==null)	return;
		if (s.toUpperCase().equals("TRUE"))		showControlsWithNoOptions=true;
		if (s.toUpperCase().equals("FALSE"))	showControlsWithNoOptions=false;
	}
	public int get_dd_population(){return dd_population;}
	public void set_dd_population(int i){dd_population=i;}
	/**
	 * An empty string or non-numeric text keeps the current value, because the parse error is
	 * swallowed.
	 */
	public void set_dd_population(String s)
	{
		if (s.equals(""))	return;
		try {
			dd_population=Integer.parseInt(s);
		}
		catch (Exception e){};
	}
	public String get_datasource(){return datasource;}
	public void set_datasource(String s){datasource=s;}
	public String get_datasql(){return datasql;}
	public void set_datasql(String s){datasql=s;}
	/**
	 * Adding always appends another copy. Removing drops only the first copy, so a key added twice
	 * needs two removals before it is shown again.
	 */
	public void eliminate(String key, boolean eliminate){
		if (eliminate) entity_eliminations.add(key);
		else {
			int index;
			if ((index=entity_eliminations.indexOf(key))>=0){
				entity_eliminations.remove(index);
			}
		}
	}
	/**
	 * Applies a rule action to the instance copy. A non-instance cache is ignored, and a missing
	 * copy is cloned first and the call forwarded. OPTIONS is a "+"-separated key list, and a
	 * negative activation count reverses the action. Example: Eliminate with activations=2 and
	 * "A+B" adds A,A,B,B; a later Eliminate with -1 removes one A and one B, so both stay hidden.
	 */
	public void processAction(HashMap params, int activations, cciCache cache) throws cciException
	{
		if (!cache.isInstance()) return;
		if (!cache.isPresent(getId())){
			try {
				((cciSimpleQuestion)this.addClone(cache)).processAction(params, activations, cache);
			}
			catch (Exception e){
				throw new cciException (e);
			}
			return;
		}

		super.processAction(params, activations, cache);

		String action=(String)params.get("ACTION");
		if (action==null)		return;
		if (action.equalsIgnoreCase("Eliminate"))
		{
			try {
				// A missing OPTIONS parameter makes the tokenizer throw; the catch rewraps it as a
				// cciException.
				StringTokenizer st=new StringTokenizer ((String)params.get("OPTIONS"),"+");
				while (st.hasMoreTokens())
				{
					String s=st.nextToken();
					if (activations>0){
						for (int k=0; k<activations; k++){ entity_eliminations.add(s); }
					}
					else {
						// `List.remove(Object)` drops the first matching copy and does nothing
						// when none is left.
						for (int k=0; k<-1*activations; k++){ entity_eliminations.remove(s); }
					}
				}
			}
			catch (Exception e){
				throw new cciException (e);
			}
		}

		else if (action.equalsIgnoreCase("Activate"))
		{
			try {
				StringTokenizer st=new StringTokenizer ((String)params.get("OPTIONS"),"+");
				while (st.hasMoreTokens()){
					String s=st.nextToken();
					if (activations>0){
						for (int k=0; k<activations; k++){ entity_eliminations.remove(s); }
					}
					else {
						for (int k=0; k<-1*activations; k++){ entity_eliminations.add(s); }
					}
				}
			}
			catch (Exception e){
				throw new cciException (e);
			}
		}
		else if (action.equalsIgnoreCase("SetDefault"))
		{
			// Only the first "+"-separated token is used. It must be an existing option key,
			// otherwise nothing changes.
			StringTokenizer st=new StringTokenizer ((String)params.get("OPTIONS"),"+");
			String s="";
			if (st.hasMoreTokens()) s=st.nextToken();
			if (s.length()<=0)	return;
			if(entityOptions.get(s)==null) return;
			// A positive count replaces all selections with this one option; a negative count only
			// deselects it. Either way the next `process` call is skipped so it cannot overwrite
			// the value just set.
			if (activations>0){
				entity_selections.clear();
				entity_selections.put(s, entityOptions.get(s));
				ignoreProcess=true;
			}
			else {
				entity_selections.remove(s);
				ignoreProcess=true;
			}
		}
	}

	/**
	 * Finds the first option key for which `entityOptions.getValue` equals the argument and
	 * selects or deselects it. The selection is stored with "" as its description. No match, or no
	 * options at all, leaves the selections unchanged.
	 */
	public void set_default(String key, boolean set)
	{
		String s="";
		if (key==null) return;

		Iterator i=entityOptions.iterator();
		while (i.hasNext())
		{
			s=(String)i.next();
			if (entityOptions.getValue(s).equals(key))	break;
			s=null;
		}
		// `s` is null when the loop found no match and "" when there were no options to scan.
		if (s==null || s.equals("") || s.equals("null"))	return;
		if (set)		{entity_selections.put(s,"");}
		else			entity_selections.remove(s);
		return;
	}

	/**
	 * Returns a named value of the question. In an instance, it forwards to a clone when needed,
	 * and for `dd_population` of 3 or more it refreshes select options first; any exception there
	 * yields "". A non-null slot from the superclass takes precedence, and unknown keys return "".
	 */
	public String getSlot(String key, cciCache cache) throws cciException
	{
		if (cache.isInstance())
		{
			try {
				if (!cache.isPresent(getId())) return ((cciSimpleQuestion)addClone(cache)).getSlot(key, cache);
				// `indexOf("Select")>0` matches "SingleSelect" and "MultiSelect" but not a type
				// that starts with "Select"; the same test is used throughout this class.
				if (get_dd_population()>=3){
					if (getType().indexOf("Select")>0) refreshOptions(cache);
				}

			}
			catch(Exception e){
				return "";
			}
		}

		String ret=super.getSlot(key,cache);
		if (ret!=null) return ret;
		ret="";
		
		if (key.equals("selection"))
		{
			if (this.getType().equals("FreeForm"))
			{
				if (isSlotNormalized()) {return ElementNode.normalize(entity_value,true);}
				else 					return entity_value;
			}
			else if (this.getType().indexOf("Select")>0)
			{
				// Descriptions are joined with "~" in HashMap key order, e.g. selections {A:"Yes",
				// B:"No"} give "Yes~No" or "No~Yes".
				if (entity_selections.size()==0) return "";
				Iterator i=entity_selections.keySet().iterator();
				while (i.hasNext()) ret=ret+"~"+entityOptions.get((String)i.next());
				if (isSlotNormalized()) return ElementNode.normalize(ret.substring(1),true);
				else 					return ret.substring(1);
			}
		}
		
		// The same join as "selection" but with the keys, e.g. "A~B". FreeForm returns the raw
		// text without normalizing.
		if (key.equals("key"))
		{
			if (this.getType().equals("FreeForm"))
			{
				return entity_value;					
			}
			else if (this.getType().indexOf("Select")>0)
			{
				if (entity_selections.size()==0) return "";
				Iterator i=entity_selections.keySet().iterator();
				while (i.hasNext()) ret=ret+"~"+(String)i.next();
				return ret.substring(1);					
			}			
		}
		
		// Date slots take their offset from the text after "+", e.g. "FIRSTOFMONTH+1". Without a
		// "+", the whole key is parsed and `parseInt` throws.
		if (key.indexOf("FIRSTOFMONTH")>=0){
			int offset = Integer.parseInt(key.substring(key.indexOf("+")+1));
			return cciDate.firstOfMonth(entity_value, offset);
		}
		if (key.indexOf("FIFTEENTH")>=0){
			int offset = Integer.parseInt(key.substring(key.indexOf("+")+1));
			try {
				String date = cciDate.getAdjustedDate(cciDate.add(cciDate.getDate(entity_value),offset));
				// Keeps the first and last parts of the shifted date and replaces the middle
				// field, so "mm/dd/yyyy" becomes "mm/15/yyyy".
				return date.substring(0,date.indexOf("/")+1)+"15"+date.substring(date.lastIndexOf("/"));
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		if (key.indexOf("LASTOFMONTH")>=0){
			int offset = Integer.parseInt(key.substring(key.indexOf("+")+1));
			return cciDate.lastOfMonth(entity_value, offset);
		}
		// Pads the first number returned by `getDateNumbers` to two digits, e.g. 7 gives "07"; an
		// unparseable value gives "".
		if (key.equals("Month")){
			try {
				int [] data = cciDate.getDateNumbers(entity_value);
				ret = ""+data[0];
				if (ret.length()!=1) {return ret;}
				else 				 {return "0"+ret;}
			}
			catch (Exception e){
				return "";
			}
		}
		return "";
	}
	/**
	 * Reverse lookup: returns the first key whose mapped value equals `val`, or null when nothing
	 * matches or either argument is null.
	 */
	private String getOptionKey(Map map, String val) {

        String key = null;
        if (map != null && val != null) {

                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {

                        String k = (String) it.next();
                        String v = (String) map.get(k);
                        if (v != null && val != null) {
                                if (v.equals(val))
                                        return k;
                        }

                }
        }
        return key;
	}

	/**
	 * Writes the definition in the same attribute names `load` reads, so the output can be loaded
	 * back. OPTION children are always written in entered order, whatever `alphaOrder` is, so a
	 * reload keeps the original insertion order. Any failure is rewrapped with the question's name
	 * and type.
	 */
	public String toXML(cciCache cache) throws cciException
	{
		try {
			String ret					="";
			
			ret=ret+"<SIMPLEQUESTION ";
			ret=ret+super.getXMLProperties();
			ret=ret+ElementNode.attr("ATTRS",controlAttributes);
			ret=ret+ElementNode.attr("DEFAULT_TYPE",control_type);
			ret=ret+ElementNode.attr("LABEL",getLabel());
			ret=ret+ElementNode.attr("MASK",get_mask());
			ret=ret+ElementNode.attr("HELP",get_help());
			ret=ret+ElementNode.attr("AUTOSUBMIT",""+autosubmit);
			ret=ret+ElementNode.attr("AUTOREFRESH",""+autorefresh);
			ret=ret+ElementNode.attr("AUTOCHANGE",""+autochange);
			ret=ret+ElementNode.attr("ALLOWNONE",""+getAllowNone());
			ret=ret+ElementNode.attr("REQUIRED",""+get_required());
			ret=ret+ElementNode.attr("NOOPTIONCONTROLS",""+getShowControlsWithNoOptions());
			ret=ret+ElementNode.attr("DDPOPULATION",""+get_dd_population());
			ret=ret+ElementNode.attr("KEEPPICKS",""+getKeepPicks());
			ret=ret+ElementNode.attr("DATASOURCE",get_datasource());
			ret=ret+ElementNode.attr("DATASQL",get_datasql());
			ret=ret+ElementNode.attr("DEFAULT",get_default());
			ret=ret+ElementNode.attr("ALWAYSACTIVE", String.valueOf(isAlwaysActive()));
			ret=ret+ElementNode.attr("ALPHAORDER", String.valueOf(getAlphaOrder()));
			ret=ret+ElementNode.attr("CLONEONLOAD", String.valueOf(cloneOnLoad()));
			ret=ret+ElementNode.attr("REPTYPE",repType);
			ret=ret+ElementNode.attr("DBTABLE",getdbtable());
			ret=ret+ElementNode.attr("DBCOL",getdbcolumn());
			ret=ret+ElementNode.attr("DBCOLTYPE",getdbcolumntype());
			ret=ret+ElementNode.attr("DISPLAYGROUPID",getdisplaygroupid());
			ret=ret+ElementNode.attr("COLPROPERTIES",getcolumnProperties());
			ret=ret+ElementNode.attr("LINKEDFILTERS",getlinkedfilters());
			ret=ret+ElementNode.attr("ELIMALLOPTIONS",isEleminateAllOptions() + "");
			ret=ret+ElementNode.attr("DBID",dbid);
			ret=ret+">\n";

			// all possible question options
			Iterator i=entityOptions.iterator(OrderedMap.ENTERED_ORDER);
			while (i.hasNext())
			{
				String key=(String)i.next();
				String desc=entityOptions.get(key);
				ret=ret+"<OPTION ";
				ret=ret+ElementNode.attr("KEY",key);
				ret=ret+ElementNode.attr("DESCRIPTION",desc);
				ret=ret+">\n";
				ret=ret+"</OPTION>\n";
			}


			ret=ret+"</SIMPLEQUESTION>\n";
			return ret;
		}
		catch (Exception e){
			throw new cciException ("Unable to generate XML for "+getName()+":"+getType(),e);
		}

	}

	/**
	 * Superclass properties are loaded first, then this question's attributes, then OPTION
	 * children (other child types are ignored). After that come the one-time SQL load for
	 * `dd_population` 2 and finally the default. The default is applied last so it can refer to
	 * options just loaded. `label` and `control_type` are taken raw, not through their setters.
	 */
	public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException
	{
		try {
			super.load(node, parent, cache);
			List elements=node.getChildren();
			label=node.getAttribute("LABEL");
			setControlAttributes(node.getAttribute("ATTRS"));
			set_mask(node.getAttribute("MASK"));
			set_help(node.getAttribute("HELP"));
			set_autosubmit(node.getAttribute("AUTOSUBMIT"));
			setAutoRefresh(node.getAttribute("AUTOREFRESH"));
			setAutoChange(node.getAttribute("AUTOCHANGE"));
			control_type=node.getAttribute("DEFAULT_TYPE");
			set_required(node.getAttribute("REQUIRED"));
			setAllowNone(node.getAttribute("ALLOWNONE"));
			set_dd_population(node.getAttribute("DDPOPULATION"));
			setKeepPicks(node.getAttribute("KEEPPICKS"));
			setShowControlsWithNoOptions(node.getAttribute("NOOPTIONCONTROLS"));
			set_datasource(node.getAttribute("DATASOURCE"));
			set_datasql(node.getAttribute("DATASQL"));
			setDbId(node.getAttribute("DBID"));
			set_default(node.getAttribute("DEFAULT"));
			setAlphaOrder(node.getAttribute("ALPHAORDER"));
			setdbtable(node.getAttribute("DBTABLE"));
			setdbcolumn(node.getAttribute("DBCOL"));
			setdbcolumntype(node.getAttribute("DBCOLTYPE"));
			setdisplaygroupid(node.getAttribute("DISPLAYGROUPID"));
			setcolumnProperties(node.getAttribute("COLPROPERTIES"));
			setlinkedfilters(node.getAttribute("LINKEDFILTERS"));
			setEleminateAllOptions(node.getAttribute("ELIMALLOPTIONS"));
            ListIterator i=elements.listIterator();
			while (i.hasNext())
			{
				ElementNode child=(ElementNode)i.next();
				if (child.getType().equals("OPTION"))
				{
					entityOptions.put(child.getAttribute("KEY"), child.getAttribute("DESCRIPTION"));
				}

			}
			// Only level 2 queries at load time; level 3 waits until `getSlot` or `generateHtml`,
			// when its `[name]` parameters can be resolved.
			if (get_dd_population()==2){
				if (getType().indexOf("Select")>0) {
					refreshOptions(cache);
				}
			}

			// The default key is selected with its option description, which is null if the key is
			// not an option. Unlike the rest of the class, this test uses `>=0`.
			if (getType().indexOf("Select")>=0 && get_default().length()>0) {
				this.entity_selections.put(this.get_default(),entityOptions.get(get_default()));
			}
			// FreeForm questions start with the default text as their answer.
			if (getType().equals("FreeForm")) entity_value=entity_default;
		}
		catch (Exception e) {
			throw new cciException ("XML Format Error for Question "+getName(), e);
		}
	}



	/**
	 * Writes the answer state. Each select-type selection becomes a SELECTION element with its key
	 * and description. Each elimination entry becomes an ELIMINATION element, duplicates included,
	 * so the activation counts survive a round trip. FreeForm text is written as a SELECTION with
	 * a TEXT attribute. `loadInstanceXML` reads the same element names.
	 */
	public String toInstanceXML(cciCache cache) throws cciException
	{
		try {
			String ret					="";
			
			ret=ret+"<ENTITY ";
			ret=ret+super.getXMLInstanceProperties();
			ret=ret+">";


			ret=ret+super.getRuleActionsXML();

			if (getType().indexOf("Select")>0)
			{
				Iterator i=this.entity_selections.keySet().iterator();
				while (i.hasNext()){
					String s=(String)i.next();
					ret = ret +
					"<SELECTION "+
						ElementNode.attr("ID",s)+" "+
						ElementNode.attr("VAL",entityOptions.get(s))+
					" />";
				}
			}

			ListIterator i=this.entity_eliminations.listIterator();
			while (i.hasNext()){
				ret = ret +	"<ELIMINATION "+ElementNode.attr("VAL",(String)i.next())+"/>";
			}

			if (getType().indexOf("FreeForm")>=0)
			{
				ret = ret +	"<SELECTION "+
					ElementNode.attr("TEXT",get_question_value())
				+" />";
			}
			ret=ret+"</ENTITY>";

			return ret;
		}
		catch (Exception e) {
			throw new cciException ("Unable to generate Instance XML for "+getName()+":"+getType(),e);
		}


	}

	/**
	 * Restores state written by `toInstanceXML`. Rule actions are replaced by a fresh list before
	 * loading, and selections are cleared, but eliminations are appended to whatever the list
	 * already holds. ELIMINATION children are read only for select types.
	 */
	public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException
	{
		try {

			super.loadInstanceXML(node, cache);
			setRuleActions(new ArrayList());
			super.loadRuleActionsXML(node, cache);

			entity_selections.clear();
			ListIterator i=node.getChildren().listIterator();
			while (i.hasNext())
			{
				ElementNode child=(ElementNode)i.next();
				String key;
				String val;

				if (getType().indexOf("Select")>0)
				{
					if (child.getType().equals("SELECTION"))
					{
						key=child.getAttribute("ID");
						val=child.getAttribute("VAL");
						// Selections with an empty ID are dropped.
						if (!key.equals("")) { entity_selections.put(key, val);};
					}
					if (child.getType().equals("ELIMINATION"))
					{
						val=child.getAttribute("VAL");
						if (!val.equals("")) {entity_eliminations.add(val);};
					}

				}
				// Every child overwrites `entity_value` with its TEXT attribute, so the last child
				// read decides the answer.
				if (getType().indexOf("FreeForm")>=0)
				{
					entity_value=child.getAttribute("TEXT");
				}
			}
		}
		catch (Exception e){
			throw new cciException ("Unable to load instance XML for "+getName()+":"+getType(),e);
		}
	}
	/**
	 * Resolves a `[name]` placeholder in `datasql` to a value. It prefers the same-named entity
	 * inside this question's composite holder, then the global entity by that name, and returns
	 * its "key" slot. Otherwise a name of the form "Entity:slot" returns that slot of the named
	 * entity. Any failure gives "".
	 */
	private String getEntityValue(String s, cciCache cache) throws cciException
	{
		String ret="";
		// If the name is unknown, `baseEntity` is null and the call below throws; the catch turns
		// that into the fallback path.
		cciEntity baseEntity=cache.getEntity("name",s);
		cciEntity entity = null;
		try {
			entity=getCompositeEntity(baseEntity.getBaseEntityId(),cache);
		}
		catch (Exception ex){ entity=null;}
		if (entity==null) entity=baseEntity;
		if (entity==null)
		{
			StringTokenizer tok=new StringTokenizer(s,":");
			if (tok.countTokens()==2)
			{
				try {
					cciEntity en=cache.getEntity("name",tok.nextToken());
					ret=en.getSlot(tok.nextToken());
				}
				catch (Exception ex){ret="";}
			}
			else ret="";
		}
		else ret=entity.getSlot("key",cache);
		return ret;

	}
	public cciEntity getCompositeEntity(String id, cciCache cache) throws cciException
	{
		if (!(cache instanceof cciInstance)) return null;
		String compositeName=getComposite();
		// The composite name is split at its first "_", e.g. "12_3" gives composite id "12" and
		// holder id "3"; a name without "_" yields null.
		int index=compositeName.indexOf("_");
		if (index<0) return null;
		String compositeId=compositeName.substring(0,index);
		String holderId=compositeName.substring(index+1);
		cciEntity entity=cache.getEntity(compositeId);
		if (entity!=null && entity instanceof cciComposite)
		{
			cciComposite c=(cciComposite)entity;
			List compositeList=c.getComposites();
			ListIterator i=compositeList.listIterator();
			while (i.hasNext()){
				cciCompositeHolder holder=(cciCompositeHolder)i.next();
				if (holder.getId().equals(holderId)){
					return holder.findEntity(id);
				}
			}
		}

		return null;
	}

	private void refreshOptions(cciCache cache) throws cciException {
		// Level 2 reruns the SQL only if it changed. Level 3 always reruns it, because identical
		// SQL with "?" markers can still bind different values.
		if (get_dd_population()==2)	{this.refreshOptionsFromDatabase(cache,false);return;}
		if (get_dd_population()==3) this.refreshOptionsFromDatabase(cache,true);
		// `datasql` here is "CompositeName.EntityName", split at the first dot. Options are
		// cleared before the checks, so a malformed spec or an unknown name leaves the question
		// with no options.
		if (get_dd_population()==4){
			entityOptions.clear();
			String text = this.get_datasql();
			int index = text.indexOf(".");
			if (index<=0) return;
			if (index>=text.length()-1) return;
			String cname = text.substring(0,index).trim();
			String ename = text.substring(index+1).trim();
			cciEntity entity = cache.getEntity("name",cname);
			if (entity==null || !(entity instanceof cciComposite)) return;
			cciComposite composite = (cciComposite)entity;
			entity = cache.getEntity("name",ename);
			if (entity==null) return;
			String entityid = entity.getId();
			ListIterator i = composite.getComposites().listIterator();
			while (i.hasNext()){
				cciCompositeHolder holder=(cciCompositeHolder)i.next();
				entity = holder.findEntity(entityid);
				if (entity!=null){
					// Each holder that contains the named entity adds one option, its "key" slot
					// mapped to its "selection" slot; a repeated key keeps the last holder's text.
					entityOptions.put(entity.getSlot("key", cache),entity.getSlot("selection", cache));
				}
			}
		}
	}
	/**
	 * Runs `datasql` against the named datasource, using column 1 as the option key and column 2
	 * as its description. Previous options are replaced. Example: "... WHERE r='[Region]' AND
	 * s=[Size]" becomes "... WHERE r=? AND s=?", with the Region and Size values bound in that
	 * order.
	 */
	public void refreshOptionsFromDatabase(cciCache cache, boolean redo) throws cciException
	{
		//Redo root is for cases when you simply want to redo the query each time no matter what the result.
		//For example when the SQL is created from [values] that are set anew each time.
		String s1 = "";
		String key = "";
		String option = "";
		String sql 	= this.get_datasql();
		int st=0;
		int en=0;
		List values = new ArrayList();	// each [name] is a parameter, '[name]' too
		// Each `[name]` becomes a "?" marker, and single quotes around the brackets are removed
		// with it. When the first "]" does not come after the "[", the SQL from that "[" on is cut
		// off.
		if (get_dd_population()==3){
			while(sql.indexOf("[")>-1){
				st=sql.indexOf("[");
				en=sql.indexOf("]")+1;
				if (en>st+1) {
					values.add(this.getEntityValue(sql.substring(st+1,en-1), cache));
					if (st>0 && en<sql.length() && sql.charAt(st-1)=='\'' && sql.charAt(en)=='\'') {st--;en++;}
					sql=sql.substring(0,st)+"?"+sql.substring(en);
				}
				else sql=sql.substring(0,st);
			}
		}
		if (!redo && sql.equals(oldsql))	return;

		oldsql=sql;
		Connection con			=null;
		PreparedStatement ps	=null;
		ResultSet rs			=null;
		// Options are emptied before the query, so an unknown datasource (null `DBAccess`) or a
		// failed query leaves none.
		entityOptions.clear();
		try {
			DBAccess d = cache.getEnv().db(get_datasource());
			if (d==null) return;
			con=d.get_connection();
			ps=con.prepareStatement(sql);
			for (int k=0; k<values.size(); k++) ps.setString(k+1,(String)values.get(k));
			rs=ps.executeQuery();
			boolean hasatleastone = false;
			while (rs.next())
			{
				hasatleastone = true;
				s1=rs.getString(1);
				option=rs.getString(2);
				// Rows with a null or empty key or description are skipped, values are trimmed,
				// and a repeated key keeps the last row's description.
				if (s1!=null && option!=null && !s1.equals("") && !option.equals(""))
				{
					s1=s1.trim();
					option=option.trim();
					entityOptions.put(s1,option);
				}
			}
			if(!hasatleastone)
				OrchestraLogger.debug("Could not get any entries via SQL for SQ: " + sql);
			
		}
		catch (NoSuchMethodError error)
		{
			this.oldsql="";
			throw new cciException("java.lang.NoSuchMethodError was thrown in cciSimpleQuestion.refreshOptionsFromDatabase");
		}

		catch (Exception e)
		{
			this.oldsql="";
			throw new cciException(e);
		}
		finally {
			try {rs.close();} catch (Exception ignore){}
			try {ps.close();} catch (Exception ignore){}
			try {con.close();} catch (Exception ignore){}
		}
		// Runs only after a successful query, because the catch blocks rethrow.
		if (this.getKeepPicks()){
			Iterator i = this.entity_selections.keySet().iterator();
			while (i.hasNext()){
				s1=(String)i.next();
				if (entityOptions.get(s1)==null){
					if (s1.equals("")) continue;
					key=s1;
					option=(String)entity_selections.get(s1);
					entityOptions.put (s1, option);
				}
			}
		}
	}

	/**
	 * Renders the control and returns a map with "Text" (markup) and usually "Id" (control name),
	 * or the hidden output when the superclass supplies one. DISPLAY_TYPE, or SLOTNAME when it is
	 * empty, can ask for the TAG (label text) or Label (slot value) forms instead. Otherwise the
	 * question type and `control_type` pick the widget. A type other than SingleSelect,
	 * MultiSelect or FreeForm returns null.
	 */
	public Object generateHtml(cciCache cache, HashMap params) throws cciException
	{
		try {
			ignoreProcess=false;	// the page shown from here on posts the value set by the action
			Object ret = this.getHideOutput();
			if (ret!=null) return ret;
			
			String display_type = (String)params.get("DISPLAY_TYPE");
			display_type = (display_type==null || display_type.equals("")) ? (String)params.get("SLOTNAME") : display_type;
			
			// Refreshes level 3 and 4 options, then fills descriptions left null in the
			// selections, so the chosen entries can be shown with their text.
			if (get_dd_population()>=3){
				if (getType().indexOf("Select")>0) {this.refreshOptions(cache); updateSelectionValue(cache);}
			}

		
			if (display_type!=null && display_type.equalsIgnoreCase("TAG")){
				
				ret = (HashMap) generate_tag(params, cache);
				return ret;
			}
			if (display_type!=null && display_type.equalsIgnoreCase("Label")){
				
				ret = (HashMap) generate_label(params, cache);
				return ret;
			}
		
			if (this.getType().equals("SingleSelect"))
			{
				if (this.control_type.equals("Radio"))
					return generate_radio(params, cache);
				else {
				    ret = (HashMap) generate_drop_down(params, cache);				    
					return ret;
				}
			}

			if (this.getType().equals("MultiSelect"))
			{
				if (this.control_type.equals("DropDown")) {
				    ret = (HashMap) generate_drop_down(params, cache);				    
					return ret;
				}
				else {
				    ret = (HashMap) generate_check_box(params, cache);				    
					return ret;
				}
			}

			if (this.getType().equals("FreeForm"))
			{
				if (!(this.control_type.equals("TextArea"))) {		
				    ret = (HashMap) generate_text_box(params, cache);				    
					return ret;
				}
				else
					return generate_text_area(params, cache);
			}
			return ret;
		}
		catch (Exception e){
			throw new cciException ("Unable to generate HTML for "+getName()+":"+getType(),e);
		}

	}

	/**
	 * A rule action starting with "SETMASK" (in any case) overrides the stored mask with its
	 * second space-separated word, e.g. "SetMask 999-99" gives "999-99". The first such action
	 * with a second word wins.
	 */
	public String getMask()
	{
		String s = this.get_mask();
		ListIterator i = getRuleActions().listIterator();
		while (i.hasNext())
		{
			String x = (String) i.next();
			if (x.toUpperCase().indexOf("SETMASK")==0){
				StringTokenizer st = new StringTokenizer(x.trim()," ");
				st.nextToken();
				if (st.hasMoreTokens()) return st.nextToken();
			}
		}
		return s;
	}

	/**
	 * Any rule action starting with "SETREQUIRED" forces true; no rule action can make a required
	 * question optional.
	 */
	public boolean getRequired()
	{
		boolean b = this.get_required();
		ListIterator i = getRuleActions().listIterator();
		while (i.hasNext())
		{
			String x = (String) i.next();
			if (x.toUpperCase().indexOf("SETREQUIRED")==0){
				b = true;
			}
		}
		return b;
	}

	public Object generate_text_box(HashMap params, cciCache cache) throws cciException
	{
		StringBuffer ret_val = new StringBuffer(256);
		// Empty attributes are replaced by the defaults and stored in the field, so later `toXML`
		// calls write them as ATTRS.
		if (controlAttributes==null || controlAttributes.equals("")) controlAttributes=getDefaultAttributes(get_control_type());
		// Any non-null READONLY parameter disables the input. The value is HTML-escaped because it
		// is user text.
		ret_val.append(
		"<INPUT TYPE=TEXT "+
			(params.get("READONLY")==null ? " " : " disabled ")+
			(mask.equals("CALENDAR") ? "" : controlAttributes)+
			" VALUE=\""+formatter.escapeHtml(entity_value)+"\" NAME=\""+get_controlId()+"\" "+disabled(cache)+" "
		);

		if (autorefresh) ret_val.append((" onChange=\"autorefresh('"+get_controlId()+"',this)\" "));
		else if (autochange) ret_val.append((" onChange=\"autochange('"+get_controlId()+"',this)\" "));
		else if (autosubmit) ret_val.append((" onChange=\"autosubmit()\" "));

		String required_indicator=cache.getEnv().get_property("required_indicator");
		if (required_indicator==null) 	required_indicator="";
		if (!getRequired()) required_indicator="";
		// These tests use the stored mask field, while the validation call uses `getMask()`, which
		// a SETMASK rule can override.
		if (!mask.equals(""))
		{
			// A CALENDAR mask drops the control attributes, renders a disabled 10-character field,
			// and adds a button that fills it through `popUpCalendar` in mm/dd/yyyy form.
			if (mask.equals("CALENDAR"))
			{
				ret_val.append(
					" SIZE=10 disabled>"+(required_indicator.length()==0 ? "&nbsp;" : required_indicator)+"<input class=vbtn "+disabled(cache)+
					" type=button onclick=\"popUpCalendar(this, document.forms[0]."+
					get_controlId()+", 'mm/dd/yyyy')\" value='...' style='font-size:11px'>"
				);
			}
			else{
				ret_val.append (
				"onChange=\"validateInput(this,'"+getMask()+"')\">"+required_indicator
				);}
		}

		else ret_val.append (">"+required_indicator);
		HashMap ret = new HashMap();
		ret.put("Id",get_controlId());
		ret.put("Text",ret_val.toString());
		
		return ret;
		
	}
	
	/**
	 * Shows a slot value as plain text; SLOT defaults to "selection", e.g. "Yes~No" for two picks.
	 */
	public Object generate_label(HashMap params, cciCache cache) throws cciException
	{
		String slot = (String)params.get("SLOT");
		slot = (slot==null) ? "selection" : slot;

		HashMap ret = new HashMap();
		ret.put("Text",this.getSlot(slot,cache));
		
		return ret;
		
	}

	public Object generate_tag(HashMap params, cciCache cache) throws cciException
	{
	
		HashMap ret = new HashMap();
		ret.put("Text",this.label);
		
		return ret;
		
		
	}
	/**
	 * Like `generate_text_box`, it stores the default attributes on first use and escapes the text
	 * it shows; it adds no change handler or required marker.
	 */
	public Object generate_text_area(HashMap params, cciCache cache) throws cciException
	{
		StringBuffer ret_val = new StringBuffer(512);
		if (controlAttributes==null || controlAttributes.equals("")) controlAttributes=getDefaultAttributes(get_control_type());

		ret_val.append(
			"<TEXTAREA "+(params.get("READONLY")==null ? "" : " disabled ")+controlAttributes+" NAME=\""+get_controlId()+"\" "+disabled(cache)+" >"
		);

		ret_val.append(formatter.escapeHtml(entity_value)+"</TEXTAREA>");
		
		HashMap ret = new HashMap();
		ret.put("Id",this.get_controlId());
		ret.put("Text",ret_val.toString());
		return ret;
	}

	/**
	 * Renders a SELECT using `getDefaultAttributes` rather than the stored ATTRS. Example: options
	 * A:"Yes", B:"No", selection {B}, eliminations [A] and `showeliminated` false give the
	 * placeholder plus `<OPTION VALUE="B" selected >No</OPTION>`. "#N/A" replaces the control only
	 * when there are no options at all, not when every option is hidden.
	 */
	public Object generate_drop_down(HashMap params, cciCache cache) throws cciException
	{
		StringBuffer ret_val = new StringBuffer(512);
		String select_indicator=cache.getEnv().get_property("select_indicator");
		String required_indicator=cache.getEnv().get_property("required_indicator");
		if (required_indicator==null) 	required_indicator="";
		if (!getRequired()) required_indicator="";
		if (select_indicator==null)	select_indicator="";

		if (params.get("READONLY")!=null){
			ret_val.append("<SELECT NAME=\""+get_controlId()+"\" "+" disabled ");
		}
		else {
			ret_val.append("<SELECT NAME=\""+get_controlId()+"\" "+disabled(cache));
		}
		
	    
		if (autorefresh) ret_val.append((" onChange=\"autorefresh('"+get_controlId()+"',this)\" "));
		else if (autochange) ret_val.append((" onChange=\"autochange('"+get_controlId()+"',this)\" "));
		else if (autosubmit) ret_val.append((" onChange=\"autosubmit()\" "));

		ret_val.append(" "+getDefaultAttributes(get_control_type()));
		ret_val.append(">");

		// The "_selector" value is what `process` treats as clearing the selection.
		if (this.getAllowNone())
		{
			ret_val.append ("<OPTION"+(params.get("READONLY")==null ? "" : " disabled ")+" VALUE=\"_selector\">Please Select </OPTION>");
		}
		
		Iterator i	= this.entityOptions.iterator();
		while (i.hasNext()){			
				
			String key		= (String)i.next();
			String val 		= this.entityOptions.get(key);
			boolean showthis = true;
			if (key==null) key="";
			// A blank option description falls back to the stored selection description; an option
			// blank in both places is not rendered.
			if (val==null || val.trim().equals("")) val=(String) this.entity_selections.get(key);
			if (val==null || val.trim().equals("")) showthis=false;			
			
			String selected=">";
			int exists	=0;
			if (this.entity_selections.get(key)==null) exists =-1;
			// An option counts as eliminated if either its description or its key is in the
			// elimination list; shown eliminated options get an "X" before their text.
			int eliminated 	=this.entity_eliminations.indexOf(val);
			if (eliminated<0)	eliminated =this.entity_eliminations.indexOf(key);
			if (exists>=0) 		selected=" selected >"+select_indicator;
			if (eliminated>=0)	selected=selected+"X";

			if (eliminated>=0 && !this.showeliminated) continue;
			if (showthis) {
				ret_val.append("<OPTION VALUE=\""+key+"\""+(params.get("READONLY")==null ? "" : " disabled ")+selected+val+"</OPTION>");
			}
		}//End of while
		ret_val.append("</SELECT>"+required_indicator);
		HashMap ret = new HashMap();	
		if (entityOptions.size()==0 && ! this.getShowControlsWithNoOptions()) {
			ret.put("Text","#N/A");			
		}
		else {
			ret.put("Id",get_controlId());
			ret.put("Text",ret_val.toString());
		}
		return ret;
	}

	/**
	 * Renders one CHECKBOX per visible option, with the option key as value and the option
	 * description as label. With READONLY, each box gets both readonly and disabled instead of the
	 * lock check from `disabled(cache)`.
	 */
	public Object generate_check_box(HashMap params, cciCache cache) throws cciException
	{
		StringBuffer ret_val = new StringBuffer(512);
		ret_val.append("<FONT COLOR=GRAY>");

		String required_indicator=cache.getEnv().get_property("required_indicator");
		if (required_indicator==null) 	required_indicator="&nbsp;&nbsp;";
		if (!getRequired()) required_indicator="&nbsp;&nbsp;";

		ret_val.append(required_indicator);
		// The counter also advances for hidden options, so the separator is added before every box
		// that does not come from the first option.
		int cnt=0;
		Iterator i=entityOptions.iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			String disabled = "";
			String value=entityOptions.get(key);
			String checked="";
			int exists	=0;
			if (this.entity_selections.get(key)==null) exists =-1;
			if (key==null) key="";
			int eliminated 	=this.entity_eliminations.indexOf(value);
			if (eliminated<0)	eliminated =this.entity_eliminations.indexOf(key);
			if (exists>=0) checked=" CHECKED ";
			if (autorefresh) checked=checked+(" onClick=\"autorefresh('"+get_controlId()+"',this)\" ");
			else if (autochange) checked=checked+" onClick=\"autochange('"+get_controlId()+"',this)\" ";
			else if (autosubmit) checked=checked+" onClick=\"autosubmit()\" ";
			if (params.get("READONLY")!=null)	disabled= " disabled ";
			if (eliminated<0 || this.showeliminated) {
				if (disabled.equals(""))
					ret_val.append((cnt!=0 ? "&nbsp;&nbsp;" : "")+"<INPUT TYPE=CHECKBOX NAME=\""+get_controlId()+"\" VALUE=\""+key+"\" "+(params.get("READONLY")==null ? "" : " readonly ")+
									checked +" "+disabled(cache)+">");
				else
					ret_val.append((cnt!=0 ? "&nbsp;&nbsp;" : "")+"<INPUT TYPE=CHECKBOX NAME=\""+get_controlId()+"\" VALUE=\""+key+"\" "+(params.get("READONLY")==null ? "" : " readonly ")+
									checked +" "+disabled+">");
				ret_val.append(value+"<BR>");
			}
			cnt++;
		}
		ret_val.append("</FONT>");
		HashMap ret = new HashMap();
		if (entityOptions.size()==0 && ! this.getShowControlsWithNoOptions()) {
			ret.put("Text","#N/A");
		}
		else{
			ret.put("Id",get_controlId());
			ret.put("Text",ret_val.toString());
		}
		
		return ret;
	}

	/**
	 * Same layout as `generate_check_box` but with RADIO inputs sharing one NAME, so the browser
	 * submits at most one key.
	 */
	public Map generate_radio(HashMap params, cciCache cache) throws cciException
	{
		StringBuffer ret_val = new StringBuffer(512);
		ret_val.append("<FONT COLOR=GRAY>");
		String required_indicator=cache.getEnv().get_property("required_indicator");
		String disabled = "";
		if (required_indicator==null) 	required_indicator="&nbsp;&nbsp;";
		if (!getRequired()) required_indicator="&nbsp;&nbsp;";

		ret_val.append(required_indicator);
		int cnt				=0;
		Iterator i	=entityOptions.iterator();
		while (i.hasNext())
		{
			String key = (String)i.next();
			String value=entityOptions.get(key);
			String checked="";
			int exists	=0;
			if (this.entity_selections.get(key)==null) exists =-1;
			if (key==null) key="";
			int eliminated 	=this.entity_eliminations.indexOf(value);
			if (eliminated<0)	eliminated =this.entity_eliminations.indexOf(key);
			if (exists>=0) checked=" CHECKED ";
			if (autorefresh) checked=checked+(" onClick=\"autorefresh('"+get_controlId()+"',this)\" ");
			else if (autochange) checked=checked+" onClick=\"autochange('"+get_controlId()+"',this)\" ";
			else if (autosubmit) checked=checked+" onClick=\"autosubmit()\" ";
			if (params.get("READONLY")!=null)	disabled= " disabled ";
			if (eliminated<0 || this.showeliminated) {
				if (disabled.equals(""))
					ret_val.append((cnt!=0 ? "&nbsp;&nbsp;" : "")+"<INPUT TYPE=RADIO NAME=\""+get_controlId()+"\" VALUE=\""+key+"\" "+(params.get("READONLY")==null ? "" : " readonly ")+checked +" "+disabled(cache)+">");
				else 
					ret_val.append((cnt!=0 ? "&nbsp;&nbsp;" : "")+"<INPUT TYPE=RADIO NAME=\""+get_controlId()+"\" VALUE=\""+key+"\" "+(params.get("READONLY")==null ? "" : " readonly ")+checked +" "+disabled+">");
				ret_val.append(value+"<BR>");
			}
			cnt=cnt+1;
		}
		ret_val.append("</FONT>");
		HashMap ret = new HashMap();
		if (entityOptions.size()==0 && ! this.getShowControlsWithNoOptions()) {
			ret.put("Text","#N/A");
		}
		else {
			ret.put("Id",get_controlId());
			ret.put("Text",ret_val.toString());
		}
		return ret;
	}

	/**
	 * Selects (reps>0) or deselects (reps<0) each "+"-separated value through `set_default(String,
	 * boolean)`, inside a `processFact` bracket on the instance copy; reps=0 changes nothing.
	 * Repeating a selection is harmless because the selections form a map.
	 */
	public void process_defaults(cciCache cache, int reps, String vals) throws cciException
	{

	try
	{
		if (!cache.isInstance()) return;
		if (!cache.isPresent(getId())){
			((cciSimpleQuestion)addClone(cache)).process_defaults(cache, reps, vals);
			return;
		}

		cache.processFact(this,false);

		StringTokenizer st = new StringTokenizer(vals,"+");

		while (st.hasMoreTokens())
		{
			String s = st.nextToken();
			if (reps>0)
				for (int i=0; i<reps; i++) this.set_default(s,true);

			if (reps<0)
				for (int i=0; i<-1*reps; i++) this.set_default(s,false);
		}
		cache.processFact(this,true);
		return;
		}
		catch (Exception e){
			throw new cciException (e);
		}

	}
	/**
	 * FreeForm returns a one-entry map of the text to itself. "key" returns the live selection map
	 * itself, so callers that change it change this question. Any other property maps selected
	 * keys to option descriptions and drops keys that are no longer options.
	 */
	public HashMap get_selections(String property)
	{
		HashMap retval=new HashMap();
		if (getType().equals("FreeForm"))	{retval.put(entity_value,entity_value);return retval;}
		if (property.equals("key"))			{return this.entity_selections;}
		Iterator i=this.entity_selections.keySet().iterator();
		while (i.hasNext())
		{
			String s=(String)i.next();
			String temp = this.entityOptions.get(s);
			if (temp!=null) retval.put(s,temp);
		}
		return retval;
	}

	/**
	 * Calculation becomes "Label". FreeForm keeps any value containing "TextArea" and otherwise
	 * uses "TextBox". MultiSelect is "DropDown" or else "CheckBox", and SingleSelect is "Radio" or
	 * else "DropDown". Other types keep their current value.
	 */
	public void set_control_type(String s)
	{
		if (this.getType().equals("Calculation")) control_type="Label";
		if (this.getType().equals("FreeForm")){
			if (s.indexOf("TextArea")>=0)
				control_type=s;
			else
				control_type="TextBox";
		}
		if (this.getType().equals("MultiSelect")){
			if (s.equals("DropDown"))
				control_type="DropDown";
			else
				control_type="CheckBox";
		}
		if (this.getType().equals("SingleSelect")){
			if (s.equals("Radio"))
				control_type=s;
			else
				control_type="DropDown";
		}
	}

	public void setOptions(OrderedMap t) {
		 entityOptions=t;
	}
	
	/**
	 * Matches `s` against option descriptions, not keys, and makes the matching option the only
	 * selection; FreeForm and Calculation store `s` as text. With `change` false, an answered
	 * question is left alone. A clone is made only when this object is empty and `s` is not;
	 * otherwise the call works on this object.
	 */
	public void select(String s, String property, boolean change, cciCache cache) throws cciException
	{
		try {
			if (!cache.isInstance()) return;
			if (!cache.isPresent(getId())){
				if (getType().equals("FreeForm") && entity_value.equals("") && !s.equals("")){
					((cciSimpleQuestion)addClone(cache)).select(s, property, change, cache);
					return;
				}
				if (getType().indexOf("Select")>0 && entity_selections.size()==0 && !s.equals("")){
					((cciSimpleQuestion)addClone(cache)).select(s, property, change, cache);
					return;
				}
			}

			cache.processFact(this,false);

			boolean has_changed=false;
			if (!change){
				if (getType().equals("FreeForm")){
					if (!entity_value.equals("")){
						return;
					}
				}
				if (getType().indexOf("Select")>0) {
					if (entity_selections.size()!=0){
						return;
					}
				}
			}
			///	START SELECTION CLAUSES
			if (getType().indexOf("Select")>0)
			{
				Iterator i=entityOptions.iterator();
				while (i.hasNext())
				{
					String key=(String)i.next();
					String value=entityOptions.get(key);
					// If several options share the description, each unselected match replaces the
					// previous one, so the last match wins.
					if (s.equals(value)) {
						if (entity_selections.get(key)==null) {
							has_changed=true;
							entity_selections.clear();
							entity_selections.put(key,value);
						}
					}
				}
			}
			if (getType().equals("FreeForm") && !s.equals(entity_value))		{
				entity_value=s;
				has_changed=true;
			}
			if (getType().equals("Calculation") && !s.equals(entity_value))		{
				entity_value=s;
				has_changed=true;
			}
			///	FINISH SELECTION CLAUSES
			cache.processFact(this,true);
		}
		catch (Exception e) { throw new cciException("Problem doing selection for "+getName(),e); }
	}

	/**
	 * Wraps a single value into the array form used for form submissions.
	 */
	public void process(String s, cciCache cache) throws cciException
	{
		String[] s1 = new String[1];
		s1[0]=s;
		this.process(s1,cache);
		return;
	}
	
	/**
	 * Passes the values on without the sub-id.
	 */
	public void process(String[] str, cciId subid, cciCache cache) throws cciException
	{
		this.process(str,cache);
	}
	
	/**
	 * Applies submitted form values. For select types, the submitted keys become the new selection
	 * when any is new or the count differs. For example, {A} with ["A","B"] becomes {A,B}; {A}
	 * with ["A","A"] is rebuilt because the count differs and ends as {A}. A change is flagged
	 * through `setChanged`, except when a question that was empty before is still empty
	 * afterwards.
	 */
	public void process(String[] str, cciCache cache) throws cciException
	{
		try {
			if (!cache.isInstance()) return;
			if (!cache.isPresent(getId())){
				if (getType().equals("FreeForm") && str!=null && str.length>0){
					((cciSimpleQuestion)addClone(cache)).process(str, cache);
					return;
				}
				if (getType().indexOf("Select")>0 && str!=null && str.length>0){
					((cciSimpleQuestion)addClone(cache)).process(str, cache);
					return;
				}
				return;
			}
			// Skips exactly one call after a SetDefault action, so the value that action set is
			// kept.
			if (ignoreProcess) {
				ignoreProcess=false;
				return;
			}
			cache.processFact(this,false);
			boolean has_changed=false;
			boolean is_new=false;
			boolean is_empty=false;
			if (getType().indexOf("Select")>0)
			{
				if (entity_selections.size()==0){
					is_new=true;
				}
				// No values, or only the drop-down placeholder "_selector", clear the selection.
				if (str==null || str.length==0){
					if (entity_selections.size()>0){
						entity_selections.clear();
						has_changed=true;
					}
				}
				else if (str.length==1 && str[0].equals("_selector"))
				{
					if (entity_selections.size()>0){
						entity_selections.clear();
						has_changed=true;
					}

				}
				else
				{
					for (int i=0; i<str.length; i++)
					{
						if (entity_selections.get(str[i])==null){
							has_changed=true;
						}
					}
					if (str.length!=entity_selections.size()){
						has_changed=true;
					}
					if (has_changed){
						entity_selections.clear();
						for (int i=0; i<str.length; i++){
							// Empty keys are skipped. A key that is not an option gets a null
							// description, so it stays null until the option exists.
							if (!str[i].equals("")) entity_selections.put(str[i],entityOptions.get(str[i]));
						}
					}
				}
				if (entity_selections.size()==0) is_empty=true;
			}

			else if (getType().equals("FreeForm")){
				if (entity_value.equals("")) {
					is_new=true;
				}
				if (str==null || str.length==0){
					if (!entity_value.equals("")){
						entity_value="";
						has_changed=true;
					}
				}
				else
				{
					if (!str[0].equals(entity_value)){
						entity_value=str[0];
						has_changed=true;
					}
				}
				if (entity_value.equals("")) is_empty=true;
			}

			else if (getType().equals("Calculation")){
				if (str.length==0) return;
				if (!str[0].equals(entity_value)){
					entity_value=str[0];
					has_changed=true;
				}
			}


			// A question that was empty and still has an empty "selection" slot is not marked
			// changed, so clearing an unanswered question fires nothing.
			if (is_new){
				String new_value = getSlot("selection",cache);
				if (new_value==null || new_value.equals("")) has_changed=false;
			}
			if (has_changed) {
				this.setChanged();
			}
			cache.processFact(this,true);
		}
		catch (Exception e) { throw new cciException("Problem doing selection for "+getName(),e); }

	}

	/**
	 * Fills null selection descriptions from `entityOptions`. `processFact(this,false)` is sent
	 * once, before the first fill, and the closing call only if something was filled. Replacing
	 * values of existing keys does not disturb the key iteration.
	 */
	public void updateSelectionValue(cciCache cache) throws cciException
	{
		boolean hasChanged=false;
		Iterator i=entity_selections.keySet().iterator();
		while (i.hasNext()) {
			String key=(String)i.next();
			String value=(String)entity_selections.get(key);
			if (value==null){
				entity_selections.put(key,entityOptions.get(key));
				if (!hasChanged) cache.processFact(this,false);
				hasChanged=true;
			}
		}
		if (hasChanged) cache.processFact(this,true);
	}

	/**
	 * Gives the clone its own copy of the selection map and option map, and an empty elimination
	 * list, so instance changes do not reach the prototype. The all-eliminated seeding reads this
	 * object's own flag.
	 */
	void initializeClone(cciSimpleQuestion q) throws cciException
	{
		entity_selections=(HashMap)q.entity_selections.clone();
		entity_eliminations=new ArrayList();
		entityOptions=q.entityOptions.getClone();
		if (eleminateAllOptions) {
			Iterator i = entityOptions.iterator();
			while (i.hasNext()) {
				String key=(String)i.next();
				this.entity_eliminations.add(key);
			}
		}
	}


	public cciLoadable clonethis() throws cciException
	{
		try {
			cciSimpleQuestion q = (cciSimpleQuestion)super.clonethis();
			q.initializeClone(this);
			return q;
		}
		catch (Exception e)
		{
			throw new cciException("Unable to clone",e);
		}
	}

	/**
	 * The cache must be a `cciInstance`; without a status manager the question counts as unlocked.
	 */
	private boolean isProposalLocked(cciCache cache) throws cciException {
		boolean locked = false;
		cciInstance instance =(cciInstance)cache;
		cciStatusManager statusManager = instance.getStatusManager();
		if(statusManager!=null){
			locked = statusManager.isLocked(cache);
		}
		return locked;
	}

	/**
	 * Returns "disabled" for a locked proposal unless the question is marked always active, and ""
	 * otherwise.
	 */
	protected String disabled(cciCache cache) throws cciException {
	
		String disabled="";
		if(this.isProposalLocked(cache)&&!isAlwaysActive())disabled="disabled";
		return disabled;
	}

	/**
	 * Describes the question as a report filter: label, type, display attributes, table and
	 * column, plus one linkedFilter entry per question named in `linkedfilters`. Any failure is
	 * rewrapped as a cciException.
	 */
	public String toReportXML(cciCache cache) throws cciException {
		StringBuffer ret=new StringBuffer(500);
		try{

			ret.append("<reportFilter label =\""+this.getLabel()+"\">"+"\n");
			ret.append("<filterName>"+this.getLabel()+"</filterName>"+"\n");
			ret.append("<type>"+this.getType()+"</type>"+"\n");
			ret.append("<displayAttributes>"+this.getControlAttributes()+"</displayAttributes>"+"\n");
			ret.append("<db_table>"+this.getdbtable()+"</db_table>"+"\n");
			ret.append("<db_column>"+this.getdbcolumn()+"</db_column>"+"\n");
			List linkedFilters = getListofFilterQuestions(cache,this.getlinkedfilters());
			Iterator it = linkedFilters.iterator();

			while (it.hasNext()){
				objectPair obj	=	new objectPair(it.next(),null);
				cciSimpleQuestion x = (cciSimpleQuestion)obj.getfirstmember();
				String opr	=	(String)obj.getsecondmember();
				ret.append("<linkedFilter>"+"\n");
				ret.append("      <refFilter>"+"\n");
				ret.append("      <refLabel>"+x.getLabel()+"</refLabel>"+"\n");
				ret.append("      <operator>"+(opr==null?"":opr)+"</operator>"+"\n");
				ret.append("      </refFilter>"+"\n");
				ret.append("</linkedFilter>"+"\n");
			}
			ret.append("</reportFilter>"+"\n");

		}catch(Exception ex) {
			throw new cciException(ex);
		}
		return ret.toString();
	}
	/**
	 * Splits the list on ":" and keeps only names that resolve to simple questions; unknown names
	 * and other entity kinds are skipped.
	 */
	public List getListofFilterQuestions( cciCache cache, String linkedfilterlist) throws cciException
	{
		ArrayList listoffilters	=	new ArrayList();
		StringTokenizer tok = new StringTokenizer(linkedfilterlist,":");
		while (tok.hasMoreTokens())
		{
			String questionName	=	tok.nextToken();
			Object o			=	cache.getEntity("name",questionName);
			if (o instanceof cciSimpleQuestion){
				listoffilters.add(o);
			}
		}
		return listoffilters;
	}

	/**
	 * Clears only the selections; eliminations and free text are kept.
	 */
	public void resetSimpleQuestion() {
		this.entity_selections.clear();
		
	}

	public void set_question_value(String value) {
		this.entity_value =value;
	}
    
	/**
	 * Copies the other question's "key" slot as one value, so several keys arrive as one "A~B"
	 * string. `setChanged` is called even when `process` found nothing new.
	 */
	public void copyValueOf(cciSimpleQuestion q, cciCache cache) throws cciException {		
		
					String newValue =q.getSlot("key",cache);
					process(newValue, cache);
					setChanged();	
					
	}


}
