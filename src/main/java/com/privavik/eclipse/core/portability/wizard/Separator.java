package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A separator line (or an empty space) across a row of a GridLayout.
 */
public class Separator {

    private final int style;

    /** The style is the SWT style of the label, e.g. SWT.SEPARATOR | SWT.HORIZONTAL. */
    public Separator(int style) {
        this.style = style;
    }

    /** Puts the separator across nColumns of the parent's grid, height pixels high. */
    public void doFillIntoGrid(Composite parent, int nColumns, int height) {
        Label separator = new Label(parent, style);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = nColumns;
        gd.heightHint = height;
        separator.setLayoutData(gd);
    }
}
