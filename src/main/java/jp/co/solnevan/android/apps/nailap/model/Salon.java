package jp.co.solnevan.android.apps.nailap.model;

/**
 * サロン変数
 *
 */

/*	
	 mId
     mLocationType
     
サロン名        mName
サロン名欧字    mNameKana

大エリアコード  mServiceAreaCode;
大エリア名      mServiceAreaName;

中エリアコード  mMiddleAreaCode;
中エリア名      mMiddleAreaName;

小エリアコード  mSmallAreaCode
小エリア名      mSmallAreaName
     
画像１ PC 用  mPhotoS
紹介文         mDescription
サロン URL     mUrl  

クーポン URL   mCouponUrl

*/
public class Salon {
	/**
	 * Every field, codes included, is a String and stays null until assigned.
	 */
	public String mId;
	public String mLocationType;
	
	public String mServiceAreaCode;
	public String mServiceAreaName;
	
	public String mMiddleAreaCode;
	public String mMiddleAreaName;

	public String mSmallAreaCode;
	public String mSmallAreaName;

	public String mName;
	public String mNameKana;
    public String mPhotoS;		
    public String mDescription;	
    public String mUrl;			
    public String mCouponUrl;	
}
