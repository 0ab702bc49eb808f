/*
 * Registers a new account from a phone number, a password and an SMS verification code, sending
 * the code request and the registration to the server as signed Volley POSTs and parsing the
 * replies as JSON. Tapping the get-code button sends the code request and starts a 60-second
 * countdown that disables that button until it ends. The register button checks the agreement box
 * and the three fields before posting. On success the returned user id, token and flags go into
 * static Constants fields, the phone and password are saved to SharedPreferences, and control
 * passes to real-name verification or to TfyUtil.loginSuccess.
 */
package com.soldeza.sdk.game.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bytedance.applog.game.GameReportHelper;
import com.reyun.tracking.sdk.Tracking;
import com.soldeza.sdk.game.R;
import com.soldeza.sdk.game.base.BaseActivity;
import com.soldeza.sdk.game.util.Constants;
import com.soldeza.sdk.game.util.EncryptUtil;
import com.soldeza.sdk.game.util.MyLog;
import com.soldeza.sdk.game.util.StringUtil;
import com.soldeza.sdk.game.util.TfyUtil;
import com.soldeza.sdk.game.util.ToastHelper;
import com.soldeza.sdk.game.web.AppConfigUse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

//注册接口
public class Register1Activity extends BaseActivity implements OnClickListener {
	private EditText text_password,text_phone,text_code;
	private TextView get_code;
	CheckBox check;
	private TextView license,privacy;
	/**
	 * Replaced on every start_time call and kept so onDestroy can cancel the countdown that is
	 * running.
	 */
	private CountDownTimer countDownTimer;
	public static final String sTagKey = "sTagKey";
	public static int sTagRegisterInfo = 0x111;	//注册结果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		TfyUtil.getInstance(Register1Activity.this).setWindow(Register1Activity.this, 0.90, 0.55);
		text_password=findViewById(R.id.text_password);
		text_phone=findViewById(R.id.text_phone);
		text_code=findViewById(R.id.text_code);
		findViewById(R.id.btn_register_port1).setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);
		ImageView img_close = findViewById(R.id.img_close);
		img_close.setOnClickListener(this);
		img_close.setVisibility(View.VISIBLE);
		get_code=findViewById(R.id.get_code);
		// The get-code button and the two agreement links use the separate onClickListener field,
		// while register, back and close use the activity itself; the countdown swaps the get-code
		// listener between null and that field.
		get_code.setOnClickListener(onClickListener);
		check=findViewById(R.id.check);
		license=findViewById(R.id.text_license);
		license.setOnClickListener(onClickListener);
		privacy=findViewById(R.id.text_privacy);
		privacy.setOnClickListener(onClickListener);
	}
	/**
	 * Agreement links store the page address in the static Constants.user_URL rather than in the
	 * intent, then open User_WebView_Activity with request code 100186.
	 */
	OnClickListener onClickListener=new OnClickListener() {			
		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			if(view.getId()==R.id.get_code){
				if(StringUtil.isEmptyOrNull(text_phone.getText().toString())){
					ToastHelper.toast(getApplication(), getString(R.string.please_enter_your_phonenumber));
					return;
				}
				// The countdown starts at once rather than on a successful reply, so even a failed
				// request keeps the button locked until the timer finishes.
				getcode();	
				start_time();
			}else if(view.getId()==R.id.text_license){
				Constants.user_URL= "https://sdk-portal.example/agreement/3";
				intent.setClass(Register1Activity.this, User_WebView_Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        		startActivityForResult(intent, 100186);
			}else  if(view.getId()==R.id.text_privacy){
				Constants.user_URL= "https://sdk-portal.example/agreement/1";
				intent.setClass(Register1Activity.this, User_WebView_Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        		startActivityForResult(intent, 100186);
			}				
		 }
		};	
	@Override
	public void onClick(View view) {
		Intent intent=new Intent();
		if(view.getId()==R.id.img_close){
			finish();	
		}else if(view.getId()==R.id.btn_register_port1) {
			if(!check.isChecked()){
				ToastHelper.toast(getApplicationContext(),getString(R.string.go_to_check));	
				return;
			}
			String userName = text_phone.getText().toString();
			String userPassWord = text_password.getText().toString();
			String code = text_code.getText().toString();
			if(StringUtil.isEmptyOrNull(userName)){
				ToastHelper.toast(getApplication(), getString(R.string.please_enter_your_phonenumber));
				return ;
			}
			if(StringUtil.isEmptyOrNull(userPassWord)){
				ToastHelper.toast(getApplication(), getString(R.string.set_passwd));
				return ;
			}
			if(StringUtil.isEmptyOrNull(code)){
				ToastHelper.toast(getApplicationContext(), getString(R.string.set_code));
				return ;
			}
			clickBtnRegister();

		}else if(view.getId()==R.id.img_back){
			finish();
		}
	}
	private void start_time(){
		// Runs for 60000 ms and ticks every 1000 ms; with 42300 ms left, integer division shows 42
		// followed by the waiting text.
		countDownTimer =new CountDownTimer(60000,1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				get_code.setText(millisUntilFinished/1000+getString(R.string.get_code_later));
				// Clearing the listener on every tick ignores taps while counting down; onFinish
				// puts the listener back and restores the normal background.
				get_code.setOnClickListener(null);
				get_code.setBackgroundResource(R.drawable.button_short_light);
			}

			@Override
			public void onFinish() {
				get_code.setText(getString(R.string.get_code_again));
				get_code.setOnClickListener(onClickListener);
				get_code.setBackgroundResource(R.drawable.button_short);
			}
		};
		countDownTimer.start();
	}

	private void getcode(){	
		// mDlg comes from BaseActivity; both the success and the error listener dismiss it, so
		// every path of the request closes the dialog.
		mDlg.show();
		String url = AppConfigUse.sCommonUrl +  "check_yzm.php";
		StringRequest request = new StringRequest(
				Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						MyLog.e("------code------->", json);
						mDlg.dismiss();
						 try {   
			         		 JSONObject jsonObj  = new  JSONObject(json);   
			         		 String status = jsonObj.getString("status"); 
			         		 // A status other than success or fail shows nothing, and a reply that
			         		 // is not JSON or has no status is only printed by the catch block.
			         		 if(status.equals("success")) {
								 ToastHelper.toast(getApplicationContext(), getString(R.string.look_code));
							 }
				    		 if(status.equals("fail")){
				    			 String msg=jsonObj.getString("msg");
								 ToastHelper.toast(getApplicationContext(),msg+"");
				    		 }
					    } catch  (Exception e) {   
					        e.printStackTrace();
					    }   
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),  getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
						mDlg.dismiss();
					}
				})
				{
			    	@Override
			        protected Map<String, String> getParams() throws AuthFailureError {	
					   Map<String, String> params = new HashMap<>();
					   params.put("mobile", text_phone.getText().toString());
			    	   params.put("tfyuuid", Constants.TFYuuid);	
			    	   params.put("logintime", TfyUtil.logintime());	    	   
			    	   params.put("agent", Constants.TFYAPPSDKAgent);
			    	   params.put("deviceType", "android");	
			    	   String s = TfyUtil.formatUrlMap(params, Constants.SignKey);
			    	   String sign = EncryptUtil.encodeByMD5(s);	
			    	   params.put("sign", sign);
			           return params;
			        }
			    }; 
			    // Here this is the activity, not the listener, so requests from this screen share
			    // one tag in the TfyUtil queue.
			    request.setTag(this);
			    TfyUtil.getHttp().add(request);		
	} 
	private void clickBtnRegister(){
		String url = AppConfigUse.sCommonUrl +  "register2.php";
		mDlg.show();
		StringRequest request = new StringRequest(
				Request.Method.POST,
				url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String json) {
						// the response carries the session token, so only its size is logged
						Log.e("------账号注册register----", "response length " + (json == null ? 0 : json.length()));
						mDlg.dismiss();
						// msg is read before status is tested, so a reply without msg ends in the
						// catch block and shows the connection-failure toast even when status is
						// success.
						String status,msg;
						 try {   
			         		 JSONObject jsonObj  = new  JSONObject(json);   
			         		 status  = jsonObj.getString("status"); 
			         		 msg=jsonObj.getString("msg");
				    		 if(status.equals("success")){
				    			 Intent intent = new Intent();
				    			 // A banned minor opens Anti_TipActivity and returns before any
				    			 // credentials are stored, and this activity stays open.
				    			 if(jsonObj.has("is_kid_banned")) {
									 if(jsonObj.getString("is_kid_banned").equals("1")){
										 intent.setClass(Register1Activity.this, Anti_TipActivity.class);
										 startActivity(intent);
										 return;
									 }
								 }
								 ToastHelper.toast(getApplication(), getString(R.string.register_success));
								 // getString throws on a missing key, and the catch below then
								 // shows a failure toast even though some Constants fields may
								 // already have been set.
								 Constants.TFYuserid = jsonObj.getString("userid");
								 Constants.TFYToken = jsonObj.getString("token");
								 Constants.IS_Bind_mobile = jsonObj.getString("is_bind_mobile");
								 Constants.Loginid = jsonObj.getString("loginid");
								 // optString gives an empty string when the key is absent, unlike
								 // the getString calls above.
								 Constants.is_kid_banned=jsonObj.optString("is_kid_banned");
								 Tracking.setRegisterWithAccountID(Constants.TFYuserid);//热云提交id
								 GameReportHelper.onEventRegister("phone",true);//头条提交注册
								 SharedPreferences settings=getSharedPreferences(Constants.getLoginDataKey(),MODE_PRIVATE);
								 SharedPreferences.Editor editor=settings.edit();
								 editor.putString("tfy_name", text_phone.getText().toString());
								 editor.putString("tfy_pwd",text_password.getText().toString());
								 editor.commit();
								 // The third argument is the literal text null here, which matches
								 // the user_type extra passed to RealName_Activity.
								 TfyUtil.saveSPMember(text_phone.getText().toString(),text_password.getText().toString(),"null");
								 // When is_certify is 1 the user goes to real-name verification
								 // first; otherwise TFYBJ is set to 1 and login completes at once;
								 // both branches then finish this screen.
								 if(jsonObj.getString("is_certify").equals("1")){
									 intent.setClass(Register1Activity.this, RealName_Activity.class);
									 intent.putExtra("userid", jsonObj.getString("userid"));
									 intent.putExtra("user_type", "null");
									 intent.putExtra("is_bind_mobile", jsonObj.getString("is_bind_mobile"));
									 startActivity(intent);
								 }else{
									 Constants.TFYBJ = 1;
									 TfyUtil.loginSuccess(Register1Activity.this, intent, Constants.TFYuserid, Constants.TFYToken, Constants.IS_Bind_mobile, Constants.Loginid, Constants.is_kid_banned);
								 }
								 finish();
								 YiJitanchung.onfinish();
				    		 }
				    		 // Only an exact fail status shows the server's message; other
				    		 // statuses fall through silently.
				    		 if(status.equals("fail")){
								 ToastHelper.toast(getApplication(),msg+"");
				    		 }
					    } catch  (Exception e) {   
					        e.printStackTrace();
					        ToastHelper.toast(getApplication(), getString(R.string.content_fail));
					    }   
					}					
				},
				new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),  getString(R.string.content_fail), Toast.LENGTH_SHORT).show();
						mDlg.dismiss();
					}
				})
				{
			    	@Override
			        protected Map<String, String> getParams() throws AuthFailureError {	
					   Map<String, String> params = new HashMap<>();
					   params.put("username", text_phone.getText().toString());
					   params.put("password", text_password.getText().toString());
					   params.put("mobile", text_phone.getText().toString());
					   params.put("yzm", text_code.getText().toString());
					   params.put("gameid", Constants.TFYAPPSDKGameID);
			    	   params.put("anid", Constants.XF_androidID);
			    	   params.put("imei", Constants.XF_imeiID);
					   params.put("oaid",Constants.XF_oaidID);
			    	   params.put("deviceType", "android");
			    	   params.put("agent", Constants.TFYAPPSDKAgent);
			    	   params.put("tfyuuid", Constants.TFYuuid);
			    	   params.put("logintime", TfyUtil.logintime());
			    	   String s = TfyUtil.formatUrlMap(params, Constants.SignKey);
			    	   String sign = EncryptUtil.encodeByMD5(s);	
			           params.put("sign", sign);
			           return params;
			        }
			    }; 
			    request.setTag(this);
			    TfyUtil.getHttp().add(request);		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is still null if the get-code button was never tapped.
		if(countDownTimer!=null){
			countDownTimer.cancel();
		}
	}
	/**
	 * Static, so the reply read by loginSuccesss must be stored here before that method runs.
	 */
	public static String json;
	/**
	 * Repeats the success path of clickBtnRegister on the static json field, and also puts the
	 * user id in the bundle under Login1Activity.sTagBundleKeyStr. It stores an empty string
	 * rather than null text as the third saveSPMember argument, sets RESULT_OK only on the
	 * non-certify branch, and does not finish the activity.
	 */
	private  void loginSuccesss(){
		JSONTokener jsonTokener=new JSONTokener(json);
		try {
			Intent i=new Intent();
			Bundle bundle = new Bundle();
			// nextValue returns whatever JSON value comes first; if that is not an object the cast
			// throws, and like any missing key it is only printed by the catch block.
			JSONObject jsonObj=(JSONObject)jsonTokener.nextValue();
			String userid=jsonObj.getString("userid");
			Constants.TFYuserid=userid;
			Constants.TFYToken = jsonObj.getString("token");
			Constants.IS_Bind_mobile = jsonObj.getString("is_bind_mobile");
			Constants.Loginid = jsonObj.getString("loginid");
			Constants.is_kid_banned=jsonObj.optString("is_kid_banned");
			SharedPreferences settings=getSharedPreferences(Constants.getLoginDataKey(),MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.putString("tfy_name", text_phone.getText().toString());
			editor.putString("tfy_pwd",text_password.getText().toString());
			editor.commit();
			bundle.putString(Login1Activity.sTagBundleKeyStr,userid);
			TfyUtil.saveSPMember(text_phone.getText().toString(),text_password.getText().toString(),"");
			i.putExtras(bundle);
			if(jsonObj.getString("is_certify").equals("1")){
				i.setClass(Register1Activity.this, RealName_Activity.class);
				i.putExtra("userid",jsonObj.getString("userid"));
				i.putExtra("is_bind_mobile",jsonObj.getString("is_bind_mobile"));
				startActivity(i);
				// In this method YiJitanchung.onfinish is called only on the certify branch, not
				// before loginSuccess.
				YiJitanchung.onfinish();
			}else{
				setResult(RESULT_OK, i);
				  Constants.TFYBJ = 1;
				TfyUtil.loginSuccess(Register1Activity.this, i, Constants.TFYuserid, Constants.TFYToken, Constants.IS_Bind_mobile, Constants.Loginid,Constants.is_kid_banned);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
