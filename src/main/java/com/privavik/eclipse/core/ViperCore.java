package com.privavik.eclipse.core;

import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;

/**
 * The activator of the Privavik core plug-in: resources, images and log, the licence checks other
 * plug-ins ask for, and the start-up licence check.
 */
public class ViperCore extends Plugin {

    public static final String PLUGIN_ID = "com.privavik.eclipse.core"; //$NON-NLS-1$

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    private static ViperCore plugin;

    private ResourceBundle resources = ResourceBundle.getBundle("com.privavik.eclipse.core.ViperCore"); //$NON-NLS-1$

    private Map<String, Image> images = new HashMap<String, Image>();

    public ViperCore() {
        plugin = this;
    }

    public static ViperCore getDefault() {
        return plugin;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // run once the platform is up: the preferences that hold the trial and license need it
        PlatformUIUtil.postOnDisplayQueue(new Runnable() {
            public void run() {
                checkStartupLicense();
                ProductRegistrar.showRegistrationPopupIfReq();
            }
        });
    }

    /**
     * The start-up check: the validator prompts when the licence or trial is within its warning
     * term, an expired one shows the expired dialog, and an unregistered trial asks to register.
     */
    private void checkStartupLicense() {
        LicenseUtil.ą();
        LicenseValidator validator = LicenseUtil.currentValidator(true);
        if (validator.isLicensed(true) && validator.isTrial() && !ProductRegistrar.registrationValid(true)) {
            long trialStart = D.getDefault().Ą(PlatformUtil.getProductVersion()).getTime() - 30 * MILLIS_PER_DAY;
            boolean mandatory = System.currentTimeMillis() - trialStart > 7 * MILLIS_PER_DAY;
            new PrivavikTrialDialog(PlatformUIUtil.getActiveShell(), mandatory
                    ? PrivavikCoreLicenseDialog.LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY
                    : PrivavikCoreLicenseDialog.LicenseDialogMode.NEW_TRIAL).open();
        }
    }

    public void stop(BundleContext context) throws Exception {
        for (Image image : images.values()) {
            image.dispose();
        }
        images.clear();
        super.stop(context);
    }

    /** Returns the resource string for the key, or the key itself when there is none. */
    public String getResourceString(String key) {
        try {
            return resources.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** Returns the descriptor of icons/NAME.png. */
    public ImageDescriptor getImageDescriptor(String name) {
        return ImageDescriptor.createFromURL(ViperCore.class.getResource("/icons/" + name + ".png")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Returns the image at the plug-in relative path, created once. */
    public Image getImage(String path) {
        Image image = images.get(path);
        if (image == null) {
            image = ImageDescriptor.createFromURL(ViperCore.class.getResource("/" + path)).createImage(); //$NON-NLS-1$
            images.put(path, image);
        }
        return image;
    }

    public void log(String msg) {
        log(msg, IStatus.ERROR);
    }

    public void log(String msg, int severity) {
        getLog().log(new Status(severity, PLUGIN_ID, msg));
    }

    public void log(String msg, Throwable t) {
        getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg, t));
    }

    /** Returns whether the stored licence is valid, optionally showing a dialog and failing. */
    public boolean isLicenseValid(boolean showDialog, boolean fail) {
        return LicenseUtil.currentValidator(false).checkValidLicense(showDialog, fail);
    }

    /** Returns whether the stored licence is a trial. */
    public boolean isLicenseTrial() {
        return LicenseUtil.currentValidator(false).isTrial();
    }

    /** Shuts the product down unless the licence has become valid. */
    public void shutdownProductIfNeeded(boolean showReason, Shell shell, String reason) {
        if (!isLicenseValid(false, false)) {
            shutdownProduct(showReason, shell, reason);
        }
    }

    /**
     * Shuts the product down: tells the user why, then closes every window, which ends the
     * workbench.
     */
    public void shutdownProduct(boolean showReason, Shell shell, String reason) {
        log("Shutting down: " + reason, IStatus.INFO); //$NON-NLS-1$
        if (showReason) {
            MessageDialog.openInformation(shell, getResourceString("Privavik_License_Manager_Title"), reason); //$NON-NLS-1$
        }
        final Display display = Display.getDefault();
        display.asyncExec(new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    if (!s.isDisposed()) { // closing a shell disposes its child shells
                        s.close();
                    }
                }
            }
        });
    }
}
