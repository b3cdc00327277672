/*
 * Full-screen host for the video ad. onCreate enters immersive mode, shows a non-cancelable
 * progress dialog and registers a bridge with Evtetia.video. When the layout arrives it becomes
 * the content, and the VideoView's prepare and error listeners are attached: preparing dismisses
 * the dialog and starts playback, while an error or a page result of "1" ends through fin. A back
 * press closes the activity while the dialog shows, and otherwise goes to the page.
 */
package com.evtetia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

@TargetApi(Build.VERSION_CODES.KITKAT)
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VideoActivity extends Activity {
    /**
     * Hides the status and navigation bars; the sticky immersive flag lets a swipe reveal them for
     * a moment without leaving the mode.
     */
    final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private boolean result;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again each time the window regains focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            LinearLayout lay = new LinearLayout(this);
            lay.setBackgroundColor(Color.BLACK);
            setContentView(lay);

            // Assigned before getView below, because the bridge may call onReady synchronously and
            // its listeners dismiss the dialog.
            dialog = new ProgressDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setMessage("لطفا صبر کنید . . .");
            dialog.show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(flags);
                final View decorView = getWindow().getDecorView();
                // re-enter immersive mode whenever the system bars come back
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared fullscreen bit means the bars are visible, so the flags are
                        // applied again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            decorView.setSystemUiVisibility(flags);
                    }
                });
            }

            Evtetia.video.getView(new videoBridge() {
                @Override
                public void onReady(RelativeLayout layout) {
                    setContentView(layout);

                    Evtetia.video.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            dialog.dismiss();
                            fin();
                            // Returning false also lets MediaPlayer call the completion listener,
                            // which hides the video and calls complete() on the page.
                            return false;
                        }
                    });

                    Evtetia.video.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            dialog.dismiss();
                            Evtetia.video.startVideo();
                        }
                    });
                }

                @Override
                public void onBackPressedResult(String res) {
                    if (res != null && res.equals("1"))
                        fin();
                }

                @Override
                public void onChangeOrientation(int orientation) {
                    setRequestedOrientation(orientation);
                }
            });

        } catch (Exception ignore) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While loading, back closes the activity as usual; afterwards the page decides through
        // back_press(), and its answer comes back through onBackPressedResult.
        if (dialog.isShowing())
            super.onBackPressed();
        else
            util.sendToJS("back_press();", Evtetia.video.webView);
    }

    void fin() {
        Intent data = new Intent();
        // RESULT_OK only when the view report was sent; clearing isReady makes the next cache or
        // show fetch a fresh ad.
        setResult(Evtetia.video.result ? RESULT_OK : RESULT_CANCELED, data);
        Evtetia.video.isReady = false;
        if (Evtetia.video.videoResult != null)
            Evtetia.video.videoResult.onResult(Evtetia.video.result);
        finish();
    }

    private ProgressDialog dialog;
    /**
     * Connects Video to this activity: layout delivery, close requests and orientation changes.
     */
    interface videoBridge extends NoProguard {
        void onReady(RelativeLayout layout);

        void onBackPressedResult(String res);

        void onChangeOrientation(int orientation);
    }

}
