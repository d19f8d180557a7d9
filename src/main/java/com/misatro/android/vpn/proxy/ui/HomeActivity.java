/*
 * Main screen that starts and stops the tunnel through BaseConn's bound bgService and refreshes
 * its labels from AppLanguage. A tap on connect does one of three things: it confirms a stop,
 * sends the user to pick a line, or asks the system for VPN consent. The start itself runs in
 * onActivityResult with the first line of the chosen region. SwitchLang reapplies every text after
 * a language change and keeps the shown connection state.
 */
package com.misatro.android.vpn.proxy.ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.android.vpn.proxy.AppConfig;
import com.misatro.android.vpn.proxy.LWProfile;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.ChildLineModel;
import com.misatro.android.vpn.proxy.model.V2rayConfig;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.Utils;

/**
 * Main screen: connects and disconnects the VPN with the line chosen this run, and opens the line,
 * app and language screens.
 */
public class HomeActivity extends BaseConn {

    private static final int REQUEST_CODE_VPN = 200;
    private TextView tvState, tvLine, tvApps, tvLang;
    private ImageView ivFlag;
    private Button btnConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        tvState = findViewById(R.id.tvState);
        tvLine = findViewById(R.id.tvLine);
        tvApps = findViewById(R.id.tvApps);
        tvLang = findViewById(R.id.tvLang);
        ivFlag = findViewById(R.id.ivFlag);
        btnConnect = findViewById(R.id.btnConnect);

        findViewById(R.id.llLine).setOnClickListener(v -> startActivity(new Intent(this, LineActivity.class)));
        tvApps.setOnClickListener(v -> startActivity(new Intent(this, SelectAppActivity.class)));
        tvLang.setOnClickListener(v -> startActivity(new Intent(this, LangActivity.class)));
        btnConnect.setOnClickListener(v -> {
            // isConnect comes from BaseConn; while connected, the button stops the tunnel only
            // after the user confirms in the switch dialog.
            if (isConnect) {
                showSwitchDialog(AppLanguage.getString("k9"), view -> {
                    switchDialog.dismiss();
                    try {
                        bgService.stop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
            } else if (AppConfig.selectLine == null || AppConfig.selectLine.getLineArr().isEmpty()) {
                // A missing selection or one with no lines cannot be started, so the line picker
                // opens instead.
                startActivity(new Intent(this, LineActivity.class));
            } else {
                // The system asks for consent once; without a pending request the start goes on.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CODE_VPN);
                } else {
                    // Calling onActivityResult directly with RESULT_OK sends an already granted
                    // consent down the same start path as an accepted dialog.
                    onActivityResult(REQUEST_CODE_VPN, RESULT_OK, null);
                }
            }
        });
        SwitchLang();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLine();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While bgService is still unbound, nothing starts and no message is shown.
        if (requestCode == REQUEST_CODE_VPN && resultCode == RESULT_OK && bgService != null) {
            // Only the region's first line is used, relying on the click handler's check that the
            // selection exists and has lines.
            ChildLineModel line = AppConfig.selectLine.getLineArr().get(0);
            String config = new V2rayConfig().create(line.getLineIp(), line.getLinePort(),
                    Utils.getUUID(this), line.getAlterId(), 2);
            try {
                // key.proxy holds the comma-joined packages to route; an unset key gives "", which
                // routes the whole device.
                bgService.start(new LWProfile(config, SPUtil.getString("key.proxy")));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void connected() {
        tvState.setText(AppLanguage.getString("k3"));
        btnConnect.setText(AppLanguage.getString("k2"));
    }

    @Override
    protected void disconnect() {
        tvState.setText(AppLanguage.getString("k4"));
        btnConnect.setText(AppLanguage.getString("k1"));
    }

    /**
     * Shows the region that LineActivity stored, or the prompt to choose one.
     */
    private void showLine() {
        String name = SPUtil.getString("key.line_name");
        // key.line_name stays "" until LineActivity stores a region, so the flag loads only once a
        // name exists.
        if (name.isEmpty()) {
            tvLine.setText(AppLanguage.getString("k5"));
        } else {
            tvLine.setText(name);
            // The flag is assets/guoqi/<key.line_icon>.png, which Glide loads through the
            // android_asset file URL.
            Glide.with(this).load("file:///android_asset/guoqi/" + SPUtil.getString("key.line_icon") + ".png").into(ivFlag);
        }
    }

    @Override
    void SwitchLang() {
        // Chooses the state texts by isConnect, so a language switch does not change the shown
        // connection state.
        if (isConnect) {
            connected();
        } else {
            disconnect();
        }
        tvApps.setText(AppLanguage.getString("k6"));
        tvLang.setText(AppLanguage.getString("k8"));
        showLine();
    }
}
