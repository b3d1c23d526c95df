/*
 * Logs in by scanning a QR code with the back camera and handing its text to the shared login view
 * model. Each onStart checks Google Play services and the camera permission. startScanning then
 * builds a barcode detector and camera source, shows the preview, and starts the camera once its
 * surface exists. Detections arrive off the main thread, and the volatile processing flag admits
 * one code at a time until the authenticated value comes back: true stops the camera and returns
 * home, anything else allows the next scan. onStop releases the camera, and failures are reported
 * through setScanError.
 */
package com.bravolin.rcontrol.ui.login;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.bravolin.rcontrol.R;
import com.bravolin.rcontrol.ui.DrawerLocker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class LoginFragment extends Fragment
{
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 2404;
    private static final int RequestCameraPermissionID = 1001;
    private static final String TAG="LoginFragment";

    private LoginViewModel loginViewModel;
    private SurfaceView cameraPreview;
    private CameraSource cameraSource;
    /**
     * Shows the scanning status, error messages, or the start of the scanned text.
     */
    private TextView txtResult;
    /**
     * Written from the detector thread and the main thread, hence volatile. It is true from the
     * moment a code is accepted until the authenticated observer resets it.
     */
    private volatile boolean processing=false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        cameraPreview=root.findViewById(R.id.cameraPreview);
        // Stays invisible until startScanning has built a camera source. It remains hidden if Play
        // services, the permission or the detector are unavailable.
        cameraPreview.setVisibility(View.INVISIBLE);
        txtResult= root.findViewById(R.id.txtResult);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // could also use NavHostFragment.findNavController(this);
        final NavController navController = Navigation.findNavController(view);
        // Scoped to the activity, so the scanned URL, authenticated state and scan error outlive
        // this fragment's view.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        loginViewModel.getAuthenticated().observe(getViewLifecycleOwner(), new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean res)
            {
                Log.d(TAG, "onChanged authenticated="+res);
                // Both null and false re-enable scanning. Only true stops the camera, if scanning
                // has started, and leaves.
                if (res!=null&&res==true)
                {
                    if (cameraSource != null) cameraSource.stop();
                    navController.popBackStack(R.id.nav_home,false);
                }
                else
                {
                    processing=false;
                }
            }
        });

        // finish the activity when back is pressed
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true)
        {
            // Registered with the view lifecycle owner, so the callback is removed when the view
            // is destroyed and Back on other screens is unaffected.
            @Override
            public void handleOnBackPressed()
            {
                Log.i(TAG, "handleOnBackPressed");
                getActivity().finish();
            }
        });
        // lock the navigation drawer while on the login screen
        ((DrawerLocker)getActivity()).setDrawerLocked(true);

    }

    /**
     * Unlocks the drawer that onViewCreated locked. The hosting activity must implement
     * DrawerLocker, or both casts throw.
     */
    @Override
    public void onDestroyView()
    {
        Log.d(TAG,"onDestroyView");
        ((DrawerLocker)getActivity()).setDrawerLocked(false);
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart");
        super.onStart();
        // This runs on every start. Each time, play services and the permission are checked again,
        // and a new detector and camera source are built; onStop releases them.
        txtResult.setText(R.string.scanning_qr);
        // Play services are checked first because the detector needs them. A missing permission is
        // requested, and scanning then starts from onRequestPermissionsResult once it is granted.
        if (checkPlayServices())
        {
            if (checkPermission())
            {
                startScanning();
            }
            else
            {
                requestPermission();
            }
        }
        else
        {
            Log.e(TAG,"no play services installed");
            txtResult.setText(R.string.noGooglePlayServices);
            // Missing Play services are reported as a scan error, and the camera is never set up.
            loginViewModel.setScanError(true);
        }
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop");
        // Releasing the camera source releases its detector too.
        if (cameraSource != null) cameraSource.release();
        super.onStop();
    }

    private void startScanning()
    {
        Log.d(TAG, "startScanning");
        // Only QR codes are reported; other barcode formats are ignored.
        final BarcodeDetector detector= new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.QR_CODE).build();
        // A detector that is not operational is released at once and reported as a scan error. The
        // preview stays hidden and no camera source is built.
        if (!detector.isOperational())
        {
            Log.e(TAG,"could not init detector");
            txtResult.setText(R.string.noBarcodeDetector);
            loginViewModel.setScanError(true);
            detector.release();
            return;
        }
        CameraSource.Builder builder = new CameraSource.Builder(getContext(), detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600,1024);
        // only if API>=14
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            builder.setAutoFocusEnabled(true);
        }
        cameraSource=builder.build();
        // The camera can only start once the preview surface exists, so it starts in
        // surfaceCreated and stops in surfaceDestroyed. An IOException from start is only logged,
        // which leaves the preview blank.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder)
            {
                Log.d(TAG, "surfaceCreated");
                try
                {
                    Log.d(TAG, "starting camera ");
                    // surfaceHolder is not used
                    cameraSource.start(cameraPreview.getHolder());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder,int format,int width,int height)
            {
                Log.d(TAG, "surfaceChanged");
            }
            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder)
            {
                Log.d(TAG, "surfaceDestroyed");
                // This stop pairs with the start above. The release in onStop frees the camera
                // completely.
                cameraSource.stop();
            }
        });
        // The SurfaceView gets its surface only once visible, which triggers surfaceCreated and so
        // starts the camera.
        cameraPreview.setVisibility(View.VISIBLE);
        // Frames go from the camera source to this detector. It calls receiveDetections off the
        // main thread, which is why the UI work below is posted.
        detector.setProcessor(new Detector.Processor<Barcode>()
        {
            @Override
            public void release()
            {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections)
            {
                final SparseArray<Barcode> qrcodes= detections.getDetectedItems();
                // Detections that arrive while a code is being checked are dropped, not queued.
                if (processing)
                {
                    Log.v(TAG,"still processing...");
                    return;
                }
                if (qrcodes.size()==0)
                {
                    Log.v(TAG, "QR code size is 0");
                }
                else
                {
                    // Set before posting, so detections arriving before the Runnable runs are
                    // already ignored.
                    processing=true;
                    // Setting text and calling the view model must happen on the main thread, so
                    // the work is posted to txtResult.
                    txtResult.post(new Runnable()
                    {
                        public void run()
                        {
                            // When several codes are in view, only the first detected one is used.
                            String scanned=qrcodes.valueAt(0).displayValue;
                            // Cut to at most 40 characters, always followed by "...". A
                            // 100-character URL shows its first 40; a 12-character one shows all
                            // 12.
                            txtResult.setText(scanned.substring(0,Math.min(40,scanned.length()))+"...");
                            // The view model receives the full, uncut text.
                            loginViewModel.setScannedUrl(scanned);
                        }
                    });
                }
            }
        });
    }


    private boolean checkPlayServices()
    {
        Log.d(TAG, "checkPlayServices");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        // Any result other than SUCCESS returns false. For errors the user can resolve, a Play
        // services dialog is also shown, but onStart still reports the error.
        if(result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(getActivity(), result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        else
        {
            // The installed Play services version is only logged. A failed lookup is logged too
            // and does not change the true result.
            try
            {
                Log.d(TAG, "try to get package info");
                PackageInfo info = getActivity().getPackageManager().getPackageInfo("com.google.android.gms", 0);
                long version=PackageInfoCompat.getLongVersionCode(info);
                Log.d(TAG, "Google Play Services Version " + version);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }

    private boolean checkPermission()
    {
        Log.d(TAG,"checkPermission");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }
    private void  requestPermission()
    {
        Log.w(TAG, "need to request for permission");
        // A fragment-level request, so the answer comes to this fragment's
        // onRequestPermissionsResult with the same request code.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, RequestCameraPermissionID);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode)
        {
            case RequestCameraPermissionID:
            {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED)
                {
                    startScanning();
                }
                else
                {
                    Log.e(TAG,"Permission not granted");
                    // A denial leaves the preview hidden and reports a scan error. The next
                    // onStart asks for the permission again.
                    loginViewModel.setScanError(true);
                }
            }
        }
    }
}
