/*
 * Runs a filter screen where the user picks at most one master-table code for each of seven
 * categories: color, design, taste, scene, gel type, season and parts. The result goes back to the
 * calling activity as Intent extras. Each category's TextView keeps two things: its text is the
 * display name, and its tag is the chosen code (a null tag means no choice). onCreate fills the
 * views from the "FILTER" parcel, the single-choice dialogs rewrite text and tag, and submitSearch
 * turns the tags into extras. The static helpers use the same extra keys to build ordered API
 * parameter maps from such an Intent or from a FilterInfo.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.model.FilterInfo;
import jp.co.solnevan.android.apps.nailap.provider.MasterTable;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;
import jp.co.solnevan.android.apps.nailap.ui.PressTintTouchListener;

/**
 * Receives clicks from the reset and search buttons through onClick and from the action bar's
 * cancel button through onActionButtonClick.
 */
public final class MoreFilterActivity extends BetterActivity implements View.OnClickListener,
		ActionBar.OnActionButtonClickListener {
	
	/**
	 * Passing this zero-length array makes toArray allocate a new array of the right size, typed
	 * as CharSequence[] as setSingleChoiceItems requires.
	 */
	private static final CharSequence[] EMPTY_ITEMS = new CharSequence[0];
	
	private ActionBar mActionBar;
	
	/**
	 * Text button added to the action bar in onCreate. onActionButtonClick compares the clicked
	 * view against it.
	 */
	private Button mCancel;
	
	/** 色： */
	public TextView mColor;
	
	/** デザイン： */
	public TextView mDesign;
	
	/** テイスト： */
	public TextView mTaste;
	
	/** シーン： */
	public TextView mSituation;

	/** タイプ： */
	public TextView mType;

	/** シーズン： */
	public TextView mSeason;

	/** パーツ： */
	public TextView mParts;

	/**
	 * Read from the "FILTER" parcel only to seed the views in onCreate and never written back. The
	 * user's choices leave this screen as result extras.
	 */
	private FilterInfo filterInfo;
	
	/**
	 * Chooses the japanese or english column for every name lookup. It is saved and restored
	 * across recreation, so the names keep one language even if the locale changes meanwhile.
	 */
	private boolean isJapan;
	
	/** 0: ランキング、1: 新着 */
	private int searchType;
	
	/**
	 * 結果の{@link Intent}から検索条件を読み込んで{@link FilterInfo}に設定し、
	 * API呼び出しに使用するマップを返すユーティリティです。
	 * 
	 * @param intent インテント
	 * @param info 設定先の検索情報
	 * @return マップ
	 */
	public static LinkedHashMap<String, String> loadFilterFromIntent(
			Intent intent, FilterInfo info) {
		// Returns null if the intent is null, and then info is left untouched. Otherwise info must
		// be non-null, and each of the seven fields is overwritten even when its extra is missing,
		// so old values are cleared. Only non-empty values enter the map. For example, color="3"
		// with no design extra gives info.color="3", info.design=null and the map {color=3}. The
		// taste value travels under the key "category".
		LinkedHashMap<String, String> params = null;

		if (intent != null) {
			params = new LinkedHashMap<String, String>();
			{
				String color = intent.getStringExtra("color");
				info.color = color;
				if (!TextUtils.isEmpty(color)) {
					params.put("color", color);
				}
			}
			{
				String design = intent.getStringExtra("design");
				info.design = design;
				if (!TextUtils.isEmpty(design)) {
					params.put("design", design);
				}
			}
			{
				String taste = intent.getStringExtra("category");
				info.category = taste;
				if (!TextUtils.isEmpty(taste)) {
					params.put("category", taste);
				}
			}
			{
				String situation = intent.getStringExtra("situation");
				info.situation = situation;
				if (!TextUtils.isEmpty(situation)) {
					params.put("situation", situation);
				}
			}
			{
				String gelType = intent.getStringExtra("gel_type");
				info.gel_type = gelType;
				if (!TextUtils.isEmpty(gelType)) {
					params.put("gel_type", gelType);
				}
			}
			{
				String season = intent.getStringExtra("season");
				info.season = season;
				if (!TextUtils.isEmpty(season)) {
					params.put("season", season);
				}
			}
			{
				String parts = intent.getStringExtra("parts");
				info.parts = parts;
				if (!TextUtils.isEmpty(parts)) {
					params.put("parts", parts);
				}
			}
		}
		
		return params;
	}
	
	/**
	 * {@link FilterInfo}を、API呼び出しに使用するマップに変換するユーティリティです。
	 * 
	 * @param info 検索情報
	 * @return マップ
	 */
	public static LinkedHashMap<String, String> filterInfoToMap(FilterInfo info) {
		// Uses the same keys and insertion order as loadFilterFromIntent, and skips empty fields.
		// A null info gives null rather than an empty map.
		LinkedHashMap<String, String> params = null;
		
		if (info != null) {
			params = new LinkedHashMap<String, String>();
			if (!TextUtils.isEmpty(info.color)) {
				params.put("color", info.color);
			}
			if (!TextUtils.isEmpty(info.design)) {
				params.put("design", info.design);
			}
			if (!TextUtils.isEmpty(info.category)) {
				params.put("category", info.category);
			}
			if (!TextUtils.isEmpty(info.situation)) {
				params.put("situation", info.situation);
			}
			if (!TextUtils.isEmpty(info.gel_type)) {
				params.put("gel_type", info.gel_type);
			}
			if (!TextUtils.isEmpty(info.season)) {
				params.put("season", info.season);
			}
			if (!TextUtils.isEmpty(info.parts)) {
				params.put("parts", info.parts);
			}
		}
		
		return params;
	}
	
	/**
	 * インテントの "type" と "code" を、API呼び出しに使用するマップに変換します。
	 * @param intent インテント
	 * @return マップ
	 */
	public static LinkedHashMap<String, String> paramsFromIntent(Intent intent) {
		// Builds at most one entry, keyed by the extra "type". An unrecognised or missing type
		// gives an empty map. The code is put even when it is null. "area_category" becomes the
		// key "areacategory", and "operator" is accepted here although this screen offers no
		// choice for it.
		LinkedHashMap<String, String> params = null;
		
		if (intent != null) {
			params = new LinkedHashMap<String, String>();
			String type = intent.getStringExtra("type");
			String code = intent.getStringExtra("code");
			if ("03_taste".equals(type)) {
				params.put("category", code);
			} else if ("01_color".equals(type)) {
				params.put("color", code);
			} else if ("area_category".equals(type)) {
				params.put("areacategory", code);
			} else if ("02_design".equals(type)) {
				params.put("design", code);
			} else if ("situation".equals(type)) {
				params.put("situation", code);
			} else if ("gel_type".equals(type)) {
				params.put("gel_type", code);
			} else if ("season".equals(type)) {
				params.put("season", code);
			} else if ("operator".equals(type)) {
				params.put("operator", code);
			} else if ("parts".equals(type)) {
				params.put("parts", code);
			}
		}

		return params;
	}
	
	/**
	 * インテントの "type" と "code" を検索情報に設定し、マップに変換します。
	 * @param intent インテント
	 * @param filter 設定先の検索情報
	 * @return マップ
	 */
	public static LinkedHashMap<String, String> applyIntentToFilter(Intent intent, FilterInfo filter) {
		// Uses the same type-to-key mapping as paramsFromIntent, and also writes the code into the
		// matching FilterInfo field. area_category and operator have no such field, so they only
		// reach the map. filter must be non-null whenever type matches a case that writes to it.
		LinkedHashMap<String, String> params = null;
		
		if (intent != null) {
			params = new LinkedHashMap<String, String>();
			String type = intent.getStringExtra("type");
			String code = intent.getStringExtra("code");
			if ("03_taste".equals(type)) {
				filter.category = code;
				params.put("category", code);
			} else if ("01_color".equals(type)) {
				filter.color = code;
				params.put("color", code);
			} else if ("area_category".equals(type)) {
				params.put("areacategory", code);
			} else if ("02_design".equals(type)) {
				filter.design = code;
				params.put("design", code);
			} else if ("situation".equals(type)) {
				filter.situation = code;
				params.put("situation", code);
			} else if ("gel_type".equals(type)) {
				filter.gel_type = code;
				params.put("gel_type", code);
			} else if ("season".equals(type)) {
				filter.season = code;
				params.put("season", code);
			} else if ("operator".equals(type)) {
				params.put("operator", code);
			} else if ("parts".equals(type)) {
				filter.parts = code;
				params.put("parts", code);
			}
		}

		return params;
	}

	private Dialog createChoiceDialog(int titleResId,
			final String masterType, final TextView textView) {
		
		// Builds the analytics action name. With searchType 0, "To" becomes "ToRanking", so
		// "01_color" gives "ToRankingColor". With searchType 1 it becomes "ToNew". For an
		// unmatched masterType the name stays empty.
		String action = "";
		if ("01_color".equals(masterType)) {	//色
			action = "ToColor";
		} else if ("02_design".equals(masterType)) {	//デザイン
			action = "ToDesign";
		} else if ("03_taste".equals(masterType)) {	//テイスト
			action = "ToTaste";
		} else if ("situation".equals(masterType)) {	//シーン
			action = "ToSituation";
		} else if ("gel_type".equals(masterType)) {	//タイプ
			action = "ToType";
		} else if ("season".equals(masterType)) {	//シーズン
			action = "ToSeason";
		} else if ("parts".equals(masterType)) {	//パーツ
			action = "ToParts";
		}
		if(this.searchType == 0){
			action = action.replace("To", "ToRanking");
		}else if(this.searchType == 1){
			action = action.replace("To", "ToNew");
		}
		AnalyticsTracker pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
		pickGoogleAnalytics.trackEvent("PageFlow", action, "SearchViewController", 1);

		
		// Master rows of this type come back sorted by display_order. Their count only presizes
		// the lists.
		final Cursor c = getContentResolver().query(MasterTable.CONTENT_URI,
				new String[] { "code", "japanese", "english" },
				"type = ?", new String[] { masterType }, "display_order");

		int n = c.getCount();
		final ArrayList<String> codes = new ArrayList<String>(n);
		final ArrayList<String> names = new ArrayList<String>(n);

		// 指定しないを追加
		codes.add(null);
		// Index 0 pairs the "none" label with the null code added just above, so choosing it
		// clears the tag. Master row i lands at index i+1, which keeps codes and names aligned for
		// the click handler.
		names.add(getString(R.string.none));

		try {
			int cc = c.getColumnIndex("code");
			// The language flag picks which name column fills the list.
			final int cn = isJapan
					? c.getColumnIndex("japanese")
					: c.getColumnIndex("english");
			while (c.moveToNext()) {
				codes.add(c.getString(cc));
				names.add(c.getString(cn));
			}
		} finally {
			c.close();
		}

		// The pre-checked item is the entry equal to the view's current text. If nothing matches,
		// indexOf gives -1 and no item is checked.
		final Dialog d = new AlertDialog.Builder(this)
				.setTitle(titleResId)
				.setSingleChoiceItems(names.toArray(EMPTY_ITEMS), names.indexOf(textView.getText()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores the name as text and the code as tag. submitSearch later
								// reads only the tag.
								final String name = names.get(which);
								final String code = codes.get(which);
								textView.setText(name);
								textView.setTag(code);
								dialog.dismiss();
							}
						}).create();
		return d;
	}

	private String lookupName(final String masterType, final String code) {
		// Returns the name from the first matching row, or the "none" string if no row exists.
		// onCreate relies on that fallback to test whether a category has any entries.
		Cursor c = getContentResolver().query(MasterTable.CONTENT_URI,
				new String[] { "japanese", "english" },
				"type = ? AND code = ?",
				new String[] { masterType, code }, null);
		try {
			final int cn = isJapan
					? c.getColumnIndex("japanese")
					: c.getColumnIndex("english");
			while (c.moveToNext()) {
				return c.getString(cn);
			}
		} finally {
			c.close();
		}
		return getString(R.string.none);
	}

	/**
	 * Logs "RankingReset" or "NewReset", then returns every view to "none" with a null tag.
	 * Nothing is returned to the caller until search is pressed.
	 */
	private void resetFilters() {
		String action = "Reset";
		if(this.searchType == 0){
			action = "Ranking" + action;
		}else if(this.searchType == 1){
			action = "New" + action;
		}
		
		AnalyticsTracker pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
		pickGoogleAnalytics.trackEvent("Action", action, "SearchViewController", 1);

		
		final String defStr = getString(R.string.none);

		mColor.setText(defStr);
		mColor.setTag(null);

		mDesign.setText(defStr);
		mDesign.setTag(null);

		mTaste.setText(defStr);
		mTaste.setTag(null);

		mType.setText(defStr);
		mType.setTag(null);

		mSituation.setText(defStr);
		mSituation.setTag(null);

		mSeason.setText(defStr);
		mSeason.setTag(null);

		mParts.setText(defStr);
		mParts.setTag(null);
	}

	/**
	 * Each non-empty tag becomes an extra under the key loadFilterFromIntent reads back. Its
	 * display name is appended to label with ", ", and an event is logged. Even with no choices
	 * the result is RESULT_OK, carrying no extras.
	 */
	private void submitSearch() {
		String action = "Search";
		if(this.searchType == 0){
			action = "Ranking" + action;
		}else if(this.searchType == 1){
			action = "New" + action;
		}
		
		AnalyticsTracker pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
		pickGoogleAnalytics.trackEvent("Action", action, "SearchViewController", 1);
		
		Intent result = new Intent();
		String label = "";
		
		String event = "";
		// "RankingSearchInput" for searchType 0, "SearchInput" for 1. Any other value leaves the
		// event category empty.
		if(this.searchType == 0){
			event = "RankingSearchInput";
		}else if(this.searchType == 1){
			event = "SearchInput";
		}
		
		//色
		String colorCode = (String) mColor.getTag();
		if (!TextUtils.isEmpty(colorCode)) {
			result.putExtra("color", colorCode);
			label += mColor.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Color", "SearchViewController;" + colorCode, 1);
		}
		//デザイン
		String designCode = (String) mDesign.getTag();
		if (!TextUtils.isEmpty(designCode)) {
			result.putExtra("design", designCode);
			label += mDesign.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Design", "SearchViewController;" + designCode, 1);
		}
		//テイスト
		String tasteCode = (String) mTaste.getTag();
		if (!TextUtils.isEmpty(tasteCode)) {
			result.putExtra("category", tasteCode);
			label += mTaste.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Taste", "SearchViewController;" + tasteCode, 1);
		}
		//シーン
		String situationCode = (String) mSituation.getTag();
		if (!TextUtils.isEmpty(situationCode)) {
			result.putExtra("situation", situationCode);
			label += mSituation.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Situation", "SearchViewController;" + situationCode, 1);
		}
		//タイプ
		String typeCode = (String) mType.getTag();
		if (!TextUtils.isEmpty(typeCode)) {
			result.putExtra("gel_type", typeCode);
			label += mType.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Type", "SearchViewController;" + typeCode, 1);
		}
		//シーズン
		String seasonCode = (String) mSeason.getTag();
		if (!TextUtils.isEmpty(seasonCode)) {
			result.putExtra("season", seasonCode);
			label += mSeason.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Season", "SearchViewController;" + seasonCode, 1);
		}
		//パーツ
		String partsCode = (String) mParts.getTag();
		if (!TextUtils.isEmpty(partsCode)) {
			result.putExtra("parts", partsCode);
			label += mParts.getText() + ", ";
			AnalyticsTracker.getInstance(this).trackEvent(event,"Parts", "SearchViewController;" + partsCode, 1);
		}
		
		// Removes the trailing ", " left by the last entry: "Red, Simple, " becomes "Red, Simple".
		// With no choices, no label extra is added.
		if (!TextUtils.isEmpty(label)) {
			result.putExtra("label", label.substring(0, label.length() - 2));
		}
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored flag wins over the current locale, so names keep the language of the first
		// launch.
		if (savedInstanceState != null) {
			isJapan = savedInstanceState.getBoolean("isJapanese");
		} else {
			isJapan = LocaleUtil.isJapanese();
		}

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// searchType defaults to 1 when the extra is absent. The extras bundle and its "FILTER"
		// parcel must both be present, because filterInfo fields are read without null checks
		// below.
		this.searchType = intent.getIntExtra("searchType", 1);
		this.filterInfo = bundle.getParcelable("FILTER");
		setContentView(R.layout.activity_more_filter);
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setTitle(getTitle());
		mActionBar.setBackButtonEnabled(false);
		mCancel = mActionBar.addTextButton(getString(R.string.edit_cancel));
		mActionBar.setActionButtonListener(this);

		// 色
		mColor = (TextView) findViewById(R.id.txt_color);
		String color = filterInfo.color;
		if (!TextUtils.isEmpty(color)) {
			String color_name = lookupName("01_color", color);
			mColor.setText(color_name);
			mColor.setTag(color);
		}

		// デザイン
		mDesign = (TextView) findViewById(R.id.txt_design);
		String design = filterInfo.design;
		if (!TextUtils.isEmpty(design)) {
			String design_name = lookupName("02_design", design);
			mDesign.setText(design_name);
			mDesign.setTag(design);
		}

		// テイスト
		mTaste = (TextView) findViewById(R.id.txt_taste);
		String taste = filterInfo.category;
		if (!TextUtils.isEmpty(taste)) {
			String taste_name = lookupName("03_taste", taste);
			mTaste.setText(taste_name);
			mTaste.setTag(taste);
		}

		// Reference string for the lookupName fallback, compared against below.
		final String none = getString(R.string.none);
		
		// タイプ
		mType = (TextView) findViewById(R.id.txt_geltype);
		// The gel type button is made visible only when the master table has a gel_type row with
		// code "1". Otherwise the button keeps its layout visibility and the view is not seeded
		// from filterInfo.
		if (!none.equals(lookupName("gel_type", "1"))) {
			findViewById(R.id.btn_geltype).setVisibility(View.VISIBLE);

			String type = filterInfo.gel_type;
			if (!TextUtils.isEmpty(type)) {
				String type_name = lookupName("gel_type", type);
				mType.setText(type_name);
				mType.setTag(type);
			}
		}
		
		// シーン
		mSituation = (TextView) findViewById(R.id.txt_situation);
		// Same presence test as gel type, applied to the scene category.
		if (!none.equals(lookupName("situation", "1"))) {
			findViewById(R.id.btn_situation).setVisibility(View.VISIBLE);

			String scene = filterInfo.situation;
			if (!TextUtils.isEmpty(scene)) {
				String scene_name = lookupName("situation", scene);
				mSituation.setText(scene_name);
				mSituation.setTag(scene);
			}
		}
		
		// シーズン
		mSeason = (TextView) findViewById(R.id.txt_season);
		String season = filterInfo.season;
		if (!TextUtils.isEmpty(season)) {
			String season_name = lookupName("season", season);
			mSeason.setText(season_name);
			mSeason.setTag(season);
		}
		
		// パーツ
		mParts = (TextView) findViewById(R.id.txt_parts);
		String parts = filterInfo.parts;
		if (!TextUtils.isEmpty(parts)) {
			String parts_name = lookupName("parts", parts);
			mParts.setText(parts_name);
			mParts.setTag(parts);
		}
		
		// Dialog ids 1 to 7 match the cases in onCreateDialog, which picks the master type and the
		// target view.
		findViewById(R.id.btn_color).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1);
			}
		});
		findViewById(R.id.btn_design).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2);
			}
		});
		findViewById(R.id.btn_taste).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(3);
			}
		});
		findViewById(R.id.btn_geltype).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(4);
			}
		});
		findViewById(R.id.btn_situation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(5);
			}
		});
		findViewById(R.id.btn_season).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(6);
			}
		});
		findViewById(R.id.btn_parts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(7);
			}
		});
		
		// Both buttons get a press tint and route their clicks to this activity's onClick.
		Button btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnTouchListener(new PressTintTouchListener());
		btnReset.setOnClickListener(this);
        
        Button btnSearchSubmit = (Button) findViewById(R.id.btn_search);
        btnSearchSubmit.setOnTouchListener(new PressTintTouchListener());
        btnSearchSubmit.setOnClickListener(this);
	}

	/**
	 * Dialogs shown with showDialog are created here only on first use of an id, so both the list
	 * contents and these events come from the first opening. Cases 2 to 7 log an unprefixed "To…"
	 * event in addition to the prefixed one logged in createChoiceDialog. Any other id throws.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Hides the soft keyboard before the dialog opens, when a view holds focus.
		final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		final View focus = getCurrentFocus();
		if (focus != null) {
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		switch (id) {
		case 1: // 色
			return createChoiceDialog(R.string.color, "01_color", mColor);
		case 2: // デザイン
			AnalyticsTracker pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToDesign", "SearchViewController", 1);

			return createChoiceDialog(R.string.design, "02_design", mDesign);
		case 3: // テイスト
			pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToTaste", "SearchViewController", 1);			
			return createChoiceDialog(R.string.taste, "03_taste", mTaste);
		case 4: // タイプ
			pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToType", "SearchViewController", 1);
			return createChoiceDialog(R.string.geltype, "gel_type", mType);
		case 5: // シーン
			pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToSituation", "SearchViewController", 1);
			return createChoiceDialog(R.string.situation, "situation",
					mSituation);
		case 6: // シーズン
			pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToSeason", "SearchViewController", 1);
			return createChoiceDialog(R.string.season, "season", mSeason);
		case 7: // パーツ
			pickGoogleAnalytics= AnalyticsTracker.getInstance(this.getApplicationContext());
			pickGoogleAnalytics.trackEvent("PageFlow", "ToParts", "SearchViewController", 1);
			return createChoiceDialog(R.string.parts, "parts", mParts);
		default:
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Logs a screen view on every resume, including the return from a dialog or from the
		// background.
		AnalyticsTracker pickGoogleAnalytics= AnalyticsTracker.getInstance(this);
		pickGoogleAnalytics.trackScreen("SearchViewController");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the language chosen at first launch for the restore in onCreate.
		outState.putBoolean("isJapanese", isJapan);
	}

	@Override
	public void onActionButtonClick(View v) {
		// Finishes without setResult, so the caller receives RESULT_CANCELED and the choices are
		// dropped.
		if (v.equals(mCancel)) {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the reset and search button ids are handled; other views are ignored.
		switch (v.getId()) {
		case R.id.btn_reset:
			resetFilters();
			break;
		case R.id.btn_search:
			submitSearch();
			break;
		default:
			break;
		}
	}

}
