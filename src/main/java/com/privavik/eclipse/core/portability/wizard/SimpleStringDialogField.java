package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A label and a one-line text. The text is also kept in a field, so getText still answers after
 * the dialog has closed and from other threads.
 */
public class SimpleStringDialogField extends DialogField {

    private Text textControl;

    private String text = ""; //$NON-NLS-1$

    /** True while the text is set from code, so the modify listener tells nobody. */
    private boolean settingText;

    /**
     * Creates the text in the given parent on the first call; later calls return that text
     * whatever parent (also null) they pass. Typing tells the listener.
     */
    public Text getTextControl(Composite parent) {
        if (textControl == null) {
            textControl = createTextControl(parent);
            textControl.setFont(parent.getFont());
            textControl.setText(text);
            textControl.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    text = textControl.getText();
                    if (!settingText) {
                        dialogFieldChanged();
                    }
                }
            });
        }
        return textControl;
    }

    /** Creates the text widget; subclasses pick another style. */
    protected Text createTextControl(Composite parent) {
        return new Text(parent, SWT.SINGLE | SWT.BORDER);
    }

    /** Label in the first column, the text across the other nColumns - 1. */
    public void doFillIntoGrid(Composite parent, int nColumns) {
        super.doFillIntoGrid(parent, nColumns);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = nColumns - 1;
        getTextControl(parent).setLayoutData(gd);
    }

    public String getText() {
        return text;
    }

    /** Sets the text and tells the listener. */
    public void setText(String text) {
        setTextWithoutUpdate(text);
        dialogFieldChanged();
    }

    /** Sets the text without telling the listener. */
    public void setTextWithoutUpdate(String text) {
        this.text = text;
        if (isOkToUse(textControl)) {
            settingText = true;
            try {
                textControl.setText(text);
            } finally {
                settingText = false;
            }
        }
    }
}
