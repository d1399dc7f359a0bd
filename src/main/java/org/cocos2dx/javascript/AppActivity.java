/*
 * Runs the cocos2d-x game as an Android activity and publishes itself through static fields before
 * the engine's own setup. On each layout pass it measures the soft keyboard and raises a game
 * event when the height changes. It forwards lifecycle calls to the ads wrapper and routes
 * activity results to Facebook, then payment, then handlers registered by request code. A
 * main-looper Handler turns self-update download messages into a progress dialog and then an
 * install screen.
 */
package org.cocos2dx.javascript;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelsaro.game.Application;
import com.pelsaro.game.Facebook;
import com.pelsaro.game.GameEvent;
import com.pelsaro.payment.GooglePayment;
import com.pelsaro.thirdparty.GoogleMobileAdsWrapper;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    public static AppActivity activity = null;
    public static Context context = null;

    // 通过 requestIntent 启动的界面返回结果时的处理者
    public interface IntentRequestHandler {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Keyed by request code; registering a code again replaces its handler, and entries are kept
     * after a result arrives.
     */
    private final SparseArray<IntentRequestHandler> intentRequestHandlers = new SparseArray<>();
    private ProgressDialog downloadDialog = null;

    // 自更新 apk 下载进度: 0 开始, 1 进度, 2 完成, 3 失败 (Application.down_file)
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                downloadDialog = new ProgressDialog(AppActivity.this);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setMax(Application.fileSize);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                break;
            case 1:
                downloadDialog.setProgress(Application.downLoadFileSize);
                break;
            case 2:
                downloadDialog.dismiss();
                // The downloaded apk is looked up by Application.filename in the public Downloads
                // folder, and the package-archive MIME type lets the system installer open it.
                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Application.filename);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 3:
                // Only this case checks for null, so a failure reported before message 0 does
                // nothing.
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so anything reached during the engine's setup can already use
        // them.
        activity = this;
        context = this;
        super.onCreate(savedInstanceState);

        GoogleMobileAdsWrapper.sharedInstance().init(this);

        // 软键盘高度: 窗口被键盘遮住的部分
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decorView.getWindowVisibleDisplayFrame(visible);
                // Keyboard height is the part of the root view below the visible frame: a
                // 1920-pixel root with a visible bottom of 1200 gives 720. The event fires only
                // when this differs from the stored value, so repeated layouts stay quiet.
                int height = decorView.getRootView().getHeight() - visible.bottom;
                if (height != Application.mKeyBoardHeight) {
                    Application.mKeyBoardHeight = height;
                    GameEvent.send(GameEvent.KEYBOARD_FRAME_WILL_CHANGE);
                }
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void requestIntent(Intent intent, int requestCode, IntentRequestHandler requestHandler) {
        // The handler is stored before the screen starts, so it is in place when the result comes
        // back.
        intentRequestHandlers.put(requestCode, requestHandler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The || short-circuits: payment sees the result only when Facebook did not claim it, and
        // registered handlers only when neither did.
        if (Facebook.handleActivityResult(requestCode, resultCode, data)
                || GooglePayment.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        IntentRequestHandler requestHandler = intentRequestHandlers.get(requestCode);
        if (requestHandler != null) {
            requestHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleMobileAdsWrapper.sharedInstance().resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GoogleMobileAdsWrapper.sharedInstance().pause(this);
    }

    @Override
    protected void onDestroy() {
        // Ads and payment are torn down before super.onDestroy, while the activity is still
        // intact.
        GoogleMobileAdsWrapper.sharedInstance().destroy(this);
        GooglePayment.destroy();
        super.onDestroy();
    }
}
