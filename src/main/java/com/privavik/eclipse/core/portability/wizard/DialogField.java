package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A labelled field laid out in a GridLayout: the label takes the first column and subclasses put
 * their control in the rest of the row. A listener is told when the field's value changes.
 */
public class DialogField {

    private Label label;

    private String labelText = ""; //$NON-NLS-1$

    private IDialogFieldListener listener;

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        if (isOkToUse(label)) {
            label.setText(labelText);
        }
    }

    public void setDialogFieldListener(IDialogFieldListener listener) {
        this.listener = listener;
    }

    /** Tells the listener, if any, that the value of this field has changed. */
    protected void dialogFieldChanged() {
        if (listener != null) {
            listener.dialogFieldChanged(this);
        }
    }

    /**
     * Creates the label in the given parent on the first call; later calls return that label
     * whatever parent (also null) they pass.
     */
    public Label getLabelControl(Composite parent) {
        if (label == null) {
            label = new Label(parent, SWT.LEFT | SWT.WRAP);
            label.setFont(parent.getFont());
            label.setText(labelText);
        }
        return label;
    }

    /** Puts the label into the parent's grid; it takes one column of the given nColumns. */
    public void doFillIntoGrid(Composite parent, int nColumns) {
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gd.horizontalSpan = 1;
        getLabelControl(parent).setLayoutData(gd);
    }

    /** Creates an empty label that fills one cell of the parent's grid. */
    public static Control createEmptySpace(Composite parent) {
        Label space = new Label(parent, SWT.LEFT);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gd.widthHint = 0;
        gd.heightHint = 0;
        space.setLayoutData(gd);
        return space;
    }

    /** True when the control exists and is not disposed. */
    protected static boolean isOkToUse(Control control) {
        return control != null && !control.isDisposed();
    }
}
