/*
 * The photo flow's start screen, with four buttons: photo editing, the camera, picking an image
 * from a system picker, and reopening a draft. The album button starts the picker with request
 * code 103 below KitKat (GET_CONTENT) or 111 from KitKat on (OPEN_DOCUMENT). onActivityResult
 * hands the returned Uri to AppNavigator.openPhoto. onResume refreshes the screen each time it
 * returns: it enables the edit and camera buttons, shows or hides the gallery hint, and shows or
 * hides the draft hint. It relies on the views that onCreate looked up.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.List;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.NoOpTouchListener;

public final class PhotoTopActivity extends BetterActivity {

	private final int maxCount;
	private View galleryHintView;
	private View draftHintView;
	private ImageView photoEditButton;
	private ImageView cameraButton;

	public PhotoTopActivity() {

		maxCount = 10;
	}

	/**
	 * Picks the picker action by API level. OPEN_DOCUMENT with CATEGORY_OPENABLE offers only
	 * documents that can be opened as streams. onResume queries handlers with this same intent, so
	 * the gallery hint matches what the album button will launch.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Intent createImagePickIntent() {

		final Intent intent;

		// GET_CONTENT
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		}
		// OPEN_DOCUMENT
		else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
		}

		return intent;
	}

	/**
	 * Request codes 103 and 111 must match the album button's startActivityForResult calls. Any
	 * other code throws IllegalStateException, so a new request needs its own case here. A
	 * cancelled result or a null Uri does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		switch(requestCode) {
		// GET_CONTENT
		case 103: {
			if(resultCode == RESULT_OK) {

				final Uri data = intent.getData();
				if(data != null) {

					AppNavigator.getInstance(this).openPhoto(data);
				}
			}
			break;
		}
		// OPEN_DOCUMENT
		case 111: {
			if(resultCode == RESULT_OK) {

				final Uri data = intent.getData();
				if(data != null) {

					// Keeps only the read and write bits that the picker granted.
					// takePersistableUriPermission accepts only flags that were actually granted.
					// Persisting lets the Uri stay readable after this process ends or the device
					// restarts.
					final int flag = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(data, flag);

					AppNavigator.getInstance(this).openPhoto(data);
				}
			}
			break;
		}
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_top);

		galleryHintView = findViewById(R.id.rect3);
		draftHintView = findViewById(R.id.rect4);

		photoEditButton = (ImageView)findViewById(android.R.id.button1);
		photoEditButton.setOnTouchListener(new NoOpTouchListener());
		photoEditButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				startActivity(new Intent(PhotoTopActivity.this, PhotoEditActivity.class));
			}
		});

		cameraButton = (ImageView)findViewById(android.R.id.button2);
		cameraButton.setOnTouchListener(new NoOpTouchListener());
		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				startActivity(new Intent(PhotoTopActivity.this, CameraActivity.class));
			}
		});

		final View albumButton = findViewById(android.R.id.button3);
		albumButton.setOnTouchListener(new NoOpTouchListener());
		albumButton.setOnClickListener(new OnClickListener() {

			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(final View v) {

				// GET_CONTENT
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					startActivityForResult(createImagePickIntent(), 103);
				}
				// OPEN_DOCUMENT
				else {
					startActivityForResult(createImagePickIntent(), 111);
				}

				// Logged as soon as the picker is launched, whether or not the user then picks an
				// image.
				AnalyticsTracker.getInstance(PhotoTopActivity.this).trackEvent("PageFlow", "ToAlbum", "NailPhotoViewController", 1);
			}
		});

		final View draftButton = findViewById(R.id.draftbutton);
		draftButton.setOnTouchListener(new NoOpTouchListener());
		draftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				AppNavigator.getInstance(PhotoTopActivity.this)
						.openDraft(true);

				AnalyticsTracker.getInstance(PhotoTopActivity.this)
						.trackEvent("PageFlow", "ToTemporary", "NailPhotoViewController", 1);
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();

		AnalyticsTracker.getInstance(this).trackScreen("NailPhotoViewController");

		// Both buttons need a camera and mounted external storage. The check is repeated on every
		// resume because storage can be unmounted while the screen is paused.
		photoEditButton.setEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
		cameraButton.setEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

		// When no activity handles the pick intent, the hint is made INVISIBLE, which keeps its
		// layout space. The album button itself stays enabled.
		final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(createImagePickIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		galleryHintView.setVisibility(activities.isEmpty() ? View.INVISIBLE : View.VISIBLE);

		// Checked on each resume, so the hint updates after a draft is saved or removed elsewhere.
		draftHintView.setVisibility(AppNavigator.getInstance(this).hasDraft() ? View.VISIBLE : View.INVISIBLE);
	}
}
