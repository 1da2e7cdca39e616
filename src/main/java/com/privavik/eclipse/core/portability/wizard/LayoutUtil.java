package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers for controls laid out in a GridLayout.
 */
public class LayoutUtil {

    /** Lets the control take the free width of its row; its layout data must be a GridData. */
    public static void setHorizontalGrabbing(Control control) {
        ((GridData) control.getLayoutData()).grabExcessHorizontalSpace = true;
    }
}
