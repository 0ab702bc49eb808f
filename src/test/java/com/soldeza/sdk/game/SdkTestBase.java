/*
 * Base for Robolectric tests of the SDK. Before each test it starts one shared SdkServer and
 * resets the SDK's static ids, URL and sign key, along with the pay classes' static results. Tests
 * drive screens, then wait on the main looper with waitFor, waitForToast or a receive list, and
 * read a web screen's URL with pageShown. The server and the mobile counter are static, so
 * accounts and orders carry over between tests.
 */
package com.soldeza.sdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.soldeza.sdk.game.server.SdkServer;
import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.web.AppConfigUse;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Points the SDK, as a game sets it up, at the server's stand-in, and puts the billing stand-ins back to this machine's state. */
public abstract class SdkTestBase {
    /**
     * Made on the first test and kept; only notice, isCertify and isKidBanned are reset, so codes,
     * users and orders persist across tests.
     */
    protected static SdkServer server;
    /**
     * Never reset, so each newMobile number is new to the shared server, which rejects a second
     * registration of a mobile.
     */
    private static int mobiles;

    @Before
    public void setUpGame() throws Exception {
        if (server == null) {
            server = new SdkServer("test-sign-key");
        }
        server.notice = SdkServer.NOTICE;
        server.isCertify = "0";
        server.isKidBanned = "0";
        AppConfigUse.sCommonUrl = server.url;
        Constants.TFYAPPSDKGameID = "1001";
        Constants.TFYAPPSDKAppID = "2001";
        Constants.TFYAPPSDKAgent = "default";
        // Must equal the key the server was built with, or every request fails the server's sign
        // check.
        Constants.SignKey = "test-sign-key";
        PayTask.resultStatus = "6001";
        WXAPIFactory.supportApi = 0;
        OpenApiFactory.installed = false;
    }

    protected static String newMobile() {
        // First call: ++mobiles is 1, giving "13800000001", eleven digits that pass the server's
        // 1\d{10} check.
        return String.format("138%08d", ++mobiles);
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Runs the main looper, 50 ms of its clock at a time, until done; Volley answers on it. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of wall time; past that, the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time for Volley's worker threads to finish and post back to the looper.
            Thread.sleep(10);
        }
    }

    protected static void waitForToast(String toast) throws InterruptedException {
        // With no toast yet the text is null, equals gives false and the wait goes on.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        // Never unregistered; the returned list fills later, as matching broadcasts are delivered.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Opens the web screen that the intent names and gives the page its WebView shows. */
    protected static String pageShown(Class<? extends Activity> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(screen, intent).setup().get();
        // The content view's first child must be the WebView, else the cast throws.
        return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }
}
