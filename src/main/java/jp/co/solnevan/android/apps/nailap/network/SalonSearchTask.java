/*
 * Fetches nail salon listings from a remote JSON web service on a background thread and hands
 * grouped results to a callback on the UI thread. Callers set a search type, search locations and
 * a callback, then execute the task. doInBackground picks a strategy from the type and location
 * count. Each strategy calls the shared RestTemplate, parses salons, and labels each batch with
 * its most common small-area name. mergeResults folds batches with the same label into one group.
 * A null result means a request or parse threw. An empty list means nothing was found.
 */
package jp.co.solnevan.android.apps.nailap.network;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.solnevan.android.apps.nailap.model.Salon;
import jp.co.solnevan.android.apps.nailap.model.SalonListData;
import jp.co.solnevan.android.apps.nailap.model.SalonSearchLocation;
import jp.co.solnevan.android.apps.nailap.preferences.AppLog;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import calvizo.core.net.StringUtils;

/**
 * サロン読み込み
 */
public class SalonSearchTask extends AsyncTask<String, Void, List<SalonListData>> {

	/**
	 * Receives the final grouped result on the UI thread. The list may be null after a failure and
	 * may be empty when no salons matched.
	 */
	public interface SearchCallback {

		public void onSalonsLoaded(List<SalonListData> salonListData);

	}

	/**
	 * One client shared by every task instance. Its thread-safe connection manager lets concurrent
	 * tasks reuse the pool, capped at two connections in total.
	 */
	private static final HttpClient httpClient = createHttpClient();

	/**
	 * 検索地点
	 */
	private List<SalonSearchLocation> locations;

	/**
	 * 検索タイプ (RAN:ランダム検索 PRE/POI:地点周辺の検索)
	 */
	private String searchType;

	/** このタスクが終了した際に実行するコールバック */
	private SearchCallback callback;

	/**
	 * Walks results.salon and builds one Salon per array entry, stamping each with the given tag
	 * as its location type. Keys that are absent or JSON null leave the matching field unset. A
	 * key that is present with the wrong JSON type throws JSONException, which aborts the whole
	 * caller.
	 */
	private List<Salon> parseSalons(String tag, ResponseEntity<String> response) throws JSONException {

		List<Salon> salonList = new ArrayList<Salon>();

		JSONObject obj = parseJson(response.getBody());

		if (obj.has("results") && !obj.isNull("results")) {

			JSONObject results = obj.getJSONObject("results");

			if (results.has("salon") && !results.isNull("salon")) {

				JSONArray salons = results.getJSONArray("salon");

				for (int i = 0; i < salons.length(); i++) {

					JSONObject rec = salons.getJSONObject(i);

					Salon salon = new Salon();

					salon.mLocationType = tag;

					if (rec.has("id") && !rec.isNull("id")) {
						salon.mId = rec.getString("id");
					}

					if (rec.has("name") && !rec.isNull("name")) {
						salon.mName = rec.getString("name");
					}

					if (rec.has("name_kana") && !rec.isNull("name_kana")) {
						salon.mNameKana = rec.getString("name_kana");
					}

					if (rec.has("description") && !rec.isNull("description")) {
						salon.mDescription = rec.getString("description");
					}

					// Only the "s" entry of the first photo in main.photo is kept. Later photos
					// are ignored.
					if (rec.has("main") && !rec.isNull("main")) {
						JSONObject mainImg = rec.getJSONObject("main");

						if (mainImg.has("photo") && !mainImg.isNull("photo")) {
							JSONArray photoArr = mainImg.getJSONArray("photo");
							if (photoArr != null && photoArr.length() > 0) {
								JSONObject sm = photoArr.getJSONObject(0);
								if (sm != null) {
									if (sm.has("s") && !sm.isNull("s")) {
										salon.mPhotoS = sm.getString("s");
									}
								}
							}
						}
					}

					if (rec.has("urls") && !rec.isNull("urls")) {
						JSONObject urls = rec.getJSONObject("urls");

						if (urls.has("pc") && !urls.isNull("pc")) {
							salon.mUrl = urls.getString("pc");
						}
					}
					if (rec.has("coupon_urls") && !rec.isNull("coupon_urls")) {
						JSONObject urls = rec.getJSONObject("coupon_urls");
						if (urls.has("pc") && !urls.isNull("pc")) {
							salon.mCouponUrl = urls.getString("pc");
						}
					}

					if (rec.has("service_area") && !rec.isNull("service_area")) {
						JSONObject service = rec.getJSONObject("service_area");
						if (service.has("name") && !service.isNull("name")) {
							salon.mServiceAreaName = service.getString("name");
						}
						if (service.has("code") && !service.isNull("code")) {
							salon.mServiceAreaCode = service.getString("code");
						}
					}
					if (rec.has("middle_area") && !rec.isNull("middle_area")) {
						JSONObject service = rec.getJSONObject("middle_area");
						if (service.has("name") && !service.isNull("name")) {
							salon.mMiddleAreaName = service.getString("name");
						}
						if (service.has("code") && !service.isNull("code")) {
							salon.mMiddleAreaCode = service.getString("code");
						}
					}
					if (rec.has("small_area") && !rec.isNull("small_area")) {
						JSONObject service = rec.getJSONObject("small_area");
						if (service.has("name") && !service.isNull("name")) {
							salon.mSmallAreaName = service.getString("name");
						}
						if (service.has("code") && !service.isNull("code")) {
							salon.mSmallAreaCode = service.getString("code");
						}
					}

					salonList.add(salon);
				}
			}
		}

		return salonList;
	}

	/**
	 * Collects the "code" of each results.middle_area record, skipping records without one.
	 * Returns an empty list when the array is missing.
	 */
	private List<String> parseMiddleAreaCodes(ResponseEntity<String> response) throws JSONException {

		List<String> middleAreaList = new ArrayList<String>();

		JSONObject obj = parseJson(response.getBody());

		if (obj.has("results") && !obj.isNull("results")) {

			JSONObject results = obj.getJSONObject("results");

			if (results.has("middle_area") && !results.isNull("middle_area")) {

				JSONArray area = results.getJSONArray("middle_area");

				for (int i = 0; i < area.length(); i++) {

					JSONObject rec = area.getJSONObject(i);

					if (rec.has("code") && !rec.isNull("code")) {
						middleAreaList.add(rec.getString("code"));
					}
				}
			}
		}

		return middleAreaList;
	}

	/**
	 * Same as parseMiddleAreaCodes, but reads results.small_area.
	 */
	private List<String> parseSmallAreaCodes(ResponseEntity<String> response) throws JSONException {

		List<String> smallAreaList = new ArrayList<String>();

		JSONObject obj = parseJson(response.getBody());

		if (obj.has("results") && !obj.isNull("results")) {

			JSONObject results = obj.getJSONObject("results");

			if (results.has("small_area") && !results.isNull("small_area")) {

				JSONArray area = results.getJSONArray("small_area");

				for (int i = 0; i < area.length(); i++) {

					JSONObject rec = area.getJSONObject(i);

					if (rec.has("code") && !rec.isNull("code")) {
						smallAreaList.add(rec.getString("code"));
					}
				}
			}
		}

		return smallAreaList;
	}

	/**
	 * Builds one group from a single location by fetching two pages around it. The first page
	 * starts at 1 with 100 results and the second starts at 101 with 50, so up to 150 salons.
	 */
	private List<SalonListData> getListByOne(RestTemplate restTemplate) {

		AppLog.debug("PPSDK", "getListByOne start");
		List<SalonListData> returnList = null;

		try {
			returnList = new ArrayList<SalonListData>();
			SalonListData salonData = new SalonListData();

			ResponseEntity<String> exec1 = restTemplate.getForEntity(
					"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start={start}&count={count}&range=5&format=json",
					String.class, locations.get(0).mLatitude, locations.get(0).mLongitude, "1", "100");

			if (exec1 != null && exec1.getStatusCode() == HttpStatus.OK && exec1.getBody() != null) {

				salonData.mSalonList = parseSalons(locations.get(0).mLocationType, exec1);
			}

			// The second page's salons are appended to the same list as the first, so both pages
			// form one group.
			ResponseEntity<String> exec2 = restTemplate.getForEntity(
					"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start={start}&count={count}&range=5&format=json",
					String.class, locations.get(0).mLatitude, locations.get(0).mLongitude, "101", "50");

			if (exec2 != null && exec2.getStatusCode() == HttpStatus.OK && exec2.getBody() != null) {
				salonData.mSalonList.addAll(parseSalons(locations.get(0).mLocationType, exec2));
			}

			// An empty result leaves returnList as the empty list created above rather than null.
			if (salonData.mSalonList.size() != 0) {
				salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
				salonData.mLocationType = locations.get(0).mLocationType;
				returnList = mergeResults(returnList, salonData);
			}

		} catch (HttpStatusCodeException ex) {
			// Any HTTP, client or JSON failure discards partial results and returns null.
			AppLog.error("PPSDK", "HttpStatusCodeException NG", ex);
			returnList = null;
		} catch (RestClientException ex) {
			AppLog.error("PPSDK", "RestClientException NG", ex);
			returnList = null;
		} catch (JSONException e) {
			AppLog.error("PPSDK", "JSONException NG", e);
			returnList = null;
		}

		return returnList;
	}

	/**
	 * Queries each of the first two locations for 75 salons (2 × 75 = 150 in total). Each
	 * non-empty response becomes its own group, tagged with that location's type. mergeResults
	 * combines two groups whose most common area names match.
	 */
	private List<SalonListData> getListByTwo(RestTemplate restTemplate) {

		AppLog.debug("PPSDK", "getListByTwo start");
		List<SalonListData> returnList = null;

		try {
			returnList = new ArrayList<SalonListData>();
			SalonListData salonData;

			if (locations.get(0) != null) {
				ResponseEntity<String> exec1 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count={count}&range=5&format=json",
								String.class, locations.get(0).mLatitude, locations.get(0).mLongitude, 75);

				if (exec1 != null && exec1.getStatusCode() == HttpStatus.OK && exec1.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons(locations.get(0).mLocationType, exec1);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = locations.get(0).mLocationType;
						returnList = mergeResults(returnList, salonData);
					}
				}
			}

			if (locations.get(1) != null) {

				ResponseEntity<String> exec2 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count={count}&range=5&format=json",
								String.class, locations.get(1).mLatitude, locations.get(1).mLongitude, 75);

				if (exec2 != null && exec2.getStatusCode() == HttpStatus.OK && exec2.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons(locations.get(1).mLocationType, exec2);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = locations.get(1).mLocationType;
						returnList = mergeResults(returnList, salonData);
					}
				}
			}
		} catch (HttpStatusCodeException ex) {
			AppLog.error("PPSDK", "HttpStatusCodeException NG", ex);
			returnList = null;
		} catch (RestClientException ex) {
			AppLog.error("PPSDK", "RestClientException NG", ex);
			returnList = null;
		} catch (JSONException e) {
			AppLog.error("PPSDK", "JSONException NG", e);
			returnList = null;
		}

		return returnList;
	}

	/**
	 * Like getListByTwo but for three locations at 50 each (3 × 50 = 150). Results are merged in
	 * location order, so later locations fold into earlier groups.
	 */
	private List<SalonListData> getListByThree(RestTemplate restTemplate) {

		AppLog.debug("PPSDK", "getListByThree start");
		List<SalonListData> returnList = null;

		try {
			returnList = new ArrayList<SalonListData>();
			SalonListData salonData;

			if (locations.get(0) != null) {
				ResponseEntity<String> exec1 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count={count}&range=5&format=json",
								String.class, locations.get(0).mLatitude, locations.get(0).mLongitude, 50);

				if (exec1 != null && exec1.getStatusCode() == HttpStatus.OK && exec1.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons(locations.get(0).mLocationType, exec1);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = locations.get(0).mLocationType;
						returnList = mergeResults(returnList, salonData);
					}
				}
			}

			if (locations.get(1) != null) {
				ResponseEntity<String> exec2 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count={count}&range=5&format=json",
								String.class, locations.get(1).mLatitude, locations.get(1).mLongitude, 50);

				if (exec2 != null && exec2.getStatusCode() == HttpStatus.OK && exec2.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons(locations.get(1).mLocationType, exec2);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = locations.get(1).mLocationType;
						returnList = mergeResults(returnList, salonData);
					}
				}
			}

			if (locations.get(2) != null) {
				ResponseEntity<String> exec3 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count={count}&range=5&format=json",
								String.class, locations.get(2).mLatitude, locations.get(2).mLongitude, 50);
				if (exec3 != null && exec3.getStatusCode() == HttpStatus.OK && exec3.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons(locations.get(2).mLocationType, exec3);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = locations.get(2).mLocationType;
						returnList = mergeResults(returnList, salonData);
					}
				}
			}

		} catch (HttpStatusCodeException ex) {
			AppLog.error("PPSDK", "HttpStatusCodeException NG", ex);
			returnList = null;
		} catch (RestClientException ex) {
			AppLog.error("PPSDK", "RestClientException NG", ex);
			returnList = null;
		} catch (JSONException e) {
			AppLog.error("PPSDK", "JSONException NG", e);
			returnList = null;
		}

		return returnList;
	}

	/**
	 * Builds up to three groups from random nearby areas, all tagged "RAN". It finds one salon
	 * near the first location to learn its service area. It then lists that area's middle areas,
	 * shuffles them, and gathers small areas from at most three of them. Finally it shuffles those
	 * small areas and fetches salons area by area.
	 */
	private List<SalonListData> getListByRandom(RestTemplate restTemplate) {

		AppLog.debug("PPSDK", "getListByRandom start");
		List<SalonListData> returnList = null;

		try {
			returnList = new ArrayList<SalonListData>();

			List<Salon> salonList = new ArrayList<Salon>();
			SalonListData salonData;

			// Only one salon is requested, because just its service area code is needed.
			ResponseEntity<String> exec1 = restTemplate
					.getForEntity(
							"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&lat={lat}&lng={lng}&start=1&count=1&range=5&format=json",
							String.class, locations.get(0).mLatitude, locations.get(0).mLongitude);

			if (exec1 != null && exec1.getStatusCode() == HttpStatus.OK && exec1.getBody() != null) {
				salonList = parseSalons(locations.get(0).mLocationType, exec1);
			}

			// パース失敗の場合はここでやめる
			if (salonList == null || salonList.size() == 0)
				return returnList;

			// This code feeds the middle-area lookup. If the first salon had no service area code,
			// it is passed unset into the request.
			String serviceAreaCode = salonList.get(0).mServiceAreaCode;

			List<String> middleAreaList = new ArrayList<String>();

			ResponseEntity<String> exec2 = restTemplate.getForEntity(
					"https://api.salon-search.example/relax/middle_area/v1/?key=YOUR_API_KEY&service_area={service_area}&count=100&format=json",
					String.class, serviceAreaCode);

			if (exec2 != null && exec2.getStatusCode() == HttpStatus.OK && exec2.getBody() != null) {
				middleAreaList = parseMiddleAreaCodes(exec2);
			}

			// パース失敗の場合はここでやめる
			if (middleAreaList == null || middleAreaList.size() == 0)
				return returnList;

			// Shuffling before the three-area cutoff below makes which middle areas are used vary
			// between runs.
			Collections.shuffle(middleAreaList);

			// 中地域ごとに小地域を取得して、リストに溜める
			List<String> smallAreaList = new ArrayList<String>();

			for (int i = 0; i < middleAreaList.size(); i++) {

				ResponseEntity<String> exec3 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/small_area/v1/?key=YOUR_API_KEY&middle_area={middle_area}&count=100&format=json",
								String.class, middleAreaList.get(i));

				if (exec3 != null && exec3.getStatusCode() == HttpStatus.OK && exec3.getBody() != null) {
					smallAreaList.addAll(parseSmallAreaCodes(exec3));
				}

				// 中地域は最大3件まで
				if (i == 2) {
					break;
				}
			}

			// パース失敗の場合はここでやめる
			if (smallAreaList == null || smallAreaList.size() == 0)
				return returnList;

			// Shuffling here makes the order in which small areas are queried, and so which ones
			// fill the three groups, vary between runs.
			Collections.shuffle(smallAreaList);

			for (String smallAreaCode : smallAreaList) {

				ResponseEntity<String> exec4 = restTemplate
						.getForEntity(
								"https://api.salon-search.example/relax/salon/v1/?key=YOUR_API_KEY&genre=GR04&range=5&small_area={small_area}&count=100&format=json",
								String.class, smallAreaCode);

				if (exec4 != null && exec4.getStatusCode() == HttpStatus.OK && exec4.getBody() != null) {
					salonData = new SalonListData();
					salonData.mSalonList = parseSalons("RAN", exec4);
					if (salonData.mSalonList.size() != 0) {
						salonData.mSortButtonName = findMostCommonAreaName(salonData.mSalonList);
						salonData.mLocationType = "RAN";
						returnList = mergeResults(returnList, salonData);
						// This counts groups after merging. A batch that folds into an existing
						// group does not raise the count, so the loop keeps querying areas.
						if (returnList.size() == 3) {
							break;
						}
					}
				}
			}

		} catch (HttpStatusCodeException ex) {
			AppLog.error("PPSDK", "HttpStatusCodeException NG", ex);
			returnList = null;
		} catch (RestClientException ex) {
			AppLog.error("PPSDK", "RestClientException NG", ex);
			returnList = null;
		} catch (JSONException e) {
			AppLog.error("PPSDK", "JSONException NG", e);
			returnList = null;
		}

		return returnList;
	}

	/**
	 * Returns a new list in the original order. A group whose sort button name equals the new
	 * group's absorbs it; otherwise the new group is appended at the end. Example: existing group
	 * "A" (HOME) holds ids 1 and 2, and new group "A" (POIS) holds ids 2 and 3. Salon 2 becomes
	 * "HOME-POIS", salon 3 is appended, and the group type becomes "HOME-POIS".
	 */
	private List<SalonListData> mergeResults(List<SalonListData> returnList, SalonListData newSalonData) {

		List<SalonListData> mergedResults = new ArrayList<SalonListData>();

		boolean addFlag = true;

		for (int i = 0; i < returnList.size(); i++) {

			if (returnList.get(i).mSortButtonName.equals(newSalonData.mSortButtonName)) {

				SalonListData tempData = returnList.get(i);

				List<Salon> tempList = returnList.get(i).mSalonList;

				List<Salon> salonList = new ArrayList<Salon>();

				// マージ
				for (Salon nsData : newSalonData.mSalonList) {

					boolean mergeFlag = false;

					for (int j = 0; j < tempList.size(); j++) {
						// Salons are matched by id only. A duplicate is not added again; only its
						// location type may be extended.
						if (nsData.mId.equals(tempList.get(j).mId)) {

							AppLog.debug("PPSDK", "エリアラベルが同一です 新 = " + nsData.mId + " 旧 = " + tempList.get(j).mId);

							// Only these three types are appended as a suffix. Other tags, such as
							// "RAN", leave the existing type unchanged.
							if (nsData.mLocationType.equals("HOME") || nsData.mLocationType.equals("WORKSCHOOL")
									|| nsData.mLocationType.equals("POIS")) {
								tempList.get(j).mLocationType = tempList.get(j).mLocationType + "-"
										+ nsData.mLocationType;
							}
							mergeFlag = true;
						}
					}

					if (mergeFlag == false) {
						salonList.add(nsData);
					}
				}

				if (newSalonData.mLocationType.equals("HOME") || newSalonData.mLocationType.equals("WORKSCHOOL")
						|| newSalonData.mLocationType.equals("POIS")) {
					tempData.mLocationType = tempData.mLocationType + "-" + newSalonData.mLocationType;
				}

				// The existing group object and its list are updated in place and reused in the
				// new list, not copied.
				tempData.mSalonList = tempList;
				tempData.mSalonList.addAll(salonList);
				mergedResults.add(tempData);

				addFlag = false;

			} else {

				mergedResults.add(returnList.get(i));
			}
		}

		// Set only when no existing group shared the label, so a matching batch never appears
		// twice.
		if (addFlag == true) {
			mergedResults.add(newSalonData);
		}

		return mergedResults;
	}

	/**
	 * HTTP/1.1 with UTF-8, a 10 s connect timeout and a 30 s read timeout. A request waits up to
	 * 30 s for a free pooled connection. Redirects are followed, and plain and TLS sockets are
	 * registered on their standard ports.
	 */
	private static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpClientParams.setRedirecting(params, true);
		// With both limits at two, a third concurrent request waits for a pooled connection, up to
		// the 30 s pool timeout.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(2));
		ConnManagerParams.setMaxTotalConnections(params, 2);
		ConnManagerParams.setTimeout(params, 30000);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	/**
	 * API から帰ってきたレスポンスを JSONObject へ変換する。変換する際に先頭の BOM を取り除く。
	 * 空の場合は null を返す。
	 */
	private JSONObject parseJson(String strJson) throws JSONException {
		if (StringUtils.isBlank((CharSequence) strJson))
			return null;

		if (strJson.charAt(0) == '\ufffe' || strJson.charAt(0) == '\ufeff') {
			strJson = strJson.substring(1);
		}

		return new JSONObject(strJson);
	}

	/**
	 * Counts occurrences per area name. A missing key reads as zero.
	 */
	private static class SalonAreaCounter extends HashMap<String, Integer> {

		private static final long serialVersionUID = -8114701361519771379L;

		public int getCount(String name) {

			if (super.containsKey(name))
				return super.get(name).intValue();
			else
				return 0;
		}

		public List<String> getSortedAreaNames() {
			Set<String> keys = super.keySet();
			ArrayList<String> result = new ArrayList<String>(keys);

			// Highest count first, and equal counts in ascending name order. For {B:2, A:2, C:1}
			// this gives A, B, C.
			Collections.sort(result, new Comparator<String>() {
				@Override
				public int compare(String area1, String area2) {
					int count1 = getCount(area1);
					int count2 = getCount(area2);
					if (count1 != count2) {
						return count1 > count2 ? -1 : 1;
					}
					return area1.compareTo(area2);
				}
			});

			return result;
		}

		public void increment(String key) {
			super.put(key, getCount(key) + 1);
		}
	}

	private String trimAreaName(String str) {
		// 中黒 (・) より前の部分を返す
		if (str == null) {
			return "";
		}
		int seperatorIndex = str.indexOf((char) 12539);
		// A separator at index 0 would leave an empty prefix, so the full string is returned
		// instead.
		if (seperatorIndex > 0) {
			return str.substring(0, seperatorIndex);
		} else {
			return str;
		}
	}

	/**
	 * Returns the trimmed small-area name shared by the most salons, breaking ties by name order.
	 * Salons without a small area count under "". For a non-empty list the result is never null;
	 * for an empty list it is null.
	 */
	private String findMostCommonAreaName(List<Salon> list) {
		SalonAreaCounter smallAreas = new SalonAreaCounter();

		for (Salon salon : list) {
			smallAreas.increment(trimAreaName(salon.mSmallAreaName));
		}

		String maxName = null;

		// Only the first sorted name is needed; the loop logs it and stops.
		for (String name : smallAreas.getSortedAreaNames()) {
			maxName = name;
			AppLog.debug("PPSDK", "count : " + smallAreas.getCount(maxName) + " " + name);
			break;
		}

		return maxName;
	}

	/**
	 * Runs off the UI thread. setSearchType and setLocations must be called before execute. The
	 * varargs parameter is not read. "POI" with other than one to three locations, or an
	 * unrecognised type, yields null. "PRE" uses the single-location path on the first location.
	 */
	@Override
	protected List<SalonListData> doInBackground(String... params) {
		AppLog.debug("PPSDK", "doInBackground start");

		// A new RestTemplate per run, wrapping the shared pooled client. The string converter lets
		// responses be read as raw JSON text.
		RestTemplate restTemplate = new RestTemplate(false, new HttpComponentsClientHttpRequestFactory(httpClient));
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

		List<SalonListData> salonList = null;

		if (searchType.equals("POI")) {

			if (locations.size() == 1) {
				salonList = getListByOne(restTemplate);
			} else if (locations.size() == 2) {
				salonList = getListByTwo(restTemplate);
			} else if (locations.size() == 3) {
				salonList = getListByThree(restTemplate);
			}
		} else if (searchType.equals("RAN")) {
			salonList = getListByRandom(restTemplate);
		} else if (searchType.equals("PRE")) {
			salonList = getListByOne(restTemplate);
		}

		return salonList;
	}

	/**
	 * AsyncTask calls this on the UI thread, so the callback runs there too.
	 */
	@Override
	protected void onPostExecute(List<SalonListData> result) {
		deliverResult(result);
	}

	/**
	 * Setters return this so configuration can be chained before execute.
	 */
	public SalonSearchTask setSearchType(String searchType) {

		this.searchType = searchType;

		return this;
	}

	public SalonSearchTask setLocations(List<SalonSearchLocation> locations) {

		this.locations = locations;

		return this;
	}

	/**
	 * Locking on the task pairs this write with the read in deliverResult, so a callback set from
	 * another thread is seen at delivery.
	 */
	public SalonSearchTask setCallback(SearchCallback callback) {
		synchronized (this) {
			this.callback = callback;
		}

		return this;
	}

	/**
	 * Does nothing when no callback is set; the result is then dropped.
	 */
	protected void deliverResult(List<SalonListData> salonList) {
		synchronized (this) {
			if (callback != null) {
				callback.onSalonsLoaded(salonList);
			}
		}
	}

}
