/*
 * Runs upload requests one at a time on a shared single-thread executor and returns a status
 * string to the caller. A lazily created singleton holds the most recently supplied Context.
 * requestWithTimeout submits a Callable that checks connectivity and then runs
 * PrepareFeedbackTask.sendLog, and the caller blocks on the Future until it finishes. Failures
 * become an empty status and are also recorded through LocationEventSender's error log.
 */
package jp.evvetro.android.obfuscated.dispatch;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.NetworkUtils;
import jp.evvetro.android.tasks.PrepareFeedbackTask;

import org.json.JSONObject;

public final class RequestDispatcher {

    private static RequestDispatcher instance = null;

    /**
     * Guards both the singleton and the static executor.
     */
    private static Object lock = new Object();
    private static ExecutorService executor = null;

    public Context context = null;

    public long lastRequestTime = 0;

    /**
     * Replaces the static executor; it runs only inside getInstance, under lock.
     */
    private RequestDispatcher(Context context) {
        this.context = context;
        // スレッドプールを作成
        executor = Executors.newFixedThreadPool(1);
    }

    public static RequestDispatcher getInstance(Context context) {

        // Every call overwrites the stored context, and the Callable reads that field when it
        // runs, so a queued request uses whichever context was set last.
        synchronized (lock) {
            if (instance == null) {
                instance = new RequestDispatcher(context);
            } else {
                // 既存インスタンスのコンテキストを更新
                instance.context = context;
            }
            return instance;
        }

    }

    /**
     * サーバとの通信を行う
     * @param apiName
     *            API名
     * @return 処理結果
     */
    public final String request(String apiName) {
        return requestWithTimeout(apiName, -1);
    }

    /**
     * 通信タイムアウト指定でサーバと通信を行う
     * @param apiName API名
     * @param timeoutMillis 通信タイムアウト（ミリ秒）
     * @return 処理結果
     */
    public final String requestWithTimeout(final String apiName, final long timeoutMillis) {
        // スレッドプールの利用判定
        ExecutorService worker;
        synchronized (lock) {
            // Recreates the pool when it is missing or shut down, under lock so that two callers
            // do not each build one.
            if (executor == null || executor.isShutdown()) {
                // スレッドプールを作成
                executor = Executors.newFixedThreadPool(1);
            }
            worker = executor;
        }
        // Submits the work to the single worker thread; a negative timeoutMillis is passed on as
        // -1, which is what request supplies.
        Future<String> future = worker.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String status = "";
                // When offline, returns a JSON string with status_code 10001 instead of attempting
                // the upload.
                if (!NetworkUtils.isConnected(context)) {
                    // 通信エラー
                    JSONObject json = new JSONObject();
                    json.put("status_code", "10001");
                    json.put("message", "network is disconnected");
                    status = json.toString();
                } else {
                    // PrepareFeedback準備
                    PrepareFeedbackTask task = new PrepareFeedbackTask();
                    // リクエスト送信
                    boolean succeed = task.sendLog(context, apiName, timeoutMillis < 0 ? -1 : timeoutMillis);
                    status = (succeed ? "REQUEST_OK" : "REQUEST_NG");
                }
                return status;
            }
        });
        String status = "";
        try {
            // Blocks the caller until the single worker has run this request and any requests
            // queued before it.
            status = future.get();
        } catch (InterruptedException e) {
            // Cancels the task and restores the interrupt flag so that callers further up still
            // see the interruption; the returned status is empty.
            future.cancel(true);
            Thread.currentThread().interrupt();
            status = "";
            String message = "InterruptedException" + e.getMessage();
            Logger.warn();
            LocationEventSender.reportErrorWithDetail(context,
                    ExceptionUtils.toErrorInfo(e), null);
        } catch (ExecutionException e) {
            status = "";
            String message = "ExecutionException" + e.getMessage();
            Logger.warn();
            LocationEventSender.reportErrorWithDetail(context,
                    ExceptionUtils.toErrorInfo(e), null);
        } catch (Exception e) {
            status = "";
            LocationEventSender.reportErrorWithDetail(context,
                    ExceptionUtils.toErrorInfo(e), null);
        }
        return status;
    }

}
