/*
 * Closes the dialog whose button was pressed and does nothing more; NoticeDialogFragment attaches
 * it to its OK button.
 */
package com.jalretia;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
class DismissListener
  implements DialogInterface.OnClickListener {
  DismissListener() { }
  
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
