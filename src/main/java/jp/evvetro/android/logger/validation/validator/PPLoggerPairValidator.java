/*
 * Checks that a value is an android.util.Pair whose first and second elements are each non-null
 * unless allowed and each pass an optional element validator. validation runs the inherited null
 * check, then the cast, then the first element before the second. It stops at the first failure
 * and returns it instead of throwing; other throwables are wrapped with the inherited errorName.
 * Both elements reject null by default.
 */
package jp.evvetro.android.logger.validation.validator;

import android.util.Pair;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;

/**
 * Pair用Validator
 *
 */
public class PPLoggerPairValidator extends PPLoggerAbstDataValidator {
	
	/** 第1要素がnullを許容するか */
	private boolean isFirstElementNullable = false;
	/** 第2要素がnullを許容するか */
	private boolean isSecondElementNullable = false;
	/** Pairの第1要素に対するValidator */
	private PPLoggerAbstDataValidator firstElementValidator;
	/** Pairの第2要素に対するValidator */
	private PPLoggerAbstDataValidator secondElementValidator;
	
	/**
	 * コンストラクタ
	 */
	public PPLoggerPairValidator(String name){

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
			
			// A null Pair accepted by isNullable is valid without any element checks.
			if(value != null){
				Pair<?, ?> pairData = castPairFromObject(value);
				checkFirstElementType(pairData.first);
				checkSecondElementType(pairData.second);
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
	 * 渡されたObjectがPair<?, ?>にキャストできるか
	 * できる場合は Pair<?, ?> を返す
	 * できない場合は内部で例外を送出する。
	 * @param target キャスト可能かを判断する対象のデータ
	 * @return キャストしたPair<?, ?>
	 * @throws PPLoggerException ClassCastException発生時の例外
	 */
	private Pair<?, ?> castPairFromObject(Object target) throws PPLoggerException{
		
		try{
			// Only android.util.Pair and its subclasses pass; other pair-like types fail here.
			return (Pair<?, ?>)target;
		}
		catch(ClassCastException e){
			
			throw PPLoggerExceptionFactory.generateException(e, errorName);
		}
	}
	
	/**
	 * pairDataの第1要素のType確認を行う
	 * @param pairData 確認対象のPair<?, ?>の第1要素の値
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkFirstElementType(Object pairData) throws PPLoggerException{
		
		// This per-element flag is separate from isNullable, which applies to the Pair itself. A
		// null first element is reported as "First element is Null object.".
		if(this.isFirstElementNullable == false && pairData == null){
			
			PPLoggerException ex = 
					PPLoggerExceptionFactory.generateException(
							new NullPointerException("First element is Null object."), errorName);
			throw ex;
		}
		
		// A null element allowed by its flag is never passed to the element validator.
		if(pairData != null && firstElementValidator != null){
			// pairDataがnullではない、かつ、Pairの第1要素に対してValidatorが設定されている場合

			PPLoggerException validationException = firstElementValidator.validation(pairData);
			//非NULLでエラー発生
			if(validationException!=null){
				throw validationException;
			}
		}
		
		return;
	}
	
	/**
	 * pairDataの第2要素のType確認を行う
	 * @param pairData 確認対象のPair<?, ?>の第2要素の値
	 * @throws PPLoggerException 確認処理中の例外発生時
	 */
	private void checkSecondElementType(Object pairData) throws PPLoggerException{
		
		// Reached only after the first element passed, so a Pair failing on both sides reports the
		// first element.
		if(this.isSecondElementNullable == false && pairData == null){
			
			PPLoggerException ex = 
					PPLoggerExceptionFactory.generateException(
							new NullPointerException("Second element is Null object."), errorName);
			throw ex;
		}
		
		if(pairData != null && secondElementValidator != null){
			// pairDataがnullではない、かつ、Pairの第2要素に対してValidatorが設定されている場合

			PPLoggerException validationException = secondElementValidator.validation(pairData);
			//非NULLでエラー発生
			if(validationException!=null){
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

	/**
	 * 第1要素のNullableをセットする
	 * true - nullを許容する
	 * false - nullは許容しない
	 * @param isPairNullable 第1要素のNullableをセットする
	 */
	public void setFirstElementNullable(boolean isPairNullable){
		// Passing true lets a null first element through without calling firstElementValidator.
		this.isFirstElementNullable = isPairNullable;
	}
	
	/**
	 * 第1要素のValidatorをセットする
	 * を設定した場合、第1要素に対して指定されたValidatorが使用される
	 * @param pairElementValidator　第1要素のValidator
	 */
	public void setFirstElementValidator(PPLoggerAbstDataValidator pairElementValidator){
		// Left null, which is the default, a non-null first element is not validated further.
		this.firstElementValidator = pairElementValidator;
	}
	
	/**
	 * 第2要素のNullableをセットする
	 * true - nullを許容する
	 * false - nullは許容しない
	 * @param isPairSecondElementNullable 第2要素のNullableをセットする
	 */
	public void setSecondElementNullable(boolean isPairSecondElementNullable){
		this.isSecondElementNullable = isPairSecondElementNullable;
	}
	
	/**
	 * 第2要素のValidatorをセットする
	 * を設定した場合、第2要素に対して指定されたValidatorが使用される
	 * @param pairElementValidator　第2要素のValidator
	 */
	public void setSecondElementValidator(PPLoggerAbstDataValidator pairElementValidator){
		// Left null, which is the default, a non-null second element is not validated further.
		this.secondElementValidator = pairElementValidator;
	}
}
