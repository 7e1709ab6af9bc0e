/*
 * Stand-in for the Geniee ad SDK's banner touch type (jp.co.geniee.gnadsdk), which is not served.
 */
package jp.co.geniee.gnadsdk.banner;

public enum GNTouchType {
    TAP
}
