/*
 * Shows the recognized text of one history entry, chosen by the KEY_DATAID intent extra. The entry
 * is loaded on a background executor, which records the result image URI. The entry is then passed
 * to the UI thread, where its stored JSON response is parsed into resultText. Share and copy act
 * on resultText, and Copy JSON acts on the raw JSON. The PDF button decodes the result image,
 * shrinks it to the root view's size as measured after the first layout, and writes a one-page PDF
 * with the image scaled to the page width. It then offers a chooser to open the file. Before
 * Android Q the PDF is written to a file path; from Q on it is inserted into MediaStore Downloads
 * under "pdfs".
 */
package handwriting.to.text.convert.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryDBDao;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.utils.AppUtils;
import handwriting.to.text.convert.utils.AsyncExecutorUtil;
import handwriting.to.text.convert.utils.BitmapUtils;
import handwriting.to.text.convert.utils.ImgUtils;
import handwriting.to.text.convert.view.ExtToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryTextActivity extends AppCompatActivity {

    /**
     * Filled from the root view's size by the one-shot layout listener. Until then it is zero, and
     * loadImageURIBitmap reads the size itself.
     */
    private int imageMaxWidth;
    private int imageMaxHeight;
    /**
     * Set on the background thread by loadHistoryByID. It is null before loading finishes and
     * after a failed decode, and in either case PDF export shows "Empty image.".
     */
    private Uri resultImageUri;

    /**
     * These default to empty, so share and copy do nothing until an entry has loaded.
     */
    protected String dataID = "";
    protected String resultText = "";
    protected String resultJSON = "";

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
        setContentView(R.layout.activity_history_text);

        ImageButton btnBack = (ImageButton) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> this.finish());

        ImageButton btnShare = (ImageButton) this.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(v -> doShare());

        ImageButton btnCopy = (ImageButton) this.findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(v -> doCopy());

        ImageButton btnCopyJSON = (ImageButton) this.findViewById(R.id.btnCopyJSON);
        btnCopyJSON.setOnClickListener(v -> doCopyJSON());

        if(getIntent()!=null){
            Intent intent = getIntent();
            // A missing or empty data ID shows an error in the text view instead of starting a
            // load.
            if (intent.hasExtra("KEY_DATAID")
                    && !TextUtils.isEmpty(intent.getStringExtra(("KEY_DATAID")))){

                dataID = intent.getStringExtra("KEY_DATAID");
                loadHistoryByID(dataID);
            }else{
                setHistoryText("Error: empty DataID!");
            }
        }else{
            setHistoryText("Error: empty intent!");
        }

        final View rootView = findViewById(R.id.root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs only once, at the first layout,
                // when the root has a real size.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                HistoryTextActivity.this.imageMaxWidth = rootView.getWidth();
                HistoryTextActivity.this.imageMaxHeight = rootView.getHeight();
            }
        });

        TextView tvPdf = (TextView) this.findViewById(R.id.tvPdf);
        tvPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create new document
                Document document = new Document();
                // get sdcard folder
                String filePath = Environment.getExternalStorageDirectory() + "/"
                        + Environment.DIRECTORY_DOCUMENTS+"/";
                if(!filePath.endsWith("/")){
                    filePath += "/";
                }
                // file name
                String fileName = HistoryTextActivity.this.generateUniqueFileName();
                try {
                    // The image is loaded first, so without one no stream or file is opened.
                    Bitmap bmp = HistoryTextActivity.this.loadImageURIBitmap();
                    if (bmp == null){
                        ExtToast.showMessage(HistoryTextActivity.this, "Empty image.");
                        return;
                    }
                    // The wrapper pairs the stream with the URI that is later used both for the
                    // media scan and for the viewer intent.
                    PDFOutputStrinWraper aw = HistoryTextActivity.this.getOutputStream(filePath, fileName);
                    FileOutputStream outputStream = (FileOutputStream)aw.getOutputStream();
                    Uri outputUri = aw.getUri();
                    // create pdf writer instance
                    PdfWriter.getInstance(document, outputStream);

                    document.open();

                    //add image
                    //create copy in RGB_565 format
                    Bitmap rgbBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(rgbBitmap);
                    c.drawBitmap(bmp, 0.0f, 0.0f, new Paint());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    rgbBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    Image img = Image.getInstance(stream.toByteArray());
                    rgbBitmap.recycle();
                    //get default page size
                    Rectangle pageRect = document.getPageSize();
                    float pageWidth = pageRect.getWidth();
                    //horizontal margins
                    float pageFullWidh = document.leftMargin() + document.rightMargin() + 0;

                    // The scale makes the image exactly as wide as the text area. With the
                    // library's default A4 page (595 pt wide) and 36 pt margins, the width is 595
                    // - 72 = 523. An image 1046 px wide then gives 523 / 1046 × 100 = 50%.
                    float widthPercent = ((float)(pageWidth-pageFullWidh)/(float)img.getWidth())*100.0f;
                    //scale image to the page width
                    img.scalePercent(widthPercent);

                    img.setAlignment(Image.MIDDLE | Image.TEXTWRAP);
                    document.add(img);

                    // Closing finishes the PDF output, and this happens before the scan and viewer
                    // launch below.
                    document.close();

                    ExtToast.showMessage(HistoryTextActivity.this, "File saved."
                            + "\n" + fileName);

                    // Before Q the scanned string is a plain file path; from Q on it is the
                    // MediaStore content URI.
                    MediaScannerConnection.scanFile(HistoryTextActivity.this,
                            new String[]{
                                    outputUri.toString()
                            }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                    //open file
                    File savedfile = new File(filePath + fileName);

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    String mime = "application/pdf";

                    intent.setDataAndType(outputUri, mime);
                    // With NO_HISTORY the viewer is not kept on the back stack once the user
                    // leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The viewer gets read access to the app's own Downloads entry.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent j = Intent.createChooser(intent, "Open File");

                    // If no app can open a PDF, the failure is only logged and the saved-file
                    // toast has already been shown.
                    try {
                        HistoryTextActivity.this.startActivity(j);
                    } catch (ActivityNotFoundException e) {
                        // No application to view
                        e.printStackTrace();
                    }
                }
                catch (Exception e) {
                    // Any failure in opening the stream or writing the PDF ends with the same
                    // generic toast.
                    e.printStackTrace();
                    ExtToast.showMessage(HistoryTextActivity.this,
                            "Error while saving file.");
                }

            }
        });
    }

    /**
     * Returns null when there is no URI, when decoding yields nothing, or when an exception
     * occurs. An exception also clears resultImageUri, so later calls return null straight away.
     * Otherwise it returns the bitmap passed through ImgUtils.resizeTo with the root view's size.
     */
    private Bitmap loadImageURIBitmap(){
        if (resultImageUri == null){
            return null;
        }
        try{
            Bitmap bitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), resultImageUri);
            if (bitmap == null) {
                return null;
            }else{
                //reduce image size
                if (imageMaxWidth <= 0 || imageMaxHeight <= 0){
                    View rootView = findViewById(R.id.root);
                    imageMaxWidth = rootView.getWidth();
                    imageMaxHeight = rootView.getHeight();
                }
                Bitmap resizedBitmap = ImgUtils.resizeTo(bitmap, imageMaxWidth, imageMaxHeight);
                return resizedBitmap;
            }
        }catch (Exception x){
            resultImageUri = null;
        }
        return null;
    }

    /**
     * Before Q, opens a FileOutputStream on path + name and returns a URI parsed from that same
     * path. From Q on, the path argument is ignored. Instead it inserts a Downloads row with the
     * name, a PDF MIME type and the relative path Download/pdfs, then opens a stream on the
     * content URI it gets back. It returns null if the insert returns null or any step throws.
     */
    protected PDFOutputStrinWraper getOutputStream(String path, String name){

        Log.d("VideoDownloader_TAG", "getOutputStream");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                return new PDFOutputStrinWraper(new FileOutputStream(path + name), Uri.parse(path + name));
            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        else{
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.TITLE, name);
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + "pdfs");
                ContentResolver resolver = getContentResolver();
                Uri collectionDocs = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

                Uri uriSavedMedia = resolver.insert(collectionDocs, values);
                if (uriSavedMedia != null) {
                    OutputStream outputStream = resolver.openOutputStream(uriSavedMedia);
                    return new PDFOutputStrinWraper(outputStream, uriSavedMedia);
                }else{
                    return null;
                }
            }catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The pattern runs from year down to second and "_.pdf" is appended, so two exports within the
     * same second get the same name. It uses the default locale and time zone.
     */
    String generateUniqueFileName() {
        String filename;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String datetime = simpleDateFormat.format(new Date());
        filename = datetime + "_.pdf";
        return filename;
    }

    /**
     * Does nothing when no text has been extracted, with no message, unlike doCopyJSON.
     */
    protected void doShare(){
        if(!TextUtils.isEmpty(resultText)){
            AppUtils.shareText(this, resultText);
        }
    }

    protected void doCopy(){
        if(!TextUtils.isEmpty(resultText)){
            // The clip label is "From " followed by the app name.
            AppUtils.copyTextToClipboard(this,"From " + getString(R.string.app_name), resultText);
        }
    }
    protected void doCopyJSON(){
        if(!TextUtils.isEmpty(resultJSON)){
            AppUtils.copyTextToClipboard(this, getString(R.string.app_name), resultJSON);
        }else{
            ExtToast.showMessage(this, "ERROR: EMPTY JSON!");
        }
    }

    /**
     * An empty ID shows a toast and stops. Otherwise the lookup runs on the executor, and the
     * result image URI is set there before the entry is handed to the UI thread. If no entry is
     * found, the call on the null entry throws and lands in the catch, which shows an error toast.
     */
    protected void loadHistoryByID(String dataID){
        if(TextUtils.isEmpty(dataID)){
            ExtToast.showMessage(this,getString(R.string.history_load_error));
            return;
        }
        HistoryDB db = HistoryDB.getInstance(this);
        HistoryDBDao dao = db.historyDBDao();

        AsyncExecutorUtil.getInstance().getExecutor().execute(()->{
            try {
                HistoryEntry entry = dao.get_History(dataID);
                resultImageUri = Uri.parse(entry.getResult_img_uri());
                HistoryTextActivity.this.runOnUiThread(()->{
                    loadHistory(entry);
                });
            }catch (Exception e){
                e.printStackTrace();
                HistoryTextActivity.this.runOnUiThread(()->{
                    ExtToast.showMessage(HistoryTextActivity.this, "Error whilr loading history entry!");
                });
            }

        });
    }

    protected void setHistoryText(String info){
        TextView tvTextHistory = this.findViewById(R.id.tvTextHistory);
        tvTextHistory.setText(info);
    }

    /**
     * resultText is cleared first, so after any failure share and copy have nothing to act on. The
     * text view then keeps its previous content. For example, annotations [{locale:"en",
     * description:"Hi there"}, {description:"Hi"}, {description:"there"}] give "Hi there", because
     * only the first has a locale.
     */
    protected void loadHistory(HistoryEntry entry){
        if (entry == null) {
            ExtToast.showMessage(this, getString(R.string.history_load_error));
            return;
        }
        try {
            resultText="";
            StringBuilder sb = new StringBuilder();
            resultJSON = entry.getResult_json();
            // resultJSON is stored before parsing, so Copy JSON still works when parsing fails.
            // The expected shape is responses[0].textAnnotations. Only annotations that have
            // "locale" add their description, joined with no separator. No textAnnotations (no
            // text found) gives an empty text; another missing key throws and leaves it empty.
            JSONObject jsObject = new JSONObject(resultJSON);
            JSONArray ja_response = jsObject.getJSONArray("responses");
            JSONObject jo_first_response = ja_response.getJSONObject(0);
            JSONArray ja_annotations = jo_first_response.has("textAnnotations")
                    ? jo_first_response.getJSONArray("textAnnotations") : new JSONArray();

            for (int i = 0; i < ja_annotations.length(); i++) {
                JSONObject annotationsObject = ja_annotations.getJSONObject(i);
                if(annotationsObject.has("locale")) {
                    String language = annotationsObject.getString("description");
                    sb.append(language);
                }
            }

            resultText = sb.toString();
            setHistoryText(resultText);
        } catch (Exception e) {
            e.printStackTrace();
            ExtToast.showMessage(this, getString(R.string.history_load_error) +
                    "\n" + e.getMessage());
        }
    }

    /**
     * A plain holder that pairs an output stream with the URI shown to the media scanner and the
     * viewer.
     */
    class PDFOutputStrinWraper{
        OutputStream outputStream;
        Uri uri;
        public PDFOutputStrinWraper( OutputStream outputStream,Uri uri){
            this.outputStream = outputStream;
            this.uri = uri;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
