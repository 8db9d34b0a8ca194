/*
 * Keeps references to the views of one episode row so that binding code can update them without
 * looking each one up again.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class EpisodeViewHolder extends RecyclerView.ViewHolder {
    /**
     * This is one of only two mutable fields, and it can hold a coroutine Job linked to this row.
     * No code here sets or cancels it.
     */
    public kotlinx.coroutines.Job item;
    public final TextView subtitleView;
    public final TextView titleView;
    public final ImageView iconView;
    public final TextView durationView;
    public final TextView dateView;
    public final ProgressBar progressBar;
    public final WideFrameLayout menuHolder;
    public final GuideTimelineView timelineView;
    public final ImageView thumbnailView;
    /**
     * Starts empty and can be reassigned later, unlike the final view fields.
     */
    public String currentKey = "";

    /**
     * The views arrive already built. The root LinearLayout goes to the superclass and becomes the
     * holder's item view.
     */
    public EpisodeViewHolder(LinearLayout layout, TextView seriesLabel2, TextView seriesTitle, ImageView imageView, TextView durationText, TextView dateText, ProgressBar progressBar, WideFrameLayout frameLayout, GuideTimelineView guideTimelineView, ImageView imageView3) {
        super(layout);
        this.subtitleView = seriesLabel2;
        this.titleView = seriesTitle;
        this.iconView = imageView;
        this.durationView = durationText;
        this.dateView = dateText;
        this.progressBar = progressBar;
        this.menuHolder = frameLayout;
        this.timelineView = guideTimelineView;
        this.thumbnailView = imageView3;
    }
}
