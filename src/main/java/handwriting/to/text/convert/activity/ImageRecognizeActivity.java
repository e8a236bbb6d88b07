/*
 * Shows a captured handwriting image while a bound RecognizeService produces its history record,
 * then shows the stored result image and lets the user open the recognized text or export the
 * on-screen image as a PDF. onCreate reads the image URI and optional record ID from the launch
 * intent and, once the root view is measured, processOrLoadHistory shows either the saved record
 * or the raw capture with the spinner running. The service binding lasts from onStart to onStop,
 * and its callbacks set dataID and reload the record through loadHistoryByID, loadHistory,
 * loadBitmap and displayBitmap on the UI thread. The spinner state is shared: startAnimation shows
 * it, and loadHistory and the error paths hide it.
 */
package handwriting.to.text.convert.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryDBDao;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.service.RecognizeService;
import handwriting.to.text.convert.utils.AsyncExecutorUtil;
import handwriting.to.text.convert.utils.BitmapUtils;
import handwriting.to.text.convert.utils.DeviceUtils;
import handwriting.to.text.convert.utils.ImgUtils;
import handwriting.to.text.convert.view.ExtToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageRecognizeActivity extends AppCompatActivity {
    protected static String TAG = "ImageRecognizeActivity";

    /**
     * Image shown when no history record exists yet; parsed from the KEY_IMAGE_URI extra and set
     * only when that extra is non-empty.
     */
    protected Uri imageUri;
    /**
     * Bounds passed to ImgUtils.resizeTo, taken from the root view after layout; zero means not
     * measured yet, and in that case displayBitmap reads the root size itself.
     */
    protected int imageMaxWidth = 0;
    protected int imageMaxHeight = 0;
    /**
     * Capture details copied from the launch intent; they default to zero, and to the back lens,
     * when the extras are absent.
     */
    protected int imageOrigWidth = 0;
    protected int imageOrigHeight = 0;
    protected int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Screen rotation at capture time, from KEY_SCREENROTATION; when the raw capture is shown,
     * displayBitmap compares it with the current rotation.
     */
    protected int origOrientation = 0;
    protected int currentOrientation = 0;
    /**
     * ID of the history record for this image; empty or null means none is known yet, and in that
     * case showText does nothing. The service callback overwrites it when a record is saved.
     */
    protected String dataID = "";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private RecognizeService recognizeService = null;

    private ImageView preview;
    private CircularProgressBar circularProgressBar;

    /**
     * Error path for service messages: it is skipped once the activity is finishing, and it hides
     * the spinner first so the screen is not left blocked behind the message.
     */
    private void showToast(String text) {

        if (isFinishing()) return;

        stopAnimation();

        ExtToast.showMessage(this, text);
    }

    /**
     * Besides registering listeners, the connection replays state the service already holds,
     * because a recognition may have finished or failed while this activity was not bound.
     */
    private final ServiceConnection recognizeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the service, cast the IBinder and get the RecognizeService instance
            RecognizeService.RecognizeServiceBinder binder = (RecognizeService.RecognizeServiceBinder) service;
            recognizeService = binder.getService();

            // Service events may arrive on another thread, so each handler moves to the UI thread
            // before touching views or dataID.
            recognizeService.setRecognizeServiceEvents(new RecognizeService.RecognizeServiceEvents() {
                @Override
                public void onError(String errorMessage) {

                    runOnUiThread(() -> {
                        showToast(errorMessage);
                    });

                }

                @Override
                public void onHistorySaved(String dataID) {

                    // The spinner is started before loading so that the stopAnimation at the end
                    // of loadHistory has something to hide; loadHistoryByID reads the record in
                    // the background and then displays it.
                    runOnUiThread(() -> {
                        ImageRecognizeActivity.this.dataID = dataID;
                        startAnimation();
                        if (!TextUtils.isEmpty(ImageRecognizeActivity.this.dataID)) {
                            loadHistoryByID(ImageRecognizeActivity.this.dataID);
                        }
                    });
                }
            });

            // Catch-up path: if the service already holds a record ID, it is shown now instead of
            // waiting for an onHistorySaved event that has already passed.
            if (!TextUtils.isEmpty(recognizeService.getDataID())) {
                // history has been processed already
                dataID = recognizeService.getDataID();

                runOnUiThread(() -> {
                    startAnimation();
                    if (!TextUtils.isEmpty(dataID)) {
                        loadHistoryByID(dataID);
                    }
                });
            }

            // An error stored by the service is shown the same way, even when a record ID was also
            // found above.
            String errorMessage = recognizeService.getErrorMessage();

            if (!TextUtils.isEmpty(errorMessage)) {
                runOnUiThread(() -> {
                    showToast(errorMessage);
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is cleared before the reference is dropped, so the service stops
            // calling into this activity.
            recognizeService.setRecognizeServiceEvents(null);
            recognizeService = null;
        }
    };

    /*
     * Bind the recognize service.
     */
    protected void bindRecognizeService() {

        // BIND_AUTO_CREATE creates the service if it is not running, so the binding alone keeps it
        // alive while this activity is started.
        final Intent intent = new Intent(this, RecognizeService.class);

        bindService(intent, recognizeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        bindRecognizeService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Events are detached first so that later callbacks do not post UI work for a hidden
        // activity; the null check covers a stop that happens before the connection is made.
        if (recognizeService != null) {
            recognizeService.setRecognizeServiceEvents(null);
        }
        // bindRecognizeService ran in onStart, connected or not, so its binding is released here.
        unbindService(recognizeServiceConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The insets listener pads the content view by the system bar sizes, so controls are not
        // drawn under the status or navigation bar.
        EdgeToEdge.enable(this);
        // Setup Edge to Edge
        ViewCompat.setOnApplyWindowInsetsListener(
                this.findViewById(android.R.id.content), (v, compose) -> {
                    Insets inset = compose.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                    return compose;
                }
        );

        setContentView(R.layout.activity_image_recognize);

        ImageButton btn = (ImageButton) findViewById(R.id.btnBack);
        btn.setOnClickListener(view -> {
            finish();
        });

        btn = (ImageButton) findViewById(R.id.btnText);
        btn.setOnClickListener(view -> {
            showText();
        });

        preview = (ImageView) findViewById(R.id.preview);

        circularProgressBar = (CircularProgressBar) findViewById(R.id.circularProgressBar);
        // The spinner is indeterminate and stays hidden until startAnimation makes it visible.
        circularProgressBar.setIndeterminateMode(true);
        circularProgressBar.setVisibility(View.GONE);

        if (getIntent() != null) {
            Intent intent = getIntent();

            // Without an image URI only the layout is shown: no history lookup runs and the
            // preview stays as inflated.
            if (!intent.hasExtra("KEY_IMAGE_URI")
                    || TextUtils.isEmpty(intent.getStringExtra("KEY_IMAGE_URI"))) {

                // we don't have proper intent, nothing to display

            } else {

                imageUri = Uri.parse(intent.getStringExtra("KEY_IMAGE_URI"));
                // getStringExtra yields null when KEY_DATAID is missing, so dataID may be null
                // here; the later TextUtils.isEmpty checks treat null and empty alike.
                dataID = intent.getStringExtra("KEY_DATAID");
                imageOrigWidth = intent.getIntExtra("KEY_ORIGIMAGE_WIDTH", 0);
                imageOrigHeight = intent.getIntExtra("KEY_ORIGIMAGE_HEIGHT", 0);
                lensFacing = intent.getIntExtra("KEY_LENSFACING", CameraSelector.LENS_FACING_BACK);
                origOrientation = intent.getIntExtra("KEY_SCREENROTATION", 0);

                preview.setVisibility(View.VISIBLE);

                View root = findViewById(R.id.root);
                // Deferring the lookup to the first global layout makes sure imageMaxWidth and
                // imageMaxHeight are set before displayBitmap resizes a bitmap.
                root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove the listener to prevent callback from being called multiple times
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Now the layout is complete, you can get the width and height of the view
                        imageMaxWidth = root.getWidth();
                        imageMaxHeight = root.getHeight();

                        // get history data from DB or process image from camera
                        processOrLoadHistory(dataID, imageUri);
                    }
                });
            }
        }

        TextView txtSave = (TextView) findViewById(R.id.tvPdf);
        // Exports what the preview currently shows as a single-page PDF. The view is redrawn into
        // a bitmap, encoded as PNG, scaled to the usable page width and written through PdfWriter,
        // and then the file is scanned and offered to a viewer.
        txtSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // the directory where the file will be created
                String dir;
                Document document = new Document();

                // Only the branch of getOutputStream for versions before Android 10 uses this
                // directory; newer versions write to the MediaStore Downloads collection instead.
                dir = Environment.getExternalStorageDirectory() + "/Documents/";

                if (!dir.endsWith("/")) {
                    dir += "/";
                }

                String filename = generateUniqueFileName();

                String[] filesToScan = new String[1];

                try {
                    // A null wrapper from getOutputStream makes the next line throw, which reaches
                    // the outer catch and shows the error toast.
                    PDFOutputStrinWraper wrapper = getOutputStream(dir, filename);

                    FileOutputStream os = (FileOutputStream) wrapper.getOutputStream();
                    Uri uri = wrapper.getUri();

                    // The writer must be attached before open(), and content can be added only
                    // between open() and close(); close() finishes the PDF.
                    PdfWriter.getInstance(document, os);

                    document.open();

                    // Create a bitmap from the ImageView
                    Bitmap bitmap = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.RGB_565);
                    // Drawing the view copies the image exactly as displayed, already rotated and
                    // resized; RGB_565 drops any transparency.
                    Canvas canvas = new Canvas(bitmap);
                    preview.draw(canvas);

                    // Convert the bitmap to a byte array
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Add the image to the iText document
                    Image iTextImage = Image.getInstance(byteArray);
                    // The pixels are already encoded in byteArray, so the bitmap can be released
                    // before the PDF is finished.
                    bitmap.recycle();
                    // Scale the image to fill the width of the PDF page
                    float documentWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
                    float imageWidth = iTextImage.getWidth();
                    // This percentage maps the image width onto the usable page width: 500 points
                    // of space and a 1000-pixel image give 50, so the image is halved, and a
                    // narrower image is scaled up.
                    float scalePercent = (documentWidth / imageWidth) * 100;
                    iTextImage.scalePercent(scalePercent);

                    iTextImage.setAlignment(Image.MIDDLE | Image.TEXTWRAP);
                    document.add(iTextImage);

                    document.close();

                    ExtToast.showMessage(ImageRecognizeActivity.this, "File saved.\n" + filename);

                    // The scanner gets the string form of the wrapper's URI, which is a content
                    // URI on Android 10 and later and a bare file path before that.
                    filesToScan[0] = uri.toString();

                    MediaScannerConnection.scanFile(ImageRecognizeActivity.this, // the context to whom result has to be returned.
                            filesToScan, // array of file paths to be scanned
                            null,   // optional parameter: array to specify the mime types of each of the files
                            new MediaScannerConnection.OnScanCompletedListener() {

                                // method describes what to do after scanning the file.
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                    // write the path and uri in the log
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                    File newFile = new File(dir + filename);
                    // The saved PDF is opened through a chooser; NO_HISTORY keeps the viewer
                    // activity out of the history stack once the user leaves it.
                    Intent intentView = new Intent(Intent.ACTION_VIEW);

                    intentView.setDataAndType(uri, "application/pdf");
                    intentView.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The viewer gets read access to the app's own Downloads entry.
                    intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent finalIntentView = Intent.createChooser(intentView, "Open File");

                    // A missing viewer is only logged, because the file is already written and the
                    // saved toast is already shown.
                    try {
                        startActivity(finalIntentView);

                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure from creating the stream to closing the document ends here with
                    // a single generic message.
                    ExtToast.showMessage(ImageRecognizeActivity.this, "Error while saving file.");
                }
            }
        });
    }

    /**
     * Pairs the open output stream with the URI of the same file, so the caller can write the PDF
     * and later scan and open it.
     */
    class PDFOutputStrinWraper {
        public PDFOutputStrinWraper(OutputStream outputStream, Uri uri) {
            this.outputStream = outputStream;
            this.uri = uri;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }

        public Uri getUri() {
            return uri;
        }

        OutputStream outputStream;
        Uri uri;

    }

    /**
     * On Android 10 and later the destination is a MediaStore Downloads row under Download/pdfs
     * with the PDF MIME type; before that it is a plain file in outDirectory. Returns null when
     * the insert yields no row or anything throws.
     */
    protected PDFOutputStrinWraper getOutputStream(String outDirectory, String outFileName) {

        Log.d("VideoDownloader_TAG", "getOutputStream" );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.TITLE, outFileName);
                values.put(MediaStore.Downloads.DISPLAY_NAME, outFileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");

                final String RELATIVE_PDF_PATH = "Download" + File.separator + "pdfs";
                values.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_PDF_PATH);
                ContentResolver contentResolver = getContentResolver();

                // insert returns the new row's content URI, or null if the provider refused it;
                // openOutputStream then opens that row for writing.
                Uri file = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                if (null != file) {
                    OutputStream fos = contentResolver.openOutputStream(file);
                    return new PDFOutputStrinWraper(fos, file);
                } else {
                    return null;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        } else {

            try {
                FileOutputStream fOut = new FileOutputStream(outDirectory + outFileName);
                // The URI paired with the stream here is built from the raw path, with no scheme.
                return new PDFOutputStrinWraper(fOut, Uri.parse(outDirectory + outFileName));
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The name is the current time as year-month-day_hour:minute:second, followed by an underscore
     * and the .pdf extension, so two saves in the same second produce the same name.
     */
    String generateUniqueFileName() {
        // Get the current date and time
        Date currentDate = new Date();

        // Create a simple date format to format the timestamp
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

        // Format the current date and time
        String timestamp = dateFormat.format(currentDate);

        return timestamp + "_" + ".pdf";
    }

    /**
     * Display recognized text
     */
    protected void showText() {

        // Nothing happens until a record ID is known, either from the intent or from the service.
        if (!TextUtils.isEmpty(dataID)) {

            Intent intent = new Intent(ImageRecognizeActivity.this, HistoryTextActivity.class);
            intent.putExtra("KEY_DATAID", dataID);
            startActivity(intent);
        }
    }

    /**
     * Get history data from DB or process image from camera
     *
     * @param resultID history record ID
     * @param imgUri   original image URI
     */
    protected void processOrLoadHistory(String resultID, Uri imgUri) {

        Log.d(TAG, "processOrLoadHistory " + resultID);

        // Get Room instance
        HistoryDBDao historyDao = HistoryDB.getInstance(ImageRecognizeActivity.this).historyDBDao();

        // Get Executor instance
        AsyncExecutorUtil.getInstance().getExecutor().execute(() -> {
            // get the data from DB on a background thread
            HistoryEntry entry = historyDao.get_History(resultID);

            // With no record yet, the raw capture is shown with the spinner running; the
            // recognized result replaces it later, when the service reports a saved record or
            // already holds a record ID on connect.
            if (entry == null) {
                // there is no such a history record

                runOnUiThread(() -> {
                    // this is the last chance to enable animation and START it
                    // if it wasn't enabled and started before
                    startAnimation();
                    loadOrigImage(imgUri);
                });

                return; // no data
            }

            // When the record is found, its stored image is displayed and loadHistory hides the
            // spinner.
            runOnUiThread(() -> {
                loadHistory(entry);
            });
        });

    }

    protected void loadHistoryByID(String resultID) {

        // Get Room instance
        HistoryDBDao historyDao = HistoryDB.getInstance(ImageRecognizeActivity.this).historyDBDao();

        // Get Executor instance
        AsyncExecutorUtil.getInstance().getExecutor().execute(() -> {

            // Same background lookup as processOrLoadHistory, but without the fallback to the raw
            // capture.
            HistoryEntry entry = historyDao.get_History(resultID);

            runOnUiThread(() -> {
                loadHistory(entry);
            });
        });
    }

    /**
     * Shows the camera image rotated by the difference between the capture rotation and the
     * current rotation; the spinner started by the caller stays visible.
     */
    protected void loadOrigImage(Uri resImageUri) {

        try {

            Bitmap origBitmap = loadBitmap(resImageUri);

            // loadBitmap has already reported any failure, so a null simply stops here.
            if (origBitmap == null) return;

            displayBitmap(origBitmap, origOrientation);

        } catch (Exception bitmapException) {
            Log.e(TAG, "Error loading original history image");
            stopAnimation();
            ExtToast.showMessage(ImageRecognizeActivity.this, bitmapException.getMessage());
            bitmapException.printStackTrace();
        }
    }

    /**
     * Displays the result image saved in the record, rotated according to the rotation stored with
     * it, and then hides the spinner on both the success path and the exception path.
     */
    protected void loadHistory(HistoryEntry historyEntry) {

        try {

            Bitmap origBitmap = loadBitmap(Uri.parse(historyEntry.getResult_img_uri()));

            // Returning early skips the final stopAnimation; when loadBitmap failed, it has
            // already stopped the spinner.
            if (origBitmap == null) return;

            // rotate original bitmap to current orientation and fit the screen
            displayBitmap(origBitmap, historyEntry.getScreenRotation());

        } catch (Exception bitmapException) {

            Log.e(TAG, "Error loading history image");

            stopAnimation();

            ExtToast.showMessage(this, bitmapException.getMessage());

            bitmapException.printStackTrace();
        }

        stopAnimation();

    }

    /**
     * Decodes the image behind a content URI. On failure it logs, hides the spinner, shows the
     * exception message and returns null, so callers need only a null check.
     */
    protected Bitmap loadBitmap(Uri imageUri) {

        Bitmap imgBitmap;

        try {

            imgBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);

        } catch (Exception bitmapException) {
            Log.e(TAG, "Error retrieving saved image");
            stopAnimation();
            ExtToast.showMessage(this, bitmapException.getMessage());
            bitmapException.printStackTrace();
            return null;
        }

        return imgBitmap;
    }

    protected void displayBitmap(Bitmap imageBitmap, int angle) {

        Bitmap origBitmap;

        // A null bitmap is ignored without touching the spinner.
        if (imageBitmap == null) return;

        try {
            // get current screen rotation
            int currentScreenRotation = DeviceUtils.getRotation(this);
            // calculate rotation difference and rotate image back to initial orientation
            if (angle != currentScreenRotation) {
                // Uses the signed difference: captured at 270 and shown at 90 gives 180;
                // captured at 0 and shown at 270 gives 90.
                origBitmap = ImgUtils.rotateBitmap(imageBitmap, DeviceUtils.getOrientation(angle - currentScreenRotation));
            } else {
                origBitmap = imageBitmap;
            }

            // Fallback for calls made before the global-layout listener ran, such as through a
            // service callback; an unmeasured root also reports zero here.
            if (imageMaxWidth <= 0 || imageMaxHeight <= 0) {
                View root = findViewById(R.id.root);
                imageMaxWidth = root.getWidth();
                imageMaxHeight = root.getHeight();
            }

            // The rotated bitmap is fitted into the root bounds before display.
            origBitmap = ImgUtils.resizeTo(origBitmap, imageMaxWidth, imageMaxHeight);

            preview.setImageBitmap(origBitmap);

        } catch (Exception bitmapException) {
            Log.e(TAG, "Error displaying image");
            stopAnimation();
            ExtToast.showMessage(this, bitmapException.getMessage());
            bitmapException.printStackTrace();
        }
    }


    /**
     * Showing the spinner only sets visibility, so calling this more than once is harmless.
     */
    private void startAnimation() {
        enableUI(false);
        circularProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the spinner is visible, so the many error paths can call it repeatedly
     * without side effects.
     */
    private void stopAnimation() {
        if (isAnimationVisible()) {
            enableUI(true);
            circularProgressBar.setVisibility(View.GONE);
        }
    }

    private boolean isAnimationVisible() {
        return circularProgressBar.getVisibility() == View.VISIBLE;
    }

    private void enableUI(boolean enable) {
    }
}
