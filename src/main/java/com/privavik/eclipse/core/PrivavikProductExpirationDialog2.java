/*
 * Builds a borderless license warning dialog whose title, three text paragraphs, row of links and
 * primary button are chosen from the dialog mode plus the trial, activation-required and
 * secure-delivery (GSDC) flags, the license type and the expiration date. The constructors store
 * that state, and the hook methods read it: setShellTitleMessage fills the text, createDetailsArea
 * shows it, createLinks adds links and sizes the grid, and getPrimaryButtonDetails picks the main
 * button. buttonPressed maps each index to an action: opening the purchase link, the license
 * editor, a trial request or the activation dialog, continuing, or shutting the product down.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.ui.action.UpdateLicenseActionDelegate;
import com.privavik.eclipse.core.ui.wizard.ActivationDialog;
import com.privavik.eclipse.core.util.Base64;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrivavikProductExpirationDialog2 extends PrivavikCoreLicenseDialog {
  /**
   * Indices passed to createHyperlink and dispatched in buttonPressed; QUIT_IDX and CONT_IDX are
   * inherited and take part in the same dispatch.
   */
  public static final int BUYNOW_IDX = 10;
  public static final int UNLOCK_IDX = 12;
  public static final int EXTEND_TRIAL_IDX = 13;
  public static final int ACTIVATE_IDX = 14;  
  public static final int START_TRIAL_IDX = 24;  
  public static final String GET_HELP_URL = "https://www.ide-vendor.example/go/activation-help";

  /**
   * Filled by setShellTitleMessage for the expired, expiring and too-many-IPs modes only; for any
   * other mode they stay null.
   */
  protected String messageLine1, messageLine2, messageLine3;
  
  private boolean trial;
  private String ipsInUse;
  private boolean activationRequired;
  private Date expirationDate;
  private LicenseUtil.LicenseType licenseType;
  private boolean gsdcActive;
  
  /**
   * The GSDC state is read once here, so later changes in the controller do not alter an open
   * dialog's text, links or button.
   */
  public PrivavikProductExpirationDialog2(Shell parentShell, LicenseDialogMode mode, boolean trial,
	      LicenseUtil.LicenseType licenseType, Date expirationDate, boolean activationRequired) {
	this(parentShell, mode);
	this.trial = trial;
	this.licenseType = licenseType;
	this.expirationDate = expirationDate;
	this.activationRequired = activationRequired;
	this.gsdcActive = GSDCController.getInstance().isActive();
  }
  
  /**
   * Leaves trial, activationRequired and gsdcActive false and expirationDate null, so the day
   * count is 0 and the primary button becomes "Buy More" on BUYNOW_IDX.
   */
  public PrivavikProductExpirationDialog2(Shell parentShell,
	      String ipsInUse) {
	  this(parentShell, LicenseDialogMode.TOO_MANY_IPS);
	  this.ipsInUse = ipsInUse;
	  
  }
  
  /**
   * SWT.NO_TRIM drops the border and title bar, so no window close control is drawn.
   */
  protected PrivavikProductExpirationDialog2(Shell parentShell, LicenseDialogMode mode) {
    super(parentShell, mode);
    setShellStyle(getShellStyle() | SWT.NO_TRIM);
  }
  
  protected void setShellTitleMessage() {
	  // Stays 0 without an expiration date. Math.abs turns a past (negative) count into a positive
	  // one for "expired N ago": expired 2.5 days ago gives ceil(-2.5) = -2, shown as "2 days".
	  long daysLeft = 0;
	  if(expirationDate != null) {
		  daysLeft = Math.abs(remainingDays());
	  }
	  
    if (mode == LicenseDialogMode.LICENSE_EXPIRED) {
      if (!trial) {
        if (!gsdcActive) {
          //standard mode
          if ( !activationRequired ) {
            // licenseType is inserted through its toString form.
            title = MessageFormat.format("{0} expired {1} ago", new Object[] {licenseType, formatDays(daysLeft)});
            // In MessageFormat a doubled apostrophe prints one apostrophe; a single one would
            // start a quoted, unformatted section.
            messageLine1 = MessageFormat.format("You''re at the end of your {0} license. You should renew now to keep using everything that MyEclipse offers.", new Object[]{licenseType});
            messageLine2 = "Wondering why MyEclipse is the best value in IDEs?  Click below to learn more.";
            messageLine3 = "With over 16,000 companies and 70% of the Fortune 500 already using MyEclipse, choosing MyEclipse is the best bet!";
          } else {
            title = "Activation is now mandatory";
            messageLine1 = "Uh oh! You are now required to complete activation of MyEclipse. Without completing activation, you will be unable to use MyEclipse.";
            messageLine2 = "As a reminder, if you do not have network connectivity, you can choose the web activation mode and complete activation on another system.";
            messageLine3 = "Complete activation now to continue using MyEclipse.";
          }            
        } else {
          //gsdc expired
          title = "Activation is now mandatory";
          // The literal contains a tab character between "be" and "completed".
          messageLine1 = "This MyEclipse installation is no longer authorized for use. Activation must be\tcompleted against your company's secure activation server.";
          messageLine2 = "To continue using MyEclipse, contact your system administrator and request activation of an updated Secure Delivery Center license.";
          messageLine3 = MessageFormat.format("Server is at {0}", new Object[] {GSDCController.getInstance().getActivationServerURL()});
        }
      } else {
        title = MessageFormat.format("Trial expired {0} ago", new Object[]{formatDays(daysLeft)});
        messageLine1 = "It's now time to buy the best IDE for your software development! If you absolutely need more time, you can click below to extend your trial for another 30 days.";
        messageLine2 = "Wondering why MyEclipse is the best value in IDEs? Click below to learn more.";
        messageLine3 = "With over 16,000 companies and 70% of the Fortune 500 already using MyEclipse, choosing MyEclipse is the best bet!";
      }
    } else if (mode == LicenseDialogMode.LICENSE_EXPIRING) {
      if (!trial) {
        if (!gsdcActive) {
          //standard mode
          if ( !activationRequired ) {
            title = MessageFormat.format("{0} expires in {1}!", new Object[]{licenseType, formatDays(daysLeft)});
            messageLine1= MessageFormat.format("Uh oh! You are almost at the end of your {0} license. Now is a great time to renew your license to keep the best IDE for your software development!", new Object[]{licenseType});
            messageLine2 = "Looking for more reasons?  Click below to learn more.";
            messageLine3 = "With over 16,000 companies and 70% of the Fortune 500 already using MyEclipse, you are in good company!";
          } else {
            title = MessageFormat.format("Activation is required in {0}!", new Object[] {formatDays(daysLeft)});
            messageLine1 = "Uh oh! You are almost out of time to activate MyEclipse. Without completing activation, you will be unable to use MyEclipse.";
            messageLine2 = "We thank you for being a valuable customer of MyEclipse! We're so proud that you and 16,000 other companies choose MyEclipse as their preferred IDE.";
            messageLine3 = "Complete activation now to continue using MyEclipse.";
          }          
        } else {
          // gsdc license expiring
          if ( !activationRequired ) {
            // Only the title and first line differ by activation state; the second and third lines
            // below are shared by both GSDC expiring cases.
            title = MessageFormat.format("{0} expires in {1}!", new Object[]{licenseType, formatDays(daysLeft)});
            messageLine1 = "MyEclipse has not been able to automatically fetch a new license from your company license server.";
          } else {
            title = MessageFormat.format("Activation is required in {0}!", new Object[] {formatDays(daysLeft)});
            messageLine1 = "MyEclipse has not been able to automatically activate yet against your company license server. Activation is required to continue using MyEclipse.";
          }
          messageLine2 = MessageFormat.format("To continue to use MyEclipse in {0}, contact your system administrator and request activation of an updated Secure Delivery Center license.", 
              new Object[] {formatDays(daysLeft)});
          messageLine3 = MessageFormat.format("Server is at {0}", new Object[] {GSDCController.getInstance().getActivationServerURL()});
        }
      } else {
        //trial expiring
        title = MessageFormat.format("Trial expires in {0}!", new Object[] { formatDays(daysLeft) });
        messageLine1 = "Uh oh! You are almost at the end of your 30-day evaluation of MyEclipse. It's now time to buy the best IDE for your software development!";
        messageLine2 = "Looking for more reasons? Click below to learn more.";
        messageLine3 = "With over 16,000 companies and 70% of the Fortune 500 already using MyEclipse, you are in good company!";
      }
    } else if (mode == LicenseDialogMode.TOO_MANY_IPS) {
    	// This mode ignores the trial, activation and GSDC flags and shows the IP list passed to
    	// the two-argument constructor.
    	title = "Too many users of license";
    	messageLine1 = "Either reduce the number of active systems using this license, or additional subscription keys need to be purchased by clicking Buy More.";
    	messageLine2 = "Continuing to use MyEclipse as is will result in many capabilities of MyEclipse being disabled.Looking for more reasons? Click below to learn more.";
    	messageLine3 = MessageFormat.format("IPs using this key: {0}", new Object[] {ipsInUse});
    }
  }
  
  /**
   * Only exactly 1 is singular; 0 becomes "0 days".
   */
  private String formatDays(long days) {
	  if (days == 1L) {
		  return "1 day";
	  }
	  return days + " days";
  }
  
  /**
   * SWT's Label.setText rejects null, so the mode must be one that setShellTitleMessage fills.
   */
  protected void createDetailsArea(Composite parent) {
	  
	  Label para1 = createWrappedLabel(parent);
	  para1.setText(messageLine1);
	  
	  Label para2 = createWrappedLabel(parent);
	  para2.setText(messageLine2);
	  
	  Label para3 = createWrappedLabel(parent);
	  para3.setText(messageLine3);
  }
  
  protected void createQuitLink(Composite parent) {
    createHyperlink(parent, "Quit", QUIT_IDX).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
  }
  
  /**
   * Counts every widget added so that the parent's GridLayout gets one column per item plus one.
   * Example: a non-GSDC expired trial without mandatory activation adds quit, spacer, update,
   * "Extend Trial" and "Learn More", giving 5 items and 6 columns.
   */
  protected void createLinks(Composite parent) {
    int numItemsAdded = 0;
    
    // Without GSDC, an expired dialog offers Quit instead of Continue; every other mode,
    // too-many-IPs included, can continue.
    if (!gsdcActive) {
    if (mode == LicenseDialogMode.LICENSE_EXPIRED) {
      //this guy cannot continue.
      createQuitLink(parent);
    } else {
      // it is ok to continue
      createContinueLink(parent);
    }
    
    createSpacer(parent);
    // quit/continue link and spacer
    numItemsAdded = 2;
      
    if (mode == LicenseDialogMode.LICENSE_EXPIRED) {
      // update license
      createUpdateLicenseLink(parent);
      numItemsAdded ++;
      if (!activationRequired) {
        if (trial) {
          createHyperlink(parent, "Extend Trial", EXTEND_TRIAL_IDX);
          numItemsAdded ++;
        }
        createHyperlink(parent, "Learn More", "https://www.ide-vendor.example/go/buy-now");
        numItemsAdded ++;
      } else {
        createHyperlink(parent, "Get Help", GET_HELP_URL);
        numItemsAdded ++;
      }
    } else if (mode == LicenseDialogMode.LICENSE_EXPIRING) {
      if (!activationRequired) {
        // update license
        createUpdateLicenseLink(parent);
        numItemsAdded ++;
        createHyperlink(parent, "Learn More", "https://www.ide-vendor.example/go/buy-now");
        numItemsAdded ++;
      }
    }
    } else {
      // With GSDC, an expired dialog gets only a spacer (2 columns), and an expiring one gets a
      // Continue link only when activation is required.
      if (mode == LicenseDialogMode.LICENSE_EXPIRED) {
        // no links needed
      } else {
        if (activationRequired) {
          // allow ability to allow what is permitted and continue
          createContinueLink(parent);
          numItemsAdded ++;
        }
      }
      createSpacer(parent);
      numItemsAdded ++;
    }
    
    // The cast fails with ClassCastException unless the parent uses a GridLayout.
    GridLayout layout = (GridLayout) parent.getLayout();
    layout.numColumns = numItemsAdded + 1;
  }

  
  /**
   * Returns {text, index}, with the index autoboxed to Integer. Without GSDC the mode matters only
   * for too-many-IPs, which has activationRequired false and so lands on "Buy More". With GSDC an
   * expired license always gets Quit.
   */
  protected Object[] getPrimaryButtonDetails() {
	  String buttonText;
	  int primaryIndex;
    if (!gsdcActive) {
      if (!activationRequired) {
          if (mode == LicenseDialogMode.TOO_MANY_IPS) {
              buttonText = "Buy More";
          } else {
              buttonText = trial ? "Buy Now":"Renew Now";
          }
          primaryIndex = BUYNOW_IDX;
      } else {
          buttonText = "Activate Now";
          primaryIndex = ACTIVATE_IDX;
      }
    } else {
      if (mode == LicenseDialogMode.LICENSE_EXPIRED) {
        buttonText = "Quit";
        primaryIndex = QUIT_IDX;
      } else {
        if (!activationRequired) {
          buttonText = "Continue";
          primaryIndex = CONT_IDX;
        } else {
          buttonText = "Activate Now";
          primaryIndex = ACTIVATE_IDX;
        }         
      }      
    }
    return new Object[]{buttonText, primaryIndex};
  }
  
  protected void buttonPressed(int buttonId) {
    // Set first so the pressed index becomes the return code even in branches that close the
    // dialog.
    setReturnCode(buttonId);
    switch (buttonId) {
    case BUYNOW_IDX:
      // If the browser cannot be opened, a warning dialog shows the purchase link instead. This
      // branch, like EXTEND_TRIAL_IDX, leaves the dialog open.
      if (!PlatformUIUtil.openLink(getProductPurchaseLink())) {
        new URLMessageDialog(getParentShell(), 
            ViperCore.getDefault().getResourceString("LicenseValidator_dialog_buynowlink_title"),
            ViperCore.getDefault().getResourceString("LicenseValidator_dialog_subscriptionlink_message"), MessageDialog.WARNING, 
            getProductPurchaseLink()).open();
      }
      break;
    case UNLOCK_IDX:
      // The license editor is posted instead of run inline, and close follows. If the license is
      // still not valid after the editor, validation runs again with its first argument true.
      PlatformUIUtil.postOnDisplayQueue( new Runnable() {
        public void run() {
          UpdateLicenseActionDelegate.openLicenseDialog(getParentShell());
          if (!isLicenseOK()) {
            ViperCore.getDefault().isLicenseValid(true, false);
          }
        }
      });
      close();
      break;
    case EXTEND_TRIAL_IDX:
      LicenseUtil.requestTrial(getParentShell());
      break;
    case ACTIVATE_IDX:
      // The activation dialog is posted in the same way, followed by close.
      PlatformUIUtil.postOnDisplayQueue( new Runnable() {
        public void run() {
          new ActivationDialog(getShell(), ActivationDialog.ActivationDialogMode.ACTIVATION_OPTIONS).open();
        }
      });      
      close();
      break; 
    case CONT_IDX:
      close();
      break;
    // The shutdown reason checks trial first, then mandatory activation, and otherwise falls back
    // to the generic license message.
    case QUIT_IDX:
      // this one shutsdown MyEclipse.
      ViperCore.getDefault().shutdownProductIfNeeded(true, getParentShell(),
    		  trial ? "Free trial period has ended" : activationRequired ? "Activation required to continue" : "License required to continue");
      close();
      break;
    // Any other id, including inherited ones not handled above, only closes the dialog.
    default:
      close();
      break;
    }
  }

  /**
   * An expired dialog ignores the shell close request, so the user must use one of its links or
   * its button.
   */
  protected boolean canHandleShellCloseEvent() {
    return mode != LicenseDialogMode.LICENSE_EXPIRED;
  }

  /**
   * Builds a renewal link with the encoded subscription data only when both licensee and code are
   * non-empty. Otherwise it returns the plain purchase link.
   */
  public static String getProductPurchaseLink() {
    String licensee = LicenseUtil.getCurrentLicensee();
    String licenseCode = LicenseUtil.getCurrentLicenseCode();

    if (!PlatformUtil.isNullOrEmpty(licensee)
        && !PlatformUtil.isNullOrEmpty(licenseCode)) {
      // For licensee "a" and code "b" this is "subId=a&subCode=b", which is Base64-encoded,
      // URL-encoded and appended to the renew link.
      String renewData = "subId=" + licensee + "&subCode=" + licenseCode;
      try {
        // UTF-8 is always supported, so the platform-default fallback in the catch is not reached
        // in practice.
        renewData = Base64.encodeToString(renewData.getBytes("UTF-8"), false);
      } catch (UnsupportedEncodingException e) {
        renewData = Base64.encodeToString(renewData.getBytes(), false);
      }
      // Base64 output can contain '+', '/' and '=', so it is URL-encoded before being appended.
      return ViperCore.getDefault().getResourceString("web.link.renew") + URLEncoder.encode(renewData, StandardCharsets.UTF_8); 
    }
    return ViperCore.getDefault().getResourceString("web.link.purchase");    
  }

  /**
   * Requires a non-null expirationDate; setShellTitleMessage checks for it before calling.
   */
  private long remainingDays() {
    long currentTime = System.currentTimeMillis();
    // Divides the millisecond difference by 86,400,000 as a float, and ceil rounds up. Example:
    // 0.2 days left gives 1, while 1.5 days past gives -1.
    return (long) Math.ceil((expirationDate.getTime() - currentTime) / (24 * 60 * 60 * 1000f));
  }
  
  /**
   * Checks validity with both flags false; the UNLOCK_IDX runnable uses it to decide whether to
   * validate again.
   */
  @Override
  protected boolean isLicenseOK() {
    return ViperCore.getDefault().isLicenseValid(false, false);
  }
}
