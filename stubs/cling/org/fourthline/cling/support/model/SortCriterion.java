// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

/** One entry of a SortCriteria list such as "+dc:title,-dc:date". */
public class SortCriterion {

    private final boolean mAscending;
    private final String mPropertyName;

    public SortCriterion(boolean ascending, String propertyName) {
        mAscending = ascending;
        mPropertyName = propertyName;
    }

    /** An entry without a leading + or - sorts ascending; an empty or null list gives none. */
    public static SortCriterion[] valueOf(String s) {
        List<SortCriterion> criteria = new ArrayList<SortCriterion>();
        if (s != null) {
            for (String entry : s.split(",")) {
                entry = entry.trim();
                if (entry.startsWith("+") || entry.startsWith("-")) {
                    criteria.add(new SortCriterion(entry.charAt(0) == '+', entry.substring(1)));
                } else if (entry.length() > 0) {
                    criteria.add(new SortCriterion(true, entry));
                }
            }
        }
        return criteria.toArray(new SortCriterion[0]);
    }
}
