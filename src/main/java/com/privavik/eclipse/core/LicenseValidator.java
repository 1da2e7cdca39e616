package com.privavik.eclipse.core;

import com.privavik.eclipse.core.LicenseUtil.LicenseType;
import com.privavik.eclipse.core.activation.ActivationCode;
import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.ui.dialog.UISyncedRunnable;
import com.privavik.eclipse.core.ui.wizard.LicenseEnforcementWizardDialog;
import com.privavik.eclipse.core.ui.wizard.UpdateLicenseWizard;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/** <p>Provides support for checking the validity of subscription keys</p>
 */
class LicenseValidator implements B {
    private final static long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    private final String DMCA_NOTICE = "Decompiling this copyrighted software is a violation of both your license agreement and the Digital Millenium Copyright Act of 1998 (http://www.loc.gov/copyright/legislation/dmca.pdf). Under section 1204 of the DMCA, penalties range up to a $500,000 fine or up to five years imprisonment for a first offense. Think about it; pay for a license, avoid prosecution, and feel better about yourself.";
    private final String EXTENDED_TRIAL = "Extended Trial";
    
    private final int ZERO = 0;
    private final int ONE = 1;
    private final int TWO = 2;
    private final int SEVEN = 7;
    private final int EIGHT = 8;
    private final int TEN = 10;
    private final int FOURTEEN = 14;
    private final int TWENTY_ONE = 21;

    private final int ONE_B = 1;
    private final int ONE_C = 1;
    private final int FOUR = 4;
    private final int ONE_D = 1;
    private final int TWO_B = 2;
    private final int THREE = 3;
    private final int SIX = 6;
    
    //values crucial to license validation
    private String name;
    private String keyString;
    private String decodedKey;
    
    private PluginVersionIdentifier version;

    //status
    private String description;
    private boolean keyDecodeFailed;
    
    //activation code
    private ActivationCode activationCode;
    private ActivationValidator activationValidator;
    
    //fields of key
    private String productPrefix;
    private String licenseTypeCode;
    private int licenseVersion;
    private int minorVersion;
    private int seats;
    private String expiryDateText;
    private boolean fullMaintenance;
    private boolean trialKey;

    //handles IP-based authentication
    private A licenseState;
   
    //
    // CONSTRUCTORS
    //

    /** <p>Creates a new validator instance for the given key</p>
     */
    public LicenseValidator(String name, String keyString, PluginVersionIdentifier version) {
        this(name, keyString, null, version, true);
    }

    /** <p>Creates a new validator instance for the given key, optionally prompting the user about its
     * expiration status if needed.</p>
     */
    public LicenseValidator(String name, String keyString, PluginVersionIdentifier version, boolean promptIfNeeded) {
        this(name, keyString, null, version, promptIfNeeded);
    }

    /** <p>Creates a new validator instance for the given key and activation code</p>
     */
    public LicenseValidator(String name, String keyString, ActivationCode activationCode, PluginVersionIdentifier version) {
        this(name, keyString, activationCode, version, true);
    }
    
    /** <p>Creates a new validator instance for the given key, activation code, optionally prompting the user about its
     * expiration status if needed.</p>
     */
    public LicenseValidator(String name, String keyString, ActivationCode activationCode, PluginVersionIdentifier version, boolean promptIfNeeded) {
        this.name = name;
        this.keyString = keyString;
        this.activationCode = activationCode;
        this.version = version;
        if(!PlatformUtil.isNullOrEmpty(this.keyString)) {
            decodeKey();
        } else {
            this.trialKey = true;
        }
        
        //activation code handling
        if(activationCode != null) {
            activationValidator = new ActivationValidator(activationCode, keyString);
        }
        
        //set up IP validation
        boolean gsdcActive = GSDCController.getInstance().isActive();
        this.licenseState = new A(this.keyString, this.seats, gsdcActive);
        
        //skipped for MobiOne and when GSDC is active
        if( (!(PlatformUtil.isMobiOne())) && (! gsdcActive)) {
            this.licenseState.Ă();
        }
        
        if(promptIfNeeded) {
            //check expiration status and prompt user if needed
            checkStartupLicense();
        }
    }

    /** <p>Returns whether the expiry date falls within the warning period before expiration.</p>
     *     
     * @param includeTimeSpan - whether the expiry date is limited to 5 days after the activation date.
     */
    public boolean isWithinTerm(boolean includeTimeSpan) {
        long now = System.currentTimeMillis();
        GSDCController gsdc = GSDCController.getInstance();
        long warnPeriodMillis = now + ((gsdc.isActive() ? gsdc.getExpiryWarnDays() : 30) * 24L * 60L * 60L * 1000L);
        long warnOneWeek = now + 7 * 24 * 60 * 60 * 1000L;
        long warnTwoWeeks = now + 15 * 24 * 60 * 60 * 1000L;

        long expiryMillis = (keyDecodeFailed || trialKey) ? D.getDefault().Ą(version).getTime() : getExpiryDate(includeTimeSpan).getTime();

        boolean licensed;        
        if(trialKey) {
            licensed = PlatformUtil.isMobiOne() ? (warnTwoWeeks > expiryMillis) : (warnOneWeek > expiryMillis);
        } else {
            licensed = warnPeriodMillis > expiryMillis;
        }
        return licensed;
    }
        
    /** <p>Notifies the user if the license is valid but comes close to expiring
     * 
     */
    private void checkStartupLicense() {
        //check the license without showing a dialog, then whether expiry is near
        if(isLicensed(false) && isWithinTerm(true)) {
            PlatformUIUtil.postOnDisplayQueue(new Runnable() {
                public void run() {
                    showExpirationDialog();
                }                
            });
        }
    }

    /** <p>Refreshes the license state</p>
     */
    public void refresh() {
       licenseState.ą();        
    }

    /** <p>Returns whether the key decoding algorithm experienced an error</p> 
     */
    public boolean isKeyDecodeFailed() {
		return keyDecodeFailed;
	}

    //
    // VALIDATION METHODS
    //

    /** <p>Returns whether the subscription is valid, optionally showing a dialog if it is not.</p>
     *     
     */
    public boolean isLicensed(boolean showDialog) {
        return checkLicense(showDialog, false);
    }
    

    /** <p>Returns whether the subscription is a Professional subscription</p>
     */
    public boolean isProLicensed(boolean showDialog) {
        return checkProLicense(showDialog, true);
    }

    /** <p>Returns whether the subscription is a Blue subscription</p>
     */
    public boolean isBlueLicensed(boolean showDialog) {
       return checkBlueLicense(showDialog, true); 
    }

    /** <p>Returns whether the subscription is a Spring subscription</p>
     */
    public boolean isSpringLicensed(boolean showDialog) {
       return checkSpringLicense(showDialog, true); 
    }

    /** <p>Returns whether the subscription is a valid MyEclipse subscription</p>
     */
    public boolean isValidLicense(boolean showDialog) {
       return checkValidLicense(showDialog, true); 
    }
    
    /** <p>Returns whether the subscription is valid, optionally showing a dialog and failing
     * with an exception if it is not.</p>
     *     
     */
    public boolean checkLicense(boolean showDialog, boolean fail) {
		return checkLicense(showDialog, fail, true, false);
	}


    /** <p>Returns whether the subscription is valid, optionally checking the expiry date and
     * the activation, showing a dialog and failing with an exception if it is not.</p>
     *     
     */
    public boolean checkLicense(boolean showDialog, boolean fail, boolean checkDate, boolean checkActivation) {
        String ips[] = null; 

        //check validity based on current subscription key
        boolean valid = false;
        
        if(isKeyDecodeFailed() || trialKey) {
        	LicenseUtil.ą();        	
        	//the key is invalid, or no key yet; check if this is an acceptable trial version
        	valid = D.getDefault().Ĉ(version);
        	
            //keep track of the description
        	description = isKeyDecodeFailed() ? PlatformUtil.isMobiOne() ? getString("mobione.license.description.key.decode.failed") : getString("license.description.key.decode.failed") : "";
        	
            if(!valid) {
            	if (!isKeyDecodeFailed()){
	            	description += PlatformUtil.isMobiOne() ? getString("mobione.license.description.trial.period.expired") : getString("license.description.trial.period.expired");
            	}
            } else {
            	description += (PlatformUtil.isMobiOne() ? getString("MobiOne_LicenseValidator_text_trialperiodexpireson") : getString("LicenseValidator_text_trialperiodexpireson")) + " " + (new SimpleDateFormat("MMM dd, yyyy")).format(D.getDefault().Ą(version));
            }
            
           
        } else {
        	//check the key format, version, expiry date, etc
	    	valid = !isKeyDecodeFailed() && hasValidPrefix() && hasValidProduct() && isVersionSupported() && isEnabled() && hasSeatsAssigned() && isDateValid(checkDate);
	
	        //check validity based on the IP list
	        if (valid) {
	            if (licenseState.ć()) {
	                ips = getIpList();
	                valid = false;
	            }
	        }
        }
        
        //perform activation validation if needed
        if(checkActivation && valid && !isKeyDecodeFailed() && !isTrial()) {
        	valid = !activationRequired(checkDate);
        }
        
        if(!valid) {
	        //show a dialog if needed
	        if (showDialog) {
	        	if(trialKey && !D.getDefault().Ĉ(version)) {
	        		showExpiredDialog();
	        	} else if(!isKeyDecodeFailed() && ((hasValidPrefix() && hasValidProduct() && hasSeatsAssigned() && !isNotExpired()) || activationRequired(true))) {
	            	showExpiredDialog();
	            } else {
	            	showIpDialog(ips);
	            }
	        }
	
	        if (licenseState.ć() && fail) {
	            throw new PrivavikCoreRTException(getString("LicenseValidator_error_invalidlicense1") + getString("LicenseValidator_error_invalidlicense2"));
	        }
        }
        
        return valid;
    }

    /** <p>Returns whether the subscription is a priced Professional subscription</p>
     */
    public boolean checkProLicense(boolean showDialog, boolean fail) {
        boolean valid = checkLicense(showDialog, fail);
        
        if(valid && (isEnterprise() || UnifiedInstallationRegistry.getDefault_2().ā(LicenseType.PRO) || isBlueTier() || UnifiedInstallationRegistry.getDefault_2().ā(LicenseType.BLUE) || isSpringTier() || UnifiedInstallationRegistry.getDefault_2().ā(LicenseType.SPRING))) {
            return true;
        } else if(valid && showDialog && confirmUpgrade(LicenseType.PRO)) {
            //the user just upgraded! focus has shifted
            return true;
        } else {
            if (fail) {
                throw new PrivavikCoreRTException(getString("LicenseValidator_error_invalidsubscriptionlevel1") + getString("LicenseValidator_error_invalidsubscriptionlevel2"));                
            }
            
            return false;
        }
    }

    /** <p>Returns whether the subscription is a Blue subscription</p>
     */
    public boolean checkBlueLicense(boolean showDialog, boolean fail) {
        boolean valid = checkLicense(showDialog, fail);
        
        if (valid && (isBlueTier() || UnifiedInstallationRegistry.getDefault_2().ā(LicenseType.BLUE))) {
            return true;
        } else if(valid && showDialog && confirmUpgrade(LicenseType.BLUE)) {
            //the user just upgraded! focus has shifted
            return true;
        } else {
            if (fail) {
                throw new PrivavikCoreRTException(getString("LicenseValidator_error_invalidsubscriptionlevel1") + getString("LicenseValidator_error_invalidsubscriptionlevel2"));                
            }
            
            return false;
        }
    }

    /** <p>Returns whether the subscription is a Spring subscription</p>
     */
    public boolean checkSpringLicense(boolean showDialog, boolean fail) {
        boolean valid = checkLicense(showDialog, fail);
        
        if (valid && (isSpringTier() || UnifiedInstallationRegistry.getDefault_2().ā(LicenseType.SPRING))) {
            return true;
        } else if(valid && showDialog && confirmUpgrade(LicenseType.SPRING)) {
            //the user just upgraded! focus has shifted
            return true;
        } else {
            if (fail) {
                throw new PrivavikCoreRTException(getString("LicenseValidator_error_invalidsubscriptionlevel1") + getString("LicenseValidator_error_invalidsubscriptionlevel2"));                
            }
            
            return false;
        }
    }

    /** <p>Returns whether the subscription is a valid MyEclipse subscription</p>
     */
    public boolean checkValidLicense(boolean showDialog, boolean fail) {
        boolean valid = checkLicense(showDialog, fail, true, true);
        
        if(!valid && fail) {
            throw new PrivavikCoreRTException(getString("LicenseValidator_error_invalidsubscriptionlevel1") + getString("LicenseValidator_error_invalidsubscriptionlevel2"));
        }

        return valid;
    }

    /** <p>Returns the IP list for the current subscription.</p>
     */
    public String[] getIpList() {
        return licenseState.Ć();
    }


    /** <p>Returns a text-based value representing the number of seats assigned to this subscription.</p>
     */
    String getSeatsText() {
        if(hasValidPrefix()) {
	        return seats > 0 ? String.valueOf(seats) : ViperCore.getDefault().getResourceString("LicenseValidator_text_unlimited");
        } else {
	        return ViperCore.getDefault().getResourceString("LicenseValidator_text_na");
        }
    }


    /** <p>Returns a description of this subscription for presentation in an about box.</p>
     */
    String getLicenseDescription() {
		Date expiry = getExpiryDate(false);
    	if(!trialKey) {
	        String planName = getSubscriptionName(false);

	        if(expiry.after(new Date())) {
	        	return MessageFormat.format("{0} expiring {1} (Seats: {2})", planName, DateFormat.getDateInstance().format(expiry), getSeatsText());
	        } else {
	        	return MessageFormat.format("{0} expired {1} (Seats: {2})", planName, DateFormat.getDateInstance().format(expiry), getSeatsText());
	        }
    	} else {
    		return MessageFormat.format("{0} {1}", ViperCore.getDefault().getResourceString("LicenseValidator_text_trialperiodexpireson_2"), DateFormat.getDateInstance().format(expiry));
    	}
    }

    /**
     * Returns a short description of the key status.
     * @return String key snapshot info
     */
	String getKeyStatusMessage() {
		boolean isLicensed = isLicensed(false);
		
		if (isKeyStolen()) {
			return ViperCore.getDefault().getResourceString("LicenseValidator_text_keyisstolen");
		}
		
		if (!isKeyDecodeFailed() && !trialKey) {
			String name = getSubscriptionName(false); 
			Date expiry = getExpiryDate(true);
			
			return MessageFormat.format(ViperCore.getDefault().getResourceString("LicenseValidator_text_simple_description"), 
					new Object[]{name, DateFormat.getDateInstance().format(expiry)});
		} else {
            if (isKeyDecodeFailed()) {
            	return ViperCore.getDefault().getResourceString("LicenseValidator_error_invalidkeyformat_2");
            } else if (!isLicensed) {
        		return ViperCore.getDefault().getResourceString("LicenseValidator_trial_expired_msg");
            } else {
        		return ViperCore.getDefault().getResourceString("LicenseValidator_text_trialperiodexpireson_2") 
        		    + new SimpleDateFormat().format(D.getDefault().Ą(version));
            }
		}
	}
    
    /** <p>Returns details about the subscription</p>
     */
    public String[] getDetails(boolean showActivation) {
        StringBuilder values = new StringBuilder();
        
        values.append("<form><p>");
        
        StringBuilder labels = new StringBuilder(values);
        
        boolean isLicensed = isLicensed(false);
        if (isKeyStolen()) {
            values.append("<span color = 'error'>" + getString("LicenseValidator_text_keyisstolen") + "</span>");
        } else if (!isKeyDecodeFailed() && !trialKey) {
            labels.append(getString("LicenseValidator_text_subscriber2"));
            values.append(name);
            
            //describe the subscription edition
            String subscriptionName = getSubscriptionName(false);
            
            //describe subscription maintenance
            String maintenance = subscriptionName + "<br/>";
            if (fullMaintenance) {
                maintenance += getString("LicenseValidator_text_fullmaintenanceincluded_2");
            } else {
                maintenance += getString("LicenseValidator_text_nomaintenance_2");
            }
            labels.append("<br/>" + getString("LicenseValidator_text_type") + " <br/>");
            values.append("<br/>" + maintenance);

            //describe the seats available
            labels.append("<br/>" + getString("LicenseValidator_text_numberoflicenses_2") + " ");
            values.append("<br/>" + (seats > 0 ? seats : getString("LicenseValidator_text_unlimited")));
            boolean expired = false;
            Date expiry = getExpiryDate(false);

            //describe the expiry date
            labels.append("<br/>" + getString("LicenseValidator_text_expires_on") + " ");
            values.append("<br/>" + DateFormat.getDateInstance().format(expiry));

            //describe the expiry status or the days left
            long now = System.currentTimeMillis();
            if (expiry.getTime() < now) {
                values.append(" <span color = 'error'>" + getString("LicenseValidator_subscription_expired_msg_2") + "</span>");
                expired = true;
            } else {
                long remaining = (expiry.getTime() - now) / MILLIS_PER_DAY;
                String format = getString("LicenseValidator_text_days_left");
                values.append(MessageFormat.format(format, remaining));
            }
            
            //describe activation
            if(showActivation && !expired) {
            	labels.append("<br/>");
            	labels.append(getString("LicenseValidator_text_activation"));
            	values.append("<br/>");
	            if (activationRequired(false)) {
	                values.append("<span color = 'error'>");
	            	values.append(LicenseUtil.getActivationDescription(getGraceDays()));
	            	values.append("</span>");
	            } else {
	                values.append(getString("LicenseValidator_text_activated"));
	            }
            }
        } else if (isKeyDecodeFailed()) {
            values.append("<span color = 'error'>" + getString("LicenseValidator_error_invalidkeyformat_2") + "</span>");
        } else if (!isLicensed) {
    		values.append("<span color = 'error'>" + getString("LicenseValidator_trial_expired_msg") + "</span>");
        } else {
    		values.append(getString("LicenseValidator_text_trialperiodexpireson_2") 
    			+ new SimpleDateFormat().format(D.getDefault().Ą(version)));
        }
        
        //add footer
        values.append("</p></form>");
        labels.append("</p></form>");

        //return description data
        return new String[] { labels.toString(), values.toString() };
    }
    
    /**
     * Returns the subscription name as a string, in its long form if useLongForm is true
     * and in its short form otherwise.
     * @param useLongForm
     * 
     * @return String as described above
     */
	public String getSubscriptionName(boolean useLongForm) {
		String subscriptionName = "Unknown License Type";
		
		if (isSecBlingTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_secblingsubscription" : "LicenseValidator_text_secblingsubscription_2");
		} else if (isBlingTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_blingsubscription" : "LicenseValidator_text_blingsubscription_2");
		} else if (isSecBlueTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_secbluesubscription" : "LicenseValidator_text_secbluesubscription_2");
		} else if (isBlueTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_bluesubscription" : "LicenseValidator_text_bluesubscription_2");
		} else if (isSecSpringTier()) {
            subscriptionName = getString(useLongForm ? "LicenseValidator_text_secspringsubscription" : "LicenseValidator_text_secspringsubscription_2");
        } else if (isSpringTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_springsubscription" : "LicenseValidator_text_springsubscription_2");
		} else if (isSecProfessionalTier()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_secprofessionalsubscription" : "LicenseValidator_text_secprofessionalsubscription_2");
		} else if (isEnterprise()) {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_professionalsubscription" : "LicenseValidator_text_professionalsubscription_2");
		} else {
			subscriptionName = getString(useLongForm ? "LicenseValidator_text_standardsubscription" : "LicenseValidator_text_standardsubscription_2");
		}
		
		return subscriptionName;
	}

	/**
	 * Return the license type
	 * 
	 * @return license type
	 */
	public LicenseType getLicenseType() {
		LicenseType type = LicenseType.STD;
		
		if (isBlingTier()) {
			type = LicenseType.BLING;
		} else if (isBlueTier()) {
			type = LicenseType.BLUE;
		} else if (isSpringTier()) {
			type = LicenseType.SPRING;
		} else if (isEnterprise()) {
			type = LicenseType.PRO;
		}
		
		return type;
	}
	
	/**
	 * Return license info for logging
	 * 
	 * @return license info
	 */
	public String getLicenseInfo() {
		// evaluate the license, which may fill in the description
		isLicensed(false);
		
		if (description == null) {
	        if (isKeyStolen())
	            description = getString("LicenseValidator_text_keyisstolen");
	        else
	            description = (PlatformUtil.isMobiOne() ? (getString("LicenseValidator_text_productid") + ("MobiOne Studio")) : (getString("LicenseValidator_text_productid") + licenseTypeCode + (getSubscriptionName(true))))
	            					+ getString("LicenseValidator_text_licenseversion") + licenseVersion + "." + (minorVersion > version.getMinorComponent() ? version.getMinorComponent() : minorVersion) +
	            					(fullMaintenance ? (getString("LicenseValidator_text_fullmaintenanceincluded") + getString("LicenseValidator_text_subscriptionexpirationdate") + expiryDateText ) : (PlatformUtil.isMobiOne() ? "" :  getString("LicenseValidator_text_nomaintenance")))
	            					+  getString("LicenseValidator_text_numberoflicenses") + (seats > 0 ? String.valueOf(seats) : getString("LicenseValidator_text_unlimited"));
		} 
            
        return description;
	}
	
    //
    // STATE EVALUATORS
    //

    /** <p>Returns whether the current key has a recognized prefix.</p>
     */
    private boolean hasValidPrefix() {
    	if(GSDCController.getInstance().isActive()) {
    		return true;
    	} else {
	        if (name != null && productPrefix != null) {
	            if (name.startsWith(productPrefix)) {
	                return true;
	            }
	        }
	        
	        return false;
    	}
    }


    /** <p>Returns whether the current key has a recognized product identifier.</p>
     */
    private boolean hasValidProduct() {
    	if(PlatformUtil.isMobiOne()) {
	        if("M1M1".equals(licenseTypeCode) || "M1M2".equals(licenseTypeCode)) {
	            return true;
	        }
	        
	        return false;
    	} else {
    		if("E2MY".equals(licenseTypeCode) || "E3MP".equals(licenseTypeCode) || "E3SP".equals(licenseTypeCode) || "E3MB".equals(licenseTypeCode) || "E3SB".equals(licenseTypeCode) || "E3BS".equals(licenseTypeCode) || "E3SL".equals(licenseTypeCode) || "E3MS".equals(licenseTypeCode) || "E3SS".equals(licenseTypeCode)) {
    			return true;
    		}
    		
    		return false;
    	}
    }
    
    /** <p>Returns whether the version of MyEclipse is supported by the current key.</p>
     */
    private boolean isVersionSupported() {
        if(( fullMaintenance && isNotExpired()) || (licenseVersion >= version.getMajorComponent())) {
            return true;
        }

        return false;
    }

    /** <p>Returns whether the key is enabled</p>
     */
    private boolean isEnabled() {
        return true;
    }


    /** <p>Returns whether the current key has a valid number of seats assigned</p>
     */
    private boolean hasSeatsAssigned() {
        if(seats >= 0) {
            return true;
        }

        return false;
    }

    /** <p>Returns whether the license has not yet expired</p>
     */
    public boolean isNotExpired() {
        return isDateValid(true);
    }

    /** <p>Returns whether the license is within the expiration date</p>
     */
    public boolean isDateValid(boolean checkDate) {
    	
    	// stolen keys are never valid
		if (isKeyStolen())
			return false; 
		
        try {
            if(!Calendar.getInstance().getTime().before(getExpiryDate(checkDate)) && !trialKey) {
                return false;
            }
            
            return true;
        } catch (Throwable t) {
            keyDecodeFailed = true;
            
            return false;
        }
    }
    
    /**
     * A check for a list of stolen keys. If the input key is in this list then
     * the license is no longer valid.
     * @return boolean 
     */
    private boolean isKeyStolen() {
    	String[] stolen = new String[]{
    			"xLR7ZL-752575-525975-6701313505", "jLR8ZC-444-55-4467865481680090",
    			"lAR7ZL-725-56-54678656468720136", "mAR7ZL-718-56-546786540947900",
    			"mAR7ZL-818-56-5467865889308363", "mAR7ZL-719-56-54678656579107005",
    			"mAR7ZL-819-56-5467865049851722", "uLR8ZC-956-55-5467865991428004",
    			"jLR8ZC-655355-5450765457039125", "jLR7ZL-655355-5450755330522962",
    			"GLR8ZC|065444|545454|7663624914", "GLR8ZC-065444-545454-7663624914",
    			"RLR8ZC|065444|545454|352499020", "RLR8ZC-065444-545454-352499020",
    			"rLR8ZC|065444|545454|340248553", "rLR8ZC-065444-545454-340248553",
    			"zLR8ZC-655556-5450725768802531", "zLR8ZC-850444-5453675708725833",
    			"oLR8ZC-850444-5453675399357559", "lLR8ZC-850444-545367538162724",
    			"NLR8ZC-855550-6552685393219112", "nLR7ZL-655342-54657656405281154",
    			"jLR8ZC-956-55-5467865833584547", "pLR8ZC-956-55-5467865159452715",
    			"rLR8ZC-444-55-4467865849792733", "lLR7ZL-655444-54516456213945437",
    			"DLR8ZC-855155-6553775850087975", "NLR8ZC-655444-54655356286640758",
    			"jLR8ZC-655444-65526656052107345", "wLR8ZC-855550-67566056683279244",
    			"ZLR8ZO-655444-54678656985359684", "zLR8ZO-755444-5454545155247737",
    			"PLR8ZO-655444-5367865299068005", "NLR8ZC-855550-6552685393219112",
    			"ZLR8ZC-855565-6552795644276850", "lLR7ZL-655444-54516456213945437",
    			"jLR8ZC-655355-5450765457039125", "jLR7ZL-655355-5450755330522962",
    			"nLR7ZL-655342-54657656405281154", "jLR8ZC-655355-5450765457039125",
    			"jLR7ZL-655355-5450755330522962", "jLR8ZC-956-55-5467865833584547",
    			"jLR8ZC-444-55-4467865481680090", "lLR8ZC-855575-6752765835332645" };
    	
		for (int i = 0; i < stolen.length; i++) {
			if (stolen[i].equals(this.keyString)) {
				return true;
			}
		}
		
		return false;
	}

    /** <p>Returns the date of expiry for the activation code, if available, otherwise the expiry
     * date of the subscription key.</p>
     */
    private Date getExpiryDate(boolean checkDate) {
        if(keyDecodeFailed || trialKey) {
            return D.getDefault().Ą(version);
        } else if(hasActivationCode() && !activationValidator.isDecodeFailed()) {
            return activationValidator.getActivationCode().getExpirationDate();
        } else {
            Calendar ret = Calendar.getInstance();
            ret.set(Integer.parseInt("20" + expiryDateText.substring(0,2)), Integer.parseInt(expiryDateText.substring(2,4)) - 1, Integer.parseInt(expiryDateText.substring(4,6)));

            if(! checkDate) {
                return ret.getTime();
            } else {
                //the date returned may not be more than 5 days after the activation date
                long dateFiveDaysAfterInstall = getActivationDate().getTime() + (5 * MILLIS_PER_DAY);

                return ret.getTimeInMillis() < dateFiveDaysAfterInstall ? ret.getTime() : new Date(dateFiveDaysAfterInstall);
            }
        }
    }

    //
    // DECODING AND VALIDATION UTILITIES
    //

    /** <p>Decodes the MyEclipse key appropriately</p>
     */
    private void decodeKey() {
        try {
            decodedKey = LicenseUtil.ā(keyString);
            
            //determine how the key should be decoded, based on the third character
            if(decodedKey.charAt(TWO) == 'L') {
                decodeLegacyKey();
                return;
            }
    
            //prepare values embedded in key for eventual decoded
            String packedBytes = decodedKey.substring(ZERO,TWENTY_ONE);
            int hashCode = Integer.parseInt(decodedKey.substring(TWENTY_ONE,decodedKey.length()));
              
            //ensure that hashcode matches
            int computedCode = computeHash(packedBytes + DMCA_NOTICE + name);
            if(computedCode != hashCode && !GSDCController.getInstance().isActive()) {
                keyDecodeFailed = true;
                ViperCore.getDefault().log("Subscription key decode failed.  Hash code was not correct so key is being ignored.");
                return;
            }
            
            //if matches, element values are set appropriately
            productPrefix = decodedKey.substring(ZERO,ONE);
            licenseTypeCode = decodedKey.substring(TWO,SIX);
            licenseVersion = Integer.parseInt(decodedKey.substring(SEVEN,EIGHT));
            minorVersion = Integer.parseInt(decodedKey.substring(EIGHT,TEN));
            seats = Integer.parseInt(decodedKey.substring(TEN,THREE + TEN));
            expiryDateText = decodedKey.substring(FOURTEEN,SIX + FOURTEEN);

            String flagY = decodedKey.substring(ONE,TWO);
            fullMaintenance = "Y".equals(flagY);
            trialKey = "T".equals(flagY);
        } catch (Throwable t) {
            keyDecodeFailed = true;
            ViperCore.getDefault().log("Exception thrown during license key decode.  Message: '" + t.getMessage() + "'");
        }        
    }

    // Returns a hash code for this string. The hash code for a String object is
    // computed as
    // s[0]*31^(n-1) + s[1]*31^(n-2) + ... + s[n-1]
    // using int arithmetic, where s[i] is the ith character of the string, n is
    // the length of the string. (The hash value of the empty string is zero.)
    private int computeHash(String str) {
        int h = 0;
        char[] val = str.toCharArray();

        //compute hash
        int len = val.length;
        for (int i = 0; i < len; i++)
            h = 31 * h + val[i];

        //produce absolute value
        return Math.abs(h);
    }
    
    /** <p>Decodes a key in the 'L' format</p> 
     */
    private void decodeLegacyKey() {
    	try {
			decodedKey = LicenseUtil.ā(keyString);
			
	        if(decodedKey.charAt(TWO) != 'L') {
	        	keyDecodeFailed = true;
	        	ViperCore.getDefault().log("License key decode failed.  Exected 'L' format id so key is being ignored.");
	        	return;
	        }
	        
	        //numeric values in this format are encoded in base 34
	        String keyWithoutDashes = decodedKey.replaceAll("\\-", "");
	        String packedBytes = keyWithoutDashes.substring(0, 13);
	        
	        int codeLengthLength = Integer.parseInt(keyWithoutDashes.substring(13, 14).toLowerCase(), 34);
	        int codeLength = 13 + codeLengthLength + 1;
	        int actualCodeLength = Integer.parseInt(keyWithoutDashes.substring(codeLength, codeLength + 1), 34);
	        if(actualCodeLength != keyWithoutDashes.length()) {
	        	keyDecodeFailed = true;
	        	ViperCore.getDefault().log("License key decode failed. Code length was not correct; key is being ignored.");
	        	return;
	        }
        
	        int hashLength = Integer.parseInt(keyWithoutDashes.substring(14, 14 + codeLengthLength).toLowerCase(), 34);
	        int hashCode = computeHash(packedBytes + DMCA_NOTICE + name);
	        if(hashCode != hashLength) {
	        	keyDecodeFailed = true;
	        	ViperCore.getDefault().log("License key decode failed.  Hash code was not correct so key is being ignored.");
	        	return;
	        }
	
	        //error cases no longer match; initialize values
	        productPrefix = name.substring(ZERO,ONE);
	        licenseTypeCode = "M1M1";
	        licenseVersion = Integer.parseInt(keyWithoutDashes.substring(SEVEN,EIGHT).toLowerCase(), 34);
	        minorVersion = 0;
	        seats = Integer.parseInt(keyWithoutDashes.substring(11, 13).toLowerCase(), 34);
	        expiryDateText = "500101";
	        fullMaintenance = false;
	        trialKey = false;
        } catch (Throwable t) {        	
        	keyDecodeFailed = true;
        	ViperCore.getDefault().log("Exception thrown during license key decode.  Message: '" + t.getMessage() + "'");
        }		
	}

    //
    // POP-UP DIALOG UTILITIES
    //
    
    /** <p>Displays a dialog indicating an invalid IP, as indicated.</p>
     */
    private void showIpDialog(final String[] ips) {
        PlatformUIUtil.postOnDisplayQueue(new Runnable() {
            public void run() {
                StringBuffer errMsg = new StringBuffer();

                //build buffer containing IP list
                StringBuffer ipBuf = new StringBuffer(1024);
                if (ips != null) {
                    for(int i = 0; i < ips.length; i++) {
                        ipBuf.append(ips[i]);
                        if(i < ips.length - 1) {
                            ipBuf.append(", ");
                        }
                    }
                    
                    if(ips.length > 3) {
                        //the count of IPs is greater than 3; include a general error message
                        ViperCore.getDefault().log(errMsg.toString() + ipBuf.toString());
                        errMsg.append(ips.length + getString("LicenseValidator_text_toomanyips1") + getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_text_toomanyips2" : "LicenseValidator_text_toomanyips2"));
                    } else {
                        //the count of IPs is at most 3; include those IPs that appear
                        errMsg.append(ipBuf);
                        ViperCore.getDefault().log(errMsg.toString());
                    }
                } else if(!PlatformUtil.isMobiOne()) {
                    errMsg.append("Error: IP list not available");
                }
                
                //show the dialog
                showLicenseDialog(errMsg.toString(), null);
            }            
        });
    }
    
    /** <p>Prompts the user to confirm whether they have just upgraded and are
     * verifying a recent upgrade, or whether they wish to switch back to the evaluation</p>
     * 
     * @return True if the user indeed upgraded to the target edition
     */
	private boolean confirmUpgrade(final LicenseUtil.LicenseType expectedLicenseType) {
		final StringBuffer dmsg = new StringBuffer(getLicenseInfo());
		ViperCore.getDefault().log(dmsg.toString());
    	int ret = ((Integer)new UISyncedRunnable() {
    		protected Object internalRun() {
    			return showLicenseDialog(dmsg.toString(), expectedLicenseType);
    		}
    	}.run()).intValue();
    	if(ret == PrivavikCoreLicenseDialog.PROCEED_CODE) {
    		return true;
    	}

    	return false;
    }
	
	/** <p>Shows a dialog prompting the user to verify their upgrade has been completed, allowing them
	 * to proceed otherwise</p>
	 * 
	 *  @return The code selected by the user
	 */
	private int showLicenseDialog(String licenseList, LicenseType expectedLicenseType) {
		Shell shell = PlatformUIUtil.getActiveShell();

		if (PlatformUtil.isMobiOne()) {
			showMobiOneWarning(shell, licenseList);
			return -1;
		}
		
		return showUpgradeOrExpiration(shell, licenseList, expectedLicenseType);
	}

	private void showMobiOneWarning(Shell shell, String licenseList) {
		MessageDialog messageDialog = new MobiOneLicenseWarningDialog(shell,
				getString("mobione.msg.user.licensetitle"), licenseList);
		if (messageDialog.open() == 1) {
			UpdateLicenseWizard wizard = new UpdateLicenseWizard();
			LicenseEnforcementWizardDialog dialog = new LicenseEnforcementWizardDialog(shell,
					wizard);
			dialog.open();
		}
	}

	private int showUpgradeOrExpiration(Shell shell, String licenseList, LicenseType expectedLicenseType) {
		if(expectedLicenseType != null) {
			return 
				new PrivavikUpgradeTrialDialog(
						shell,
						expectedLicenseType,
						UnifiedInstallationRegistry.getDefault_2().Ă(expectedLicenseType) ? 
									PrivavikCoreLicenseDialog.LicenseDialogMode.UPGRADE_TRIAL_NA : 
									PrivavikCoreLicenseDialog.LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE).open();
		} else {
            PrivavikProductExpirationDialog2 dialog = new PrivavikProductExpirationDialog2(
                    shell,
                    licenseList);
	        return dialog.open();
		}		
	}

	private String getString(String key) {
        return ViperCore.getDefault().getResourceString(key);
    }
	
    //
    // PROPERTIES
    //
	
	/** <p>Returns whether this key represents a subscription that has expired</p>
	 */
	public boolean isExpired() {
		return isTrial() ? !D.getDefault().Ĉ(version) : !isNotExpired();
	}

	/** <p>Returns whether the key represents an Enterprise subscription</p>
	 */
    public boolean isEnterprise() {
        boolean enterprise = !PlatformUtil.isMobiOne() && ("E3MP".equals(licenseTypeCode) || "E3SP".equals(licenseTypeCode) || "E3MB".equals(licenseTypeCode) || "E3SB".equals(licenseTypeCode) || "E3BS".equals(licenseTypeCode) || "E3SL".equals(licenseTypeCode) || "E3MS".equals(licenseTypeCode) || "E3SS".equals(licenseTypeCode));

        return enterprise ? true : trialKey;
    }
    
    /** 
     * <p>Returns if the subscription represents a multi-seat or site blue subscription</p>
     */
    public boolean isBlueTier() {
        return ("E3MB".equals(licenseTypeCode) || "E3SB".equals(licenseTypeCode) || "E3BS".equals(licenseTypeCode) || "E3SL".equals(licenseTypeCode) || trialKey) ? true : false;
    }
    
    /** 
     * <p>Returns if the subscription represents a multi-seat or site spring subscription</p>
     */
    public boolean isSpringTier() {
        return ("E3MS".equals(licenseTypeCode) || "E3SS".equals(licenseTypeCode) || "E3BS".equals(licenseTypeCode) || "E3SL".equals(licenseTypeCode) || trialKey) ? true : false;
    }
    
    /** 
     * <p>Returns if the subscription represents a bling subscription</p>
     */
    private boolean isBlingTier() {
        return ("E3BS".equals(licenseTypeCode) || "E3SL".equals(licenseTypeCode) || trialKey) ? true : false;
    }

    
    /**
     * Indicates if the second level bling tier check is returning true
     * @return boolean
     */
    private boolean isSecBlingTier() {
    	return "E3SL".equals(licenseTypeCode);
    }

    /**
     * Indicates if the second level blue tier check is returning true
     * @return boolean
     */
    private boolean isSecBlueTier() {
    	return "E3SB".equals(licenseTypeCode);
    }
    
    /**
     * Indicates if the second level spring tier check is returning true
     * @return boolean
     */
    private boolean isSecSpringTier() {
        return "E3SS".equals(licenseTypeCode);
    }
    
    private boolean isSecProfessionalTier() {
    	return "E3SP".equals(licenseTypeCode);
    }
        
    /** <p>Returns if the subscription represents a Professional subscription</p>
     */
    public boolean isPro() {
    	return isEnterprise() ? true : ("E2MY".equals(licenseTypeCode) ? true : false);
    }
    
    /** <p>Returns whether this is a trial key</p>
     */
    public boolean isTrial() {
        return trialKey;
    }

    
    
    //
    // ACTIVATION METHODS
    //

    /** <p>Returns whether an activation code has been used for this validator instance</p>
     */
	public boolean hasActivationCode() {
		return activationValidator != null;
	}

	/** <p>Returns whether this install is in a grace period</p>
	 */
	public boolean hasGracePeriod() {
		return getGraceDays() >= 0;
	}
	
	/** <p>Returns the number of days in the grace period</p>
	 */
	public int getGraceDays() {
		return getGraceDays(false);
	}
	
	/** <p>Returns the number of days in the grace period</p>
	 */
	public int getGraceDays(boolean validate) {
		Date activationDate = getActivationDate();
		
		if(activationDate.after(new Date())) {
			D.getDefault().Ć(version);
			ViperCore.getDefault().log("ERROR: found future grace period; resetting");
			return getGraceDays();
		}
		
		float timeLeft = (activationDate.getTime() + (MILLIS_PER_DAY * 5) - System.currentTimeMillis()) / 
				(float) MILLIS_PER_DAY; 
		return timeLeft < 0 ? (int) Math.floor(timeLeft) : (int) Math.ceil(timeLeft); 
	}

	private Date getActivationDate() {
		return D.getDefault().ă(version);
	}

	/** <p>Reset the activation grace period if it expired at least 20 days ago</p>
	 */
	public void resetGraceIfExpired() {
		int gracePeriod = getGraceDays(true);
		if(gracePeriod <= -20) {
			D.getDefault().Ć(version);
			ViperCore.getDefault().log("Reset activation grace period", IStatus.INFO);
		}
	}
	
	/** <p>Returns whether installation of MyEclipse is validated</p> 
	 */
	public boolean isActivationValid() {
		return activationValidator != null && activationValidator.isValid();
	}

	/** <p>Returns whether activation of MyEclipse is required</p>
	 */
	public boolean activationRequired(boolean checkGraceDays) {
    	if(isKeyDecodeFailed()) {
    		return false;
    	}

    	if (hasActivationCode()) {
			//ignore grace period when an activation code is available
			return (!isActivationValid());
		}

		return checkGraceDays ? !hasGracePeriod() : true;
	}
	
    /** <p>Show a dialog indicating that MyEclipse has expired</p>
     */
    public void showExpiredDialog() {
    	showExpiredDialog(true);
    }

    /**
     * <p>Show a dialog indicating that MyEclipse has expired</p>
     */
    public void showExpiredDialog(boolean runInThread) {
        String desc;
        String body;

        boolean unactivated = false;
        if (isTrial()) {
            desc = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_trial_expired_title" : "LicenseValidator_trial_expired_title");
            body = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_trial_expired_msg" : "LicenseValidator_trial_expired_msg");
        } else if(!isKeyDecodeFailed() && isDateValid(false) && activationRequired(true)) {
        	desc = getString(PlatformUtil.isMobiOne() ?  "MobiOne_LicenseValidator_unactivated_expired_title" : "MyEclipse_LicenseValidator_unactivated_expired_title");
        	body = getString(PlatformUtil.isMobiOne() ?  "MobiOne_LicenseValidator_unactivated_expired_msg" : "MyEclipse_LicenseValidator_unactivated_expired_msg");
        	unactivated = true;
        } else {
            desc = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_subscription_expired_title" : "LicenseValidator_subscription_expired_title");
            body = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_subscription_expired_msg" : "LicenseValidator_subscription_expired_msg");
        }
        
        showDialog(desc, body, true, unactivated, runInThread);
    }

    public void showSubscriptionExpiredDialog(boolean runInThread) {
        String desc;
        String body;

        boolean unactivated = false;
        if (isTrial()) {
            desc = getString("LicenseValidator_trial_expired_title");
            body = getString("LicenseValidator_trial_expired_msg");
        } else {
            desc = getString("LicenseValidator_subscription_expired_title");
            body = getString("LicenseValidator_subscription_expired_msg");
        }
        
        showDialog(desc, body, true, unactivated, runInThread);
    }

    /** <p>Show a dialog indicating that MyEclipse is going to expire</p>
     */
    public void showExpirationDialog() {
    	showExpirationDialog(true);
    }

    /** <p>Show a dialog indicating that MyEclipse is going to expire</p>
     */
    public void showExpirationDialog(boolean canClose) {
        String desc;
        String body;
        
        boolean unactivated = false;
        if (isTrial()) {
            desc = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_trial_expiration_title" : "LicenseValidator_trial_expiration_title");
            body = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_trial_expiration_msg" : "LicenseValidator_trial_expiration_msg");
        } else if(!isKeyDecodeFailed() && activationRequired(false)) {
        	desc = getString(PlatformUtil.isMobiOne() ?  "MobiOne_LicenseValidator_unactivated_expiration_title" : "MyEclipse_LicenseValidator_unactivated_expiration_title");
        	body = getString(PlatformUtil.isMobiOne() ?  "MobiOne_LicenseValidator_unactivated_expiration_msg" : "MyEclipse_LicenseValidator_unactivated_expiration_msg");
            unactivated = true;
        } else {
            desc = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_subscription_expiration_title" : "LicenseValidator_subscription_expiration_title");
            body = getString(PlatformUtil.isMobiOne() ? "MobiOne_LicenseValidator_subscription_expiration_msg" : "LicenseValidator_subscription_expiration_msg");
        }
        
        showDialog(desc, body, false, unactivated, canClose);
    }
	
    public void showDialog(final String title, final String msg, final boolean expiredDialog, final boolean expiredUnactivated, final boolean async) {
    	if(async) {
	    	PlatformUIUtil.postOnDisplayQueue(new Runnable() {
				public void run() {
					openDialogNow(title, msg, expiredDialog, expiredUnactivated);
				}
	    	});
    	} else {
			openDialogNow(title, msg, expiredDialog, expiredUnactivated);
    	}
    }
	
    /** <p>Shows a dialog fitting the subscription state on the active shell.</p>
     */
    private void openDialogNow(String title, String description, boolean expiredDialog, boolean expiredUnactivated) {
		PrivavikProductExpirationDialog2 dialog = createDialog(title, description, expiredDialog, expiredUnactivated);
		dialog.open();
	}
	
    /** <p>Creates a MyEclipse expiration dialog that will be opened on the currently active shell.</p> 
     */
    private PrivavikProductExpirationDialog2 createDialog(String title, String description, boolean expiredDialog, boolean expiredUnactivated) {
		final Shell shell = PlatformUIUtil.getActiveShell();
		
    	Date date = getExpiryDate(expiredUnactivated);
    	
		PrivavikCoreLicenseDialog.LicenseDialogMode mode = expiredDialog ? PrivavikCoreLicenseDialog.LicenseDialogMode.LICENSE_EXPIRED : PrivavikCoreLicenseDialog.LicenseDialogMode.LICENSE_EXPIRING; 
    	boolean isExtendedTrial = trialKey && !keyDecodeFailed;
    	LicenseUtil.LicenseType type = isExtendedTrial ? null : getLicenseType();
    	
		return 
			new PrivavikProductExpirationDialog2(
				shell, 
				mode,
				isExtendedTrial,
				type,
				date,
				expiredUnactivated);
	}


	/** <p>Returns the expiry date, see {@link #getExpiryDate(boolean)}</p>
	 */
	public Date getExpiry(boolean checkDate) {
		return getExpiryDate(checkDate);
	}
}
