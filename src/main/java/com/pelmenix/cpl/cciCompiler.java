package com.pelmenix.cpl;

/**
 * Defines the compiled function class of a model from its stored bytes
 */
public class cciCompiler extends ClassLoader {

    public cciCompiler(ClassLoader parent) {
        super(parent);
    }

    public Class getClass(byte[] bytes) {
        return defineClass(null, bytes, 0, bytes.length);
    }
}
