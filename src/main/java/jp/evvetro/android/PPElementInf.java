package jp.evvetro.android;

/**
 * What a tag belongs to: a geo-area, a beacon or a Wi-Fi spot.
 */
public interface PPElementInf {
}
