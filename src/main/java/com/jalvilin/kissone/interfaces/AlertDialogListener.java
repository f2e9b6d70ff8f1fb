/*
 * Callbacks for clicks on an alert dialog's confirm and cancel buttons.
 */
package com.jalvilin.kissone.interfaces;

public interface AlertDialogListener {
	public void confirmBtnClicked();
	public void cancelBtnClicked();
}
