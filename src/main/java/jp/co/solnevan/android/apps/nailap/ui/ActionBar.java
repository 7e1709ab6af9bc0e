package jp.co.solnevan.android.apps.nailap.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.solnevan.android.apps.nailap.R;

/**
 * ActionBarです。
 */
public final class ActionBar extends RelativeLayout implements View.OnClickListener {
	/**
	 * leftContainer only ever holds the back button. rightContainer receives each view made by the
	 * add methods in the order they are added, so its left edge moves left as actions accumulate.
	 */
	private LinearLayout leftContainer;
	private LinearLayout rightContainer;
	private ImageView logoView;
	private ImageView copyrightView;
	
	/**
	 * The title is not attached in initViews. It first joins the bar when updateTitleLayout runs,
	 * and from then on each placement detaches it and re-attaches it with fresh LayoutParams.
	 */
	private TextView titleView;
	/**
	 * These are pixel values cached in onLayout, when this bar's bounds or a container's edge
	 * change. They stay 0 until the first layout, and 0 for barWidth means the title is simply
	 * centered.
	 */
	private int barWidth;
	private int leftContainerRight;
	private int rightContainerLeft;

	public Button getBackButton() {
		return backButton;
	}

	private Button backButton;
	
	/**
	 * Stays null until setActionButtonListener is called, and onClick drops any click that arrives
	 * before then.
	 */
	private OnActionButtonClickListener listener;
	
	/**
	 * {@link ActionBar}を初期化します。
	 * {@link #setActionButtonListener(OnActionButtonClickListener)}で、
	 * リスナの設定を推奨します。
	 * @param context {@link Context}
	 */
	public ActionBar(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * {@link ActionBar}を初期化します。
	 * {@link #setActionButtonListener(OnActionButtonClickListener)}で、
	 * リスナの設定を推奨します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	/**
	 * {@link ActionBar}を初期化します。
	 * {@link #setActionButtonListener(OnActionButtonClickListener)}で、
	 * リスナの設定を推奨します。
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 * @param defStyle デフォルトスタイルID
	 */
	public ActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	
	/**
	 * ActionBarの内部Viewを作成します。
	 * @param context {@link Context}
	 */
	private void initViews(Context context) {
		// dpをピクセルに変換するための係数
		final float density = context.getResources().getDisplayMetrics().density;
		
		// アクションバーロゴ用のviewを作成
        logoView = new ImageView(context);
        logoView.setId(R.id.actionbar_logo);
        logoView.setScaleType(ScaleType.CENTER);
        logoView.setImageResource(R.drawable.actionbar_logo);
        logoView.setVisibility(View.GONE);
        LayoutParams logoParams = new LayoutParams(
        		LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
        );
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(logoView, logoParams);
        
        // アクションバーコピーライト用のviewを作成
        copyrightView = new ImageView(context);
        copyrightView.setId(R.id.actionbar_copyright);
        copyrightView.setScaleType(ScaleType.CENTER);
        copyrightView.setImageResource(R.drawable.actionbar_copyright);
        copyrightView.setVisibility(View.GONE);
        // アクションバーコピーライト表示時のスタイルを設定
        MarginLayoutParams copyrightMParams = new MarginLayoutParams(
        		LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT
        );
        // Each dp size is multiplied by density, and 0.5 is added before the int cast, which
        // rounds to the nearest pixel. At density 1.5, 4dp gives 6, and the 5dp margins used below
        // give 7.5 + 0.5 = 8.
        copyrightMParams.leftMargin = (int)(4 * density +0.5);
        copyrightMParams.bottomMargin = (int)(8 * density +0.5);
        // The RelativeLayout.LayoutParams copy constructor takes width, height and margins from
        // the MarginLayoutParams, so the margins have to be set on that object first.
        LayoutParams copyrightParams = new LayoutParams(copyrightMParams);
        copyrightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(copyrightView, copyrightParams);
        
		// 左側を占めるactionbar用のviewを作成
		leftContainer = new LinearLayout(context);
		leftContainer.setId(R.id.actionbar_left_container);
        MarginLayoutParams leftMParams = new MarginLayoutParams(
        		LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
        );
        leftMParams.rightMargin = (int)(5 * density + 0.5);
		LayoutParams leftParams = new LayoutParams(leftMParams);
	    // The container is pinned left and vertically centered. RelativeLayout adds an anchor's
	    // right margin to RIGHT_OF, so this 5dp margin becomes the gap before a title that is
	    // bounded by the container.
	    leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    addView(leftContainer, leftParams);
	    
		// 戻るボタン
		backButton = new Button(context);
		backButton.setId(R.id.actionbar_back);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setGravity(Gravity.CENTER);
		backButton.setTextColor(Color.WHITE);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		backButton.setText(R.string.back);
		backButton.setSingleLine(true);
		backButton.setEllipsize(TruncateAt.END);
		// While GONE the button takes no width, so the left container shrinks to nothing and its
		// right edge drops back to the bar's left side plus the container margin.
		backButton.setVisibility(View.GONE);
		backButton.setOnTouchListener(new PressTintTouchListener());
		backButton.setOnClickListener(this);
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
			(int)(50 * density + 0.5), (int)(31 * density + 0.5)
		);
		backParams.setMargins((int) (5 * density + 0.5), 0, 0, 0);
		leftContainer.addView(backButton, backParams);
	    
		
		// 右側を占めるactionbar用のviewを作成
		rightContainer = new LinearLayout(context);
		rightContainer.setId(R.id.actionbar_right_container);
        MarginLayoutParams rightMParams = new MarginLayoutParams(
        		LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
        );
        rightMParams.leftMargin = (int)(5 * density + 0.5);
		LayoutParams rightParams = new LayoutParams(rightMParams);
	    rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    addView(rightContainer, rightParams);

	    
		// アクションバータイトル用のviewを作成
		titleView = new TextView(context);
		titleView.setId(R.id.actionbar_title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setShadowLayer(1, 0, -1, Color.parseColor("#80000000"));
        titleView.setSingleLine();
        // Marquee ellipsizing scrolls the text only while the TextView is focused or selected, and
        // the two focusable calls below let it take focus.
        titleView.setEllipsize(TruncateAt.MARQUEE);
        titleView.setHorizontallyScrolling(true);
        titleView.setHorizontalFadingEdgeEnabled(true);
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
	}
	
	
	/**
	 * タイトル用のTextViewの設定を更新します。
	 * 右・左のボタンを回避した位置にviewを配置します。
	 */
	private void updateTitleLayout() {
		// 画面サイズが取れていない場合は、ボタンとの位置調整をせず中央に配置
		if(barWidth <= 0) {
			// title_layoutをリセット
			removeView(titleView);
			// Unlike the measured path below, this branch runs even for empty text, so the first
			// call always attaches the title, centered.
			titleView.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.addView(titleView, layoutParams);
			return;
		}
		
		// ボタンとの位置を決定
		final CharSequence text = titleView.getText();
		// With barWidth known but no text, the title keeps whatever LayoutParams and gravity it
		// had from the last placement.
		if(TextUtils.isEmpty(text)) {
			return;
		}
		
		// Measures the raw text with the title's paint, independent of the view's current bounds,
		// so the width reflects a text or size change made since the last layout.
		final float width = titleView.getPaint().measureText(text, 0, text.length());
		// Both tests assume the text is centered on the bar, and barWidth / 2 is integer division.
		// Example with barWidth 480, no padding and container edges 60 and 400: a width of 200
		// spans 140 to 340, so neither test holds. A width of 400 spans 40 to 440, so both hold.
		final boolean orverlappedLeft = barWidth / 2 + width / 2f + titleView.getPaddingRight() > rightContainerLeft;
		final boolean orverlappedRight = barWidth / 2 - width / 2f - titleView.getPaddingLeft() < leftContainerRight;
		
		
		// title_layoutをリセット
		removeView(titleView);
		
		// 新たに位置決定して配置
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
		// When the centered text would reach both containers, the title is bounded between them
		// with centered gravity, and ellipsizing or the marquee handles whatever does not fit.
		if(orverlappedLeft && orverlappedRight) {
			// 中央に配置
			titleView.setGravity(Gravity.CENTER);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.LEFT_OF, rightContainer.getId());
	        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
		} else if (!orverlappedLeft && orverlappedRight) {
			// 左側に配置
			titleView.setGravity(Gravity.LEFT);
			// The two one-sided cases keep both bounds and differ only in gravity: when only the
			// left edge clashes the text sits at the left of the span, and when only the right
			// edge clashes it sits at the right.
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.LEFT_OF, rightContainer.getId());
	        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
		} else if (orverlappedLeft && !orverlappedRight) {
			// 右側に配置
			titleView.setGravity(Gravity.RIGHT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.addRule(RelativeLayout.LEFT_OF, rightContainer.getId());
            layoutParams.addRule(RelativeLayout.RIGHT_OF, leftContainer.getId());
	    } else {
	    	// 中央に配置
	    	titleView.setGravity(Gravity.CENTER);
	    	// With no clash the title is centered on the whole bar, not between the containers, so
	    	// it stays centered even when the containers differ in width.
	    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    }
		this.addView(titleView, layoutParams);
	}
	
	/**
	 * 右のアクションを追加します。(テキストのボタン)
	 * @param text テキスト
	 * @return {@link Button}
	 */
	public Button addTextButton(CharSequence text) {
		final float density = getContext().getResources().getDisplayMetrics().density;
	    // The 2dp side padding, 31dp height and 50dp minimum width give text actions the back
	    // button's height and at least its width.
	    final int pad = (int)(2 * density + 0.5);
		Button button = new Button(getContext());
		button.setBackgroundResource(R.drawable.btn_action);
		button.setPadding(pad, 0, pad, 0);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		button.setText(text);
		button.setSingleLine(true);
		button.setEllipsize(TruncateAt.END);
		button.setMinimumWidth((int)(50 * density + 0.5));
		button.setOnTouchListener(new PressTintTouchListener());
		button.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, (int)(31 * density + 0.5)
		);
		// Each action gets a 5dp right margin, so the last one added sits 5dp in from the bar's
		// right edge.
		params.setMargins(0, 0, (int) (5 * density + 0.5), 0);
		rightContainer.addView(button, params);

		// Placement here uses container edges cached at the last layout. The next layout places the
		// title again once the button just added has moved the right container's edge.
		updateTitleLayout();
		
		return button;
	}
	
	/**
	 * 右のアクションを追加します。(アイコンボタン)
	 * @param resId ドローアブルリソースID
	 * @return {@link ImageButton}
	 */
	public ImageButton addIconButton(int resId) {
		final float density = getContext().getResources().getDisplayMetrics().density;
	    final int pad = (int)(2 * density + 0.5);
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundResource(R.drawable.btn_action);
		button.setPadding(pad, 0, pad, 0);
		button.setScaleType(ScaleType.CENTER);
		button.setImageResource(resId);
		button.setMinimumWidth((int)(50 * density + 0.5));
		button.setOnTouchListener(new PressTintTouchListener());
		button.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, (int)(31 * density + 0.5)
		);
		params.setMargins(0, 0, (int) (5 * density + 0.5), 0);
		rightContainer.addView(button, params);
		
		updateTitleLayout();

		return button;
	}
	
	/**
	 * 右のアクションを追加します。(アイコン画像のView)
	 * @param resId ドローアブルリソースID
	 * @return {@link ImageView}
	 */
	public ImageView addIconView(int resId) {
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ScaleType.CENTER);
		imageView.setImageResource(resId);
		imageView.setOnTouchListener(new NoOpTouchListener());
		// The image has no background, padding or fixed height, so its drawable sets its size.
		// Setting a click listener still makes it clickable and sends its clicks to onClick.
		imageView.setOnClickListener(this);
		final float density = getContext().getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		params.setMargins(0, 0, (int) (5 * density + 0.5), 0);
		rightContainer.addView(imageView, params);
		
		updateTitleLayout();

		return imageView;
	}
	
	/**
	 * アクションボタン/アイコンが選択された場合のリスナを設定する。
	 * @param listener {@link OnActionButtonClickListener}
	 */
	public ActionBar setActionButtonListener(OnActionButtonClickListener listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * すべてのアクションを削除します。
	 */
	public void clearActions() {
		// Empties the title, shows the title instead of the logo, hides the back button and
		// removes every right-side action. The left container itself stays in place.
		titleView.setText(null);
		setLogoEnabled(false);
		setBackButtonEnabled(false);
		// No placement runs after this removal. The next layout sees the right container's edge
		// move and places the title then.
		rightContainer.removeAllViews();
	}
	
	public CharSequence getTitle() {
		return titleView.getText();
	}

	/**
	 * アクションが選択された場合のイベントリスナ
	 * @see ActionBar#setActionButtonListener(OnActionButtonClickListener)
	 */
	public interface OnActionButtonClickListener {
		/**
		 * @param v 選択されたView
		 */
		public void onActionButtonClick(View v);
	}
	
	@Override
	public void onClick(View v) {
		// Every view this bar creates uses the bar as its click listener, so v is either the back
		// button or a view returned by one of the add methods.
		if(listener != null) {
			listener.onActionButtonClick(v);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Edges are refreshed when this bar's own bounds change, and when buttons added, shown or
		// hidden inside an unchanged bar have moved a container's edge.
		if(changed || leftContainer.getRight() != leftContainerRight
				|| rightContainer.getLeft() != rightContainerLeft) {
			// レイアウトの値を格納して、タイトルバーのレイアウト更新
			barWidth = r - l;
			if(leftContainer != null) {
				leftContainerRight = leftContainer.getRight();
			}
			if(rightContainer != null) {
				rightContainerLeft = rightContainer.getLeft();
			}
			updateTitleLayout();
			// The title was re-added during this layout: asking it for a layout lets the framework
			// run a second pass, which places it between the new edges.
			titleView.requestLayout();
		}
	}
	
	/**
	 * 戻るボタンの表示設定を変更します。
	 * @param enabled trueの場合は表示し、falseの場合は表示しません。
	 */
	public void setBackButtonEnabled(boolean enabled) {
		// 表示・非表示
		if(enabled) {
			// Visibility changes the left container's width. The title is placed now with the old
			// edges and placed again after the next layout.
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
		}

		updateTitleLayout();
	}
	
	/**
	 * アプリロゴの表示設定を変更します。
	 * @param enabled trueの場合は表示し、falseの場合は表示しません。
	 */
	public void setLogoEnabled(boolean enabled) {
		// 表示・非表示
		if(enabled) {
			// The logo and the title are shown one at a time. Placement is not recomputed here
			// because the title is only hidden or shown.
			titleView.setVisibility(View.GONE);
			logoView.setVisibility(View.VISIBLE);
			copyrightView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.GONE);
			copyrightView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * タイトルを設定します。
	 * @param resId リソースID
	 */
	public void setTitle(int resId) {
		if(resId != 0) {
			setTitle(getResources().getString(resId));
		} else {
			setTitle((CharSequence) null);
		}
	}
	
	/**
	 * タイトルを設定します。
	 * @param title タイトル文字列
	 */
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		updateTitleLayout();
	}
	
	/**
	 * タイトルアクションの表示・非表示を設定します。
	 * @param enabled trueの場合は表示し、falseの場合は非表示
	 */
	public void setTitleActionEnabled(boolean enabled) {
		if (enabled) {
			leftContainer.setVisibility(View.VISIBLE);
		} else {
			leftContainer.setVisibility(View.GONE);
		}
		if(enabled) {
			rightContainer.setVisibility(View.VISIBLE);
		} else {
			rightContainer.setVisibility(View.GONE);
		}
		if(enabled) {
			titleView.setVisibility(View.VISIBLE);
		}
		else {
			titleView.setVisibility(View.GONE);
		}
	}

	/**
	 * タイトルのサイズを設定する。
	 * @param size サイズ
	 */
	public void setTitleSize(int size) {
		// The size is in sp. Placement is not recomputed here, and the next updateTitleLayout call
		// measures the text at the new size.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
}
