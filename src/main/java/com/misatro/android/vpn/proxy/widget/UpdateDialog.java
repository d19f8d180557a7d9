package com.misatro.android.vpn.proxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.R;

/**
 * Offers a new version: a title, a message, an update button and a close button. The buttons
 * do only what their listeners do, dismissing included.
 */
public class UpdateDialog extends Dialog {
    private final TextView tvTitle;
    private final TextView tvMessage;
    private final Button btnUpdate;
    private final Button btnClose;

    public UpdateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnClose = findViewById(R.id.btnClose);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    /**
     * Sets the update button's action; returns this dialog so setCloseClick can follow.
     */
    public UpdateDialog setClick(View.OnClickListener listener) {
        btnUpdate.setOnClickListener(listener);
        return this;
    }

    public void setCloseClick(View.OnClickListener listener) {
        btnClose.setOnClickListener(listener);
    }

    /**
     * Hides the close button, so the update can't be skipped.
     */
    public void hideClose() {
        btnClose.setVisibility(View.GONE);
    }
}
