package com.privavik.eclipse.core.portability.wizard;

/**
 * Told when the value of a dialog field changes.
 */
public interface IDialogFieldListener {

    /** The value of the given field has changed. */
    void dialogFieldChanged(DialogField field);
}
