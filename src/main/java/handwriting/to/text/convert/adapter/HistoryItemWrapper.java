/*
 * Tags a history row as either a HistoryEntry (TYPE_NORMAL) or a string ad item (TYPE_AD); the
 * constructor used sets the type, and the other payload stays null.
 */
package handwriting.to.text.convert.adapter;

import handwriting.to.text.convert.historydb.HistoryEntry;

public class HistoryItemWrapper {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_AD = 1;
    public static final int TYPE_COUNT = 2;

    /**
     * Fixed at construction; HistoryAdapterAd returns it as the RecyclerView view type.
     */
    protected int type;
    protected HistoryEntry item;
    protected String adItem;

    public HistoryItemWrapper(HistoryEntry item) {
        this.type = TYPE_NORMAL;
        this.item = item;
    }

    public HistoryItemWrapper(String adItem) {
        this.type = TYPE_AD;
        this.adItem = adItem;
    }

    public HistoryEntry getItem() {
        return item;
    }

    public String getAdItem() {
        return adItem;
    }

    public int getType() {
        return type;
    }
}
