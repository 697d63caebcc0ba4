/*
 * Binds the scan items of one ActionBase into detail rows of a RecyclerView. The constructor takes
 * the item list and the action type from the action. onCreateViewHolder inflates a row and adjusts
 * its layout once per holder by that type: a larger icon for 518 and 257, or a folder background
 * for 519. onBindViewHolder fetches the item by position, stores its fullPath on the holder and
 * hands off to bindDetail, which sets the icon, name, name alpha and summary. setNameAlpha changes
 * the shared alpha and rebinds only the row at the position AppDataFiles.getAppItemPosition
 * returns.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.meizu.common.widget.AnimCheckBox;

import java.util.List;

import app.action.ScanItem;
import app.image.IconLoader;
import app.util.AppDataFiles;
import app.util.Logger;

public class ActionDetailAdapter extends BaseDetailAdapter {
    /**
     * This is the list object the action returned, not a copy made here. Rows index straight into
     * it, and getItemCount reports its current size.
     */
    protected final List<ScanItem> items;
    protected Context context;
    protected ActionBase action;
    protected LayoutInflater inflater;
    /**
     * Read once in the constructor. It decides which layout adjustment onCreateViewHolder applies
     * to every holder of this adapter.
     */
    private int actionType;
    // Alpha applied to the names of app items.
    private float alpha;

    public ActionDetailAdapter(Context context, ActionBase action) {
        this.context = context;
        this.action = action;
        items = action.getItems();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionType = this.action.getActionType();
        // Starts fully opaque, so faded names appear only after setNameAlpha is called with a
        // lower value.
        alpha = 1.0f;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
        ScanItem item = getDetailItem(position);
        // Out-of-range positions throw inside getDetailItem, so null here means the list holds a
        // null entry. The row then keeps whatever it showed before.
        if (item == null) {
            Logger.warn("ActionDetailAdapter", "The item is null. position = " + position);
            return;
        }
        // The item's fullPath is the only per-item state kept on the holder besides its views.
        detailViewHolder.key = item.fullPath;
        bindDetail(detailViewHolder, item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Inflated with a null parent, so the layout's root params are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.action_item_detail, null);
        DetailViewHolder holder = new DetailViewHolder(view);
        holder.icon = (ImageView) view.findViewById(R.id.action_item_detail_icon);
        holder.name = (TextView) view.findViewById(R.id.action_item_detail_name);
        holder.description = (TextView) view.findViewById(R.id.action_item_detail_description);
        holder.checkbox = (AnimCheckBox) view.findViewById(android.R.id.checkbox);
        holder.layout = (RelativeLayout) view.findViewById(R.id.action_item_detail_layout);
        // actionType is fixed per adapter, so the layout is adjusted at creation rather than on
        // every bind. Types other than 518, 257 and 519 keep the inflated layout.
        if (actionType == 518 ||
                actionType == 257) {
            applyBigIconLayout(holder);
        } else if (actionType == 519) {
            applyFolderLayout(holder);
        }
        return holder;
    }

    private void bindDetail(DetailViewHolder holder, ScanItem item) {
        // A drawable already held by the item wins. Otherwise IconLoader fills the icon view from
        // the item.
        Drawable d = item.getIcon();
        if (d != null) {
            holder.icon.setImageDrawable(d);
        } else {
            IconLoader.loadIcon(context, holder.icon, item);
        }
        holder.name.setText(item.name);
        // Only items with itemType 65798 take the adjustable alpha. Every other row is reset to
        // 1.0 because a recycled holder may still carry a faded name.
        if (item.itemType == 65798) {
            holder.name.setAlpha(alpha);
        } else {
            holder.name.setAlpha(1.0f);
        }

        String desc = item.getSummary();
        // A hidden description or a null summary collapses the view with GONE so it takes no
        // space. VISIBLE is set again explicitly because holders are recycled.
        if (action.isDescriptionHidden() || desc == null) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(desc);
        }
    }

    public void setNameAlpha(float alpha) {
        // Uses exact float comparison to skip the refresh when nothing changed. Otherwise only the
        // row at AppDataFiles.getAppItemPosition() is rebound, so a name at another position picks
        // up the new alpha only when it is bound again.
        if (this.alpha == alpha) {
            return;
        }
        this.alpha = alpha;
        notifyItemChanged(AppDataFiles.getAppItemPosition());
    }

    private void applyBigIconLayout(DetailViewHolder holder) {
        // Mutates the icon's existing params in place, then sets them back so the view requests a
        // new layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
        params.width = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_big_icon_width);
        params.height = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_big_icon_height);
        params.topMargin = params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_big_icon_margin);
        holder.icon.setLayoutParams(params);
        holder.layout.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_big_icon_name_padding),
                0, context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_big_icon_name_padding));

        // params is reused for the checkbox, setting both side margins to the app checkbox margin.
        params = (RelativeLayout.LayoutParams) holder.checkbox.getLayoutParams();
        params.leftMargin = params.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_checkbox_app_margin);
        holder.checkbox.setLayoutParams(params);
    }

    private void applyFolderLayout(DetailViewHolder holder) {
        // Only the width, height, top padding and background change. The margins keep their
        // inflated values.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
        params.width = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_icon_width);
        params.height = context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_icon_folder_height);
        holder.icon.setLayoutParams(params);
        holder.icon.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.action_item_detail_icon_folder_padding_top), 0, 0);
        holder.icon.setBackground(context.getDrawable(R.drawable.migration_folder_background));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ScanItem getDetailItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return items.get(position);
    }

    /**
     * Holds the row views found once in onCreateViewHolder, plus the path of the bound item.
     */
    protected class DetailViewHolder extends BaseViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView description;
        public AnimCheckBox checkbox;
        public RelativeLayout layout;
        public String key;

        public DetailViewHolder(View view) {
            super(view);
        }

        /**
         * Returns the icon rather than the row root, so callers of BaseViewHolder.getItemView work
         * on the icon.
         */
        @Override
        public View getItemView() {
            return icon;
        }
    }

}
