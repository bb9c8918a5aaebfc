package online.ixvalin.player.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import online.ixvalin.player.utils.Dlog;

/**
 * Opens a camera with the deprecated android.hardware.Camera API, shows its preview on a surface
 * and hands the preview frames to a detector. Frames are processed on one background thread; a
 * frame that arrives while the detector is busy replaces the waiting one, so only the latest frame
 * is processed.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";
    /** Preview callback buffers: one in the detector, one waiting, the rest for the camera. */
    private static final int BUFFER_COUNT = 4;

    private final Object mCameraLock = new Object();
    private final Context mContext;
    private final Detector<?> mDetector;

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private Camera mCamera;
    private Size mPreviewSize;
    private int mRotation = Frame.ROTATION_0;
    private FrameProcessor mFrameProcessor;
    private Thread mProcessingThread;

    private CameraSource(final Context context, final Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Builds a camera source for a detector. Unset values default to the back camera, a 1024x768
     * preview at 30 fps, and the camera's own focus and flash modes.
     */
    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(final Context context, final Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /** Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
        public Builder setFacing(final int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /** The supported preview size closest to this one is used. */
        public Builder setRequestedPreviewSize(final int width, final int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        /** The supported fps range closest to this rate is used. */
        public Builder setRequestedFps(final float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /** A Camera.Parameters.FOCUS_MODE_* value, or null to keep the camera default. */
        public Builder setFocusMode(@Nullable final String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        /** A Camera.Parameters.FLASH_MODE_* value, or null to keep the camera default. */
        public Builder setFlashMode(@Nullable final String flashMode) {
            mCameraSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the holder's surface and the frame processing.
     * Does nothing if already started.
     *
     * @throws IOException if there is no camera with the requested facing, or it cannot be opened
     *                     or connected to the surface
     */
    @RequiresPermission(Manifest.permission.CAMERA)
    public CameraSource start(final SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }

            Camera camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                camera.release();
                throw e;
            } catch (RuntimeException e) {
                camera.release();
                throw new IOException("Unable to start camera preview", e);
            }
            mCamera = camera;

            mFrameProcessor = new FrameProcessor(camera, mPreviewSize.getWidth(), mPreviewSize.getHeight(), mRotation);
            mProcessingThread = new Thread(mFrameProcessor, TAG);
            mProcessingThread.start();
            Dlog.i(TAG, "start", "Camera started with preview " + mPreviewSize);
        }
        return this;
    }

    /**
     * Stops the preview and the frame processing and releases the camera. The source can be
     * started again.
     */
    public void stop() {
        Thread thread;
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                mFrameProcessor.stop();
            }
            thread = mProcessingThread;
            mFrameProcessor = null;
            mProcessingThread = null;

            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }

        // Joined outside the lock, since the processing thread takes the lock to return buffers.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be used afterwards.
     */
    public void release() {
        stop();
        mDetector.release();
    }

    /** The chosen preview size, or null before the first start. */
    @Nullable
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    private Camera createCamera() throws IOException {
        int cameraId = findCameraId(mFacing);
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera, facing " + mFacing);
        }

        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (SecurityException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Unable to open camera " + cameraId, e);
        }

        try {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);

            int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }

            parameters.setPreviewFormat(ImageFormat.NV21);

            if (isSupported(mFocusMode, parameters.getSupportedFocusModes())) {
                parameters.setFocusMode(mFocusMode);
            } else if (mFocusMode != null) {
                Dlog.w(TAG, "createCamera", "Focus mode " + mFocusMode + " is not supported");
            }
            if (isSupported(mFlashMode, parameters.getSupportedFlashModes())) {
                parameters.setFlashMode(mFlashMode);
            } else if (mFlashMode != null) {
                Dlog.w(TAG, "createCamera", "Flash mode " + mFlashMode + " is not supported");
            }

            applyRotation(camera, cameraId);
            camera.setParameters(parameters);

            // The buffers must hold one NV21 frame, 12 bits per pixel.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            for (int i = 0; i < BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);

            mPreviewSize = new Size(size.width, size.height);
            return camera;
        } catch (RuntimeException e) {
            camera.release();
            throw new IOException("Unable to configure camera " + cameraId, e);
        }
    }

    private static int findCameraId(final int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The size with the smallest summed width and height difference from the requested one. */
    private Camera.Size choosePreviewSize(final List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The range (in fps * 1000) whose bounds are closest to the requested fps, or null. */
    @Nullable
    private int[] chooseFpsRange(@Nullable final List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        int target = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean isSupported(@Nullable final String mode, @Nullable final List<String> supported) {
        return mode != null && supported != null && supported.contains(mode);
    }

    /**
     * Sets the preview display orientation from the display rotation and the camera orientation,
     * and stores the matching frame rotation for the detector.
     */
    private void applyRotation(final Camera camera, final int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored, so the display turns the other way.
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        switch (angle) {
            case 90: mRotation = Frame.ROTATION_90; break;
            case 180: mRotation = Frame.ROTATION_180; break;
            case 270: mRotation = Frame.ROTATION_270; break;
            default: mRotation = Frame.ROTATION_0; break;
        }
        camera.setDisplayOrientation(displayAngle);
    }

    /** Passes each preview buffer to the current frame processor. */
    private void onPreviewFrame(final byte[] data, final Camera camera) {
        FrameProcessor processor;
        synchronized (mCameraLock) {
            processor = mFrameProcessor;
        }
        if (processor != null) {
            processor.setNextFrame(data);
        } else {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Runs the detector on the latest preview frame. A new frame replaces a frame still waiting,
     * whose buffer goes straight back to the camera.
     */
    private class FrameProcessor implements Runnable {
        private final Object mLock = new Object();
        private final Camera mFrameCamera;
        private final int mWidth;
        private final int mHeight;
        private final int mFrameRotation;
        private final long mStartMillis = SystemClock.elapsedRealtime();
        private boolean mActive = true;
        private byte[] mPendingData;
        private int mFrameId = 0;

        FrameProcessor(final Camera camera, final int width, final int height, final int rotation) {
            mFrameCamera = camera;
            mWidth = width;
            mHeight = height;
            mFrameRotation = rotation;
        }

        void setNextFrame(final byte[] data) {
            byte[] dropped;
            synchronized (mLock) {
                dropped = mPendingData;
                mPendingData = data;
                mLock.notifyAll();
            }
            // Returned outside mLock, since stop() takes mLock while holding mCameraLock.
            if (dropped != null) {
                returnBuffer(dropped);
            }
        }

        void stop() {
            synchronized (mLock) {
                mActive = false;
                mPendingData = null;
                mLock.notifyAll();
            }
        }

        @Override public void run() {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    data = mPendingData;
                    mPendingData = null;
                }

                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mWidth, mHeight, ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - mStartMillis)
                            .setRotation(mFrameRotation)
                            .build();
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Dlog.e(TAG, "run", "Exception thrown from detector", e);
                } finally {
                    returnBuffer(data);
                }
            }
        }

        /** Gives the buffer back to the camera, unless that camera has been released meanwhile. */
        private void returnBuffer(final byte[] data) {
            synchronized (mCameraLock) {
                if (mCamera == mFrameCamera) {
                    mFrameCamera.addCallbackBuffer(data);
                }
            }
        }
    }
}
