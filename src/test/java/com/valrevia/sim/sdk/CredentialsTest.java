/*
 * Checks how LoginSimActivity, started by getVcDatas, gets a name and PIN pair. With no app key in
 * the manifest metadata it only shows a toast. With a key it loads a web page whose JavaScript
 * interface hands over the pair. With the companion package installed it asks that app instead,
 * where OK gives the pair and cancel gives nothing. The cases share the metadata, installed
 * package and recorded states left by the case before, so their order matters.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valrevia.sim.sdk.app.LoginSimActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest extends CardTestBase {
    /**
     * KEY goes into the metadata under NZ_APPKEY and must reappear both in the page URL and in the
     * extras of the companion request.
     */
    private static final String KEY = "APPKEY0123456789";

    /** getVcDatas, then the screen that it starts, as Android would start it. */
    private LoginSimActivity openLogin() {
        // Robolectric does not launch the activity; the intent getVcDatas started is read back and
        // checked, then the activity is built from it and run through setup().
        sim.getVcDatas();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginSimActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginSimActivity.class, started).setup().get();
    }

    /** What the screen asked of the companion app, if anything. */
    private static ShadowActivity.IntentForResult companionRequest(LoginSimActivity login) {
        ShadowActivity.IntentForResult request;
        // Skips activities started for other request codes and returns the first with code 100, or
        // null once getNextStartedActivityForResult has nothing left.
        do {
            request = shadowOf(login).getNextStartedActivityForResult();
        } while (request != null && request.requestCode != 100);
        return request;
    }

    @Test
    public void credentialsFromThePageOrTheCompanionApp() {
        start();
        // no app key: a toast and nothing else
        LoginSimActivity login = openLogin();
        assertEquals("appkey is null", ShadowToast.getTextOfLatestToast());
        // With no key the activity adds no view to its content, so there is no page and no
        // companion request.
        assertEquals(0, ((ViewGroup) login.findViewById(android.R.id.content)).getChildCount());
        assertNull(companionRequest(login));

        // the H5 page: its call to bluetoothShare.receiveInfo saves the pair
        Bundle metaData = new Bundle();
        metaData.putString("NZ_APPKEY", KEY);
        // The key is written straight into the application's metadata through Robolectric's
        // package manager, so the next opening of the screen finds it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        login = openLogin();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://") && url.contains("appPackage=" + app.getPackageName())
                && url.contains("appKey=" + KEY));
        // links inside the portal open in the page; links elsewhere do not
        String next = url.substring(0, url.indexOf("/app-admin/")) + "/app-admin/app/authBluetooth/connectFail.do";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        // A URL on another host is not loaded, so the last loaded URL stays the previous one.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        ((LoginSimActivity) shadowOf(page).getJavascriptInterface("bluetoothShare")).receiveInfo(NAME, PIN);
        assertTrue(sim.haveVcDatas());
        assertTrue(login.isFinishing());
        assertEquals(Arrays.asList(111), states);

        // the companion app: OK gives the pair, cancel gives nothing
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.valrevia.vc";
        shadowOf(app.getPackageManager()).installPackage(companion);
        // These preferences are cleared before the companion case, so the case starts from empty
        // stored preferences.
        app.getSharedPreferences("com.valrevia.sp.vericard", 0).edit().clear().commit();
        login = openLogin();
        ShadowActivity.IntentForResult request = companionRequest(login);
        assertEquals("com.valrevia.vc", request.intent.getComponent().getPackageName());
        assertEquals(KEY, request.intent.getStringExtra("appKey"));
        // RESULT_OK with the extras "name" and "pwd" carries the pair back to the screen.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("name", NAME).putExtra("pwd", PIN));
        assertTrue(sim.haveVcDatas());

        login = openLogin();
        request = companionRequest(login);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The list holds the page's 111, the companion OK's 111 and the cancel's 110. The key-less
        // first case added no state.
        assertEquals(Arrays.asList(111, 111, 110), states);
        assertTrue(login.isFinishing());
    }
}
