/*
 * One focus listener serving two screens, chosen by kind. Kind 0 treats owner as a CatalogAdapter
 * and item as a ChannelRow, and reports the row through the adapter's onItemFocused callback. Any
 * other kind treats them as a SeriesActivity and a SourceChannel, and stores the channel's unique
 * key as the activity's episodeIdentity. Both react only when focus is gained, never when it is
 * lost.
 */
package app.ui;

import android.view.View;

import app.backup.ChannelRow;
import app.home.SourceChannel;
import dev.valvitix.prototype.SeriesActivity;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;
    public final Object item;

    /**
     * owner and item must match kind, because onFocusChange casts them without checks and a
     * mismatch throws ClassCastException.
     */
    public FocusChangeHandler(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFocusChange(View view, boolean b) {
        switch (this.kind) {
            case 0:
                CatalogAdapter owner = (CatalogAdapter) this.owner;
                ChannelRow item = (ChannelRow) this.item;
                if (b) {
                    owner.onItemFocused.invoke(item);
                }
                break;
            default:
                SeriesActivity owner2 = (SeriesActivity) this.owner;
                SourceChannel channel = (SourceChannel) this.item;
                if (b) {
                    owner2.episodeIdentity = channel.uniqueKey();
                }
                break;
        }
    }
}
