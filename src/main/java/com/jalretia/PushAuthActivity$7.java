package com.jalretia;

import android.content.DialogInterface;

/**
 * Dialog button listener that only dismisses the dialog.
 */
class PushAuthActivity$7
  implements DialogInterface.OnClickListener {
  PushAuthActivity$7() { }
  
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
