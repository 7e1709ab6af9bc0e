/*
 * Fetches a list of feature articles from the "/special" API, lays it out as numbered sections,
 * and on a tap downloads the article's zip archive, extracts it under the app's external "pdf"
 * directory and hands the result to an external PDF viewer. The path runs onCreate → loadSpecial →
 * showSpecial → onItemClick → PdfDownloadTask → openPdf, with the "pdf_download" preference store
 * recording extracted paths so later taps open them directly and cleanOldPdfs can delete files it
 * does not list. The activity also holds a salon search flow: startLocationSearch polls once a
 * second for a location fix, searchSalons sends it off, and showAreas fills up to three area
 * filter checkboxes and the salon list. Timer creation and teardown share timerLock, and the poll
 * callbacks run on the thread that started the search through a Handler. The tab host is hidden in
 * both locale branches of onCreate, so the feature list is the only visible page.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.abtest.AbTest;
import jp.co.solnevan.android.apps.nailap.abtest.AbTestRepository;
import jp.co.solnevan.android.apps.nailap.adapter.SalonAdapter;
import jp.co.solnevan.android.apps.nailap.adapter.SpecialAdapter;
import jp.co.solnevan.android.apps.nailap.model.ContentsData;
import jp.co.solnevan.android.apps.nailap.model.Salon;
import jp.co.solnevan.android.apps.nailap.model.SalonListData;
import jp.co.solnevan.android.apps.nailap.model.SalonSearchLocation;
import jp.co.solnevan.android.apps.nailap.model.Section;
import jp.co.solnevan.android.apps.nailap.model.Special;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.SalonSearchTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.ListLoadingHelper;
import jp.co.solnevan.android.apps.nailap.preferences.LocaleUtil;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

// --------------------------------------------------
// 特集
// --------------------------------------------------
public class SpecialActivity extends BetterActivity implements LocationListener, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener {

    /**
     * Obtained in onCreate; startLocationSearch and stopLocationSearch both return early when it
     * is null.
     */
    private LocationManager locationManager;             // 位置取得API
    /**
     * Latest fix accepted by onLocationChanged; the timer tick reads it, triggers a search when
     * non-null, then clears it so the next search waits for a fresh fix.
     */
    private Location lastLocation;
    /**
     * Created in startLocationSearch and cancelled and nulled in stopLocationSearch, both under
     * timerLock; a non-null value also means location updates are registered.
     */
    Timer timer;
    /**
     * Grows by 1000 on each tick without a fix; the tick shows a "searching" toast at 1000 and
     * gives up once it exceeds 15000.
     */
    long elapsedMillis;
    int retryCount;
    /**
     * Set to "NONE" by initSearch and chosen from the location types in searchSalons; also sent as
     * the label of the error tracking event.
     */
    private String searchType;      // 検索タイプ
    /**
     * Comma-joined location types of the result lists that contain salons, e.g. types X and Y give
     * "X,Y"; empty when none do, "NONE" before a search.
     */
    private String areaLabels;      // 表示中のエリア区分
    private Set<String> selectedAreas;  // 選択されたエリア
    /**
     * Kept and reused so a new message replaces the text of the showing toast instead of queueing
     * another one.
     */
    private Toast toast = null;
    private LinearLayout areaContainer;     // エリア絞り込みコンテナ
    /**
     * The three checkboxes are indexed in showAreas by the position of each result list in the
     * search response.
     */
    private CheckBox areaCheckBox1;         // エリア絞り込み1
    private CheckBox areaCheckBox2;         // エリア絞り込み2
    private CheckBox areaCheckBox3;         // エリア絞り込み3
    private TextView salonCountView;        // サロン件数表示用
    private ListView salonListView;         // サロン一覧
    private SalonAdapter salonAdapter;      // サロン一覧アダプタ
    private ListLoadingHelper salonProgress;     // ローディング
    private AppPreferences configStore;
    /**
     * Case name of A/B test "2.9", defaulting to "C"; it decides whether initSearch starts a
     * location search and which search type a HOME location gets.
     */
    private String abTestCase;              // A/Bテストケース

    // --------------------------------------------------
    // タブ
    // --------------------------------------------------
    private TabHost tabHost;
    /**
     * showAreas shows exactly one of this view and emptyLayout, depending on whether any salons
     * were found.
     */
    private TextView emptyView;             // 件数ありの表示
    private LinearLayout emptyLayout;       // 件数なしの定型文

    // --------------------------------------------------
    // 特集
    // --------------------------------------------------
    private ListView specialListView;
    /**
     * Created on the first successful showSpecial together with the list header and footer; while
     * it is null onItemClick ignores taps.
     */
    private SpecialAdapter specialAdapter;
    private ListLoadingHelper specialProgress;
    /**
     * Makes onTabChanged load the feature list only the first time the "special" tab is chosen.
     */
    private boolean specialTabLoaded;
    /**
     * Stores the extension-less paths of successfully extracted archives; onItemClick checks it
     * before downloading and cleanOldPdfs keeps only the files listed in it.
     */
    private NamedPreferences pdfCache;
    /**
     * Holds the most recently started download; each uncached tap replaces it with a new task.
     */
    private PdfDownloadTask downloadTask = null;
    /**
     * External files directory plus "/pdf"; onCreate sets it only when external storage is
     * mounted, otherwise it stays null.
     */
    private String pdfDirectory;

    /**
     * Screen name last sent to analytics, chosen in onResume and onTabChanged.
     */
    private String trackingPage;    // トラッキング名

    // --------------------------------------------------
    // PdfDownloadTask
    // --------------------------------------------------
    public class PdfDownloadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Set by the progress dialog's cancel button or cancel listener on the UI thread and read
         * after each chunk in the download loop. The task downloads urls[0] into pdfDirectory,
         * extracts every file entry beside it, deletes the archive and returns 0, or -1 on any
         * exception; onPostExecute then caches and opens the path.
         */
        private boolean cancelled = false;
        private ProgressDialog progressDialog;
        private File pdfFile;
        /**
         * These stream, channel and lock fields are reused first for the archive download and then
         * for each extracted entry, so closeStreams always closes the most recently opened set.
         */
        private InputStream inputStream;
        private FileOutputStream outputStream;
        private FileChannel fileChannel;
        private FileLock fileLock;
        private ZipInputStream zipStream;
        private File extractedFile;
        /**
         * Archive path with ".zip" removed, e.g. pdfDirectory/abc.zip becomes pdfDirectory/abc,
         * matching what buildPdfPath computes for the same URL so the cache lookup in onItemClick
         * finds it. openPdf opens that path, which names an extracted file only if the archive
         * holds an entry with that name at its top level.
         */
        private String pdfPathNoExt;

        /** データ取得用InputStream オープン */
        private InputStream openStream(URI url) throws ClientProtocolException, IOException {
            // Plain GET with 30-second connect and read timeouts; a status other than 200 returns
            // null, which makes the first read in download throw and its catch return -1.
            HttpGet method = new HttpGet(url);

            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);

            HttpClient client = new DefaultHttpClient(params);

            // HTTPリクエストを実行
            HttpResponse response = client.execute(method);
            // ステータスチェック
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                // 正常な応答でない場合はnullを返す
                return null;
            }

            return response.getEntity().getContent();
        }

        /** すべてのストリームを閉じる */
        private void closeStreams() throws Exception {
            // Releases the lock before closing the streams and the channel that own it; an
            // exception from any step skips the remaining closes and is discarded.
            try {
                // ロック解除
                if (fileLock != null && fileLock.isValid())
                    fileLock.release();

                // zipストリームクローズ
                if (zipStream != null)
                    zipStream.close();

                // 出力ストリームクローズ
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                // 入力ストリームクローズ
                if (inputStream != null)
                    inputStream.close();

                // ファイルチャネルクローズ
                if (fileChannel != null)
                    fileChannel.close();

            } catch(Exception e) {
            }
        }

        /** ダウンロード処理 */
        protected Integer download(String... urls) {
            // ダウンロード
            String filename = new File(urls[0]).getName();
            // The archive is saved under its URL file name, e.g. ".../abc.zip" becomes
            // pdfDirectory/abc.zip.
            pdfFile = new File(pdfDirectory, filename);
            File dir = pdfFile.getParentFile();
            // Creates only the "pdf" level; its parent is the external files directory, which
            // getExternalFilesDir creates.
            dir.mkdir();
            try {
                inputStream = openStream(new URI(urls[0]));
                outputStream = new FileOutputStream(pdfFile); //書き込み
                fileChannel = outputStream.getChannel(); //ファイルロック用
                // Exclusive lock on the whole archive file while it is written.
                fileLock = fileChannel.lock(); //ファイルロック

                // Copies in 64 KB chunks until read returns 0 or -1 at end of stream.
                byte[] buff = new byte[64 * 1024];
                int length;
                while((length = inputStream.read(buff)) > 0) {
                    // 書き込み処理
                    outputStream.write(buff, 0, length);

                    // ダウンロードキャンセルチェック
                    if(cancelled) {
                        break;
                    }

                }
            } catch(Exception e) {
                return -1;
            } finally {
                try {
                    // Closes the download set before the archive is reopened for reading; a
                    // failure here also returns -1.
                    closeStreams();
                } catch(Exception e2) {
                    return -1;
                }
            }

            // 解凍
            final int bufferSize = 1024;
            byte buf[] = new byte[bufferSize];
            try {
                // Reads the just-written archive back from local storage with a 1 KB buffer.
                zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(pdfFile), bufferSize));

                for(;;) {
                    // A null entry marks the end of the archive and ends the loop.
                    ZipEntry zipEntry = zipStream.getNextEntry();

                    if(zipEntry == null) {
                        break;
                    }

                    String entryName = zipEntry.getName();

                    // Directory entries are skipped; parent folders for file entries are created
                    // below with mkdirs.
                    if(entryName.endsWith("/")) {   // ディレクトリ以外だけ処理する
                        zipStream.closeEntry();
                        continue;
                    }

                    // Entry names are resolved relative to pdfDirectory, so an entry "abc" lands
                    // at the same path that pdfPathNoExt and buildPdfPath produce for "abc.zip".
                    extractedFile = new File(pdfDirectory, entryName);

                    // 展開先ディレクトリの外を指すエントリは処理しない
                    if(!extractedFile.getCanonicalPath().startsWith(new File(pdfDirectory).getCanonicalPath() + File.separator)) {
                        zipStream.closeEntry();
                        continue;
                    }

                    File fileDir = extractedFile.getParentFile();
                    fileDir.mkdirs();

                    // 書き込み処理
                    outputStream = new FileOutputStream(extractedFile); //書き込み
                    fileChannel = outputStream.getChannel(); //ファイルロック用
                    fileLock = fileChannel.lock(); //ファイルロック

                    // Copies the current entry until read returns -1 at the entry's end.
                    while(true) {
                        int bytesRead = zipStream.read(buf);

                        if(-1 != bytesRead) {
                            outputStream.write(buf, 0, bytesRead);
                        } else {
                            break;
                        }
                    }

                    // ロック解除
                    if(fileLock != null)
                        fileLock.release();

                    outputStream.close();
                    zipStream.closeEntry();

                    // チャネルクローズ
                    if(fileChannel != null)
                        fileChannel.close();
                }

            } catch(Exception e) {
                return -1;
            } finally {
                // Runs on success and failure alike; the archive is deleted even when extraction
                // failed, and only onDownloadDone on a 0 result adds a cache entry, so a later tap
                // downloads again.
                pdfPathNoExt = pdfFile.toString().replace(".zip", "");
                try {
                    closeStreams();

                    if(pdfFile != null) {
                        if(pdfFile.exists()) {
                            pdfFile.delete();
                        }
                    }
                } catch(Exception e2) {
                    // closeStreams discards its own errors, so this branch is only reached if
                    // deleting the archive throws.
                    return -1;
                }
            }

            return 0;
        }

        /** ダウンロード完了イベント */
        protected void onDownloadDone(Integer result) {
            // Runs on the UI thread through onPostExecute.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result == 0) {   // 成功
                // Recording the path is what lets onItemClick skip the download next time and
                // keeps cleanOldPdfs from deleting the file.
                pdfCache.appendString("pdf_download", pdfPathNoExt);
                openPdf(pdfPathNoExt);

            } else {    // 何らかの問題が起きた場合はダイアログ表示
                showDialog(DIALOG_NETWORK_ERROR);
            }
        }
        /** ダウンロード時イベント */
        protected void onDownloadProgress(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the UI thread; the returned 0 or -1 goes to onPostExecute unless the task
            // was cancelled.
            return download(params);
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancel; closing the streams releases the file lock and
            // can make a read still blocked in download fail.
            try {
                closeStreams();
            } catch(Exception e2) {
                showDialog(DIALOG_NETWORK_ERROR);
            }
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDownloadDone(result);
        }

        @Override
        protected void onPreExecute() {
            // Cleared so a new run starts uncancelled.
            cancelled = false;

            progressDialog = new ProgressDialog(SpecialActivity.this);
            progressDialog.setIndeterminate(false);
            // A spinner with a message, not a percentage bar.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.article_download));
            // The cancel button and a back-press cancel do the same thing: set the flag for the
            // copy loop and cancel(true), which interrupts the worker and routes completion to
            // onCancelled.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                    PdfDownloadTask.this.cancel(true);
                }
            });
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    PdfDownloadTask.this.cancel(true);
                }
            });

            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onDownloadProgress(values);
        }
    }

    // --------------------------------------------------
    // ダイアログID
    // --------------------------------------------------
    private static final int DIALOG_NETWORK_ERROR = 0;
    /**
     * Each id has one case in onCreateDialog; any other id makes it throw
     * IllegalArgumentException.
     */
    private static final int DIALOG_PDFAPP_ERROR = 1;
    private static final int DIALOG_SDCARD_ERROR = 2;
    private static final int DIALOG_LOCATION_SERVICE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same preference name as cleanOldPdfs, so both see the same set of cached paths.
        pdfCache = new NamedPreferences(SpecialActivity.this, "pdf_download");

        // 位置情報マネージャ取得
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // initSearch asks it whether saved locations exist.
        configStore = new AppPreferences(getApplicationContext());

        setContentView(R.layout.activity_special);

        // Looked up even though it is hidden; onResume and getCurrentTab check its visibility.
        tabHost = (TabHost)findViewById(android.R.id.tabhost);

        // Both locale branches do the same setup: hide the tabs, wire the list and its loading
        // indicator, and load the feature list.
        if (LocaleUtil.isJapanese()) {
            tabHost.setVisibility(View.GONE);

            specialListView = (ListView)findViewById(R.id.special_list);
            specialListView.setOnItemClickListener(this);

            specialProgress = new ListLoadingHelper(this);
            specialProgress.init(specialListView.getId(), R.id.special_progress);   // ローディングのIDを渡す

            // 特集読込み
            loadSpecial();
        } else {
            tabHost.setVisibility(View.GONE);

            specialListView = (ListView)findViewById(R.id.special_list);
            specialListView.setOnItemClickListener(this);

            specialProgress = new ListLoadingHelper(this);
            specialProgress.init(specialListView.getId(), R.id.special_progress);   // ローディングのIDを渡す

            // 特集読込み
            loadSpecial();
        }

        // pdfDirectory is only set here; onItemClick checks the storage state again before using
        // it.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StringBuffer sb = new StringBuffer(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
            sb.append(File.separatorChar).append("pdf");
            pdfDirectory = sb.toString();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Every button calls removeDialog(id), so each showDialog builds a fresh dialog instead of
        // reusing a cached one.
        Dialog dialog = null;

        switch(id) {
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.network_error)
                    .setMessage(R.string.network_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }).create();
            break;
        case DIALOG_PDFAPP_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.pdfapp_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }).create();
            break;
        case DIALOG_SDCARD_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.article_sdcard_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }).create();
            break;
        case DIALOG_LOCATION_SERVICE:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.location_services_title)
                    .setMessage(R.string.location_services_message)
                    .setPositiveButton(R.string.location_services_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Opens the system location source settings so the user can turn
                                // on network location; devices without that screen simply close
                                // the dialog.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {

                                // 設定画面を開けるような端末ではないので何もしない
                            } finally {
                                removeDialog(id);
                            }
                        }
                    })
                    .setNegativeButton(R.string.location_services_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                        }
                    }).create();
            break;
        default:
            throw new IllegalArgumentException();
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts 1 because the header added in showSpecial takes list position 0, so position 1
        // maps to content index 0.
        if(specialAdapter != null) {
            // ダウンロードURL取得
            String url = specialAdapter.getContents(position - 1).url_zip;
            // Items without a zip URL do nothing when tapped.
            if(!TextUtils.isEmpty(url)) {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Computes the extension-less path the download task would cache for this URL,
                    // used as the cache key.
                    String path = buildPdfPath(pdfDirectory, url);
                    String id_zip = specialAdapter.getContents(position - 1).id;
                    // Sends the item id in the tracking label before either opening or
                    // downloading.
                    AnalyticsTracker.getInstance(SpecialActivity.this).trackEvent("PageFlow", "ToSpecialDetail", "SpecialViewController;" + id_zip, 1);
                    // The check is against the recorded path, not the file on disk.
                    if(pdfCache.hasValue(path)) {   // 既にキャッシュに含まれていたら即座に開く
                        openPdf(path);
                    } else {    // ない場合はダウンロードタスクを実行
                        // A new task per uncached tap; AsyncTask instances run only once.
                        downloadTask = new PdfDownloadTask();
                        downloadTask.execute(url);
                    }
                } else {
                    showDialog(DIALOG_SDCARD_ERROR);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored fix only when the helper judges the new one better than the current
        // one.
        if(com.sybevia.android.location.LocationUtils.isBetterLocation(lastLocation, location)) {
            setLastLocation(location);
        }
    }

    /**
     * These provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onResume() {
        // With the tab host hidden the screen name is always "SpecialViewController"; the tag
        // check only applies when tabs are visible.
        super.onResume();

        // トラッキング
        if(tabHost.getVisibility() != View.GONE) {  // タブ表示あり
            if ("special".equals(tabHost.getCurrentTabTag())) {     // 特集画面
                trackingPage = "SpecialViewController";
            } else {
                trackingPage = "SearchSalonViewController";
            }
        } else {
            trackingPage = "SpecialViewController";
        }
        AnalyticsTracker.getInstance(SpecialActivity.this).trackScreen(trackingPage);
    }

    /** タブ切り替え */
    @Override
    public void onTabChanged(String tabId) {
        // Loads the feature list on the first visit to the "special" tag only, then reports the
        // screen for either tag.
        if(tabId.equals("special")) {   // 特集画面

            // １度目のみ実行
            if(!specialTabLoaded) {
                // 特集読込み
                loadSpecial();

                specialTabLoaded = true;
            }
            trackingPage = "SpecialViewController";

        } else if(tabId.equals("salonsearch")) {    // サロン検索
            trackingPage = "SearchSalonViewController";
        }

        AnalyticsTracker.getInstance(SpecialActivity.this).trackScreen(trackingPage);

        // Lets the hosting HomeActivity redraw its action bar for the newly selected tab.
        Activity parentActivity = getParent();
        if(parentActivity instanceof HomeActivity) {
            ((HomeActivity)parentActivity).refreshActionBar();
        }

    }

    /** TabContentView - FrameLayoutのラッパー */
    public class TabContentView extends FrameLayout {
        protected TabContentView() {
            super(null);
        }
    }

    /**
     * タブの選択
     */
    public void selectTab(String tabName) {
        // Selects a tab by its tag, such as "special" or "salonsearch", which fires onTabChanged.
        tabHost.setCurrentTabByTag(tabName);
    }

    /**
     * 現在のタブを取得
     */
    public int getCurrentTab() {
        // With the tabs hidden (both locales hide them) the special list, page 0, is the only page.
        return tabHost.getVisibility() == View.GONE ? 0 : tabHost.getCurrentTab();
    }

    /** 設定Toast表示 */
    private void showToast(Context context, String text) {
        // Creates the toast once with the first context passed, then only changes its text and
        // duration.
        if(toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /** 最終取得位置情報設定 */
    private void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * 位置情報取得開始
     */
    void startLocationSearch() {

        // Without a location service there is nothing to wait for, so the salon loading indicator
        // is ended at once.
        if(locationManager == null) {
            salonProgress.setLoaded(true);
            return;
        }

        // GPS、ネットワークからの位置情報を停止
        stopLocationSearch();

        // GPSおよびネットワークの位置情報の有効状態を確認
        boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Network location is required; GPS is used in addition only when it is enabled.
        if(!isNetwork) {    // ネットワーク位置情報が無効
            showDialog(DIALOG_LOCATION_SERVICE);
            salonProgress.setLoaded(true);

        } else {    // ネットワーク位置情報が有効
            retryCount = 0;
            elapsedMillis = 0;

            // Created on the calling thread, so each tick's work is posted back to that thread,
            // where the views and lastLocation are touched.
            final Handler handler = new Handler();

            // Shared with stopLocationSearch so the timer is never created and cancelled at the
            // same time.
            synchronized (timerLock) {
                // 1秒ごとにタイマー設定
                timer = new Timer(true);
                // Daemon timer that fires immediately and then every 1000 ms.
                timer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Traced with no fix: tick 0 sees 0, tick 1 sees 1000 and
                                    // shows the toast, and tick 16 is the first to see a value
                                    // above 15000, so the search gives up after about 16 seconds.
                                    if(elapsedMillis == 1000) {
                                        if(lastLocation == null) {
                                            showToast(getApplicationContext(), getString(R.string.searching));
                                        }
                                    } else if(elapsedMillis > 15000) {  // 15秒経過後
                                        // 位置情報取得
                                        if(lastLocation == null) {
                                            // エラーメッセージ表示
                                            showToast(getApplicationContext(), getString(R.string.search_error));

                                            // サロン検索しないので、ローディングも終了
                                            salonProgress.setLoaded(true);
                                        }
                                        // 共通処理（Timer終了、並びにUpdate停止）
                                        stopLocationSearch();
                                        return;
                                    }

                                    // A fix found on any tick before the limit is used at once,
                                    // whatever its accuracy.
                                    if(lastLocation != null) {  // 取得できていたら強制的に処理する
                                        NumberFormat nf = NumberFormat.getInstance();
                                        // Up to 13 fraction digits keep the coordinates close to
                                        // full double precision in the request.
                                        nf.setMaximumFractionDigits(13);

                                        // 緯度・経度
                                        SalonSearchLocation location = new SalonSearchLocation(nf.format(lastLocation.getLatitude()), nf.format(lastLocation.getLongitude()), "PRE");

                                        List<SalonSearchLocation> locations = new ArrayList<SalonSearchLocation>();
                                        locations.add(location);

                                        // サロン検索
                                        searchSalons(locations);

                                        // 共通処理（Timer終了、並びにUpdate停止）
                                        stopLocationSearch();

                                        // Cleared after the search so a later run does not reuse
                                        // this fix.
                                        lastLocation = null;
                                    } else {
                                        elapsedMillis += 1000;
                                    }
                                }
                            });
                        }
                     }, 0, 1000
                );

	            // GPSから位置情報取得
	            if(isGps) {
	                // Zero time and distance thresholds request every update the provider
	                // delivers.
	                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, SpecialActivity.this);
	            }

	            // ネットワークからの位置情報取得
	            if(isNetwork) {
	                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, SpecialActivity.this);
	            }
            }
        }
    }

    /**
     * 位置情報取得終了
     */
    void stopLocationSearch() {
        // A null timer means no search is running, so repeated calls do nothing.
        if(locationManager == null) {
            return;
        }

        // 登録されているリスナーを解除
        synchronized (timerLock) {
            if(timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                // Updates are removed only while a timer exists; startLocationSearch creates the
                // timer before it registers for updates.
                locationManager.removeUpdates(SpecialActivity.this);
            }
        }
    }

    /**
     * Monitor guarding creation and cancellation of the timer.
     */
    private final Object timerLock = new Object();

    /**
     * エリア情報設定
     */
    private void showAreas(List<SalonListData> response) {

        final List<SalonListData> results = response;

        // Checkbox i belongs to result list i, so a list without salons leaves its checkbox
        // hidden.
        final CheckBox[] checkBoxes = new CheckBox [] {
                areaCheckBox1,
                areaCheckBox2,
                areaCheckBox3
        };

        final List<Salon> salons = new ArrayList<Salon>();      // データ保持リスト
        List<String> locationTypes = new ArrayList<String>();   // エリアボタンタップログよう区分保持リスト
        areaLabels = "";

        // 初期化
        for(CheckBox checkBox : checkBoxes) {
            // Hides and unchecks every checkbox first so buttons from an earlier search do not
            // linger.
            checkBox.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }
        // Re-enabled here because an earlier search may have made it unclickable.
        checkBoxes[0].setClickable(true);

        // エリアボタン設定
        for(int i = 0; i < response.size(); i++) {
            // Only lists with salons add their type to the labels and their salons to the combined
            // list.
            if(response.get(i).mSalonList.size() != 0) {
                locationTypes.add(response.get(i).mLocationType);
                salons.addAll(response.get(i).mSalonList);
                final int index = i;

                // Checking a box shows only that list and unchecks the others; unchecking shows
                // every list again, e.g. lists of 3 and 5 salons show 3 after the first tap and 8
                // after a second tap.
                checkBoxes[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ログイベント
                        AppLog.debug("PPSDK", "AreaLabelTap = " + results.get(index).mLocationType);
                        AnalyticsTracker.getInstance(SpecialActivity.this).trackEvent("PPTest", "AreaLabelTap", results.get(index).mLocationType, 1);

                        // チェックボックス選択状態変更
                        if(checkBoxes[index].isChecked()) {
                            salonAdapter.setSalons(results.get(index).mSalonList);
                            salonCountView.setText(Integer.toString(results.get(index).mSalonList.size()));

                            // 対象以外はすべてチェック解除
                            for(CheckBox checkBox : checkBoxes) {
                                if(!checkBox.equals(checkBoxes[index])) {
                                    checkBox.setChecked(false);
                                }
                            }
                        } else {
                            List<Salon> salons = new ArrayList<Salon>();
                            for(SalonListData result : results) {
                                salons.addAll(result.mSalonList);
                            }
                            salonCountView.setText(Integer.toString(salons.size()));
                            salonAdapter.setSalons(salons);
                        }

                        // 一覧をトップへスクロール
                        salonListView.setSelection(0);
                    }
                });

                // The button label comes from the result list's own sort button name.
                checkBoxes[i].setText(response.get(i).mSortButtonName);
                checkBoxes[i].setVisibility(View.VISIBLE);
            }
        }

        // エリア設定
        StringBuilder b = new StringBuilder();
        for(String locationType : locationTypes) {
            b.append(locationType).append(",");
        }
        // Drops the trailing comma, e.g. "X,Y," becomes "X,Y"; with no buttons the labels stay
        // empty.
        if(b.length() > 0) {
            areaLabels = b.substring(0, b.length() - 1);
        }

        // ログイベント
        AppLog.debug("PPSDK", "AreaLabelImp mAreaLabels = " + areaLabels);
        AnalyticsTracker.getInstance(SpecialActivity.this).trackEvent("PPTest", "AreaLabelImp", areaLabels, 1);

        // 現在一覧件数
        salonCountView.setText(Integer.toString(salons.size()));

        // 件数による表示切替
        if(salons.size() == 0) {
            emptyView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        // 2つ目以降のボタンがないとき
        if(checkBoxes[1].getVisibility() == View.GONE) {
            checkBoxes[0].setClickable(false);
        }

        // サロン一覧更新
        salonAdapter.setSalons(salons);
        // Scrolls back to the top after replacing the list.
        salonListView.setSelection(0);
        areaContainer.setVisibility(View.VISIBLE);
    }
    /**
     * サロン検索
     */
    private void searchSalons(List<SalonSearchLocation> locations) {
        // 検索種類
        Set<String> locationTypes = new HashSet<String>();
        for(SalonSearchLocation location : locations) {
            locationTypes.add(location.mLocationType);
        }

        // 自宅を含む
        if(locationTypes.contains("HOME")) {
            if ("A".equals(abTestCase)) {		// Aケース
                searchType = "POI";
            } else {		// それ以外
                searchType = "RAN";
            }
        } else if (locationTypes.contains("WORKSCHOOL") || locationTypes.contains("POIS")) {
            searchType = "POI";
        } else {
            // 現在地
            searchType = "PRE";
        }

        AppLog.debug("PPSDK", "mSearchType = " + searchType);

        // Runs asynchronously; the callback checks isFinishing so results arriving after the
        // activity closes are ignored.
        new SalonSearchTask()
            .setSearchType(searchType)
            .setLocations(locations)
            .setCallback(new SalonSearchTask.SearchCallback() {

                @Override
                public void onSalonsLoaded(List<SalonListData> salons) {
                    if(!isFinishing()) {
                        salonProgress.setLoaded(true);
                        // A null list is treated as a failure: it is tracked with the search type
                        // and the network error dialog is shown.
                        if(salons != null) {
                            showAreas(salons);
                        } else {
                            AnalyticsTracker.getInstance(SpecialActivity.this).trackEvent("PPTest", "OsusumeError", searchType, 1);   // PPSDKエラー
                            showDialog(DIALOG_NETWORK_ERROR);
                        }
                    }
                }
            })
            .execute(new String[0]);
    }

    /**
     * 特集内容表示
     */
    private void showSpecial(Special response) {
        // リストヘッダ・フッタ内容設定
        if(specialAdapter == null) {
            specialAdapter = new SpecialAdapter(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.activity_special_header, null);
            TextView headerTextView = (TextView)header.findViewById(R.id.header);
            headerTextView.setText(LocaleUtil.isJapanese() ? response.headertitle : response.headertitle_en);
            specialListView.addHeaderView(header, null, false);

            View footer = inflater.inflate(R.layout.activity_special_footer, null);
            TextView footerTextView = (TextView)footer.findViewById(R.id.footer);
            footerTextView.setText(LocaleUtil.isJapanese() ? response.footertitle : response.footertitle_en);
            specialListView.addFooterView(footer, null, false);

            // Set after the header and footer are added, since older ListView versions reject
            // addHeaderView once an adapter is set.
            specialListView.setAdapter(specialAdapter); // 先にアダプタ設定
        }

        // セクションアイテム用オブジェクト取得
        int len = response.contents.length;
        Section[] sectionArray = new Section[len];
        int[] startItem = new int[len];     // 各セクションごとのスタート位置
        int[] itemCount = new int[len];     // 各セクションごとのアイテム数
        int count = 0;
        for(int j = 0; j < len; j++) {
            // Counts are stored by section order, not array order. Example: contents[0] with order
            // "2" and 2 items and contents[1] with order "1" and 3 items give itemCount [3,2] and
            // a total of 5.
            itemCount[Integer.parseInt(response.contents[j].order) - 1] = response.contents[j].data.length;
            count += response.contents[j].data.length;
        }

        int startCount = 0;
        for(int j = 0; j < len; j++) {
            // Running sums give each section its first flat index; for the example, startItem
            // becomes [0,3].
            startItem[j] = startCount;
            startCount += itemCount[j];
        }

        // アイテム内容
        ContentsData[] contentsDataArray = new ContentsData[count];
        for(int j = 0; j < len; j++) {
            // セクションアイテム設定
            sectionArray[Integer.parseInt(response.contents[j].order) - 1] = new Section(startItem[Integer.parseInt(response.contents[j].order) - 1], LocaleUtil.isJapanese() ? response.contents[j].sectiontitle : response.contents[j].sectiontitle_en);

            // 1セクションごとのアイテム数分だけ入れる
            int dataLen = response.contents[j].data.length;

            for(int k = 0; k < dataLen; k++) {
                // アイテム設定
                contentsDataArray[Integer.parseInt(response.contents[j].data[k].order) - 1 + startItem[Integer.parseInt(response.contents[j].order) - 1]] = response.contents[j].data[k];
            }
        }

        // The adapter gets the flat item array and the section starts used to place section
        // headings.
        specialAdapter.setData(contentsDataArray, sectionArray);
        specialListView.setVisibility(View.VISIBLE);
    }

    public void reload() {
        // Restarts the salon search from the beginning.
        initSearch();
    }

    /**
     * サロン検索初期化
     */
    private void initSearch() {
        // Hides the area filters and shows the loading indicator until a search ends or is
        // skipped.
        areaContainer.setVisibility(View.GONE);
        salonProgress.setLoaded(false);

        // A/Bテストケース取得
        AbTest abTest = AbTestRepository.create(getApplicationContext()).getTest("2.9");
        if(abTest != null) {
            abTestCase = abTest.caseName;
        } else {
            abTestCase = "C";
        }

        AppLog.debug("PPSDK", "SpecialActivity mAbTestCase = " + abTestCase);

        selectedAreas = new HashSet<String>();
        searchType = "NONE";
        areaLabels = "NONE";

        // With saved locations and a Japanese locale the location search starts only in case C;
        // without saved locations, or in another locale, it always starts.
        if(configStore.hasSavedLocations() && LocaleUtil.isJapanese()) {
            if(abTestCase.equals("C")) {
                startLocationSearch();
            }
        } else {
            startLocationSearch();
        }
    }

    /** アクティビティ戻り時処理 */

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        // 106 is the request code openPdf uses; returning from the viewer redraws the feature
        // list.
        case 106:	// PDF特集
            if(specialAdapter != null) {
                specialAdapter.notifyDataSetChanged();
            }

            break;
        }
    }

    /**
     * Traced: a URL ending in "abc.zip" gives pdfDirectory/abc; a URL whose file name has another
     * extension keeps that name unchanged.
     */
    public static String buildPdfPath(String pdfDirectory, String url) {
        StringBuffer sb = new StringBuffer();

        String filename = new File(url).getName();
        if(getExtension(filename).equals("zip")) {
            filename = filename.replace(".zip", "");
        }
        File path = new File(pdfDirectory, filename);
        sb.append(path);

        return sb.toString();
    }

    /** 拡張子取得（ドットがない場合はそのまま返す） */
    private static String getExtension(String filename) {
        // Returns the text after the last dot, e.g. "abc.zip" gives "zip"; a name without a dot
        // comes back whole, so "readme" gives "readme".
        if(filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        if(dot != -1) {
            filename = filename.substring(dot + 1);
        }
        return filename;
    }

    // pdfディレクトリ下のキャッシュ未登録ファイルを削除
    public static void cleanOldPdfs(Context context) {
        // Rebuilds the same "pdf" path as onCreate; a null external files directory makes the
        // dereference throw, which is caught and ends the method.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StringBuffer sb = null;
            try {
                sb = new StringBuffer(context.getExternalFilesDir(null).getAbsolutePath());
            } catch (NullPointerException e) {
                return;
            }
            sb.append(File.separatorChar).append("pdf");
            String pdfDirectory = sb.toString();

            NamedPreferences pdfCache = new NamedPreferences(context, "pdf_download");

            File baseDirectory = new File(pdfDirectory);
            // listFiles returns null when the directory does not exist, so nothing is deleted
            // then.
            File[] files = baseDirectory.listFiles();
            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    // Compares each top-level file's path text with the cached paths; only entries
                    // not recorded by a successful download are removed, and only entries directly
                    // in the directory are checked.
                    if(!pdfCache.hasValue(files[i].toString())) {
                        files[i].delete();
                    }
                }
            }
        }
    }

    public void openPdf(String path) {
        // The screen is tracked before the viewer opens, even when no viewer turns out to be
        // installed.
        AnalyticsTracker.getInstance(SpecialActivity.this).trackScreen("SpecialDetailViewController");

        try {
            // pdf表示
            Intent pintent = new Intent(Intent.ACTION_VIEW);
            pintent.setDataAndType(Uri.parse("file://" + path), "application/pdf");
            startActivityForResult(pintent, 106);

        } catch (ActivityNotFoundException e) {
            showDialog(DIALOG_PDFAPP_ERROR);
        }
    }

    /**
     * 特集更新
     */
    public void refreshSpecial() {
        // 特集読込み
        loadSpecial();
    }

    private void loadSpecial() {
        // Hides the list and shows the loading indicator until the response arrives.
        specialListView.setVisibility(View.GONE);
        specialProgress.setLoaded(false);

        // 特集取得
        new ApiRequestFactory(this)
            .newGetRequestWithParams("/special", null, Special.class)
            .setCallback(new HttpRequestTask.ResponseCallback<Special>() {

                @Override
                public void deliverResult(ResponseEntity<Special> response) {
                    // Responses after the activity starts finishing are dropped; a null response,
                    // a non-OK status or an empty body shows the network error dialog.
                    if(!isFinishing()) {
                        specialProgress.setLoaded(true);
                        if (response == null
                                || response.getStatusCode() != HttpStatus.OK
                                || response.getBody() == null) {
                            showDialog(DIALOG_NETWORK_ERROR);
                            return;
                        }

                        Special res = response.getBody();
                        showSpecial(res);
                    }
                }
            })
            .execute(new String[0]);
    }
}
