/* Stand-in for com.privavik.pulse.client.trans.ui.DeliveryBrandingProvider (outside code not available here) */
package com.privavik.pulse.client.trans.ui;

/**
 * The look of the outside registration pop-up; the plain dialog used here needs nothing of it.
 */
public class DeliveryBrandingProvider {
}
