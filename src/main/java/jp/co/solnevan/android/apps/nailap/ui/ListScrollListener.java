/*
 * Watches an AbsListView as both its scroll listener and its touch listener, and forwards what it
 * sees to the hosting Activity, which must implement ScrollCallback. Scroll-state changes set the
 * scrolling flag and report a stop. Touch moves become up or down notifications only while that
 * flag is set, measured against the Y of the last notification or touch-down. attach registers one
 * instance in both roles.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * スクロールイベント処理.
 *
 */
public final class ListScrollListener implements View.OnTouchListener, AbsListView.OnScrollListener {

    /** 前回タッチY座標 */
    private float lastTouchY;

    /** スクロール状態 */
    public boolean scrolling;

    /** コールバクインターフェース */
    private ScrollCallback callback;

    /**
     * コンストラクタ.
     * @param activity ListViewを配置したActivityインスタンス
     */
    public ListScrollListener(final Activity activity) {
        try {
            // The Activity is cast once here, so an Activity that does not implement
            // ScrollCallback fails at construction with a ClassCastException rather than later
            // during scrolling.
            callback = (ScrollCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("activity must be UserActivity");
        }
    }

    /**
     * リスト参照を設定.
     * @param listView ListView
     * @param listener ListViewのスクロールイベントリスナー
     */
    public static void attach(
            final AbsListView listView,
            final ListScrollListener listener) {
        listView.setOnScrollListener(listener);
        listView.setOnTouchListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void onScroll(final AbsListView view,
            final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // A call with first item 0 and zero visible and total items carries no item data, as for
        // an empty list, so it is not forwarded.
        if (firstVisibleItem == 0 && (visibleItemCount == 0 && totalItemCount == 0)) {
            // --- 可視アイテム分の情報がない状態はスキップ
        } else {
            callback.onScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // --- スクロールを停止した
            scrolling = false;
            // Idle is the only state reported to the callback; fling and touch scroll only raise
            // the flag that onTouch checks.
            callback.onScrollStopped();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // --- スクロールを開始した
            scrolling = true;
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {

        case MotionEvent.ACTION_DOWN:
            // 開始のY座標を保存
            lastTouchY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            float nowTouchY = event.getY();
            if (scrolling) {
                // Movement must exceed 20 pixels from lastTouchY: with lastTouchY 100, a move to
                // 125 reports onScrollUp and moves the reference to 125, while a move to 115
                // reports nothing and keeps 100.
                if (lastTouchY + 20 < nowTouchY) {
                    // --- スクロールアップしたことを通知
                    callback.onScrollUp();
                    lastTouchY = nowTouchY;
                } else if (lastTouchY - 20 > nowTouchY) {
                    // --- スクロールダウンしたことを通知
                    callback.onScrollDown();
                    lastTouchY = nowTouchY;
                }
            }
            break;
        }
        // イベントは消費しない
        return false;
    }

    /**
     * スクロールイベント処理.
     *
     */
    public static interface ScrollCallback {

        /**
         * 描画された.
         *
         * @param firstVisibleItem 最初に表示されたアイテムの位置
         * @param visibleItemCount 表示されたアイテム数
         * @param totalItemCount トータルアイテム数
         */
        void onScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount);

        /**
         * 停止した.
         */
        void onScrollStopped();

        /**
         * 上方向にスクロールした.
         */
        void onScrollUp();

        /**
         * 下方向にスクロールした.
         */
        void onScrollDown();

    }
}
