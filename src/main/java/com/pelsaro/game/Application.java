/*
 * Static device, platform and download helpers that all reach the running app through
 * AppActivity's static activity and context, so those must be set before any call. The device id
 * and MAC are cached in the "Device" SharedPreferences, so later calls return stored values.
 * Channel data is read lazily from manifest metadata on first request. Results go back in three
 * ways: as return values, as GameEvent names for dialog buttons and token changes, or as Handler
 * messages 0 to 3 that track an APK download whose counters live in public static fields.
 * evalString hands a JavaScript string to the Cocos2d-x bridge on the GL thread.
 */
package com.pelsaro.game;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelsaro.thirdparty.TalkingDataWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Application {
    /**
     * Total byte count taken from the Content-Length of the current download. It is written on the
     * download thread and read by whatever handles the progress messages.
     */
    public static int fileSize;
    /**
     * Bytes written so far in the current download. It is reset to 0 at each start, so
     * downLoadFileSize / fileSize gives the progress fraction.
     */
    public static int downLoadFileSize;
    /**
     * Last path segment of the download URL, also used as the saved file name.
     */
    public static String filename;
    /**
     * Extension computed by openUrl. It is a shared static, so each call overwrites the value left
     * by the previous one.
     */
    private static String fileEx;
    
    /**
     * Starts empty, so the first non-empty token passed to setDeviceToken counts as a change and
     * fires the event.
     */
    private static String m_deviceToken = "";
    private static Integer mChannel;
    private static String mChannelName;
    
    /**
     * Returns the stored id when there is one. Otherwise it tries the wrapper's device id, then
     * the advertising id, then a random UUID, and persists whichever it got so every later call
     * returns the same value.
     */
    public static String getDeviceID()
    {
        Context context = AppActivity.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("Device", Context.MODE_PRIVATE);
        
        if (sharedPreferences.contains("Identifier"))
        {
            String did = sharedPreferences.getString("Identifier", null);
            // Guards against the key existing without a string value, which would otherwise be
            // returned as null.
            if (did != null)
            {
                return did;
            }
        }
        
        String id = TalkingDataWrapper.getDeviceId();
        if (id == null)
        {
            String fid = Application.getDeviceIDFA();
            // getDeviceIDFA returns "" rather than null when no advertising id is available, so
            // the isEmpty check lets the code fall through to the random UUID. A string that is
            // not UUID-shaped makes UUID.fromString throw IllegalArgumentException to the caller.
            if (fid != null && !fid.isEmpty()) {
                id = UUID.fromString(fid).toString();
            }
        }
        if(id == null)
        {
            id = UUID.randomUUID().toString();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Identifier", id);
        // commit writes synchronously, so the id is on disk before it is returned.
        editor.commit();
        
        return id;
    }

    public static String getDeviceIMEI()
    {
        // Always returns an empty string; no device lookup happens here.
        return "";
    }

    /**
     * Joins manufacturer and model, with the manufacturer uppercased in the default locale. For
     * example "samsung" and "SM-G960F" give "SAMSUNG SM-G960F".
     */
    public static String getDeviceModel()
    {
        String model = Build.MODEL;

        String manu = Build.MANUFACTURER;
        manu = manu.toUpperCase(Locale.getDefault());
        model = manu + " " + model;
        return model;
    }

    public static String getApplicationVersion()
    {
        // This default is returned when the package lookup throws.
        String version = "0.0.0";
        PackageManager manager = AppActivity.context.getPackageManager();

        PackageInfo info = null;
        try
        {
            info = manager.getPackageInfo(AppActivity.context.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns the live Wi-Fi MAC and saves it. When the system reports none, it returns the last
     * saved value, or "" if nothing was ever saved.
     */
    public static String getDeviceMac()
    {
        Context context = AppActivity.activity.getApplicationContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        
        Context ctx = AppActivity.context;
        SharedPreferences map = ctx.getSharedPreferences("Device", Context.MODE_PRIVATE);
        
        if(mac == null)
        {
            mac = map.getString("MAC", "");
        }
        else
        {
            SharedPreferences.Editor editor = map.edit();
            editor.putString("MAC", mac);
            editor.commit();
        }
        
        
        return mac;
    }

    public static String getDeviceIMSI()
    {
        Context context = AppActivity.context;
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE it returns "" before touching the telephony service.
        if (ActivityCompat.checkSelfPermission(AppActivity.activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String imsi = "";
        try
        {
            String subscriberId = null;
            if (mTelephonyMgr != null)
            {
                subscriberId = mTelephonyMgr.getSubscriberId();
            }

            if (null != subscriberId)
            {
                imsi = subscriberId;
            }
        }
        catch (Exception e)
        {
            Log.e("", "", e);
            imsi = "";
        }

        return imsi;
    }    

    public static int getKeyboardHeight()
    {
        // Returns whatever is stored in mKeyBoardHeight; nothing in this class changes it from 0.
        return mKeyBoardHeight;
    }
    public static Integer mKeyBoardHeight = 0;

    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceToken()
    {
        return m_deviceToken;
    }

    /**
     * Ignores null and unchanged tokens, so the event fires only on a real change. For example,
     * setting "abc" twice sends EVT_DEVICE_TOKEN_RECEIVED once.
     */
    public static void setDeviceToken(String deviceToken)
    {
        if (deviceToken == null)
            return;

        if (m_deviceToken != null && m_deviceToken.equals(deviceToken))
            return;

        m_deviceToken = deviceToken;

        GameEvent.send("EVT_DEVICE_TOKEN_RECEIVED");
    }

    /**
     * A null mChannel means the metadata has not been read yet, so the first call loads it.
     */
    public static int getChannel()
    {      
        if(null == mChannel)
        {
            initChannel();
        }
        return mChannel;
    }
    
    public static String getChannelName(){
        // If the manifest has no channelName entry, getString leaves this null, so initChannel
        // runs again on each call.
        if (null == mChannelName) {
            initChannel();
        }
    return mChannelName;
    }
    
    /**
     * Reads the channel int (default 0) and the name from application metadata. Any exception,
     * including missing metaData, falls back to 0 and "AndroidUnknown".
     */
    private static void initChannel()
    {
        AppActivity activity = AppActivity.activity;
        try
        {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            mChannel = info.metaData.getInt("android.app.channel", 0);
            mChannelName = info.metaData.getString("android.app.channelName");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            mChannel = 0;
            mChannelName = "AndroidUnknown";
        }
    }

    public static String getNationCode()
    {
        // Country code of the current configuration locale, for example "US"; it can be empty for
        // a language-only locale.
        return AppActivity.activity.getResources().getConfiguration().locale.getCountry();
    }

    // 获取网络连接类型
    public static String getNetworkType()
    {
        // Maps the active network to "WiFi", "2G", "3G", "4G" or "Other", and returns "" when
        // there is no active network.
        ConnectivityManager connManager = (ConnectivityManager) AppActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        String strNetMode = "";
        if (info == null)
        {
            return strNetMode;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            strNetMode = "WiFi";
        }
        else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            int subType = info.getSubtype();

            final String netSubTypeName = info.getSubtypeName();

            // Known subtypes map directly to a generation. Unlisted ones fall to the default
            // branch, which checks the subtype name, so a device reporting "WCDMA" under an
            // unlisted code still yields "3G".
            switch (subType)
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    strNetMode = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    strNetMode = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    strNetMode = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    strNetMode = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    strNetMode = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    strNetMode = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    strNetMode = "2G";
                    break;
                default:
                    // Name match ignores case; any other unlisted subtype is reported as "Other".
                    if (netSubTypeName.equalsIgnoreCase("TD-SCDMA") || netSubTypeName.equalsIgnoreCase("WCDMA")
                            || netSubTypeName.equalsIgnoreCase("CDMA2000"))
                        strNetMode = "3G";
                    else
                        strNetMode = "Other";
                    break;
            }
        }
        else
        {
            // Network types other than Wi-Fi and mobile, such as Ethernet, are reported as
            // "Other".
            strNetMode = "Other";
        }

        return strNetMode;
    }


    public static boolean isDebug()
    {
        // Always returns false.
        return false;
    }

    /**
     * Created lazily by setIdleTimerDisabled; null means no lock exists.
     */
    public static PowerManager.WakeLock mWakeLock; // 允许程序返回后台时屏幕继续运行的Lock
    
    /**
     * Returns the Google advertising id, or "" when Play services is not available or any of the
     * three checked exceptions occurs. getAdvertisingIdInfo blocks and must be called off the main
     * thread.
     */
    public static String getDeviceIDFA()
    {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppActivity.activity);
        if(status != ConnectionResult.SUCCESS) 
        {
            return "";
        }
        
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.getContext());
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            return "";
        } catch (GooglePlayServicesRepairableException e) {
            return "";
        } catch (GooglePlayServicesNotAvailableException e) {
            return "";
        }
        
        String id = "";
        // Any failure reading the id, including a null info object, becomes "".
        try{
            id = adInfo.getId(); 
        } catch(Exception e) {
            id = "";
        }
        
        return id;
    }

    public static void sendLocalNotification( String msg, String alertAction,
            String soundfile)
    {
        // Local notifications only log on Android.
        Log.i("","not support android!");
    }
    
    public static void cancelAllLocalNotification(){
        Log.i("","not support android!");
    }
    
    //confirm box
    public static void showConfirmDialog(final String title, final String msg,final String yes, final String no)
    {
        // Builds the dialog on the UI thread. It cannot be cancelled, so the user must press one
        // of the two buttons, and the answer comes back as a confirm or cancel GameEvent rather
        // than as a return value.
        AppActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AppActivity.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GameEvent.send("EVT_SYS_CONFIRM_BOX_CONFIRM");
                        }
                    })
                    .setNegativeButton(no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            GameEvent.send("EVT_SYS_CONFIRM_BOX_CANCEL");
                        }
                    })
                    .setCancelable(false)
                    .show();
            }
        }); 
    }

    public static void openMarket()
    {
        Uri uri = Uri.parse("market://details?id=" + AppActivity.context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store screen out of the back stack and start it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try
        {
            AppActivity.activity.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            // Used when no app handles the market: scheme; it opens the same listing as a web
            // page.
            AppActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + AppActivity.context.getPackageName())));
        }
    }

    /**
     * Passing true creates the lock on demand and acquires it. It is not reference-counted, so
     * calls true, true, false need only one release. Passing false releases and discards the lock;
     * when no lock exists, false does nothing.
     */
    static public void setIdleTimerDisabled(boolean isDisabled)
    {
        if (!isDisabled && null == mWakeLock)
            return;

        if (null == mWakeLock)
        {
            PowerManager pm = (PowerManager) AppActivity.activity.getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MacauPower");
            mWakeLock.setReferenceCounted(false);
        }

        if (isDisabled)
        {
            mWakeLock.acquire();
        }
        else
        {
            if (mWakeLock.isHeld())
            {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }
    
    public static void sendSMS(String message)
    {
        // Only strings starting with "sms" (for example "smsto:123") open the SMS app; anything
        // else is silently ignored.
        if (message.startsWith("sms"))
        {
            Uri uri = Uri.parse(message);
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            AppActivity.activity.startActivity(it);
        }
    }
    
    public static void openEmail(String to, String subject, String content)
    {
        // If any argument is null, nothing is opened.
        if ((to != null) && (subject != null) && (content != null))
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + to));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            AppActivity.activity.startActivity(intent);
        }
    }
    
    //打开url 现在只用于安卓下载自更新apk
    public static boolean openUrl(String strurl){
        // Takes the text after the last dot. Only a lowercase "apk" starts a download:
        // ".../game.apk" returns true, while ".../game.APK" or a URL ending in "." returns false
        // and opens nothing. The length check keeps substring from running past the end.
        int dotIndex = strurl.lastIndexOf(".");
        fileEx = "";
        if(dotIndex > -1 && dotIndex < (strurl.length() - 1))
        {
            fileEx = strurl.substring(dotIndex+1);
        }
        //如果是.apk文件
        if(fileEx.compareTo("apk") == 0){
            OpenDownLoad( strurl );
            return true;
        }
        return false;
    }
    
    static public void OpenDownLoad(final String strurl){
        // Downloads on a new thread into the public Downloads directory. Any IOException is
        // reported as message 3. Concurrent calls share the static progress fields.
        new Thread(){
            @Override
            public void run(){
                try
                {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";//sd的file文件目录
                    down_file(strurl,path);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    sendMsg(3);
                }
            }
        }.start();
    }
    
    /**
     * Messages go out as 0 when writing starts, 1 after each chunk, and 2 when the stream ends.
     * For example, a 3000-byte file read as 1024, 1024 and 952 bytes sends three 1s, leaving
     * downLoadFileSize at 3000.
     */
    private static void down_file(String url,String path) throws IOException {
        filename=url.substring(url.lastIndexOf("/") + 1);
        URL myURL = new URL(url);
        URLConnection conn = myURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        
        // 返回文件的大小，以字节为单位
        fileSize = conn.getContentLength();
        
        // A Content-Length of zero or less, or -1 when the server sends none, aborts the download
        // before the output file is created.
        if (fileSize <= 0){
            throw new IOException("无法获知文件大小 ");
        } if (is == null) {
            throw new IOException("stream is null");
        }
        
        FileOutputStream fos = new FileOutputStream(path + filename);
        byte[] buf = new byte[1024];
        downLoadFileSize = 0;
        sendMsg(0);
        while (true) {
            int read = is.read(buf);
            if (read == -1) {
                break;
            }
            fos.write(buf, 0, read);
            // Adds the bytes actually read, which can be fewer than the 1024-byte buffer.
            downLoadFileSize += read;
            sendMsg(1);
        }
    
        sendMsg(2);
        try{
                fos.close();
                is.close();
            }catch (Exception e) {
                Log.e("tag", "error: " + e.getMessage(), e);
            }
    }
  
    /**
     * Each flag travels as Message.what to AppActivity's handler, which receives the progress
     * codes on the handler's thread.
     */
    private static void sendMsg(int flag) { 
        Message msg = new Message();
        msg.what = flag;
        AppActivity.activity.getHandler().sendMessage(msg);
    
    }
    
    public static void evalString(final String cmd)
    {
        // The Cocos2d-x bridge has to run on the GL thread, so the script is queued there. cmd
        // must already be valid JavaScript, with any embedded values escaped.
        AppActivity.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(cmd);
            }
        });
    }
}
