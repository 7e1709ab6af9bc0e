/*
 * Lets the user frame a nail photo, taken either from the intent data or from a camera launch into
 * a new MediaStore entry. It decodes a downsampled, EXIF-rotated preview and shows it in a
 * zoomable view. outputUri links the camera launch to onActivityResult and survives recreation
 * through onSaveInstanceState. Its captured flag tells onCreate whether to reload the preview or
 * wait for the camera result. The next button crops the part of the preview under the capture
 * square into a 512x512 bitmap and hands it to AppNavigator.startPhotoEffect. For images passed
 * in, an update check may open a dialog that opens the store page and finishes the activity.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.PhotoCaptureView;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomableImageView;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomTouchListener;
import jp.co.solnevan.android.apps.nailap.ui.zoom.ZoomState;

import calvizo.update.UpdateChecker;

public final class PhotoEditActivity extends BetterActivity implements UpdateChecker.UpdateCallback {

	//
	// Constants
	//

	private static final int REQUEST_CAMERA_CAPTURE = 102;
	/**
	 * onActivityResult accepts this code without doing anything; any code other than this and
	 * REQUEST_CAMERA_CAPTURE throws IllegalStateException.
	 */
	private static final int REQUEST_CROP_PHOTO = 110;

	/**
	 * This is the only dialog id; onCreateDialog throws IllegalArgumentException for any other.
	 */
	private static final int DIALOG_CONFIRM_UPDATE = 1;

	private static final String STATE_OUTPUT_URI = "outputUri";
	/**
	 * True in saved state once the camera result has already been set as the intent data.
	 */
	private static final String STATE_CAPTURED = "captured";

	//
	// Controls
	//

	private View cancelButton;
	private View nextButton;
	
	private ZoomState zoomState;
	private ZoomTouchListener zoomGestureListener;
	private ZoomableImageView previewView;
	private PhotoCaptureView captureView;

	/**
	 * Set only in the onCreate branch that loads an image passed in the intent; until then
	 * onResult ignores update results.
	 */
	private boolean updateCheckPending = false;

	//
	// Picture
	//

	private Bitmap previewBitmap;
	/**
	 * The MediaStore entry the camera writes into; it stays null when the photo arrives through
	 * the intent.
	 */
	private Uri outputUri;

	//
	// Methods
	//

	private String getFilePathFromUri(Uri uri) {
		// Returns the DATA column of the first row, or null when the query gives no cursor or no
		// rows; decodePreview then has no path for EXIF or decodeFile.
		String path = null;
		String[] projection = new String[]{ MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
			} finally {
				cursor.close();
			}
		}
		return path;
	}

	private void loadPreview(Boolean fileUri) {

		previewBitmap = decodePreview(fileUri);
		previewView.setImage(previewBitmap);

	}

	/**
	 * サーバーより取得したアプリ情報からアップデートを促すダイアログを表示します
	 *
	 * @param appVersions サーバーより取得したアプリ情報
	 * @return アップデートを促すダイアログを表示した場合は true
	 */
	private boolean showServerMessage( List<UpdateChecker.AppVersionInfo> appVersions ) {
		try {
			// A null or empty list means there is nothing to show.
			if( (appVersions == null) || appVersions.isEmpty() ) {
				return false;
			}
			// 最新のバージョンのみ
			UpdateChecker.AppVersionInfo appVersionInfo = appVersions.get( appVersions.size() - 1 );
			// サーバーよりお知らせメッセージ取得
			String message = appVersionInfo.message;

			// Only the last entry is read, as the newest; update code "2" opens the confirm dialog
			// with the server message, which onCreateDialog replaces with a default string when it
			// is empty.
			if( "2".equals( appVersionInfo.versionUpCd ) ) {
				Bundle args = new Bundle();
				args.putString( "message", message );
				showDialog(DIALOG_CONFIRM_UPDATE, args);
				return true;
			}
		} catch( RuntimeException e ) {}
		// Any RuntimeException while reading the entry is swallowed and reported as no dialog
		// shown.
		return false;
	}

	private Bitmap decodePreview(Boolean fileUri) {

		Bitmap bitmap;

		if (fileUri) {

			// The file branch needs a filesystem path, both for ExifInterface and for decodeFile.
			String path = getFilePathFromUri(getIntent().getData());

			int rotate = 0;
			if (path != null) {
				try {
					ExifInterface ei = new ExifInterface(path);
					// A missing tag reads as 0; like every value other than the three rotations,
					// it leaves rotate at 0, and flipped orientations are not handled.
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					default:
						break;
					}
				} catch (IOException e) {
					// nop
				}
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int size = 0;
			// The sample size bounds the side that ends up horizontal after rotation, since at 90
			// or 270 degrees the stored height becomes the width. Integer division already
			// truncates, so Math.round changes nothing. A 2048-wide image gives 4, a 1000-wide
			// image gives 1 (no reduction), and 512 or less leaves size 0 with sampling off.
			if (rotate % 180 == 0) {
				if (opts.outWidth > 512) {
					size = Math.round(opts.outWidth / 512);
				}
			} else {
				if (opts.outHeight > 512) {
					size = Math.round(opts.outHeight / 512);
				}
			}

			if (size != 0) {
				opts.inDither = true;
				opts.inSampleSize = size;
			}

			opts.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeFile(path, opts);

			// A rotated copy is built from the decoded bitmap, and then the original is recycled
			// to free its pixels.
			if (rotate != 0) {
				Matrix mtx = new Matrix();
				mtx.postRotate(rotate);
				Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
				bitmap.recycle();
				bitmap = b2;
			}

		} else {

			try {
				// The content branch reads through a file descriptor, applies no EXIF rotation and
				// bounds only the height; a 1536-high image gives sample size 3.
				ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(getIntent().getData(), "r");
				FileDescriptor fd = pfd.getFileDescriptor();

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, opt);

				int size = 0;
				if (opt.outHeight > 512) {
					size = Math.round(opt.outHeight / 512);
				}

				if (size != 0) {
					opt.inDither = true;
					opt.inSampleSize = size;
				}

				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opt);
				pfd.close();

			} catch (FileNotFoundException e) {
				// On either failure decodePreview returns null, and loadPreview passes that null
				// to previewView.
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}

		}

		return bitmap;

	}

	Bitmap captureSquareBitmap() {
		// Translating by the negative rect origin maps the square's top-left to (0,0) of the new
		// bitmap. The white fill shows wherever the zoomed image does not cover the square.
		Rect previewSquare = captureView.getSquareRect();
		Bitmap previewImage = Bitmap.createBitmap(previewSquare.width(), previewSquare.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(previewImage);
		canvas.translate(-previewSquare.left, -previewSquare.top);
		canvas.drawColor(Color.WHITE);

		previewView.drawImage(canvas);

		try {
			// The scaled copy is returned, and the finally block then recycles the full-size crop.
			return Bitmap.createScaledBitmap(previewImage, 512, 512, true);
		} finally {
			previewImage.recycle();
		}
	}

	//
	// Callbacks
	//

	@Override
	public void onResult(
			List<UpdateChecker.AppVersionInfo> appVersions,
			List<UpdateChecker.AppNotificationInfo> appNotifications ) {
		if (updateCheckPending) {
			showServerMessage(appVersions);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CAMERA_CAPTURE:
				// On success outputUri becomes the intent data, so decodePreview(true) reads the
				// new photo and onSaveInstanceState marks it captured.
				if (resultCode == Activity.RESULT_OK) {
					setIntent(getIntent().setData(outputUri));
					loadPreview(true);
				} else {
					// キャンセルされたら生成された画像ファイルを消す
					getContentResolver().delete(outputUri, null, null);
					finish();
				}
				break;
			case REQUEST_CROP_PHOTO:
				break;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit);

		//
		// Get controls
		//

		zoomState = new ZoomState();
		zoomGestureListener = new ZoomTouchListener();
		// One ZoomState is shared by the touch listener and previewView.
		zoomGestureListener.setZoomState(zoomState);

		previewView = (ZoomableImageView) findViewById(R.id.preview);
		previewView.setZoomState(zoomState);
		previewView.setOnTouchListener(zoomGestureListener);

		captureView = (PhotoCaptureView) findViewById(R.id.capture);

		cancelButton = findViewById(android.R.id.button1);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextButton = findViewById(android.R.id.button2);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until onResume re-enables it, which blocks repeated
				// taps; the bitmap is recycled as soon as startPhotoEffect returns.
				nextButton.setEnabled(false);
				Bitmap bitmap = captureSquareBitmap();
				AppNavigator.getInstance(PhotoEditActivity.this).startPhotoEffect(bitmap);
				bitmap.recycle();
			}
		});

		//
		// Parse intent and load preview image
		//

		if (savedInstanceState != null) {
			outputUri = savedInstanceState.getParcelable(STATE_OUTPUT_URI);
		}

		if (outputUri != null) {
			// Recreated after the camera was launched. A pending result arrives in
			// onActivityResult; an already captured photo is loaded again here.
			if (savedInstanceState.getBoolean(STATE_CAPTURED)) {
				setIntent(getIntent().setData(outputUri));
				loadPreview(true);
			}
		} else if (getIntent().getData() != null) {
			// For a passed-in image the preview is decoded through a content file descriptor, and
			// only this case starts the update check.
			loadPreview(false);

			UpdateChecker.checkForUpdates(getApplicationContext(), this);
			updateCheckPending = true;
		} else {
			// With no input, a new JPEG entry is inserted and its URI given to the camera as
			// EXTRA_OUTPUT, so the photo lands in it; onActivityResult deletes the entry if
			// capture is cancelled.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
							.putExtra(MediaStore.EXTRA_OUTPUT, outputUri),
					REQUEST_CAMERA_CAPTURE);
			AnalyticsTracker.getInstance(this).trackEvent("PageFlow", "ToCamera", "NailPhotoViewController", 1);
		}

	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_CONFIRM_UPDATE:
			String serverMessage = args.getString("message");
			if (TextUtils.isEmpty(serverMessage)) {
				serverMessage = getString(R.string.dialog_update_message);
			}
			// The dialog cannot be cancelled, and its key listener consumes every key except HOME,
			// so BACK does nothing. OK is the only way out: it opens the store page (ignored if no
			// app handles it), removes the dialog and finishes.
			builder = new AlertDialog.Builder(this)
					.setMessage(serverMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
							} catch (ActivityNotFoundException e) {
								// nop (ignore exception)
							}
							removeDialog(id);
							finish();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_HOME) {
								return false;
							}
							return true;
						}
					});
			return builder.create();
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The touch listener and zoomState observers are detached before the preview bitmap is
		// recycled.
		previewView.setOnTouchListener(null);
		zoomState.deleteObservers();

		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the button that its own click handler disabled, for when the user returns
		// from the next screen.
		nextButton.setEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_OUTPUT_URI, outputUri);
		// Captured is true only once the camera result has become the intent data, so onCreate
		// then reloads the preview itself instead of waiting for onActivityResult.
		outState.putBoolean(STATE_CAPTURED, outputUri != null && outputUri.equals(getIntent().getData()));
	}

}
