/*
 * Boots an Equinox framework inside this JVM from the class path, with an SWT window and event
 * loop around it, then drives one licence action of the core plug-in. main opens the shell, boot
 * turns each class-path entry into either a started bundle reference or exported system packages,
 * and a generated manifest-only jar adds one more bundle. The chosen action is queued with
 * asyncExec, so it runs inside the event loop after boot has returned. On exit the framework stops
 * first, then VendorServer, then the display.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.ui.action.UpdateLicenseActionDelegate;
import com.privavik.standin.VendorServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The example host: plays Eclipse's part for the Privavik core plug-in. It boots Equinox
 * in-process, starts the plug-in's bundle (so that its activator runs the start-up check), opens a
 * window and runs the event loop. Its argument picks what a user or another plug-in does there:
 * "start" (nothing more), "update-license" (the Update License action), or "pro", "blue",
 * "spring" (a feature asking for that license). Server URLs point at a loopback stand-in.
 */
public class PrivavikHost {

    public static void main(String[] args) throws Exception {
        // With no argument the action is "start", which matches no branch below, so only the
        // plug-in's own start-up work runs; an unknown argument behaves the same.
        final String action = args.length > 0 ? args[0] : "start";
        Display display = new Display();
        VendorServer vendor = new VendorServer();
        final Shell shell = new Shell(display);
        shell.setText("Privavik example host");
        shell.setSize(900, 700);
        shell.open();
        boot(new File(System.getProperty("privavik.configuration", "target/host-configuration")));
        display.asyncExec(new Runnable() {
            public void run() {
                if ("update-license".equals(action)) {
                    UpdateLicenseActionDelegate.openLicenseDialog(shell);
                } else if ("pro".equals(action)) {
                    LicenseUtil.currentValidator(false).checkProLicense(true, false);
                } else if ("blue".equals(action)) {
                    LicenseUtil.currentValidator(false).checkBlueLicense(true, false);
                } else if ("spring".equals(action)) {
                    LicenseUtil.currentValidator(false).checkSpringLicense(true, false);
                }
            }
        });
        // Ends only once the shell is disposed, for example when the user closes it or
        // shutdownProduct closes every shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        EclipseStarter.shutdown();
        vendor.stop();
        display.dispose();
    }

    /**
     * Boots Equinox in this process with every bundle of the class path started, classes loaded
     * through the application class loader.
     */
    public static void boot(File configurationArea) throws Exception {
        StringBuilder bundles = new StringBuilder();
        Set<String> packages = new TreeSet<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            Manifest manifest = manifest(file);
            Attributes main = manifest == null ? null : manifest.getMainAttributes();
            String name = main == null ? null : main.getValue("Bundle-SymbolicName");
            // A jar with no bundle name is not a bundle; its packages are exported by the system
            // bundle instead, so bundles can import them. Directories without a bundle name are
            // skipped.
            if (name == null && file.isFile()) {
                packages.addAll(packagesOf(file));
            } else if (name != null && !name.startsWith("org.eclipse.osgi")) {
                bundles.append(",reference:file:").append(file.getAbsolutePath())
                        .append(main.getValue("Fragment-Host") == null ? "@start" : "");
            }
        }
        // Always appended, so bundles is never empty when substring(1) drops its leading comma.
        bundles.append(",reference:file:").append(batikCssBundle().getAbsolutePath());
        StringBuilder extra = new StringBuilder();
        for (String p : packages) {
            // For example "org.w3c.dom" becomes ",org.w3c.dom;version=1.3.0"; other packages carry
            // no version.
            extra.append(',').append(p).append(p.startsWith("org.w3c.") ? ";version=1.3.0" : "");
        }
        Map<String, String> properties = new HashMap<String, String>();
        // Together with the app parent loader, any class a bundle asks for can come from the
        // application class path.
        properties.put("org.osgi.framework.bootdelegation", "*");
        properties.put("osgi.parentClassloader", "app");
        // No Eclipse application is launched, and the framework keeps running after startup
        // returns.
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        properties.put("osgi.configuration.area", configurationArea.getAbsolutePath());
        properties.put("osgi.bundles", bundles.substring(1));
        // Assumes at least one plain jar, since substring(1) needs the leading comma.
        properties.put("org.osgi.framework.system.packages.extra", extra.substring(1));
        EclipseStarter.setInitialProperties(properties);
        EclipseStarter.startup(new String[0], null);
    }

    /**
     * Returns null for a directory without META-INF/MANIFEST.MF or a jar without a manifest.
     */
    private static Manifest manifest(File file) throws Exception {
        if (file.isDirectory()) {
            File mf = new File(file, "META-INF/MANIFEST.MF");
            if (!mf.isFile()) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(mf)) {
                return new Manifest(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            return jar.getManifest();
        }
    }

    private static Set<String> packagesOf(File jarFile) throws Exception {
        Set<String> packages = new TreeSet<String>();
        try (JarFile jar = new JarFile(jarFile)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                String name = e.nextElement().getName();
                // Skips classes in the default package and under META-INF;
                // "org/w3c/dom/Node.class" yields "org.w3c.dom".
                if (name.endsWith(".class") && name.indexOf('/') > 0 && !name.startsWith("META-INF/")) {
                    packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                }
            }
        }
        return packages;
    }

    /** Maven's batik jars are no bundles; the CSS engine requires one by this name. */
    private static File batikCssBundle() throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
        main.putValue("Bundle-Version", "1.17.0");
        // The jar holds only the manifest and is deleted when the JVM exits.
        File file = File.createTempFile("org.apache.batik.css", ".jar");
        file.deleteOnExit();
        new JarOutputStream(new FileOutputStream(file), manifest).close();
        return file;
    }
}
