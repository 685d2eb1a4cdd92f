/*
 * Handles a dialog click by copying the owner InputDialog's input text into its value field, then
 * dismissing that dialog.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;

class TextSaveClickListener implements DialogInterface.OnClickListener {
    final InputDialog owner;

    TextSaveClickListener(InputDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.value = this.owner.input.getText().toString();
        this.owner.dismiss();
    }
}
