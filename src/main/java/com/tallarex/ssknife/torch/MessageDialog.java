/*
 * Builds a themed dialog from one inflated layout: the Builder's setters only store text, a
 * content view and click listeners, and create() reads them once to fill the title, the message or
 * a custom body, and to show, hide or wire the positive, negative and close buttons. Values set
 * after create() do not reach a dialog that is already built. Each button listener receives the
 * dialog and a DialogInterface button constant. Nothing here dismisses the dialog, so a listener
 * must do that itself.
 */
package com.tallarex.ssknife.torch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageDialog extends Dialog {
	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private String message;
		private View contentView;
		/**
		 * Each listener is called only from the click handler that create() installs on the
		 * matching button; a null listener leaves that button with no click handler.
		 */
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener closeListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public MessageDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final MessageDialog dialog = new MessageDialog(context,
					R.style.Dialog);
			// Inflated without a parent, so its size comes from the MATCH_PARENT width and
			// WRAP_CONTENT height passed to addContentView below.
			View layout = inflater.inflate(R.layout.dialog_normal_layout, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the dialog title
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// set the confirm button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				// A button with text but no listener is still shown, but clicking it does nothing.
				if (positiveListener != null) {
					layout.findViewById(R.id.positiveButton)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				if (negativeListener != null) {
					layout.findViewById(R.id.negativeButton)
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			// set the close button
			if (closeListener != null) {
				// The close button stays visible in every case, and its click is reported to the
				// listener as BUTTON_NEUTRAL.
				layout.findViewById(R.id.closeButton)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								closeListener.onClick(dialog,
										DialogInterface.BUTTON_NEUTRAL);
							}
						});
			}
			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(
						contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// setContentView makes the same layout the whole content, replacing what
			// addContentView added. The body filled just before holds the message when one is set.
			// The custom view is used only when the message is null, after every existing child of
			// the content container has been removed.
			dialog.setContentView(layout);
			return dialog;
		}

		public Builder setContentView(View contentView) {
			this.contentView = contentView;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setNegativeButton(String negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		public Builder setCloseButton(String closeText,
				DialogInterface.OnClickListener listener) {
			// closeText is accepted but not stored; only the listener is kept.
			this.closeListener = listener;
			return this;
		}
	}
}
