// Stand-in for the SDK's server, which can't be had here: a small HTTP server on 127.0.0.1 at a free port,
// started by the tests, that AppConfigUse.sCommonUrl is pointed at. It answers each endpoint the screens
// call from what it was sent, as JSON in UTF-8, after checking the sign. It remembers codes, accounts and
// orders; an order stays unpaid unless a test's own call pays it.
package com.soldeza.sdk.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    private static final String[][] PAY_METHODS = {{"zfb", "支付宝", "0"}, {"wx", "微信支付", "0"}, {"qq", "QQ钱包", "0"},
            {"wxPayH5", "微信H5支付", "1"}, {"pay-wechat", "微信扫码", "1"}, {"pay-alipay", "支付宝网页", "1"},
            {"mmr", "MMR", "1"}, {"poli", "POLi", "1"}};
    public final String url;
    public static final String NOTICE = "首充双倍，限时开启";
    public String notice = NOTICE;
    public String isCertify = "0";
    public String isKidBanned = "0";
    private final String signKey;
    private final HttpServer http;
    private final Random random = new Random();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> answers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();     // mobile -> userid
    private final Map<String, JSONObject> orders = new HashMap<>(); // orderid -> order row, with userid and state

    public SdkServer(String signKey) throws IOException {
        this.signKey = signKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The code the player reads in the SMS. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** An account registered without the screens, for the pay tests. */
    public synchronized String addUser(String mobile) {
        users.put(mobile, "u" + (100000 + users.size()));
        return users.get(mobile);
    }

    public synchronized void pay(String orderid, boolean paid) throws JSONException {
        orders.get(orderid).put("state", paid ? "paid" : "failed");
    }

    public int calls(String path) {
        return Collections.frequency(calls, path);
    }

    public synchronized JSONObject last(String path) {
        return answers.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        calls.add(path);
        byte[] body;
        String type = "image/png";
        if (path.startsWith("icon/")) {
            body = icon(path);
        } else {
            Map<String, String> params = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            try {
                body = answer(path, params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            type = "application/json; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        JSONObject answer = answerSigned(path, p);
        answers.put(path, answer);
        return answer;
    }

    private JSONObject answerSigned(String path, Map<String, String> p) throws JSONException {
        String sign = p.remove("sign");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        if (!md5(signed + signKey).equals(sign)) {
            return fail("签名错误");
        }
        String mobile = p.getOrDefault("mobile", "");
        String userid = p.getOrDefault("userid", "");
        switch (path) {
            case "check_yzm.php":
                if (!mobile.matches("1\\d{10}")) {
                    return fail("手机号格式不正确");
                }
                codes.put(mobile, String.format("%06d", random.nextInt(1000000)));
                return ok();
            case "register2.php":
                if (codes.get(mobile) == null || !codes.get(mobile).equals(p.get("yzm"))) {
                    return fail("验证码错误");
                }
                if (users.containsKey(mobile)) {
                    return fail("该手机号已注册");
                }
                codes.remove(mobile);
                return ok().put("msg", "注册成功").put("userid", addUser(mobile)).put("token", token())
                        .put("loginid", "L" + random.nextInt(1000000)).put("is_bind_mobile", "1")
                        .put("is_certify", isCertify).put("is_kid_banned", isKidBanned);
            case "get_pay_notice.php":
                return notice == null ? fail("暂无公告") : ok().put("intro", notice);
            case "pay_check_new.php":
                JSONArray rows = new JSONArray();
                for (String[] m : PAY_METHODS) {
                    rows.put(new JSONObject().put("name_en", m[0]).put("name_cn", m[1])
                            .put("image", url + "icon/" + m[0] + ".png").put("is_wap", m[2]));
                }
                return ok().put("pay_across", rows);
            case "pay.php":
            case "wxPayH5.php":
                if (!users.containsValue(userid)) {
                    return fail("用户不存在");
                }
                if (!p.getOrDefault("amount", "").matches("\\d+(\\.\\d+)?") || Double.parseDouble(p.get("amount")) <= 0) {
                    return fail("金额错误");
                }
                String orderid = "T" + System.currentTimeMillis() + orders.size();
                orders.put(orderid, new JSONObject().put("orderid", orderid).put("amount", p.get("amount"))
                        .put("roleid", p.get("roleid")).put("productid", p.get("productid"))
                        .put("chargetime", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("userid", userid).put("state", "wait"));
                return order(path.equals("pay.php") ? p.get("payType") : "wxPayH5", orderid, p);
            case "notify.php":
                JSONObject order = orders.get(p.get("orderid"));
                if (order == null || !order.getString("userid").equals(userid) || order.getString("state").equals("failed")) {
                    return fail("订单支付失败");
                }
                if (order.getString("state").equals("wait")) {
                    return new JSONObject().put("status", "wait");
                }
                JSONObject row = new JSONObject(order.toString());
                row.remove("userid");
                row.remove("state");
                return ok().put("order", new JSONArray().put(row));
            default:
                return fail("未知接口");
        }
    }

    private JSONObject order(String payType, String orderid, Map<String, String> p) throws JSONException {
        JSONObject a = ok().put("orderid", orderid);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        switch (payType) {
            case "zfb":
                return a.put("amount", p.get("amount")).put("payInfo", "out_trade_no=" + orderid + "&total_amount="
                        + p.get("amount") + "&sign=" + md5(orderid + signKey));
            case "wx":
                return a.put("appid", "wx" + p.get("appid")).put("partnerId", "1900000109").put("package", "Sign=WXPay")
                        .put("nonceStr", token()).put("timeStamp", now).put("prepayId", "wx" + orderid)
                        .put("sign", md5(orderid + now + signKey));
            case "qq":
                return a.put("appId", p.get("appid")).put("tokenId", "qq" + orderid).put("pubAcc", "")
                        .put("nonce", token()).put("timeStamp", Long.parseLong(now)).put("bargainorId", "1000026901")
                        .put("sig", md5(orderid + now + signKey));
            case "wxPayH5":
                return a.put("payType", payType).put("login_date", now).put("userid", p.get("userid"))
                        .put("token", token()).put("mweb_url", url + "h5pay?orderid=" + orderid);
            case "pay-wechat":
            case "pay-alipay":
            case "mmr":
            case "poli":
                return a.put("redirectUrl", url + "webpay/" + payType + "?orderid=" + orderid);
            default:
                return fail("不支持的支付方式");
        }
    }

    /** A pay method's icon: a square in a colour of its own. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage square = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[16 * 16];
        Arrays.fill(pixels, path.hashCode() & 0xffffff);
        square.setRGB(0, 0, 16, 16, pixels, 0, 16);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(square, "png", png);
        return png.toByteArray();
    }

    private String token() {
        return md5(String.valueOf(random.nextLong()));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("status", "fail").put("msg", msg);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
