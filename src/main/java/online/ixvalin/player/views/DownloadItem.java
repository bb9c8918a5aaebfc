/*
 * Builds a horizontal row that shows one download as three weighted text cells: its name, the
 * downloaded and total size in megabytes, and the percentage complete. The constructor reads
 * padding, text size and color from resources first, because each cell-building helper uses those
 * fields. It then adds the cells in order, so they appear left to right.
 */
package online.ixvalin.player.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import online.ixvalin.player.R;
import online.ixvalin.player.entities.Download;
import online.ixvalin.player.utils.Constants;

public class DownloadItem extends LinearLayout {

    //region Constructors
    public DownloadItem(final Context context, final Download download) {
        super(context);
        this.context = context;
        this.resources = context.getResources();

        // getDimension returns pixels, so the text size is later applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        this.padding = (int) resources.getDimension(R.dimen.device_info_padding_row);
        this.textSize = resources.getDimension(R.dimen.device_info_text_size);
        this.textColor = resources.getColor(R.color.device_info_text);

        setPadding();
        setBackground();
        setName(download.getName());
        // Bytes to megabytes
        setVolume(
                download.getDownloaded() / Constants.MB,
                Math.abs(download.getTotal()) / Constants.MB
        );
        // A negative total marks an unknown size, so progress shows 0 while the volume cell still
        // uses the absolute total. Otherwise the downloaded-to-total ratio, for example 30 of 120
        // giving 0.25, is multiplied by FULL_PERCENTAGE_DOWNLOAD_MEDIA and truncated to an int. A
        // zero total gives NaN, which casts to 0, when nothing has been downloaded, and Infinity,
        // which casts to Integer.MAX_VALUE, when something has.
        setProgress(
                download.getTotal() < 0
                        ? 0
                        : (int) (download.getDownloaded() / (float) Math.abs(download.getTotal()) * Constants.FULL_PERCENTAGE_DOWNLOAD_MEDIA)
        );
    }
    //endregion

    //region Privates
    private final Context context;
    private final Resources resources;
    private final int padding;
    private final float textSize;
    private final int textColor;

    private void setPadding() {
        this.setPadding(padding, padding, padding, padding);
    }

    private void setBackground() {
        this.setBackground(context.getDrawable(R.drawable.white_underline));
    }

    private void setName(final String name) {
        final TextView nameTextView = new TextView(context);
        nameTextView.setText(name);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        nameTextView.setTextColor(textColor);
        // A width of 0 with a weight makes LinearLayout split the row's width among the three
        // cells in proportion to their weights.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, Constants.DEVICE_INFO_DOWNLOAD_ITEM_NAME_WEIGHT);
        nameTextView.setLayoutParams(layoutParams);
        this.addView(nameTextView);
    }

    private void setVolume(final float available, final float total) {
        final TextView volumeTextView = new TextView(context);
        // The format string receives the downloaded and total megabytes as floats, in that order.
        volumeTextView.setText(resources.getString(R.string.device_info_progress, available, total));
        volumeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        volumeTextView.setTextColor(textColor);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, Constants.DEVICE_INFO_DOWNLOAD_ITEM_VOLUME_WEIGHT);
        volumeTextView.setLayoutParams(layoutParams);
        this.addView(volumeTextView);
    }

    private void setProgress(int progressPercentage) {
        final TextView progressTextView = new TextView(context);
        progressTextView.setText(resources.getString(R.string.device_info_percentage, progressPercentage));
        progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        progressTextView.setTextColor(textColor);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, Constants.DEVICE_INFO_DOWNLOAD_ITEM_PROGRESS_WEIGHT);
        progressTextView.setLayoutParams(layoutParams);
        this.addView(progressTextView);
    }
    //endregion

}
