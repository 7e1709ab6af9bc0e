/*
 * Runs its task on AsyncTask's shared thread pool executor, so several tasks can run at once.
 * executeOnExecutor needs API 11, which is why the target level is 11.
 */
package calvizo.core.task.compat;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import calvizo.core.task.TaskExecutor;

@TargetApi(11)
public class ParallelTaskExecutor<Params, Progress, Result> implements TaskExecutor<Params, Progress, Result> {

    private final AsyncTask<Params, Progress, Result> task;

    public ParallelTaskExecutor(AsyncTask<Params, Progress, Result> task) {
        this.task = task;
    }

    @Override
    public AsyncTask<Params, Progress, Result> execute(Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
