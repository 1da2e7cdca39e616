package com.privavik.eclipse.core;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A message dialog that shows a URL in a read-only field, so that it can be copied when no
 * browser opens.
 */
public class URLMessageDialog extends MessageDialog {

    private String url;

    public URLMessageDialog(Shell parentShell, String title, String message, int kind, String url) {
        super(parentShell, title, null, message, kind, new String[] { IDialogConstants.OK_LABEL }, 0);
        this.url = url;
    }

    protected Control createCustomArea(Composite parent) {
        Text text = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        text.setText(url);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return text;
    }
}
