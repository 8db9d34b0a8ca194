/*
 * Forwards a long press on a catalog row to the adapter's onItemLongPress callback, passing that
 * row.
 */
package app.ui;

import android.view.View;

import app.backup.ChannelRow;

public final class ItemLongClickListener implements View.OnLongClickListener {

    public final CatalogAdapter host;
    public final ChannelRow item;

    public ItemLongClickListener(CatalogAdapter adapter, ChannelRow aGame) {
        host = adapter;
        item = aGame;
    }

    @Override
    public final boolean onLongClick(View view) {
        ChannelRow aGame = item;
        // The callback's Boolean result becomes the consumed flag for the long press; a null
        // result would throw when unboxed.
        return (Boolean) host.onItemLongPress.invoke(aGame);
    }
}
