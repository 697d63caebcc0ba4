/*
 * Shows a list of ActionItem rows in a RecyclerView, each with an icon, name, description,
 * checkbox and status area. updateActions sets or replaces the list. The first list is announced
 * as an inserted range, and later ones are diffed against the current list by action type and
 * displayed fields. onBindViewHolder stores the item in the holder, then updateViews picks layouts
 * by load status and then by transfer status, and bindDescription writes the description text
 * last.
 */
package icloud.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.action2.ActionItem;
import app.dialog.BaseViewHolder;
import app.util.FileUtils;
import app.util.Logger;

import com.fm.datamigration.sony.R;
import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;

import java.util.List;

/**
 * The adapter for action item.
 *
 */
public class ActionItemAdapter extends RecyclerView.Adapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Stays null until the first updateActions call. getItem and getItemCount treat null as an
     * empty list, so nothing is bound before then.
     */
    protected List<ActionItem> actions;

    public ActionItemAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * ActionItemViewHolder.
     *
     */
    private class ActionItemViewHolder extends BaseViewHolder {
        // The action of this item view.
        private ActionItem action;
        /**
         * These view references are found once in onCreateViewHolder and reused on every rebind,
         * while action is reassigned on each bind.
         */
        public ViewGroup itemLayout;
        public ImageView icon;
        public TextView name;
        public TextView description;
        public CheckBox checkbox;

        public CircleProgressBar statusProgressBar;
        public LoadingView statusLoadingView;
        public ImageView statusView;
        public LinearLayout selectAreaLayout;
        public LinearLayout actionSelectLayout;
        public LinearLayout transferStatusLayout;

        public ActionItemViewHolder(View view) {
            super(view);
        }

        /** {@inheritDoc} */
        @Override
        public View getItemView() {
            // Returns the icon, not the whole row view, as this holder's item view.
            return icon;
        }
    }

    public void updateActions(List<ActionItem> actions) {
        // For the first list no diff is computed, and the whole range from 0 to size-1 is reported
        // as inserted.
        if (this.actions == null) {
            this.actions = actions;
            notifyItemRangeInserted(0, actions.size());
        } else {
            // The callback reads the old list through this.actions, so the field is reassigned
            // only after calculateDiff. Assigning it first would compare the new list with itself
            // and find no changes.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return ActionItemAdapter.this.actions.size();
                }

                @Override
                public int getNewListSize() {
                    return actions.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    Logger.debug("ICloudActionItemAdapter", " areItemsTheSame");
                    // Items are matched across the two lists by action type alone.
                    return ActionItemAdapter.this.actions.get(oldItemPosition).getActionType() == actions.get(newItemPosition).getActionType();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    ActionItem newAction = actions.get(newItemPosition);
                    ActionItem oldAction = ActionItemAdapter.this.actions.get(oldItemPosition);
                    Logger.debug("ICloudActionItemAdapter", " areContentsTheSame newAction " + newAction + " oldAction " + oldAction);
                    // Contents count as equal only when all seven fields match. For example, a
                    // changed currentLength during a transfer makes the row rebind, which updates
                    // its progress.
                    return !(newAction.getActionType() != oldAction.getActionType()
                            || newAction.isSelected() != oldAction.isSelected()
                            || newAction.getTotalItemCount() != oldAction.getTotalItemCount()
                            || newAction.getTotalLength() != oldAction.getTotalLength()
                            || newAction.getLoadStatus() != oldAction.getLoadStatus()
                            || newAction.getStatus() != oldAction.getStatus()
                            || newAction.getCurrentLength() != oldAction.getCurrentLength());
                }
            });
            // The new list must be in place before dispatching, because the rebinds triggered by
            // dispatchUpdatesTo read items through getItem.
            this.actions = actions;
            result.dispatchUpdatesTo(this);
        }

    }

    /**
     * Returns early when no action is bound. Visibility is set in two passes: load status first,
     * then transfer status. A status of 1, 2 or -1 therefore overrides whatever the loading pass
     * chose.
     */
    public void updateViews(ActionItemViewHolder holder) {
        if (holder.action == null) {
            Logger.debug("ICloudActionItemAdapter","The action is null when update view.");
            return;
        }
        Logger.debug("ICloudActionItemAdapter"," holder.mAction " + holder.action);
        holder.icon.setImageResource(holder.action.getIconResId());
        holder.name.setText(holder.action.getName());
        holder.checkbox.setChecked(holder.action.isSelected());
        holder.checkbox.setEnabled(holder.action.isEnabled());
        // bindDescription replaces this text, because onBindViewHolder calls it right after this
        // method.
        holder.description.setText("count " + holder.action.getTotalItemCount());

        // For loading.
        if (holder.action.getLoadStatus() == 0) {
            holder.actionSelectLayout.setVisibility(View.GONE);
            holder.transferStatusLayout.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
            holder.statusLoadingView.setVisibility(View.VISIBLE);
            holder.statusProgressBar.setVisibility(View.GONE);
        } else if (holder.action.getLoadStatus() == -1) {
            // For load failed.
            holder.actionSelectLayout.setVisibility(View.GONE);
            holder.transferStatusLayout.setVisibility(View.VISIBLE);
            holder.statusLoadingView.setVisibility(View.GONE);
            holder.statusProgressBar.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.action_status_failed);
        } else {
            // Any load status other than 0 or -1 shows the checkbox area and hides the status
            // area.
            holder.actionSelectLayout.setVisibility(View.VISIBLE);
            holder.transferStatusLayout.setVisibility(View.GONE);

        }

        // For transfer status.
        if (holder.action.getStatus() != 0) {
            // Status 1 shows the progress ring. Statuses 2 and -1 share one branch that picks the
            // success or failed icon. Any other value leaves the layout from the load-status pass.
            switch (holder.action.getStatus()) {
                case 1:
                    holder.actionSelectLayout.setVisibility(View.GONE);
                    holder.transferStatusLayout.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.GONE);
                    holder.statusLoadingView.setVisibility(View.GONE);
                    holder.statusProgressBar.setVisibility(View.VISIBLE);
                    // Lengths above Integer.MAX_VALUE are divided down to fit an int; for example
                    // 3,000,000,000 is halved to 1,500,000,000.
                    long scale = holder.action.getTotalLength() / Integer.MAX_VALUE + 1;
                    // Max and progress are divided by the same scale, which keeps their ratio. For
                    // example, a total of 1,000 and a current length of 250 give scale 1, max
                    // 1,000 and progress 250.
                    holder.statusProgressBar.
                            setMax(Long.valueOf(holder.action.getTotalLength() / scale).intValue());
                    holder.statusProgressBar.
                            setProgress(Long.valueOf(holder.action.getCurrentLength() / scale).intValue());
                    break;
                // There is no break, so status 2 falls through to the -1 branch.
                case 2:

                case -1:
                    holder.actionSelectLayout.setVisibility(View.GONE);
                    holder.transferStatusLayout.setVisibility(View.VISIBLE);
                    holder.statusLoadingView.setVisibility(View.GONE);
                    holder.statusProgressBar.setVisibility(View.GONE);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setImageResource(holder.action.getStatus() ==
                            2
                            ? R.drawable.action_status_success
                            : R.drawable.action_status_failed);
                    break;
                default:
                    break;
            }
        }
    }

    public void bindDescription(ActionItemViewHolder holder) {
        StringBuilder sbld = new StringBuilder();
        // Category 1 shows the item count through a formatted string resource. Category 0 shows
        // the formatted total size after two spaces. Any other category leaves the description
        // empty.
        switch (holder.action.getCategory()) {

            case 1:
                String count = String.valueOf(holder.action.getTotalItemCount());
                sbld.append(context.getString(R.string.action_item_scale, count));
                break;
            case 0:
                sbld.append("  " + FileUtils.formatSize(holder.action.getTotalLength()));
                break;
            default:
                break;
        }
        holder.description.setText(sbld.toString());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Logger.debug("ICloudActionItemAdapter"," onBindViewHolder " + position);
        ActionItemViewHolder actionItemViewHolder = ((ActionItemViewHolder) holder);
        // The holder keeps the bound item so that updateViews and bindDescription can read it. The
        // order of these calls matters, because bindDescription overwrites the text updateViews
        // set.
        actionItemViewHolder.action = (ActionItem) getItem(position);

        this.updateViews(actionItemViewHolder);
        this.bindDescription(actionItemViewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.action_item, null);
        ActionItemViewHolder viewHolder = new ActionItemViewHolder(view);
        viewHolder.itemLayout = (ViewGroup) view.findViewById(R.id.action_item_layout);
        viewHolder.icon = (ImageView) view.findViewById(R.id.action_item_icon);
        viewHolder.name = (TextView) view.findViewById(R.id.action_item_name);
        viewHolder.description = (TextView) view.findViewById(R.id.action_item_description);
        viewHolder.actionSelectLayout =
                (LinearLayout) view.findViewById(R.id.action_item_action_select_layout);
        viewHolder.selectAreaLayout =
                (LinearLayout) view.findViewById(R.id.action_item_action_select_area_layout);
        viewHolder.checkbox = (CheckBox) view.findViewById(R.id.action_item_checkbox);
        viewHolder.transferStatusLayout =
                (LinearLayout) view.findViewById(R.id.action_item_transfer_status_layout);
        viewHolder.statusView = (ImageView) view.findViewById(R.id.action_item_status_view);
        viewHolder.statusProgressBar =
                (CircleProgressBar) view.findViewById(R.id.action_item_status_progress_bar);
        viewHolder.statusLoadingView =
                (LoadingView) view.findViewById(R.id.action_item_status_loading_view);
        // The expand flag is not shown.
        viewHolder.itemView.findViewById(R.id.action_item_expand_flag).setVisibility(View.GONE);
        return viewHolder;
    }

    public Object getItem(int position) {
        // Returns null when no list is set. Otherwise the position must lie within the current
        // list.
        return this.actions == null ? null : this.actions.get(position);
    }

    @Override
    public int getItemCount() {
        return this.actions == null ? 0 : this.actions.size();
    }
}
