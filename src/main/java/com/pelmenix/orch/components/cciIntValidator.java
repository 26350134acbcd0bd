package com.pelmenix.orch.components;

public interface cciIntValidator {

}
