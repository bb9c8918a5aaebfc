package online.ixvalin.player.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the content and fallback images, declared in activity_main.
 */
public class CustomImageView extends AppCompatImageView {
    public CustomImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
