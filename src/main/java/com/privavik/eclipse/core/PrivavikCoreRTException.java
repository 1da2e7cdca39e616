package com.privavik.eclipse.core;

/**
 * Thrown when a licence check fails and the caller asked to fail.
 */
public class PrivavikCoreRTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PrivavikCoreRTException(String message) {
        super(message);
    }
}
