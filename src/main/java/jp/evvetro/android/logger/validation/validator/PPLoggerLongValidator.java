/*
 * Checks that a value is either a permitted null or a boxed Long, returning any failure as a
 * PPLoggerException instead of throwing it. Only the runtime type is checked; there are no range
 * limits.
 */
package jp.evvetro.android.logger.validation.validator;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Long用Validator
 *
 */
public class PPLoggerLongValidator extends PPLoggerAbstDataValidator {

	/**
	 * コンストラクタ
	 */
	public PPLoggerLongValidator(String name){
		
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
			
			if(value != null){
				
				// The cast result is discarded. The cast matters only because a non-Long, such as
				// an Integer 5 or a String "5", throws ClassCastException and so fails validation.
				castLongFromObject(value);
			}
		}
		catch(PPLoggerException e){
			
			ex = e;
		}
		catch(Throwable t){
			
			// Anything else that goes wrong is wrapped with the inherited errorName, so a
			// PPLoggerException is still returned.
			ex = PPLoggerExceptionFactory.generateException(t, errorName);
		}
		
		return ex;
	}
	
	////////////////////////////////////////////////
	// privateメソッド
	////////////////////////////////////////////////
	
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
	
	/**
	 * 渡されたObjectがLong型にキャストできるか
	 * できる場合は Long を返す
	 * できない場合は内部で例外を送出する。
	 * @param target キャスト可能かを判断する対象のデータ
	 * @return キャストしたLong
	 * @throws PPLoggerException ClassCastException発生時の例外
	 */
	private Long castLongFromObject(Object target) throws PPLoggerException{
		
		try{
			return (Long)target;
		}
		catch(ClassCastException e){
			
			throw PPLoggerExceptionFactory.generateException(e, errorName);
		}
	}
}
