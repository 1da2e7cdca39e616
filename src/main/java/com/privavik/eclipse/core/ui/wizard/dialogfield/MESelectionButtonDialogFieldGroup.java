package com.privavik.eclipse.core.ui.wizard.dialogfield;

import com.privavik.eclipse.core.portability.wizard.DialogField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A label and a group of buttons (e.g. SWT.RADIO) laid out in nColumns columns. Button 0 starts
 * selected; the selected index is also kept in a field, so it can be read after the dialog has
 * closed.
 */
public class MESelectionButtonDialogFieldGroup extends DialogField {

    private final int buttonStyle;

    private final String[] labels;

    private final int groupColumns;

    private Button[] buttons;

    private int selectedIndex = 0;

    public MESelectionButtonDialogFieldGroup(int buttonStyle, String[] labels, int nColumns) {
        this.buttonStyle = buttonStyle;
        this.labels = labels;
        this.groupColumns = nColumns;
    }

    /**
     * Label in the first column, the buttons across the other nColumns - 1. Selecting a button
     * tells the listener.
     */
    public void doFillIntoGrid(Composite parent, int nColumns) {
        super.doFillIntoGrid(parent, nColumns);
        Composite group = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(groupColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        group.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = nColumns - 1;
        group.setLayoutData(gd);

        buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            final Button button = new Button(group, buttonStyle);
            button.setFont(parent.getFont());
            button.setText(labels[i]);
            button.setSelection(i == selectedIndex);
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // a radio group also reports the button that lost the selection
                    if (button.getSelection()) {
                        selectedIndex = index;
                        dialogFieldChanged();
                    }
                }
            });
            buttons[i] = button;
        }
    }

    public Button getSelectionButton(int index) {
        return buttons[index];
    }

    /** The index of the selected button. */
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
