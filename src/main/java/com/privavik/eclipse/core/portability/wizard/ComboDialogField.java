package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A label and a read-only combo: only the given items can be chosen. The selection is also kept
 * in fields, so it can be read after the dialog has closed.
 */
public class ComboDialogField extends DialogField {

    private final int flags;

    private Combo comboControl;

    private String[] items = new String[0];

    private int selectionIndex = -1;

    private String text = ""; //$NON-NLS-1$

    /** The flags are SWT styles of the combo, added to SWT.READ_ONLY. */
    public ComboDialogField(int flags) {
        this.flags = flags;
    }

    /**
     * Creates the combo in the given parent on the first call; later calls return that combo. A
     * selection by the user tells the listener.
     */
    public Combo getComboControl(Composite parent) {
        if (comboControl == null) {
            comboControl = new Combo(parent, flags | SWT.READ_ONLY);
            comboControl.setFont(parent.getFont());
            comboControl.setItems(items);
            if (selectionIndex != -1) {
                comboControl.select(selectionIndex);
            }
            comboControl.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    selectionIndex = comboControl.getSelectionIndex();
                    text = comboControl.getText();
                    dialogFieldChanged();
                }
            });
        }
        return comboControl;
    }

    /** Label in the first column, the combo across the other nColumns - 1. */
    public void doFillIntoGrid(Composite parent, int nColumns) {
        super.doFillIntoGrid(parent, nColumns);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = nColumns - 1;
        getComboControl(parent).setLayoutData(gd);
    }

    /** Replaces the items; nothing is selected afterwards. */
    public void setItems(String[] items) {
        this.items = items;
        selectionIndex = -1;
        text = ""; //$NON-NLS-1$
        if (isOkToUse(comboControl)) {
            comboControl.setItems(items);
        }
    }

    /** Selects the item at the index and tells the listener. */
    public void selectItem(int index) {
        selectionIndex = index;
        text = items[index];
        if (isOkToUse(comboControl)) {
            comboControl.select(index);
        }
        dialogFieldChanged();
    }

    /** The index of the selected item, -1 when none. */
    public int getSelectionIndex() {
        return selectionIndex;
    }

    /** The selected item, "" when none. */
    public String getText() {
        return text;
    }
}
