/*
 * Hosts a login screen whose button opens MainActivity directly, alongside a token flow built on
 * the authentication SDK's AuthnHelper. In that flow getAccessToken shows a spinner and asks the
 * SDK for a token or an app password, and parseResponseFromGetToken routes the result. A token
 * starts a worker thread that posts it to a validation server through checkToken or
 * checkAppSecret. Results from SDK callbacks and from the worker reach the UI thread as codes
 * through noticeMessage and mHandler, which dismisses the spinner and then shows a toast, opens
 * MainActivity or clears cached SSO data. mAuthnHelper is created in onCreate and must exist
 * before any flow runs.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cmcc.hysso.sdk.auth.AuthnHelper;
import com.cmcc.hysso.sdk.auth.TokenListener;
import com.galdaro.gateway.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler and the SDK callbacks share mProgressDialog, so every UI-thread message first closes
 * whatever spinner is showing.
 */
public class Activity_Auto_Login extends Activity implements View.OnClickListener {

	private Button btn_login;

	/**
	 * 日志标签
	 */
	private String TAG = Activity_Auto_Login.class.getSimpleName();
	/**
	 * 为true时调用getAppPassword获取，false时调用getAccessToken获取
	 * */
	private boolean mIsSipForToken= false;
	
	
	/**
	 * 表示此demo中是以哪个禁走进行验证，1表示是予以token来进行验证，2表在予以secret来进行验证
	 */
	private int tokenForUse = 1;

	/**
	 * 登录成功后的帐号
	 */
	private static String mLoginAccount = null;

	/**
	 * 取号认证SDK核心类的实例,全局单例
	 */
	public static AuthnHelper mAuthnHelper;
	/**
	 * 登录过程中出现的等待框
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * 运行在UI线程中的逻辑
	 */
	private Handler mHandler = new Handler() {

		// Runs on the main thread because the Handler is built along with the activity. msg.what
		// is the result code chosen by noticeMessage, and msg.obj carries its payload, such as an
		// error code, a password or a raw server reply string. Because the spinner is dismissed
		// before the switch, any code, including unknown ones that reach default, ends the waiting
		// state.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			Log.e(TAG, "what = " + msg.what);
			dismisProgressDialog();
			switch (msg.what) {
			case 1: /*取号失败*/
				showToast("登陆失败, 错误码[" + msg.obj + "]");
				break;
			case 2: /*使用服务器端接口验证token*/
				parseResponseFromTokenValidate(msg.obj);
				break;
			case 3: /*返回密码*/
				showToast("返回密码为：" + msg.obj);
				break;
			case 4: /*清空成功*/
				showToast("清理完成");
				break;
			case 5: /*清空失败*/
				showToast("清理失败，错误码[" + msg.obj + "]");
				break;
			case 6: /*结果json为空*/
				showToast("获取应用秘钥失败，结果json为空");
				break;
			case 7: /*获取秘钥失败*/
				showToast("获取应用秘钥失败，错误码[" + msg.obj + "]");
				break;
			case 8: /*获取秘钥成功*/
				showToast("获取应用秘钥成功，秘钥[" + msg.obj + "]");
				break;
			case 9: /*校验secret的返回*/
				parseResponseFromAppSecretValidate(msg.obj);
				break;
			case -1:/*系统异常*/
				showToast("系统异常");
				break;
			default: /*其它错误码*/
				showToast("登陆失败, 错误码[" + msg.what + "]");
				break;
			}
		}
		
		// Reads header.resultcode from the server's JSON reply. A missing field, non-JSON text or
		// a null obj throws, and the catch turns that into the unknown-error toast.
		private void parseResponseFromTokenValidate(Object obj){
			try {
				JSONObject json = new JSONObject(obj.toString());
				int resultCode = json.getJSONObject("header").getInt("resultcode");
				
				Log.d(TAG, "resultCode : " + resultCode);
				switch (resultCode) {
				case 103000: { /*登录成功*/
					/*把登录成功后的帐号返回提供给用户使用*/
					mLoginAccount = json.getJSONObject("body").optString("msisdn", "");
					if(TextUtils.isEmpty(mLoginAccount)) {
						mLoginAccount = json.getJSONObject("body").optString("email", "");
					}
					
					Intent intent = new Intent(Activity_Auto_Login.this,
							MainActivity.class);
					startActivity(intent);
					finish();
					
					showToast("登陆成功");
		
					// Success leaves through return, so the failure toast below runs only for
					// other codes.
					return;
				}
				/* 校验失败时，清除缓存的认证信息 */
				case 103113:
				// These codes, together with 103113 above, clear the SDK's cached credentials
				// through cleanSSO. The break then falls through to the generic failure toast, so
				// the user sees the code now and the clean result toast later.
				case 103114:
				case 103115:
				case 103116:
				case 103117:
				case 103118:
				case 103128: {
					cleanSSO();
					break;
				}
				default:
				}
				showToast("登陆失败, 错误码[" + resultCode + "]");
			} catch (Exception e) {
				showToast("登陆失败，未知异常");
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_login);
		// A new helper replaces the static one each time the activity is created. getAccessToken
		// and cleanSSO both go through it.
		mAuthnHelper = new AuthnHelper(this);
		mAuthnHelper.setDefaultUI(true);
		
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The login button opens MainActivity at once and finishes this screen, without going
		// through getAccessToken.
		case R.id.btn_login:
			
			
			Intent intent = new Intent(Activity_Auto_Login.this, MainActivity.class);
			startActivity(intent);
			finish();
			
			break;
		default:
			break;
		}
	}

	/**
	 * 获取token
	 * 
	 * @param loginType
	 */
	private void getAccessToken(String loginType) {

		// 1. 显示ProgressDialog
		showProgressDialog();

		// 2. 开始获取

		final String appid = "YOUR_APP_ID";
		
		final String appKey = "YOUR_APP_KEY";
		final String scope = "";
		// The caller's loginType is passed to the SDK in the device ID position.
		final String device_ID = loginType;
		
		mAuthnHelper.useAndUp(false);

		// mIsSipForToken picks getAppPassword instead of getAccessToken. Both listeners feed the
		// same parser, so a result may carry either a token or a password.
		if (mIsSipForToken) {
			mAuthnHelper.getAppPassword(appid, appKey, scope, device_ID,
					new TokenListener() {
						@Override
						public void onGetTokenComplete(final JSONObject json) {
							Log.d(TAG, "getAccessTokenByTest : 1");
							
							parseResponseFromGetToken(json);
							
								
						}
					});
		} else {
			mAuthnHelper.getAccessToken(appid, appKey, scope, device_ID,
					new TokenListener() {
						@Override
						public void onGetTokenComplete(final JSONObject json) {
							Log.d(TAG, "getAccessTokenByTest : 1");
							parseResponseFromGetToken(json);
						}
					});
		}
	}
	/**
	 * 显示登录进度条
	 */
	private void showProgressDialog() {
		// Each call creates a new non-cancellable dialog, and dismisProgressDialog cancels only
		// the latest one stored in mProgressDialog.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在登录...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.show();
	}


	/**
	 * 解析获取token返回的结果
	 */
	private void parseResponseFromGetToken(final JSONObject json) {
		
		Log.d(TAG, "json resultCode : " + (json == null ? null : json.optInt("resultCode", -1)));
		
		// A null SDK result is reported as a system error (code -1).
		if (json == null) { // 返回null
			noticeMessage(-1, null);
			return;
		}
		int resultCode = json.optInt("resultCode", -1);
		
		// 102201 means the SDK returned a list of known users instead of a token. The list is only
		// logged and reported as a login failure with that code.
		if (resultCode == 102201) {
			String userlist = json.optString("userlist", null);
			Log.d(TAG, "userlist : "+userlist);
			Log.d(TAG, "INFO++++ : 此处弹出登陆界面，如果第三方需要选择已登陆用户进行登陆，可以弹出界面供用户选择用户，直接登陆。可以参考默认界面。");
			noticeMessage(1, resultCode);
			return;
		}
		
		
		// Example: 102000 with neither a token nor a password, or any code other than 102000 and
		// 102201, falls through to code 1, and the toast shows the result code.
		if (resultCode == 102000) {
			String token = json.optString("token", null);
			if (!TextUtils.isEmpty(token)) { // 识别出来了
				// Validation does network I/O, which Android does not allow on the main thread, so
				// it runs on a new thread. tokenForUse 1 picks checkToken, and any other value
				// picks checkAppSecret.
				new Thread(){
					public void run(){
						/* 这里已经可以获取到了token */
						if(tokenForUse == 1){
							checkToken(token);
						}
						else{
							checkAppSecret(token);
						}
					}
				}.start();
				return;
			}
			
			// With 102000 but no token, a non-empty password is shown instead (code 3).
			String password = json.optString("password", null);
			
			/* 密码不为空的情况下 */
			if (!TextUtils.isEmpty(password)) {
				noticeMessage(3, password);
				return;
			}
		}
		/* 错误码未抓取的异常 */
		noticeMessage(1, resultCode);
	}

	


	/**
	 * 回到主线程更新UI
	 * 
	 * @param what
	 * @param obj
	 */
	private void noticeMessage(int what, Object obj) {
		// Message.obtain reuses a pooled message. Sending it through mHandler moves the work from
		// SDK or worker threads onto the UI thread, where handleMessage reads what and obj.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		mHandler.sendMessage(msg);

	}

	/**
	 * 取消登陆进度条
	 */
	private void dismisProgressDialog() {
		// The null check makes repeated calls harmless, for example when a cleanSSO result arrives
		// after the validation result has already closed the spinner.
		if (null != mProgressDialog) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}
	

	/**
	 * 校验UP方案获取的token
	 */
	private void checkToken(final String token){
        //获取默认请求实例
		HttpClient httpClient = new DefaultHttpClient();
		//设置初始化的连接超时时间与读取数据的超时时间
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		// Connect and socket read timeouts are both 20000 ms, so a stalled server throws into the
		// catch below and yields code -1.
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		//添加请求方式
		Log.d(TAG, "server url is " +Constants.TOKEN_CHECK_URL);
		HttpPost httpPost = new HttpPost(Constants.TOKEN_CHECK_URL);
	        try{
	        	// getMsg returns null on a JSON error. The resulting NullPointerException is
	        	// caught like any other failure.
	        	StringEntity s = new StringEntity(getMsg(token, "YOUR_SOURCE_ID").toString());
	        	s.setContentEncoding("UTF-8");
	        	s.setContentType("application/json");//发送json数据需要设置contentType
	        	
	        	httpPost.setEntity(s);
	        	//发起请求
	            Log.d(TAG, "start request.");
	            HttpResponse response = httpClient.execute(httpPost);
	            //获取响应体内容
	            int responseCode = response.getStatusLine().getStatusCode();
	            Log.d(TAG, "responseCode = " + responseCode);
	            // Only HTTP 200 forwards the body as code 2. Any other status or exception reaches
	            // the code -1 message after the try.
	            if(HttpStatus.SC_OK == responseCode){
	                //打印Header 信息
	                Header[] headers = response.getAllHeaders();
	                for (Header header : headers) {
	                    Log.d(TAG, header.getName() + " : " + header.getValue());
	                }
	                //打印Body 信息
	                InputStream is = response.getEntity().getContent();
	                String returnConnection = convertStreamToString(is);
	                Log.d(TAG, "returnConnection : " + returnConnection);
	                noticeMessage(2, returnConnection);
	                return;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        noticeMessage(-1, null);  // 校验token出现异常.
	}
	 
	/**
	 * 校验UP方案获取的secret
	 */
	private void checkAppSecret(final String token) {
		// 获取默认请求实例
		HttpClient httpClient = new DefaultHttpClient();
		// 设置初始化的连接超时时间与读取数据的超时时间
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		// 添加请求方式
		Log.d(TAG, "server url is " + "YOUR_APP_ID");
		HttpPost httpPost = new HttpPost("YOUR_APP_ID");
		try {
			// Builds the same envelope as checkToken, then adds appid to the header and an hmac
			// field to the body. A 200 reply goes to the handler as code 9.
			JSONObject json = getMsg(token, "YOUR_SOURCE_ID");
			JSONObject jheader = json.getJSONObject("header");
			JSONObject body = json.getJSONObject("body");
			
			jheader.put("appid", "YOUR_APP_ID");
			body.put("hmac", "");
			
			Log.d(TAG, "request header " + jheader.toString());
			
			StringEntity s = new StringEntity(json.toString());
			s.setContentEncoding("UTF-8");
			s.setContentType("application/json");// 发送json数据需要设置contentType

			httpPost.setEntity(s);
			// 发起请求
			Log.d(TAG, "start request.");
			HttpResponse response = httpClient.execute(httpPost);
			// 获取响应体内容
			int responseCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "responseCode = " + responseCode);
			if (HttpStatus.SC_OK == responseCode) {
				// 打印Header 信息
				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					Log.d(TAG, header.getName() + " : " + header.getValue());
				}
				// 打印Body 信息
				InputStream is = response.getEntity().getContent();
				String returnConnection = convertStreamToString(is);
				Log.d(TAG, "returnConnection : " + returnConnection);
				
				noticeMessage(9, returnConnection);
				
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		noticeMessage(-1, null); // 校验secret出现异常.
	}
	
	
	
	/**
	 * 解析校验secret的返回
	 */
	private void parseResponseFromAppSecretValidate(Object obj){
		// Only logs the reply; handleMessage has already dismissed the spinner, and nothing else
		// happens on screen.
		Log.d(TAG, "parseResponseFromAppSecretValidate "+" response: " + obj.toString());
	}
	/**
	 * 拼装请求的参数信息
	 * @param token
	 * @param sourceid
	 * @return
	 */
	public JSONObject getMsg(String token,String sourceid) {
		JSONObject object = null;
		try {
			JSONObject header = new JSONObject();
			JSONObject body = new JSONObject();
			object = new JSONObject();

			// The 17-digit timestamp runs from the four-digit year down to milliseconds, in the
			// device's default time zone.
			String p_pattern = "yyyyMMddHHmmssSSS";
			SimpleDateFormat p_sdf = new SimpleDateFormat(p_pattern, Locale.CHINA);
			Calendar p_cal = Calendar.getInstance();
			Date p_date = p_cal.getTime();
			System.out.println("====>" + p_sdf.format(p_date));
			header.put("systemtime", p_sdf.format(p_date).toString());
			// The header also carries fixed version, msgid and apptype values and the caller's
			// sourceid. The body holds only the token.
			header.put("version", "1.0");
			header.put("msgid", "abcde");
			header.put("apptype", "5");
			header.put("sourceid", sourceid);
			
			body.put("token", token);

			object.put("header", header);
			object.put("body", body);

		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSONException yields null rather than a partial object, so callers receive null.
			object = null;
		}
		
		return object;
	}
	/**
	 * 把请求的结果转换成字符串.
	 * @param is
	 * @return
	 */
	private static String convertStreamToString(InputStream is) {
        // The reader uses the platform default charset, and readLine drops line breaks, so a body
        // of the two lines "{" and "}" comes back as "{}".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error, the text gathered so far is still returned.
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not reading failed.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
	/**
	 * 清空接口，当调用token失败的时候，需要进行的处理的时候，请清空验证信息
	 */
	private void cleanSSO() {
		// The listener maps the SDK result to UI codes: null gives -1, resultCode 102000 gives 4
		// (cleared), and any other value gives 5 with that code.
		mAuthnHelper.cleanSSO(new TokenListener() {
			@Override
			public void onGetTokenComplete(final JSONObject json) {
				Log.d(TAG, "cleanSSO result json = " + json);
				if(json == null){
					noticeMessage(-1, null);
					return;
				}
				else{
					int resultCode = json.optInt("resultCode", -1);
					if(resultCode == 102000){
						noticeMessage(4, null);
					}
					else{
						noticeMessage(5, resultCode);
					}
				}
			}
			
	    });
	}	
	
	/**
	 * 短暂的提醒
	 * */
	private void  showToast(String message){
		// The application context keeps the toast valid after this activity finishes, which
		// happens on a successful login just before the success toast.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
