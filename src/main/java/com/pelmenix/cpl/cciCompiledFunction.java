package com.pelmenix.cpl;

import com.pelmenix.utils.exceptions.cciException;

/**
 * Base class of the compiled function class of a model: the generated code of its
 * spreadsheets and its user functions, reading the facts of one instance
 */
public abstract class cciCompiledFunction {

    private cciFactFinder finder;

    public void setFactFinder(cciFactFinder finder) {
        this.finder = finder;
    }

    /**
     * @param sheetId id of the spreadsheet (or of its copy in a composite)
     * @param cell name of the cell
     * @return String for a text formula, Double for a number formula, else null
     */
    public Object resolveString(String sheetId, String cell) throws cciException {
        return resolve(finder.getBaseEntityId(sheetId), sheetId, cell);
    }

    /**
     * Runs the code of one spreadsheet
     * @param sheet id of the spreadsheet in the model
     * @param id id of the spreadsheet in the instance
     * @param param name of the cell
     */
    protected abstract Object resolve(String sheet, String id, String param);

    public String getComposite(String id) {
        try {
            return finder.getComposite(id);
        } catch (cciException e) {
            throw new RuntimeException(e);
        }
    }

    public String getSlot(String composite, String entityId, String slot) {
        return slot(composite, "id", entityId, slot);
    }

    public double getSlotNumber(String composite, String entityId, String slot) {
        return number(getSlot(composite, entityId, slot));
    }

    /**
     * @return the selection of the entity with that name, as a number (0 when empty)
     */
    public double getValue(String composite, String name) {
        return number(getStringValue(composite, name));
    }

    public double getValue(String composite, String name, String slot) {
        return number(getStringValue(composite, name, slot));
    }

    public String getStringValue(String composite, String name) {
        return getStringValue(composite, name, "selection");
    }

    public String getStringValue(String composite, String name, String slot) {
        return slot(composite, "name", name, slot);
    }

    private String slot(String composite, String property, String key, String slot) {
        try {
            cciFact fact = finder.getFact(composite, property, key);
            if (fact == null) fact = finder.getFact(property, key);
            String value = (fact == null) ? null : fact.getSlot(slot);
            return (value == null) ? "" : value;
        } catch (cciException e) {
            throw new RuntimeException(e);
        }
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
