/*
 * Runs one validation pass. A factory supplies a validator, the validator reports a failure as a
 * returned PPLoggerException rather than throwing it, and the same factory turns that failure into
 * an error log through the given Context.
 */
package jp.evvetro.android.logger.validation;

import android.content.Context;

import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.validation.factory.PPLoggerAbstValidatorFactory;
import jp.evvetro.android.logger.validation.validator.PPLoggerAbstDataValidator;

/**
 * バリデーション実行クラス
 *
 */
public class PPLoggerValidationOperator {
	
	/**
	 * コンストラクタ
	 */
	public PPLoggerValidationOperator(){
		
	}

	/**
	 * バリデーション実行メソッド<br>
	 * 渡されたValidatorを利用して、渡された値に対してのValidationを実施する<br>
	 * 実施した結果、何かしらの例外が発生した場合は、渡されたContextを利用して、<br>
	 * LogGeneratorを利用して、エラーログ生成を実行する。<br>
	 * Validationは途中で例外が発生したらValidationを終了する。
	 * @param context Context
	 * @param validatorFactory バリデーションFactory
	 * @param targetData Validation対象のオブジェクト
	 * @return true - validation結果に問題はない / false - なにかしらエラーが発生した
	 */
	public boolean execute(Context context, 
							PPLoggerAbstValidatorFactory validatorFactory, 
							Object targetData){
		
		boolean isSuccessValidation = false;
		
		// Without a Context or a factory nothing can be validated or logged, so the result is
		// false and no log is written.
		if(context == null || validatorFactory == null){
			// エラーログ生成、エラーレスポンス集計が行えない場合

			return isSuccessValidation;
		}
		
		/**
		 * Validatorを生成し、実行する
		 */
		PPLoggerAbstDataValidator validator = validatorFactory.validator();
		// A null return means every check passed; a non-null one is the first failure found.
		PPLoggerException exception = validator.validation(targetData);
		
		if(exception == null){
			// 例外なし

			isSuccessValidation = true;
		}
		else{
			// 例外を抑制した場合は、そのエラーをエラーログ生成する
			
			validatorFactory.logGenerator(context, exception);
		}
		
		return isSuccessValidation;
	}
}
