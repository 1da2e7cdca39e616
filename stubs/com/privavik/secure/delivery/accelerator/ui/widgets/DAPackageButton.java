/* Stand-in for com.privavik.secure.delivery.accelerator.ui.widgets.DAPackageButton (outside code not available here) */
package com.privavik.secure.delivery.accelerator.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The primary button of the licence dialogs; a plain SWT push button does the work.
 */
public class DAPackageButton {

	private final Button button;

	public DAPackageButton(Composite parent, Font font, String text) {
		button = new Button(parent, SWT.PUSH);
		button.setFont(font);
		button.setText(text);
	}

	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}

	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}

	public void setButtonText(String text) {
		button.setText(text);
		button.getParent().layout();
	}
}
