/*
 * Runs a wrapped AsyncTask with the given parameters and returns that task.
 */
package calvizo.core.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;

@TargetApi(4)
public interface TaskExecutor<Params, Progress, Result> {

    AsyncTask<Params, Progress, Result> execute(Params... params);

}
