/*
 * Shows a history list. onCreate puts the user id stored in preferences into the "sender"
 * parameter, and loadHistory fetches "/history" into the list adapter; the reload button repeats
 * the same request. Tapping an entry of type "follow" opens that user's profile. Any other entry
 * loads "/nail/detail" for the entry's value behind a loading dialog, then opens the detail screen
 * or shows an error dialog. Dialog id 0 reports a failed request and id 1 an OK response with no
 * nail; both are removed when OK is tapped.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.LinkedHashMap;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.InfoAdapter;
import jp.co.solnevan.android.apps.nailap.model.Info;
import jp.co.solnevan.android.apps.nailap.model.Nail;
import jp.co.solnevan.android.apps.nailap.network.ApiRequestFactory;
import jp.co.solnevan.android.apps.nailap.network.HttpRequestTask;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppNavigator;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.ListLoadingHelper;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterActivity;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class InfoActivity extends BetterActivity implements
        AdapterView.OnItemClickListener, HttpRequestTask.ResponseCallback<Info[]>,
        ActionBar.OnActionButtonClickListener {
    private ImageButton reloadButton;

    private ActionBar actionBar;

    private ListView listView;

    private InfoAdapter historyAdapter;

    private ListLoadingHelper loader;

    private LinkedHashMap<String, String> requestParams;

    /**
     * Created on the first showProgress call that has a message, and reused until hideProgress
     * dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Custom-layout dialog used when showProgress gets no message; it is created and cleared the
     * same way as progressDialog.
     */
    private Dialog loadingDialog;

    /**
     * Load View を表示する。
     */
    private void showLoading() {
        // Passing null selects the custom loading dialog instead of the ProgressDialog.
        showProgress(null);
    }

    /**
     * Dialog でプログレス状態を表す。
     * 
     * @param message Dialog に表示するメッセージ
     */
    private void showProgress(final CharSequence message) {
        // Locking on the activity guards the create-or-reuse check on both dialog fields against
        // hideProgress, which locks on the same object.
        synchronized (this) {
            if (message != null) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    // The message is set only at creation, so a different message passed while the
                    // dialog exists is not applied.
                    progressDialog.setMessage(message.toString());
                    progressDialog.setIndeterminate(true);
                    // Neither dialog can be dismissed by the back key or by a touch outside it.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                progressDialog.show();
            } else {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(this,
                            R.style.Theme_CustomProgressDialog);
                    loadingDialog.setContentView(R.layout.custom_progress);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
                loadingDialog.show();
            }
        }
    }

    /**
     * ネイル詳細情報を読み込む。
     * 
     * @param nailId 読み込むネイルID
     */
    private void loadNailDetail(final String nailId) {
        // ローディング表示
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The nail id is sent as the single "id" parameter.
        params.put("id", nailId);
        showLoading();
        new ApiRequestFactory(this).newGetRequestWithParams("/nail/detail", params, Nail.class)
                .setCallback(new HttpRequestTask.ResponseCallback<Nail>() {

                    @Override
                    public void deliverResult(ResponseEntity<Nail> result) {
                        // A result that arrives after the activity began finishing opens nothing
                        // and shows no dialog.
                        if (!isFinishing()) {
                            // There are three outcomes: OK with a body opens the detail screen
                            // with a one-element array at index 0, OK with no body shows dialog 1,
                            // and a null result or any other status shows dialog 0.
                            if (result != null && result.getStatusCode() == HttpStatus.OK
                                    && result.getBody() != null) {
                                // ネイル詳細の取得に成功した場合
                                AppNavigator.getInstance(InfoActivity.this).openDetail(
                                        new Nail[] {
                                            result.getBody()
                                        }, 0);
                            } else if (result != null && result.getStatusCode() == HttpStatus.OK
                                    && result.getBody() == null) {
                                // ネイルが削除された場合
                                showDialog(1);
                            } else {
                                // APIが正常にレスポンスできなかった場合
                                showDialog(0);
                            }
                        }
                        // This runs for every result, errors included, so the loading dialog does
                        // not outlive the request; hideProgress itself skips dismissal while
                        // finishing.
                        hideProgress();
                    }
                }).execute();
    }

    /**
     * ローディング表示を消す。
     */
    private void hideProgress() {
        // Each dialog that exists is dismissed and its field set to null, so the next showProgress
        // builds a new one.
        if (!isFinishing()) {
            synchronized (this) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }
    }

    private void loadHistory() {
        // Marks the list as loading until deliverResult resets it; requestParams comes from
        // onCreate, so every reload sends the same sender id.
        loader.setLoaded(false);
        new ApiRequestFactory(this).newGetRequestWithParams("/history", requestParams, Info[].class).setCallback(this).execute();
    }

    @Override
    public void deliverResult(ResponseEntity<Info[]> result) {

        // The loaded flag is reset before the finishing check, so it is cleared even when the
        // result is otherwise ignored.
        loader.setLoaded(true);
        if (!isFinishing()) {

            // A null result or any status other than OK shows the network error dialog and leaves
            // the current list untouched.
            if (result != null && result.getStatusCode() == HttpStatus.OK) {
                historyAdapter.setInfos(result.getBody());
            } else {
                showDialog(0);
            }

        }
    }

    @Override
    public void onActionButtonClick(View button) {
        // The back button is matched by its view id, and the reload button by identity with the
        // view returned from addIconButton.
        if (button.getId() == R.id.actionbar_back) {
            finish();
        } else if (button.equals(reloadButton)) {
            loadHistory();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getTitle());
        actionBar.setBackButtonEnabled(true);

        // The returned view is kept so that onActionButtonClick can recognise taps on it.
        reloadButton = actionBar.addIconButton(R.drawable.btn_reload);

        actionBar.setActionButtonListener(this);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        historyAdapter = new InfoAdapter(this);
        listView.setAdapter(historyAdapter);
        loader = new ListLoadingHelper(this);
        // The loader is set up before loadHistory, so the first request can toggle its loaded
        // state.
        loader.init(android.R.id.list);

        final AppPreferences settings = new AppPreferences(getApplicationContext());
        requestParams = new LinkedHashMap<String, String>();
        requestParams.put("sender", settings.getNailapUserId());
        loadHistory();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        final AlertDialog dialog;
        switch (id) {

            case 0:
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.network_error).setMessage(
                                R.string.network_error_message).setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                // removeDialog drops the managed dialog instead of
                                                // only hiding it, so the next showDialog with this
                                                // id builds it again.
                                                InfoActivity.this.removeDialog(id);
                                            }
                                        }).create();
                break;
            case 1:
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.error_title).setMessage(
                                R.string.nail_delete_error_message).setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                InfoActivity.this.removeDialog(id);
                                            }
                                        }).create();
                break;
            default:
                // Only ids 0 and 1 are handled; any other id throws IllegalArgumentException.
                throw new IllegalArgumentException();
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        final Info info = historyAdapter.getInfo(position);
        // Entries of type "follow" lead to a user profile; for other types, value is converted to
        // a string and used as the nail id for the detail request.
        if ("follow".equals(info.type)) {
            AppNavigator.getInstance(this).openProfile(info.user_id, null,
                    info.user_account);
        } else {
            // ネイル詳細の取得
            loadNailDetail(String.valueOf(info.value));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen view on every resume, not only on creation.
        AnalyticsTracker.getInstance(this).trackScreen(
                "HistoryViewController");
    }
}
