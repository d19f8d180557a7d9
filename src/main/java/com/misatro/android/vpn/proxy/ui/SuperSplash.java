/*
 * Abstract splash screen that runs the startup requests in a fixed order before opening
 * HomeActivity. After the permission check, getUrls fetches the server list (request -2) and saves
 * it as "key.urls". Only then does it start the language package request (1003) and the IP area
 * request (1013). The area request, whether it succeeds or fails, sets urlComplete and calls
 * checkUpgrade (1005), which passes the app's version code. The update answer either opens the
 * home screen or shows an update dialog. toHome opens HomeActivity only if urlComplete is already
 * set.
 */
package com.misatro.android.vpn.proxy.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.misatro.android.vpn.proxy.AppLoader;
import com.misatro.android.vpn.proxy.R;
import com.misatro.android.vpn.proxy.model.DownloadModel;
import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.ActivityStack;
import com.misatro.android.vpn.proxy.util.common.SPUtil;
import com.misatro.android.vpn.proxy.util.common.UpdateTools;
import com.misatro.android.vpn.proxy.util.common.Utils;
import com.misatro.android.vpn.proxy.util.http.DownloadCallBack;
import com.misatro.android.vpn.proxy.util.http.FLHttp;
import com.misatro.android.vpn.proxy.util.http.FLHttpDownload;
import com.misatro.android.vpn.proxy.util.http.RequestCallBack;
import com.misatro.android.vpn.proxy.util.http.URLParams;
import com.misatro.android.vpn.proxy.widget.Loading;
import com.misatro.android.vpn.proxy.widget.SystemDialog;
import com.misatro.android.vpn.proxy.widget.UpdateDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SuperSplash extends Activity {

    /**
     * The request code given to the settings dialog that opens when a permission is always denied.
     */
    private static final int REQUEST_CODE_SETTING = 300;
    Loading loading;
    protected boolean adComplete = false;
    protected boolean urlComplete = false;//域名信息是否加载完毕
    private final int REQUEST_CODE_PERMISSIONS = 100;//权限请求码
    protected boolean isAdJump = false;

    private final String[] PERMISSIONS = {
    };

    private FLHttpDownload downloadRequest;

    /**
     * Handles answers for request code 100. Success moves on to getUrls. On failure, getUrls still
     * runs if the permissions turn out to be granted. If any permission is always denied, the
     * settings dialog opens.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int i, List<String> list) {
            if (i == REQUEST_CODE_PERMISSIONS) {
                getUrls();
            }
        }

        @Override
        public void onFailed(int i, List<String> list) {
            if (i == REQUEST_CODE_PERMISSIONS) {//请求权限，如果用户禁用，再次启动检查权限是否授权
                if (AndPermission.hasPermission(SuperSplash.this, PERMISSIONS)) {
                    getUrls();
                }
            }
            if (AndPermission.hasAlwaysDeniedPermission(SuperSplash.this, list)) {
                AndPermission.defaultSettingDialog(SuperSplash.this, REQUEST_CODE_SETTING)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loading = new Loading(this);
        loading.setCancelable(false);
        if (AndPermission.hasPermission(this, PERMISSIONS)) {//检查权限
            getUrls();
        } else {
            checkPermission();
        }
    }

    /**
     * Waits 1500 ms and then checks urlComplete. If it is still false, nothing happens and nothing
     * retries, so each caller sets the flag first.
     */
    protected void toHome() {
        AppLoader.applicationHandler.postDelayed(() -> {
            if (urlComplete) {
                Intent intent = new Intent();
                intent.setClass(SuperSplash.this, HomeActivity.class);
                SuperSplash.this.startActivity(intent);
                SuperSplash.this.finish();
            }
        }, 1500);
    }

    private void checkPermission() {
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSIONS)
                .permission(PERMISSIONS)
                .callback(permissionListener)
                .rationale((requestCode, rationale) -> rationale.resume())
                .start();
    }

    private void getAreaForIp() {
        RequestCallBack requestCallBack = new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject data = object.getJSONObject("data");
                    JSONArray array = data.getJSONArray("ip_info");
                    // Stores the third entry from the end. With ["a","b","c","d"] that is index 1,
                    // "b". With fewer than three entries nothing is stored.
                    if (array != null && array.length() >= 3) {
                        SPUtil.putString("key.country", array.getString(array.length() - 3));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Continues whether or not the country was stored, with the update check.
                AppLoader.applicationHandler.postDelayed(() -> {
                    urlComplete = true;
                    checkUpgrade();
                }, 500);
            }

            @Override
            public void requestFailed(int code, String msg) {
                // A failed area request takes the same path as success, so the update check always
                // follows the area request.
                AppLoader.applicationHandler.postDelayed(() -> {
                    urlComplete = true;
                    checkUpgrade();
                }, 500);
            }
        };

        FLHttp flHttp = new FLHttp(1013, requestCallBack);
        flHttp.request();
    }

    private void getUrls() {
        // Utils.getUUID runs before any request. writeGeoIp is posted to the application handler
        // instead of running inline.
        Utils.getUUID(this);
        AppLoader.applicationHandler.post(() -> {
            Utils.writeGeoIp();
        });
        //查询服务器地址
        FLHttp flHttp = new FLHttp(-2, callBack);
        flHttp.request();
    }

    private void checkUpgrade() {
        PackageInfo info = Utils.getPackageInfo();
        URLParams params = new URLParams();
        // The version code is sent as a string, so 27 is sent as "27".
        params.setKey("app_update_versions").setValue(info.versionCode + "");
        FLHttp flHttp = new FLHttp(1005, updateCallBack, params);
        flHttp.request();
    }

    private RequestCallBack callBack = new RequestCallBack() {
        @Override
        public void requestSuccess(int code, String data) {
            try {
                JSONObject object = new JSONObject(data);
                JSONObject dataObject = object.getJSONObject("data");
                // The server list is the string at data.data. The language and area requests start
                // only after it has been saved. An answer without it counts as a failed request.
                String urls = dataObject.getString("data");
                SPUtil.putString("key.urls", urls);
                getLanguageInfo();
                getAreaForIp();
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error is handled exactly like a failed request.
                requestFailed(code, e.getMessage());
            }
        }

        @Override
        public void requestFailed(int code, String error) {
            // With no server list saved by an earlier run, a dialog that can't be cancelled offers
            // only an exit, which clears the activity stack and ends the process. With a saved
            // list, the app goes straight home and skips the language, area and update requests.
            if (SPUtil.getString("key.urls", "").equals("")) {
                SystemDialog systemDialog = new SystemDialog(SuperSplash.this);
                systemDialog.setCancelable(false);
                systemDialog.setValue("确定");
                systemDialog.setMessage("接口请求失败");
                systemDialog.setClick(v -> {
                    ActivityStack.removeAllExcept(SuperSplash.this);
                    systemDialog.dismiss();
                    System.exit(0);
                });
                systemDialog.show();
            } else {
                urlComplete = true;
                toHome();
            }
        }
    };

    private RequestCallBack updateCallBack = new RequestCallBack() {
        @Override
        public void requestSuccess(int code, String data) {
            try {
                JSONObject object = new JSONObject(data);
                JSONObject dataObject = object.getJSONObject("data");
                // "update_info" is a number in a string. 0 means no update, 1 shows the dialog
                // without its close button, and any other non-zero value shows it with the close
                // button.
                int status = Integer.parseInt(dataObject.getString("update_info"));
                if (status == 0) {
                    AppLoader.applicationHandler.postDelayed(() -> {
                        urlComplete = true;
                        toHome();
                    }, 500);
                } else {
                    JSONObject grade = dataObject.getJSONObject("app_update_info");
                    String url = grade.getString("app_update_url");
                    String msg = grade.getString("app_update_memo");
                    runOnUiThread(() -> {
                        UpdateDialog updateDialog = new UpdateDialog(SuperSplash.this);
                        if (status == 1) {
                            updateDialog.hideClose();
                        }
                        updateDialog.setCancelable(false);
                        updateDialog.setMessage(msg);
                        updateDialog.setClick(v -> {
                            UpdateTools updateTools = new UpdateTools(SuperSplash.this);
                            updateTools.setProgressTask(new UpdateTools.ProgressTask() {
                                @Override
                                public void setProgress(int progress) {
                                    // A progress of 99 is shown as 100%.
                                    if (progress == 99) {
                                        progress = 100;
                                    }
                                    loading.setTitle(progress + "%");
                                }

                                @Override
                                public void onFailed() {
                                    // A failed update closes the progress dialog and goes on to
                                    // the home screen.
                                    loading.dismiss();
                                    AppLoader.applicationHandler.postDelayed(() -> {
                                        urlComplete = true;
                                        toHome();
                                    }, 500);
                                }
                            });
                            // Confirming starts the update, shows the progress dialog and closes
                            // the update dialog. This path itself does not call toHome.
                            updateTools.updateApk(url);
                            loading.show();
                            updateDialog.dismiss();
                        }).setCloseClick(v -> {
                            updateDialog.dismiss();
                            runOnUiThread(() -> {
                                urlComplete = true;
                                toHome();
                            });
                        });
                        updateDialog.setTitle("");
                        updateDialog.show();
                    });
                }
            } catch (JSONException e) {
                // urlComplete is already true here, because checkUpgrade is reached only after the
                // area callbacks set it, so toHome will open the home screen.
                AppLoader.applicationHandler.postDelayed(() -> {
                    toHome();
                }, 500);
            }
        }

        @Override
        public void requestFailed(int code, String error) {
            // A failed update check still goes home. The flag is already set, as in the
            // parse-error path.
            AppLoader.applicationHandler.postDelayed(() -> {
                toHome();
            }, 500);
        }
    };

    /**
     * Fetches the language package's md5 and URL and starts its download. A failed request is
     * ignored and does not hold up the way to the home screen.
     */
    private void getLanguageInfo() {
        FLHttp flHttp = new FLHttp(1003, new RequestCallBack() {
            @Override
            public void requestSuccess(int code, String response) {
                try {
                    JSONObject dataObject = new JSONObject(response);
                    JSONObject data = dataObject.getJSONObject("data");
                    JSONObject languageObject = data.getJSONObject("lang_package_info");
                    DownloadModel downloadModel = new DownloadModel();
                    downloadModel.setMd5(languageObject.getString("lang_package_log_md5"));
                    downloadModel.setMd5Key("key.language_md5");
                    downloadModel.setSaveFolder("lang");
                    downloadModel.setType(1);
                    downloadModel.setFileUrl(languageObject.getString("lang_package_log_url"));
                    //下载并切换语言
                    downloadLanguage(downloadModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestFailed(int code, String msg) {

            }
        });
        flHttp.request();
    }

    private void downloadLanguage(DownloadModel model) {
        // The language download runs on a new thread. When it finishes, the saved language
        // (default "us", lowercased) is applied through AppLanguage. Errors are ignored.
        Thread thread = new Thread(() -> {
            downloadRequest = new FLHttpDownload(SuperSplash.this, model, new DownloadCallBack() {
                @Override
                public void onFinish() {
                    String lang = SPUtil.getString("key.language", "us");
                    AppLanguage.getInstance().setLang(lang.toLowerCase(), null);
                }

                @Override
                public void onError(String errorMessage) {
                }
            });
            downloadRequest.download();
        });
        thread.start();
    }
}
