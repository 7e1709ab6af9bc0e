package jp.evvetro.android.obfuscated.model;

/**
 * A stored log record: its row id, the report URL to upload, and its log type.
 */
public class EntryRecord {
    public long id;
    public String url;
    public String type;
}
