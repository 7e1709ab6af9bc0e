/*
 * Converts model BeaconTag entries into public PPiBeaconTag objects that keep each tag's ID and
 * name, in the same order.
 */
package jp.evvetro.android.obfuscated.converter;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.obfuscated.model.BeaconTag;

public final class TagConverter {
    /** Never null; a null list gives an empty one. */
    public static List<PPiBeaconTag> toBeaconTags(List<BeaconTag> tags) {
        List<PPiBeaconTag> result = new ArrayList<>();
        if (tags != null) {
            for (BeaconTag tag : tags) {
                // Fields are read directly, so every element of a non-null list must itself be
                // non-null.
                result.add(new PPiBeaconTag(tag.tagId, tag.tagName));
            }
        }
        return result;
    }
}
