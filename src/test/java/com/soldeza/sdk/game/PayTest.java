/*
 * Robolectric tests that drive the pay screen as a player would, against the test server. They
 * open BeginPayActivity with a sample product, tap pay methods in the list the server sends and
 * check what each method passes to the Alipay, WeChat or QQ classes, which are read back through
 * their static fields. They also check what the server is asked and the PAY_SUCCESS or PAY_ERROR
 * broadcast and toast that end the flow. Static flags such as PayTask.resultStatus,
 * WXAPIFactory.supportApi and OpenApiFactory.installed set each SDK's answer.
 */
package com.soldeza.sdk.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.soldeza.sdk.game.activity.BeginPayActivity;
import com.soldeza.sdk.game.activity.Lati_Pay_Activity;
import com.soldeza.sdk.game.activity.Wx_Pay_Web_Activity;
import com.soldeza.sdk.game.activity.YiJitanchung;
import com.soldeza.sdk.game.bean.PayInfo;
import com.soldeza.sdk.game.bean.PayProductInfo;
import com.soldeza.sdk.game.server.SdkServer;
import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.util.TfyUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends SdkTestBase {
    /**
     * Kept so payOnTheWeb can pause and resume the screen that open() built most recently.
     */
    private ActivityController<BeginPayActivity> controller;

    /**
     * A null userid opens the screen with no product extra at all; any other value, even an empty
     * one, sends the same sample product for that user (amount 6, diamond60, role7).
     */
    private BeginPayActivity open(String userid) {
        Intent intent = new Intent();
        if (userid != null) {
            PayProductInfo product = new PayProductInfo();
            product.productname = "60钻石";
            product.amount = "6";
            product.userid = userid;
            product.type = "1";
            product.productid = "diamond60";
            product.key = "";
            product.roleid = "role7";
            product.serverid = "s1";
            product.attach = "";
            intent.putExtra(BeginPayActivity.sTagBundleKeySerializable, product);
        }
        // setup() runs the lifecycle up to resume, so the screen is live and has started its
        // server calls when this returns.
        controller = Robolectric.buildActivity(BeginPayActivity.class, intent).setup();
        return controller.get();
    }

    private BeginPayActivity openForNewUser() {
        // Registers a fresh mobile with the test server so each test pays as its own user.
        return open(server.addUser(newMobile()));
    }

    /** Picks the pay method in the list, as a player taps it, once the server has listed it. */
    private static void pick(BeginPayActivity screen, String payType) throws Exception {
        ListView list = screen.findViewById(R.id.paytype_list);
        // The list fills only after the server answers, so rows are awaited before the scan.
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((PayInfo) list.getItemAtPosition(i)).getPay_type().equals(payType)) {
                // Clicks every row whose pay_type matches, not just the first; getChildAt indexes
                // visible children, so this relies on the list being scrolled to the top.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    private static void assertPaid(BeginPayActivity screen, List<Intent> paid, String orderid) throws Exception {
        // Exactly one PAY_SUCCESS broadcast is expected, carrying the order id and the sample
        // product's amount, role and product id.
        waitFor(() -> paid.size() == 1);
        assertEquals(orderid, paid.get(0).getStringExtra("orderid"));
        assertEquals("6", paid.get(0).getStringExtra("amount"));
        assertEquals("role7", paid.get(0).getStringExtra("roleid"));
        assertEquals("diamond60", paid.get(0).getStringExtra("productid"));
        assertNotNull(paid.get(0).getStringExtra("chargetime"));
        assertEquals(text(R.string.pay_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * The header shows the product name, the amount followed by the rmb string, and the SDK logo
     * drawable.
     */
    @Test
    public void showsTheProductAndTheSdkLogo() {
        BeginPayActivity screen = open("u1");
        assertEquals("60钻石", ((TextView) screen.findViewById(R.id.tv_show_buy_info)).getText().toString());
        assertEquals("6" + text(R.string.rmb), ((TextView) screen.findViewById(R.id.tv_show_buy_money)).getText().toString());
        assertEquals(R.drawable.sdk_logo, shadowOf(((ImageView) screen.findViewById(R.id.sdk_logo)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Both the back image and the system back key close the screen and clear TfyUtil.pay. With no
     * product extra any pick toasts missing_data; with an empty userid a pick opens the login
     * popup instead of paying.
     */
    @Test
    public void backClosesItAndNoProductOrUserStopsThePay() throws Exception {
        TfyUtil.pay = true;
        BeginPayActivity screen = open("u1");
        screen.findViewById(R.id.back_image).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(TfyUtil.pay);
        TfyUtil.pay = true;
        screen = open("u1");
        // Back is sent as a down and up pair, as a real key press delivers it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertFalse(TfyUtil.pay);

        screen = open(null);
        pick(screen, "zfb");
        assertEquals(text(R.string.missing_data), ShadowToast.getTextOfLatestToast());
        // Reset so the second check can't pass on the first pick's toast.
        ShadowToast.reset();
        pick(screen, "wxPayH5");
        assertEquals(text(R.string.missing_data), ShadowToast.getTextOfLatestToast());

        screen = open("");
        pick(screen, "zfb");
        assertEquals(YiJitanchung.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The server's notice fills the action text and scrolls as a marquee; when the server sends no
     * notice, that view is hidden.
     */
    @Test
    public void noticeScrollsOrHides() throws Exception {
        TextView notice = openForNewUser().findViewById(R.id.action_text);
        waitFor(() -> notice.getText().length() > 0);
        assertEquals(SdkServer.NOTICE, notice.getText().toString());
        assertEquals(TextUtils.TruncateAt.MARQUEE, notice.getEllipsize());
        // Cleared on the test server so the next screen gets no notice.
        server.notice = null;
        TextView hidden = openForNewUser().findViewById(R.id.action_text);
        waitFor(() -> hidden.getVisibility() == View.GONE);
    }

    /**
     * Expects eight rows from the server; the first row's name equals the first pay_across entry's
     * name_cn, and its icon is fetched from the server.
     */
    @Test
    public void listsTheServersPayMethodsWithNameAndIcon() throws Exception {
        ListView list = openForNewUser().findViewById(R.id.paytype_list);
        waitFor(() -> list.getChildCount() == 8);
        JSONObject first = server.last("pay_check_new.php").getJSONArray("pay_across").getJSONObject(0);
        assertEquals(first.getString("name_cn"), ((TextView) list.getChildAt(0).findViewById(R.id.pay_name)).getText().toString());
        waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.pay_icon)).getDrawable() != null);
        assertTrue(server.calls("icon/zfb.png") > 0);
    }

    /**
     * Alipay: the first pick runs before resultStatus is set and ends in a 支付失败 toast, and the
     * payInfo from pay.php is what reached PayTask. With resultStatus 9000 the screen asks
     * notify.php, and once the server marks the order paid the success broadcast follows.
     */
    @Test
    public void alipayHandsOnPayInfoThenAPaidOrderIsReported() throws Exception {
        BeginPayActivity screen = openForNewUser();
        List<Intent> paid = receive(Constants.PAY_SUCCESS);
        pick(screen, "zfb");
        waitForToast("支付失败");
        assertEquals(server.last("pay.php").getString("payInfo"), PayTask.lastOrderInfo);

        PayTask.resultStatus = "9000";
        // Counted before the pick so the wait below sees a new notify call, not an old one.
        int asked = server.calls("notify.php");
        pick(screen, "zfb");
        waitFor(() -> server.calls("notify.php") > asked);
        String orderid = server.last("pay.php").getString("orderid");
        server.pay(orderid, true);
        assertPaid(screen, paid, orderid);
    }

    /**
     * WeChat: without a supported app version the pick toasts set_wxapp_first and sends no pay
     * request. Once supportApi is set, the prepayId, partnerId, package and sign from pay.php
     * reach the PayReq unchanged; an unpaid order followed by WX_PAY_SUCCESS ends in PAY_ERROR and
     * the pay_fail toast.
     */
    @Test
    public void wechatNeedsTheAppThenSendsThePayReqAndAFailedOrderIsReported() throws Exception {
        BeginPayActivity screen = openForNewUser();
        List<Intent> errors = receive(Constants.PAY_ERROR);
        int sent = server.calls("pay.php");
        pick(screen, "wx");
        assertEquals(text(R.string.set_wxapp_first), ShadowToast.getTextOfLatestToast());
        // An unchanged pay.php count shows the app check runs before the server is asked.
        assertEquals(sent, server.calls("pay.php"));

        WXAPIFactory.supportApi = 0x22000001;
        pick(screen, "wx");
        waitForToast(text(R.string.wx_zhifu));
        JSONObject answer = server.last("pay.php");
        PayReq req = WXAPIFactory.lastReq;
        assertEquals(answer.getString("prepayId"), req.prepayId);
        assertEquals(answer.getString("partnerId"), req.partnerId);
        assertEquals(answer.getString("package"), req.packageValue);
        assertEquals(answer.getString("sign"), req.sign);

        server.pay(answer.getString("orderid"), false);
        // The broadcast only says WeChat has returned; the order state still comes from the
        // server, which here reports unpaid.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constants.WX_PAY_SUCCESS));
        waitFor(() -> errors.size() == 1);
        assertEquals(text(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * QQ: without the app the pick toasts an install hint. Once installed, the orderid, tokenId
     * and timeStamp from pay.php fill the PayApi; after QQ_PAY_SUCCESS for a never-paid order,
     * notify.php is asked exactly five more times before PAY_ERROR and the pay_info toast.
     */
    @Test
    public void qqNeedsTheAppThenRunsThePayApiAndAnUnpaidOrderIsAskedFiveTimes() throws Exception {
        BeginPayActivity screen = openForNewUser();
        List<Intent> errors = receive(Constants.PAY_ERROR);
        pick(screen, "qq");
        assertEquals("请先安装QQ客户端", ShadowToast.getTextOfLatestToast());

        OpenApiFactory.installed = true;
        pick(screen, "qq");
        waitForToast("QQ钱包支付");
        JSONObject answer = server.last("pay.php");
        PayApi api = OpenApiFactory.lastApi;
        assertEquals(answer.getString("orderid"), api.serialNumber);
        assertEquals(answer.getString("tokenId"), api.tokenId);
        assertEquals(answer.getLong("timeStamp"), api.timeStamp);

        int asked = server.calls("notify.php");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constants.QQ_PAY_SUCCESS));
        waitFor(() -> errors.size() == 1);
        // Exactly five queries: the screen stops asking about an unpaid order after that many.
        assertEquals(asked + 5, server.calls("notify.php"));
        assertEquals(text(R.string.pay_info), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Picks a web pay method: its page shows the server's URL, and the order is verified back on the pay screen. */
    private void payOnTheWeb(String payType, String path, String urlKey, Class<? extends Activity> page) throws Exception {
        BeginPayActivity screen = openForNewUser();
        List<Intent> paid = receive(Constants.PAY_SUCCESS);
        pick(screen, payType);
        // The web page opens only after the server answers, so the test waits for the started
        // intent.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Pausing plays the player leaving for the web page; the order is marked paid while the
        // screen is away, and resuming leads to the check.
        controller.pause();
        JSONObject answer = server.last(path);
        // The URL shown for the given page class must be the one the server sent under urlKey.
        assertEquals(answer.getString(urlKey), pageShown(page, shadowOf(screen).getNextStartedActivity()));
        server.pay(answer.getString("orderid"), true);
        controller.resume();
        assertPaid(screen, paid, answer.getString("orderid"));
    }

    /**
     * WeChat H5 also needs a supported app version; its URL comes from wxPayH5.php under mweb_url.
     */
    @Test
    public void wechatH5ShowsItsPageAndIsVerifiedOnReturn() throws Exception {
        WXAPIFactory.supportApi = 0x22000001;
        payOnTheWeb("wxPayH5", "wxPayH5.php", "mweb_url", Wx_Pay_Web_Activity.class);
    }

    /**
     * The pay-alipay web method opens the redirectUrl from pay.php in Lati_Pay_Activity.
     */
    @Test
    public void webPayShowsItsPageAndIsVerifiedOnReturn() throws Exception {
        payOnTheWeb("pay-alipay", "pay.php", "redirectUrl", Lati_Pay_Activity.class);
    }
}
