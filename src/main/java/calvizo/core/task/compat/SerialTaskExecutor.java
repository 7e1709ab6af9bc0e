/*
 * Runs its task with the plain AsyncTask execute call, used below API 11. An AsyncTask runs only
 * once, so calling execute again on the same executor throws IllegalStateException.
 */
package calvizo.core.task.compat;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import calvizo.core.task.TaskExecutor;

@TargetApi(4)
public class SerialTaskExecutor<Params, Progress, Result> implements TaskExecutor<Params, Progress, Result> {

    private final AsyncTask<Params, Progress, Result> task;

    public SerialTaskExecutor(AsyncTask<Params, Progress, Result> task) {
        this.task = task;
    }

    @Override
    public AsyncTask<Params, Progress, Result> execute(Params... params) {
        return task.execute(params);
    }

}
