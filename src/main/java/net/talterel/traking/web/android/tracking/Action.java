package net.talterel.traking.web.android.tracking;

/**
 * アクションの種類
 */
public enum Action {
	
	/**
	 * 開始
	 */
	start,
	
	/**
	 * カスタム
	 */
	custom,
	
	/**
	 * コース追加
	 */
	courseAdd,
	
	/**
	 * コース変更
	 */
	courseChange,
	
	/**
	 * コース削除
	 */
	courseRemove,
	
	/**
	 * 商品オーダー
	 */
	itemOrder,
	
}
