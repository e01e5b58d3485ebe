/*
 * Gets a Bluetooth device name and PIN for the SDK, either from an installed companion package or
 * from a web portal page, then stores them and reports them to ValreviaSim. onCreate checks
 * whether "com.valrevia.vc" is installed and uses the intent extras "appKey" and "tag" to choose
 * between loadVeriCard and loadH5. The companion path starts one of three exported activities for
 * a result, which onActivityResult handles. The web path shows a WebView whose script can call
 * receiveInfo through the "bluetoothShare" bridge. receiveInfo and receiveNoInfo notify
 * ValreviaSim and close the activity.
 */
package com.valrevia.sim.sdk.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrevia.sim.sdk.ValreviaSim;

import java.util.ArrayList;
import java.util.List;

public class LoginSimActivity extends Activity {
    /**
     * Base of every URL built in loadH5, and the prefix WebClient requires before it follows a
     * link.
     */
    private static final String PORTAL = "https://portal.example:6624";
    private WebView webView;
    /**
     * Set once in onCreate and decides which of the two loading paths runs.
     */
    private boolean hasVeriCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pkgName = "com.valrevia.vc";
        PackageManager pm = getPackageManager();
        List<PackageInfo> pkgs = pm.getInstalledPackages(0);
        List<String> pkgNames = new ArrayList<String>();
        if (pkgs != null) {
            for (int i = 0; i < pkgs.size(); i++) {
                pkgNames.add(pkgs.get(i).packageName);
            }
        }
        // True only when the exact package name appears among the installed packages.
        hasVeriCard = pkgNames.contains(pkgName);

        String appKey = getIntent().getStringExtra("appKey");
        String allPkg = getPackageName();
        // getIntExtra returns 0 when the extra is absent, so a caller that omits the tag gets the
        // login flow.
        Integer tag = getIntent().getIntExtra("tag", 0);

        if (hasVeriCard) {
            loadVeriCard(tag, allPkg, appKey);
        } else {
            loadH5(tag, allPkg, appKey);
        }

    }

    /**
     * Starts the companion activity chosen by tag and waits for its result. Request codes 100, 101
     * and 102 pair with tags 0, 1 and 2 and are matched again in onActivityResult. When appKey is
     * null or shorter than 10 characters, only a toast appears. An unknown tag does nothing, so in
     * both cases the activity stays open with no content.
     */
    public void loadVeriCard(Integer tag, String allPkg, String appKey) {
        if (appKey != null) {
            if (appKey.length() >= 10) {
                Intent intent = new Intent();
                switch (tag) {
                    case 0:
                        // A failure to start the target activity, such as
                        // ActivityNotFoundException, is only printed and leaves the activity open.
                        try {
                            intent.setComponent(new ComponentName("com.valrevia.vc",
                                    "com.valrevia.vc.ui.export.AppLoginActivity"));
                            Log.e("LoginVeriCardActivity", "appKey:" + "toGet");
                            intent.putExtra("pacName", allPkg);
                            intent.putExtra("appKey", appKey);
                            startActivityForResult(intent, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            intent.setComponent(new ComponentName("com.valrevia.vc",
                                    "com.valrevia.vc.ui.export.SetBleActivity"));
                            Log.e("LoginVeriCardActivity", "appKey:" + "toSet");
                            intent.putExtra("pacName", allPkg);
                            intent.putExtra("appKey", appKey);
                            intent.putExtra("toSet", true);
                            startActivityForResult(intent, 101);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            intent.setComponent(new ComponentName("com.valrevia.vc",
                                    "com.valrevia.vc.ui.export.ErrorActivity"));
                            Log.e("LoginVeriCardActivity", "appKey:" + "toContact");
                            intent.putExtra("pacName", allPkg);
                            intent.putExtra("appKey", appKey);
                            intent.putExtra("toContact", true);
                            startActivityForResult(intent, 102);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(this, "appkey is null", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "appkey is null", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Acts only on RESULT_OK and RESULT_CANCELED. On OK, each of the three request codes reads the
     * same "name" and "pwd" extras and passes them to receiveInfo, and any other request code is
     * ignored. A cancel from any request calls receiveNoInfo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("LoginVeriCardActivity", "onActivityResult requestCode:" + requestCode);
        Log.e("LoginVeriCardActivity", "onActivityResult resultCode:" + resultCode);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 100:
                        String bleName = data.getStringExtra("name");
                        String blePin = data.getStringExtra("pwd");
                        receiveInfo(bleName, blePin);
                        break;
                    case 101:
                        String bleNameSet = data.getStringExtra("name");
                        String blePinSet = data.getStringExtra("pwd");
                        receiveInfo(bleNameSet, blePinSet);
                        break;
                    case 102:
                        String bleNameErr = data.getStringExtra("name");
                        String blePinErr = data.getStringExtra("pwd");
                        receiveInfo(bleNameErr, blePinErr);
                        break;
                    default:
                        break;
                }
                break;
            case RESULT_CANCELED:
                receiveNoInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a portal page in a WebView that exposes this activity to page script as
     * "bluetoothShare". Tag 0 opens the login page with the package and key as query values. For
     * example, package a.b and key 0123456789 give PORTAL +
     * "/app-admin/app/authBluetooth/index.do?appPackage=a.b&appKey=0123456789". Tags 1 and 2 both
     * open the connect-failure page. The appKey check matches loadVeriCard.
     */
    public void loadH5(Integer tag, String allPkg, String appKey) {
        if (appKey != null) {
            if (appKey.length() >= 10) {
                webView = new WebView(this);
                webView.setWebViewClient(new WebClient());
                // Script must be enabled for the page to reach the bridge added below.
                webView.getSettings().setJavaScriptEnabled(true);


                StringBuilder urlBase = new StringBuilder();
                urlBase.append(PORTAL);

                StringBuilder url = null;
                switch (tag) {
                    case 0:
                        url = new StringBuilder(urlBase);
                        url.append("/app-admin/app/authBluetooth/index.do?appPackage=");
                        url.append(allPkg);
                        url.append("&");
                        url.append("appKey=");
                        url.append(appKey);
                        break;
                    case 1:
                        url = new StringBuilder(urlBase);
                        url.append("/app-admin/app/authBluetooth/connectFail.do");
                        break;
                    case 2:
                        url = new StringBuilder(urlBase);
                        url.append("/app-admin/app/authBluetooth/connectFail.do");
                        break;
                    default:
                        break;
                }
                webView.loadUrl(url.toString());
                webView.addJavascriptInterface(this, "bluetoothShare");
                setContentView(webView);
            } else {
                Toast.makeText(this, "appkey is null", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "appkey is null", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returning true for every URL stops the WebView from navigating on its own. A link is loaded
     * into the same view only when it starts with PORTAL plus "/", and any other link is dropped
     * without notice.
     */
    public class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the portal's own pages open here: they may call bluetoothShare
            if (url.startsWith(PORTAL + "/")) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Reached from onActivityResult and from page script. When script calls it, it runs on a
     * WebView thread rather than the UI thread. It saves the name and PIN under BleName and BlePin
     * in the private preferences file "com.valrevia.sp.vericard", committing each put separately,
     * then hands them to ValreviaSim and closes the activity.
     */
    @JavascriptInterface
    public void receiveInfo(String name, String pwd) {
        Log.e("LoginVeriCardActivity", "receiveInfo:" + name);
        SharedPreferences sharedPreferences = getSharedPreferences("com.valrevia.sp.vericard",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("BleName", name).commit();
        editor.putString("BlePin", pwd).commit();
        ValreviaSim.onGetParams(name, pwd);
        finish();
    }

    /**
     * Reports that no name or PIN was obtained, then closes the activity.
     */
    public void receiveNoInfo() {
        ValreviaSim.onGetNoParams();
        Log.e("LoginVeriCardActivity", "receiveNoInfo:" + getPackageName());
        finish();
    }
}
