package com.pelmenix.orch.components;

import com.pelmenix.orch.cciCache;
import com.pelmenix.orch.cciEntity;
import com.pelmenix.orch.cciEntityGroup;
import com.pelmenix.orch.cciInstance;
import com.pelmenix.orch.cciLoadable;
import com.pelmenix.orch.cciStatusManager;
import com.pelmenix.utils.exceptions.cciException;
import com.pelmenix.utils.logger.OrchestraLogger;
import com.pelmenix.utils.parser.ElementNode;
import com.pelmenix.utils.utils.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * Action Button Model.
 * 
 * An action will put up a button on the screen which will change the appearance of the model or answer the question.
 */
public class cciAction extends cciEntity
{

    /**
     * Whether on 'on click' the proposal must be submit automatically.
     */
    private boolean autosubmit = false;

    /** text label for Action */
    private String label = "";

    /** text for annotation or documentation on how to interpret or understand or adjust the question model */
    private String mask = "";

    /** text for documentation */
    private String help = "";

    /** value of the action */
    private String entity_value = "";

    /** default value */
    private String entity_default = "";

    /**
     * attributes used for input form
     */
    private String controlAttributes = "";

    /**
     * is response slot normalize
     */
    private boolean normalizeSlot = true;

    /** Whether the Action button should be active on screen or greyed out */
    private boolean Active = true;

    // Attribute added for sorting the question based on their priority
    private int sortPriority = 0;

    /** option descriptions if there is a pulldown or dropdown on the Action Button */
    OrderedMap actionXMLoptions = new OrderedMap();

    public String getPriority()
    {
        return String.valueOf(sortPriority);
    }

    public void setPriority(int p)
    {
        sortPriority = p;
    }

    /**
     * Set the priority for this Action item from the inputed string
     * 
     * @param p
     *            the priority as a string
     */
    public void setPriority(String p)
    {
        // A null or non-numeric priority becomes 0, because Integer.parseInt throws for both.
        try
        {
            sortPriority = Integer.parseInt(p);
        }
        catch (Exception ex)
        {
            com.pelmenix.utils.logger.OrchestraLogger.debug("Parse trouble in setPriority(String s)");
            sortPriority = 0;
        }
    }

    /**
     * Test if this Action Button is active.
     * 
     * @return boolean true/false value of active slot
     */
    public boolean isActive()
    {
        return Active;
    }

    /**
     * Activate this Action button on the screen.
     * 
     * @param x
     *            the active flag
     */
    public void setActive(boolean x)
    {
        Active = x;
    }

    /**
     * Activate or deactivate this action item based on strings.
     * 
     * @param x
     *            "true" to activate
     */
    public void setActive(String x)
    {
        // Anything other than "true" in any case, including null, deactivates the button.
        if (x == null)
        {
            Active = false;
        }
        else if (x.equalsIgnoreCase("true"))
        {
            Active = true;
        }
        else
        {
            Active = false;
        }
    }

    /**
     * return the xml options from the xml file.
     */
    public OrderedMap getActionXMLOptions()
    {
        return actionXMLoptions;
    }

    /**
     * return if the slot is normalize
     */
    public boolean isSlotNormalized()
    {
        return normalizeSlot;
    }

    /**
     * Whether or not to normalize the slot value for this Action button.
     * 
     * @param v
     *            the normalize flag
     */
    public void setSlotNormalize(boolean v)
    {
        normalizeSlot = v;
    }

    /**
     * Set the slot normalization as a true/false String value.
     * 
     * @param s
     *            "TRUE" or "FALSE"
     */
    public void setSlotNormalize(String s)
    {
        // Matching ignores case. Null or any other value leaves the current setting unchanged.
        if (s == null)
            return;
        if (s.toUpperCase().equals("TRUE"))
            setSlotNormalize(true);
        if (s.toUpperCase().equals("FALSE"))
            setSlotNormalize(false);
    }

    /**
     * Expands a control attribute string to fill in the entity placeholders: e.g. "TITLE=[.NextAction]"
     * becomes "TITLE=Email".
     */
    public void setControlAttributes(String ctrl) throws cciException
    {
        // Each [name] is replaced by the encoded "key" slot of the entity with that name, looked
        // up in getCache(). For example, with start=2 and end=5 on "A=[x]B", the name looked up is
        // "x". The first '[' and the first ']' in the whole string are used. If there is no ']'
        // after the '[', or the brackets are empty, the string is cut at the '['. A null string
        // throws and is wrapped. Encoded values contain no brackets, since '[' becomes "&#91;", so
        // substituted text cannot restart the loop.
        int start = 0, end = 0;
        try
        {
            while (ctrl.indexOf("[") > -1)
            {
                start = ctrl.indexOf("[");
                end = ctrl.indexOf("]") + 1;
                if (end > start + 1)
                    ctrl =
                            ctrl.substring(0, start)
                                    + encodeAttributeValue(getEntityValue(ctrl.substring(start + 1, end - 1), getCache()))
                                    + ctrl.substring(end);
                else
                    ctrl = ctrl.substring(0, start);
            }
        }
        catch (Exception ex)
        {
            throw new cciException(ex);
        }
        controlAttributes = ctrl;
    }

    /**
     * Encodes a value as HTML character references so that it stays a single attribute value, quoted or not.
     */
    private static String encodeAttributeValue(String value)
    {
        // ASCII characters other than letters and digits become decimal references, so "a b" gives
        // "a&#32;b". Non-ASCII characters pass through unchanged, and null gives "".
        if (value == null)
            return "";
        StringBuffer sb = new StringBuffer(value.length() * 2);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 128 && !Character.isLetterOrDigit(c))
                sb.append("&#").append((int) c).append(';');
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * get the HTML attributes for the Action button to be inserted into the Actual HTML input tag. <br>
     * <br>
     * For instance:<br>
     * MAXLENGTH<br>
     * SIZE<br>
     * etc.
     */
    public String getControlAttributes()
    {
        return controlAttributes;
    }

    /**
     * return the default attributes for a control class.
     */
    public String getDefaultAttributes(String controlType)
    {
        // controlType is not used. Every control gets " SIZE=25 ".
        String attrs = "";

        attrs = " SIZE=25 ";

        return attrs;
    }

    /**
     * returns the value of this action.
     */
    public String get_action_value()
    {
        return (entity_value);
    }

    /**
     * turn autosubmit on or off for this Action button.
     * 
     * @param s
     *            "TRUE" to turn autosubmit on
     */
    public void set_autosubmit(String s)
    {
        if (s == null)
            autosubmit = false;
        else if (s.equalsIgnoreCase("TRUE"))
            autosubmit = true;
        else
            autosubmit = false;
    }

    public void set_autosubmit(boolean s)
    {
        autosubmit = s;
    }

    public boolean get_autosubmit()
    {
        return autosubmit;
    }

    /**
     * gets annotation or documentation on a Action button model.
     */
    public String get_help()
    {
        return (help);
    }

    /**
     * sets annotation or documentation for a Action button model.
     * 
     * @param s
     *            the help text
     */
    public void set_help(String s)
    {
        help = s;
    }

    /**
     * get the text label for this input, if present.
     */
    public String getLabel()
    {
        return (label);
    }

    /**
     * set the text label for this Action button if any.
     * 
     * @param s
     *            the label string
     */
    public void set_label(String s)
    {
        label = s;
    }

    /**
     * get the HTML control id for this action.
     */
    private String get_controlId()
    {
        // The HTML id is "eE" followed by the entity id.
        return ("eE" + getId());
    }

    @Override
    public void processAction(HashMap params, int activations, cciCache cache) throws cciException
    {

        // Proposals are ignored. In an instance, an entity absent from the cache is first cloned
        // into it, and the work is redone on the clone so state lands on the per-instance copy.
        if (!cache.isInstance()) // If this isn't an instance,
            return; // get out. It's only a proposal.
        if (!cache.isPresent(this.getId()))
        {
            try
            {
                ((cciAction) this.addClone(cache)).processAction(params, activations, cache);
            }
            catch (Exception e)
            {
                throw new cciException(e);
            }
            return;
        }
        super.processAction(params, activations, cache);

        String action = (String) params.get("ACTION");

        System.out.println(("Processing action " + action) + ":" + activations);
        if (action != null)
        {
            if (action.equals("Eliminate"))
            {
                try
                {
                    new StringTokenizer((String) params.get("OPTIONS"), "+");

                }
                catch (Exception e)
                {
                    throw new cciException(e);
                }
            }
            else if (action.equals("Act"))
            {
                try
                {
                    // OPTIONS is expected to look like "setActive true". Missing tokens or a null
                    // OPTIONS throw, and the error is wrapped.
                    String option = (String) params.get("OPTIONS");
                    StringTokenizer sb = new StringTokenizer(option, " ");
                    String specificAction = sb.nextToken();
                    if (specificAction != null && specificAction.equals("setActive"))
                    {
                        String truefalse = sb.nextToken();
                        // With activations > 0 the given value is applied. Otherwise its opposite
                        // is applied, so "setActive true" with 0 activations deactivates the
                        // button.
                        setActive(activations > 0 ? truefalse : String.valueOf(!truefalse.equalsIgnoreCase("true")));
                    }

                }
                catch (Exception ex)
                {
                    throw new cciException(ex);
                }
            }
        }
    }

    @Override
    public String getSlot(String key, cciCache cache) throws cciException
    {
        // In an instance, an absent entity is cloned first. Any failure while cloning yields "".
        if (cache.isInstance())
            try
            {
                if (!cache.isPresent(this.getId()))
                    return (((cciAction) this.addClone(cache)).getSlot(key, cache));
            }
            catch (Exception e)
            {
                return "";
            }
        // A value from the base class wins. Only unknown base keys reach the action-specific ones
        // below.
        String ret = super.getSlot(key, cache);
        if (ret != null)
            return (ret);
        ret = "";

        if (key.equals("key"))
        { // returns the key value
            return (ret);
        }
        if (key.equalsIgnoreCase("ACTIVE"))
        {
            // Yields "TRUE" or "FALSE".
            return (String.valueOf(this.Active).toUpperCase());
        }
        if (key.equals("PRIORITY") || key.equals("SORTPRIORITY"))
        {
            return (String.valueOf(this.sortPriority));
        }

        return ("");
    }

    /**
     * return the model xml
     */
    @Override
    public String toXML(cciCache cache) throws cciException
    {
        // Options are written in the order they were loaded. ATTRS holds the already expanded
        // text, so the original [name] placeholders are not written back.
        try
        {
            String ret = "";
            ret += "<ACTIONBUTTON ";
            ret += super.getXMLProperties();
            ret += ElementNode.attr("ATTRS", controlAttributes);
            ret += ElementNode.attr("PRIORITY", String.valueOf(sortPriority));
            ret += ElementNode.attr("LABEL", this.getLabel());
            ret += ElementNode.attr("HELP", this.get_help());
            ret += ElementNode.attr("AUTOSUBMIT", String.valueOf(this.get_autosubmit()));
            ret += ElementNode.attr("CLONEONLOAD", String.valueOf(this.cloneOnLoad()));
            ret += ">\n";
            for (Iterator i = actionXMLoptions.iterator(OrderedMap.ENTERED_ORDER); i.hasNext();)
            {
                String key = (String) i.next();
                String desc = actionXMLoptions.get(key);
                ret += "<OPTION ";
                ret += ElementNode.attr("KEY", key);
                ret += ElementNode.attr("DESCRIPTION", desc);
                ret += ">\n";
                ret += "</OPTION>\n";
            }
            ret += "</ACTIONBUTTON>\n";
            return (ret);
        }
        catch (Exception e)
        {
            throw new cciException("Unable to generate XML for " + getName() + ":" + this.getType(), e);
        }
    }

    /**
     * load the element into memory.
     * 
     * @param node
     * @param parent
     * @param cache
     */
    @Override
    public void load(ElementNode node, cciEntityGroup parent, cciCache cache) throws cciException
    {
        try
        {
            // The base load runs first. ATTRS is expanded at load time against getCache(), not
            // against the cache argument.
            super.load(node, parent, cache);
            List elements = node.getChildren();

            label = node.getAttribute("LABEL");
            setControlAttributes(node.getAttribute("ATTRS"));
            this.setPriority(node.getAttribute("PRIORITY"));
            this.set_help(node.getAttribute("HELP"));
            this.set_autosubmit(node.getAttribute("AUTOSUBMIT"));
            this.setCloneOnLoad(node.getAttribute("CLONEONLOAD"));

            for (ListIterator i = elements.listIterator(); i.hasNext();)
            {
                ElementNode child = (ElementNode) i.next();
                if (child.getType().equals("OPTION"))
                {
                    actionXMLoptions.put(child.getAttribute("KEY"),
                            child.getAttribute("DESCRIPTION"));
                }
            }
        }
        catch (Exception e)
        {
            throw new cciException("XML Format Error for Question " + getName(), e);
        }
    }

    /**
     * get the instance xml
     */
    @Override
    public String toInstanceXML(cciCache cache) throws cciException
    {
        try
        {
            String ret = "";
            ret += "<ENTITY ";
            ret += super.getXMLInstanceProperties();
            ret += ">";
            ret += super.getRuleActionsXML();
            // The active flag is the only action-specific instance state stored, inside a
            // SELECTION child.
            ret += "<SELECTION ";
            ret += ElementNode.attr("ACTIVE", String.valueOf(this.isActive()));
            ret += " />";
            ret += "</ENTITY>";

            return (ret);
        }
        catch (Exception e)
        {
            throw new cciException("Unable to generate Instance XML for " + getName() + ":" + this.getType(), e);
        }
    }

    /**
     * load the instance xml into the instance for the qestion.
     * 
     * @param node
     */
    @Override
    public void loadInstanceXML(ElementNode node, cciCache cache) throws cciException
    {
        try
        {
            super.loadInstanceXML(node, cache);
            // Rule actions are reset before reading, so actions from an earlier load do not
            // accumulate.
            setRuleActions(new ArrayList());
            super.loadRuleActionsXML(node, cache);

            for (ListIterator i = node.getChildren().listIterator(); i.hasNext();)
            {
                ElementNode child = (ElementNode) i.next();
                // Every child's ACTIVE value is applied, and the last child wins. A null value
                // deactivates the button.
                String isactive = child.getAttribute("ACTIVE");
                this.setActive(isactive);
            }
        }
        catch (Exception e)
        {
            throw new cciException("Unable to load instance XML for " + getName() + ":" + this.getType(), e);
        }
    }

    // This gets a value for an entity that is used in "expand" to get the text for an attribute of some other entity.
    // For instance < OPTION KEY="[.SupplyDate]"...> becomes < OPTION KEY="24 Mar 1993"> if the user had
    // previously inputted the date "24 Mar 1993" for question SupplyDate.
    private String getEntityValue(String key, cciCache cache) throws cciException
    {
        String ret = "";
        // An unknown entity name expands to "".
        cciEntity entity = cache.getEntity("name", key);
        if (entity == null)
            ret = "";
        else
            ret = entity.getSlot("key", cache);
        return (ret);
    }

    /**
     * generate the html for the action button.
     */
    @Override
    public Object generateHtml(cciCache cache, HashMap params) throws cciException
    {
        try
        {

            // Returns a map with "Id" and "Text". The label is encoded here. The control
            // attributes are inserted as stored, their substituted values having been encoded
            // during expansion.
            if (cache.isPresent(this.getId()))
            {
                StringBuffer ret_val = new StringBuffer(1000);

                if (this.Active)
                {

                    ret_val.append("<INPUT TYPE=BUTTON VALUE=\"" + encodeAttributeValue(getLabel()) + "\" NAME=\"Accept\" "
                            + getControlAttributes() + ">");

                }
                else
                {
                    // The disabled variant is also followed by a line break.
                    ret_val.append("<INPUT disabled TYPE=BUTTON  VALUE=\"" + encodeAttributeValue(getLabel()) + "\" NAME=\"Accept\" "
                            + getControlAttributes() + ">" + "<BR>");

                }

                HashMap ret = new HashMap();
                ret.put("Id", this.get_controlId());
                ret.put("Text", ret_val.toString());
                return (ret);
            }
            else
            {
                try
                {
                    // If the entity is not yet in this cache, the HTML is generated from a newly
                    // added clone.
                    return (((cciAction) this.addClone(cache)).generateHtml(cache, params));
                }
                catch (Exception e)
                {
                    throw new cciException(e);
                }
            }
        }
        catch (Exception e)
        {
            throw new cciException("Unable to generate HTML for " + getName() + ":" + this.getType(), e);
        }
    }

    // override in subclasses if subclasses have their own attributes set by the "expand" function
    void initializeClone(cciAction q) throws cciException
    {
    }

    /**
     * clone this element.
     */
    @Override
    public cciLoadable clonethis() throws cciException
    {
        try
        {
            cciAction q = (cciAction) super.clonethis();
            // The copy receives the original, so subclasses can copy their own expanded
            // attributes.
            q.initializeClone(this);
            return (q);
        }
        catch (Exception e)
        {
            throw new cciException("Unable to clone", e);
        }
    }

    /**
     * Determine if this proposal is locked or not.
     * 
     * @param cache
     * @return boolean flag indicating whether the proposal is locked or not
     */
    private boolean isProposalLocked(cciCache cache) throws cciException
    {
        boolean locked = false;
        // The cache must be a cciInstance, or this cast throws. Without a status manager the
        // proposal counts as unlocked.
        cciInstance instance = (cciInstance) cache;

        cciStatusManager statusManager = instance.getStatusManager();
        if (statusManager != null)
        {
            locked = statusManager.isLocked(cache);
        }

        return locked;
    }

    /**
     * Returns "disabled" if the proposal is locked and the action is not always active; otherwise an empty string.
     * 
     * @param cache
     * @return "disabled" or empty string
     */
    private String disabled(cciCache cache) throws cciException
    {
        String disabled = "";
        // "disabled" only when the proposal is locked and the action is not marked always active.
        if (isProposalLocked(cache) && !isAlwaysActive())
        {
            disabled = "disabled";
        }
        return disabled;
    }

}
