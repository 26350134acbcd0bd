/*
 * String constants shared across the application: a logger name, request parameter keys, model
 * edit action codes, database type names, and the default navigator and data source names.
 */
package com.pelmenix.utils;

public interface cciConstants {

    /**
     * Interface fields are implicitly public static final, so implementing classes can use these
     * names unqualified.
     */
    public final String LOGGER_NAME = "ORCHESTRA";

    public final String RQ_CONTROLLER_NAME = "CONTROLLER";
    public final String RQ_CONTROLLER_ACTION = "CONTROLLER_ACTION";
    public final String RQ_PAGE_PARAM = "PAGEPARAM";
    public final String RQ_PAGE_PARAM1 = "PAGEPARAM1";
    public final String RQ_PAGE_PARAM2 = "PAGEPARAM2";
    public final String RQ_XML_REQUEST = "XML_REQUEST";

    public final String AC_MODEL_EDIT = "ACTIONMODELEDIT";
    public final String AC_MODEL_SAVE = "AC_MODEL_SAVE";
    public final String AC_MODEL_SAVE_INTERIM = "AC_MODEL_SAVE_INTERIM";
    public final String AC_MODEL_CANCEL_EDIT = "AC_MODEL_CANCEL_EDIT";

    public final String DB_TYPE_ORACLE = "Oracle";
    public final String DB_TYPE_MSSQL = "MSSQL";
    
    public final String DEFAULT_NAVIGATOR="WizardMain";

    public final String DEFAULT_DATASOURCE = "orchestra_model_db";

}
