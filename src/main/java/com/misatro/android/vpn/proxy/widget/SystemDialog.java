/*
 * Shows a dialog without a title bar that holds a message and one button, whose text and click
 * action the caller sets after construction. The constructor inflates dialog_system and looks up
 * both views, so the setters only work on an instance that has been constructed.
 */
package com.misatro.android.vpn.proxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.R;

/**
 * A message with one button. The button does only what setClick gives it, dismissing included.
 */
public class SystemDialog extends Dialog {
    private final TextView tvMessage;
    private final Button btnOk;

    public SystemDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android refuses window features that are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_system);
        tvMessage = findViewById(R.id.tvMessage);
        btnOk = findViewById(R.id.btnOk);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    /**
     * Sets the button's word.
     */
    public void setValue(String value) {
        btnOk.setText(value);
    }

    public void setClick(View.OnClickListener listener) {
        btnOk.setOnClickListener(listener);
    }
}
