/*
 * Hosts a SurfaceView and starts a CameraSource on its holder once two conditions meet: start()
 * has been called and the surface has been created. The start is retried from start(), from
 * surfaceCreated and from onLayout, so whichever happens last triggers it. onLayout also sizes the
 * surface so that the preview fills this view and is centered, with the overflow cropped. stop()
 * and release() pass through to the current source, and release() also drops it.
 */
package online.ixvalin.player.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

import online.ixvalin.player.utils.Dlog;

public class CameraPreview extends ViewGroup {

    private static final String TAG = "CameraPreview";
    private Context context;
    private SurfaceView mSurfaceView;
    /**
     * Set by start() and cleared only after a successful CameraSource.start, so later layouts do
     * not start the camera again.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;

    public CameraPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mStartRequested = false;
        mSurfaceAvailable = false;

        setContentMain();
    }

    private void setContentMain() {
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * A null source first stops the previous one, because mCameraSource still points to it at that
     * step; the field is then cleared and nothing starts.
     */
    public void start(final CameraSource cameraSource) throws IOException, SecurityException {
        if (cameraSource == null) {
            stop();
        }

        mCameraSource = cameraSource;

        if (mCameraSource == null) {
            Dlog.w(TAG, "start", "Unable to ger camera source");
            return;
        }

        mStartRequested = true;
        onStartIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * A failed start throws before the flag is cleared, so the next layout or surface creation
     * tries again.
     */
    private void onStartIfReady() throws IOException, SecurityException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            mStartRequested = false;
        } else {
            Dlog.w(TAG, "onStartIfReady", "There are no suitable conditions to start camera");
        }
    }

    @Override protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // These values are used when there is no source yet or it reports no preview size.
        int width = 320, height = 240;
        if (mCameraSource != null) {
            Size size = mCameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }

        // Swap width and height sizes when not in portrait
        if (!isPortraitMode()) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        int layoutWidth = right - left;
        int layoutHeight = bottom - top;

        // Each ratio divides a view side by the opposite preview side. In portrait, a 640x480
        // preview in a 1080x1920 view gives 2.25 and 3.0.
        float widthRatio = layoutWidth / (float) height;
        float heightRatio = layoutHeight / (float) width;

        // Scales the child to fill the layout and centers it, cropping the overflow.
        int childWidth = layoutWidth;
        int childHeight = layoutHeight;
        int offsetX = 0;
        int offsetY = 0;
        // With those numbers the else branch runs: childWidth = 480 * 3.0 = 1440 and offsetX =
        // 180. The surface spans -180 to 1260 across and is cropped evenly on both sides.
        if (widthRatio > heightRatio) {
            childHeight = (int) (width * widthRatio);
            offsetY = (childHeight - layoutHeight) / 2;
        } else {
            childWidth = (int) (height * heightRatio);
            offsetX = (childWidth - layoutWidth) / 2;
        }

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(-offsetX, -offsetY, childWidth - offsetX, childHeight - offsetY);
        }

        // onLayout cannot throw checked exceptions, so start failures are only logged here.
        try {
            onStartIfReady();
        } catch (SecurityException se) {
            Dlog.e(TAG, "onLayout", "No permission to start camera", se);
        } catch (IOException e) {
            Dlog.e(TAG, "onLayout", "Unable to start camera", e);
        }
    }

    private boolean isPortraitMode() {
        int orientation = context.getResources().getConfiguration().orientation;

        return (orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override public void surfaceCreated(final SurfaceHolder sh) {
            mSurfaceAvailable = true;
            try {
                onStartIfReady();
            } catch (SecurityException se) {
                Dlog.e(TAG, "surfaceCreated", "No permission to start camera", se);
            } catch (IOException | RuntimeException e) {
                Dlog.e(TAG, "surfaceCreated", "Unable to start camera", e);
            }
        }

        /**
         * Only the flag changes here; the running camera is not stopped, and a later
         * surfaceCreated starts it again only after another start() call.
         */
        @Override public void surfaceDestroyed(final SurfaceHolder sh) {
            mSurfaceAvailable = false;
        }

        @Override public void surfaceChanged(final SurfaceHolder sh, final int format,
                                             final int width, final int height) {
        }
    }
}
