/*
 * Shows a live camera preview, lets the user capture the current preview frame or pick an image
 * from storage, and hands that bitmap to a bound recognition service and to
 * ImageRecognizeActivity. A capture goes through doFabCameraClicked, which grabs the frame and
 * unbinds the preview. For users who have not purchased, it then shows an interstitial ad whose
 * dismiss or failure callbacks continue the flow; otherwise it calls doOpenImageRecognizeActivity
 * directly. That method saves the image as a PNG on a worker thread, starts recognition if the
 * service is bound, and launches the next screen. startAnimation and stopAnimation toggle a shared
 * flag that keeps onResume from rebinding the camera while a capture is being processed.
 */
package handwriting.to.text.convert.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import handwriting.to.text.convert.R;
import handwriting.to.text.convert.cameravision.CameraXViewModel;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.sbp.PurchaseUtils;
import handwriting.to.text.convert.service.RecognizeService;
import handwriting.to.text.convert.utils.BitmapUtils;
import handwriting.to.text.convert.utils.DeviceUtils;
import handwriting.to.text.convert.utils.FileUtils;
import handwriting.to.text.convert.utils.ImgUtils;
import handwriting.to.text.convert.view.ExtToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Live camera preview using CameraX APIs. */
public class CameraXLiveActivity extends AppCompatActivity {
    protected static final String TAG = "CameraXLiveActivity";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare it
     * and simply rechecks every permission.
     */
    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Delivered asynchronously by the CameraXViewModel observer and null until then, so every bind
     * method checks it before use.
     */
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private CameraSelector cameraSelector;
    private PreviewView previewView;

    /**
     * Set while an ad is shown or a picked image is decoded; reinitCameraPreview then leaves the
     * progress spinner visible instead of calling stopAnimation.
     */
    private boolean isFromOpennedImage = false;
    /**
     * Filled once by the global layout listener in onCreate with the root view size, and 0 until
     * that first layout; processOpennedImage passes both to ImgUtils.resizeTo.
     */
    private int imageMaxWidth = 0;
    private int imageMaxHeight = 0;
    /**
     * Frame grabbed by the capture button; the interstitial callbacks read it to continue to
     * doOpenImageRecognizeActivity after the ad closes.
     */
    private Bitmap previewBitmap = null;
    private AdView mAdView = null;
    /**
     * Null until an ad finishes loading and cleared again as soon as it is shown; showInter_ADMOB
     * falls back to opening the image directly while it is null.
     */
    private InterstitialAd mInterstitialAd =null;

    /**
     * Display rotation captured at capture time and forwarded both into the HistoryEntry and as
     * the KEY_SCREENROTATION extra.
     */
    private int orientation = 0;
    /**
     * Used once in onCreate to build cameraSelector and forwarded with each capture; this class
     * does not reassign it.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private boolean isFlashEnabled = false;
    private CircularProgressBar circularProgressBar;
    /**
     * Camera returned by the last successful bindToLifecycle; the torch button, pinch zoom and
     * tap-to-focus handlers all act on it.
     */
    private Camera bindedCamera;
    /**
     * False between startAnimation and stopAnimation; while false, reinitCameraPreview returns at
     * once, so an onResume during a capture does not rebind the preview.
     */
    private boolean isNeedReinitCamera = true;
    private RecognizeService recognizeService = null;
    /**
     * recognizeService is non-null only while bound; doOpenImageRecognizeActivity skips starting
     * recognition when it is null but still opens the next screen.
     */
    private final ServiceConnection recognizeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RecognizeService.RecognizeServiceBinder binder = (RecognizeService.RecognizeServiceBinder) service;
            recognizeService = binder.getService();
            // Passing null leaves the service with no event listener, because this activity only
            // starts recognition and does not consume its events.
            recognizeService.setRecognizeServiceEvents(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recognizeService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here is paired with the unbind in onStop. BIND_AUTO_CREATE creates the service
        // if it is not already running.
        Intent serviceIntent = new Intent(this, RecognizeService.class);
        this.bindService(serviceIntent, recognizeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Mirrors the bind in onStart; recognizeService remains set until the framework reports a
        // disconnect.
        this.unbindService(recognizeServiceConnection);
    }

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The callback gets a null Uri when the user
     * cancels the picker, so nothing is processed.
     */
    private final ActivityResultLauncher<String> mGetImageContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            imageUri -> {
                // Handle the returned image Uri
                if (imageUri != null) processOpennedImage(imageUri);
            });


    private void startChooseImageIntentForResult() {
        mGetImageContent.launch("image/*");
    }

    /**
     * Loads one interstitial. Once it loads, it is stored and given a callback so that both
     * dismissal and a failure to show continue to doOpenImageRecognizeActivity with the captured
     * frame. A failed load leaves the field null, which makes showInter_ADMOB skip the ad.
     */
    protected void initInterAd_ADMOB() {
        Log.d(TAG, "initInterAd_ADMOB");

        InterstitialAd.load(
                CameraXLiveActivity.this,
                getString(R.string.ad_inter_id),
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // These callbacks are what resume the capture flow after an ad, because
                        // showInter_ADMOB returns right after calling show.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "onAdDismissedFullScreenContent");
                                super.onAdDismissedFullScreenContent();
                                if (previewBitmap != null) {
                                    doOpenImageRecognizeActivity(previewBitmap);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("onAdFailedToShow", adError.getMessage());
                                super.onAdFailedToShowFullScreenContent(adError);

                                if (previewBitmap != null) {
                                    doOpenImageRecognizeActivity(previewBitmap);
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared once displayed so the same ad object is never shown
                                // twice; later captures go straight to recognition until another
                                // ad is loaded.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("onAdFailedToLoad", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Purchasers return without continuing, so callers must handle the purchased case themselves,
     * as doFabCameraClicked does. With an ad loaded, the flow resumes in the ad callbacks; without
     * one, it opens the captured frame immediately.
     */
    protected void showInter_ADMOB(){
        Log.d(TAG, "showInter_ADMOB");

        if (PurchaseUtils.isAlreadyPurchasedSP(this)){
            Log.d(TAG, "showInter_ADMOB PurchaseUtils.isAlreadyPurchasedSP(this)");
            return;
        }

        if (mInterstitialAd != null) {
            Log.d(TAG, "showInter_ADMOB mInterstitialAd.isLoaded()");
            // Makes a reinitCameraPreview triggered while the ad covers the screen keep the
            // spinner visible.
            isFromOpennedImage = true;
            mInterstitialAd.show(this);
        } else {
            Log.d(TAG, "showInter_ADMOB not mInterstitialAd.isLoaded()");
            if (previewBitmap != null) {
                doOpenImageRecognizeActivity(previewBitmap);
            }
        }
    }

    /**
     * Shows the banner container and replaces its contents with a freshly created smart-banner
     * AdView, then starts loading the ad.
     */
    protected void initAd_ADMOB(){
        LinearLayout adContainerView = findViewById(R.id.ad_view);
        adContainerView.setVisibility(View.VISIBLE);

        String appID = getString(R.string.ad_banner_id);
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(appID);
        // Clearing first means repeated calls, such as from resumeBannerAd, never stack several
        // banners in the container.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdRequest adRequest =
                new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        // Read right after the view is added and before layout has run, so the logged value does
        // not reflect the final banner size.
        int height = mAdView.getHeight();
        Log.d(TAG, "mAdView.getHeight=" + height);
    }

    /**
     * Empties the container and releases the banner; nulling mAdView lets resumeBannerAd create a
     * new one later.
     */
    protected void destroyBannerAd() {
        LinearLayout adContainerView = findViewById(R.id.ad_view);
        adContainerView.removeAllViews();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    protected void pauseBannerAd() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Resumes an existing banner or lazily creates one, but only for users who have not purchased
     * and only when PurchaseUtils reports it is ready for purchase.
     */
    protected void resumeBannerAd() {
        if (mAdView != null) {
            mAdView.resume();
        } else {
            boolean isAlreadyPurchased = PurchaseUtils.isAlreadyPurchasedSP(this);
            boolean isReadyToPurchase = PurchaseUtils.isReadyForPurchase();

            if (!isAlreadyPurchased && isReadyToPurchase)
                initAd_ADMOB();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        final View root = this.findViewById(android.R.id.content);
        // With edge-to-edge enabled, the content root is padded by the system bar insets so
        // controls are not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        setContentView(R.layout.activity_cameralive);

        // Banner and interstitial are both loaded only for users who have not purchased.
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {
            /* ad */
            initAd_ADMOB();
            /* inter ad */
            initInterAd_ADMOB();
        }

        final ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(button -> startHistoryActivity());
        ImageButton btnLigth = (ImageButton) findViewById(R.id.btnLigth);
        btnLigth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no camera is bound yet or the bound camera has no flash unit.
                if (bindedCamera == null || !bindedCamera.getCameraInfo().hasFlashUnit())
                    return;
                try {
                    // Flips the current torch state: ON becomes off, and any other value,
                    // including a not-yet-set state, turns it on.
                    boolean enableTorch = bindedCamera.getCameraInfo().getTorchState().getValue() != TorchState.ON;
                    bindedCamera.getCameraControl().enableTorch(enableTorch);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ImageButton btnImageOpen = (ImageButton) findViewById(R.id.btnImageOpen);
        btnImageOpen.setOnClickListener(button -> {
            doOpenImage();
        });
        final ImageButton fabCamera = (ImageButton) findViewById(R.id.fabCamera);
        // The capture button is drawn half transparent, at alpha 0.5.
        fabCamera.setAlpha(0.5f);
        fabCamera.setOnClickListener(view -> {
            doFabCameraClicked();
        });

        circularProgressBar = findViewById(R.id.circularProgressBar);
        // Indeterminate spinner hidden until startAnimation; its visibility is what
        // isAnimationVisible reports.
        circularProgressBar.setIndeterminateMode(true);
        circularProgressBar.setVisibility(View.GONE);

        previewView = findViewById(R.id.preview_view);
        if (previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        final View rootView = findViewById(R.id.root);
        ViewTreeObserver vto;
        vto = rootView.getViewTreeObserver();
        // One-shot listener that removes itself on the first layout pass, so the root size is
        // recorded only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                imageMaxWidth = rootView.getWidth();
                imageMaxHeight = rootView.getHeight();
            }
        });
        // Built once from lensFacing; every later bind reuses this selector.
        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
        // The provider arrives asynchronously. If permissions are already granted the observer
        // binds at once; otherwise the request below runs and onRequestPermissionsResult binds
        // after the user answers.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(
                        this,
                        provider -> {
                            cameraProvider = provider;
                            if (allPermissionsGranted()) {
                                bindAllCameraUseCases();
                            }
                        });
        if (!allPermissionsGranted()) {
            getRuntimePermissions();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to the history screen and finishes this activity, and the key event is
        // still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startHistoryActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        pauseBannerAd();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        resumeBannerAd();
        // Rebinds the preview unbound by a capture, unless a capture is still in progress and
        // isNeedReinitCamera is false.
        reinitCameraPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyBannerAd();
    }

    /**
     * Finishing removes the camera screen from the back stack, so going back from history does not
     * return here.
     */
    protected void startHistoryActivity() {
        final Intent intent = new Intent(CameraXLiveActivity.this, HistoryActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    protected void doOpenImage() {
        startChooseImageIntentForResult();
    }

    /**
     * Decodes the picked image on a worker thread, resizes it to the recorded root size, and
     * continues on the UI thread. On any failure it hides the spinner and shows the exception
     * message.
     */
    protected void processOpennedImage(final Uri imageUri) {
        isFromOpennedImage = true;

        startAnimation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap origImage = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
                    final Bitmap resized = ImgUtils.resizeTo(origImage, imageMaxWidth, imageMaxHeight);
                    runOnUiThread(() -> doOpenImageRecognizeActivity(resized));
                    isFromOpennedImage = false;
                } catch (final Exception e) {
                    isFromOpennedImage = false;
                    Log.e(TAG, "Error retrieving saved image");
                    runOnUiThread(() -> {
                        stopAnimation();

                        ExtToast.showMessage(CameraXLiveActivity.this, e.getMessage());
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Grabs the current preview frame, unbinds the preview to freeze the camera, and routes to the
     * ad or directly to recognition depending on purchase state.
     */
    protected void doFabCameraClicked() {
        startAnimation();
        orientation = DeviceUtils.getRotation(this);
        // PreviewView.getBitmap returns null when the preview is not streaming, which the check
        // below handles.
        previewBitmap = previewView.getBitmap();

        if (isFlashEnabled && bindedCamera != null && bindedCamera.getCameraInfo().hasFlashUnit()) {
            bindedCamera.getCameraControl().enableTorch(false);
        }

        // Unbinding stops the camera while the frame is processed; reinitCameraPreview binds it
        // again on the next resume.
        if (previewUseCase != null && cameraProvider != null) cameraProvider.unbind(previewUseCase);

        if (previewBitmap == null) {
            // stopAnimation runs first because it sets isNeedReinitCamera to true, without which
            // reinitCameraPreview would return without rebinding.
            stopAnimation();
            reinitCameraPreview();
            ExtToast.showMessage(CameraXLiveActivity.this, "Can not get photo image");
            return;
        }

        final boolean isAlreadyPurchased = PurchaseUtils.isAlreadyPurchasedSP(this);
        if (!isAlreadyPurchased) {
            showInter_ADMOB();
        } else {
            doOpenImageRecognizeActivity(previewBitmap);
        }
    }

    /**
     * Hides the spinner, then on a worker thread saves the bitmap, starts recognition through the
     * service if it is bound, and opens ImageRecognizeActivity on the UI thread. The saved file
     * name is "orig_" plus a new history ID plus ".png".
     */
    protected void doOpenImageRecognizeActivity(final Bitmap previewBitmap) {
        final String imgID = HistoryEntry.generateID();
        final String origImageFileName = "orig_" + imgID + ".png";

        // Calling this before the worker starts re-enables reinitCameraPreview, so returning from
        // ImageRecognizeActivity rebinds the preview.
        stopAnimation();

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Uri origFile = FileUtils.saveBitmap(CameraXLiveActivity.this, previewBitmap, origImageFileName);
                        if (recognizeService != null) {
                            // Previous results are cleared before a new HistoryEntry is started,
                            // so the service works on a single capture at a time.
                            recognizeService.clearData();
                            /* history record and start recognize */
                            final HistoryEntry historyEntry = new HistoryEntry(imgID);
                            historyEntry.setCreateDate(Calendar.getInstance().getTime());
                            historyEntry.setOrig_uri(origFile.toString());
                            // The bitmap size is stored as both the maximum and the original image
                            // size, because the bitmap is already at its final size.
                            historyEntry.setImageMaxWidth(previewBitmap.getWidth());
                            historyEntry.setImageMaxHeight(previewBitmap.getHeight());
                            historyEntry.setLensFacing(lensFacing);
                            historyEntry.setScreenRotation(orientation);
                            historyEntry.setOrigImgWidth(previewBitmap.getWidth());
                            historyEntry.setOrigImgHeight(previewBitmap.getHeight());
                            recognizeService.startRecognize(historyEntry, previewBitmap);
                        }

                        final Intent intent = new Intent(CameraXLiveActivity.this, ImageRecognizeActivity.class);
                        // Extras carry the saved file Uri, the history ID, the bitmap size, the
                        // lens facing and the rotation; the receiving screen reads them under
                        // these keys.
                        intent.putExtra("KEY_IMAGE_URI", origFile.toString());
                        intent.putExtra("KEY_DATAID", imgID);
                        intent.putExtra("KEY_ORIGIMAGE_WIDTH", previewBitmap.getWidth());
                        intent.putExtra("KEY_ORIGIMAGE_HEIGHT", previewBitmap.getHeight());
                        intent.putExtra("KEY_LENSFACING", lensFacing);
                        intent.putExtra("KEY_SCREENROTATION", orientation);
                        runOnUiThread(() -> {
                            CameraXLiveActivity.this.startActivity(intent);
                        });
                    } catch (final Exception e) {
                        ExtToast.showMessage(CameraXLiveActivity.this, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (final Exception e) {
            ExtToast.showMessage(CameraXLiveActivity.this, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the capture button is toggled; the other buttons stay usable while the spinner shows.
     */
    private void enableUI(final boolean isEnabled) {
        final ImageButton fabCamera = (ImageButton) findViewById(R.id.fabCamera);
        fabCamera.setEnabled(isEnabled);
    }

    /**
     * Clearing isNeedReinitCamera here keeps a resume during processing from rebinding the camera.
     */
    private void startAnimation() {
        isNeedReinitCamera = false;

        enableUI(false);
        circularProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is reset even when the spinner is already hidden; the early return only skips
     * redundant view updates.
     */
    private void stopAnimation() {
        isNeedReinitCamera = true;

        if (!isAnimationVisible()) return;
        enableUI(true);
        circularProgressBar.setVisibility(View.GONE);
    }

    private boolean isAnimationVisible() {
        return circularProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Gated by isNeedReinitCamera and posted to the UI thread; the spinner is kept while an opened
     * image or ad is pending.
     */
    private void reinitCameraPreview() {
        if (!isNeedReinitCamera) return;

        runOnUiThread(() -> {
            if (!isFromOpennedImage) stopAnimation();

            if (allPermissionsGranted()) {
                bindAllCameraUseCases();
            }
        });
    }

    /**
     * Unbinds everything first, so the preview is the only use case bound afterwards.
     */
    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            bindPreviewUseCase();
        }
    }

    /**
     * Creates a new Preview on each call and binds it to this activity's lifecycle, so CameraX
     * stops the camera when the activity stops. On a bind failure it shows a message and returns
     * before installing the touch handlers, leaving bindedCamera at its previous value.
     */
    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        previewUseCase = new Preview.Builder()
                .build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            bindedCamera = cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
        } catch (Exception e) {
            ExtToast.showMessage(CameraXLiveActivity.this, "Can not bind to camera: " + e.getMessage());
            return;
        }

        // Pinch zoom multiplies the current ratio by the gesture scale; for example, a ratio of
        // 2.0 with a scale factor of 1.1 requests 2.2.
        ScaleGestureDetector scaleGestureDetector =
                new ScaleGestureDetector(
                        this,
                        new ScaleGestureDetector.OnScaleGestureListener() {
                            @Override
                            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                                float currentZoomRatio =
                                        bindedCamera.getCameraInfo().getZoomState().getValue().getZoomRatio();
                                float scale = scaleGestureDetector.getScaleFactor();

                                bindedCamera.getCameraControl().setZoomRatio(currentZoomRatio * scale);
                                return true;
                            }

                            @Override
                            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                                return true;
                            }

                            @Override
                            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {}
                        });

        // ACTION_DOWN returns before the scale detector is fed, so the detector only sees the
        // events after it.
        previewView.setOnTouchListener(
                new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Calling performClick keeps accessibility click handling working, which
                        // is why the lint warning is suppressed.
                        view.performClick();

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Each ACTION_UP focuses and meters at the touch point, converted into
                            // camera coordinates by the PreviewView factory.
                            MeteringPoint point =
                                    previewView
                                            .getMeteringPointFactory()
                                            .createPoint(
                                                    motionEvent.getX(),
                                                    motionEvent.getY());
                            FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                            bindedCamera.getCameraControl().startFocusAndMetering(action);
                        }

                        scaleGestureDetector.onTouchEvent(motionEvent);

                        return true;
                    }
                });
    }

    /**
     * Returns every permission declared in the app manifest, or an empty array when none are
     * declared or the lookup throws. An empty array makes allPermissionsGranted return true.
     */
    @SuppressLint("InlinedApi")
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    this.getPackageManager()
                            .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            if (ps != null && ps.length > 0) {
                return ps;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * True only when each declared permission passes isPermissionGranted; storage permissions
     * always pass there.
     */
    private boolean allPermissionsGranted() {
        Log.d(TAG, "allPermissionsGranted");
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions still missing and sends no request when nothing is missing.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    /**
     * Ignores requestCode and the per-permission results and rechecks everything, binding the
     * camera only when all permissions are now granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted()) {
            bindAllCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE always count as granted, so they never
     * block binding or get requested. Any other permission, such as CAMERA, is checked with
     * checkSelfPermission.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (!android.text.TextUtils.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission)
                && !android.text.TextUtils.equals(Manifest.permission.READ_EXTERNAL_STORAGE, permission)) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted: " + permission);
                return true;
            }
            Log.i(TAG, "Permission NOT granted: " + permission);
            return false;
        } else {
            return true;
        }
    }
}
