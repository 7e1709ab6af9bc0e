/*
 * Collects barometer readings in arrival order and turns them into a current pressure and a
 * stability score. Callers add samples through setPressureLogData, which stamps each one with its
 * offset from the first sample's time. They then call calcPressureData once at least one sample is
 * stored. The getters return -1.0 until that call, and again after setNonePressureSensor. The
 * score is the root mean square of how far up to mSampleMin leading samples sit from their
 * least-squares line, with 90 added for short runs.
 */
package com.android.alog;

import static com.android.alog.DebugLog.debugLog;
import static com.android.alog.DebugLog.errorLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 気圧センサーの情報を保持するクラス.
 *
 */
class DataPressure {
    
	private static final String TAG = "DataPressure";
	
	/** 気圧センサ搭載判定 */
    private boolean hasPressure = false;
    
    /** 気圧センサから取得した気圧データ一覧 */
    private List<PressureData> mPressureDataList = null;
    
    /** 取得時の気圧値 */
    private double mPressure;
	
	/** 取得時の気圧値の安定傾向 */
    private double mPressureTrend;
	
	/** 判定不可時の気圧安定傾向 */
	private static final double DEFAULT_TREND = 90.0;
	
	private int mExtractInterval;
	private int mSampleMax;
	/**
	 * Caps how many leading samples calcPressureData collects, and marks the size below which
	 * calclationRegressionTrend shifts the score by 90.
	 */
	private int mSampleMin;
	
	private long mFirstPressureTime;
	
	public static final int DEFAULT_INTERVAL = 200;
	private static final int DEFAULT_SAMPLE_MAX = 10;
	public static final int DEFAULT_SAMPLE_MIN = 5;
	private static final int DEFAULT_CALC_SAMPLE_MIN = 2;

	/**
	 * コンストラクタ.
	 */
	public DataPressure() {
		debugLog(TAG, "start - getPressure()");
		
		// -1.0 marks both results as not yet computed, the same values setNonePressureSensor
		// restores.
		mPressure = -1.0;
		mPressureTrend = -1.0;

		mExtractInterval = DEFAULT_INTERVAL;
		mSampleMax = DEFAULT_SAMPLE_MAX;
		mSampleMin = DEFAULT_SAMPLE_MIN;
		
		mPressureDataList = new ArrayList<PressureData>();
		mFirstPressureTime = 0;
		
		debugLog(TAG, "end - getPressure()");
	}
	
	/**
	 * 制御支援クラス double型割り算.
	 * 
	 * @param value1 name1 値1
	 * @param value2 name2 値2
	 * @return ret 割り算結果 (失敗時は0)
	 */
	private double calcDIV(double value1, double value2) {

		// Both operands go through Double.toString, so each BigDecimal holds the short decimal
		// form rather than the exact binary value. The quotient keeps 12 decimal places rounded
		// away from zero. Any exception, such as ArithmeticException on a zero divisor, leaves the
		// result at 0. That makes the slope 0 when the elapsed-time spread comes out exactly 0.
		double ret = 0;
		try {
			BigDecimal bValue1 = new BigDecimal(Double.toString(value1));
			BigDecimal bValue2 = new BigDecimal(Double.toString(value2));

			// 割り算実行 (小数点以下12位で切り上げ処理)
			BigDecimal bRet = bValue1.divide(bValue2, 12, BigDecimal.ROUND_UP);

			ret = Double.parseDouble(bRet.toString());

		} catch (Exception e) {
			errorLog(TAG, "end1 - calcDIV(double, double)");
		}

		return ret;
	}

	/**
	 * 制御支援クラス double型掛け算.
	 * 
	 * @param value1 name1 値1
	 * @param value2 name2 値2
	 * @return ret 掛け算結果
	 */
	private double calcMUL(double value1, double value2) {

		BigDecimal bValue1 = new BigDecimal(Double.toString(value1));
		BigDecimal bValue2 = new BigDecimal(Double.toString(value2));

		// 乗算実行
		BigDecimal bRet = bValue1.multiply(bValue2);

		// 小数点以下12位で切り上げ処理
		return Double.parseDouble(bRet.setScale(12,BigDecimal.ROUND_UP).toString());
	}
	
	
	/**
	 * 最小二乗法を用いて関数を計算し、オフセットを考慮したセンサーバラツキ度を算出する。
	 * 
	 * @param infoArray PressureData情報
	 * @return double ret 計算によるセンサーバラツキ度
	 */
	private double calclationRegressionTrend(PressureData[] infoArray) {

		double ret = 0;
		debugLog(TAG,
			"start - calclationRegressionTrend(PressureData[])");

		// サンプル数決定
		int n = infoArray.length;
		
		final int sampleNum = n;
		
		debugLog(TAG, "sampleCount : " + n);

		// サンプル数2以下の場合は判定不可
		if (n <= DEFAULT_CALC_SAMPLE_MIN) {
			debugLog(TAG, "end1 - calclationRegressionTrend(PressureData[])");
			// A line fits two or fewer points exactly, so the result is 90, the value
			// DEFAULT_TREND documents as undetermined.
			return 90d;
		}

		double sumX = 0.0;
		double sumY = 0.0;
		double sumXX = 0.0;
		double sumXY = 0.0;
		int count = 0;

		// 変数算出
		for (int i = 0; i < n; i++) {
			count += 1;
			sumX += infoArray[i].elapsedTime;
			sumY += infoArray[i].pressure;
			sumXX += calcMUL(infoArray[i].elapsedTime, infoArray[i].elapsedTime);
			sumXY += calcMUL(infoArray[i].elapsedTime, infoArray[i].pressure);
		}

		// 係数，y軸切片算出
		double a = calcDIV(sumXY - calcDIV(sumX * sumY, count), sumXX
				- calcDIV(sumX * sumX, count));
		// a is the least-squares slope and b the intercept (sumY - a·sumX)/n. Example: (0, 1000),
		// (200, 1001), (400, 1002) give a = (601000 - 600600)/(200000 - 120000) = 0.005 and b =
		// (3003 - 3)/3 = 1000, so every residual below is 0.
		double b = calcDIV(sumY - a * sumX, count);

		debugLog(TAG, "a : " + a + " b : " + b);

		double yCurrent[] = new double[n];

		// オフセット補正値算出
		for (int i = 0; i < n; i++) {
			yCurrent[i] = a * infoArray[i].elapsedTime + b
					- infoArray[i].pressure;
		}

		// センサバラツキ度算出.
		// ※オフセット補正値が増加した場合、配列数も増加するので、変動値の配列先頭からサンプル数分のみ使う
		ret = pressureDispersion(sampleNum, yCurrent);

		debugLog(TAG, "ret before : " + ret);
		
		// サンプル数が最小サンプル数未満の場合は90を加算し、100以上なら-1とする
		if (n < mSampleMin
				&& n > 2) {
			// Only runs of 3 up to mSampleMin - 1 samples reach here. They land in a 90 to 100
			// band, and an RMS of 10 or more becomes -1. Example: three samples with RMS 0.5 give
			// 90.5, while a full run of 5 keeps its raw RMS.
			ret = 90 + ret;
			if (ret >= 100) {
				ret = -1;
			}
		}

		debugLog(TAG,
				"ret after : " + ret);

		debugLog(TAG,
				"end - calclationRegressionTrend(PressureData[])");

		return ret;
	}
	
	
	/**
	 * センサーバラツキ度算出.
	 * 
	 * @param num int サンプル数
	 * @param date double[] 変動値
	 * @return dispersion センサーバラツキ度
	 */
	private double pressureDispersion(int num, double date[]) {

		double dispersion = 0;
		debugLog(TAG,
				"start - pressureDispersion(int, double[])");

		debugLog(TAG, "num : " + num);

		if (num <= 2) {
			debugLog(TAG,
				"end1 - pressureDispersion(int, double[])");
			return dispersion;
		}

		double sum = 0;

		// センサーバラツキ度算出
		for (int i = 0; i < num; i++) {
			sum += Math.pow(date[i], 2);
		}

		// Root mean square of the first num entries. Example: 0.3, -0.4 and 0.0 give sqrt(0.25/3)
		// ≈ 0.289.
		dispersion = Math.sqrt(sum / num);

		debugLog(TAG,
				"end - pressureDispersion(int, double[])");

		return dispersion;
	}
	
	/**
	 * 起点時間に最も近いセンサー情報が格納されている位置を検索する.
	 * 
	 * @param staTime 起点時間
	 * @return pos 該当するデータがない場合は-1
	 */
	private int getNearGpsTimePosition(long staTime) {

		debugLog(TAG, "start - getNearGpsTimePosition(long)");

		int pos = -1;
		long presentTimeDistance = Long.MAX_VALUE;
		long timeDistance = Long.MAX_VALUE;

		for (int i = 0; i < mPressureDataList.size(); i++) {

			timeDistance = Math.abs(mPressureDataList.get(i).time - staTime);

			if (timeDistance < presentTimeDistance) {
				// 起点時間に対して現在の差よりも近いのであれば
				// 検索位置と現在の差分を更新
				pos = i;
				presentTimeDistance = timeDistance;
			}
		}

		debugLog(TAG, "end - getNearGpsTimePosition(long)");

		return pos;
	}

	/**
     * getter.
     */
    public boolean isHasPressure() {
		return hasPressure;
	}

	/**
	 * setter.
	 */
	public void setHasPressure(boolean hasPressure) {
		this.hasPressure = hasPressure;
	}
	
	/**
	 * 気圧センサーがない場合のみ.
	 */
	public void setNonePressureSensor() {
		mPressure = -1.0;
		mPressureTrend = -1.0;
	}

    /**
	 * 気圧センサー用セット.
	 * @param setPressureData PressureData
	 */
	public void setPressureLogData(PressureData setPressureData) {
		if (mPressureDataList != null) {
			// The first stored sample defines time zero, so every elapsedTime is relative to the
			// first sample ever added.
			if(mPressureDataList.size() == 0) {
				mFirstPressureTime = setPressureData.time;
				setPressureData.elapsedTime= 0;
			} else {
				// The caller's object is modified and then kept by reference.
				setPressureData.elapsedTime = setPressureData.time - mFirstPressureTime;
			}
			mPressureDataList.add(setPressureData);
		}
	}
	
	/**
	 * 気圧と気圧の安定傾向を算出してセットする.
	 */
	public void calcPressureData() {
		
		debugLog(TAG, "start - getPressureLogData(String)");
		
		PressureData[] sampleList = null; 
		int pos, count;
		long time;
		
		pos = 0;
		// An empty list makes get(0) throw IndexOutOfBoundsException. The reported pressure is the
		// first reading added.
		time = mPressureDataList.get(pos).time;
		// 先頭の気圧を格納
		mPressure = mPressureDataList.get(pos).pressure;
		
		debugLog(TAG, "pos : " + pos + " pressure : " + mPressure);
		
		ArrayList<PressureData> list = new ArrayList<PressureData>();
		
		while (list.size() < mSampleMin && pos < mPressureDataList.size()) {
		
			PressureData sample = mPressureDataList.get(pos);
			
			debugLog(TAG, "time : " + sample.time
					   + " elapsedTime : " + sample.elapsedTime
					   + " pressure : " + sample.pressure);
			
			// A sample whose time repeats the previous collected one ends collection. This can
			// shorten the run into the short-run band or down to the undetermined 90.
			if (list.size() != 0 && list.get(list.size() - 1).time == sample.time) {
				debugLog(TAG, "break create sampleList loop");

				break;
			}
			
			list.add(sample);

			time -= mExtractInterval;
			pos++;
		}

		sampleList = list.toArray(new PressureData[list.size()]);

        // 気圧の安定傾向取得
		mPressureTrend = calclationRegressionTrend(sampleList);
		
        debugLog(TAG,
            "pressure : " + mPressure
            + " pressureTrend : " + mPressureTrend);
		
		debugLog(TAG, "end - getPressureLogData(String)");
	}

	/**
	 * 気圧の取得.
	 * @return pressure double
	 */
	public double getPressure() {
		
		return mPressure;
	}

	/**
	 * 気圧の安定傾向の取得.
	 * @return pressureTrend double
	 */
	public double getPressureTrend() {
		
		return mPressureTrend;
	}
	
}
