package jp.co.solnevan.android.apps.nailap.abtest;

/**
 * One A/B test case as stored for an app version: the case the server assigned and its A/B app
 * id.
 */
public class AbTest {

    public int id;

    public String abAppId;

    public String caseName;

    public long createDate;

    public String testVersionName;
}
