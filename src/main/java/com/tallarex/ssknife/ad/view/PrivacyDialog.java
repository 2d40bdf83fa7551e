/*
 * A consent dialog built on the shared normal dialog layout, with its title, message and two
 * buttons set to the privacy texts. Callers attach the agree and disagree handlers.
 */
package com.tallarex.ssknife.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tallarex.ssknife.torch.R;

public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_normal_layout);
        // Not cancelable, so back or outside taps cannot dismiss it without a choice.
        setCancelable(false);
        ((TextView) findViewById(R.id.title)).setText(R.string.privacy_title);
        ((TextView) findViewById(R.id.message)).setText(R.string.privacy_message);
        ((TextView) findViewById(R.id.positiveButton)).setText(R.string.agree);
        ((TextView) findViewById(R.id.negativeButton)).setText(R.string.disagree);
        // The close button is hidden, leaving agree and disagree as the only ways out.
        findViewById(R.id.closeButton).setVisibility(View.GONE);
    }

    public void setOnAgreeListener(View.OnClickListener listener) {
        // Replaces any earlier listener; dismissing the dialog is up to the listener.
        findViewById(R.id.positiveButton).setOnClickListener(listener);
    }

    public void setOnDisagreeListener(View.OnClickListener listener) {
        findViewById(R.id.negativeButton).setOnClickListener(listener);
    }
}
