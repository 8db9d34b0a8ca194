/*
 * RecyclerView holder whose item view is a single Button, kept typed so binding code needs no cast
 * of itemView.
 */
package app.ui;

import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

public final class ButtonViewHolder extends RecyclerView.ViewHolder {
    public final Button button;

    public ButtonViewHolder(Button button) {
        super(button);
        this.button = button;
    }
}
