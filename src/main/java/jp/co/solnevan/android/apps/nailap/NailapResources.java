package jp.co.solnevan.android.apps.nailap;

/**
 * リソースID定義
 */
public final class NailapResources {

	/** styleable用リソースID*/
	public static final class Styleables {

		/** AdsAttrs */
		public static final int[] AdsAttrs = {
			R.attr.adSize,
			R.attr.adSizes,
			R.attr.adUnitId
		};

		/** AdsAttrs_adSize */
		public static final int AdsAttrs_adSize = 0;

		/** AdsAttrs_adSizes */
		public static final int AdsAttrs_adSizes = 1;

		/** AdsAttrs_adUnitId */
		public static final int AdsAttrs_adUnitId = 2;

		/** LoadingImageView */
		public static final int[] LoadingImageView = {
			R.attr.circleCrop,
			R.attr.imageAspectRatio,
			R.attr.imageAspectRatioAdjust
		};

		/** LoadingImageView_circleCrop */
		public static final int LoadingImageView_circleCrop = 0;

		/** LoadingImageView_imageAspectRatio */
		public static final int LoadingImageView_imageAspectRatio = 1;

		/** LoadingImageView_imageAspectRatioAdjust */
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;

		/** MapAttrs */
		public static final int[] MapAttrs = {
			R.attr.ambientEnabled,
			R.attr.cameraBearing,
			R.attr.cameraTargetLat,
			R.attr.cameraTargetLng,
			R.attr.cameraTilt,
			R.attr.cameraZoom,
			R.attr.liteMode,
			R.attr.mapType,
			R.attr.uiCompass,
			R.attr.uiMapToolbar,
			R.attr.uiRotateGestures,
			R.attr.uiScrollGestures,
			R.attr.uiTiltGestures,
			R.attr.uiZoomControls,
			R.attr.uiZoomGestures,
			R.attr.useViewLifecycle,
			R.attr.zOrderOnTop
		};

		/** MapAttrs_ambientEnabled */
		public static final int MapAttrs_ambientEnabled = 0;

		/** MapAttrs_cameraBearing */
		public static final int MapAttrs_cameraBearing = 1;

		/** MapAttrs_cameraTargetLat */
		public static final int MapAttrs_cameraTargetLat = 2;

		/** MapAttrs_cameraTargetLng */
		public static final int MapAttrs_cameraTargetLng = 3;

		/** MapAttrs_cameraTilt */
		public static final int MapAttrs_cameraTilt = 4;

		/** MapAttrs_cameraZoom */
		public static final int MapAttrs_cameraZoom = 5;

		/** MapAttrs_liteMode */
		public static final int MapAttrs_liteMode = 6;

		/** MapAttrs_mapType */
		public static final int MapAttrs_mapType = 7;

		/** MapAttrs_uiCompass */
		public static final int MapAttrs_uiCompass = 8;

		/** MapAttrs_uiMapToolbar */
		public static final int MapAttrs_uiMapToolbar = 9;

		/** MapAttrs_uiRotateGestures */
		public static final int MapAttrs_uiRotateGestures = 10;

		/** MapAttrs_uiScrollGestures */
		public static final int MapAttrs_uiScrollGestures = 11;

		/** MapAttrs_uiTiltGestures */
		public static final int MapAttrs_uiTiltGestures = 12;

		/** MapAttrs_uiZoomControls */
		public static final int MapAttrs_uiZoomControls = 13;

		/** MapAttrs_uiZoomGestures */
		public static final int MapAttrs_uiZoomGestures = 14;

		/** MapAttrs_useViewLifecycle */
		public static final int MapAttrs_useViewLifecycle = 15;

		/** MapAttrs_zOrderOnTop */
		public static final int MapAttrs_zOrderOnTop = 16;

		/** PullToRefresh */
		public static final int[] PullToRefresh = {
			R.attr.ptrAdapterViewBackground,
			R.attr.ptrDrawable,
			R.attr.ptrHeaderBackground,
			R.attr.ptrHeaderSubTextColor,
			R.attr.ptrHeaderTextColor,
			R.attr.ptrMode,
			R.attr.ptrShowIndicator
		};

		/** PullToRefresh_ptrAdapterViewBackground */
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;

		/** PullToRefresh_ptrDrawable */
		public static final int PullToRefresh_ptrDrawable = 1;

		/** PullToRefresh_ptrHeaderBackground */
		public static final int PullToRefresh_ptrHeaderBackground = 2;

		/** PullToRefresh_ptrHeaderSubTextColor */
		public static final int PullToRefresh_ptrHeaderSubTextColor = 3;

		/** PullToRefresh_ptrHeaderTextColor */
		public static final int PullToRefresh_ptrHeaderTextColor = 4;

		/** PullToRefresh_ptrMode */
		public static final int PullToRefresh_ptrMode = 5;

		/** PullToRefresh_ptrShowIndicator */
		public static final int PullToRefresh_ptrShowIndicator = 6;

		/** Switch */
		public static final int[] Switch = {
			android.R.attr.textOn,
			android.R.attr.textOff,
			android.R.attr.thumb,
			R.attr.switchMinWidth,
			R.attr.switchPadding,
			R.attr.switchTextAppearance,
			R.attr.thumbTextPadding,
			R.attr.track
		};

		/** Switch_android_textOn */
		public static final int Switch_android_textOn = 0;

		/** Switch_android_textOff */
		public static final int Switch_android_textOff = 1;

		/** Switch_android_thumb */
		public static final int Switch_android_thumb = 2;

		/** Switch_switchMinWidth */
		public static final int Switch_switchMinWidth = 3;

		/** Switch_switchPadding */
		public static final int Switch_switchPadding = 4;

		/** Switch_switchTextAppearance */
		public static final int Switch_switchTextAppearance = 5;

		/** Switch_thumbTextPadding */
		public static final int Switch_thumbTextPadding = 6;

		/** Switch_track */
		public static final int Switch_track = 7;

		/** SwitchTextAppearance */
		public static final int[] SwitchTextAppearance = {
			android.R.attr.textSize,
			android.R.attr.typeface,
			android.R.attr.textStyle,
			android.R.attr.textColor,
			android.R.attr.textColorHighlight,
			android.R.attr.textColorHint,
			android.R.attr.textColorLink
		};

		/** SwitchTextAppearance_android_textSize */
		public static final int SwitchTextAppearance_android_textSize = 0;

		/** SwitchTextAppearance_android_typeface */
		public static final int SwitchTextAppearance_android_typeface = 1;

		/** SwitchTextAppearance_android_textStyle */
		public static final int SwitchTextAppearance_android_textStyle = 2;

		/** SwitchTextAppearance_android_textColor */
		public static final int SwitchTextAppearance_android_textColor = 3;

		/** SwitchTextAppearance_android_textColorHighlight */
		public static final int SwitchTextAppearance_android_textColorHighlight = 4;

		/** SwitchTextAppearance_android_textColorHint */
		public static final int SwitchTextAppearance_android_textColorHint = 5;

		/** SwitchTextAppearance_android_textColorLink */
		public static final int SwitchTextAppearance_android_textColorLink = 6;

		/** Theme_nailap */
		public static final int[] Theme_nailap = {
			R.attr.sectionStyle,
			R.attr.switchStyle
		};

		/** Theme_nailap_sectionStyle */
		public static final int Theme_nailap_sectionStyle = 0;

		/** Theme_nailap_switchStyle */
		public static final int Theme_nailap_switchStyle = 1;

		/** WebImageView */
		public static final int[] jp_co_solnevan_android_apps_nailap_ui_WebImageView = {
			R.attr.noimage,
			R.attr.progressBarStyle,
			R.attr.progressDrawable,
			R.attr.saveDir,
			R.attr.scaleType
		};

		/** WebImageView_noimage */
		public static final int jp_co_solnevan_android_apps_nailap_ui_WebImageView_noimage = 0;

		/** WebImageView_progressBarStyle */
		public static final int jp_co_solnevan_android_apps_nailap_ui_WebImageView_progressBarStyle = 1;

		/** WebImageView_progressDrawable */
		public static final int jp_co_solnevan_android_apps_nailap_ui_WebImageView_progressDrawable = 2;

		/** WebImageView_saveDir */
		public static final int jp_co_solnevan_android_apps_nailap_ui_WebImageView_saveDir = 3;

		/** WebImageView_scaleType */
		public static final int jp_co_solnevan_android_apps_nailap_ui_WebImageView_scaleType = 4;
	}
}
