/*
 * Shows a list of icon-and-title menu items in a popup window placed relative to an anchor view.
 * The constructor stores the styling values and then builds the content: a list view fed by an
 * inner adapter over the given items. A tap on a row calls the optional MenuItemClickListener with
 * the row position and item id, then dismisses the popup. Back, home and menu keys on the list
 * also dismiss it. The caller gives the width in dp and displays the popup with show.
 */
package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import jp.co.solnevan.android.apps.nailap.R;

/**
 * アクションメニュー表示.
 *
 */
public class MenuPopupWindow extends PopupWindow {

    /** アンカーとなるView */
    private final View anchor;

    /** Context */
    private final Context context;

    /** LayoutInflater */
    private final LayoutInflater inflater;

    /** リストアイテム */
    private final List<MenuItem> items;

    /** 背景リソース */
    private final int backgroundRes;

    /** 項目の背景リソース */
    private final int rowBackgroundRes;

    /** アニメーションスタイル */
    private final int animationStyle;

    /** テキストカラー */
    private final int textColor;

    /** 選択肢選択イベントリスナー */
    private MenuItemClickListener listener;

    /**
     * Key入力を処理するリスナー.
     *  戻る・ホーム・メニューキーでメニューを閉じる
     */
    protected View.OnKeyListener keyListener = new View.OnKeyListener() {
        /**
         * キーイベントを処理する.
         * @param v ビュー
         * @param keyCode キーコード
         * @param event キーイベント
         * @return 消費した場合はtrue
         */
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            // Any event with one of these key codes dismisses the popup and is consumed, whatever
            // its action, so the popup closes on the first such event; other keys pass through to
            // the list.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_HOME
                        || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                dismiss();
                return true;
            }
            return false;
        }
    };

    /**
     * コンストラクタ.
     * @param anchor anchor
     * @param menuWidth Dp単位のメニュー幅
     * @param items メニューアイテムリスト
     * @param backgroundRes リストの背景リソース
     * @param rowBackgroundRes 項目背景リソース
     * @param animationStyle アニメーションスタイル
     * @param textColor テキストカラー
     */
    public MenuPopupWindow(
            final View anchor,
            final int menuWidth,
            final List<MenuItem> items,
            final int backgroundRes,
            final int rowBackgroundRes,
            final int animationStyle,
            final int textColor) {
        // The PopupWindow(View) constructor takes the anchor as its initial content; setup
        // replaces it with the inflated menu layout.
        super(anchor);

        this.anchor = anchor;
        this.context = anchor.getContext();
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
        this.backgroundRes = backgroundRes;
        this.rowBackgroundRes = rowBackgroundRes;
        this.animationStyle = animationStyle;
        this.textColor = textColor;

        // setup reads the fields assigned above, so it must stay after them.
        setup(menuWidth);
    }

    /**
     * セットアップ.
     *
     * @param menuWidth Dp単位のメニュー幅
     */
    private void setup(final int menuWidth) {
        setAnimationStyle(animationStyle);

        // The popup_menu_list layout must contain a ListView with id list_menu, because the lookup
        // result is cast and used without a null check.
        View content = inflater.inflate(R.layout.popup_menu_list, null);
        setContentView(content);
        setWidth(calvizo.core.net.DisplayUtils.dpToPx(context, menuWidth));
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // リスト部
        ListView   listView = (ListView)content.findViewById(R.id.list_menu);
        listView.setBackgroundResource(backgroundRes);
        MenuAdapter menuAdapter = new MenuAdapter();
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * タップ時の処理.
             *
             * @param parent View
             * @param view View
             * @param position position
             * @param id id
             */
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int position, final long id) {
                // --- メニューを選択
                if (listener != null) {
                    // position is the row index and id comes from getItemId, so a tap on the third
                    // row holding item id 7 reports (2, 7).
                    listener.onItemClick2(position, id);
                }
                // The popup closes after every tap, even when no listener is set.
                dismiss();
            }
        });
        listView.setOnKeyListener(keyListener);

        // Focusable lets the list receive the key events that keyListener handles;
        // outside-touchable together with a background lets a touch outside the window dismiss it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // ColorDrawable(0) is fully transparent, so only the list's own background resource shows
        // while the window still has a non-null background.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * ポップアップウインドウを表示.
     * @param gravity gravity
     * @param x X座標
     * @param y Y座標
     */
    public void show(final int gravity, final int x, final int y) {
        super.showAtLocation(anchor, gravity, x, y);
    }

    /**
     * アイテムクリックイベントリスナーのセット.
     * @param listener リスナー
     */
    public void setItemClickListener(final MenuItemClickListener listener) {
        // The listener is read at tap time, so it can be set or replaced after construction; null
        // means a tap only dismisses.
        this.listener = listener;
    }

    /** メニュー選択肢のクリックイベントリスナー */
    public static interface MenuItemClickListener {
        /**
         * メニュー選択肢が選択された.
         * @param id 選択された選択肢の位置
         * @param idDetail 選択された選択肢のID
         */
        public void onItemClick2(int id, long idDetail);
    }

    /** ポップアップメニュー選択肢参照ラッパー */
    public static class MenuItem {
        /** 選択肢ID */
        public int id;
        /** タイトル */
        public String title;
        /** 選択肢アイコン */
        public int iconRes;
    }

    /** リストアイテムへの参照 */
    private class MenuRowHolder {
        /** アイコン */
        public ImageView icon;
        /** タイトル */
        public TextView title;
    }

    /**
     * アクションメニューアダプタクラス.
     *
     */
    private class MenuAdapter extends BaseAdapter {

        /**
         * 数取得.
         * @return 数
         */
        public int getCount() {
            // items is the caller's own list, not a copy, so count and rows follow it; an empty
            // list gives an empty menu.
            return items.size();
        }

        /**
         * 指定位置のアイテム取得.
         * @param position 位置
         * @return アイテム
         */
        public Object getItem(final int position) {
            return items.get(position);
        }

        /**
         * 指定位置のアイテムID取得.
         * @param position 位置
         * @return アイテムID
         */
        public long getItemId(final int position) {
            return items.get(position).id;
        }

        /**
         * Viewを取得.
         * @param position 位置
         * @param convertView Viewコンバータ
         * @param parent 親View
         * @return Adapterで使用しているView
         */
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = null;
            MenuRowHolder holder = null;
            // Rows follow the holder pattern: a new row is inflated and its icon and title views
            // are cached in its tag, while a recycled convertView reuses the holder stored there.
            if (convertView == null) {
                holder = new MenuRowHolder();
                view = inflater.inflate(R.layout.popup_menu_list_row, null);

                holder.icon = (ImageView) view.findViewById(R.id.popup_icon);
                holder.title = (TextView) view.findViewById(R.id.popup_title);

                // -1 keeps the row layout's own background; any other value replaces it once, when
                // the row is created, which is enough because the value is fixed for the popup.
                if (rowBackgroundRes != -1) {
                    View popupListRow = view.findViewById(R.id.popup_list_row);
                    popupListRow.setBackgroundResource(rowBackgroundRes);
                }

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (MenuRowHolder) view.getTag();
            }

            MenuItem item = items.get(position);

            // iconRes 0 hides the icon; visibility is set on every bind because a recycled row may
            // have been hidden or shown for another item.
            if (item.iconRes != 0) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setBackgroundResource(item.iconRes);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            // -1 keeps the layout's text color, so opaque white (0xFFFFFFFF, which equals -1 as an
            // int) cannot be chosen through this value.
            if (textColor != -1) { holder.title.setTextColor(textColor); }
            holder.title.setText(item.title);

            return view;
        }

    }
}
