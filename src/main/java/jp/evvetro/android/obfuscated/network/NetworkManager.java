/*
 * Runs HTTP requests on one shared single-thread executor and blocks each caller until its request
 * finishes, so requests run one at a time. getInstance keeps a process-wide singleton under lock
 * and replaces its context on every call. sendRequest recreates the executor if shutdown closed it
 * and hands the work to RequestExecutor's get or post. It then stores the server time from the
 * response for getServerTime.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.NetworkUtils;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;

import org.json.JSONObject;

public final class NetworkManager {
    /**
     * The executor is static while the instance fields are not; its single thread allows at most
     * one request in flight.
     */
    private static ExecutorService executor = null;
    private static NetworkManager instance = null;
    private Context context;
    private long serverTime;

    private static final Object lock = new Object();

    private NetworkManager(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
        serverTime = 0;
    }

    public static NetworkManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkManager(context);
            } else {
                // The context field is replaced on every call. A queued task reads the field when
                // it runs, so it uses the most recently supplied context.
                instance.context = context;
            }
            return instance;
        }
    }

    public static void shutdown() {
        // shutdownNow drops queued tasks and attempts to interrupt the running one. The next
        // sendRequest then builds a fresh pool.
        ExecutorService target = executor;
        target.shutdown();
        target.shutdownNow();
    }

    /**
     * Stays 0 until a request completes while connected; the worker thread writes it after each
     * such request.
     */
    public final long getServerTime() {
        return serverTime;
    }

    public final String sendRequest(final ArrayList<Pair<String, String>> queryParams,   final ArrayList<String> postParams, final String apiPath,
                              final String method, final ArrayList<Pair<String, String>> headers)throws IOException {
        String response = "";

        ExecutorService worker;
        synchronized (lock) {
            // Recreation happens under lock, so concurrent callers share one new pool instead of
            // each creating their own.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            worker = executor;
        }

        Future<String> result = worker.submit(new Callable<String>() {
            @Override
            public String call()throws Exception {
                String response;
                // With no network the task returns a JSON body with status_code "10001" instead of
                // throwing, so callers get a string either way.
                if (!NetworkUtils.isConnected(context)) {
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("status_code", "10001");
                    errorObj.put("message", "network is disconnected");
                    response = errorObj.toString();
                } else {
                    RequestExecutor requestExecutor = new RequestExecutor();
                    // A null postParams selects get, which uses queryParams, method and headers.
                    // Otherwise post is called with only postParams and apiPath.
                    if (postParams == null) {
                        response = requestExecutor.get(context, queryParams, apiPath, method, headers);
                    } else {
                        response = requestExecutor.post(context, postParams, apiPath);
                    }
                    serverTime = requestExecutor.getHeaderServerTime();
                    String message = "PPNetworkManager requestWithURL serverTime:" + serverTime + " serverdate:" + DateUtils.formatNow("yyyy/MM/dd HH:mm:ss");
                    Logger.debug();
                }
                return response;
            }
        });
        try {
            // Blocks the caller until the task ends. On interruption or task failure, the error is
            // reported through LocationEventSender and the initial empty string is returned.
            response = result.get();
        } catch (InterruptedException e) {
            Logger.error();
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        } catch (ExecutionException e) {
            Logger.error();
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        } catch (Exception e) {
            LocationEventSender.reportError(context, ExceptionUtils.toErrorInfo(e));
        }
        return response;
    }
}
