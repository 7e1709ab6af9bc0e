/*
 * Checks that a value is a List within configured size bounds. Its elements must be non-null
 * unless allowed, and each must pass an optional element validator. validation runs in a fixed
 * order: null check, cast, minimum size, maximum size, then elements by index. It stops at the
 * first failure and returns it instead of throwing. Throwables other than PPLoggerException are
 * wrapped with the inherited errorName.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * List用Validator
 *
 */
public class PPLoggerListValidator extends PPLoggerAbstDataValidator {
	
	/** List<?>の要素がnullを許容するか */
	private boolean isElementNullable = false;
	/** List<?>の最大要素数 */
	private int maxElementCount;
	/** List<?>の最小要素数 */
	private int minimumElementCount;
	/** List<?>の最大要素数をチェックするかのチェック値 */
	private boolean isCheckMaxRange = false;
	/** List<?>の最小要素数をチェックするかのチェック値 */
	private boolean isCheckMinimumRange = false;
	/** List<?>の要素に対するValidator */
	private PPLoggerAbstDataValidator elementValidator;
	
	/**
	 * コンストラクタ
	 */
	public PPLoggerListValidator(String name){
		super(name);
	}
	
	////////////////////////////////////////////////
	// オーバライド関数
	////////////////////////////////////////////////

	@Override
	public PPLoggerException validation(Object value) {
		
		PPLoggerException ex = null;
		
		try{
			checkNonNullAndNullObject(value);
			
			// A null list accepted by the inherited isNullable flag skips all further checks.
			if(value != null){

				List<?> listData = castListFromObject(value);
				checkListMinimumElementCount(listData);
				checkListMaxElementCount(listData);
				checkElementType(listData);
			}
		}
		catch(PPLoggerException e){
			
			ex = e;
		}
		catch(Throwable t){
			
			ex = PPLoggerExceptionFactory.generateException(t, errorName);
		}
		
		return ex;
	}
	
	////////////////////////////////////////////////
	// privateメソッド
	////////////////////////////////////////////////
	
	/**
	 * 渡されたObjectがList<?>にキャストできるか
	 * できる場合は List<?> を返す
	 * できない場合は内部で例外を送出する。
	 * @param target キャスト可能かを判断する対象のデータ
	 * @return キャストしたList<?>
	 * @throws PPLoggerException ClassCastException発生時の例外
	 */
	private List<?> castListFromObject(Object target) throws PPLoggerException{
		
		try{
			// Any List implementation passes the cast; because of erasure, the element types are
			// not checked by it.
			return (List<?>)target;
		}
		catch(ClassCastException e){
			
			throw PPLoggerExceptionFactory.generateException(e, errorName);
		}
	}
	
	/**
	 * List<?>の最大要素数を超えているかチェックする
	 * 超えている場合、例外をスローする
	 * @param listTarget 対象となるList
	 * @throws PPLoggerException 最大要素数超過時例外
	 */
	private void checkListMaxElementCount(List<?> listTarget) throws PPLoggerException{
		
		StringBuilder sb = new StringBuilder("");
		
		// Example: a maximum of 2 with a 3-element ArrayList gives "java.util.ArrayList(Size:3) is
		// greater than the Maximum(2) Element Count.".
		if(isCheckMaxRange && (listTarget.size() > maxElementCount)){
			
			sb.append(listTarget.getClass().getName());
			sb.append("(Size:").append(listTarget.size()).append(") ");
			sb.append("is greater than the Maximum(").append(maxElementCount).append(") ");
			sb.append("Element Count.");
			
			throw PPLoggerExceptionFactory.generateException(new IndexOutOfBoundsException(sb.toString()), errorName);
		}
		
		return;
	}
	
	/**
	 * List<?>の最小要素数を超えているかチェックする
	 * 超えている場合、例外をスローする
	 * @param listTarget 対象となるList
	 * @throws PPLoggerException 最小要素数未満時例外
	 */
	private void checkListMinimumElementCount(List<?> listTarget) throws PPLoggerException{
		
		StringBuilder sb = new StringBuilder("");
		
		// A size equal to the minimum passes; a minimum of 1 rejects an empty list.
		if(isCheckMinimumRange && (listTarget.size() < minimumElementCount)){
			
			sb.append(listTarget.getClass().getName());
			sb.append("(Size:").append(listTarget.size()).append(") ");
			sb.append("is less than the Minimum(").append(minimumElementCount).append(") ");
			sb.append("Element Count.");
			
			throw PPLoggerExceptionFactory.generateException(new IndexOutOfBoundsException(sb.toString()), errorName);
		}
		
		return;
	}
	
	/**
	 * listDataのType確認を行う
	 * @param listData 確認対象のList<?>
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkElementType(List<?> listData) throws PPLoggerException{
		
		// 要素の最大数分を処理
		int elementCount = listData.size();
		
		// Elements are visited from index 0, so the lowest failing index is the one reported.
		for(int index = 0 ; index < elementCount ; index++){
			
			Object elementData = listData.get(index);
			
			// Element nullability is separate from isNullable, which concerns the list itself. For
			// example, a null at index 2 yields "No.2 element is Null object.".
			if(isElementNullable == false && elementData == null){
				
				PPLoggerException ex = 
						PPLoggerExceptionFactory.generateException(
								new NullPointerException("No." + index + " element is Null object."), errorName);
				throw ex;
			}
			
			// Null elements allowed by isElementNullable bypass the element validator, so that
			// validator only ever sees non-null values.
			if(elementData != null && elementValidator != null){
				
				PPLoggerException validationException = elementValidator.validation(elementData);
				//非NULLでエラー発生
				if(validationException!=null){
					throw validationException;
				}
			}
		}
		
		return;
	}

	/**
	 * Nullable、NullObjectの内容を確認する。<br>
	 * Nullableがfalse(nullを許容しない)場合で、対象がnullの場合、例外で通知する。<br>
	 * @param targetInspection 非Null確認対象のオブジェクト
	 * @throws PPLoggerException nullが認められない状態でのnullの場合の例外
	 */
	private void checkNonNullAndNullObject(Object targetInspection) throws PPLoggerException{
		
		if(!isNullable && targetInspection == null){
			// nullは許容しない状態で、targetInspectionがnullの場合
			// → 例外出力

			throw throwNullPointerException();
		}
		
		return;
	}
	
	////////////////////////////////////////////////
	// getter/setterメソッド
	////////////////////////////////////////////////

	public void setListElementMinimumRange(int listElementMinimumRange) {
		// A negative value disables the minimum check without resetting the stored bound; zero or
		// more stores the bound and enables the check.
		if(listElementMinimumRange < 0){
		
			this.isCheckMinimumRange = false;
		}
		else{
			
			this.minimumElementCount = listElementMinimumRange;
			this.isCheckMinimumRange = true;
		}
		
		return;
	}
	
	public void setListElementMaxRange(int listElementMaxRange) {
		
		if(listElementMaxRange < 0){
		
			this.isCheckMaxRange = false;
		}
		else{
			
			this.maxElementCount = listElementMaxRange;
			this.isCheckMaxRange = true;
		}
		
		return;
	}

	public void setElementValidator(PPLoggerAbstDataValidator mElementValidator) {
		this.elementValidator = mElementValidator;
	}

	/**
	 * Defaults to false, so null elements are rejected unless this is called with true.
	 */
	public void setElementNullable(boolean isElementNullable) {
		this.isElementNullable = isElementNullable;
	}
}
