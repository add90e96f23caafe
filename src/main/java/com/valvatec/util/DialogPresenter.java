/*
 * Wraps an AlertDialog and shows it only when the caller passes true and a dialog was supplied.
 */
package com.valvatec.util;

import android.app.AlertDialog;

public final class DialogPresenter {

  private AlertDialog mDialog;

  public DialogPresenter(AlertDialog dialog) {
    this.mDialog = dialog;
  }

  public final void showIfNeeded(boolean fresh) {
    if (fresh && this.mDialog != null) {
      this.mDialog.show();
    }
  }
}
