/*
 * Wraps the Facebook SDK for login, profile fetch, sharing, game requests and purchase logging.
 * Asynchronous outcomes are reported as GameEvent names, and results are kept in static fields
 * that the caller reads afterwards through the getters. init must run first: it creates the
 * CallbackManager that every login, share and invite callback registers with, and
 * handleActivityResult must be fed the activity's results for those callbacks to fire.
 * sendGetUserInfo fills uid, name, sex and email, then avatarUrl, in two chained Graph requests
 * before signalling success, while getUserName pushes its result straight into JavaScript.
 */
package com.pelsaro.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook 
{
    // Logger
    private static final String TAG = "FaceBook";
    
    // 登陆器
    private static CallbackManager callbackManager = null;
    /**
     * Created in init and reused by each invite call; it is null until init runs.
     */
    private static GameRequestDialog requestDialog = null;
    
    // 玩家信息
    private static String uid = "";
    /**
     * The profile fields below are overwritten by each successful sendGetUserInfo and keep old
     * values when a fetch fails partway.
     */
    private static String name = "";
    private static int sex = 0; // 0: 男或未知，1: 女，2: 其他
    private static String avatarUrl = "";
    private static String email = "";
    
    /**
     * JSON array text of the recipients from the last invite. It is reset to "[]" when each invite
     * starts.
     */
    private static String inviteArrayString = "[]";
    
    /**
     * Created in init, or lazily by logPurchase if init has not run.
     */
    private static AppEventsLogger logger = null;
    
    // 初始化接口
    static public void init()
    {
        // Must run before login, share, invite or handleActivityResult; those all use the objects
        // made here.
        logger = AppEventsLogger.newLogger(AppActivity.activity);
        requestDialog = new GameRequestDialog(AppActivity.activity);
        callbackManager = CallbackManager.Factory.create();
    }

    
    // 登入接口
    static public void login()
    {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A stored, unexpired token counts as logged in, so OK is sent at once without showing any
        // UI.
        if((accessToken != null && !accessToken.isExpired()))
        {
            GameEvent.send(GameEvent.SNS_LOGIN_OK);
        }
        else
        {
            List<String> permissions = new ArrayList<>();
            permissions.add("public_profile");
            permissions.add("email");
            LoginManager manager = LoginManager.getInstance();
            
            manager.logInWithReadPermissions(AppActivity.activity, permissions);
            manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK );
            
            // This callback fires only after handleActivityResult passes the login activity's
            // result to callbackManager.
            manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() 
            {
                @Override
                public void onSuccess(LoginResult result) 
                {
                    Log.i(TAG, "Login facebook success with permissions:" + result.getRecentlyGrantedPermissions());
                    // Stores the token so isLogin and the Graph requests see it.
                    AccessToken.setCurrentAccessToken(result.getAccessToken());
                    
                    GameEvent.send(GameEvent.SNS_LOGIN_OK);
                }
    
                @Override
                public void onCancel() {
                    Log.i(TAG, "Login facebook cancelled.");
                    GameEvent.send(GameEvent.SNS_LOGIN_CANCEL);
                }
    
                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "Login facebook error:" + e.getLocalizedMessage());
                    GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
                }
            });
        }
    }
    
    // 登出接口
    static public void logout()
    {
        LoginManager manager = LoginManager.getInstance();
        
        manager.logOut();
        
        // Clearing the token makes isLogin false, so the next login shows the dialog again.
        AccessToken.setCurrentAccessToken(null);
    }
    
    /**
     * Returns false before init, and otherwise whatever the SDK's CallbackManager returns for this
     * activity result.
     */
    static public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(callbackManager != null)
        {
            return callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            return false;
        }
    }

    static public void sendGetUserInfo()
    {
        // Runs on AppActivity's handler. Without a valid token it sends REQUEST_FAILED straight
        // away.
        AppActivity.activity.getHandler().post(new Runnable() 
        {
            @Override
            public void run() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if(accessToken != null && !accessToken.isExpired())
                {
                    Bundle parameters = new Bundle();
                    // Requested fields; these parameters are attached at setParameters below,
                    // before executeAsync.
                    parameters.putString("fields", "id,name,email,gender");
                    GraphRequest request = new GraphRequest(accessToken, "me", null, HttpMethod.GET, new GraphRequest.Callback() 
                    {
                        @Override
                        public void onCompleted(GraphResponse response) 
                        {
                            Log.i(TAG, "Get user info success.");
                            try
                            {
                                JSONObject result = response.getJSONObject();
                                
                                uid = result.getString("id");
                                name = result.getString("name");
                                
                                // A missing gender or "male" gives 0, "female" gives 1, and any
                                // other value gives 2.
                                if (result.has("gender") && !result.getString("gender").equalsIgnoreCase("male"))
                                {
                                    if (result.getString("gender").equalsIgnoreCase("female"))
                                        sex = 1;
                                    else
                                        sex = 2;
                                }
                                else
                                {
                                    sex = 0;
                                }
                                
                                // When email is absent, the value from an earlier fetch is kept.
                                if(result.has("email"))
                                    email = result.getString("email");
                                
                                Bundle imageParams = new Bundle();
                                // redirect=false makes the picture endpoint return JSON with
                                // data.url instead of the image bytes, sized 200x200.
                                imageParams.putBoolean("redirect", false);
                                imageParams.putInt("height", 200);
                                imageParams.putInt("width", 200);
                                imageParams.putString("type", "normal");
                                GraphRequest imageRequest = new GraphRequest(accessToken, "/" + uid + "/picture", imageParams, HttpMethod.GET, new GraphRequest.Callback() {                          
                                    @Override
                                    public void onCompleted(GraphResponse response) 
                                    {
                                        Log.i(TAG, "get user head image.");
                                        try
                                        {
                                            JSONObject result = response.getJSONObject();
                                            JSONObject datas = result.getJSONObject("data");
                                            avatarUrl = datas.getString("url");
                                            // Success is signalled only after the avatar arrives,
                                            // so all getters are filled by then. If this step
                                            // fails, uid and name are already updated but FAILED
                                            // is sent.
                                            GameEvent.send(GameEvent.SNS_REQUEST_SUCCESS);
                                        }
                                        catch(Exception e)
                                        {
                                            Log.e(TAG, "get user head image error:" + response.getRawResponse());
                                            GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
                                        }
                                    }
                                    
                                });
                                imageRequest.executeAsync();
                                
                            }
                            catch(Exception e)
                            {
                                // A missing id or name, or a response without JSON, lands here and
                                // sends FAILED.
                                Log.e(TAG, "Parse user info error, content:" + response.getRawResponse());
                                GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
                            }
                        }
                    });
                    
                    request.setParameters(parameters);
                    request.executeAsync();
                }
                else
                {
                    Log.e(TAG, "accesstoken error!");
                    GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
                }
            }
        });
    }
    
    static public String getUID()
    {
        // Prefixes the stored id, so uid "123" gives "fb123", and before any fetch it returns just
        // "fb".
        return "fb" + uid;
    }
    
    static public String getName()
    {
        return name;
    }
    
    static public int getSex()
    {
        return sex;
    }
    
    static public String getAvatarURL()
    {
        return avatarUrl;
    }
    
    static public String getEmail()
    {
        return email;
    }

    static public void logPurchase(String currencyCode, float price)
    {
        if(logger == null)
        {
            logger = AppEventsLogger.newLogger(AppActivity.activity);
        }
        
        // Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217.
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
    }
    
    static public boolean isInstalled() {
        // Checks for the native Facebook app's package.
        return isAppInstalled("com.facebook.katana");
    }
    
    static private boolean isAppInstalled(String packageName) {
        PackageManager pm = AppActivity.activity.getPackageManager();
        
        boolean appInstalled = false;
        
        try
        {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }
        
        return appInstalled;
    }
    
    static public boolean isLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null && !accessToken.isExpired());
    }
    
    static public void getUserName(final String fid) {
        // Looks up the name of node fid and passes it to FacebookInviteLayer.updateUserName in
        // JavaScript. It sends no GameEvent; failures and a missing token only log or do nothing.
        AppActivity.activity.getHandler().post(new Runnable() 
        {
            @Override
            public void run() {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if(accessToken != null && !accessToken.isExpired())
                {
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "name");
                    GraphRequest request = new GraphRequest(accessToken, fid, null, HttpMethod.GET, new GraphRequest.Callback() 
                    {
                        @Override
                        public void onCompleted(GraphResponse response) 
                        {
                            Log.i(TAG, "Get UserName success.");
                            try
                            {
                                //获取用户昵称
                                JSONObject userInfoJson = response.getJSONObject();
                                String userName = userInfoJson.getString("name");
                                //编码后再拼入 JavaScript 调用
                                userName = URLEncoder.encode(userName, "UTF-8").replace("+", "%20");
                                Application.evalString("FacebookInviteLayer.updateUserName(\""+fid+"\",\"" +
                                        userName+"\");");
                            }
                            catch(Exception e)
                            {
                                Log.e(TAG, "Parse user info error, content:" + response.getRawResponse());
                            }
                        }
                    });
                    
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        });
    }
    
    private String screenImageFile = null;
    public static void share(final String filePath)
    {
        // Decodes the image file into a bitmap for a native photo share. The file is deleted in
        // all three outcomes, so each capture can be shared once.
        File file = new File(filePath);
        BitmapFactory.Options option = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        
        ShareDialog shareDialog = new ShareDialog(AppActivity.activity);
        
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() 
        {
            @Override
            public void onSuccess(Sharer.Result result) 
            {
                File fd = new File(filePath);
                fd.delete();
                GameEvent.send(GameEvent.SNS_SHARE_SUCCESS);
            }
    
            @Override
            public void onCancel() {
                File fd = new File(filePath);
                fd.delete();
                GameEvent.send(GameEvent.SNS_SHARE_CANCEL);
            }
    
            @Override
            public void onError(FacebookException e) {
                File fd = new File(filePath);
                fd.delete();
                GameEvent.send(GameEvent.SNS_SHARE_FAILED);
            }
        });
        
        shareDialog.show(content, ShareDialog.Mode.NATIVE);
    }
    
    public static void invite()
    {
        // Reset before the dialog opens, so a cancelled or failed invite leaves "[]" for
        // getInviteArrayString.
        inviteArrayString = "[]";
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() 
        {
            @Override
            public void onSuccess(GameRequestDialog.Result result) 
            {
                List<String> requestIds = result.getRequestRecipients();
                
                // An empty recipient list is treated as a cancel.
                if(requestIds.size() <= 0)
                {
                    GameEvent.send(GameEvent.SNS_INVITE_CANCEL);
                }
                else
                {
                    JSONArray list = new JSONArray();
                    Iterator<String> iterator = requestIds.iterator();
                    while(iterator.hasNext())
                    {
                        // Each recipient id gets an "fd" prefix, so ids 111 and 222 become
                        // ["fd111","fd222"].
                        list.put("fd" + iterator.next());
                    }
                    
                    if(list.length() > 0)
                    {
                        inviteArrayString = list.toString();
                        GameEvent.send(GameEvent.SNS_INVITE_SUCCESS);
                    }
                    else
                    {
                        GameEvent.send(GameEvent.SNS_INVITE_FAILED);
                    }
                }
            }
    
            @Override
            public void onCancel() {
                GameEvent.send(GameEvent.SNS_INVITE_CANCEL);
            }
    
            @Override
            public void onError(FacebookException e) {
                GameEvent.send(GameEvent.SNS_INVITE_FAILED);
            }
        });
        
        // The request title and message are fixed text.
        GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("Join me in the best casino game!")
                        .setTitle("Join King of Casino!")
                        .build();
        
        requestDialog.show(content);
    }
    
    static public String getInviteArrayString()
    {
        return inviteArrayString;
    }
    
    /**
     * Same outcome events as share, but there is no file to clean up.
     */
    public static void shareLink(final String url)
    {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        
        ShareDialog shareDialog = new ShareDialog(AppActivity.activity);
        
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() 
        {
            @Override
            public void onSuccess(Sharer.Result result) 
            {
                GameEvent.send(GameEvent.SNS_SHARE_SUCCESS);
            }
    
            @Override
            public void onCancel() {
                GameEvent.send(GameEvent.SNS_SHARE_CANCEL);
            }
    
            @Override
            public void onError(FacebookException e) {
                GameEvent.send(GameEvent.SNS_SHARE_FAILED);
            }
        });
        
        shareDialog.show(content, ShareDialog.Mode.NATIVE);
        
    }
}
