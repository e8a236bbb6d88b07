/*
 * Lists saved history entries in a RecyclerView and reloads them from the database each time the
 * screen resumes. While the query runs on a background executor a spinner is shown, and the result
 * is posted back to the UI thread, where it fills the adapter and hides the spinner. Tapping an
 * entry opens ImageRecognizeActivity with the entry's data ID and its two image URIs as extras. A
 * long press removes the row from the list at once, then deletes the database records and both
 * image files in the background. The camera button opens CameraXLiveActivity and finishes this
 * screen; the menu button opens MenuActivity on top.
 */
package handwriting.to.text.convert.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.adapter.HistoryAdapterAd;
import handwriting.to.text.convert.adapter.HistoryItemWrapper;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryDBDao;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.utils.AsyncExecutorUtil;
import handwriting.to.text.convert.utils.FileUtils;
import handwriting.to.text.convert.view.ExtToast;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Indeterminate spinner that is visible only while a history query is in flight.
     */
    private CircularProgressBar circularProgressBar;
    /**
     * Replaced by every fetchAndPopulateHistory call. The long-click listener reads this field
     * when it is clicked, so it acts on whichever adapter is current at that time.
     */
    private HistoryAdapterAd historyAdapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Enable edge-to-edge
        EdgeToEdge.enable(this);

        // Handle the insets using OnApplyWindowInsetsListener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            // Pads the content root by the system bar insets so that, with edge-to-edge on,
            // nothing sits under the status or navigation bar. The insets are returned unconsumed
            // so child views still receive them.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        setContentView(R.layout.activity_history);

        ImageButton fabCamera = (ImageButton) this.findViewById(R.id.fabCamera);
        fabCamera.setOnClickListener(v -> {
            Intent intent = new Intent(HistoryActivity.this, CameraXLiveActivity.class);
            startActivity(intent);
            // Finishing here keeps the history screen off the back stack behind the camera.
            this.finish();
        });

        ImageButton btnMenu = (ImageButton) this.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(v -> showMenuActivity());

        circularProgressBar = findViewById(R.id.circularProgressBar);

        // The spinner starts hidden; fetchAndPopulateHistory shows it.
        circularProgressBar.setIndeterminateMode(true);
        circularProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up entries that were added or deleted while another
        // screen was in front. A new adapter is built each time.
        fetchAndPopulateHistory();
    }

    protected void showMenuActivity(){
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
    }

    private void startAnimation(){
        circularProgressBar.setVisibility(View.VISIBLE);
    }
    private void stopAnimation(){
        // Hides the spinner only if it is currently shown, so a second call does nothing.
        if(isAnimationVisible()) {
            circularProgressBar.setVisibility(View.GONE);
        }
    }
    private boolean isAnimationVisible(){
        return circularProgressBar.getVisibility()==View.VISIBLE;
    }

    /**
     * Runs on the UI thread. It shows the spinner, attaches a new adapter, then queries all
     * entries off the main thread and wraps each one in a HistoryItemWrapper. The wrapped list is
     * handed back to the UI thread.
     */
    private synchronized void fetchAndPopulateHistory(){

        startAnimation();

        historyAdapter = new HistoryAdapterAd(this, new HistoryAdapterAd.HistoryAdapterListener() {
            @Override
            public void onClick(HistoryItemWrapper historyItemWrapper) {
                HistoryEntry historyEntry = historyItemWrapper.getItem();
                Intent intent = new Intent(HistoryActivity.this, ImageRecognizeActivity.class);
                // The data ID and both URIs are passed as the strings stored in the entry.
                intent.putExtra("KEY_DATAID", historyEntry.getDataID());
                intent.putExtra("KEY_IMAGE_URI", historyEntry.getOrig_uri());
                intent.putExtra("KEY_RESIMAGE_URI", historyEntry.getResult_img_uri());
                startActivity(intent);
            }

            @Override
            public void onLongClick(HistoryItemWrapper historyItemWrapper) {

                HistoryEntry entry = historyItemWrapper.getItem();
                // A wrapper with no entry is ignored, and the list is left unchanged.
                if (entry != null){
                    //remove this item from adapter first
                    historyAdapter.deleteItem(historyItemWrapper);
                    historyAdapter.notifyDataSetChanged();
                    //do the actual deletion
                    HistoryDB db = HistoryDB.getInstance(HistoryActivity.this);
                    HistoryDBDao dao = db.historyDBDao();
                    // The entry row is deleted first, then its detail rows by data ID, then the
                    // original and result image files. Only the file deletions are inside the try,
                    // so if a database delete throws, the files are not touched.
                    AsyncExecutorUtil.getInstance().getExecutor().execute(()->{
                        dao.delete_HistoryEntry(entry);
                        dao.delete_AllHistoryDetails(entry.getDataID());
                        try {
                            FileUtils.deleteFile(HistoryActivity.this, Uri.parse(entry.getOrig_uri()));
                            FileUtils.deleteFile(HistoryActivity.this, Uri.parse(entry.getResult_img_uri()));
                        } catch (Exception e) {
                            ExtToast.showMessage(HistoryActivity.this, e.getMessage());
                        }
                    });
                }

            }
        });

        RecyclerView recyclerViewHistoryList = this.findViewById(R.id.historyListView);
        recyclerViewHistoryList.setAdapter(historyAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewHistoryList.setLayoutManager(mLayoutManager);

        HistoryDB db = HistoryDB.getInstance(this);
        HistoryDBDao dao = db.historyDBDao();

        AsyncExecutorUtil.getInstance().getExecutor().execute(()->{
            List<HistoryEntry> recordList = dao.getAll_History();
            List<HistoryItemWrapper> wrapperList = new ArrayList<>();
            for( HistoryEntry entry: recordList){
                wrapperList.add(new HistoryItemWrapper(entry));
            }
            // The adapter is only changed on the UI thread, as RecyclerView requires.
            HistoryActivity.this.runOnUiThread(()->{
                // Clearing first means the list holds only this query's rows.
                historyAdapter.clearAll();
                historyAdapter.addAll(wrapperList);
                stopAnimation();
            });
        });

    }

}
