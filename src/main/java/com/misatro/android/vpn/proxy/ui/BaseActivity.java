/*
 * Sets up the window for every screen: no title bar, screen kept on, transparent system bars with
 * content drawn behind them, and dark status-bar icons on M and later. Each activity is added to
 * ActivityStack and registered with EventBus on creation and removed from both on destroy. A
 * SWITCHLANG event is delivered on the main thread and calls the subclass's SwitchLang so that
 * open screens relabel themselves.
 */
package com.misatro.android.vpn.proxy.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.misatro.android.vpn.proxy.util.ClassEvent;
import com.misatro.android.vpn.proxy.util.common.ActivityStack;
import com.misatro.android.vpn.proxy.util.common.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    protected View topBar;

    /**
     * requestFeature must run before any content view is set, so all window setup comes before
     * super.onCreate and the subclasses' setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //windowd的ContentView不适应屏幕
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // setSystemUiVisibility replaces rather than adds flags, so on M and later only
        // LIGHT_STATUS_BAR and LAYOUT_FULLSCREEN remain, and the STABLE and HIDE_NAVIGATION flags
        // set above are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //状态栏使用深色图标
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //设置虚拟键背景颜色
        if (Utils.hasNavigationBar(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Overrides the transparent navigation bar colour set above with black when the device
            // shows a navigation bar.
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        ActivityStack.addActivity(this);

        // EventBus.register needs at least one @Subscribe method on the class, which onEvent
        // provides for every subclass.
        super.onCreate(savedInstanceState);
        //注册
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);

        //取消注册
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * topBar must be assigned by the subclass before this is called; the bar is hidden only when
     * the measured status-bar height is under 80.
     */
    protected void hideTopBar() {
        int statusBarHeight = Utils.getStatusBarHeight(this);
        if (statusBarHeight < 80) {
            topBar.setVisibility(View.GONE);
        }
    }

    abstract void SwitchLang();

    /**
     * MAIN mode lets SwitchLang update views even when the event is posted from a background
     * callback, as LangActivity does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClassEvent event) {
        switch (event.eventType) {
            case SWITCHLANG:
                SwitchLang();
                break;
            default:
        }
    }
}
