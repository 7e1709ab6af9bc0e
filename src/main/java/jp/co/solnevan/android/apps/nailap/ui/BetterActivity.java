/*
 * Keeps key events away from the Activity between onSaveInstanceState and the next onResume.
 * stateSaved is raised after the superclass saves state and lowered after it resumes. While it is
 * raised, onKeyDown and onKeyUp return false without calling the superclass, so default handling
 * such as the back key does not run.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 状態保存後から再開までの間、キーイベントを無視するActivity。
 */
public abstract class BetterActivity extends Activity {
    /**
     * 現在アクティビティの状態保存されたかのフラグ
     */
    private boolean stateSaved;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (stateSaved) {
            // 状態保存後はキーイベントを処理しない
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (stateSaved) {
            // 状態保存後はキーイベントを処理しない
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
}
