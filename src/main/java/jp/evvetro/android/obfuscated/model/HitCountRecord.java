package jp.evvetro.android.obfuscated.model;

/**
 * How often something with this key was hit.
 */
public class HitCountRecord {
    public String key;
    public int count;
}
