package com.privavik.eclipse.core;

import com.privavik.eclipse.core.activation.ActivationCode;
import com.privavik.eclipse.core.activation.SystemIdFactory;
import com.privavik.eclipse.core.util.StatusInfo;

import java.util.Calendar;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks an activation code (see {@link ActivationCode} for its layout) against a subscription
 * code and this machine: it must decode, its check value must be right, it must have been issued
 * for that subscription code and for this machine, and its last day must not have passed.
 */
public class ActivationValidator {

    private ActivationCode activationCode;
    private String key;
    private String decodeMessage;

    /** <p>Creates a validator for a decoded activation code and the subscription code it must carry</p>
     */
    public ActivationValidator(ActivationCode code, String key) {
        this.activationCode = code;
        this.key = key;
        if (code == null) {
            decodeMessage = "No activation code";
        }
    }

    /** <p>Creates a validator for an activation code as typed or stored; it is decoded here</p>
     */
    public ActivationValidator(String code, String key) {
        this.key = key;
        try {
            this.activationCode = ActivationCode.parse(code);
        } catch (IllegalArgumentException e) {
            decodeMessage = e.getMessage();
        }
    }

    /** <p>Returns OK when the activation code holds, otherwise an ERROR saying why not</p>
     */
    public IStatus validate() {
        if (activationCode == null) {
            return new StatusInfo(IStatus.ERROR, decodeMessage, 0);
        }
        if (!activationCode.isCheckValueCorrect()) {
            return new StatusInfo(IStatus.ERROR, "Activation code is damaged (check value wrong)", 0);
        }
        if (key == null || !key.replaceAll("\\s+", "").equals(activationCode.getSubscriptionCode())) {
            return new StatusInfo(IStatus.ERROR, "Activation code was issued for another subscription code", 0);
        }
        if (!SystemIdFactory.matches(activationCode.getSystemIdCode())) {
            return new StatusInfo(IStatus.ERROR, "Activation code was issued for another machine", 0);
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (today.getTime().after(activationCode.getExpirationDate())) {
            return new StatusInfo(IStatus.ERROR, "Activation code has expired", 0);
        }
        return new StatusInfo(IStatus.OK, "Activation code valid", 0);
    }

    /** <p>Returns whether {@link #validate()} gives OK</p>
     */
    public boolean isValid() {
        return validate().isOK();
    }

    /** <p>Returns whether the activation code could not be decoded</p>
     */
    public boolean isDecodeFailed() {
        return activationCode == null;
    }

    /** <p>Returns the decoded activation code, or null when it could not be decoded</p>
     */
    public ActivationCode getActivationCode() {
        return activationCode;
    }
}
