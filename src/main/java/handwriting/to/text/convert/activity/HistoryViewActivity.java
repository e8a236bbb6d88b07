/*
 * Shows the result image of a history entry in a zoomable TouchImageView. The intent supplies the
 * original and result image URIs and the data ID, but only when KEY_IMAGE_URI is present and
 * non-empty. Loading waits for the first layout: the one-shot layout listener records the root
 * view's size and, if a data ID is present, decodes the result image, shrinks it to that size and
 * shows it.
 */
package handwriting.to.text.convert.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.utils.BitmapUtils;
import handwriting.to.text.convert.utils.ImgUtils;
import handwriting.to.text.convert.view.TouchImageView;

public class HistoryViewActivity extends AppCompatActivity {

    private static final String TAG = "HistoryViewActivity";
    private TouchImageView preview;
    private Uri origImageUri;
    private Uri resultImageUri;
    private String dataID = "";
    /**
     * The root view's size taken at the first layout, used as the bound when shrinking the image.
     */
    private int imageMaxWidth;
    private int imageMaxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable edge-to-edge
        EdgeToEdge.enable(this);
        // Handle the insets using OnApplyWindowInsetsListener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        setContentView(R.layout.activity_history_view);
        preview = (TouchImageView)this.findViewById(R.id.preview);

        if(getIntent()!=null){
            Intent intent = getIntent();
            if (intent.hasExtra("KEY_IMAGE_URI")
                    && !TextUtils.isEmpty(intent.getStringExtra(("KEY_IMAGE_URI")))){
                origImageUri = Uri.parse(intent.getStringExtra(("KEY_IMAGE_URI")));
                resultImageUri = Uri.parse(intent.getStringExtra("KEY_RESIMAGE_URI"));

                // dataID starts out empty, so at this point the ID is always taken from the
                // intent.
                if(TextUtils.isEmpty(dataID)){
                    dataID = intent.getStringExtra("KEY_DATAID");
                }
                preview.setVisibility(View.VISIBLE);
            }
        }

        final View rootView = findViewById(R.id.root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the image is loaded at most once, after the root
                // has its real size. Without a data ID nothing is loaded.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                HistoryViewActivity.this.imageMaxWidth = rootView.getWidth();
                HistoryViewActivity.this.imageMaxHeight = rootView.getHeight();
                if(!TextUtils.isEmpty(dataID)) {
                    HistoryViewActivity.this.fetchAndPopulateLiveHistory(dataID);
                }
            }
        });
    }

    /**
     * The dataID argument is not used; the load relies only on resultImageUri.
     */
    private void fetchAndPopulateLiveHistory(String dataID){
        reloadImageURIBitmap();
    }

    /**
     * Returns without changing the view when there is no URI or decoding yields nothing. An
     * exception is logged and clears the URI, so later calls return at once.
     */
    private void  reloadImageURIBitmap(){
        if(resultImageUri == null){
            return;
        }
        try{
            Bitmap bitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), resultImageUri);
            if (bitmap == null) {
                return;
            }else{
                //reduce image size
                if (imageMaxWidth <= 0 || imageMaxHeight <= 0){
                    View rootView = findViewById(R.id.root);
                    imageMaxWidth = rootView.getWidth();
                    imageMaxHeight = rootView.getHeight();
                }
                Bitmap resizedBitmap = ImgUtils.resizeTo(bitmap, imageMaxWidth, imageMaxHeight);
                preview.setImageBitmap(resizedBitmap);
            }
        }catch (Exception x){
            Log.e(TAG, "Error retrieving saved image");
            resultImageUri = null;
        }
    }


}
