/*
 * Runs an exam capture screen: opens the back camera on resume, shows its preview in a 9:16
 * SurfaceView, and either takes a timed burst of photos or records a video with a countdown, then
 * opens the matching result fragment. The burst is driven by the shared shotsDone counter: -1
 * means idle, 0 to maxShots-1 means a burst is running, and setting it to maxShots ends the burst.
 * isRecording gates the one-second countdown thread. onResume reads the arguments and settings,
 * recreates the exam and schedules a three-minute auto-exit. onPause ends any burst or recording
 * and releases the camera. When idle, tapping the preview takes a single picture, saves it as a
 * temp file and shows SingleImageFragment.
 */
package com.britelin.deye.fragment.exam;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britelin.deye.MainActivity;
import com.britelin.deye.R;
import com.britelin.deye.control.FileManager;
import com.britelin.deye.fragment.DeyeFragment;
import com.britelin.deye.fragment.result.ResultMultishotFragment;
import com.britelin.deye.fragment.result.ResultVideoFragment;
import com.britelin.deye.model.Examination;
import com.britelin.deye.model.SettingsStorage;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraFragment extends DeyeFragment implements SurfaceHolder.Callback {
    public static final String FRAGMENT_ID = "CameraFragment";

    // Multishot mode
    private boolean isMultishot = false;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    // UI Components
    private RelativeLayout cameraLayout;

    // State properties
    public static boolean autoFocusEnabled = true;

    // Values
    private String timeDefault;
    /**
     * Seconds of video left; setTimeAvignored decrements it once a second while recording.
     */
    private int time;
    /**
     * A new countdown thread is built in each onResume and started by the record listener.
     */
    private Thread timer;

    // File properties
    private String user;
    private Examination exam;
    /**
     * Camera zoom index derived from the zoom percentage setting in onResume.
     */
    private int zoom;

    // Shot properties
    private Timer exitTimer;
    /**
     * -1 when idle; during a burst, the index of the next image to save.
     */
    private int shotsDone;
    /**
     * Burst length, taken from the leading number of the shot-count setting.
     */
    private int maxShots;
    /**
     * Seconds between burst shots, converted to milliseconds when each next shot is scheduled.
     */
    private float shotDelay;

    // Video recording
    private boolean isRecording;
    private boolean videoAudio;
    /**
     * A CamcorderProfile quality constant chosen from the video quality setting.
     */
    private int videoQuality;

    // Camera utils
    private Camera camera;
    private MediaRecorder mediaRecorder;

    // UI Components
    private TextView counterLabel;
    private Button captureButton;
    private Button flashButton;
    private Button focusButton;
    
    {
       // Java runs instance initializers in textual order; the field declarations below carry no
       // initializer, so the values assigned here are kept.
       listenerFocus = new View.OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   // Reads the camera field at click time, so it needs the camera that onResume
                   // opens.
                   Camera.Parameters parameters = camera.getParameters();

                   // The flag is static and shared across instances: on selects continuous-picture
                   // focus, off selects AUTO.
                   autoFocusEnabled = !autoFocusEnabled;
                   parameters.setFocusMode(autoFocusEnabled ?
                         Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                         : Camera.Parameters.FOCUS_MODE_AUTO);

                   focusButton.setBackgroundResource(autoFocusEnabled ?
                                                     	R.drawable.autofocus_selected :
                                                     	R.drawable.autofocus);
                   camera.setParameters(parameters);
               }
           };

       listenerFlash = new View.OnClickListener()
           {
               @Override
               public void onClick(View v)
               {
                   if (getActivity().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                   {

                       Camera.Parameters parameters = camera.getParameters();


                       // Any current mode other than torch turns the torch on; torch turns it off.
                       boolean isTorch = parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH);

                       parameters.setFlashMode(isTorch ? Camera.Parameters.FLASH_MODE_OFF :
                                               Camera.Parameters.FLASH_MODE_TORCH);
                       // Shows brightness when the torch goes off and brightness_selected when it
                       // goes on.
                       flashButton.setBackgroundResource(isTorch ? R.drawable.brightness : R
                                                         .drawable.
                         		   brightness_selected);

                       camera.setParameters(parameters);
                    }
               }
           };
    }

   private View.OnClickListener listenerFocus;
   private View.OnClickListener listenerFlash;

    private View.OnClickListener listenerCapture = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Starting or stopping a burst cancels the three-minute auto-exit.
            if (exitTimer != null)
            {
                exitTimer.cancel();
            }

            exitTimer = null;

            // Idle (-1) means this press starts a burst; otherwise a burst is running and this
            // press stops it.
            boolean haveToStart = shotsDone < 0;
            captureButton.setBackgroundResource(haveToStart ? R.drawable.camera_selected
                                                : R.drawable.camera);

            // Flash and focus are locked while a burst runs.
            flashButton.setClickable(!haveToStart);
            focusButton.setClickable(!haveToStart);

            // Setting maxShots makes the pending TimerTask and the picture callback stop taking
            // shots; 0 selects the saving branch for the first image.
            shotsDone = haveToStart ? 0 : maxShots;

            if (haveToStart)
            {
                camera.takePicture(null, null, listenerImage);
            }
            else
            {
                startGallery();
            }
        }
    };

    private View.OnClickListener listenerRecord = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The same button starts and stops recording.
            if (isRecording)
            {
                stopRecording();
            }
            else
            {
                // As with capture, starting a recording cancels the 3-minute auto-exit.
                if (exitTimer != null)
                {
                    exitTimer.cancel();
                }
                exitTimer = null;

                // Init recording
                isRecording = true;

                // Prepare recorder
                if (prepareVideoRecorder())
                {
                    try
                    {
                        mediaRecorder.start();
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Start timer
                timer.start();

                captureButton.setBackgroundResource(R.drawable.video_selected);
                flashButton.setClickable(false);
                focusButton.setClickable(false);
            }
        }
    };

    private Camera.PictureCallback listenerImage = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            //Need restart preview
            camera.startPreview();

            // -1 means a single tap-to-shoot picture rather than a burst image.
            if (shotsDone == -1)
            {
                startPreview();
                FileManager.saveTempFile(user, data);
            }
            else
            {
                // Saves the image under index shotsDone, so a burst of 3 uses 0, 1 and 2.
                FileManager.saveFile(exam, user, data, shotsDone);

                shotsDone++;

                // After the first save shotsDone is 1, and the label shows "1/3" when maxShots is
                // 3.
                counterLabel.setText(labelText());
                if (shotsDone < maxShots)
                {
                    // Each next shot gets its own Timer whose task runs on that timer's thread;
                    // shotDelay 1.5 waits 1500 ms.
                    Timer t = new Timer();
                    TimerTask task =new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // Re-checked because the capture button or onPause may set shotsDone
                            // to maxShots while the task waits.
                            if (shotsDone < maxShots)
                            {
                                // Uses the camera passed to onPictureTaken, captured by the task,
                                // not the camera field.
                                camera.takePicture(null, null, listenerImage);
                            }
                        }
                    };

                    t.schedule(task, (int)(shotDelay * 1000));
                }
                else
                {
                    // The last burst image has been saved, so the burst result screen opens.
                    startGallery();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.camera_fragment_layout, container, false);

        counterLabel = (TextView) v.findViewById(R.id.counter);

        focusButton = (Button) v.findViewById(R.id.button_focus);
        // The capture button's listener is set later in onResume, once the mode is known from the
        // arguments.
        focusButton.setOnClickListener(listenerFocus);

        captureButton = (Button) v.findViewById(R.id.button_capture);

        flashButton = (Button) v.findViewById(R.id.button_flash);
        flashButton.setOnClickListener(listenerFlash);

        cameraLayout = (RelativeLayout) v.findViewById(R.id.camera_preview_layout);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Takes a single picture only when no burst or recording is in progress.
        cameraLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (shotsDone == -1 && !isRecording)
                {
                    camera.takePicture(null, null, listenerImage);
                }
            }
        });

        // surfaceCreated on this preview sets up and starts the camera that is opened at the end
        // of this method.
        CameraPreview surfaceView = new CameraPreview(getActivity());
        surfaceView.getHolder().addCallback(this);
        cameraLayout.addView(surfaceView);

        exitTimer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // The Timer runs the task on its own thread, so popping the back stack is posted
                // to the UI thread.
                final CameraFragment act = CameraFragment.this;
                act.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        act.getFragmentManager().popBackStackImmediate();
                    }
                });
            }
        };
        // 180000 ms = 3 minutes. The screen closes itself unless capture or record is pressed or
        // the fragment pauses first.
        exitTimer.schedule(task, 180000);

        // File management
        user = ((MainActivity)getActivity()).getLoggedUser().getUsernameHash();

        String examName = getArguments().getString("examName");

        // newExam is called twice: the first result's name tells deleteExam what to remove, and
        // the second call creates the exam again, so each resume starts it over.
        FileManager.deleteExam(user, FileManager.newExam(user, examName).getName());
        examName = FileManager.newExam(user, examName).getName();
        exam = new Examination(getActivity(), examName);
        exam.eye = getArguments().getString("eye");

        // Camera properties
        isMultishot = getArguments().getBoolean("isMultishot");

        captureButton.setOnClickListener(isMultishot ? listenerCapture : listenerRecord);

        final SettingsStorage settings = new SettingsStorage(getActivity());

        // Each setting keeps only its leading number, taken from the text before the first space.
        maxShots = Integer.parseInt(settings.getNumShoot().split(" ")[0]);
        shotDelay = Float.parseFloat(settings.getPhotoTime().split(" ")[0]);
        // Integer arithmetic: "150%" gives (150-100)/25*3 = 6, and "110%" gives 10/25 = 0, so 0.
        zoom = (Integer.parseInt(settings.getZoomValue().split("%")[0]) - 100) / 25 * 3;

        // Audio is recorded only when the setting is exactly "Yes".
        videoAudio = settings.getAudioVideo().equals("Yes");
        timeDefault = settings.getVideoTime();

        // Starts idle, so the preview tap takes single pictures and the counter shows 0.
        shotsDone = -1;

        timer = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (isRecording)
                {
                    try
                    {
                        // stopRecording and onPause interrupt this sleep; the exception is printed
                        // and the loop condition ends the thread.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Re-checked after the sleep so that time is not decremented after recording
                    // stops.
                    if (isRecording)
                    {
                        time--;

                        // getActivity is null once the fragment is detached, so no UI update is
                        // posted then.
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // When time reaches 0 the recording stops and the result
                                    // screen opens; otherwise 59 shows as "00:59".
                                    if (time == 0)
                                    {
                                        stopRecording();
                                    }
                                    else
                                    {
                                        counterLabel.setText(labelText());
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Matches exact setting strings; any other value, including the 480p entry, falls back to
        // 480p.
        String quality =settings.getVideoQuality();
                switch (quality)
                {
                    case "Standard Quality (720p)":
                        videoQuality = CamcorderProfile.QUALITY_720P;
                        break;
                    case "High Quality (1080p)":
                        videoQuality = CamcorderProfile.QUALITY_1080P;
                        break;
                    default:
                        videoQuality = CamcorderProfile.QUALITY_480P;
                        break;
                }

        // Sets time from the video length setting before labelText formats it.
        setTimeAvailable();

        counterLabel.setText(labelText());
        // Marks the focus and flash buttons selected.
        focusButton.setSelected(true);
        flashButton.setSelected(true);

        // UI Only
        ((MainActivity)getActivity()).showToolbar(false);
        ((MainActivity)getActivity()).currentFragment = this;

        // Hides the system bars in immersive mode; onPause restores SYSTEM_UI_FLAG_VISIBLE.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE;
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setTimeAvailable();

        // Camera.open() with no argument opens the first back-facing camera.
        camera = Camera.open();

        // Runs the flash toggle once on the newly opened camera so that its flash mode and the
        // button background agree; the listener ignores its view argument.
        listenerFlash.onClick(null);
    }

    @Override
    public void onPause()
    {
        ((MainActivity)getActivity()).showToolbar(true);

        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // Cancelled so that the auto-exit cannot pop the back stack after leaving the screen.
        if (exitTimer != null)
        {
            exitTimer.cancel();
        }
        exitTimer = null;

        // Ends any burst or recording, so neither a pending TimerTask nor the countdown uses the
        // camera released below, and a recorder is released with it.
        shotsDone = maxShots;
        isRecording = false;
        timer.interrupt();
        // Released before the camera, because releaseMediaRecorder calls camera.lock().
        releaseMediaRecorder();

        camera.stopPreview();
        camera.release();
        // Cleared so that the next onResume opens a fresh camera.
        camera = null;

        super.onPause();
    }

    public void delete()
    {
        // Needs user and exam, which onResume sets.
        FileManager.deleteExam(user, exam.examName);
    }

    // Helper methods
    private void releaseMediaRecorder()
    {
        // stop() finishes the video file; it throws when the recorder never started or got no
        // data. lock() returns the camera from the recorder. It pairs with unlock() in
        // prepareVideoRecorder.
        if (mediaRecorder != null)
        {
            try
            {
                mediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            // reset then release frees the recorder; nulling it makes later calls do nothing, so
            // stopRecording and onPause can both call this.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    private void setTimeAvailable()
    {
        // "1 min" gives 60; any other string leaves time unchanged.
        switch (timeDefault)
        {
            case "30 sec":
                time = 30;
                break;
            case "1 min":
                time = 60;
                break;
            case "2 min":
                time = 120;
                break;
        }
    }

    private void startGallery()
    {
    	// The result fragment receives the exam name, with fromCamera set to true.
    	Bundle bundle = new Bundle();
	    bundle.putString("examName", exam.examName);
        bundle.putBoolean("fromCamera", true);
        
   	   String fragmentTag;
   	   Fragment deyeFragment;

       // A burst goes to the multishot result screen and a recording goes to the video result
       // screen.
       if (isMultishot)
       {
  		   fragmentTag = "GalleryImageSlide";
  		   deyeFragment = ResultMultishotFragment.newInstance();
       }else{
        	fragmentTag = "VideoPlayerFragment";
      		deyeFragment = ResultVideoFragment.newInstance();
       }
      
        ((MainActivity)getActivity()).showFragment(deyeFragment, 
        		fragmentTag, bundle);
    }

    private void startPreview()
    {
        ((MainActivity)getActivity()).showFragment(SingleImageFragment.newInstance(),
                                           "SingleImageFragment", null);
    }

    private String labelText()
    {
        String s;

        if (isMultishot)
        {
            // shotsDone of -1 shows as 0, for example "0/5".
            s = String.format("%d/%d", shotsDone < 0 ? 0 : shotsDone, maxShots);
        }
        else
        {
            if (time < 0)
            {
                // Clamps negative time to 0 in the field itself, not only in the label.
                time = 0;
            }

            // Formats minutes and seconds: 125 gives "02:05".
            s = String.format("%02d", time/60) + ":" + String.format("%02d", time % 60);
        }

        return s;
    }

    // Surface view
    private class CameraPreview extends SurfaceView
    {
        public CameraPreview(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Fits the largest 9:16 box into the given size and ignores the MeasureSpec modes:
            // 1200x1920 becomes 1080x1920, and 1080x2400 becomes 1080x1920.
            double ASPECT_RATIO = 9.0 / 16.0;
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            if (width > height * ASPECT_RATIO)
            {
                width = (int) (height * ASPECT_RATIO + 0.5);
            }
            else
            {
                height = (int) (width / ASPECT_RATIO + 0.5);
            }

            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            // The camera is configured and its preview started before the display is attached; an
            // IOException from setPreviewDisplay is only printed.
            setupCamera();
            camera.startPreview();
            camera.setPreviewDisplay(holder);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {

    }

    public void setupCamera()
    {
        // Preview and picture sizes are chosen separately from each list of sizes the camera
        // supports.
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size bestPreviewSize = determineBestSize(sizes);

        sizes = parameters.getSupportedPictureSizes();
        Camera.Size bestPictureSize = determineBestSize(sizes);

        // Set properties to the camera
        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        // Always starts in continuous-picture focus, whatever the static autoFocusEnabled flag
        // holds.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        if (getActivity().getPackageManager()
             .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        // Camera.setParameters throws a RuntimeException if any value, such as a zoom index above
        // the camera's maximum, is unsupported.
        parameters.setZoom(zoom);

        camera.setParameters(parameters);
        // Rotates the preview 90 degrees for portrait display.
        camera.setDisplayOrientation(90);
    }

    // Look for a resolution 16x9 and the bigger as possible
    private Camera.Size determineBestSize(List<Camera.Size> sizes)
    {
         final int MAXHEIGHT = 1920;

        Camera.Size bestSize = null;

        for (Camera.Size currentSize : sizes)
        {
            // Integer division lets near-16:9 sizes pass: 1920x1080 gives 120 == 120 and 854x480
            // gives 53 == 53, while 640x480 gives 40 != 53.
            boolean isDesiredRatio = (currentSize.width / 16) == (currentSize.height / 9);
            boolean isBetterSize = (bestSize == null || currentSize.width > bestSize.width);
            // The cap applies to width. Among 1280x720, 1920x1080, 3840x2160 and 1440x1080, the
            // result is 1920x1080.
            boolean isInBounds = currentSize.width <= MAXHEIGHT;

            if(isDesiredRatio && isInBounds && isBetterSize)
            {
                bestSize = currentSize;
            }
        }

        if(bestSize == null)
        {
            // With no 16:9 size within bounds the first listed size is used; an empty list throws
            // from get(0).
            bestSize = sizes.get(0);
        }

        return bestSize;
    }

    // Video recorder
    private boolean prepareVideoRecorder()
    {
    	// Turns the camera's shutter sound off.
    	camera.enableShutterSound(false);
    
        mediaRecorder = new MediaRecorder();

        // The camera must be unlocked before MediaRecorder can use it; releaseMediaRecorder calls
        // lock() to take it back.
        camera.unlock();

        mediaRecorder.setCamera(camera);

        // Set sources
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        if (videoAudio)
        {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }

        // Set a CamcorderProfile
        try
        {
            // CamcorderProfile.get throws when the device lacks that quality; the exception is
            // printed and setup continues.
            mediaRecorder.setProfile(CamcorderProfile.get(videoQuality));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Set the output file
        String s = FileManager.newVideoFile(user, exam.examName);
        // The output path comes from FileManager for this user and exam.
        mediaRecorder.setOutputFile(s);

        // Prepare configured MediaRecorder
        boolean prepared = false;

        try
        {
            // prepare must come after the sources, profile and output file are set; on failure the
            // recorder is released and false is returned.
            mediaRecorder.prepare();
            prepared = true;
        }
        catch (IllegalStateException | IOException e)
        {
            e.printStackTrace();
            releaseMediaRecorder();
        }

        return prepared;
    }

    private void stopRecording()
    {
        // TODO: Change logic to do not throw an exception
        try
        {
            // Cleared first so the countdown thread stops decrementing; the interrupt wakes it
            // from its sleep.
            isRecording = false;

            timer.interrupt();

            captureButton.setBackgroundResource(R.drawable.video);
            flashButton.setClickable(true);
            focusButton.setClickable(true);

            // Stops and finalizes the video file before the result screen opens.
            releaseMediaRecorder();

            startGallery();
        }
        catch (Exception e)
        {
            // Any exception thrown on this path is printed, which leaves later steps undone.
            e.printStackTrace();
        }
    }
}
