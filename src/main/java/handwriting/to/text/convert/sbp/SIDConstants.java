/*
 * Holds the resource id of the bundled SID config and the suffixes that are appended to a SID to
 * build the preference keys for its title, cost, period and trial period.
 */
package handwriting.to.text.convert.sbp;

import handwriting.to.text.convert.R;

public class SIDConstants {
    public static final int CURRENT_SIDS = R.raw.sids;

    public static final String SID_SUFF_TITLE = "_title";
    public static final String SID_SUFF_COST = "_cost";
    public static final String SID_SUFF_PERIOD = "_period";
    public static final String SID_SUFF_TRIALPERIOD = "_trialperiod";
}
