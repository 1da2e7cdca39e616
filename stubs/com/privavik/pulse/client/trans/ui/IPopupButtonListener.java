/* Stand-in for com.privavik.pulse.client.trans.ui.IPopupButtonListener (outside code not available here) */
package com.privavik.pulse.client.trans.ui;

/**
 * Told which button of a registration pop-up was pressed.
 */
public interface IPopupButtonListener {

	/** 0 do not remind, 1 remind later, 2 register. */
	void clicked(int button);
}
