/*
 * Lists actions for a retransmission screen, one row per action that is not marked for removal,
 * with duplicates skipped. setItems builds the list in the constructor, and addItems appends to it
 * later without notifying the adapter. Binding fills the icon, label and checkbox from the action
 * and hides the description. updateStatus sets the select and status areas from the MigrationData
 * state. refreshTransferItems asks for a rebind of only the rows whose action status is 2.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RetransActionItemAdapter extends RecyclerView.Adapter {
    /**
     * Stays null when the constructor gets a null list; refreshTransferItems checks for this case.
     */
    protected List<Object> items;
    private Context context;
    protected MigrationData dataManager;
    private LayoutInflater inflater;

    public RetransActionItemAdapter(Context context, List<ActionBase> actionList) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dataManager = MigrationData.getInstance(this.context);
        setItems(actionList);
    }

    @SuppressLint("NewApi")
    private void setItems(List<ActionBase> actionList) {
        if (actionList == null) {
            return;
        }

        items = new ArrayList<>();

        if (actionList.size() > 0) {
            actionList.stream().forEach(new Consumer<ActionBase>() {
                @Override
                public void accept(ActionBase action) {
                    if (action == null) {
                        return;
                    }
                    // The contains check uses equals, so the same action passed twice, or passed
                    // again later to addItems, gets only one row.
                    if (!action.isNeedRemove() && !items.contains(action)) {
                        items.add(action);
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public void addItems(List<ActionBase> actionList) {
        if (actionList == null) {
            return;
        }

        // No notify call is made, so the caller must notify for new rows to appear.
        if (actionList.size() > 0) {
            actionList.stream().forEach(new Consumer<ActionBase>() {
                @Override
                public void accept(ActionBase action) {
                    if (action == null) {
                        return;
                    }
                    if (!action.isNeedRemove() && !items.contains(action)) {
                        items.add(action);
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionBase action = (ActionBase) getItem(position);
        // An action marked for removal after it was added is not rebound, so its holder keeps
        // whatever it showed before.
        if (action.isNeedRemove()) {
            return;
        }

        ActionItemHolder actionHolder = (ActionItemHolder) holder;
        actionHolder.action = action;
        updateItemView(actionHolder, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // list.
        View view = inflater.inflate(R.layout.action_item, null);
        ActionItemHolder holder = new ActionItemHolder(view);
        holder.rootLayout = (ViewGroup) view.findViewById(R.id.action_item_layout);
        holder.rootLayout.setClickable(true);
        holder.iconView = (ImageView) view.findViewById(R.id.action_item_icon);
        holder.titleView = (TextView) view.findViewById(R.id.action_item_name);
        holder.descriptionView = (TextView) view.findViewById(R.id.action_item_description);
        holder.actionSelectLayout = (LinearLayout) view
                .findViewById(R.id.action_item_action_select_layout);
        holder.selectAreaLayout = (LinearLayout) view
                .findViewById(R.id.action_item_action_select_area_layout);
        holder.checkBox = (CheckBox) view.findViewById(R.id.action_item_checkbox);
        holder.expandFlagView = view.findViewById(R.id.action_item_expand_flag);
        holder.transferStatusLayout = (LinearLayout) view
                .findViewById(R.id.action_item_transfer_status_layout);
        holder.statusView = (ImageView) view.findViewById(R.id.action_item_status_view);
        holder.progressBar = (CircleProgressBar) view.findViewById(R.id.action_item_status_progress_bar);
        holder.loadingView = (LoadingView) view.findViewById(R.id.action_item_status_loading_view);
        return holder;
    }

    private Object getItem(int position) {
        return items.get(position);
    }

    /**
     * With onlyExpandable set, only expandable actions are refreshed; this adapter always passes
     * false.
     */
    private void updateItemView(ActionItemHolder holder, boolean onlyExpandable) {
        if (holder.action == null) {
            Logger.log("ActionBaseItemAdapter", "The action is null when update view.");
            return;
        }

        if (onlyExpandable && !holder.action.isExpandable()) {
            Logger.log("ActionBaseItemAdapter", "Only need update expandable item.");
            return;
        }

        holder.iconView.setImageResource(holder.action.getIconResId());
        holder.titleView.setText(holder.action.getLabel());
        holder.checkBox.setChecked(holder.action.isSelected());
        holder.checkBox.setEnabled(holder.action.isSelectable());

        // Padding and description visibility are reset on every bind, so a recycled holder carries
        // none of its earlier values.
        holder.titleView.setPadding(0, 0, 0, 0);

        holder.descriptionView.setVisibility(View.GONE);

        updateStatus(holder);
    }

    private void updateStatus(RecyclerView.ViewHolder holder) {
        ActionItemHolder actionHolder = (ActionItemHolder) holder;
        // Only when the manager's state is 1 are the select and transfer-status areas hidden. In
        // any other state the select area shows again, as inflated, so a recycled row does not
        // keep its last visibility.
        if (dataManager.getState() == 1) {
            hideTransferViews(actionHolder);
        } else {
            actionHolder.actionSelectLayout.setVisibility(View.VISIBLE);
        }
    }

    public void refreshTransferItems() {
        if (items == null || items.size() <= 0) {
            return;
        }

        // notifyItemChanged(i) makes the list rebind row i, which runs updateStatus again; entries
        // that are not ActionBase are skipped.
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof ActionBase) {
                ActionBase action = (ActionBase) obj;
                if (action.getStatus() == 2) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    private void hideTransferViews(ActionItemHolder holder) {
        holder.actionSelectLayout.setVisibility(View.GONE);
        holder.transferStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Row views for one action. action is set on each bind and read by updateItemView, and
     * getItemView returns the icon view.
     */
    private class ActionItemHolder extends BaseViewHolder {
        public ViewGroup rootLayout;
        public ImageView iconView;
        private ActionBase action;

        public TextView titleView;
        public TextView descriptionView;
        public CheckBox checkBox;
        public View expandFlagView;
        public LinearLayout selectAreaLayout;
        public LinearLayout actionSelectLayout;
        public LinearLayout transferStatusLayout;
        public ImageView statusView;
        public CircleProgressBar progressBar;
        public LoadingView loadingView;

        public ActionItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getItemView() {
            return this.iconView;
        }
    }
}
