/*
 * Stand-in for the Geniee ad SDK's banner size (jp.co.geniee.gnadsdk), which is not served.
 * Only the size the app uses.
 */
package jp.co.geniee.gnadsdk.banner;

public enum GNAdSize {
    W320H50(320, 50);

    final int width;
    final int height;

    GNAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
