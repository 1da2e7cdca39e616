package com.privavik.eclipse.core;

/**
 * Quiet checks of the stored licence: no dialog is shown and nothing is thrown.
 */
public class vU {

    /** <p>Returns whether the stored licence has PRO</p>
     */
    public static boolean TP__11232323lkjasdf() {
        return LicenseUtil.currentValidator(false).checkProLicense(false, false);
    }

    /** <p>Returns whether the stored licence has BLUE</p>
     */
    public static boolean TB__11232323lkjasdf() {
        return LicenseUtil.currentValidator(false).checkBlueLicense(false, false);
    }

    /** <p>Returns whether the stored licence has SPRING</p>
     */
    public static boolean TS__20090319() {
        return LicenseUtil.currentValidator(false).checkSpringLicense(false, false);
    }

    /** <p>Returns whether the stored licence is a trial</p>
     */
    public static boolean TT__11232323lkjasdf() {
        return LicenseUtil.currentValidator(false).isTrial();
    }
}
