/*
 * Builds an alert from a layout with an image square and a text view, and wires it to the reading
 * activity. Show and dismiss pass through to the wrapped AlertDialog. When the dialog is shown,
 * TextColorOnShowListener gives the message text a color taken from the dialog window.
 */
package com.prisanex.bookreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alert with an optional icon and either Yes/No or OK. It registers itself as the activity's
 * currentDialog.
 */
public class MessageDialog implements ReaderDialog {
	final AlertDialog dialog;
	boolean confirmed = false;
	
	MessageDialog(ReaderActivity activity, String text, boolean icon, boolean confirm) {
		// Registering happens in the constructor, so building the dialog replaces the activity's
		// current dialog even before it is shown.
		activity.currentDialog = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The view is inflated against the activity's root for layout params but not attached,
		// because the builder adds it.
		View root = LayoutInflater.from(activity).inflate(R.layout.af, (ViewGroup)activity.findViewById(R.id.aa), false);
		builder.setView(root);

		// The No button has no listener, so it only closes the dialog.
		if (confirm)
			builder.setNegativeButton("No", null);
		builder.setPositiveButton(confirm ? "Yes" : "OK", new DismissClickListener(this));
		
		// 72 dp converted to pixels, e.g. 144 at density 2 or 108 at density 1.5. Any result above
		// 133 px is set to 144, so density 3 (216 px) also gives 144.
		int squareSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics());
		if (squareSize > 133)
			squareSize = 144;
		
		ImageView imageView = (ImageView)root.findViewById(R.id.aq);
		// Without an icon, the ImageView still takes the square size and shows whatever the layout
		// gives it.
		if (icon)
			imageView.setImageResource(R.drawable.ae);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(squareSize, squareSize);
		imageView.setLayoutParams(layoutParams);
		
		TextView textView = (TextView)root.findViewById(R.id.ar);
		textView.setText(text);
		
		dialog = builder.create();
		dialog.setOnShowListener(new TextColorOnShowListener(this, text, textView));
	}
	
	void setDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}
	
	@Override
	public void refresh() {
	}
	
	public void show() {
		dialog.show();
	}
	
	@Override
	public void dismiss() {
		dialog.dismiss();
	}
}
