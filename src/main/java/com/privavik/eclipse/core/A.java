package com.privavik.eclipse.core;

import com.privavik.eclipse.core.util.PlatformUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IStatus;

/**
 * The addresses a subscription code is used from: this machine's address is reported for the
 * code to the licence server, which answers OK or REFUSED and names the addresses it has seen
 * with that code. The server URL is the system property privavik.license.url.
 */
class A {
    private static final String LICENSE_URL = "https://license.vendor.example/ipcheck"; //$NON-NLS-1$
    private static final int TIMEOUT_MILLIS = 5000;

    private final String key;
    private final int seats;

    private boolean refused;
    private String[] addresses;

    A(String key, int seats, boolean gsdcActive) {
        this.key = key;
        this.seats = seats;
    }

    /** <p>Reports this machine for the code to the licence server and keeps the answer</p>
     */
    void Ă() {
        check();
    }

    /** <p>Reports this machine again and keeps the new answer</p>
     */
    void ą() {
        check();
    }

    /** <p>Returns whether the server refused, or no answer could be had</p>
     */
    boolean ć() {
        return refused;
    }

    /** <p>Returns the addresses the server named, null when none could be had</p>
     */
    String[] Ć() {
        return addresses;
    }

    /** <p>Sends the check; with no code nothing is sent. Any answer but OK counts as refused.</p>
     */
    private void check() {
        refused = false;
        addresses = null;
        if (PlatformUtil.isNullOrEmpty(key)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("privavik.license.url", LICENSE_URL)).openConnection(); //$NON-NLS-1$
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
            String request = "key=" + URLEncoder.encode(key, StandardCharsets.UTF_8) //$NON-NLS-1$
                    + "&address=" + URLEncoder.encode(InetAddress.getLocalHost().getHostAddress(), StandardCharsets.UTF_8) //$NON-NLS-1$
                    + "&seats=" + seats; //$NON-NLS-1$
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String answer = reader.readLine();
                if (answer == null) {
                    refused = true;
                    return;
                }
                refused = !"OK".equals(answer.trim()); //$NON-NLS-1$
                String list = reader.readLine();
                addresses = (list == null || list.trim().length() == 0) ? new String[0] : list.trim().split("\\s*,\\s*"); //$NON-NLS-1$
            }
        } catch (Exception e) {
            refused = true;
            addresses = null;
            ViperCore.getDefault().log("The licence server could not be reached: " + e, IStatus.WARNING); //$NON-NLS-1$
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
