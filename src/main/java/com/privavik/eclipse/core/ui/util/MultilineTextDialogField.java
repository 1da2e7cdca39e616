package com.privavik.eclipse.core.ui.util;

import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A label and a text of the given style, e.g. SWT.MULTI | SWT.WRAP. The text may also be used on
 * its own, through getTextControl(parent) without doFillIntoGrid.
 */
public class MultilineTextDialogField extends SimpleStringDialogField {

    private final int textStyle;

    public MultilineTextDialogField(IDialogFieldListener listener, int textStyle) {
        this.textStyle = textStyle;
        setDialogFieldListener(listener);
    }

    protected Text createTextControl(Composite parent) {
        return new Text(parent, textStyle);
    }
}
