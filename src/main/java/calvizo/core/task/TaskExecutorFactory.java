/*
 * Chooses how a task is run by API level. From API 11 on it uses a parallel executor on the shared
 * thread pool; below that it uses the plain execute call.
 */
package calvizo.core.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import calvizo.core.task.compat.ParallelTaskExecutor;
import calvizo.core.task.compat.SerialTaskExecutor;

@TargetApi(4)
public class TaskExecutorFactory {

    public static <Params, Progress, Result> TaskExecutor<Params, Progress, Result> create(AsyncTask<Params, Progress, Result> task) {
        if (Build.VERSION.SDK_INT >= 11) {
            return new ParallelTaskExecutor<>(task);
        } else {
            return new SerialTaskExecutor<>(task);
        }
    }

}
