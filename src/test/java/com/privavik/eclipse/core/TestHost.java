package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.fail;

import com.privavik.standin.VendorServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.osgi.service.prefs.Preferences;

/**
 * Boots the plug-in once per test run as the example host does (Equinox in-process, the vendor
 * stand-in on loopback, a host window), and drives the dialogs the plug-in opens.
 */
public final class TestHost {

    public static final long DAY = 24 * 60 * 60 * 1000L;

    public static final Display display = new Display();

    public static final VendorServer vendor;

    public static final Shell hostShell = new Shell(display);

    /** How often the plug-in asked to shut the product down (the host window vetoes it). */
    public static int shutdowns;

    /** What the plug-in's first start showed on a fresh configuration area. */
    public static final List<String> firstStart;

    static {
        try {
            vendor = new VendorServer();
            hostShell.addListener(SWT.Close, e -> {
                shutdowns++;
                e.doit = false;
            });
            hostShell.open();
            PrivavikHost.boot(Files.createTempDirectory("privavik-configuration").toFile());
            firstStart = answer(null, TestHost::dispose, () -> { });
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Forgets every stored licence, trial and registration and closes leftover dialogs. */
    public static void reset() throws Exception {
        Preferences node = ConfigurationScope.INSTANCE.getNode("com.privavik.eclipse.core");
        node.clear();
        node.flush();
        vendor.registrations.clear();
        for (Shell shell : display.getShells()) {
            if (shell != hostShell) {
                shell.dispose();
            }
        }
    }

    /** Records a trial of this version that began the given number of days ago. */
    public static void trialStartedDaysAgo(int days) throws Exception {
        Preferences node = ConfigurationScope.INSTANCE.getNode("com.privavik.eclipse.core");
        node.put("TRIAL_START_" + com.privavik.eclipse.core.util.PlatformUtil.getProductVersion().getMajorComponent(),
                Long.toString(System.currentTimeMillis() - days * DAY));
        node.flush();
    }

    /** A dialog a test waits for, and what it showed. */
    public static final class Seen {
        public final List<String> texts = new ArrayList<String>();
        public boolean done;
        Throwable failure;
    }

    /**
     * Waits for a dialog showing the text (any dialog when null) and runs the action on it inside
     * whatever event loop is running, blocking dialogs included.
     */
    public static Seen expect(String text, Consumer<Shell> action) {
        final Seen seen = new Seen();
        final long end = System.currentTimeMillis() + 30000;
        display.timerExec(50, new Runnable() {
            public void run() {
                Shell shell = find(text);
                if (shell != null) {
                    seen.texts.addAll(texts(shell));
                    // act once the dialog runs its event loop, not while it is still opening
                    display.timerExec(200, () -> {
                        try {
                            action.accept(shell);
                        } catch (Throwable t) {
                            seen.failure = t;
                            shell.dispose();
                        }
                        seen.done = true;
                    });
                } else if (System.currentTimeMillis() < end) {
                    display.timerExec(50, this);
                }
            }
        });
        return seen;
    }

    /** Runs the trigger and answers the dialog it brings up; returns the texts the dialog showed. */
    public static List<String> answer(String text, Consumer<Shell> action, Runnable trigger) {
        Seen seen = expect(text, action);
        trigger.run();
        await(seen);
        return seen.texts;
    }

    public static void await(Seen seen) {
        pump(() -> seen.done);
        if (!seen.done) {
            fail("the awaited dialog did not show; open: " + openTexts());
        }
        if (seen.failure != null) {
            throw new AssertionError(seen.failure);
        }
    }

    /** Stops and starts the plug-in's bundle, so that its activator runs the start-up check again. */
    public static void restartPlugin() {
        try {
            org.osgi.framework.Bundle bundle = org.eclipse.core.runtime.Platform.getBundle("com.privavik.eclipse.core");
            bundle.stop();
            bundle.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Runnable WAKE = () -> { };

    /** Pumps events until the condition holds (30 s at most). */
    public static void pump(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(100, WAKE); // so that sleep returns and the time limit holds
                display.sleep();
            }
        }
    }

    public static Shell find(String text) {
        for (Shell shell : display.getShells()) {
            if (shell != hostShell && shell.isVisible() && (text == null || String.join("\n", texts(shell)).contains(text))) {
                return shell;
            }
        }
        return null;
    }

    public static List<String> openTexts() {
        List<String> all = new ArrayList<String>();
        for (Shell shell : display.getShells()) {
            if (shell != hostShell && !shell.isDisposed()) {
                all.add(texts(shell).toString());
            }
        }
        return all;
    }

    /** The texts of every label, field, button and link in the control. */
    public static List<String> texts(Control control) {
        List<String> texts = new ArrayList<String>();
        String text = control instanceof Label ? ((Label) control).getText()
                : control instanceof Text ? ((Text) control).getText()
                : control instanceof Button ? ((Button) control).getText()
                : control instanceof Hyperlink ? ((Hyperlink) control).getText()
                : control instanceof Shell ? ((Shell) control).getText() : null;
        if (text != null && !text.isEmpty()) {
            texts.add(text);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    /** Every control of the type in the composite, in creation order. */
    public static <T extends Control> List<T> all(Composite root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(all((Composite) child, type));
            }
        }
        return found;
    }

    /** The control of the type whose text is the given one. */
    public static <T extends Control> T control(Composite root, Class<T> type, String text) {
        for (T control : all(root, type)) {
            if (texts(control).size() > 0 && texts(control).get(0).equals(text)) {
                return control;
            }
        }
        return null;
    }

    /** Presses the button or activates the link with the text, as a user would. */
    public static void press(Shell shell, String text) {
        Hyperlink link = control(shell, Hyperlink.class, text);
        Event event = new Event();
        if (link != null) {
            event.character = '\r';
            link.notifyListeners(SWT.KeyDown, event);
        } else {
            control(shell, Button.class, text).notifyListeners(SWT.Selection, event);
        }
    }

    public static Consumer<Shell> pressing(String text) {
        return shell -> press(shell, text);
    }

    public static void dispose(Shell shell) {
        shell.dispose();
    }
}
