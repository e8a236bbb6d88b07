package handwriting.to.text.convert.cameravision;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * View model for CameraX. This is used to obtain a camera provider instance
 */
public class CameraXViewModel extends AndroidViewModel {
    private static final String TAG="CameraXViewModel";
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(Application application) {
        super(application); //Application as parameter for AndroidViewModel
    }

    /**
     * The same LiveData is returned on every call. The provider is requested only on the first
     * call, and observers get it once the future completes.
     */
    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        if (cameraProviderLiveData == null) { //Initialize only once
            cameraProviderLiveData = new MutableLiveData<>();

            //getApplication: Return the application instance associated with this ViewModel.
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication());
            // The listener runs on the main executor because LiveData.setValue may only be called
            // on the main thread.
            cameraProviderFuture.addListener(
                    () -> {
                        try {
                            // get() does not block here, because the listener only runs once the
                            // future has completed.
                            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                            cameraProviderLiveData.setValue(cameraProvider);
                        } catch (ExecutionException | InterruptedException e) {
                            // On failure only a log line is written, and the LiveData never
                            // receives a value, so observers are never called.
                            Log.e(TAG,"Unhandled exception", e);
                        }
                    }, ContextCompat.getMainExecutor(getApplication()));//getMainExecutor: Return the default thread executor for this context's application package.

        }
        return cameraProviderLiveData;
    }

}
