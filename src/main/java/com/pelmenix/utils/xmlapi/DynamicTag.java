package com.pelmenix.utils.xmlapi;

import com.pelmenix.utils.formatter.formatter;

import org.jdom.Element;

/**
 * This class extends XMLElement to manage a
 * dynamic tag element.
 *
 */
public class DynamicTag extends XmlElement {

    /**
     * Takes over the given element's content as XmlElement does; the getters below return "" for
     * absent tags.
     */
    public DynamicTag(Element tag) {
        super(tag);
    }

    /**
     * method to return the value in the given SLOT/NAME child tag
     * of the dynamic tag.
     * @return the value in the SLOT/NAME tag element
     */
    public String getSlotName() {
        return super.getGrandchildText("SLOT", "NAME");
    }

    /**
     * method to return the value in the given SLOT/FORMAT/TYPE
     * child tag of the dynamic tag.
     * @return the value in the SLOT/FORMAT/TYPE tag element
     */
    public String getFormatType() {
        return super.getGrandGrandChildText("SLOT", "FORMAT", "TYPE");
    }

    /**
     * method to return the value in the given SLOT/FORMAT/VALUE
     * child tag of the dynamic tag.
     * @return the value in the SLOT/FORMAT/VALUE tag element
     */
    public String getFormatValue() {
        return super.getGrandGrandChildText("SLOT", "FORMAT", "VALUE");
    }

    /**
     * method to return the value in the given ENTITY/NAME
     * child tag of the dynamic tag.
     * @return the value in the ENTITY/NAME tag element
     */
    public String getEntityName() {
        return super.getGrandchildText("ENTITY", "NAME");
    }

    /**
     * method to return true if both a format type and a format value exist,
     * false otherwise
     * @return whether the dynamic tag has a format option
     */
    public boolean hasFormatOption() {
    	// Both getters return an empty string rather than null for a missing tag, so length() is
    	// never called on null.
    	return getFormatType().length() > 0 && getFormatValue().length() > 0;
    }

    /**
     * method to format a dynamic tag value
     * @return the formatted dynamic tag value
     */
    public String formatValue(String value){
        String formatType = getFormatType();
        String formatValue = getFormatValue();
        String formattedValue;

        // do not format if type or value is missing
        if (formatType == null || formatType.length() == 0 ||
            value == null || value.length() == 0)
            return value;

        // Unknown format types fall through, and the input is returned unchanged.
        formattedValue = value;

        // format as number
        if (formatType.equalsIgnoreCase("number"))
        {
            // Both the input and the format value must parse; if either fails, e.g. format value
            // "two", the input is returned as given.
            try {
                formattedValue = formatter.format(Double.parseDouble(value), formatter.NUMBER, Integer.parseInt(formatValue));
            }
            catch (Exception e) {
                formattedValue = value;
            }
        }
        // format as dollars
        else if (formatType.equalsIgnoreCase("dollars"))
        {
            try {
                formattedValue = formatter.format(Double.parseDouble(value), formatter.FORMATTEDNUMBER, Integer.parseInt(formatValue));
            }
            catch (Exception e) {
                formattedValue = value;
            }
        }
        else if (formatType.equalsIgnoreCase("date"))
        {
            // Date formatting has no fallback here; whatever formatter.formatDate returns is used.
            formattedValue = formatter.formatDate(value, formatValue);
        }

        return formattedValue;
    }

}
