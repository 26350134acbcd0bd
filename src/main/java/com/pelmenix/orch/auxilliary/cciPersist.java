package com.pelmenix.orch.auxilliary;

import com.pelmenix.orch.cciInstance;
import com.pelmenix.utils.exceptions.cciException;

import java.util.HashMap;

/**
 * Instance storage outside the database or a file. doLoad fills the instance it is given.
 */
public interface cciPersist
{

    /**
     * do save the instance to another source then DB or file.
     */
    public boolean doSave(cciInstance theinstance, HashMap modelmapping) throws cciException;

    /**
     * do retrieve the instance from another source then DB or file.
     */
    public boolean doLoad(String instanceId, cciInstance theinstance, HashMap modelmapping) throws cciException;

}
