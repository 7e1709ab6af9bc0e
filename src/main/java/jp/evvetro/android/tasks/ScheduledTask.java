package jp.evvetro.android.tasks;

import android.content.Context;

/**
 * A task the SDK runs again and again: its name, how long to wait before the next run, how long
 * before a retry, and the run itself.
 */
public abstract class ScheduledTask {
    public abstract String getTaskName();

    public abstract long getRepeatInterval();

    public abstract long getRetryInterval();

    public abstract int run(Context context);
}
