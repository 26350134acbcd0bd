package com.pelmenix.utils.xmlapi;

/**
 * This interface is to be used to declare any constants
 * which are generally applicable to writing or
 * implementing an XML-API application.
 */
public interface XmlConstants {
    /** name of dynamic tag element */
    static final String DYNAMIC_TAG_NAME = "DYNATAG";

    // tag format types
    /** format type: date */
    static final String DTF_DATE = "date";
    /** format value: mm/dd/yy */
    static final String DTF_DATE_SHORT = "mm/dd/yy";
    /** format value: mmm/dd/yyyy */
    static final String DTF_DATE_LONG = "mmm/dd/yyyy";
    /** format type: dollars */
    static final String DTF_DOLLARS = "dollars";
    /** format type number */
    static final String DTF_NUMBER = "number";

   /** request action for getting data */
    static final String AC_GET_DATA = "GetData";

    /** request action for putting data */
    static final String AC_PUT_DATA = "PutData";

}
