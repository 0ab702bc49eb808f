/*
 * Robolectric tests of TfyUtil: the sign string and its MD5, and how saved accounts are
 * deduplicated and ordered in shared preferences.
 */
package com.soldeza.sdk.game;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.util.EncryptUtil;
import com.soldeza.sdk.game.util.TfyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void signIsTheMd5OfTheSortedParamsThenTheKey() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "13800000000");
        params.put("agent", "default");
        params.put("deviceType", "android");
        // Keys come out sorted and joined with &, with the key appended and no separator.
        assertEquals("agent=default&deviceType=android&mobile=13800000000KEY", TfyUtil.formatUrlMap(params, "KEY"));
        // The standard MD5 test vector for "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.encodeByMD5("abc"));
    }

    @Test
    public void savedAccountsKeepOneEntryPerNameNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TfyUtil.getInstance(app);
        TfyUtil.saveSPMember("13800000001", "old", "null");
        TfyUtil.saveSPMember("13800000002", "pw", "null");
        // Saving a name again replaces its entry and moves it to the front.
        TfyUtil.saveSPMember("13800000001", "new", "null");
        // Reads the raw JSON array the saves wrote under "tfy_members".
        JSONArray members = new JSONArray(app.getSharedPreferences(Constants.getLoginDataKey(), 0).getString("tfy_members", ""));
        assertEquals(2, members.length());
        assertEquals("13800000001", members.getJSONObject(0).getString("name"));
        assertEquals("new", members.getJSONObject(0).getString("pwd"));
    }
}
