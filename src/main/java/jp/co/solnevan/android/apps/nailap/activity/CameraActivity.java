/*
 * Runs a camera screen whose capture can be fired in three ways: the shutter button right away,
 * the shutter after a self-timer countdown read from settings, or breath mode, where a sound level
 * monitor calls back into onLevel. Every path ends in takePicture, which locks the shutter, breath
 * and timer controls and asks the camera view for a frame. onPictureTaken rotates the frame and
 * center-crops it to 512 by 512, saves it as JPEG when external storage is mounted, and hands it
 * to the photo effect screen. The controls are unlocked again when the countdown is cancelled or
 * in onActivityResult for request code 110, and onPause cancels the countdown and stops the
 * monitor.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybevia.android.media.ImageSaver;
import com.sybevia.android.media.SoundLevelMonitor;
import com.sybevia.android.camera.CameraView;

import java.io.IOException;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.ui.BreathMeterView;

public final class CameraActivity extends
        com.sybevia.android.camera.CameraActivity implements SoundLevelMonitor.SoundLevelListener, CameraView.PictureListener {

    /**
     * Indexed by the self-timer seconds divided by 5, so settings of 0, 5, 10 and 15 map to
     * positions 0 to 3.
     */
    private static final int[] timerIconIds = new int[] {
            R.drawable.btn_timer, R.drawable.btn_timer5, R.drawable.btn_timer10,
            R.drawable.btn_timer15
    };

    CameraView cameraView2;

    RelativeLayout countdownLayout;

    CountDownTimer countDownTimer;

    ImageView timerIcon;

    View shutterButton;

    View fufuButton;

    View closeButton;

    BreathMeterView breathMeter;

    /**
     * Built in the constructor with a threshold of maxValue; it is started by startBreathing and
     * stopped by stopBreathing, onLevel and onPause.
     */
    final SoundLevelMonitor breathSensor;

    final short maxValue = 1200;

    private AppPreferences settings;

    public CameraActivity() {
        // setThreshold returns a SoundLevelMonitor, so the configured monitor can be assigned to
        // the final field in one statement.
        breathSensor = new SoundLevelMonitor().setThreshold(maxValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppPreferences(getApplicationContext());
        setContentView(R.layout.activity_camera);
        cameraView2 = (CameraView) findViewById(R.id.camera);
        cameraView2.setOverlayView(getLayoutInflater().inflate(R.layout.camera_preview_overlay,
                null));
        cameraView2.setPreviewAlignCenter(false);

        countdownLayout = (RelativeLayout) findViewById(R.id.countdown);
        countdownLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value of 0 is View.VISIBLE, so a tap on the overlay cancels only while the
                // countdown is on screen; it then hides the overlay and unlocks the controls that
                // the shutter tap locked.
                if (countdownLayout.getVisibility() == 0) {
                    // カウントダウン中ならば
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countdownLayout.setVisibility(View.GONE);
                        enableButtons();
                    }
                }
            }
        });
        breathMeter = (BreathMeterView) findViewById(R.id.meter);
        // The meter scale is 1800, above the sensor threshold of 1200 set in the constructor.
        breathMeter.setMax(1800);

        shutterButton = findViewById(R.id.shutter);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A missing or non-numeric self-timer setting leaves interval at 0, which takes
                // the picture immediately.
                int interval = 0;
                try {
                    interval = Integer.parseInt(settings
                            .getSelfTimer());
                } catch (NumberFormatException e) {
                }
                if (interval > 0) {

                    // Counts down interval seconds with a tick every 100 ms; for a 5-second timer
                    // a tick near 4900 ms shows (4900 + 1000) / 1000 = 5 and a tick near 900 ms
                    // shows 1, so 0 appears only in onFinish.
                    countDownTimer = new CountDownTimer(interval * 1000L, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The overlay becomes visible from the first tick, which is what lets
                            // a tap on it cancel the countdown.
                            countdownLayout.setVisibility(View.VISIBLE);
                            ((TextView) countdownLayout.findViewById(R.id.count_text))
                                    .setText(String.valueOf((millisUntilFinished + 1000) / 1000));
                        }

                        @Override
                        public void onFinish() {
                            ((TextView) countdownLayout.findViewById(R.id.count_text))
                                    .setText(String.valueOf(0));
                            AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Action",
                                    "TakeaPictureTimer", "", 1);
                            takePicture();
                        }
                    };
                    AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Action",
                            "TakeaPictureTimer", "", 1);

                    // ボタンのロック
                    disableButtons();

                    // Controls are locked before the timer starts, so the shutter cannot be tapped
                    // again to create a second timer while one runs.
                    countDownTimer.start();
                } else {
                    AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Action",
                            "TakeaPictureNormal", "", 1);
                    takePicture();
                }
            }
        });
        fufuButton = findViewById(R.id.fufu);
        fufuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button toggles. When breathSensor.isRunning() is true, the tap stops breathing
                // mode instead of starting it.
                if (breathSensor.isRunning()) {
                    stopBreathing();
                } else {
                    AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Action",
                            "TakeaPictureFufu", "", 1);
                    startBreathing();
                }
            }
        });

        timerIcon = (ImageView) findViewById(R.id.timer);
        int interval = 0;
        try {
            interval = Integer.parseInt(settings.getSelfTimer());
        } catch (NumberFormatException e) {
        }
        // Integer division maps the stored seconds to an icon slot, e.g. "10" gives 10 / 5 = 2 and
        // shows btn_timer10.
        int idx = interval / 5;
        timerIcon.setImageResource(timerIconIds[idx]);
        timerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Breath mode is stopped before the timer dialog opens, so the sensor is not left
                // running and able to reach onLevel while the dialog is shown.
                if (breathSensor.isRunning()) {
                    stopBreathing();
                }
                showDialog(1);
            }
        });
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For request code 110 the screen returns to its idle state: the pending countdown is
            // cancelled, the three controls are unlocked, and the countdown overlay and breath
            // meter are removed from the layout with GONE.
            case 110:
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // ボタンのロックを解除
                shutterButton.setEnabled(true);
                fufuButton.setEnabled(true);
                timerIcon.setEnabled(true);

                countdownLayout.setVisibility(View.GONE);
                breathMeter.setVisibility(View.GONE);
                break;
        }
    }

    void takePicture() {
        disableButtons();
        cameraView2.takePicture(this);
    }

    @Override
    public void onLevel(float value) {
        // Stopping the monitor before capturing keeps breath mode from staying active after the
        // shot it triggered.
        breathSensor.stop();
        AnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Action",
                "TakeaPictureFufu", "", 1);
        takePicture();
    }

    @Override
    public void onThreshold(float level, float threshold) {
        breathMeter.setValue(level, threshold);
    }

    @Override
    public boolean onPictureTaken(final Bitmap data) {
        // change orientation/facing of bitmap
        // change size
        Matrix m = new Matrix();
        // The rotation is applied about the frame's centre, so that point does not move.
        int rotation = cameraView2.getCameraHelper().getPictureRotation();
        m.postRotate(rotation, (data.getWidth() / 2.0f), (data.getHeight() / 2.0f));

        // Scales the shorter side to 512; a 1600 x 1200 frame gets scale 512 / 1200 ≈ 0.4267 and
        // becomes about 682.7 x 512.
        float scale = 512.0f / Math.min(data.getWidth(), data.getHeight());
        m.postScale(scale, scale);

        // For 1600 x 1200, w is about 682.7 - 512 = 170.7 and h is 85.3, so the x shift moves the
        // centre from 341.3 to 256 and crops 85.3 from each side; a square frame gives w = 0 and
        // no shift.
        float w = data.getWidth() * scale - scale * data.getHeight();
        float h = Math.abs(w) / 2.0f;
        // The rotation is about the centre, so the frame's centre stays at (width, height) * scale / 2
        // whatever the rotation. The shift moves it to the canvas centre: on x for a landscape
        // frame, on y for a portrait one.
        if (w > 0) {
            m.postTranslate(-h, 0);
        } else {
            m.postTranslate(0, -h);
        }

        Bitmap resizeBmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizeBmp);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // FILTER_BITMAP_FLAG smooths the downscale, and anything drawn outside the 512 x 512
        // canvas is clipped, which performs the crop.
        canvas.drawBitmap(data, m, paint);
        // The source frame is recycled here, so it must not be read after this point.
        data.recycle();

        // ギャラリーに保存
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                new ImageSaver(this).setFormat(Bitmap.CompressFormat.JPEG)
                        .setFileName(getString(R.string.app_name))
                        .save(resizeBmp);
            } catch (IOException e) {
                // 保存に失敗してもプレビューさせる
            }
        }

        // プレビュー画面へ遷移
        final AppNavigator nav = AppNavigator.getInstance(this);
        // resizeBmp is recycled on the next line, so nothing may draw from it after this call
        // returns.
        nav.startPhotoEffect(resizeBmp);
        resizeBmp.recycle();

        return true;
    }

    void enableButtons() {
        shutterButton.setEnabled(true);
        fufuButton.setEnabled(true);
        timerIcon.setEnabled(true);
    }

    void disableButtons() {
        shutterButton.setEnabled(false);
        fufuButton.setEnabled(false);
        timerIcon.setEnabled(false);
    }

    /**
     * Registers this activity as the listener before starting, so callbacks arrive in onThreshold
     * and onLevel.
     */
    void startBreathing() {
        breathMeter.setVisibility(View.VISIBLE);
        breathSensor.setListener(this);
        breathSensor.start();
    }

    void stopBreathing() {
        breathSensor.stop();
        // Resets the meter to zero and hides it with INVISIBLE, which keeps its layout space,
        // unlike the GONE used in onActivityResult.
        breathMeter.setValue(0, 0);
        breathMeter.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps a countdown from finishing and calling takePicture while the
        // activity is paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        breathSensor.stop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return buildTimerDialog(R.array.selftimer_setting_label);
        }
        // Only dialog id 1 is handled; any other id throws IllegalArgumentException.
        throw new IllegalArgumentException();
    }

    private Dialog buildTimerDialog(int id) {
        final String[] values = getResources().getStringArray(id);
        int currentValue = 0;
        try {
            currentValue = Integer.parseInt(settings.getSelfTimer());
        } catch (NumberFormatException e) {

        }
        // Preselects the stored choice with the same seconds / 5 mapping that is used for the
        // icon.
        int idx = currentValue / 5;
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.selftimer))
                .setSingleChoiceItems(values, idx,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen position is stored as seconds, e.g. which = 3 stores
                                // "15" and shows timerIconIds[3]; the next shutter tap reads this
                                // setting.
                                settings.setSelfTimer(String.valueOf(which * 5));
                                timerIcon.setImageResource(timerIconIds[which]);
                                dialog.dismiss();
                            }
                        }).create();
    }
}
