/*
 * Shows a full-screen sign-in screen with WeChat, QQ and Weibo buttons and a tappable
 * service-agreement link, and turns a provider's OAuth result into a TYExternalLoginData that is
 * sent to DataLayer.externalLogin. For QQ and Weibo the flow is: button click, SDK authorization,
 * a listener that stores the token and user id, a second SDK call that fetches nickname, avatar
 * and gender, then the backend login. On backend success a local "LOGIN_FINISH_EVENT" broadcast is
 * sent, and the fragment's own receiver runs the caller's callback and pops the back stack.
 * Starting any login stops the app-widget service and disables its button; onResume re-enables the
 * buttons and restarts the service when it is not running.
 */
package layout.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.data.TYLoginReturnData;
import com.sellelix.snapemoji.data.eTYGender;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.ShareManage;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.WeiboTokenStore;
import com.sellelix.snapemoji.utils.b.QQShareListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import layout.MyItemDetailFragment;
import layout.comment.CommentDialog;
import layout.setting.ServiceAgreeFragment;

import org.json.JSONObject;

public class RegisterLoginFragment extends Fragment {
    /**
     * QQ SDK client, created again on each QQ login attempt; QQLoginListener stores the openid and
     * token on it so the later user-info request can build its token from getQQToken().
     */
    private Tencent tencent;
    private UserInfo qqUserInfo;
    /**
     * Created once in the constructor so that login, onActivityResultData and handleResultData all
     * use the same qqLoginListener instance.
     */
    IUiListener qqUserInfoListener;
    IUiListener qqLoginListener;

    private AuthInfo weiboAuthInfo;
    /**
     * Holds the Weibo token. It is first read from WeiboTokenStore, then replaced by the token
     * parsed in WeiboAuthCallback, and later read by the profile thread and by weiboUserListener.
     */
    private Oauth2AccessToken weiboToken;
    private final String authScope = "all";
    
    /**
     * Login profile built up across the two asynchronous steps of a login: token and id first,
     * then nickname, picture, gender and provider. Both the QQ and Weibo paths share it, and
     * sendLoginFinishBroadcast reads it, so it must be filled before that broadcast is sent.
     */
    private TYExternalLoginData externalLoginData;

    /**
     * Disabled when a login starts, re-enabled in onResume and set to null in onDetach; every
     * access checks for null first.
     */
    ImageView wechatButton;
    ImageView qqButton;
    ImageView weiboButton;
    
    /**
     * Must be the same instance in registerReceiver and in unregisterReceiver in onDestroyView, so
     * it is kept in a field.
     */
    BroadcastReceiver loginFinishReceiver;

    public RegisterLoginFragment() {
    	qqUserInfoListener = new QQUserInfoListener();
    	qqLoginListener = new QQLoginListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only because onCreateView calls setHasOptionsMenu(true); clearing the menu hides
        // any option items while this screen is shown.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be a MainActivity, otherwise this cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Passing the same value as flags and mask sets only the fullscreen bit and leaves the
        // other window flags as they are; onDetach may clear it again.
        MainActivity.getInstance().getWindow().setFlags(
                flag,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View rootView = inflater.inflate(R.layout.user_login_homepage, container, false);
        setHasOptionsMenu(true);
        
        // The top bar may be absent, so it is hidden only when one exists.
        if (mainActivity.getTopBar() != null) {
            mainActivity.getTopBar().setHidden(true);
        }
        rootView.bringToFront();
        
        // Records the bottom bar's visibility before hiding it, so onDetach can restore it.
        savedFullScreen = MainActivity.getInstance().isBottomBarVisible();
        MainActivity.getInstance().setBottomBarVisible(false);

        wechatButton = (ImageView) rootView.findViewById(R.id.wechatImageView);
        Drawable wechatDrawable = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.login_wechat);
        wechatButton.setImageDrawable(MyImageManage.createPressedStateDrawable(wechatDrawable));
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithWeChat(MainActivity.getInstance());
            }
        });

        qqButton = (ImageView) rootView.findViewById(R.id.qqImageView);
        Drawable qqDrawable = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.login_qq);
        qqButton.setImageDrawable(MyImageManage.createPressedStateDrawable(qqDrawable));
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithQQ();
            }
        });

        weiboButton = (ImageView) rootView.findViewById(R.id.weiboImageView);
        Drawable weiboDrawable = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.login_weibo);
        weiboButton.setImageDrawable(MyImageManage.createPressedStateDrawable(weiboDrawable));
        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithWeibo();
            }
        });
        
        TextView serviceContent = (TextView) rootView.findViewById(R.id.service_content);

        SpannableString s = new SpannableString(getResources().getString(R.string.setting_login_service));
        // Local adapter that lets a plain View.OnClickListener act as a ClickableSpan; the span
        // only receives taps because LinkMovementMethod is set on the TextView below.
        class AgreementSpan extends ClickableSpan implements View.OnClickListener {
            private final View.OnClickListener clickListener;

            public AgreementSpan(View.OnClickListener clickListener) {
                this.clickListener = clickListener;
            }
            @Override
            public void onClick(View widget) {
                clickListener.onClick(widget);
            }
        }
        AgreementSpan agreementSpan = new AgreementSpan(new View.OnClickListener() {
            @Override
            public void onClick(View widget) {
                ServiceAgreeFragment.show();
            }
        });
        // The clickable range is characters 10 (inclusive) to 16 (exclusive) of the string
        // resource, six characters. The resource text must be at least 16 characters long or
        // setSpan throws IndexOutOfBoundsException, and the range does not follow the text if the
        // wording changes.
        s.setSpan(agreementSpan, 10 , 16 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serviceContent.setText(s);
        serviceContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Registered on every view creation; onDestroyView unregisters it, which keeps
        // registration paired with the view's lifetime.
        registerLoginReceiver();

        return rootView;
    }

    boolean savedFullScreen = false;
    
    /**
     * Created eagerly at class load and returned by getInstance; showFragment does not use it and
     * adds a new fragment each time.
     */
    static RegisterLoginFragment instance = new RegisterLoginFragment();
    public static RegisterLoginFragment getInstance() {
        return instance;
    }
    

    /**
     * Set by showFragment before the fragment is added, and called at most once per finish
     * broadcast, just before the back stack is popped; it may be null.
     */
    CommentDialog.ActionCallback loginCallback;
    /**
     * Returns silently when there is no MainActivity. The tag includes the current time in
     * milliseconds, so each call gets its own transaction tag, for example "registerlogin"
     * followed by the millisecond count. Adding the transaction to the back stack is what lets the
     * receiver's popBackStack close this screen.
     */
    public static void showFragment(CommentDialog.ActionCallback loginCB) {
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity == null) {
            return;
        }
        FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
        RegisterLoginFragment fragment = new RegisterLoginFragment();
        fragment.loginCallback = loginCB;
        String tag = "registerlogin" + System.currentTimeMillis();
        fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                .add(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private final String logTag = "RegisterLoginFragment";
    
    /**
     * The install check comes first, so when WeChat is missing only a toast appears: the widget
     * service keeps running and the button stays enabled.
     */
    public void loginWithWeChat(Context context) {
        if (!ShareManage.isWechatInstalled(context)) {
            Toast.makeText(MainActivity.getInstance(),"请确认已安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        stopAppWidgetService();
        
        if (wechatButton != null) {
            wechatButton.setEnabled(false);
        }
        // The third argument asks the WeChat SDK to check the app signature; the app id comes from
        // AppSettings.
        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.getInstance(), AppSettings.getInstance().getWechatAppId(), true);

        // Sends an authorization request with the user-info scope; this method does not wait for
        // the result.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    /**
     * Read when each instance is constructed, including the static instance made at class load, so
     * AppSettings must be able to supply a key by then.
     */
    String weiboAppKey = AppSettings.getInstance().getWeiboAppKey();
    /**
     * Builds the AuthInfo with the fixed redirect URL and the "all" scope, loads any stored token,
     * and starts SSO authorization; the outcome arrives in WeiboAuthCallback.
     */
    private void loginWithWeibo() {
        stopAppWidgetService();
        if (weiboButton != null) {
            weiboButton.setEnabled(false);
        }
        weiboAuthInfo = new AuthInfo(MainActivity.getInstance(), weiboAppKey,
                "https://api.weibo.com/oauth2/default.html", authScope);
        weiboToken = WeiboTokenStore.readAccessToken(MainActivity.getInstance());
        ssoHandler = new SsoHandler(getActivity(), weiboAuthInfo);
        ssoHandler.authorize(new WeiboAuthCallback());
        if (weiboToken.isSessionValid()) {

        }
    }
    
    /**
     * Public and static so code outside this fragment can reach the handler for the current Weibo
     * attempt; each loginWithWeibo call replaces it.
     */
    public static SsoHandler ssoHandler = null;

    private class WeiboAuthCallback implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // A valid parsed token is saved and a success toast is shown. Otherwise a failure
            // toast is shown, with the "code" value added when the bundle has one. In both cases
            // the profile lookup below still starts.
            weiboToken = Oauth2AccessToken.parseAccessToken(values);
            if (weiboToken.isSessionValid()) {
                WeiboTokenStore.writeAccessToken(MainActivity.getInstance(), weiboToken);
                Toast.makeText(MainActivity.getInstance(), R.string.toast_auth_success, Toast.LENGTH_SHORT).show();
            } else {
                String code = values.getString("code");
                String message = getString(R.string.toast_auth_failed);
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_LONG).show();
            }
            // The profile request is started on a new thread instead of the SDK callback's thread;
            // its result goes to weiboUserListener.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UsersAPI usersAPI = new UsersAPI(MainActivity.getInstance(), weiboAppKey, weiboToken);
                    // A null or non-numeric uid makes Long.parseLong throw inside this thread, and
                    // then no profile request is sent.
                    long uid = Long.parseLong(weiboToken.getUid());
                    usersAPI.show(uid, weiboUserListener);
                }
            }).start();
            
        }

        @Override
        public void onCancel() {
            Toast.makeText(MainActivity.getInstance(), R.string.toast_auth_canceled, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(MainActivity.getInstance(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the Weibo profile into login data and calls the backend. An empty response does
     * nothing, and a response that User.parse cannot read is shown as a toast. The existing
     * externalLoginData is reused when present, and the Weibo token overwrites its accessToken.
     */
    private RequestListener weiboUserListener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                User user = User.parse(response);
                Log.e(logTag, "RequestListener response:" + response.toString());
                if (user != null) {
                    if (externalLoginData == null) {
                        externalLoginData = new TYExternalLoginData();
                    }
                    externalLoginData.accessToken = weiboToken.getToken();
                    externalLoginData.userNick = user.screen_name;
                    externalLoginData.userPic = user.avatar_large;
                    externalLoginData.userId = user.id;
                    // Only "m" maps to Male; any other value, such as "f", maps to Female.
                    if (user.gender.equals("m")) {
                        externalLoginData.gender = eTYGender.Male;
                    } else {
                        externalLoginData.gender = eTYGender.Female;
                    }
                    externalLoginData.provider = "sinaweibo";

                    final Gson gson = new Gson();
                    // The backend reply comes through this callback. The Gson instance is used
                    // only to log the reply.
                    DataLayer.getInstance().externalLogin(externalLoginData, new DataLayer.LoadCallback() {

                        @Override
                        public void onFinish(final Object data, int reqID) {
                        	handleLoginResult((TYLoginReturnData) data, reqID);
                        }
                        // A non-null userId in the returned TYLoginReturnData counts as success: a
                        // login statistic is reported and the finish broadcast follows. A null
                        // userId reports a provider statistic and shows the failure toast. The
                        // cast expects DataLayer to deliver a TYLoginReturnData.
                        public void handleLoginResult(final TYLoginReturnData data, int reqID) {
                            if(data.userId != null) {
                                Statistics.getInstance().reportLoginResult("登录","登陆页面", "新浪");
                                Log.d("xibaweiboLOGIN", externalLoginData.provider + " " + externalLoginData.userId);
                                Log.d("xibaweibo", gson.toJson(data));
                                // The broadcast and toasts are posted to the main thread because
                                // this callback may run on another thread, and Toast needs a
                                // Looper thread.
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("xibaweibo", "广播前");
                                        sendLoginFinishBroadcast();
                                    }
                                });

                            } else {
                                Log.d("xiba", "失败");
                                Statistics.getInstance().reportLoginProvider("登录", "登陆页面", "新浪");
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.getInstance(),"登录失败", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgress(String tips, long downloadedSize, long totalSize, int reqID) {
                        }

                        @Override
                        public void onFailed(HttpManage.eTYNetworkStatus errorType, Exception e, int reqID) {
                            Log.d("xiba", "失败");
                            Statistics.getInstance().reportLoginProvider("登录","登陆页面", "新浪");
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.getInstance(),"登录失败", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                } else {
                    // The raw response text is shown when it could not be parsed into a User.
                    Toast.makeText(MainActivity.getInstance(), response, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is parsed as Weibo error JSON and shown as a toast.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            Toast.makeText(MainActivity.getInstance(), info.toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Passes this fragment to login, so the QQ result comes back through this fragment's
     * onActivityResult.
     */
    public void loginWithQQ() {
        stopAppWidgetService();
        if (qqButton != null) {
            qqButton.setEnabled(false);
        }
        Log.e(logTag, "registerLoginByQQ begin");
        tencent = Tencent.createInstance(AppSettings.getInstance().getQqAppId(), MainActivity.getInstance());
        // When a session is still valid it is logged out first, so both branches start a fresh
        // authorization with the "all" scope and the same listener.
        if (!tencent.isSessionValid()) {
            //参数1（含义：授权的权限列表） 参数2（含义：一个授权监听器）
            tencent.login(this, "all", qqLoginListener);
        } else {
            tencent.logout(MainActivity.getInstance());
            tencent.login(this, "all", qqLoginListener);
        }
        Log.e(logTag, "registerLoginByQQ end");
    }
    
    private class QQLoginListener implements IUiListener {          //接收登录后返回的信息

        @Override
        public void onComplete(Object response) {
            // A null response or an empty JSON object ends the attempt with a toast. A non-zero
            // "ret" or a missing key ends it with no message, because the exception is caught
            // silently.
            if (response == null) {
                Toast.makeText(MainActivity.getInstance(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The SDK result is expected to be a JSONObject; any other type throws
            // ClassCastException here, before the try block.
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Toast.makeText(MainActivity.getInstance(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
			
			try {
				// Only ret == 0 continues: the openid, token and expiry are set on the client
				// before the user-info request, which builds its token from them.
				int ret = jsonResponse.getInt("ret");
				if(ret == 0) {
					String openId = jsonResponse.getString("openid");
					String accessToken = jsonResponse.getString("access_token");
					String expires = jsonResponse.getString("expires_in");

					tencent.setOpenId(openId);
					tencent.setAccessToken(accessToken, expires);
					// A new object is created here, so values left from an earlier attempt with
					// another provider are discarded.
					externalLoginData = new TYExternalLoginData();
					externalLoginData.accessToken = jsonResponse.getString("access_token");
					externalLoginData.userId = openId;

					Log.e(logTag, "Login response: openid=" + openId);

					// Kept in a field; its result arrives in QQUserInfoListener, which completes
					// the login.
					qqUserInfo = new UserInfo(MainActivity.getInstance(), tencent.getQQToken());
					qqUserInfo.getUserInfo(qqUserInfoListener);
					Log.e(logTag, "哈哈哈哈");
				}
			} catch( Exception e) {

			}
        }
		
		@Override
		public void onError(UiError e) {
            Toast.makeText(MainActivity.getInstance(), "登录失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
            Toast.makeText(MainActivity.getInstance(), "取消登录", Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Second QQ step: fills in nickname, the figureurl_qq_2 avatar, provider "qq" and gender, then
	 * calls the backend with the same success and failure handling as the Weibo path. Any missing
	 * JSON field, including "ret", is caught and logged, and then no backend request is made.
	 */
	private class QQUserInfoListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            Log.e(logTag, "UserInfo jsonResponse:" + jsonResponse.toString());
			try {
				int ret = jsonResponse.getInt("ret");
                    
				Log.e(logTag, "UserInfoQQUiListener response:" + response.toString());
				// If the login step did not run first, a new object is created here without a
				// token or userId.
				if (externalLoginData == null) {
                    externalLoginData = new TYExternalLoginData();
                }
                externalLoginData.userNick = jsonResponse.getString("nickname");
                externalLoginData.userPic = jsonResponse.getString("figureurl_qq_2");
                externalLoginData.provider = "qq";
				// The value "男" maps to Male; any other value maps to Female.
				if (jsonResponse.getString("gender").equals("男")) {
					externalLoginData.gender = eTYGender.Male;
				} else {
                	externalLoginData.gender = eTYGender.Female;
				}

                final Gson gson = new Gson();
                // Runs only after every profile field above was read without an exception.
                DataLayer.getInstance().externalLogin(externalLoginData, new DataLayer.LoadCallback() {

                    @Override
                    public void onFinish(final Object data, int reqID) {
                    	handleLoginResult((TYLoginReturnData) data, reqID);
                    }
                    // Same rule as the Weibo path: a non-null returned userId means success and
                    // leads to the finish broadcast on the main thread.
                    public void handleLoginResult(final TYLoginReturnData data, int reqID) {
                        if(data.userId != null) {
                            Statistics.getInstance().reportLoginResult("登录","登陆页面", "QQ");
                            Log.d("xibaQQLOGIN", externalLoginData.provider + " " + externalLoginData.userId);
                            Log.d("xibaQQ", gson.toJson(data));
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("xibaQQ", "广播前");
                                    sendLoginFinishBroadcast();
                                }
                            });

                        } else {
                            Log.d("xibaQQ", "失败");
                            Statistics.getInstance().reportLoginProvider("登录", "登陆页面", "QQ");
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.getInstance(),"登录失败", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(String tips, long downloadedSize, long totalSize, int reqID) {
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus errorType, Exception e, int reqID) {
                        Log.d("xibaQQ", "失败");
                        Statistics.getInstance().reportLoginProvider("登录","登陆页面", "QQ");
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.getInstance(),"登录失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

				
			} catch( Exception e) {
				Log.e(logTag, "doComplete exception:");
			}
			
            if (response == null) {
                Toast.makeText(MainActivity.getInstance(), "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
            }
		}
		/**
		 * A user-info error or cancellation is only logged; the button stays disabled until the
		 * next onResume.
		 */
		@Override
		public void onError(UiError e) {
            Log.e(logTag, "呵呵呵" + e.errorMessage);
		}

		@Override
		public void onCancel() {
            Log.e(logTag, "哈哈哈哈2");
		}
	}
   
    /**
     * Every result is first passed to the QQ SDK with qqLoginListener. Results that match the
     * listed request or result codes are then handled again and passed to super; all other results
     * return without calling super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //QQ登录成功后需要回调的方法
    	Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		
        // QQ SDK request and result codes
    	if (requestCode == 10100 || resultCode == 11101 || requestCode == 10104 || requestCode == 10103) {
    		// This result code is delivered to the login listener a second time through
    		// handleResultData.
    		if (resultCode == 11101) {
    			Tencent.handleResultData(data, qqLoginListener);
    		}
    		// These codes go to QQShareListener instead of the login listener.
    		if (resultCode == 10104 ||
                    requestCode == 10103) {
    			Tencent.handleResultData(data, new QQShareListener());
    		}
    		super.onActivityResult(requestCode, resultCode, data);
    		return;
    	}
    	
    }

    /**
     * Reads externalLoginData, so it may only run after a login has filled it in. The broadcast is
     * local, so only receivers in this process get it, including this fragment's own receiver.
     */
    private void sendLoginFinishBroadcast() {
        Intent intent = new Intent("LOGIN_FINISH_EVENT");
        intent.putExtra("userPic", externalLoginData.userPic);
        intent.putExtra("userNick", externalLoginData.userNick);
        // The gender enum is stored as a Serializable extra, because Java enums are Serializable.
        intent.putExtra("gender", externalLoginData.gender);
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
    }

    private void registerLoginReceiver() {
        // The filter accepts two actions, but onReceive acts only on "LOGIN_FINISH_EVENT"; the
        // other action arrives and does nothing.
        IntentFilter finishLoginFilter = new IntentFilter("LOGIN_FINISH_EVENT");

        finishLoginFilter.addAction("LOGIN_CENCLE_EVENT");

        loginFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final String action = intent.getAction();
                // Work is posted to the main thread. A null FragmentManager means the fragment is
                // detached, and then nothing happens. Exceptions are caught without any message.
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (action.equals("LOGIN_FINISH_EVENT")) {
                                if (getFragmentManager() != null) {
                                    Log.d("xiba", "退出");
                                    // The callback runs before popBackStack, which removes the
                                    // newest back-stack entry; that entry is this fragment's
                                    // transaction when nothing was added above it.
                                    if (loginCallback != null) {
                                        loginCallback.onAction();
                                    }
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }catch (Exception e) {
                        }
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).registerReceiver(loginFinishReceiver, finishLoginFilter);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerLoginReceiver in onCreateView.
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).unregisterReceiver(loginFinishReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Restores the bottom-bar state saved in onCreateView.
        MainActivity.getInstance().setBottomBarVisible(savedFullScreen);
        // The fullscreen flag is cleared only when MyItemDetailFragment.isNotDiyCustomTop()
        // returns true; otherwise it stays set.
        if(MyItemDetailFragment.isNotDiyCustomTop()) {
            MainActivity.getInstance().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Set to null so the null checks in the login methods and in onResume skip buttons whose
        // views are gone.
        wechatButton = null;
        qqButton = null;
        weiboButton = null;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Login flows leave for another activity and come back, and onResume runs on that return,
        // so the buttons disabled at login start become usable again here.
        if (wechatButton != null) {
            wechatButton.setEnabled(true);
        }
        if (qqButton != null) {
            qqButton.setEnabled(true);
        }
        if (weiboButton != null) {
            weiboButton.setEnabled(true);
        }

        // Example: tapping QQ stops the service and writes "appwidget_stop"="true". On return, the
        // running check fails, and 500 ms later the service starts again and "false" is written.
        if ( !DataLayer.getInstance().isServiceRunning(MainActivity.getInstance(), "EmojiAppWidgetService")) {
            startAppWidgetService();
        }
    }

    /**
     * Stops the widget service and records the stop in AppSettings under "appwidget_stop".
     */
    public void stopAppWidgetService() {
        Intent i = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
        MainActivity.getInstance().stopService(i);
        AppSettings.getInstance().setConfig("appwidget_stop", "true");
    }

    /**
     * Starts the widget service on the main thread after a 500 ms delay, then records "false"
     * under the same key.
     */
    public void startAppWidgetService() {
        ThreadUtils.runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(MainActivity.getInstance(), EmojiAppWidgetService.class);
                MainActivity.getInstance().startService(i);
                AppSettings.getInstance().setConfig("appwidget_stop", "false");
            }
        }, 500L);
    }
}
