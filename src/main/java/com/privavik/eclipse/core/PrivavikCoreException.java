package com.privavik.eclipse.core;

/**
 * A checked failure of this plug-in.
 */
public class PrivavikCoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrivavikCoreException(Throwable cause) {
        super(cause);
    }
}
