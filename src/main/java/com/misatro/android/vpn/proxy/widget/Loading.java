package com.misatro.android.vpn.proxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.misatro.android.vpn.proxy.R;

/**
 * A spinner with a title under it.
 */
public class Loading extends Dialog {
    private final TextView tvTitle;

    public Loading(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        tvTitle = findViewById(R.id.tvTitle);
    }

    /**
     * Shows the title under the spinner.
     */
    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }
}
