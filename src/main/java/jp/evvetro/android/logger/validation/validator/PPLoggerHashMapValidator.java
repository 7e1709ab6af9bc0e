/*
 * Checks that a value is a HashMap within configured size bounds whose keys and values each pass
 * optional nested validators. validation runs its checks in a fixed order: null check, cast,
 * minimum size, maximum size, then each entry with the key before the value. It stops at the first
 * failure. Failures are returned rather than thrown: PPLoggerExceptions pass through unchanged,
 * and any other Throwable is wrapped with the inherited errorName. A size bound is checked only
 * after its setter has been given zero or more.
 */
package jp.evvetro.android.logger.validation.validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * HashMap用Validator
 *
 */
public class PPLoggerHashMapValidator extends PPLoggerAbstDataValidator {
	
	/** 配列の最大要素数 */
	private int maxElementCount;
	/** 配列の最小要素数 */
	private int minimumElementCount;
	/** 配列の最大要素数をチェックするかのチェック値 */
	private boolean isCheckMaxRange = false;
	/** 配列の最小要素数をチェックするかのチェック値 */
	private boolean isCheckMinimumRange = false;
	/** 配列のKeyデータValidator */
	private PPLoggerAbstDataValidator keyValidator;
	/** 配列のValueデータValidator */
	private PPLoggerAbstDataValidator valueValidator;

	/**
	 * コンストラクタ
	 */
	public PPLoggerHashMapValidator(String name){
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
			
			// A null value that passed the inherited isNullable check is accepted with no further
			// checks.
			if(value != null){
				
				// The cast accepts HashMap subclasses such as LinkedHashMap; other Map types such
				// as TreeMap fail it.
				HashMap<?, ?> hashMapData = castHashMapFromObject(value);
				checkHashMapMinimumElementCount(hashMapData);
				checkHashMapMaxElementCount(hashMapData);
				checkElementType(hashMapData);
			}
		}
		catch(PPLoggerException e){
			
			ex = e;
		}
		catch(Throwable t){
			
			// Wraps unexpected errors, such as a RuntimeException from a nested validator, so a
			// PPLoggerException is returned instead of an exception escaping.
			ex = PPLoggerExceptionFactory.generateException(t, errorName);
		}
		
		return ex;
	}
	
	////////////////////////////////////////////////
	// privateメソッド
	////////////////////////////////////////////////
	
	/**
	 * 渡されたObjectがHashMap<?, ?>にキャストできるか
	 * できる場合は HashMap<?, ?> を返す
	 * できない場合は内部で例外を送出する。
	 * @param target キャスト可能かを判断する対象のデータ
	 * @return キャストしたHashMap<?, ?>
	 * @throws PPLoggerException ClassCastException発生時の例外
	 */
	private HashMap<?, ?> castHashMapFromObject(Object target) throws PPLoggerException{
		
		try{
			HashMap<?, ?> hashMapData = (HashMap<?, ?>) target;
			return hashMapData;
		}
		catch(ClassCastException e){
			
			throw PPLoggerExceptionFactory.generateException(e, errorName);
		}
	}
	
	/**
	 * HashMapの最大要素数を超えているかチェックする
	 * 超えている場合、例外をスローする
	 * @param hashMapTarget 対象となるHashMap
	 * @throws PPLoggerException 最大要素数超過時例外
	 */
	private void checkHashMapMaxElementCount(HashMap<?, ?> hashMapTarget) throws PPLoggerException{
		
		StringBuilder sb = new StringBuilder("");
		
		// Example: with a maximum of 3 and a map of size 4 the message reads
		// "java.util.HashMap(Size:4) is greater than the Maximum(3) Element Count.". A maximum of
		// 0 rejects any non-empty map.
		if(isCheckMaxRange && (hashMapTarget.size() > maxElementCount)){
			
			sb.append(hashMapTarget.getClass().getName());
			sb.append("(Size:").append(hashMapTarget.size()).append(") ");
			sb.append("is greater than the Maximum(").append(maxElementCount).append(") ");
			sb.append("Element Count.");
			
			throw PPLoggerExceptionFactory.generateException(new IndexOutOfBoundsException(sb.toString()), errorName);
		}

		return;
	}
	
	/**
	 * HashMapの最小要素数を超えているかチェックする
	 * 超えている場合、例外をスローする
	 * @param hashMapTarget 対象となるHashMap
	 * @throws PPLoggerException 最小要素数未満時例外
	 */
	private void checkHashMapMinimumElementCount(HashMap<?, ?> hashMapTarget) throws PPLoggerException{
		
		StringBuilder sb = new StringBuilder("");
		
		// A size equal to the minimum passes; a minimum of 1 rejects an empty map.
		if(isCheckMinimumRange && (hashMapTarget.size() < minimumElementCount)){
			
			sb.append(hashMapTarget.getClass().getName());
			sb.append("(Size:").append(hashMapTarget.size()).append(") ");
			sb.append("is less than the Minimum(").append(minimumElementCount).append(") ");
			sb.append("Element Count.");
			
			throw PPLoggerExceptionFactory.generateException(new IndexOutOfBoundsException(sb.toString()), errorName);
		}
		
		return;
	}
	
	/**
	 * HashMapの各要素(Key/Value)の確認を行う
	 * @param hashMapData 確認対象のHashMap
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkElementType(HashMap<?, ?> hashMapData) throws PPLoggerException{
		
		// HashMap iteration order is unspecified, so when several entries fail, which one gets
		// reported is not fixed.
		Iterator<?> iterator = hashMapData.entrySet().iterator();
		
		while(iterator.hasNext()){
			
			Map.Entry<?, ?> element = (Map.Entry<?, ?>) iterator.next();

			if(element == null){

				throw throwNullPointerException();
			}
			
			// A HashMap may hold a null key and null values. Both are handed to the nested
			// validators, whose own nullable setting decides whether null is allowed.
			checkKeyElementType(element.getKey());
			checkValueElementType(element.getValue());
		}

		return;
	}
	
	/**
	 * KeyデータのValue確認を行う
	 * @param target Key
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkKeyElementType(Object target) throws PPLoggerException{
		
		if(keyValidator != null){
			
			PPLoggerException validationException = keyValidator.validation(target);
			//非NULLでエラー発生
			if(validationException!=null){
				throw validationException;
			}
		}
		
		return;
	}
	
	/**
	 * ValueデータのValue確認を行う
	 * @param target Value
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkValueElementType(Object target) throws PPLoggerException{
		
		if(valueValidator != null){
			
			PPLoggerException validationException = valueValidator.validation(target);
			//非NULLでエラー発生
			if(validationException != null){
				throw validationException;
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
		
		// isNullable is inherited; when it is false, a null value fails here before any cast.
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

	public void setHashMapElementMinimumRange(int hashMapElementMinimumRange) {
		
		// A negative value switches the check off and leaves the previous bound stored; zero or
		// more stores the bound and switches the check on.
		if(hashMapElementMinimumRange < 0){
		
			this.isCheckMinimumRange = false;
		}
		else{
			
			this.minimumElementCount = hashMapElementMinimumRange;
			this.isCheckMinimumRange = true;
		}
		
		return;
	}
	
	public void setHashMapElementMaxRange(int hashMapElementMaxRange) {
		
		if(hashMapElementMaxRange < 0){
		
			this.isCheckMaxRange = false;
		}
		else{
			
			this.maxElementCount = hashMapElementMaxRange;
			this.isCheckMaxRange = true;
		}
		
		return;
	}

	/**
	 * Passing null turns key checking off, so keys are not validated at all.
	 */
	public void setKeyValidator(PPLoggerAbstDataValidator keyValidator) {
		this.keyValidator = keyValidator;
	}

	public void setValueValidator(PPLoggerAbstDataValidator valueValidator) {
		this.valueValidator = valueValidator;
	}
}
