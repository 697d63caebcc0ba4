/*
 * RecyclerView holder base whose subclasses must give a view through getItemView.
 */
package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract View getItemView();
}
