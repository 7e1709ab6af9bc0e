/*
 * Shows a list of country filters and stores the chosen one. The rows are the device's country,
 * then "all", then a fixed set of countries, grouped under two section headers. Tapping a row
 * writes the language and country to AppPreferences. A local broadcast is sent only if the country
 * value changed. The choice is then logged and the activity returns RESULT_OK.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Locale;

import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.LocaleAdapter;
import jp.co.solnevan.android.apps.nailap.preferences.AnalyticsTracker;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.model.Section;
import jp.co.solnevan.android.apps.nailap.ui.ActionBar;
import jp.co.solnevan.android.apps.nailap.ui.BetterListActivity;

public class LocaleActivity extends BetterListActivity implements AdapterView.OnItemClickListener, ActionBar.OnActionButtonClickListener {

    /**
     * Number of fixed rows before the supported countries, so a row at position p >= headerCount
     * maps to supportedLocales[p - headerCount].
     */
    private final int headerCount = 2;

    /**
     * The array order is the order the rows appear on screen.
     */
    private final Locale[] supportedLocales = new Locale[]{
            new Locale("ja", "JP"),
            new Locale("en", "US"),
            new Locale("en", "NL"),
            new Locale("en", "GB"),
            new Locale("en", "CA"),
            new Locale("ko", "KR"), };

    private ListView localeList;

    private LocaleAdapter localeAdapter;

    private ActionBar actionBar;

    /**
     * Tells the image lists that the locale filter has changed.
     */
    private void sendLocaleChangedBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        Intent intent = new Intent("naildata-change");
        intent.putExtra("type", "local_change");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onActionButtonClick(View target) {
        switch (target.getId()) {
            case R.id.actionbar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locale);

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(getTitle());
        actionBar.setBackButtonEnabled(true);
        actionBar.setActionButtonListener(this);

        localeList = (ListView) findViewById(android.R.id.list);
        localeList.setOnItemClickListener(this);

        localeAdapter = new LocaleAdapter(this);
        localeList.setAdapter(localeAdapter);

        // default country and "all" first, then the supported countries
        String[] content = new String[headerCount + supportedLocales.length];
        content[0] = Locale.getDefault().getDisplayCountry();
        content[1] = getString(R.string.all);
        int cnt = 0;
        for (Locale locale : supportedLocales) {
            content[cnt + headerCount] = locale.getDisplayCountry();
            cnt++;
        }

        // Sections start at row 0 for the two fixed rows and at row headerCount for the country
        // list.
        Section[] sections = new Section[]{
		        new Section(0, getString(R.string.country_common)),
		        new Section(headerCount, getString(R.string.country_rank)), };

        localeAdapter.setData(content, sections);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AppPreferences prefs = new AppPreferences(getApplicationContext());
        String oldLocale = prefs.getNailapLocale();
        String newLocale = "";
        if (headerCount <= position) {
            // For example, position 3 selects supportedLocales[1] (en_US) and stores "en" and
            // "US".
            newLocale = supportedLocales[position - headerCount].getCountry();
            prefs.setNailapLanguage(supportedLocales[position - headerCount].getLanguage());
            prefs.setNailapLocale(newLocale);
        } else if (position == 0) {
            newLocale = Locale.getDefault().getCountry();
            prefs.setNailapLanguage(Locale.getDefault().getLanguage());
            prefs.setNailapLocale(newLocale);
        } else if (position == 1) {
            newLocale = "all";
            prefs.setNailapLanguage("");
            prefs.setNailapLocale("all");
        }

        // Only the country value is compared, so a change of language alone with the same country
        // sends no broadcast.
        if (!oldLocale.equals(newLocale)) {
            sendLocaleChangedBroadcast();
        }

        // The label is the new country followed by the old one, for example "US;JP".
        AnalyticsTracker.getInstance(this)
                    .trackEvent("Action", "ChangeLocaleFilter", newLocale + ";" + oldLocale, 1);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance(this).trackScreen("LocaleSetViewController");
    }

}
