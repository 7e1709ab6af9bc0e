/*
 * Creates and migrates the SQLite file nailap.db at schema version 8 for the app's provider.
 * onCreate drops and builds the master table and six nail tables that share one column layout,
 * then fills master from the bundled asset cache-master.json inside a transaction. onUpgrade
 * always rebuilds master, adds columns to cute_nail in place so its rows survive, recreates other
 * nail tables according to the target version, and finally reloads master and resets a stored
 * preference. replaceMasterRows is package-visible so other provider code can refresh master with
 * the same delete-then-insert step.
 */
package jp.co.solnevan.android.apps.nailap.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.solnevan.android.apps.nailap.model.Master;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * DB関連のクラス
 */
final class NailapDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Kept to open the bundled asset in loadMasterFromAssets and to build AppPreferences at the
	 * end of onUpgrade.
	 */
	private final Context mContext;
	/** DBバージョン */
	private static final int DATABASE_VERSION = 8;
	/**
	 * Renaming the file would make the helper open a new, empty database and run onCreate again.
	 */
	private static final String DATABASE_NAME = "nailap.db";
	/** ログのタグ */
	private static final String TAG = "NailapDatabase";

	/**
	 * Evaluated once when the class loads, so changing the log level for the tag later does not
	 * switch debug logging on or off.
	 */
	private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
	
	public NailapDatabaseHelper(Context context) {
		// A null factory gives the default cursors; a stored version below DATABASE_VERSION makes
		// the framework call onUpgrade with the two versions.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	/**
	 * マスタ情報の再作成
	 * @param db
	 * @param rows
	 */
	static int replaceMasterRows(SQLiteDatabase db, ContentValues[] rows) {
		
		// Deletes every row (null where clause) and then inserts each given row; an empty array
		// leaves the table empty and returns 0. Nothing here is transactional, so callers needing
		// all-or-nothing must wrap it, as loadMasterFromAssets does.
		db.delete("master", null, null);
		for (ContentValues row : rows) {
			// insertOrThrow throws on any constraint failure, for example a row without japanese
			// breaking NOT NULL, so the returned count equals the number inserted whenever the
			// method returns normally.
			db.insertOrThrow("master", null, row);
		}
		
		return rows.length;
	}
	
	/**
	 * マスタテーブルの作成
	 * @param db
	 */
	private static void createMasterTable(SQLiteDatabase db) {
		
		// Dropping first makes the following CREATE IF NOT EXISTS always build a fresh table, so
		// all master rows are lost and callers must reload them.
		db.execSQL("DROP TABLE IF EXISTS master");
		
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("master");
		sb.append(" (");
		sb.append(MasterTable._ID); sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append("type"); sb.append(" TEXT    NOT NULL, ");
		sb.append("code"); sb.append(" INTEGER NOT NULL, ");
		sb.append("japanese");sb.append(" TEXT    NOT NULL, ");
		sb.append("english"); sb.append(" TEXT, ");
		
		sb.append("tag_type");sb.append(" TEXT, ");
		sb.append("icon_ja"); sb.append(" TEXT, ");
		sb.append("icon_en"); sb.append(" TEXT, ");
		// type, code, japanese and display_order are NOT NULL, so every row from the asset must
		// carry them or the insert throws.
		sb.append("display_order"); sb.append(" INTEGER NOT NULL)");
		final String CREATE_TABLE_SQL = sb.toString();
		
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * キュートネイルテーブルの作成
	 * @param db
	 */
	private static void createCuteNailTable(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS cute_nail");
		
		// nail_id is UNIQUE ON CONFLICT REPLACE: inserting an existing nail_id removes the old row
		// and inserts the new one with a new _id. Counts and timestamps are TEXT, which is why the
		// table classes convert numbers to strings.
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS cute_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * トップネイルテーブルの作成
	 * @param db
	 */
	private static void createTopNailTable(SQLiteDatabase db) {
		
		// Same column layout as cute_nail; the drop discards all cached rows whenever this is
		// called.
		db.execSQL("DROP TABLE IF EXISTS top_nail");
		
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS top_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	
	/**
	 * ページネイルテーブルの作成
	 * @param db
	 */
	private static void createPageNailTable(SQLiteDatabase db) {
		
		// Same layout again; onUpgrade calls this together with createTopNailTable.
		db.execSQL("DROP TABLE IF EXISTS page_nail");
		
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS page_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * トレンドネイルテーブルの作成
	 * @param db
	 */
	private static void createTrendNailTable(SQLiteDatabase db) {
		
		// Same layout; onUpgrade recreates it for every target version from 5 on.
		db.execSQL("DROP TABLE IF EXISTS trend_nail");
		
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS trend_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * ブラックリストネイルテーブルの作成
	 * @param db
	 */
	private static void createBlacklistNailTable(SQLiteDatabase db) {
		
		db.execSQL("DROP TABLE IF EXISTS blacklist_nail");
		
		// Full layout including gel_type and situation, used only by onCreate.
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS blacklist_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * ブラックリストネイルテーブルの作成(gel_type, situation列なし)
	 * @param db
	 */
	private static void createLegacyBlacklistNailTable(SQLiteDatabase db) {
		
		// Builds blacklist_nail without gel_type and situation; onUpgrade adds those two columns
		// afterwards, and since ALTER TABLE appends at the end the result has the same columns in
		// the same order as createBlacklistNailTable.
		db.execSQL("DROP TABLE IF EXISTS blacklist_nail");
		
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("blacklist_nail");
		sb.append(" (");
		// BookmarkNailTable._ID comes from BaseColumns and is the same _id name used by the other
		// tables.
		sb.append(BookmarkNailTable._ID); sb.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
		sb.append("nail_id"); sb.append(" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ");
		sb.append("category"); sb.append(" TEXT, ");
		sb.append("img"); sb.append(" TEXT, ");
		sb.append("title");sb.append(" TEXT, ");
		sb.append("color"); sb.append(" TEXT, ");
		sb.append("created_at"); sb.append(" TEXT, ");
		sb.append("comment_count"); sb.append(" TEXT, ");
		sb.append("like_count"); sb.append(" TEXT, ");
		sb.append("twitter_name"); sb.append(" TEXT, ");
		sb.append("consented"); sb.append(" TEXT, ");
		sb.append("design"); sb.append(" TEXT, ");
		sb.append("season"); sb.append(" TEXT, ");
		sb.append("operator"); sb.append(" TEXT, ");
		sb.append("areacategory"); sb.append(" TEXT, ");
		sb.append("parts"); sb.append(" TEXT, ");
		sb.append("date"); sb.append(" TEXT, ");
		sb.append("nailist"); sb.append(" TEXT, ");
		sb.append("user_id"); sb.append(" TEXT, ");
		sb.append("facebook_name"); sb.append(" TEXT, ");
		sb.append("account_type"); sb.append(" TEXT, ");
		sb.append("img_original"); sb.append(" TEXT, ");
		sb.append("img_100"); sb.append(" TEXT, ");
		sb.append("img_200"); sb.append(" TEXT )");
		final String CREATE_TABLE_SQL = sb.toString();
		
		db.execSQL(CREATE_TABLE_SQL);
	}
	
	/**
	 * ブックマークネイルテーブルの作成
	 * @param db
	 */
	private static void createBookmarkNailTable(SQLiteDatabase db) {
		
		// Same layout as the other nail tables; dropping it deletes every saved bookmark.
		db.execSQL("DROP TABLE IF EXISTS bookmark_nail");
		
		final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS bookmark_nail (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,nail_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, category TEXT, img TEXT, title TEXT, color TEXT, created_at TEXT, comment_count TEXT, like_count TEXT, twitter_name TEXT, consented TEXT, design TEXT, season TEXT, operator TEXT, areacategory TEXT, parts TEXT, date TEXT, nailist TEXT, user_id TEXT, facebook_name TEXT, account_type TEXT, img_original TEXT, img_100 TEXT, img_200 TEXT, gel_type TEXT, situation TEXT )";
		db.execSQL(CREATE_TABLE_SQL);
	}

	/**
	 * マスター情報の読み込み(assetsから)
	 * @param db
	 */
	private void loadMasterFromAssets(SQLiteDatabase db) {
		
		// The delete and all inserts commit together: if reading the asset or any insert throws,
		// setTransactionSuccessful is skipped and endTransaction rolls everything back. Because
		// onCreate and onUpgrade already run inside the helper's own transaction, such a failure
		// also marks that outer transaction as failed.
		db.beginTransaction();
		try {
			try {
				// The asset is parsed by Jackson into a Master object, whose toContentValuesArray
				// supplies the rows for replaceMasterRows.
				InputStream is = mContext.getAssets().open("cache-master.json");
				try {
					replaceMasterRows(db, new ObjectMapper().readValue(is, Master.class).toContentValuesArray());
				} finally {
					// Closes the stream whether parsing and inserting succeed or throw.
					is.close();
				}
			} catch (IOException e) {
				// Rethrows the IOException unchecked because onCreate and onUpgrade declare no
				// checked exceptions; it propagates out and the database open fails.
				throw new IllegalStateException(e.getMessage(), e);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		
		// The master table must exist before loadMasterFromAssets runs, so creation order matters;
		// the nail tables start empty.
		if (DEBUG) AppLog.debug(TAG, "### onCreate Start ###");

		createMasterTable(db);
		
		createCuteNailTable(db);
		
		createTopNailTable(db);
		
		createPageNailTable(db);
		
		createTrendNailTable(db);

		createBlacklistNailTable(db);
		createBookmarkNailTable(db);
		
		loadMasterFromAssets(db);
		
		if (DEBUG) AppLog.debug(TAG, "### onCreate End ###");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// With a read-only database no migration step runs and the schema stays at the old
		// version's layout.
		if (db.isReadOnly()) {
			return;
		}

		if (oldVersion != newVersion) {
			if (DEBUG) AppLog.debug(TAG, "### onUpgrade Start ###");
			if (Log.isLoggable(TAG, Log.WARN)) {
				AppLog.warn("Upgrade",
						String.format("Upgrading database from version %d to %d, which will destroy all old data",
								oldVersion, newVersion));
			}

			// マスター情報は再作成
			createMasterTable(db);
			
			// キュートネイルテーブルの変更
			if (oldVersion < 2 && 2 <= newVersion) {
				// cute_nail is altered rather than dropped so its rows are kept. Each block runs
				// only when the upgrade crosses its version: from 1 to 8 the blocks for 2, 3 and 7
				// all run, from 4 to 8 only the block for 7. ADD COLUMN fails if the column
				// already exists, so each must run at most once per database.
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN user_id TEXT");
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN facebook_name TEXT");
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN account_type TEXT");
			}
			
			// 画像サイズ対応
			if(oldVersion < 3 && 3 <= newVersion){
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN img_original TEXT");
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN img_100 TEXT");
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN img_200 TEXT");
			}
			
			// gel_type, situation 列の追加
			if(oldVersion < 7 && 7 <= newVersion){
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN gel_type TEXT");
				db.execSQL("ALTER TABLE cute_nail ADD COLUMN situation TEXT");
			}

			// トップネイル・ページネイルテーブルの再作成
			if(3 <= newVersion) {
				// This test uses only newVersion, so with version 8 top_nail and page_nail are
				// dropped and rebuilt on every upgrade, for example from 7 to 8 as well as from 1
				// to 8, losing their cached rows.
				createTopNailTable(db);
				createPageNailTable(db);
			}
			
			// トレンドネイルテーブルの再作成
			if(5 <= newVersion) {
				// Likewise depends only on newVersion, so trend_nail is rebuilt empty on every
				// upgrade to 5 or later.
				createTrendNailTable(db);
			}
			
			// ブラックリストテーブルの変更
			if (oldVersion < 6 && 6 <= newVersion) {
				// Runs only when crossing version 6, rebuilding blacklist_nail empty in the legacy
				// layout. From 6 to 8 only the ALTERs below run, and from 7 to 8 the table is
				// untouched. It must come before those ALTERs, or the rebuild would drop the
				// columns they add.
				createLegacyBlacklistNailTable(db);
			}
			
			// gel_type, situation 列の追加
			if(oldVersion < 7 && 7 <= newVersion){
				db.execSQL("ALTER TABLE blacklist_nail ADD COLUMN gel_type TEXT");
				db.execSQL("ALTER TABLE blacklist_nail ADD COLUMN situation TEXT");
			}
			
			// ブックマークネイルテーブルの再作成
			if(8 <= newVersion) {
				// Depends only on newVersion, so every upgrade to 8 or later drops and rebuilds
				// bookmark_nail, deleting saved bookmarks.
				createBookmarkNailTable(db);
			}
			
			// マスター情報は再作成
			loadMasterFromAssets(db);
			// Reached only after loadMasterFromAssets has returned, so if loading throws, the
			// stored master last-update value is left unchanged.
			AppPreferences preferences = new AppPreferences(mContext);
			preferences.setMasterLastUpdate("");

			if (DEBUG) AppLog.debug(TAG, "### onUpgrade Ended ###");
		}
	}
}
