/*
 * Shows a license warning message box that cannot be closed through the window itself, with an
 * added link to help for a lost subscription code. The constructor removes the close box and
 * records which button is delayed. createDialogArea appends the link below the message, and
 * initializeBounds shifts the window randomly after the base placement. buttonPressed lets the
 * base class record the choice before any pause.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.util.Date;
import java.util.Random;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class LicenseWarningDialog extends MessageDialog {
	private int delayButtonIndex;
	private Date expiryDate;
	
	public LicenseWarningDialog(Shell parentShell, String title, Image image,
			String message, int kind, String[] buttonLabels,
			int defaultButtonIndex, int delayButtonIndex, Date expiryDate) {
		super(parentShell, title, image, message, kind, buttonLabels,
				defaultButtonIndex);
		// With the default dialog trim, which includes SWT.CLOSE, the XOR clears the close box, so
		// the buttons are the only way out.
		setShellStyle(getShellStyle() ^ SWT.CLOSE);
		this.delayButtonIndex = delayButtonIndex;
		this.expiryDate = expiryDate;
	}

	protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        final Hyperlink link = createLostCodeLink(parent, composite, ViperCore.getDefault().getResourceString("LicenseWarningDialog_link_lostsubscriptioncode")); //$NON-NLS-1$
        link.addHyperlinkListener(new HyperlinkAdapter() {
            
            public void linkActivated(HyperlinkEvent e) {
                String url = ViperCore.getDefault().getResourceString("web.link.access.code.faq"); //$NON-NLS-1$
                // If no browser opens, a fallback dialog shows the same URL so it can be copied by
                // hand.
                if (!PlatformUIUtil.openLink(url)) {
                    new URLMessageDialog(link.getShell(), ViperCore.getDefault().getResourceString("LicenseWarningDialog_dialog_subscriptionlink_title"), //$NON-NLS-1$
                            ViperCore.getDefault().getResourceString("LicenseWarningDialog_dialog_subscriptionlink_message"), //$NON-NLS-1$
                            MessageDialog.WARNING, ViperCore.getDefault().getResourceString("web.link.access.code.faq")).open(); //$NON-NLS-1$
                }
            }
        });        
        
        return composite;
	}

	private Hyperlink createLostCodeLink(Composite parent, Composite composite, String title) {
		Hyperlink link = new Hyperlink(composite, SWT.NONE);
		GridData gd = new GridData(SWT.NONE);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.BEGINNING;
		link.setLayoutData(gd);
		link.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		link.setFont(parent.getFont());
		link.setText(title);
		link.setUnderlined(true);
		return link;
	}
	
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
		// The base class has already set the return code and closed the dialog. The pause is the
		// current time modulo 3 times 1000, so 0, 1000 or 2000 ms.
		if (buttonId == delayButtonIndex) {
			// slows down the click a bit, so we might intentionally hold the
			// button a certain amount of time
			PlatformUtil.sleep(System.currentTimeMillis() % 3 * 1000);
		}
	}

	protected void initializeBounds() {
		// let the parent do it's best
		super.initializeBounds();
		// but then we try do to some magic ourselves
		Random random = new Random(System.currentTimeMillis());
		// nextLong may be negative, so % 2 gives -1, 0 or 1, and only 0 picks the first sign. The
		// % 80 below may also be negative, so each axis moves by -79 to 79 pixels.
		long x = random.nextLong() % 2 == 0 ? -1 : 1;
		long y = random.nextLong() % 2 == 0 ? 1 : -1;
		x = x * (random.nextLong() % 80);
		y = y * (random.nextLong() % 80);
		Rectangle bounds = getShell().getBounds();
		bounds.x += x;
		// If the shifted x or y is zero or less, the base placement is kept. For example, x 400
		// with offset -30 becomes 370 and is applied.
		bounds.y += y;
		// last sanity check to make sure its on-screen
		if (bounds.x > 0 && bounds.y > 0)
			getShell().setBounds(bounds);
	}

	/**
	 * Returning false makes the JFace shell listener veto close requests without handling them, so
	 * Escape or the window manager cannot end the dialog.
	 */
	protected boolean canHandleShellCloseEvent() {
		return false;
	}
	
}
