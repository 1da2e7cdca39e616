package com.privavik.eclipse.core;

/**
 * Marks a licence validator.
 */
interface B {
}
