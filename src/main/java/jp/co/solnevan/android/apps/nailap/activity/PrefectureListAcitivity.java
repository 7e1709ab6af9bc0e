/*
 * Lets the user choose a prefecture and returns it to the caller as the "prefecture" string extra
 * with RESULT_OK, then finishes. The list shows prefecture_label. Row 0 returns an empty string,
 * and row 1 returns that row's label directly. Rows 2 to 8 open region dialogs through showDialog
 * ids 1 to 7. A choice in a dialog goes through selectPrefecture, which sets the result and
 * finishes. The back button finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.PrefectureAdapter;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterListActivity;

public final class PrefectureListAcitivity extends BetterListActivity implements ActionBar.OnActionButtonClickListener {

	private ActionBar actionBar;
	private PrefectureAdapter prefectureAdapter;

	/**
	 * Builds a single-choice list from the string array with the first entry pre-checked. Tapping
	 * an entry returns that label and dismisses the dialog.
	 */
	private Dialog createPrefectureDialog(final int id) {

		final String[] labels = getResources().getStringArray(id);
		final Dialog dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(labels, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {

						selectPrefecture(labels, which);

						dialog.dismiss();
					}
				}).create();

		return dialog;
	}

	/**
	 * Only an index below labels.length sets a result; otherwise the activity stays open.
	 */
	private void selectPrefecture(final String[] labels, final int which) {

		if(labels != null && which < labels.length) {

			final String prefecture = labels[which];
			setResult(RESULT_OK, new Intent().putExtra("prefecture", prefecture));
			finish();
		}
	}

	@Override
	public void onActionButtonClick(final View v) {

		// Only the back button is handled; clicks with other ids are ignored.
		switch(v.getId()) {
		case R.id.actionbar_back: {
			finish();
			break;
		}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getIntent().getExtras();

		setContentView(R.layout.activity_user_list);

		actionBar = (ActionBar)findViewById(R.id.actionbar);
		actionBar.setTitle(getTitle());
		actionBar.setBackButtonEnabled(true);
		actionBar.setActionButtonListener(this);

		// Adapter rows line up with the positions handled in onListItemClick.
		prefectureAdapter = new PrefectureAdapter(this, getResources().getStringArray(R.array.prefecture_label));
		setListAdapter(prefectureAdapter);
	}

	/**
	 * Dialog ids 1–7 must match the showDialog calls in onListItemClick. Any other id throws. The
	 * keyboard is hidden before the dialog appears, when a view holds focus.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		final InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		final View focus = getCurrentFocus();
		if (focus != null) {
			im.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		final Dialog dialog;
		switch(id) {
		case 1:
			dialog = createPrefectureDialog(R.array.tohoku_label);
			break;
		case 2:
			dialog = createPrefectureDialog(R.array.kantou_label);
			break;
		case 3:
			dialog = createPrefectureDialog(R.array.cyubu_label);
			break;
		case 4:
			dialog = createPrefectureDialog(R.array.kinki_label);
			break;
		case 5:
			dialog = createPrefectureDialog(R.array.cyugoku_label);
			break;
		case 6:
			dialog = createPrefectureDialog(R.array.shikoku_label);
			break;
		case 7:
			dialog = createPrefectureDialog(R.array.kyusyu_label);
			break;
		default:
			throw new IllegalArgumentException();
		}

		return dialog;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {

		// For positions 2 to 8 the dialog id is the position minus one. For example, position 3
		// calls showDialog(2), which opens the kantou_label dialog, and picking its second entry
		// returns kantou_label[1]. Positions above 8 do nothing.
		switch(position) {
		case 0: {
			setResult(RESULT_OK, new Intent().putExtra("prefecture", ""));
			finish();
			break;
		}
		case 1: {
			// Reads the same array the adapter shows, so the returned label is the text of row 1.
			selectPrefecture(getResources().getStringArray(R.array.prefecture_label), position);
			break;
		}
		case 2: {
			showDialog(1);
			break;
		}
		case 3: {
			showDialog(2);
			break;
		}
		case 4: {
			showDialog(3);
			break;
		}
		case 5: {
			showDialog(4);
			break;
		}
		case 6: {
			showDialog(5);
			break;
		}
		case 7: {
			showDialog(6);
			break;
		}
		case 8: {
			showDialog(7);
			break;
		}
		}
	}
}
