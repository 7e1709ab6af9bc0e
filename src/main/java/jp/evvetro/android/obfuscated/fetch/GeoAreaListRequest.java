/*
 * Downloads the geo-area list file, turns it into GeoArea models with coordinates and tags, and
 * stores them through NearbySpotStore. startApiRequest does the same token and signing steps as
 * the app-config request, but asks for both GET and HEAD headers. It also passes a last-modified
 * preference key to sendRequest. On status 2000 it compares the file's created time with the one
 * saved in prefs, and only parses and saves when they differ. saveGeoAreas builds a tag-name map,
 * runs parseGeoAreas, which uses parseCoordinateList and parseTags, checks the readiness states
 * and writes the records. Status 204 also counts as success.
 */
package jp.evvetro.android.obfuscated.fetch;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaCoordinate;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.error.ExceptionUtils;
import jp.evvetro.android.obfuscated.file.DateUtils;
import jp.evvetro.android.obfuscated.file.Logger;
import jp.evvetro.android.obfuscated.file.MetaDataFlags;
import jp.evvetro.android.obfuscated.file.NumberUtils;
import jp.evvetro.android.obfuscated.network.S3Signer;
import jp.evvetro.android.obfuscated.json.JsonUtils;
import jp.evvetro.android.obfuscated.prefs.AppConfigPrefs;
import jp.evvetro.android.obfuscated.prefs.LogPrefs;
import jp.evvetro.android.obfuscated.registry.StateRegistry;
import jp.evvetro.android.obfuscated.dispatch.LocationEventSender;
import jp.evvetro.android.obfuscated.state.FeatureState;
import jp.evvetro.android.obfuscated.state.ServiceState;
import jp.evvetro.android.obfuscated.state.SettingState;
import jp.evvetro.android.obfuscated.database.NearbySpotStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeoArea#API「ジオエリア情報」呼び出しリクエスト
 *
 */
public final class GeoAreaListRequest extends BaseRequest {

	public GeoAreaListRequest(final Context context) {
		super(context);
	}

	/**
	 * タグIDの配列をタグ情報のリストに変換
	 *
	 * @param shopId     ジオエリアID
	 * @param jsonTagIds タグIDの配列
	 * @param tagNameMap 全tagのIDとNAMEのリスト
	 * @return タグ情報のリスト
	 */
	private static List<GeoAreaTag> parseTags(final int shopId, final JSONArray jsonTagIds, final HashMap<String, String> tagNameMap) throws JSONException {
		List<GeoAreaTag> resultTags = new ArrayList<GeoAreaTag>();

		GeoAreaTag tag;
		for (int j = 0, jen = jsonTagIds.length(); j < jen; j++) {
			tag = new GeoAreaTag();
			tag.areaId = shopId;
			// Each tag ID must be a JSON string. Any other type throws ClassCastException, which
			// saveGeoAreas catches and turns into false.
			tag.value = (String) jsonTagIds.get(j);
			// A tag ID that is missing from tagNameMap yields a tag with a null name; the tag is
			// still kept.
			tag.name = tagNameMap.get(jsonTagIds.get(j));
			resultTags.add(tag);
		}

		return resultTags;
	}

	/**
	 * An area is kept only if its id parses to a non-zero int, its radius parses, and it has at
	 * least one tag. A missing required key throws JSONException and aborts the whole list, not
	 * just that area.
	 */
	private List<GeoArea> parseGeoAreas(final String strGeoAreas, final HashMap<String, String> tagNameMap) throws JSONException {

		JSONArray geoareaArray = new JSONArray(strGeoAreas);
		List<GeoArea> result = new ArrayList<GeoArea>();

		// 各geoarea に対して処理
		for (int i = 0, ien = geoareaArray.length(); i < ien; i++) {
			// get store(geoarea) object
			final JSONObject geoareaObj = geoareaArray.getJSONObject(i);
			final JSONObject geoareaDetailObject = geoareaObj.getJSONObject("geoarea_detail");

			// total geo-area id
			int areaId = parseIntOrZero(geoareaObj.getString("geoarea_id"));
			// Example: a geoarea_id of "A12" fails to parse and becomes 0, so that area is
			// skipped. A literal "0" is skipped the same way.
			if (0 == areaId) continue;

			// 地域のロケーション設定処理
			final List<GeoAreaCoordinate> shopCoordinateList = parseCoordinateList(geoareaDetailObject, areaId);
			// A null result means the radius was not an integer.
			if (shopCoordinateList == null) continue;

			// shop_tags
			JSONArray shopTagIds = geoareaObj.getJSONArray("geoarea_tags");
			// Areas without tags are dropped before a GeoArea is even built.
			if (shopTagIds.length() == 0) continue;

			// now add-in temporary list
			GeoArea ca = new GeoArea();
			ca.coordinates = shopCoordinateList;
			ca.tags = parseTags(areaId, shopTagIds, tagNameMap);

			// id
			ca.id = areaId;
			// area type
			ca.areaType = geoareaObj.getInt("area_type");
			// geo-area name
			ca.name = geoareaObj.getString("name");

			// 形状の種別
			ca.shapeType = geoareaObj.getInt("shape_type");
			// 形状種別 2 の場合は外接矩形の座標を設定
			if (2 == ca.shapeType) {
				// Other shape types never read outline_top_coordinate, so that object may be
				// absent for them, and the four bound fields are left unset.
				JSONObject outlineTopCoordinateObject = geoareaDetailObject.getJSONObject("outline_top_coordinate");

				// 北東
				JSONObject northEastObject = outlineTopCoordinateObject.getJSONObject("north_east");
				ca.northEastLat = NumberUtils.parseCoordinate(northEastObject.getString("latitude"));
				ca.northEastLon = NumberUtils.parseCoordinate(northEastObject.getString("longitude"));
				// 南西
				JSONObject southWestObject = outlineTopCoordinateObject.getJSONObject("south_west");
				ca.southWestLat = NumberUtils.parseCoordinate(southWestObject.getString("latitude"));
				ca.southWestLon = NumberUtils.parseCoordinate(southWestObject.getString("longitude"));
			}

			result.add(ca);
		}

		return result;
	}

	/**
	 * One radius from the detail object is copied onto every coordinate. An empty coordinate_list
	 * gives an empty list, not null, so the area is still kept.
	 */
	private List<GeoAreaCoordinate> parseCoordinateList(final JSONObject detailObject, final int areaId) throws JSONException {
		final int shopRadius = parseIntOrMinusOne(detailObject.getString("radius"));
		// Example: a radius of "12.5" fails parseInt and becomes -1, so the area is rejected. A
		// literal "-1" is rejected the same way.
		if (-1 == shopRadius) return null;

		final JSONArray coordinateListArray = detailObject.getJSONArray("coordinate_list");
		GeoAreaCoordinate coordinate;
		final List<GeoAreaCoordinate> shopCoordinates = new ArrayList<GeoAreaCoordinate>();
		for (int j = 0, coordinateCount = coordinateListArray.length(); j < coordinateCount; j++) {
			coordinate = new GeoAreaCoordinate();
			final JSONObject coordinateObject = coordinateListArray.getJSONObject(j);
			coordinate.areaId = areaId;
			coordinate.num = coordinateObject.getInt("num");
			coordinate.latitude = NumberUtils.parseCoordinate(coordinateObject.getString("latitude"));
			coordinate.longitude = NumberUtils.parseCoordinate(coordinateObject.getString("longitude"));
			coordinate.radius = shopRadius;
			shopCoordinates.add(coordinate);
		}
		return shopCoordinates;
	}

	/**
	 * Returns false on any parse error, on a failed readiness check, or when the store write
	 * fails. Only a true result lets the caller record the new created date.
	 */
	private boolean saveGeoAreas(final HashMap<String, String> mapResponse) {
		try {
			// ジオエリア情報
			String data = mapResponse.get("data");

			// tag id -> tag name
			JSONArray tags = new JSONArray(mapResponse.get("tags"));
			HashMap<String, String> tagNameMap = new HashMap<String, String>();
			for (int i = 0, in = tags.length(); i < in; i++) {
				JSONObject tagObject = (JSONObject) tags.getJSONObject(i);
				tagNameMap.put(tagObject.getString("id"), tagObject.getString("name"));
			}

			List<GeoArea> geoareas = parseGeoAreas(data, tagNameMap);

			// 確認が必要な場合、各状態がすべて準備済みでなければ保存しない
			Context context = appContext;
			// The gate applies only when a check state exists and reports itself required. In that
			// case all three states must be non-null and ready; a missing state counts as not
			// ready.
			FeatureState checkState = StateRegistry.getCheckState(context);
			if (checkState != null && checkState.isRequired(context)) {
				Context stateContext = appContext;
				boolean ready = false;
				if (stateContext != null) {
					FeatureState featureState = StateRegistry.getFeatureState(stateContext);
					if (featureState != null) {
						boolean featureReady = featureState.isReady(stateContext);
						ServiceState serviceState = StateRegistry.getServiceState(stateContext);
						if (serviceState != null) {
							boolean serviceReady = serviceState.isReady(stateContext);
							SettingState settingState = StateRegistry.getSettingState(stateContext);
							if (settingState != null) {
								boolean settingReady = settingState.isReady(stateContext);
								ready = featureReady && serviceReady && settingReady;
							}
						}
					}
				}
				if (!ready) {
					return false;
				}
			}

			if (!NearbySpotStore.saveNearbyRecords(appContext, geoareas)) {
				return false;
			}

		} catch (final JSONException e) {
			return false;
		} catch (final ParseException e) {
			return false;
		} catch (final Exception e) {
			e.getLocalizedMessage();
			Logger.logWarn();
			return false;
		}

		return true;
	}

	private static int parseIntOrZero(final String areaId) {
		try {
			return Integer.parseInt(areaId);
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * -1 is the sentinel that parseCoordinateList treats as an invalid radius.
	 */
	private static int parseIntOrMinusOne(final String radius) {
		try {
			return Integer.parseInt(radius);
		} catch (final NumberFormatException e) {
			return -1;
		}
	}

	public final boolean startApiRequest() {
		boolean result = false;

		if (!MetaDataFlags.isS3AuthDisuseFlag(appContext)) {
			if (!hasValidToken()) {
				TokenRequest token = new TokenRequest(appContext);
				if (!token.requestToken()) {
					return result;
				}
			}

			addAuthHeaders("geoarea",
					"geoarea_list.json.gz", true);
		}

		// A null appKey leaves requestUrl unchanged.
		if (null != appKey) {
			requestUrl = S3Signer.buildS3Url(appKey, "geoarea",
					"geoarea_list.json.gz", uuid);
		}

		// 出力先 Map

		HashMap<String, String> mapResponse = new HashMap<String, String>();


		try {
			// API コール s3にアップロードされたJSONファイル to Object

			String responseData = apiClient.sendRequest(headers, null, requestUrl,
					"geoarea_list_last_modified", headHeaders);

			// An empty response leaves mapResponse empty. The status then stays 0, and the call
			// ends in the logging branch with false.
			if (!TextUtils.isEmpty(responseData)) {
				mapResponse = JsonUtils.parseResponse(new JSONObject(responseData));
			}

			int iStatusCode = 0;
			String statusCode = null;

			// A non-numeric status code falls back to 0 and is handled as a failure.
			if (!TextUtils.isEmpty(mapResponse.get("status_code"))) {
				statusCode = mapResponse.get("status_code");
				try {
					iStatusCode = Integer.parseInt(statusCode);
				} catch (final NumberFormatException e) {
					iStatusCode = 0;
				}
			}

			// Processing for each Status code
			if (2000 == iStatusCode) {
				// If the saved millis equal the parsed created value, the data is unchanged and
				// parsing is skipped.
				if (AppConfigPrefs.getLong(appContext, "pp_logs_data",
						"geoarea_list_created_date") == DateUtils.parseToMillis(
						(mapResponse.get("created")), "yyyy-MM-dd HH:mm:ss")) {
					result = true;
				} else if (saveGeoAreas(mapResponse)) {
					Context context = appContext;
					// The created date is recorded only after a successful save, so a failed save
					// is retried on the next call.
					LogPrefs.setCreatedDate(context, "geoarea_list_created_date",
							DateUtils.parseToMillis((mapResponse.get("created")), "yyyy-MM-dd HH:mm:ss"));

					result = true;
				} else {
					result = false;
				}

			} else if (204 == iStatusCode) {
				// 204 は成功として扱う
				result = true;
			} else {
				String logMessage = "PPGeoAreaListRequest#startApiRequest  statusCode:" + mapResponse.get("status_code");
				Logger.logInfo();
			}

		} catch (final ParseException e) {
			String str = "ParseException" + e.getMessage();
			Logger.logError();
		} catch (final JSONException e) {
			String str = "JSONException" + e.getMessage();
			Logger.logError();
		} catch (final NullPointerException e) {
			String str = "NullPointerException" + e.getMessage();
			Logger.logError();
			LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
		} catch (final IOException e) {
			LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
		} catch (final Exception e) {
			LocationEventSender.reportError(appContext, ExceptionUtils.toErrorInfo(e));
		}
		return result;
	}
}
