/*
 * Shows a bitmap read from the "scaleImage" file in app storage and lets the user zoom it by
 * touch, by buttons that multiply the zoom by 1.2 or 0.8, and by a reset button in the action bar.
 * A single ZoomState is shared by the touch listener and the image view. Code changes that state
 * and then calls notifyObservers so the view redraws. The pan and zoom in place right after setup
 * are saved so reset can return to them, and the file is deleted once the screen finishes.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.PressTintTouchListener;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomableImageView;
import jp.co.solnevan.android.apps.nailap.ui.zoom.DoubleTapZoomTouchListener;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomState;

public class ScalingActivity extends BetterActivity implements View.OnClickListener, ActionBar.OnActionButtonClickListener {

    private ZoomableImageView photoView;
    private ActionBar actionBar;
    private ZoomState zoomState;
    private DoubleTapZoomTouchListener zoomTouchListener;
    private Bitmap scaledBitmap;
    private Button resetButton;
    private Button expansionButton;
    private Button reductionButton;
    private float savedZoomX;
    private float savedZoomY;
    private float savedZoomScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scaling);
        zoomState = new ZoomState();
        // Maximum zoom is set to 5 and the starting vertical pan to 0.65; these starting values
        // are saved below for reset.
        zoomState.setMaxZoom(5f);
        zoomState.setPanY(0.65f);

        zoomTouchListener = new DoubleTapZoomTouchListener();
        zoomTouchListener.setZoomState(zoomState);
        zoomTouchListener.initGestureDetector(getApplicationContext());

        photoView = (ZoomableImageView) findViewById(R.id.scale_photo);
        photoView.setZoomState(zoomState);
        photoView.setOnTouchListener(zoomTouchListener);

        expansionButton = (Button) findViewById(R.id.btn_expansion);
        expansionButton.setOnTouchListener(new PressTintTouchListener());
        expansionButton.setOnClickListener(this);

        reductionButton = (Button) findViewById(R.id.btn_reduction);
        reductionButton.setOnTouchListener(new PressTintTouchListener());
        reductionButton.setOnClickListener(this);

        // アクションバー
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setBackButtonEnabled(true);
        actionBar.setActionButtonListener(this);

        // リセットボタン
        resetButton = actionBar.addTextButton(getString(R.string.btn_reset));

        // 拡大率変更前の画像を取得
        File wImageFile = new File(getFilesDir(), "scaleImage");
        if (wImageFile.exists()) {
            scaledBitmap = BitmapFactory.decodeFile(wImageFile.getAbsolutePath());
            if (scaledBitmap != null) {
                // The starting pan and zoom are saved only after a bitmap decodes and before any
                // touch, so reset returns to this first view.
                savedZoomX = zoomState.getPanX();
                savedZoomY = zoomState.getPanY();
                savedZoomScale = zoomState.getZoom();
                photoView.setImage(scaledBitmap);
            }
        }
        // A missing file or one that does not decode closes the screen at once.
        if (scaledBitmap == null) {
            // 画像が取得できない時は終了する
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 画像の拡大縮小設定を解除
        photoView.setOnTouchListener(null);
        zoomState.deleteObservers();

        // 画像を解放する
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        // ユーザー選択画像を破棄する
        if (isFinishing()) {
            File file = new File(getFilesDir(), "scaleImage");
            if (file.exists() && file.isFile() && !file.isHidden()) {
                file.delete();
            }
        }
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.solnevan.android.apps.nailap.ui.BetterActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // アクセス解析を行う
        AnalyticsTracker.getInstance(this).trackScreen("NailScaleViewController");
    }

    /**
     * 画像表示状態をリセット
     */
    private void applyZoomState() {
        // Restores the saved pan and zoom, hands the state to the listener again and notifies
        // observers so the view redraws.
        zoomState.setPanX(savedZoomX);
        zoomState.setPanY(savedZoomY);
        zoomState.setZoom(savedZoomScale);
        zoomTouchListener.setZoomState(zoomState);
        zoomState.notifyObservers();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.solnevan.android.apps.nailap.ui.ActionBar.OnActionButtonClickListener#onActionButtonClick
     * (android.view.View)
     */
    @Override
    public void onActionButtonClick(View v) {
        if (v.getId() == R.id.actionbar_back) {
            finish();
        } else if (v.equals(resetButton)) {
            applyZoomState();
        }
    }

    /**
     * Zoom-in factor. Zoom-out uses 0.8, so one step in and one out gives 1.2 × 0.8 = 0.96 of the
     * starting zoom, not the same zoom.
     */
    private static final float SCALE = 1.2f;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_expansion:
                setZoomScale(zoomState.getZoom() * SCALE);
                break;
            case R.id.btn_reduction:
                setZoomScale(zoomState.getZoom() * 0.8f);
                break;
        }
    }

    /**
     * 画像の拡大率を変更
     */
    private void setZoomScale(float scale) {
        // The listener is given the same scale so its own gesture scaling continues from the
        // button value.
        zoomState.setZoom(scale);
        zoomTouchListener.setScale(scale);
        zoomState.notifyObservers();
    }
}
