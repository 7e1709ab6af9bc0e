package jp.evvetro.android.obfuscated.model;

/**
 * A queued entry: a key and its value.
 */
public class QueueItem {
    public String key;
    public String value;
}
