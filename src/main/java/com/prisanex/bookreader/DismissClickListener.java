/*
 * Dialog button handler that marks the given MessageDialog as confirmed by setting its confirmed
 * flag, then dismisses that dialog.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final MessageDialog dialog;

    DismissClickListener(MessageDialog messageDialog) {
        dialog = messageDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.confirmed = true;
        dialog.dismiss();
    }

}
