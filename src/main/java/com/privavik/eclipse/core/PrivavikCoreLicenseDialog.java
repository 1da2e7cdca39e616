/*
 * Builds an abstract, styled license prompt dialog whose subclasses supply the title, detail
 * widgets, links and primary button action. createContents creates a top composite and fills it in
 * a fixed order: createDialogArea adds a header and then calls createDetailsArea, and
 * createLinkBar adds the subclass links and then the primary button. Once every widget exists, it
 * parses an inline stylesheet and applies it through the CSS classes set on each widget as it was
 * made. The links and the primary button route through LicenseActionListener, which either opens a
 * URL (passed through getFinalURL) or calls buttonPressed with an id. Dialog fields report edits
 * to dialogFieldChanged, which enables the primary button according to validate, and DelayJob
 * sleeps in the background before posting a close back to the display thread.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.portability.wizard.ComboDialogField;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.LayoutUtil;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.util.StatusInfo;
import com.privavik.eclipse.core.ui.action.UpdateLicenseActionDelegate;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.secure.delivery.accelerator.ui.widgets.DAPackageButton;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.e4.ui.css.swt.engine.CSSSWTEngineImpl;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

public abstract class PrivavikCoreLicenseDialog extends Dialog implements IDialogFieldListener {
    public static final int CONT_IDX = 16;
    public static final int QUIT_IDX = 18;
    public static final int BACK_IDX = 20;
    public static final int LATER_IDX = 22;
    
    /**
     * Return code set by the Enter License link when isLicenseOK holds; it is static and not
     * final, so one value is shared by every instance and subclass.
     */
    protected static int PROCEED_CODE = 2;
    
    public static final int WIDTH = 650;
    public static final int HEIGHT = 600;
    
    
    /**
     * Used both as the dialog area's row spacing and as the verticalIndent that addVerticalSpacing
     * applies to a single control.
     */
    public final static int VERTICAL_SPACING = 20;
    public final static int HORIZONTAL_INDENT = 10;
    
    /**
     * Used for the dialog area's margins on all sides and for the link bar's side margins, so the
     * links line up with the content above them.
     */
    public final static int MARGIN = 20;
    
    public static final String LEARN_MORE_URL = "https://www.vendor.example/go/ide-buy-now";

    /**
     * Static and built lazily by getLinkFont, so one font is shared by every dialog of this type
     * after the first call.
     */
    public static Font linkFont;
    
    /**
     * Set only by the two-argument constructor; the one-argument constructor leaves it null.
     */
    protected LicenseDialogMode mode;
    
    /**
     * Assigned by createPrimaryButton, which runs after createDetailsArea; dialogFieldChanged
     * dereferences it, so field changes must not fire before the link bar is built.
     */
    protected DAPackageButton primaryButton;
    
    protected String shellTitle;
    /**
     * Read as the banner label text right after createDialogArea calls setShellTitleMessage, so
     * subclasses can set it there.
     */
    protected String title;
    
    /**
     * Width hint that createWrappedLabel gives every wrapped label; it stays 0 until
     * createDialogArea computes it.
     */
    protected int titleWidth;
    
    protected CSSSWTEngineImpl cssEngine;

    public PrivavikCoreLicenseDialog(Shell parentShell) {
        super(parentShell);
    }
    
    public PrivavikCoreLicenseDialog(Shell parentShell, LicenseDialogMode mode) {
        super(parentShell);
        this.mode = mode;
    }
    
    /**
     * The dialog area is added before the link bar so the link bar sits beneath it in the
     * one-column layout. The stylesheet is applied only after both exist, so every widget's CSS
     * class is already set. An IOException from parsing is swallowed, so the dialog is built
     * either way.
     */
    protected Control createContents(Composite parent) {
     // create the top level composite for the dialog
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 1;
        layout.marginWidth = 1;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Forces children to draw the composite's background rather than their own.
        composite.setBackgroundMode(SWT.INHERIT_FORCE);
        WidgetElement.setCSSClass(composite, "dialogStyle");
        applyDialogFont(composite);
        // initialize the dialog units
        initializeDialogUnits(composite);
        // create the dialog area and link bar
        dialogArea = createDialogArea(composite);
        createLinkBar(composite);
        
        
        cssEngine = new CSSSWTEngineImpl(Display.getDefault());
        try {
            cssEngine.parseStyleSheet(new StringReader(
                    ".labelStyle {font: 12; color: white; background-color: #092a47;}; "
                    + ".labelStyleItalic {font: italic 12; color: white; background-color: #092a47;}; "
                    + ".labelStyleBold {font: bold 12; color: white; background-color: #092a47;}; "
                    + ".labelStyleError {font: 12; color: red; background-color: #092a47;}; "
                    + ".labelStyleWarning {font: 12; color: yellow; background-color: #092a47;}; "
                    + ".labelStyleOK {font: 12; color: #00ff00; background-color: #092a47;}; "
                    + ".labelStyleBlack {font: 12; color: black; background-color: white;}; "
                    + ".dialogLabelStyle {font: 9; color: white; background-color: #092a47;}; "
                    + ".bannerLabelStyle {font: bold 14; color: white; background-color: #092a47;}; "
                    + ".dialogStyle { background-color: #092a47;}; "
                    + ".linkStyle { color: black; background-color: white;}; "
                    + ".linkBarStyle { background-color: white;};"
                    ));
        } catch (IOException e) {
        }
        
        parent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Passing true applies the styles to the composite and all of its descendants.
        cssEngine.applyStyles(composite, true);
        // return the composite
        return composite;
    }
    
    protected Control createDialogArea(Composite parent) {
        // Called first so that the title field is set before the banner label reads it.
        setShellTitleMessage();
        // create a composite that will contain our widgets
        Composite dialogComposite = createGridLayoutComposite(parent, 1);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        GridLayout gl = (GridLayout) dialogComposite.getLayout();
        gl.marginHeight = MARGIN;
        gl.marginWidth = MARGIN;
        gl.verticalSpacing = VERTICAL_SPACING;
        
        dialogComposite.setLayoutData(gd);
        
        Composite header = createGridLayoutComposite(dialogComposite, 3);
        header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        LayoutUtil.setHorizontalGrabbing(header);
        Label icon = new Label(header, SWT.NONE);
        Image iconImage = ViperCore.getDefault().getImage("icons/myeclipse-48.png");
        icon.setImage(iconImage);
        GridData igd = new GridData();
        // Size hints are taken from the image data, so the label is exactly as large as its image.
        igd.heightHint = iconImage.getImageData().height;
        igd.widthHint = iconImage.getImageData().width;
        icon.setLayoutData(igd);
        Label titleLabel = new Label(header, SWT.NONE);
        titleLabel.setText(title);
        WidgetElement.setCSSClass(titleLabel, "bannerLabelStyle");
        GridData tgd = new GridData(GridData.FILL_HORIZONTAL);
        tgd.horizontalIndent = HORIZONTAL_INDENT;
        titleLabel.setLayoutData(tgd);
        Label icon2 = new Label(header, SWT.NONE);
        Image iconImage2 = ViperCore.getDefault().getImage("icons/myeclipse-text.png");
        icon2.setImage(iconImage2);
        GridData igd2 = new GridData();
        igd2.heightHint = iconImage2.getImageData().height;
        igd2.widthHint = iconImage2.getImageData().width;
        icon2.setLayoutData(igd2);
        WidgetElement.setCSSClass(icon2, "labelStyle");
        
        
        
        // The composite then holds only the header, so its preferred width includes the header
        // plus two MARGINs. For example, a 400-pixel header gives 440, and adding 176 yields a
        // titleWidth of 616.
        titleWidth = dialogComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 176;
        
        // Subclass widgets go below the header, inside the same margins and spacing.
        createDetailsArea(dialogComposite);
        
        
        return dialogComposite;
    }
    
    protected abstract void createLinks(Composite container);
    
    protected abstract Object[] getPrimaryButtonDetails();
    
    protected abstract void setShellTitleMessage();
    
    protected abstract void createDetailsArea(Composite parent);
    
    /**
     * Lays out a label and text pair and registers this dialog as the listener, so every edit
     * reaches dialogFieldChanged. A horizontalIndent of -1 leaves the GridData default indent
     * unchanged.
     */
    protected SimpleStringDialogField createStringDF(String label, Composite selectionComposite,
            int horizontalIndent) {
        SimpleStringDialogField field = new SimpleStringDialogField();
        field.setLabelText(label);
        field.doFillIntoGrid(selectionComposite, 2);
        field.setDialogFieldListener(this);
        
        WidgetElement.setCSSClass(field.getLabelControl(selectionComposite), "labelStyleBold");
        WidgetElement.setCSSClass(field.getTextControl(selectionComposite), "labelStyleBlack");
        
        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        if (horizontalIndent != -1) {
            layoutData.horizontalIndent = horizontalIndent;
        }
        field.getTextControl(selectionComposite).setLayoutData(layoutData);
        return field;
    }
    
    protected SimpleStringDialogField createEmailDF(Composite selectionComposite, int horizontalIndent) {
        return createStringDF("Your email:", selectionComposite, horizontalIndent);
    }
    
    @Override
    public void dialogFieldChanged(DialogField field) {
        // Re-validates on each change, so the primary button tracks the latest field state.
        primaryButton.setEnabled(validate(field));
    }
    
    /**
     * Hook that returns true by default, keeping the primary button enabled unless a subclass
     * overrides it.
     */
    protected boolean validate(DialogField field) {
        return true;
    }
    
    /**
     * createLinks runs before createPrimaryButton, so in the five-column grid the button follows
     * the subclass links.
     */
    protected void createLinkBar(Composite parent) {
        // Create a composite and lay it out
        Composite linkBar = new Composite(parent, SWT.NONE);
        int numColumns = 5;
        GridLayout layout = new GridLayout(numColumns, false);
        layout.horizontalSpacing = 10;
        layout.marginWidth = MARGIN;
        linkBar.setLayout(layout);
        linkBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        WidgetElement.setCSSClass(linkBar, "linkBarStyle");
        
        createLinks(linkBar);
        createPrimaryButton(linkBar);
    }
    
    /**
     * Zero margins let nested composites align flush with their parent.
     */
    protected Composite createGridLayoutComposite(Composite parent, int numColumns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        return composite;
    }
    
    /**
     * Reuses the control's existing layout data, which must be a GridData or the cast fails, and
     * creates one only if none is set.
     */
    protected void addVerticalSpacing(Control control) {
        GridData gd = (GridData) control.getLayoutData();
        if (gd == null) {
            gd = new GridData();
            control.setLayoutData(gd);
        }
        gd.verticalIndent = VERTICAL_SPACING;
    }
    
    /*
     * Creates a hyperlink control with a given text.
     */
    protected Hyperlink createHyperlink(Composite parent, String text) {
        return createHyperlink(parent, text, null);
    }
    
    /*
     * Creates a hyperlink control; a String target opens that URL, an Integer
     * target presses the button with that id.
     */
    protected Hyperlink createHyperlink(Composite parent, String text, Object target) {
        Hyperlink hyperlink = new Hyperlink(parent, SWT.NONE);
        hyperlink.setText(text);
        hyperlink.setUnderlined(true);
        hyperlink.setFont(getLinkFont());
        if (target instanceof String)
            hyperlink.addHyperlinkListener(new LicenseActionListener((String) target));
        else if (target instanceof Integer)
            hyperlink.addHyperlinkListener(new LicenseActionListener(((Integer) target).intValue()));
        WidgetElement.setCSSClass(hyperlink, "linkStyle");
        return hyperlink;
        
    }
    
    /**
     * Wrapping needs a fixed width hint; here it is titleWidth, so labels made before
     * createDialogArea finishes get a hint of 0.
     */
    protected Label createWrappedLabel(Composite parent) {
        Label l = new Label(parent, SWT.WRAP);
        WidgetElement.setCSSClass(l, "labelStyle");
        GridData gd = new GridData();
        gd.widthHint = titleWidth;
        gd.grabExcessHorizontalSpace = true;
        l.setLayoutData(gd);
        return l;
    }
    
    /**
     * The first element is selected right away, so elements should not be empty.
     */
    protected ComboDialogField createCombo(Composite parent, String label, String[] elements) {
        ComboDialogField combo = new ComboDialogField(SWT.NONE);
        combo.setLabelText(label);
        combo.setItems(elements);
        combo.doFillIntoGrid(parent, 2);
        combo.selectItem(0);
        WidgetElement.setCSSClass(combo.getLabelControl(parent), "labelStyleBold");
        WidgetElement.setCSSClass(combo.getComboControl(parent), "labelStyleBlack");
        return combo;
    }
    
    protected void createContinueLink(Composite parent) {
        createContinueLink(parent, "Continue");
    }
    
    /**
     * Closes the dialog without setting a return code here.
     */
    protected void createContinueLink(Composite parent, String text) {
        Hyperlink hlink = createHyperlink(parent, text);
        hlink.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                PrivavikCoreLicenseDialog.this.close();
            }
        });
        hlink.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }
    
    protected void createSpacer(Composite parent) {
        Label spacer = new Label(parent, SWT.NONE);
        GridData rightData = new GridData(GridData.FILL_HORIZONTAL);
        spacer.setLayoutData(rightData);
        WidgetElement.setCSSClass(spacer, "linkBarStyle");
    }
    
    /**
     * Opens the license entry dialog on the parent shell and, once it returns, checks isLicenseOK.
     * With the default hook this always closes with PROCEED_CODE.
     */
    protected void createUpdateLicenseLink(Composite parent) {
        createHyperlink(parent, "Enter License").addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                UpdateLicenseActionDelegate.openLicenseDialog(getParentShell());
                // if license OK, close with PROCEED_CODE, otherwise stay in this dialog
                if (isLicenseOK()) {
                    setReturnCode(PROCEED_CODE);
                    close();
                }
            }
        });
    }
    
    /**
     * Element 0 is the button label. Element 1 is either an Integer button id or is cast to a
     * String URL. For example, {"Continue", 16} makes a click call buttonPressed(16), while a null
     * element 1 builds a URL listener with null and so falls back to buttonPressed(0).
     */
    protected void createPrimaryButton(Composite parent) {
    	Object[] primaryButtonDetails = getPrimaryButtonDetails();
    	
        primaryButton = new DAPackageButton(parent, getLinkFont(), (String) primaryButtonDetails[0]);
        if (primaryButtonDetails[1] instanceof Integer) {
            primaryButton.addSelectionListener(new LicenseActionListener(((Integer) primaryButtonDetails[1]).intValue()));
        } else {
            primaryButton.addSelectionListener(new LicenseActionListener((String) primaryButtonDetails[1]));
        }
    }
    
    /**
     * Copies the default JFace font data, sets the first entry to height 14, and creates the font
     * on the current display; it must first be called on the UI thread, where Display.getCurrent
     * is not null.
     */
    protected Font getLinkFont() {
        if (linkFont == null) {
            FontData[] data = JFaceResources.getDefaultFont().getFontData();
            data[0].setHeight(14);
            linkFont = new Font(Display.getCurrent(), data);
        }
        return linkFont;
    }
    
    public static enum LicenseDialogMode {
        UPGRADE_TRIAL_EXPIRED, UPGRADE_TRIAL_AVAILABLE, UPGRADE_TRIAL_NA, UPGRADE_TRIAL_REGISTRATION, LICENSE_EXPIRED, LICENSE_EXPIRING, TOO_MANY_IPS, NEW_TRIAL, NEW_TRIAL_REGISTRATION, NEW_TRIAL_REGISTRATION_MANDATORY, NEW_TRIAL_PREPARE
    }
    
    /**
     * Serves as both a selection listener for the primary button and a hyperlink listener for
     * links. A null url means the event is a button press.
     */
    class LicenseActionListener extends SelectionAdapter implements IHyperlinkListener {
        
        private String url;
        
        /**
         * Left at 0 by the String constructor; it is used only when url is null.
         */
        private int buttonCode;
        
        public LicenseActionListener(String url) {
            this.url = url;
        }
        
        public LicenseActionListener(int buttonCode) {
            this.buttonCode = buttonCode;
        }
        
        public void widgetSelected(SelectionEvent e) {
            if (url != null)
                PlatformUIUtil.openLink(getFinalURL(url));
            else
                buttonPressed(buttonCode);
        }
        
        /**
         * Reuses the selection path with a null event, which widgetSelected never reads.
         */
        public void linkActivated(HyperlinkEvent e) {
            widgetSelected(null);
        }
        
        public void linkEntered(HyperlinkEvent e) {
        }
        
        public void linkExited(HyperlinkEvent e) {
        }
        
    }
    
    /**
     * Called from DelayJob's worker thread, so the close is posted to the display queue because
     * SWT widgets may only be touched on the UI thread.
     */
    protected void delayComplete() {
        // schedule the close once we get back to the display
        PlatformUIUtil.postOnDisplayQueue(new Runnable() {
            public void run() {
                PrivavikCoreLicenseDialog.this.close();
            }
        });
    }
    
    /**
     * A system job, so it is hidden from the progress UI; its delay is in seconds.
     */
    public class DelayJob extends Job {

        protected int delay;

        public DelayJob(int delay) {
            super("Registration");
            setSystem(true);
            this.delay = delay;
        }

        protected IStatus run(IProgressMonitor monitor) {
            try {
                // Seconds are converted to milliseconds, so a delay of 5 sleeps for 5000 ms. An
                // interrupt ends the sleep early but still reaches the cancel check below.
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
            }
            // A job cancelled during the sleep skips the close.
            if (!monitor.isCanceled()) {
                delayComplete();
            }
            // Reports OK whether or not the close was scheduled.
            return StatusInfo.OK_STATUS;
        }
    }
    
    /**
     * Hook that returns the URL unchanged by default; LicenseActionListener calls it before every
     * open.
     */
    protected String getFinalURL(String baseURL) {
        return baseURL;
    }
    
    /**
     * Hook that reports true by default, which makes the Enter License link always proceed.
     */
    protected boolean isLicenseOK() {
        return true;
    }
    
}
