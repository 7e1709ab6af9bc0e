/*
 * Lets the user tune a photo's brightness and saturation with two seek bars, pick a frame from a
 * grid, or apply a cycling beautify preset, shown live in a PhotoView under a frame image.
 * applyEffects is the hub: it writes the five settings as strings into the photodata
 * NamedPreferences, turns seek-bar progress into PhotoView values and checks each tab that differs
 * from its neutral value. With the TEMPORARY extra, stored settings are read back in onCreate;
 * otherwise clear2 runs on the store. The next button asks PhotoView to capture, and onCapture
 * flips the result upright into a 512x512 bitmap and passes it with the settings to
 * AppNavigator.startUpload.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.PhotoFrameAdapter;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.gl.PhotoView;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.PhotoEffectView;
import jp.co.solnevan.android.apps.nailap.ui.PressTintTouchListener;

public final class PhotoEffectActivity extends BetterActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
		PhotoView.OnCaptureListener, ActionBar.OnActionButtonClickListener {

	//
	// Preferences
	//

	private final String keyFrameId = "frame_id";
	/**
	 * These keys, together with keyFrameId, name the settings kept as decimal strings in
	 * photodata; applyEffects and onPause write all five, and restoreSavedState reads them.
	 */
	private final String keyFrameNumber = "frame_number";
	private final String keyBrightness = "brightness";
	private final String keySaturation = "saturation";
	private final String keyBeautyLevel = "beautylevel";

	//
	// UI
	//

	private ActionBar actionBar;
	private Button nextButton;
	private PhotoView photoView;
	private PhotoEffectView effectView;
	private ImageView frameImageView;
	/**
	 * Holds the brightness bar as child 0 and the saturation bar as child 1, so only one of the
	 * two panels shows at a time.
	 */
	private ViewSwitcher switcher;
	private Button resetButton;
	private Button beautifyButton;
	private SeekBar brightnessSeekBar;
	private SeekBar saturationSeekBar;
	private GridView frameGrid;
	private CheckedTextView brightnessTab;
	private CheckedTextView saturationTab;
	private CheckedTextView frameTab;

	//
	// Data
	//

	private boolean temporary;
	/**
	 * Index of the next beautify preset; it cycles 0, 1, 2 and back to 0.
	 */
	private int beautyLevel;
	private PhotoFrameAdapter frameAdapter;
	/**
	 * Drawable resource of the chosen frame, or 0 for no frame; the grid's photo_frame_00 entry is
	 * stored as 0.
	 */
	private int frameId;
	/**
	 * Grid position of the chosen frame, passed to startUpload alongside frameId.
	 */
	private int frameNumber;

	private NamedPreferences photoData;


	//
	// Methods
	//


	private void showBrightnessPanel() {
		// clearAnimation cancels any fade still running from an earlier toggle. The fade-in runs
		// only when the switcher was hidden, so switching between brightness and saturation just
		// swaps the child.
		switcher.clearAnimation();
		switcher.setDisplayedChild(0);
		if (switcher.getVisibility() != View.VISIBLE) {
			switcher.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
			switcher.setVisibility(View.VISIBLE);
		}
		brightnessTab.setSelected(true);
		saturationTab.setSelected(false);
	}

	/**
	 * Writes all five settings through putString2 before pushing values to the view, so the store
	 * always matches what is displayed.
	 */
	private void applyEffects(boolean saveChanged) {

		photoData.putString2(keyFrameId, String.valueOf(frameId));
		photoData.putString2(keyFrameNumber, String.valueOf(frameNumber));
		photoData.putString2(keyBrightness, String.valueOf(brightnessSeekBar.getProgress()));
		photoData.putString2(keySaturation, String.valueOf(saturationSeekBar.getProgress()));
		photoData.putString2(keyBeautyLevel, String.valueOf(beautyLevel));

		// Progress maps linearly to view values. Brightness is progress × 0.01 − 0.8, so the
		// neutral 80 gives 0.0; saturation is 0.3 + progress × 0.01, so the neutral 70 gives 1.0.
		photoView.setBrightness(-0.8f + ((float) brightnessSeekBar.getProgress()) * 0.01f);
		photoView.setSaturation(0.3f + ((float) saturationSeekBar.getProgress()) * 0.01f);
		frameImageView.setImageResource(frameId);

		// With saveChanged true, a tab is checked when its value differs from neutral (80, 70,
		// frameId 0); onResume passes false and leaves the checks as they are.
		if (saveChanged) {
			brightnessTab.setChecked(brightnessSeekBar.getProgress() != 80);
			saturationTab.setChecked(saturationSeekBar.getProgress() != 70);
			frameTab.setChecked(frameId != 0);
		}

	}

	private void hideBrightnessPanel() {
		switcher.clearAnimation();
		// INVISIBLE keeps the switcher's layout space, while the frame grid uses GONE instead.
		if (switcher.getVisibility() != View.INVISIBLE) {
			switcher.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
			switcher.setVisibility(View.INVISIBLE);
		}
		brightnessTab.setSelected(false);
	}

	private void showSaturationPanel() {
		switcher.clearAnimation();
		switcher.setDisplayedChild(1);
		if (switcher.getVisibility() != View.VISIBLE) {
			switcher.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
			switcher.setVisibility(View.VISIBLE);
		}
		brightnessTab.setSelected(false);
		saturationTab.setSelected(true);
	}

	private void hideSaturationPanel() {
		switcher.clearAnimation();
		if (switcher.getVisibility() != View.INVISIBLE) {
			switcher.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
			switcher.setVisibility(View.INVISIBLE);
		}
		saturationTab.setSelected(false);
	}

	private void showFramePanel() {
		frameGrid.clearAnimation();
		if (frameGrid.getVisibility() != View.VISIBLE) {
			frameGrid.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
			frameGrid.setVisibility(View.VISIBLE);
		}
		frameTab.setSelected(true);
	}

	private void hideFramePanel() {
		frameGrid.clearAnimation();
		if (frameGrid.getVisibility() != View.GONE) {
			frameGrid.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
			frameGrid.setVisibility(View.GONE);
		}
		frameTab.setSelected(false);
	}

	private void restoreSavedState() {
		// Each key is optional: a missing or empty value keeps the current field or bar position,
		// and Integer.valueOf throws NumberFormatException on non-numeric text.
		String s_frameId = photoData.getString(keyFrameId);
		String s_frameNumber = photoData.getString(keyFrameNumber);
		String s_brightness = photoData.getString(keyBrightness);
		String s_saturation = photoData.getString(keySaturation);
		String s_beautylevel = photoData.getString(keyBeautyLevel);
		boolean dirty = false;

		if (!TextUtils.isEmpty(s_frameId)) {
			frameId = Integer.valueOf(s_frameId);
			dirty = true;
		}
		if (!TextUtils.isEmpty(s_frameNumber)) {
			frameNumber = Integer.valueOf(s_frameNumber);
			dirty = true;
		}
		if (!TextUtils.isEmpty(s_brightness)) {
			brightnessSeekBar.setProgress(Integer.valueOf(s_brightness));
			dirty = true;
		}
		if (!TextUtils.isEmpty(s_saturation)) {
			saturationSeekBar.setProgress(Integer.valueOf(s_saturation));
			dirty = true;
		}
		if (!TextUtils.isEmpty(s_beautylevel)) {
			beautyLevel = Integer.valueOf(s_beautylevel);
			dirty = true;
		}
		// Any restored value reruns applyEffects(true), which writes all five keys back and sets
		// the tab checks.
		if (dirty) {
			applyEffects(true);
		}
	}

	//
	// Callbacks
	//

	@Override
	public void onCapture(Bitmap bitmap) {
		// FILTER_BITMAP_FLAG smooths the stretch from the captured size to 512x512.
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		Bitmap flipped = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(flipped);
		int h = flipped.getHeight();
		canvas.save();

		// The captured GL image is upside down
		Matrix flip = new Matrix();
		// Scaling y by −1 and then shifting down by h maps row y to h − y, so row 0 lands at 512
		// and row 512 at 0.
		flip.postScale(1f, -1f);
		flip.postTranslate(0f, h);

		canvas.concat(flip);
		// The source rect covers the whole capture and the destination the whole 512x512 target,
		// so a capture of any other size is stretched to fit.
		canvas.drawBitmap(
				bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, flipped.getWidth(), flipped.getHeight()), paint);

		// The capture is recycled right after drawing; flipped is recycled once startUpload
		// returns.
		bitmap.recycle();

		canvas.restore();

		// The three flags tell startUpload whether brightness, saturation and frame differ from
		// neutral, using the same tests as the tab checks in applyEffects.
		AppNavigator.getInstance(this).startUpload(flipped, brightnessSeekBar.getProgress() != 80, saturationSeekBar.getProgress() != 70, frameId != 0, frameNumber, frameId, temporary);

		flipped.recycle();
		AnalyticsTracker.getInstance(this).trackEvent("PageFlow", "ToUploadTag", "PhotoEditViewController", 1);
	}

	@Override
	public void onActionButtonClick(View v) {
		if (v.getId() == R.id.actionbar_back) {
			finish();
		} else if (v.equals(nextButton)) {
			// The button stays disabled until onResume; the captured image comes back through
			// onCapture, registered as the capture listener in onCreate.
			nextButton.setEnabled(false);
			photoView.capture();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(resetButton)) {
			// A setProgress call from code reports fromUser false, so onProgressChanged skips
			// applyEffects, and applyEffects is called explicitly below instead.
			brightnessSeekBar.setProgress(80);
			// The left edge moves one pixel out and then back, so the bounds end unchanged while
			// the bar runs layout twice.
			brightnessSeekBar.layout(brightnessSeekBar.getLeft() - 1, brightnessSeekBar.getTop(), brightnessSeekBar.getRight(), brightnessSeekBar.getBottom());
			brightnessSeekBar.layout(brightnessSeekBar.getLeft() + 1, brightnessSeekBar.getTop(), brightnessSeekBar.getRight(), brightnessSeekBar.getBottom());
			saturationSeekBar.setProgress(70);
			saturationSeekBar.layout(saturationSeekBar.getLeft() - 1, saturationSeekBar.getTop(), saturationSeekBar.getRight(), saturationSeekBar.getBottom());
			saturationSeekBar.layout(saturationSeekBar.getLeft() + 1, saturationSeekBar.getTop(), saturationSeekBar.getRight(), saturationSeekBar.getBottom());
			frameId = 0;
			frameNumber = 0;
			beautyLevel = 0;
			applyEffects(true);
			AnalyticsTracker.getInstance(this).trackEvent("Action", "Reset", "PhotoEditViewController", 1);
		} else if (v.equals(beautifyButton)) {
			// Inverts the applyEffects mapping so the view ends at brightness 0.07 + 0.1 × level
			// and saturation 1.1 + 0.09 × level. Level 0 gives progress about 87 and 80, level 1
			// about 97 and 89; the int cast truncates, so a result can come out one lower.
			brightnessSeekBar.setProgress((int) ((0.07f + 0.1f * beautyLevel + 0.8f) * 100.0f));
			brightnessSeekBar.layout(brightnessSeekBar.getLeft() - 1, brightnessSeekBar.getTop(), brightnessSeekBar.getRight(), brightnessSeekBar.getBottom());
			brightnessSeekBar.layout(brightnessSeekBar.getLeft() + 1, brightnessSeekBar.getTop(), brightnessSeekBar.getRight(), brightnessSeekBar.getBottom());
			saturationSeekBar.setProgress((int) ((1.1f + 0.09f * beautyLevel - 0.3f) * 100.0f));
			saturationSeekBar.layout(saturationSeekBar.getLeft() - 1, saturationSeekBar.getTop(), saturationSeekBar.getRight(), saturationSeekBar.getBottom());
			saturationSeekBar.layout(saturationSeekBar.getLeft() + 1, saturationSeekBar.getTop(), saturationSeekBar.getRight(), saturationSeekBar.getBottom());
			applyEffects(true);
			AnalyticsTracker.getInstance(this).trackEvent("Action", "Beautify", "PhotoEditViewController", 1);
			AnalyticsTracker.getInstance(this).trackEvent("Action", "BeautifyLevel;" + beautyLevel, "PhotoEditViewController", 1);
			// The logged level is the one just applied; the increment prepares the next tap and
			// wraps after 2.
			beautyLevel++;
			if (beautyLevel >= 3) {
				beautyLevel = 0;
			}
		} else if (v.equals(brightnessTab)) {
			// Tapping the selected tab hides its panel; otherwise the frame grid is hidden and
			// this panel is shown in the switcher.
			if (brightnessTab.isSelected()) {
				hideBrightnessPanel();
			} else {
				hideFramePanel();
				showBrightnessPanel();
			}
			AnalyticsTracker.getInstance(this).trackScreen("action_brightness");
		} else if (v.equals(saturationTab)) {
			if (saturationTab.isSelected()) {
				hideSaturationPanel();
			} else {
				hideFramePanel();
				showSaturationPanel();
			}
			AnalyticsTracker.getInstance(this).trackScreen("action_saturation");
		} else if (v.equals(frameTab)) {
			if (frameTab.isSelected()) {
				hideFramePanel();
			} else {
				// Opening the frame grid hides both switcher panels; the second hide finds the
				// switcher already INVISIBLE and only clears its tab's selection.
				hideBrightnessPanel();
				hideSaturationPanel();
				showFramePanel();
			}
			AnalyticsTracker.getInstance(this).trackScreen("action_frame");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.photoData = new NamedPreferences(this, "photodata");

		beautyLevel = 0;

		setContentView(R.layout.activity_photo_effect);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getTitle());
		actionBar.setBackButtonEnabled(true);
		nextButton = actionBar.addTextButton(getString(R.string.next));
		actionBar.setActionButtonListener(this);

		effectView = (PhotoEffectView) findViewById(R.id.preview);
		photoView = effectView.getPhotoView();
		photoView.setOnCaptureListener(this);

		frameImageView = effectView.getFrameView();

		resetButton = (Button)findViewById(R.id.btn_reset);
		resetButton.setOnTouchListener(new PressTintTouchListener());
		resetButton.setOnClickListener(this);
		beautifyButton = (Button)findViewById(R.id.btn_beautifulskin);
		beautifyButton.setOnTouchListener(new PressTintTouchListener());
		beautifyButton.setOnClickListener(this);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		saturationSeekBar = (SeekBar) findViewById(R.id.saturationSeekBar);
		saturationSeekBar.setOnSeekBarChangeListener(this);
		frameGrid = (GridView) findViewById(android.R.id.list);
		frameAdapter = new PhotoFrameAdapter(this);
		frameGrid.setAdapter(frameAdapter);
		frameGrid.setOnItemClickListener(this);
		brightnessTab = (CheckedTextView)findViewById(R.id.btn_brightness);
		brightnessTab.setOnClickListener(this);
		saturationTab = (CheckedTextView)findViewById(R.id.btn_saturation);
		saturationTab.setOnClickListener(this);
		frameTab = (CheckedTextView)findViewById(R.id.btn_frame);
		frameTab.setOnClickListener(this);

		// TEMPORARY true restores the settings last written to photodata, and startUpload also
		// receives the flag.
		temporary = getIntent().getBooleanExtra("TEMPORARY", false);
		if (temporary) {
			restoreSavedState();
		} else {
			photoData.clear2();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int result = frameAdapter.getFrame(position);
		// The adapter's photo_frame_00 drawable is the no-frame entry and is stored as 0, so
		// frameTab stays unchecked and startUpload sees no frame.
		frameId = (result == R.drawable.photo_frame_00) ? 0 : result;
		frameNumber = position;
		hideFramePanel();
		applyEffects(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes the same five keys as applyEffects, so a later TEMPORARY start restores the
		// current state; photoView is paused together with the activity.
		photoData.putString2(keyFrameId, String.valueOf(frameId));
		photoData.putString2(keyFrameNumber, String.valueOf(frameNumber));
		photoData.putString2(keyBrightness, String.valueOf(brightnessSeekBar.getProgress()));
		photoData.putString2(keySaturation, String.valueOf(saturationSeekBar.getProgress()));
		photoData.putString2(keyBeautyLevel, String.valueOf(beautyLevel));
		photoView.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags apply here; code-driven setProgress calls are applied by the methods
		// that make them.
		if (fromUser) {
			applyEffects(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		nextButton.setEnabled(true);
		photoView.onResume();
		AnalyticsTracker.getInstance(this).trackScreen("PhotoEditViewController");
		// Pushes the current values to the resumed photoView without touching the tab checks.
		applyEffects(false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
