/*
 * Drives an in-game purchase screen. It takes a product from the intent extras, loads a notice
 * text and the list of payment channels from the server, and on a tap asks the server to create an
 * order. The returned parameters go to the Alipay, WeChat app, QQ wallet, WeChat H5 or redirect
 * checkout. The channel choice lives in boolean flags (isPayAli, isPayWx, isPayQQ, isLati), which
 * the order request, its response handler and onResume all read, so onItemClick must set them
 * before the order is placed. When a flow returns through the Alipay handler, a broadcast receiver
 * or onResume, beginVerifyInfo polls the notify endpoint for mOrderId. It then broadcasts
 * PAY_SUCCESS or PAY_ERROR inside the app and finishes the screen through a static reference.
 */
package com.soldeza.sdk.game.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.game.GameReportHelper;
import com.reyun.tracking.sdk.Tracking;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.adapter.PayListAdapter;
import com.soldeza.sdk.game.alipaysdk.PayResult;
import com.soldeza.sdk.game.base.BaseActivity;
import com.soldeza.sdk.game.bean.PayInfo;
import com.soldeza.sdk.game.bean.PayProductInfo;
import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.util.EncryptUtil;
import com.soldeza.sdk.game.util.ListViewForScrollView;
import com.soldeza.sdk.game.util.MarqueeTextView;
import com.soldeza.sdk.game.util.MyLog;
import com.soldeza.sdk.game.util.StringUtil;
import com.soldeza.sdk.game.util.TfyUtil;
import com.soldeza.sdk.game.util.ToastHelper;
import com.soldeza.sdk.game.web.AppConfigUse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back image; taps on the channel list go through
 * onItemClickListener instead.
 */
public class BeginPayActivity extends BaseActivity implements View.OnClickListener {
    public static final String RSA_PUBLIC = "";
    /**
     * Product being bought, read from the intent extras in onCreate; while it is null every order
     * and verification path stops with a missing-data toast.
     */
    private PayProductInfo mPayProductInfo;
    /**
     * Bundle key under which a caller must put the Serializable PayProductInfo in the launching
     * intent's extras.
     */
    public static String sTagBundleKeySerializable = "sTagBundleKeySerializable";
    /**
     * Static handle to the instance that last ran onCreate; the static onfinish, paySuccess and
     * payError close the screen through it, and every request is tagged with it.
     */
    static Activity activity;
    ListViewForScrollView paytype_list;
    PayListAdapter mAdapter;
    /**
     * Order id from the last successful pay.php or wxPayH5.php response; beginVerifyInfo posts it,
     * so polling refers to whichever order was created most recently.
     */
    private String mOrderId;
    private String mNitifyUrl;
    /**
     * Read and cleared by onResume, which then starts verification for the H5 flow; nothing in
     * this class sets it to true.
     */
    public static boolean isWX_h5 = false;
    MarqueeTextView action_text;
    /**
     * Message code that tells mHandler a result map from PayTask.payV2 has arrived.
     */
    private final static int SDK_PAY_FLAG = 1;
    private final static int SDK_CHECK_FLAG = 2;
    /**
     * Channel flags are tested in the fixed order Ali, Wx, QQ, Lati, both when building the order
     * request and when handling its response; the first true flag decides the channel.
     */
    private boolean isPayAli = true;
    private boolean isPayWx = false;
    private boolean isPayQQ = false;
    /**
     * Static, so it keeps its value while Lati_Pay_Activity is in front; onResume treats it as the
     * signal to verify a redirect payment when the user comes back.
     */
    public static boolean isLati = false;
    private TextView mTvBuyInfo;
    TextView tv_show_buy_money;
    WX_Pay_BReceiver broadcastReceiver;
    QQWallet_Pay_BReceiver qqbroadcastReceiver;
    /**
     * Raw channel name of the tapped entry; it is sent as payType for the redirect channels and
     * passed to beginVerifyInfo from onResume.
     */
    private String payType = "";
    /**
     * Pending delay before the next verification poll; each result branch cancels and nulls it
     * first, so at most one poll is waiting.
     */
    CountDownTimer pay_time;
    /**
     * Backing list shared by reference with mAdapter; getPayMethods refills this same instance
     * rather than replacing it, so the adapter keeps seeing it.
     */
    private List<PayInfo> list = new ArrayList<>();
    /**
     * Turns the tapped entry's pay_type into the channel flags and starts an order. An
     * unrecognised type only sets payType and TfyUtil.pay and launches nothing.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            payType = list.get(position).getPay_type();
            // Marks a payment as in progress; the back image, onBackPressed, paySuccess and
            // payError reset it.
            TfyUtil.pay = true;
            if (list.get(position).getPay_type().equals("zfb")) {
                isPayAli = true;
                isPayWx = false;
                isPayQQ = false;
                isLati = false;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("wx")) {
                isPayAli = false;
                isPayWx = true;
                isPayQQ = false;
                isLati = false;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("qq")) {
                // This branch leaves isLati unchanged; because isPayQQ is tested before isLati
                // when the order is built and handled, QQ still wins.
                isPayAli = false;
                isPayWx = false;
                isPayQQ = true;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("wxPayH5")) {
                // isPayWx is set only so wxH5pay runs the WeChat version check; the H5 order goes
                // to its own endpoint and never reaches clickBtnPayFirst.
                isPayAli = false;
                isPayWx = true;
                wxH5pay();
            } else if (list.get(position).getPay_type().equals("pay-wechat")) {
                // pay-wechat, pay-alipay, mmr and poli all take the redirect path: isLati routes
                // the response to Lati_Pay_Activity and the raw payType goes to the server, e.g.
                // tapping poli posts payType=poli.
                isPayAli = false;
                isPayWx = false;
                isLati = true;
                isPayQQ = false;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("pay-alipay")) {
                isPayAli = false;
                isPayWx = false;
                isLati = true;
                isPayQQ = false;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("mmr")) {
                isPayAli = false;
                isPayWx = false;
                isLati = true;
                isPayQQ = false;
                clickBtnPayFirst();
            } else if (list.get(position).getPay_type().equals("poli")) {
                isPayAli = false;
                isPayWx = false;
                isLati = true;
                isPayQQ = false;
                clickBtnPayFirst();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the launching intent carries extras they replace any saved state, so the product is
        // read from the intent even after the activity is recreated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_pay);
        if (getIntent().getExtras() != null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            mPayProductInfo = (PayProductInfo) savedInstanceState.getSerializable(sTagBundleKeySerializable);
        }
        // Assigned before any request is built, because every request is tagged with this
        // reference and onfinish closes it.
        activity = this;
        TfyUtil.setSdk_Logo(this);
        // Both receivers are registered here and unregistered in onDestroy; each one turns its
        // success broadcast into a verification call.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.WX_PAY_SUCCESS);
        broadcastReceiver = new WX_Pay_BReceiver();
        registerReceiver(broadcastReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Constants.QQ_PAY_SUCCESS);
        qqbroadcastReceiver = new QQWallet_Pay_BReceiver();
        registerReceiver(qqbroadcastReceiver, intentFilter2);
        // initView must run before the two requests, since their callbacks write to action_text
        // and notify mAdapter.
        initView();
        getAction();
        getPayMethods();
    }

    /**
     * Binds the views, attaches the shared list to the adapter and shows the product name and the
     * amount followed by the currency string resource.
     */
    private void initView() {
        findViewById(R.id.back_image).setOnClickListener(this);
        action_text = findViewById(R.id.action_text);
        tv_show_buy_money = findViewById(R.id.tv_show_buy_money);
        mTvBuyInfo = findViewById(R.id.tv_show_buy_info);
        paytype_list = findViewById(R.id.paytype_list);
        mAdapter = new PayListAdapter(this, list);
        paytype_list.setAdapter(mAdapter);
        if (mPayProductInfo != null) {
            mTvBuyInfo.setText(mPayProductInfo.productname);
            tv_show_buy_money.setText(mPayProductInfo.amount + getResources().getString(R.string.rmb));
        }
        paytype_list.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Loads the notice shown in the marquee. A status of success sets the intro text, fail hides
     * the view, and any other status leaves the layout default; JSON errors are only printed.
     */
    private void getAction() {
        String pay_action = AppConfigUse.sCommonUrl + "get_pay_notice.php";
        StringRequest pay_action_info = new StringRequest(Request.Method.POST, pay_action, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MyLog.e("------pay_action------->", response);
                try {
                    JSONObject pay_act = new JSONObject(response);
                    String status = pay_act.getString("status");
                    if (status.equals("success")) {
                        action_text.setText(pay_act.getString("intro"));
                    }
                    if (status.equals("fail")) {
                        action_text.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
            }
        }) {
            // The sign is the MD5 of TfyUtil.formatUrlMap over the map and Constants.SignKey, so
            // it must be added last: any entry put after it would not be part of the signed input.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("agent", Constants.TFYAPPSDKAgent);
                mapParams.put("gameid", Constants.TFYAPPSDKGameID);
                mapParams.put("deviceType", "android");
                mapParams.put("appid", Constants.TFYAPPSDKAppID);
                mapParams.put("tfyuuid", Constants.TFYuuid);
                mapParams.put("logintime", TfyUtil.logintime());
                mapParams.put("sign", EncryptUtil.encodeByMD5(TfyUtil.formatUrlMap(mapParams, Constants.SignKey)));
                return mapParams;
            }
        };
        // Tagging with the activity lets a RequestQueue.cancelAll(tag) target this screen's
        // requests as a group.
        pay_action_info.setTag(activity);
        TfyUtil.getHttp().add(pay_action_info);
    }

    /**
     * Fetches the channels to list; the progress dialog shown here is dismissed in both the
     * success and error listeners.
     */
    protected void getPayMethods() {
        mDlg.show();
        String url = AppConfigUse.sCommonUrl + "pay_check_new.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyLog.e("------zhifutype------->", response);
                        mDlg.dismiss();
                        // Cleared before parsing so a repeated call replaces entries instead of
                        // appending; the adapter is notified only on a success status.
                        list.clear();
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String status = jsonObj.getString("status");
                            if (status.equals("success")) {
                                // getString turns a JSON array value into its text, so pay_across
                                // is accepted either as a nested array or as a string holding
                                // JSON.
                                JSONArray array = new JSONArray(jsonObj.getString("pay_across"));
                                for (int i = 0; i < array.length(); i++) {
                                    PayInfo pay = new PayInfo();
                                    // opt returns the element untyped; a non-object element makes
                                    // the cast throw, and the catch below swallows it after the
                                    // earlier entries are already in the list.
                                    JSONObject job = (JSONObject) array.opt(i);
                                    pay.setPay_type(job.getString("name_en"));
                                    pay.setPay_image(job.getString("image"));
                                    pay.setPay_name(job.getString("name_cn"));
                                    pay.setIs_wap(job.getString("is_wap"));
                                    list.add(pay);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            if (status.equals("fail")) {
                                ToastHelper.toast(getApplication(), getString(R.string.get_info_fail));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
                mDlg.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("agent", Constants.TFYAPPSDKAgent);
                mapParams.put("gameid", Constants.TFYAPPSDKGameID);
                mapParams.put("deviceType", "android");
                mapParams.put("appid", Constants.TFYAPPSDKAppID);
                mapParams.put("tfyuuid", Constants.TFYuuid);
                mapParams.put("logintime", TfyUtil.logintime());
                mapParams.put("sign", EncryptUtil.encodeByMD5(TfyUtil.formatUrlMap(mapParams, Constants.SignKey)));
                return mapParams;
            }
        };
        request.setTag(activity);
        TfyUtil.getHttp().add(request);
    }

    @Override
    public void onClick(View view) {
        // Only the back image is handled; the in-progress flag is cleared before the screen
        // closes.
        switch (view.getId()) {
            case R.id.back_image:
                TfyUtil.pay = false;
                this.finish();
                break;
        }
    }

    /**
     * Built on the main thread while the activity is constructed, so handleMessage runs on the UI
     * thread and can show dialogs and toasts for results posted from the Alipay worker thread.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by PayTask.payV2 in beginAliPay, cast without a
                    // check.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。

                        mDlg.show();
                        // A 9000 status only starts server-side polling; the screen closes later
                        // through paySuccess or payError once polling ends.
                        beginVerifyInfo("alipay");
                        //支付宝支付成功
                        String af_Amount = mPayProductInfo.amount;
                        String af_Order_Id = Constants.sOrderId;
                        // The amount must be numeric for Float.parseFloat and integral for
                        // Integer.parseInt below: "6" gives 6.0f and 6, while "6.5" makes
                        // Integer.parseInt throw NumberFormatException.
                        Float payAmount = Float.parseFloat(af_Amount);
                        String currency = "CNY";
                        // The same order id and amount are reported to three SDKs (Reyun Tracking,
                        // GameReportHelper and AppsFlyer), all in CNY.
                        Tracking.setPayment(Constants.sOrderId, "alipay", currency, payAmount);
                        GameReportHelper.onEventPurchase(mPayProductInfo.type, mPayProductInfo.productname, mPayProductInfo.productid, 1, "alipay", "¥", true, Integer.parseInt(mPayProductInfo.amount));
                        Map<String, Object> eventValues = new HashMap<String, Object>();
                        eventValues.put("af_revenue", af_Amount);
                        eventValues.put("af_order_id", af_Order_Id);
                        eventValues.put("af_currency", currency);
                        AppsFlyerLib.getInstance().logEvent(BeginPayActivity.this, "af_purchase", eventValues);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        Toast.makeText(BeginPayActivity.this, "支付失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case SDK_CHECK_FLAG: {
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread, and the result
     * map is handed back to the UI thread through mHandler.
     */
    public void beginAliPay(final String payinfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BeginPayActivity.this);
                Map<String, String> result = alipay.payV2(payinfo, true);
                Log.i("msp", result.toString());

                // The message carries the raw result map, and SDK_PAY_FLAG picks the branch in
                // handleMessage.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Counts verification requests for this instance and is never reset, so the retry limit in
     * beginVerifyInfo applies across every payment attempt made on this screen.
     */
    int verifyCount = 0;

    //h5微信支付
    private void wxH5pay() {
        // Same preconditions as clickBtnPayFirst without the QQ checks: no product shows a toast,
        // and a missing user id sends the user to login instead of paying.
        if (mPayProductInfo == null) {
            ToastHelper.toast(getApplication(), getString(R.string.missing_data));
            return;
        }
        if (StringUtil.isEmptyOrNull(mPayProductInfo.userid)) {
            TfyUtil.login(BeginPayActivity.this);
            return;
        }
        if (isPayWx) {
            // isPayWx is always true here, because the only caller sets it first; the result of
            // getWXAppSupportAPI is compared against the fixed threshold.
            boolean isPaySupported = TfyUtil.wxapi.getWXAppSupportAPI() >= 0x22000001;
            if (!isPaySupported) {
                ToastHelper.toast(getApplication(), getString(R.string.set_wxapp_first));
                return;
            }
        }
        mDlg.show();
        // The product fields are captured as finals so the anonymous request's getParams can read
        // them when Volley builds the body.
        final String amount = mPayProductInfo.amount;
        final String productname = mPayProductInfo.productname;
        final String userid = mPayProductInfo.userid;
        final String type = mPayProductInfo.type;
        final String productid = mPayProductInfo.productid;
        final String roleid = mPayProductInfo.roleid;
        final String serverid = mPayProductInfo.serverid;
        final String attach = mPayProductInfo.attach;
        // In "%1s%2s" the digits are minimum widths, not argument positions; arguments are used in
        // order, so the result joins the base URL and the script name.
        String url = String.format("%1s%2s", AppConfigUse.sCommonUrl, "wxPayH5.php");
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyLog.e("------wx-h5------->", response);
                        mDlg.dismiss();
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String status = jsonObj
                                    .getString("status");
                            if ("success".equals(status)) {
                                mOrderId = jsonObj
                                        .getString("orderid");
                                // Besides mOrderId, the order data goes into Constants statics;
                                // the WeChat branch of clickBtnPayFirst reads Constants.afAmount
                                // back for analytics.
                                Constants.sUserId = mPayProductInfo.userid;
                                Constants.sKey = mPayProductInfo.key;
                                Constants.sOrderId = mOrderId;
                                Constants.afAmount = amount;
                                try {
                                    mNitifyUrl = jsonObj.optString("nitify_url");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // payType, login_date and token are read only to require them. If
                                // any is missing this throws, the web page never opens, and the
                                // error is only printed.
                                try {
                                    jsonObj.getString("payType");
                                    String orderid = jsonObj.getString("orderid");
                                    jsonObj.getString("login_date");
                                    String userid = jsonObj.getString("userid");
                                    jsonObj.getString("token");
                                    String mweb_url = jsonObj.getString("mweb_url");
                                    Intent intent = new Intent();
                                    // The H5 page opens in Wx_Pay_Web_Activity; when the user
                                    // returns, this screen verifies only if isWX_h5 is true at
                                    // that moment.
                                    intent.setClass(activity, Wx_Pay_Web_Activity.class);
                                    intent.putExtra("wx_pay_url", mweb_url);
                                    intent.putExtra("userid", userid);
                                    intent.putExtra("orderid", orderid);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On any non-success status the server's msg is shown; if msg is
                                // missing, this throws into the outer catch and nothing is shown.
                                String msg = jsonObj.getString("msg");
                                ToastHelper.toast(BeginPayActivity.this, "" + msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
                mDlg.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("anid", Constants.XF_androidID);
                mapParams.put("imei", Constants.XF_imeiID);
                mapParams.put("oaid", Constants.XF_oaidID);
                mapParams.put("gameid", Constants.TFYAPPSDKGameID);
                mapParams.put("amount", amount);
                mapParams.put("appid", Constants.TFYAPPSDKAppID);
                mapParams.put("agent", Constants.TFYAPPSDKAgent);
                mapParams.put("userid", userid);
                mapParams.put("type", type);
                mapParams.put("productname", productname);
                mapParams.put("roleid", roleid);
                mapParams.put("serverid", serverid);
                mapParams.put("attach", attach);
                mapParams.put("productid", productid);
                mapParams.put("deviceType", "android");
                // A fixed payType tells the server this is the H5 flow, unlike pay.php, where
                // payType follows the channel flags.
                mapParams.put("payType", "wxPayH5");
                mapParams.put("tfyuuid", Constants.TFYuuid);
                mapParams.put("logintime", TfyUtil.logintime());
                // The parameters are logged before the sign is added.
                MyLog.e("---pay_info---", mapParams.toString());
                mapParams.put("sign", EncryptUtil.encodeByMD5(TfyUtil.formatUrlMap(mapParams, Constants.SignKey)));
                return mapParams;
            }
        };
        request.setTag(activity);
        TfyUtil.getHttp().add(request);
    }

    /**
     * Validates, creates an order on pay.php, then dispatches on the channel flags. The checks run
     * in order: product present, user logged in, WeChat version if isPayWx, QQ installed and
     * supporting pay if isPayQQ. The first failure returns before the dialog is shown.
     */
    private void clickBtnPayFirst() {
        if (mPayProductInfo == null) {
            ToastHelper.toast(getApplication(), getString(R.string.missing_data));
            return;
        }
        if (StringUtil.isEmptyOrNull(mPayProductInfo.userid)) {
            TfyUtil.login(BeginPayActivity.this);
            return;
        }
        if (isPayWx) {
            boolean isPaySupported = TfyUtil.wxapi.getWXAppSupportAPI() >= 0x22000001;
            if (!isPaySupported) {
                ToastHelper.toast(getApplication(), getString(R.string.set_wxapp_first));
                return;
            }
        }
        if (isPayQQ) {
            boolean isMobileQQInstalled = TfyUtil.openApi.isMobileQQInstalled();
            if (!isMobileQQInstalled) {
                ToastHelper.toast(getApplication(), "请先安装QQ客户端");
                return;
            }

            boolean isMobileQQSupportApi = TfyUtil.openApi.isMobileQQSupportApi("pay");
            if (!isMobileQQSupportApi) {
                ToastHelper.toast(getApplication(), "不支持QQ钱包支付");
                return;
            }
        }
        // Shown only after every check passes, and dismissed in both listeners.
        mDlg.show();
        final String amount = mPayProductInfo.amount;
        final String productname = mPayProductInfo.productname;
        final String userid = mPayProductInfo.userid;
        final String type = mPayProductInfo.type;
        final String productid = mPayProductInfo.productid;
        final String roleid = mPayProductInfo.roleid;
        final String serverid = mPayProductInfo.serverid;
        final String attach = mPayProductInfo.attach;
        String url = String.format("%1s%2s",
                AppConfigUse.sCommonUrl,
                "pay.php");
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MyLog.e("------zhifu------->", response);
                        mDlg.dismiss();
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String status = jsonObj
                                    .getString("status");
                            if ("success".equals(status)) {
                                mOrderId = jsonObj
                                        .getString("orderid");
                                Constants.sUserId = mPayProductInfo.userid;
                                Constants.sKey = mPayProductInfo.key;
                                Constants.sOrderId = mOrderId;
                                Constants.afAmount = amount;
                                try {
                                    mNitifyUrl = jsonObj.optString("nitify_url");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Exactly one branch runs, tested in the order Ali, Wx, QQ, Lati;
                                // with no flag set the order is created but nothing is launched.
                                if (isPayAli) {
                                    // amount is read only to require it, while payInfo is the
                                    // order string handed to PayTask.
                                    jsonObj
                                            .getString("amount");
                                    String payInfo = jsonObj
                                            .getString("payInfo");
                                    beginAliPay(payInfo);
                                } else if (isPayWx) {
                                    try {

                                        // All seven fields are required; if any is missing, the
                                        // catch below skips both the WeChat launch and the
                                        // analytics.
                                        String appid = jsonObj.getString("appid");
                                        String partnerId = jsonObj.getString("partnerId");
                                        String packageValue = jsonObj.getString("package");
                                        String noncestr = jsonObj.getString("nonceStr");
                                        String mTimeStamp = jsonObj.getString("timeStamp");
                                        String mPrepayId = jsonObj.getString("prepayId");
                                        String sign = jsonObj.getString("sign");
                                        PayReq mRequest = new PayReq();
                                        mRequest.appId = appid;
                                        mRequest.partnerId = partnerId;
                                        mRequest.prepayId = mPrepayId;
                                        mRequest.packageValue = packageValue;
                                        mRequest.nonceStr = noncestr;
                                        mRequest.timeStamp = mTimeStamp;
                                        mRequest.sign = sign;
                                        // Verification for this channel starts in WX_Pay_BReceiver
                                        // when a Constants.WX_PAY_SUCCESS broadcast arrives, not
                                        // here.
                                        TfyUtil.wxapi.sendReq(mRequest);
                                        ToastHelper.toast(getApplication(), getString(R.string.wx_zhifu));
                                        MyLog.e("微信支付成功_01", amount);
                                        // Unlike the Alipay path, purchase analytics fire right
                                        // after the request is sent, before any payment result,
                                        // using the amount saved in Constants.afAmount.
                                        String af_Amount = Constants.afAmount;
                                        String af_Order_Id = Constants.sOrderId;
                                        Float payAmount = Float.parseFloat(af_Amount);
                                        String currency = "CNY";
                                        Tracking.setPayment(Constants.sOrderId, "weixinpay", currency, payAmount);
                                        GameReportHelper.onEventPurchase(mPayProductInfo.type, mPayProductInfo.productname, mPayProductInfo.productid, 1, "weixinpay", "¥", true, Integer.parseInt(mPayProductInfo.amount));
                                        Map<String, Object> eventValues = new HashMap<String, Object>();
                                        eventValues.put("af_revenue", af_Amount);
                                        eventValues.put("af_order_id", af_Order_Id);
                                        eventValues.put("af_currency", currency);
                                        AppsFlyerLib.getInstance().logEvent(BeginPayActivity.this, "af_purchase", eventValues);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (isPayQQ) {
                                    try {
                                        String appid = jsonObj.getString("appId");
                                        String orderno = jsonObj.getString("orderid");
                                        String tokenid = jsonObj.getString("tokenId");
                                        String pubacc = jsonObj.getString("pubAcc");
                                        String nonce = jsonObj.getString("nonce");
                                        // Read as a long because PayApi.timeStamp is one; getLong
                                        // also accepts a numeric string.
                                        Long timestamp = jsonObj.getLong("timeStamp");//转换成LONG
                                        String bargainorId = jsonObj.getString("bargainorId");
                                        String sig = jsonObj.getString("sig");
                                        PayApi api = new PayApi();
                                        api.appId = appid;
                                        api.serialNumber = orderno;
                                        api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
                                        api.tokenId = tokenid;
                                        api.pubAcc = pubacc;
                                        api.pubAccHint = "";
                                        api.nonce = nonce;
                                        api.timeStamp = timestamp;
                                        api.bargainorId = bargainorId;
                                        api.sig = sig;
                                        api.sigType = "HMAC-SHA1";
                                        // execApi runs only when checkParams accepts the filled
                                        // fields; otherwise nothing is launched and the user sees
                                        // no message.
                                        if (api.checkParams()) {
                                            MyLog.e("---qqPay---", "sucess");
                                            TfyUtil.openApi.execApi(api);
                                            ToastHelper.toast(getApplication(), "QQ钱包支付");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (isLati) {
                                    try {
                                        // isLati is still true after this launch, so onResume
                                        // starts verification with payType when the user comes
                                        // back from Lati_Pay_Activity.
                                        String redirectUrl = jsonObj.getString("redirectUrl");
                                        Intent intent = new Intent();
                                        intent.setClass(activity, Lati_Pay_Activity.class);
                                        intent.putExtra("redirectUrl", redirectUrl);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                String msg = jsonObj.getString("msg");
                                ToastHelper.toast(BeginPayActivity.this, "" + msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
                mDlg.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("anid", Constants.XF_androidID);
                mapParams.put("imei", Constants.XF_imeiID);
                mapParams.put("oaid", Constants.XF_oaidID);
                mapParams.put("gameid", Constants.TFYAPPSDKGameID);
                mapParams.put("amount", amount);
                mapParams.put("appid", Constants.TFYAPPSDKAppID);
                mapParams.put("agent", Constants.TFYAPPSDKAgent);
                mapParams.put("userid", userid);
                mapParams.put("type", type);
                mapParams.put("productname", productname);
                mapParams.put("roleid", roleid);
                mapParams.put("serverid", serverid);
                mapParams.put("attach", attach);
                mapParams.put("productid", productid);
                mapParams.put("deviceType", "android");
                // payType follows the same flag order as the response handler. For example, after
                // tapping mmr only isLati is true, so payType=mmr; after tapping wx it is wx.
                if (isPayAli) {
                    mapParams.put("payType", "zfb");
                } else if (isPayWx) {
                    mapParams.put("payType", "wx");
                } else if (isPayQQ) {
                    mapParams.put("payType", "qq");
                } else if (isLati) {
                    mapParams.put("payType", payType);
                }
                mapParams.put("tfyuuid", Constants.TFYuuid);
                mapParams.put("logintime", TfyUtil.logintime());
                MyLog.e("---pay_info---", mapParams.toString());
                mapParams.put("sign", EncryptUtil.encodeByMD5(TfyUtil.formatUrlMap(mapParams, Constants.SignKey)));
                return mapParams;
            }
        };
        request.setTag(activity);
        TfyUtil.getHttp().add(request);
    }

    /**
     * Polls notify.php for mOrderId. Success broadcasts one PAY_SUCCESS per returned order; fail,
     * a parse error or a network error broadcasts PAY_ERROR; wait schedules another call after
     * about one second while verifyCount is at most 4.
     */
    private void beginVerifyInfo(final String type) {
        // Incremented before the null check, so even an aborted call uses up an attempt.
        verifyCount++;
        if (mPayProductInfo == null) {
            ToastHelper.toast(getApplication(), getString(R.string.missing_data));
            return;
        }
        String url = String.format("%1s%2s", AppConfigUse.sCommonUrl, "notify.php");
        // type is only handed on to retries and is not part of the request body.
        final String userid = mPayProductInfo.userid;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MyLog.e("------zhifu2------->", response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj
                            .getString("status");
                    if (status.equals("success")) {
                        // A pending poll is cancelled before a final result is handled, so it
                        // cannot fire afterwards.
                        if (pay_time != null) {
                            pay_time.cancel();
                            pay_time = null;
                        }
                        mDlg.dismiss();
                        String orders = jsonObj.getString("order");
                        JSONArray array = new JSONArray(orders);
                        // Each returned order triggers paySuccess, which also finishes the screen;
                        // the toast below uses the application context.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            String orderid = obj.getString("orderid");
                            String amount = obj.getString("amount");
                            String roleid = obj.getString("roleid");
                            String productid = obj.getString("productid");
                            String chargetime = obj.getString("chargetime");
                            MyLog.e("-----", orderid + "---" + amount + "---" + roleid + "---" + productid + "---" + chargetime);
                            paySuccess(BeginPayActivity.this, orderid, amount, roleid, productid, chargetime);
                        }
                        ToastHelper.toast(getApplication(), getString(R.string.pay_ok));
                    } else if (status.equals("fail")) {
                        if (pay_time != null) {
                            pay_time.cancel();
                            pay_time = null;
                        }
                        mDlg.dismiss();
                        ToastHelper.toast(getApplication(), getString(R.string.pay_fail));
                        payError(BeginPayActivity.this);
                    } else if (status.equals("wait")) {
                        // The count includes the current call. In a fresh screen, calls 1 to 4 may
                        // each reschedule, and a fifth wait stops polling, so at most five
                        // requests are made.
                        if (verifyCount <= 4) {
                            if (pay_time != null) {
                                pay_time.cancel();
                                pay_time = null;
                            }
                            // A one-second timer with an empty onTick works as a delay that
                            // re-enters beginVerifyInfo on the main thread.
                            pay_time = new CountDownTimer(1000, 500) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    beginVerifyInfo(type);
                                }
                            };
                            pay_time.start();
                        } else {
                            if (pay_time != null) {
                                pay_time.cancel();
                                pay_time = null;
                            }
                            mDlg.dismiss();
                            ToastHelper.toast(getApplication(), getString(R.string.pay_info));
                            payError(BeginPayActivity.this);
                        }

                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing field ends polling as an error, without a retry.
                    e.printStackTrace();
                    mDlg.dismiss();
                    ToastHelper.toast(getApplication(), getString(R.string.pay_info));
                    payError(BeginPayActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure also ends polling at once, with no retry, and reports an
                // error.
                mDlg.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.pay_info), Toast.LENGTH_SHORT).show();
                payError(BeginPayActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // userid is captured when this call starts, while mOrderId is read when Volley
                // builds the body.
                Map<String, String> mapParams = new HashMap<String, String>();
                mapParams.put("userid", userid);
                mapParams.put("orderid", mOrderId);
                mapParams.put("tfyuuid", Constants.TFYuuid);
                mapParams.put("logintime", TfyUtil.logintime());
                mapParams.put("agent", Constants.TFYAPPSDKAgent);
                mapParams.put("deviceType", "android");
                mapParams.put("sign", EncryptUtil.encodeByMD5(TfyUtil.formatUrlMap(mapParams, Constants.SignKey)));
                return mapParams;
            }
        };
        request.setTag(activity);
        TfyUtil.getHttp().add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in onCreate, which always register both
        // receivers.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(qqbroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Clears the in-progress flag, as the back image does.
        super.onBackPressed();
        TfyUtil.pay = false;
    }

    /**
     * setPackage limits the broadcast to this app's own package. The extras carry the server's
     * order fields; afterwards the flag is cleared and the static activity is finished.
     */
    public static void paySuccess(Context context, String orderid, String amount, String roleid, String productid, String chargetime) {
        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        intent.setAction(Constants.PAY_SUCCESS);
        intent.setPackage(context.getPackageName());
        mBundle.putString("orderid", orderid);
        mBundle.putString("amount", amount);
        mBundle.putString("roleid", roleid);
        mBundle.putString("productid", productid);
        mBundle.putString("chargetime", chargetime);
        intent.putExtras(mBundle);
        context.sendBroadcast(intent);
        TfyUtil.pay = false;
        onfinish();
    }

    /**
     * Same delivery rules as paySuccess, but the broadcast carries no extras.
     */
    public static void payError(Context context) {
        Intent intent = new Intent();
        intent.setAction(Constants.PAY_ERROR);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        TfyUtil.pay = false;
        onfinish();
    }

    /**
     * Finishes whichever instance last ran onCreate, and does nothing if none has.
     */
    public static void onfinish() {
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including from the H5 and redirect pages; each
        // static flag is cleared before verifying, so one setting of a flag starts verification
        // once.
        super.onResume();
        if (isWX_h5) {
            isWX_h5 = false;
            mDlg.show();
            beginVerifyInfo("wx_h5");
        }
        // Clearing isLati here means the next redirect payment needs a new tap on the list to set
        // it again.
        if (isLati) {
            isLati = false;
            mDlg.show();
            beginVerifyInfo(payType);
        }
    }

    /**
     * An inner class so it can use mDlg and beginVerifyInfo; it is registered only for
     * WX_PAY_SUCCESS, and the action check repeats that filter.
     */
    public class WX_Pay_BReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.WX_PAY_SUCCESS.equals(action)) {
                mDlg.show();
                beginVerifyInfo("weixinpay");
                MyLog.e("微信支付成功_002", Constants.afAmount);
            }
        }
    }

    /**
     * Registered only for QQ_PAY_SUCCESS; it shows the dialog and starts verification for the
     * order in mOrderId.
     */
    public class QQWallet_Pay_BReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.QQ_PAY_SUCCESS.equals(action)) {
                mDlg.show();
                beginVerifyInfo("qqwalletpay");
            }
        }
    }
}
