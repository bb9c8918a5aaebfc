/*
 * SurfaceView that scrolls one line of ticker text from right to left on its own drawing thread.
 * init parses the HTML text and the ticker's colors, size and speed, and registers the view as its
 * own surface callback. Scrolling starts from surfaceCreated or from onStartScroll, but only once
 * the surface exists and the text is not blank. The drawing thread repeatedly locks the canvas and
 * calls onDrawCanvas to move and redraw the text, and surfaceDestroyed waits for that thread to
 * end. The surfaced flag is shared between the UI thread and the drawing thread.
 */
package online.ixvalin.player.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

import online.ixvalin.player.entities.Ticker;
import online.ixvalin.player.utils.Dlog;
import online.ixvalin.player.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class Marquee extends SurfaceView implements SurfaceHolder.Callback {

    //region Lifecycle

    public void init(final Activity context, final Ticker ticker, String text) {
        Dlog.i(TAG, "init", "Initializing marquee");
        // The surface is drawn above the window, and the translucent format lets transparent
        // pixels show the content underneath.
        this.setZOrderOnTop(true);
        this.setZOrderMediaOverlay(true);
        this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // init must run before the surface is created, because the callbacks that start scrolling
        // are registered only here.
        this.getHolder().addCallback(this);
        // Text parsing
        try {
            // If parsing fails, the text keeps its previous value, which is initially empty, and a
            // blank text stops onStartScroll from starting the thread.
            @SuppressWarnings("deprecation")
            final Spanned htmlSpanned = Html.fromHtml(text);
            final SpannableString spannableText = new SpannableString(htmlSpanned);
            spannableText
                    .setSpan(new LeadingMarginSpan.Standard(Utils.getDisplayMetrics(context).x, 0), 0, htmlSpanned.length(), 0);
            this.text = spannableText.toString();
        } catch (RuntimeException ex) {
            Dlog.e(TAG, "init", "Unable to parse marquee text: " + ex.getMessage());
        }
        // Background color parsing
        try {
            final String backgroundColor = ticker.getBackground();
            // Color.parseColor does not accept rgba() notation, so this exact string is mapped to
            // transparent by hand. Any other unparseable value leaves the previous background in
            // place, which is black by default.
            this.background = RGBA_TRANSPARENT.equals(backgroundColor) ? Color.TRANSPARENT : Color.parseColor(backgroundColor);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
            Dlog.e(TAG, "init", "Unable to parse marquee background color: " + ex.getMessage());
        }
        // Text color parsing
        try {
            // If the color cannot be parsed, the text color stays at its previous value, which is
            // white by default.
            this.color = Color.parseColor(ticker.getColor());
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
            Dlog.e(TAG, "init", "Unable to parse marquee text color: " + ex.getMessage());
        }
        paint.setColor(this.color);
        // The ticker's size string selects 15, 30 or 60 through TextSize before it is passed to
        // Utils.getSPFromInt.
        paint.setTextSize(Utils.getSPFromInt(TextSize.getFromString(ticker.getSize()), getResources()));
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The text width decides when the text has fully left the left edge.
        this.width = paint.measureText(this.text);
        // The line height, from the top to the bottom of the font metrics, is the height that
        // onMeasure reports.
        this.height = (int) (fontMetrics.bottom - fontMetrics.top);
        // This is the distance moved per frame in pixels: "fast" at a scaled density of 2 moves 4
        // px each frame.
        this.speedDensity = TextSpeed.getFromString(ticker.getSpeed()) * getResources().getDisplayMetrics().scaledDensity;
    }
    //endregion

    //region Publics
    @SuppressWarnings("unused")
    public void onStartScroll() {
        Dlog.i(TAG, "onStartScroll", "Starting marquee text scroll");
        // The null check keeps a second drawing thread from starting when both surfaceCreated and
        // an outside caller request scrolling.
        if (this.thread == null && surfaced.get() && StringUtils.isNotBlank(text)) {
            Dlog.i(TAG, "onStartScroll", "Starting marquee thread");
            thread = new MarqueeThread(getHolder(), this);
            thread.start();
        } else Dlog.w(TAG, "onStartScroll", "Unable to start text scroll");
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void onStopScroll() {
        Dlog.i(TAG, "onStopScroll", "Stopping marquee text scroll");
        if (this.thread != null) {
            Dlog.i(TAG, "onStopScroll", "Finishing marquee thread");
            // This does not wait for the thread; the thread stops after the frame it is currently
            // drawing.
            this.thread.finish();
            this.thread = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is what the parent offers, and the height is one text line.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
    //endregion

    //region Privates

    private void onDrawCanvas(final Canvas canvas) {
        // CLEAR mode wipes the pixels to full transparency, whereas drawing a transparent color in
        // the default mode would leave the previous frame visible underneath.
        if (background == Color.TRANSPARENT) {
            canvas.drawColor(background, PorterDuff.Mode.CLEAR);
        } else {
            canvas.drawColor(background);
        }
        // x starts at the surface width set in surfaceChanged and drops by speedDensity each
        // frame. With a width of 800, a text width of 400 and a speed of 2, x reaches -400 after
        // 600 frames and resets to 800.
        x -= speedDensity;
        // The text size is used as the baseline y, which places the glyphs within the single
        // measured line.
        canvas.drawText(text, x, paint.getTextSize(), paint);
        if (x <= -1f * width) {
            x = getWidth();
        }
    }

    private int height;
    private float width;
    private float x;
    private float speedDensity;
    @SuppressWarnings("FieldCanBeLocal")
    private MarqueeThread thread;
    private final TextPaint paint = new TextPaint();
    private String text = StringUtils.EMPTY;
    private int color = Color.WHITE;
    private int background = Color.BLACK;
    /**
     * The surface callbacks write this flag and the drawing thread reads it.
     */
    private final AtomicBoolean surfaced = new AtomicBoolean();
    //endregion

    //region Constants
    private static final String TAG = Marquee.class.getSimpleName();
    private static final String RGBA_TRANSPARENT = "rgba(255, 255, 255, 0)";
    //endregion

    //region Types
    public enum TextSpeed {
        /**
         * Speed multipliers of 0.5, 1 and 2 are later scaled by the display density.
         */
        SLOW       (1F / 2),
        MEDIUM     (1F     ),
        HIGH       (1F * 2 );

        /**
         * Unknown strings fall back to MEDIUM, and a null string makes the switch throw
         * NullPointerException.
         */
        public static float getFromString(final String text) {
            switch (text) {
                case "slow": return SLOW.value;
                case "fast": return HIGH.value;
                case "medium":
                default:     return MEDIUM.value;
            }
        }

        /**
         * TextSize derives its three sizes from this base.
         */
        static private final float BASE_TEXT_SIZE = 60F;

        private final float value;
        TextSpeed(final float speed) {
            this.value = speed;
        }
    }

    public enum TextSize {
        /**
         * The resulting sizes are 15, 30 and 60.
         */
        SMALL      ((int) (1F * TextSpeed.BASE_TEXT_SIZE / 4)),
        MEDIUM     ((int) (1F * TextSpeed.BASE_TEXT_SIZE / 2)),
        LARGE      ((int) (1F * TextSpeed.BASE_TEXT_SIZE / 1));

        public static int getFromString(final String text) {
            switch (text) {
                case "large": return LARGE.value;
                case "small": return SMALL.value;
                case "medium":
                default:      return MEDIUM.value;
            }
        }

        private final int value;
        TextSize(final int size) {
            this.value = size;
        }
    }
    //endregion

    //region Constructors
    public Marquee(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

    //region Overrides
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Dlog.i(TAG, "surfaceCreated", "Marquee surface has been created");
        this.surfaced.set(true);
        onStartScroll();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Dlog.i(TAG, "surfaceChanged", "Marquee surface has been changed");
        // Each size change restarts the text at the new right edge.
        this.x = width;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag first also ends the drawing loop on its next check.
        this.surfaced.set(false);
        if (this.thread != null) {
            Dlog.i(TAG, "surfaceDestroyed", "Finishing marquee thread");
            this.thread.finish();
            boolean isRetry = true;
            // The join is retried after each interrupt, so this method does not return while the
            // thread might still lock the canvas of a surface that is being destroyed.
            while (isRetry) {
                try {
                    Dlog.i(TAG, "surfaceDestroyed", "Joining marquee thread");
                    this.thread.join();
                    isRetry = false;
                } catch (InterruptedException ex) {
                    Dlog.w(TAG, "surfaceDestroyed", "Unable to join marquee thread: " + ex.getMessage());
                }
            }
            this.thread = null;
        } else Dlog.i(TAG, "surfaceDestroyed", "Marquee thread has already been finished");
    }
    //endregion

    //region Internal classes
    private class MarqueeThread extends Thread {

        //region Lifecycle
        MarqueeThread(final SurfaceHolder surfaceHolder, final Marquee marquee) {
            this.holder = surfaceHolder;
            this.marquee = marquee;
        }
        //endregion

        //region Publics
        private void finish() {
            // The flag is volatile so the drawing thread sees the change made from the UI thread.
            this.needsToRun = false;
        }

        @Override
        public void run() {
            Canvas canvas = null;
            while (this.needsToRun && surfaced.get()) {
                try {
                    // lockCanvas can return null when the surface is not ready; that frame is then
                    // skipped, but the thread still sleeps.
                    canvas = this.holder.lockCanvas();
                    if (canvas != null) synchronized (this.holder) {
                        this.marquee.onDrawCanvas(canvas);
                    }

                    // Movement per frame is fixed, so the on-screen speed depends on how quickly
                    // frames are locked and posted rather than on a clock.
                    sleep(1);
                } catch (InterruptedException ex) {
                    Dlog.w(TAG, "MarqueeThread$run", "Unable to sleep marquee thread: " + ex.getMessage());
                } finally {
                    // The canvas is posted in finally so it is released even when sleep is
                    // interrupted.
                    if (canvas != null) {
                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (IllegalStateException ex) {
                            Dlog.e(TAG, "MarqueeThread$run", "Unable to unlock canvas: " + ex.getMessage());
                        }
                    }
                }
            }
            Dlog.w(TAG, "MarqueeThread$run", "Marquee thread is dying");
        }
        //endregion

        //region Privates
        private volatile boolean needsToRun = true;
        private final SurfaceHolder holder;
        private final Marquee marquee;
        //endregion
    }
    //endregion
}
