/*
 * Stores strings in a private SharedPreferences file chosen by name, and serves two separate uses.
 * The first is a list of strings kept under numbered keys built as moldKey plus an index. The
 * second is a single banner record saved and restored field by field. getValues and appendString
 * look at every entry in the file regardless of key. A file that also holds banner data therefore
 * affects numbering, and its long action_type makes getValues throw. All writes are saved with
 * commit().
 */
package jp.co.solnevan.android.apps.nailap.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.solnevan.android.apps.nailap.model.BannerInfo;

public class NamedPreferences {

    private final SharedPreferences preferences;

    public NamedPreferences(Context context,String name){
        // MODE_PRIVATE limits the file to this app. Objects built with the same name share one
        // cached instance.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Searches every entry for the first value that equals removeValue, removes only that key and
     * stops. The removeKey argument plays no part in the search.
     */
    public void removeValue(String removeKey,String removeValue) {
        //Editorを取得する
        SharedPreferences.Editor editor = preferences.edit();

        // エントリーをすべてループ
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String name = (String) entry.getKey();
            // Calling equals on removeValue means a null removeValue throws NullPointerException,
            // and non-string values never match. If two keys hold the same value, for example
            // mold0 and mold1 both holding "a", only one is removed, and which one depends on map
            // order.
            if (removeValue.equals(entry.getValue())) {
                editor.remove(name);
                // Committing before break means at most one removal is written per call.
                editor.commit();
                break;
            }
        }
    }

    public boolean hasValue(String moldKey) {
        // Matches against the stored values, not the keys, using equals across every entry in the
        // file.
        return preferences.getAll().containsValue(moldKey);
    }
    public ArrayList<String> getValues() {
        ArrayList<String>valuesKeys = new ArrayList<String>();
        // The cast is unchecked, so a non-String entry, such as the long stored by saveBannerInfo,
        // fails with ClassCastException only when its value is cast below.
        Map<String, String> map = (Map<String, String>)preferences.getAll();
        // Entry の Set を生成
        Set<?> entrySet = map.entrySet();
        // Entry の Iterator を生成
        Iterator<?> it = entrySet.iterator();
        // 要素を順番に読み込む
        while (it.hasNext()) {
            // Values come out in map iteration order, not in key-index order, and the keys are
            // discarded.
            Map.Entry entry = (Map.Entry) it.next();
            // 値を取得
            valuesKeys.add((String)entry.getValue());
        }
        return valuesKeys;
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return preferences.getString(key, null);
    }


    public void putString2(String key, String value){
        // A null value removes the key.
        preferences.edit().putString(key,value).commit();
    }


    public void clear2() {
        // Removes every entry in the file, including list entries and banner fields.
        preferences.edit().clear().commit();
    }


    /**
     * The new key is moldKey plus the count of all entries in the file, whatever their prefix,
     * raised by one until no entry already uses that key.
     * With 3 entries and moldKey "mold", the value goes under "mold3".
     */
    public void appendString(String moldKey,final String urlstr) {
        StringBuffer keybuf = new StringBuffer();
        // Gaps can leave unused slots. With mold0 and mold2 stored, size is 2, mold2 is taken, so
        // the value goes to mold3 and mold1 stays empty.
        int index = preferences.getAll().size();
        while (preferences.contains(moldKey + index)) {
            index++;
        }
        keybuf.append(moldKey).append(index);
        preferences.edit().putString(keybuf.toString(),urlstr).commit();
    }

    public void putStrings(String moldKey,final String[] urls) {
        int i = 0;
        // An empty array writes nothing, and a null array throws NullPointerException.
        if (urls.length > 0) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String item : urls) {
                // Writing always starts at index 0 and overwrites earlier entries. Old keys past
                // the new length remain: replacing three items with two leaves the old moldKey2.
                editor.putString(moldKey + i, item);
                i++;
            }
            editor.commit();
        }
    }

    // 取得したBanner情報をPrefarenceにセットしておく
    public void saveBannerInfo(final BannerInfo bInfo){

        // A single editor and a single commit mean all the banner fields are written together.
        final SharedPreferences.Editor editor = preferences.edit();
        // _statusなど
        editor.putString("status", bInfo.status);
        editor.putString("error_info", bInfo.error_info);

        // Only the first item is kept. When banner_info is null, fields from an earlier save stay
        // in the file. An empty array throws ArrayIndexOutOfBoundsException.
        if(null != bInfo.banner_info) {
            // 最初の情報を取得
            editor.putString("banner_id", bInfo.banner_info[0].banner_id);
            editor.putString("banner_name", bInfo.banner_info[0].banner_name);
            // action_type is the only long in the record. It must be read with getLong, and it
            // makes getValues fail on this file.
            editor.putLong("action_type", bInfo.banner_info[0].action_type);
            editor.putString("iPhone_App", bInfo.banner_info[0].iPhone_App);
            editor.putString("iPhone_URL", bInfo.banner_info[0].iPhone_URL);
            editor.putString("Android_App", bInfo.banner_info[0].Android_App);
            editor.putString("Android_URL", bInfo.banner_info[0].Android_URL);
            editor.putString("img_1", bInfo.banner_info[0].img_1);
            editor.putString("img_2", bInfo.banner_info[0].img_2);
            editor.putString("img_3", bInfo.banner_info[0].img_3);
            editor.putString("img_4", bInfo.banner_info[0].img_4);
            editor.putString("img_5", bInfo.banner_info[0].img_5);
            editor.putString("optional_1", bInfo.banner_info[0].optional_1);
            editor.putString("optional_2", bInfo.banner_info[0].optional_2);
            editor.putString("optional_3", bInfo.banner_info[0].optional_3);
            editor.putString("optional_4", bInfo.banner_info[0].optional_4);
            editor.putString("optional_5", bInfo.banner_info[0].optional_5);
            editor.putString("optional_6", bInfo.banner_info[0].optional_6);
            editor.putString("optional_7", bInfo.banner_info[0].optional_7);
            editor.putString("optional_8", bInfo.banner_info[0].optional_8);
        }
        editor.commit();
    }

    // 取得したBanner情報をPrefarenceから取り出す
    public BannerInfo getBannerInfo() {

        // Always returns a one-item array, even if nothing was saved. In that case status is "NG",
        // action_type is 0 and every other field is null.
        BannerInfo bInfo = new BannerInfo();

        bInfo.status = preferences.getString("status", "NG");
        bInfo.error_info = preferences.getString("error_info", null);
        BannerInfo.Item[] bInfoItem = new BannerInfo.Item[1];
        bInfo.banner_info = bInfoItem;
        // 配列に保存された最初のデータを取得
        bInfo.banner_info[0] = new BannerInfo.Item();
        bInfo.banner_info[0].banner_id      = preferences.getString("banner_id", null);
        bInfo.banner_info[0].banner_name    = preferences.getString("banner_name", null);
        bInfo.banner_info[0].action_type    = preferences.getLong("action_type", 0);
        bInfo.banner_info[0].iPhone_App     = preferences.getString("iPhone_App", null);
        bInfo.banner_info[0].iPhone_URL     = preferences.getString("iPhone_URL", null);
        bInfo.banner_info[0].Android_App    = preferences.getString("Android_App", null);
        bInfo.banner_info[0].Android_URL    = preferences.getString("Android_URL", null);
        bInfo.banner_info[0].img_1          = preferences.getString("img_1", null);
        bInfo.banner_info[0].img_2          = preferences.getString("img_2", null);
        bInfo.banner_info[0].img_3          = preferences.getString("img_3", null);
        bInfo.banner_info[0].img_4          = preferences.getString("img_4", null);
        bInfo.banner_info[0].img_5          = preferences.getString("img_5", null);
        bInfo.banner_info[0].optional_1     = preferences.getString("optional_1", null);
        bInfo.banner_info[0].optional_2     = preferences.getString("optional_2", null);
        bInfo.banner_info[0].optional_3     = preferences.getString("optional_3", null);
        bInfo.banner_info[0].optional_4     = preferences.getString("optional_4", null);
        bInfo.banner_info[0].optional_5     = preferences.getString("optional_5", null);
        bInfo.banner_info[0].optional_6     = preferences.getString("optional_6", null);
        bInfo.banner_info[0].optional_7     = preferences.getString("optional_7", null);
        bInfo.banner_info[0].optional_8     = preferences.getString("optional_8", null);

        return bInfo;
    }
}
