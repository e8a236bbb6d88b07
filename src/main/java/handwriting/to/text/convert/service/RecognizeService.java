/*
 * A bound Android service that runs handwriting recognition for a client. The public
 * startRecognize grayscales the bitmap, PNG-compresses it and sends the bytes to GoogleCloudVision
 * on a new thread. On a result, processResults draws the recognized text elements over the
 * original bitmap with TextGraphic. addHistoryEntry then saves that image and the JSON response
 * and inserts the HistoryEntry on the shared async executor. Errors from every stage go through
 * setError, which records the last message and notifies the listener; dataID holds the last saved
 * entry until clearData resets both.
 */
package handwriting.to.text.convert.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryDBDao;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.utils.AsyncExecutorUtil;
import handwriting.to.text.convert.utils.FileUtils;
import handwriting.to.text.convert.utils.ImgUtils;
import handwriting.to.text.convert.vision.GCVResponse;
import handwriting.to.text.convert.vision.GoogleCloudVision;
import handwriting.to.text.convert.vision.TextElement;
import handwriting.to.text.convert.vision.TextGraphic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecognizeService extends Service {

    private static final String TAG = "RecognizeService";

    /**
     * Returned from every onBind, so all clients reach this same service instance.
     */
    protected RecognizeServiceBinder binder = new RecognizeServiceBinder();
    /**
     * Optional listener; its callbacks can fire on background threads, for example from the
     * executor task in addHistoryEntry.
     */
    protected RecognizeServiceEvents recognizeServiceEvents = null;

    protected String errorMessage = "";
    protected String dataID = "";

    /**
     * Start time in milliseconds, set by the public startRecognize; logWithTime measures elapsed
     * time from it.
     */
    protected long processTime = 0;

    public RecognizeService() {
        Log.d(TAG,"RecognizeServiceBinder create");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"RecognizeServiceBinder onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"RecognizeServiceBinder onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"RecognizeServiceBinder onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"RecognizeServiceBinder onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"RecognizeServiceBinder onBind");
        return binder;
    }


    public class RecognizeServiceBinder extends Binder {

        public RecognizeService getService(){
            return RecognizeService.this;
        }

    }

    public interface RecognizeServiceEvents{
        void onError(String error);

        void onHistorySaved(String dataID);
    }

    public void setRecognizeServiceEvents(RecognizeServiceEvents events){
        recognizeServiceEvents = events;
    }

    /**
     * Stores the message before notifying, so a client without a listener can still read it
     * through getErrorMessage.
     */
    protected void setError(String error){
        errorMessage = error;
        if(recognizeServiceEvents != null) recognizeServiceEvents.onError(error);
    }

    protected void addHistoryEntry(Bitmap bitmap, GCVResponse response, HistoryEntry historyEntry){

        // An empty data id or a null bitmap stops the save before any work is queued and reports
        // the history_save_error string.
        if(TextUtils.isEmpty(historyEntry.getDataID()) || bitmap == null){
            setError(getString(R.string.history_save_error));
            return;
        }

        HistoryDBDao historyDBDao = HistoryDB.getInstance(this).historyDBDao();
        // The file write, JSON serialization and database insert run on the shared executor, off
        // the calling thread.
        AsyncExecutorUtil.getInstance().getExecutor().execute(()->{

            try {

                // The file name comes from the data id; for example, id abc gives result_abc.png.
                String fileName = "result_"+ historyEntry.getDataID() + ".png";
                Uri result_img_uri = FileUtils.saveBitmap(this ,bitmap,fileName);

                String result_json = response.getJsonResponseObject().toString();

                Date createDate = Calendar.getInstance().getTime();
                historyEntry.setCreateDate(createDate);
                historyEntry.setResult_img_uri(result_img_uri.toString());
                historyEntry.setResult_json(result_json);

                historyDBDao.insert_HistoryEntry(historyEntry);
                // Updated only after the insert succeeds, so a failed save does not change it.
                dataID = historyEntry.getDataID();

                if(recognizeServiceEvents != null) recognizeServiceEvents.onHistorySaved(historyEntry.getDataID());

            }catch (Exception e){
                // Any exception in the task, including from saveBitmap or the insert, is reported
                // through setError, and onHistorySaved is not called.
                e.printStackTrace();
                setError(e.getMessage());
            }

        });

    }

    protected void processResults(GCVResponse gcvResponse,Bitmap bitmap, final HistoryEntry historyEntry) {

        ArrayList<TextElement> textElements = gcvResponse.getTextElements();

        // Draws on the original color bitmap, not on the grayscale copy sent for recognition, with
        // element borders turned off.
        TextGraphic textGraphic = new TextGraphic(this,bitmap);
        textGraphic.setShowBorders(false);
        try {
            textGraphic.createCanvas();
            textGraphic.drawElements(textElements);

            addHistoryEntry(textGraphic.getBitmap(), gcvResponse, historyEntry);

        } catch (Exception e) {
            setError(e.getMessage());
            e.printStackTrace();
        }

    }

    protected void startRecognize(final Bitmap bitmap, final HistoryEntry historyEntry) {

        // Only the grayscale PNG bytes are sent; PNG is lossless, so Android ignores the quality
        // value of 80.
        Bitmap grayBitmap = ImgUtils.androidGrayScale(bitmap);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        grayBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();

        logWithTime("byteArray.length=" + byteArray.length);

        final GoogleCloudVision googleCloudVision = new GoogleCloudVision();

        // Each call starts a new thread for the network request, so this method returns before any
        // result arrives through processResults or setError.
        Thread t_start = new Thread(() -> {
            try {
                googleCloudVision.detectDocumentTextREST(byteArray, new GoogleCloudVision.VisionEvents() {
                    @Override
                    public void onResult(GCVResponse response) {
                        Log.d(TAG, "GoogleCloudVision.onResult");
                        logWithTime("GoogleCloudVision.onResult end.");
                        processResults(response, bitmap, historyEntry);
                    }

                    @Override
                    public void onError(String s) {
                        setError(s);
                    }
                });
            } catch (Exception e) {
                setError(e.getMessage());
                e.printStackTrace();
            }
        });
        t_start.start();

    }

    protected void logWithTime(String message){
        // Gives elapsed milliseconds since processTime; for example, a start at 1000 and a log at
        // 1450 print time=450.
        long mills = System.currentTimeMillis() - processTime;
        Log.d(TAG,message + " time="+mills);
    }

    public void startRecognize(HistoryEntry historyEntry,Bitmap cachedImage){

        // Resets the timer so every log line of this run measures from this point.
        processTime = System.currentTimeMillis();

        try{
            startRecognize(cachedImage,historyEntry);
            logWithTime("startRecognize end.");
        }catch (Exception e){
            e.printStackTrace();
            setError(e.getMessage());
        }

    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDataID() {
        return dataID;
    }

    /**
     * Clears both result fields so the outcome of a new run is not mixed up with the previous one.
     */
    public void clearData(){
        dataID = "";
        errorMessage = "";
    }

}
