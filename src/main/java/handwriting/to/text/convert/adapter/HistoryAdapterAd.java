/*
 * Feeds a RecyclerView with history rows kept as HistoryItemWrapper objects in an internal list.
 * Each row's view type comes from its wrapper. Normal rows show a thumbnail loaded with Picasso
 * and the entry's creation time as a relative span. Taps and long presses look up the wrapper at
 * the holder's current position and pass it to the HistoryAdapterListener given at construction.
 * Callers fill the list with addAll and empty it with deleteItem or clearAll.
 */
package handwriting.to.text.convert.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class HistoryAdapterAd extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Backing list; the positions RecyclerView passes in index straight into it.
     */
    private final ArrayList<HistoryItemWrapper> historyList;
    private final Context context;
    private final LayoutInflater inflater;
    private final HistoryAdapterListener historyAdapterListener;

    public HistoryAdapterAd(Context context, HistoryAdapterListener historyAdapterListener) {
        this.context = context;
        this.historyAdapterListener = historyAdapterListener;
        inflater = LayoutInflater.from(context);
        historyList = new ArrayList<>();
    }

    /**
     * Inflates history_item for TYPE_NORMAL. onBindViewHolder casts to ViewHolder for that same
     * type, and this pairing keeps the cast valid.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case HistoryItemWrapper.TYPE_NORMAL:
                view = inflater.inflate(R.layout.history_item, parent, false);
                return new ViewHolder(view);
            default:
                break;
        }
        return null;
    }

    protected void onNormalBindViewHolder(ViewHolder holder, int position) {
        HistoryItemWrapper wrapper = historyList.get(position);
        HistoryEntry item = wrapper.getItem();
        Uri imgUri = Uri.parse(item.getResult_img_uri());
        // Minimum resolution of one minute: an entry made 90 minutes ago reads as one hour ago,
        // and ages under a minute are never given in seconds.
        long margin = DateUtils.MINUTE_IN_MILLIS;
        long timeInMilliseconds = item.getCreateDate().getTime();
        Calendar currCal = Calendar.getInstance();
        long currTimeInMilliseconds = currCal.getTimeInMillis();
        String timeAgo = DateUtils.getRelativeTimeSpanString(timeInMilliseconds, currTimeInMilliseconds, margin).toString();

        // The creation-time view is checked for null because the layout may lack it; the image
        // view is not checked.
        if (holder.dtCreated != null) holder.dtCreated.setText(timeAgo);
        // The loading animation shows until Picasso has loaded the image from the stored URI.
        Picasso.get().load(imgUri.toString()).placeholder(R.drawable.loading_animation).into(holder.imgPreview);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case HistoryItemWrapper.TYPE_NORMAL:
                onNormalBindViewHolder((ViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return historyList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Sends no change notification, so the caller must call notifyDataSetChanged or a matching
     * notify method afterwards.
     */
    public void addAll(Collection<HistoryItemWrapper> historyCollection) {
        this.historyList.addAll(historyCollection);
    }

    public void clearAll() {
        this.historyList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Removes by equals, which HistoryItemWrapper does not override, so the same wrapper instance
     * must be passed in; no notification is sent.
     */
    public void deleteItem(HistoryItemWrapper item) {
        this.historyList.remove(item);
    }

    /**
     * Non-static, so its listeners can read the adapter's historyList and historyAdapterListener.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView dtCreated;
        protected CircleImageView imgPreview;

        ViewHolder(View itemView) {
            super(itemView);
            imgPreview = (CircleImageView) itemView.findViewById(R.id.imgPreview);
            this.dtCreated = itemView.findViewById(R.id.dtCreated);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (historyAdapterListener != null) {
                        // getAdapterPosition is read at tap time, so the index follows insertions
                        // and removals made since the row was bound.
                        int position = getAdapterPosition();
                        // A row being removed or rebound has no position.
                        if (position == RecyclerView.NO_POSITION) return true;
                        HistoryItemWrapper historyItemWrapper = historyList.get(position);
                        historyAdapterListener.onLongClick(historyItemWrapper);
                    }
                    // Returning true consumes the long press, even with no listener, so the row's
                    // click listener does not also fire.
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (historyAdapterListener != null) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        HistoryItemWrapper historyItemWrapper = historyList.get(position);
                        historyAdapterListener.onClick(historyItemWrapper);
                    }
                }
            });
        }
    }

    /**
     * Receives the wrapper under the row that was tapped or long-pressed.
     */
    public interface HistoryAdapterListener {
        void onClick(HistoryItemWrapper historyItemWrapper);
        void onLongClick(HistoryItemWrapper historyItemWrapper);
    }
}
