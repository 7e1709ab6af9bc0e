package calvizo.core.net;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;

/**
 * 属性読み込み支援。.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class AttributeReader {
    /**
     * 整数属性を読み込みます。.
     * 
     * @param res
     *            リソース
     * @param attrs
     *            属性
     * @param namespaceUri
     *            名前空間
     * @param name
     *            名前
     * @param defaultValue
     *            既定値
     * @return 属性値
     */
    public static int getIntAttr(final Resources res, final AttributeSet attrs,
            final String namespaceUri, final String name,
            final int defaultValue) {
        // A resource reference yields a nonzero ID; 0 means a literal value or no attribute, since
        // 0 is never a valid resource ID.
        final int resId = attrs.getAttributeResourceValue(namespaceUri, name,
                0);
        if (resId == 0) {
            // Literal value; defaultValue applies only when the attribute is absent.
            return attrs.getAttributeIntValue(namespaceUri, name, defaultValue);
        } else {
            // Resolved through res so configuration-specific values apply.
            return res.getInteger(resId);
        }
    }

    /**
     * ブール属性を読み込みます。.
     * 
     * @param res
     *            リソース
     * @param attrs
     *            属性
     * @param namespaceUri
     *            名前空間
     * @param name
     *            名前
     * @param defaultValue
     *            既定値
     * @return 属性値
     */
    public static boolean getBooleanAttr(final Resources res,
            final AttributeSet attrs, final String namespaceUri,
            final String name, final boolean defaultValue) {
        final int resId = attrs.getAttributeResourceValue(namespaceUri, name,
                0);
        if (resId == 0) {
            return attrs.getAttributeBooleanValue(namespaceUri, name,
                    defaultValue);
        } else {
            return res.getBoolean(resId);
        }
    }

    /**
     * 文字列属性を読み込みます。.
     * 
     * @param res
     *            リソース
     * @param attrs
     *            属性
     * @param namespaceUri
     *            名前空間
     * @param name
     *            名前
     * @return 属性値
     */
    public static String getStringAttr(final Resources res,
            final AttributeSet attrs, final String namespaceUri,
            final String name) {
        final int resId = attrs.getAttributeResourceValue(namespaceUri, name,
                0);
        if (resId == 0) {
            // No default here: an absent attribute gives null.
            return attrs.getAttributeValue(namespaceUri, name);
        } else {
            return res.getString(resId);
        }
    }

    /**
     * カラー属性を読み込みます。.
     * 
     * @param res
     *            リソース
     * @param attrs
     *            属性
     * @param namespaceUri
     *            名前空間
     * @param name
     *            名前
     * @param defaultValue
     *            既定値
     * @return 属性値
     */
    public static int getColorAttr(final Resources res,
            final AttributeSet attrs, final String namespaceUri,
            final String name, final int defaultValue) {
        final int resId = attrs.getAttributeResourceValue(namespaceUri, name,
                0);
        if (resId == 0) {
            return attrs.getAttributeIntValue(namespaceUri, name, defaultValue);
        } else {
            // Returns the color as an ARGB int, the same form as the literal path.
            return res.getColor(resId);
        }
    }

    /**
     * 浮動小数点属性を読み込みます。.
     * 
     * @param res
     *            リソース
     * @param attrs
     *            属性
     * @param namespaceUri
     *            名前空間
     * @param name
     *            名前
     * @param defaultValue
     *            既定値
     * @return 属性値
     */
    public static float getFloatAttr(final Resources res,
            final AttributeSet attrs, final String namespaceUri,
            final String name, final float defaultValue) {
        final int resId = attrs.getAttributeResourceValue(namespaceUri, name,
                0);
        if (resId == 0) {
            return attrs.getAttributeFloatValue(namespaceUri, name,
                    defaultValue);
        } else {
            // getDimension converts the resource to pixels for the current display, while a
            // literal is returned as its plain float value.
            return res.getDimension(resId);
        }
    }

}
