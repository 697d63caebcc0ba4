/*
 * Shows one row per ActionBase in a RecyclerView, leaving out actions that report isNeedRemove.
 * While MigrationData is in state 1 the rows handle selection, and in any other state they show
 * transfer status. onBindViewHolder stores the action on the holder and calls updateItemView,
 * which sets the icon, label and checkbox, builds the summary in updateDescription, and lets
 * updateStatusLayout choose between the select layout and the status layout from the state and the
 * adapter mode. A tap on a row's select area goes through onItemClick, which may open a confirm
 * dialog or show a toast before toggleSelection flips the checkbox and reports to the
 * ActionListener. For a SoftBoxAction with soft box disabled, the holder is parked in
 * pendingHolder and the host activity asks for a password, and togglePendingItem later completes
 * that toggle.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.ui.ActionBaseActivity;
import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import app.backup.AppAction;
import app.migration.MigrationConfig;
import softbox.SoftBoxAction;
import app.util.FileUtils;
import app.util.Logger;
import app.util.SystemUtils;

public class ActionItemAdapter extends RecyclerView.Adapter {
    /**
     * Filled by setActions and addAction. Both add only actions whose isNeedRemove is false.
     */
    protected List<Object> items;
    private Context context;
    protected ActionListener listener;
    protected MigrationData migrationData;

    protected ActionBase currentAction;

    private LayoutInflater inflater;
    protected Animation loadingAnim;
    /**
     * True when the MigrationConfig mode is 1. A permission-denied action then shows the failure
     * icon and the no-write-permission text in place of its normal status and summary.
     */
    private boolean noWritePermission;
    /**
     * Mode 3 keeps rows in the status view even in state 1 and hides descriptions unless
     * noWritePermission is set. The three-argument constructor leaves it at 0.
     */
    private int mode = 0;
    /**
     * Holds the SoftBoxAction row waiting for password confirmation. toggleSelection sets it and
     * togglePendingItem reads it.
     */
    private RecyclerView.ViewHolder pendingHolder = null;

    public ActionItemAdapter(Context context, int mode, List<ActionBase> items, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        migrationData = MigrationData.getInstance(context);
        loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        loadingAnim.setInterpolator(new LinearInterpolator());
        noWritePermission = MigrationConfig.getInstance(context).getMode() == 1;
        this.mode = mode;
        setActions(items);
    }

    /**
     * Does the same setup as the four-argument constructor, with mode left at 0.
     */
    public ActionItemAdapter(Context context, List<ActionBase> items, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        migrationData = MigrationData.getInstance(context);
        loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        loadingAnim.setInterpolator(new LinearInterpolator());
        noWritePermission = MigrationConfig.getInstance(context).getMode() == 1;
        setActions(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one RecyclerView view type. The group-versus-regular distinction lives in
        // the holder's viewType field instead.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionItemViewHolder itemHolder = (ActionItemViewHolder) holder;
        Object item = getItem(position);
        // A non-action item keeps the holder's previous action. For an action, cachedText is
        // cleared and viewType is set to 2 for group items and 1 otherwise.
        if (item instanceof ActionBase) {
            itemHolder.action = (ActionBase) item;
            itemHolder.cachedText = null;
            itemHolder.viewType = itemHolder.action.isGroupItem() ? 2 : 1;
        }
        bindItem(itemHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Inflated with a null parent, so the layout's root params are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.action_item, null);
        ActionItemViewHolder holder = new ActionItemViewHolder(view);
        holder.layout = (ViewGroup) view.findViewById(R.id.action_item_layout);
        holder.icon = (ImageView) view.findViewById(R.id.action_item_icon);
        holder.name = (TextView) view.findViewById(R.id.action_item_name);
        holder.description = (TextView) view.findViewById(R.id.action_item_description);
        holder.selectLayout = (LinearLayout) view.findViewById(R.id.action_item_action_select_layout);
        holder.selectArea = (LinearLayout) view.findViewById(R.id.action_item_action_select_area_layout);
        holder.checkbox = (CheckBox) view.findViewById(R.id.action_item_checkbox);
        holder.expandFlag = view.findViewById(R.id.action_item_expand_flag);

        holder.statusLayout = (LinearLayout) view.findViewById(R.id.action_item_transfer_status_layout);
        holder.statusView = (ImageView) view.findViewById(R.id.action_item_status_view);
        holder.progressBar = (CircleProgressBar) view.findViewById(R.id.action_item_status_progress_bar);
        holder.loadingView = (LoadingView) view.findViewById(R.id.action_item_status_loading_view);
        // The listener is attached once per holder. It reads the holder's action field at click
        // time, so it acts on whichever action is currently bound.
        holder.bindClick();
        return holder;
    }

    private void bindItem(ActionItemViewHolder holder){
        updateItemView(holder, false);
    }

    public int addAction(ActionBase action) {
        // An action flagged for removal is not added, and the caller gets -1.
        if (action.isNeedRemove()) {
            Logger.debug("ActionBaseItemAdapter", "Action is hidden with name " + action.getLabel());
            return -1;
        }
        // An action already in the list (by equals) is not added again. Either way the divider
        // flags are recomputed. The returned position is the first row with the same action type,
        // and no notify call is made here.
        if (!items.contains(action)) {
            items.add(action);
        }
        refreshDividers();
        return positionOf(action);
    }

    private void setActions(List<ActionBase> actions) {
        // A null list leaves items untouched.
        if (actions == null) {
            return;
        }
        items = new ArrayList<Object>();
        // Both branches keep only actions whose isNeedRemove is false, in their original order.
        // The stream path runs when SystemUtils.isApiAbove23 is true.
        if (actions.size() > 0 && SystemUtils.isApiAbove23()) {
            items.addAll(actions.stream().filter(new Predicate<ActionBase>() {
                @Override
                public boolean test(ActionBase action) {
                    return !action.isNeedRemove();
                }
            }).collect(Collectors.toList()));
        } else {
            Logger.debug("ActionBaseItemAdapter", " is Android M or lower");
            if (actions.size() > 0) {
                for (ActionBase action : actions) {
                    if (!action.isNeedRemove()) {
                        items.add(action);
                    }
                }
            }
        }
        applyDividers();
    }

    // Shows the divider on the last action before a non-action item and on the last item.
    private void applyDividers() {
        // Example: for [A, B, C], all of them actions, the loop turns each divider off, then C,
        // the last entry, gets its divider turned back on.
        int sz = items.size();
        for (int i = 0; i < sz; i++) {
            Object item = items.get(i);
            if (item instanceof ActionBase) {
                ((ActionBase) item).setDividerVisible(false);
            } else if (i > 0) {
                ((ActionBase) items.get(i - 1)).setDividerVisible(true);
            }
        }
        // An empty list sets no divider.
        if (sz > 0) {
            ((ActionBase) items.get(sz - 1)).setDividerVisible(true);
        }
    }

    /**
     * Runs the same divider pass as applyDividers, and is public so it can be rerun after the list
     * changes, as addAction does.
     */
    public void refreshDividers() {
        int sz = items.size();
        for (int i = 0; i < sz; i++) {
            Object item = items.get(i);
            if (item instanceof ActionBase) {
                ((ActionBase) item).setDividerVisible(false);
            } else if (i > 0) {
                ((ActionBase) items.get(i - 1)).setDividerVisible(true);
            }
        }
        if (sz > 0) {
            ((ActionBase) items.get(sz - 1)).setDividerVisible(true);
        }
    }

    public void clearUnchecked() {
        // Removes entries from the list in place without notifying the RecyclerView.
        removeUnchecked(items);
    }

    private void removeUnchecked(List<Object> list) {
        // i advances only when an entry is kept, since remove shifts the next entry into slot i.
        // Example: [A selected, B not, C not] removes B, C then moves to index 1 and is removed
        // too, leaving [A]. Null and non-action entries are kept.
        for (int i = 0; i < list.size(); ) {
            Object item = list.get(i);
            if (item == null || !(item instanceof ActionBase) || ((ActionBase) item).isSelected()) {
                i++;
                continue;
            }
            list.remove(i);
        }
    }

    public int indexOfType(int type) {
        // Linear scan that returns the first row whose action type matches, or -1 when none does.
        for (int i = 0; i < getItemCount(); i++) {
            Object object = getItem(i);
            if (object != null && object instanceof ActionBase && ((ActionBase) object).getActionType() == type) {
                return i;
            }
        }
        return -1;
    }

    public int positionOf(ActionBase action) {
        // Matches by type, not identity, so two actions of the same type both resolve to the first
        // one's row.
        return indexOfType(action.getActionType());
    }

    public void refreshTransferring() {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Object object = items.get(i);
                // Only rows with status 2 are rebound. showStatus reads getUiPercent for those
                // rows, so this refreshes their progress bars.
                if (object instanceof ActionBase && ((ActionBase) object).getStatus() == 2) {
                    notifyItemChanged(i);
                }
            }

        }
    }

    public void setCurrentAction(ActionBase action) {
        this.currentAction = action;
    }

    public void updateItemView(ActionItemViewHolder holder, boolean onlyExpandable) {
        // A holder bound only to non-action items may have no action, and it is left as it is.
        if (holder.action == null) {
            Logger.debug("ActionBaseItemAdapter", "The action is null when update view.");
            return;
        }

        // With onlyExpandable true, non-expandable actions are skipped so a caller can refresh just
        // the expandable rows.
        if (onlyExpandable && !holder.action.isExpandable()) {
            Logger.debug("ActionBaseItemAdapter", "Only need update expandable item.");
            return;
        }

        // The icon, label, checked state and enabled flag are all read from the action on each
        // call, so a recycled holder does not keep another row's check.
        holder.icon.setImageResource(holder.action.getIconResId());
        holder.name.setText(holder.action.getLabel());
        holder.checkbox.setChecked(holder.action.isSelected());
        holder.checkbox.setEnabled(holder.action.isSelectable());
        // The description is built first, then the select/status switch runs, which also sets
        // clickability.
        updateDescription(holder);
        updateStatusLayout(holder);
    }

    /** Rebinds a row holder of this adapter. */
    public void updateViewHolder(RecyclerView.ViewHolder holder) {
        // Does a full rebind, with onlyExpandable false.
        updateItemView((ActionItemViewHolder) holder, false);
    }

    public void togglePendingItem() {
        // The type 525 action is looked up by type rather than taken from the pending holder.
        // The checkbox flips from its current state and the listener gets the new value. Nothing
        // happens until toggleSelection has stored a holder.
        ActionBase action = migrationData.findActionByType(525);
        if( action != null && pendingHolder != null){
            ActionItemViewHolder holder = (ActionItemViewHolder)pendingHolder;
            Boolean checked = holder.checkbox.isChecked();
            holder.checkbox.setChecked(!checked);
            listener.onActionStateChanged(action, !checked);
        }
    }

    private void showSelectLayout(ActionItemViewHolder holder) {
        holder.selectLayout.setVisibility(View.VISIBLE);
        holder.statusLayout.setVisibility(View.GONE);

        // The expand flag shows only for expandable actions.
        if (!holder.action.isExpandable()) {
            holder.expandFlag.setVisibility(View.GONE);
        } else {
            holder.expandFlag.setVisibility(View.VISIBLE);
        }
    }

    private void showStatus(ActionItemViewHolder holder) {
        holder.selectLayout.setVisibility(View.GONE);
        holder.statusLayout.setVisibility(View.VISIBLE);

        int status = holder.action.getStatus();
        // The permission-denied case takes priority over every status value.
        if (noWritePermission && holder.action.isPermissionDenied()) {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
            holder.statusView.setImageResource(R.drawable.action_status_failed);
            holder.statusView.setContentDescription(null);
        } else {
            // Maps each status: 2 shows the circular progress at getUiPercent, 3 the loading view,
            // 1 the pending icon, 5 the failure icon, and any other value the success icon. Every
            // branch sets the visibility of all three views, so a recycled holder shows exactly
            // one of them.
            if (status == 2) {
                holder.statusView.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(holder.action.getUiPercent());
                holder.progressBar.setContentDescription(context.getString(R.string.migration_content_desc_action_transfering));
            } else if (status == 3) {
                holder.progressBar.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                if (status == 1) {
                    holder.statusView.setImageResource(R.drawable.action_status_pendding);
                    holder.statusView.setContentDescription(context.getString(R.string.migration_content_desc_action_waitting));
                } else if (status == 5) {
                    holder.statusView.setImageResource(R.drawable.action_status_failed);
                    holder.statusView.setContentDescription(null);
                } else {
                    holder.statusView.setImageResource(R.drawable.action_status_success);
                    holder.statusView.setContentDescription(context.getString(R.string.migration_content_desc_action_success));
                }
            }
        }
    }

    private void updateSelectAreaState(RecyclerView.ViewHolder holder, boolean canSelect) {
        ActionItemViewHolder itemHolder = (ActionItemViewHolder) holder;
        // With selection on, the row itself is not clickable. An expandable action's select area
        // becomes clickable with the mz_item_background drawable, and otherwise the select area is
        // neither clickable nor drawn. With selection off, the row takes clicks and the select
        // area does not.
        if (itemHolder.action.isSelectable() && canSelect) {
            itemHolder.layout.setClickable(false);
            if (itemHolder.action.isExpandable()) {
                itemHolder.selectArea.setClickable(true);
                itemHolder.selectArea.setBackground(SystemUtils.getDrawableCompat(context, R.drawable.mz_item_background));
            } else {
                itemHolder.selectArea.setClickable(false);
                itemHolder.selectArea.setBackground(null);
            }
        } else {
            itemHolder.layout.setClickable(true);
            itemHolder.selectArea.setClickable(false);
            itemHolder.selectArea.setBackground(null);
        }
    }

    public void updateDescription(RecyclerView.ViewHolder holder) {
        ActionItemViewHolder itemHolder = (ActionItemViewHolder) holder;
        if (itemHolder.action == null) {
            Logger.debug("ActionBaseItemAdapter", "The action is null.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Picks the text in priority order: the no-write-permission text, then count-based text
        // when getPendingCount is positive, then a calculating note until the data is ready, then
        // a permission message, and otherwise a nothing-found message.
        int itemCount = itemHolder.action.getPendingCount();
        if (noWritePermission && itemHolder.action.isPermissionDenied()) {
            sb.append(context.getString(R.string.action_item_no_write_permission));
        } else if (itemCount > 0) {
            // Display mode 2 shows the total size only. Mode 1 shows the selected count. Mode 0
            // shows the type-specific count, two spaces and the total size. Any other mode leaves
            // the text empty.
            switch (itemHolder.action.getDisplayMode()) {
                case 2: {
                    sb.append(FileUtils.formatSize(itemHolder.action.getTotalLength()));
                    break;
                }
                case 1: {
                    String scale = String.valueOf(itemHolder.action.getSelectedCount());
                    sb.append(context.getString(R.string.action_item_scale, scale));
                    break;
                }
                case 0: {
                    appendSizeInfo(sb, itemHolder.action);
                    sb.append("  " + FileUtils.formatSize(itemHolder.action.getTotalLength()));
                    break;
                }
                default:
                    break;
            }
        } else if (!itemHolder.action.isDataReady()) {
            sb.append(context.getString(R.string.action_item_calculating));
        } else if (itemHolder.action.isPermissionDenied()) {
            if (itemHolder.action instanceof AppAction) {
                sb.append(context.getString(R.string.action_item_no_app_permission));
            } else {
                sb.append(context.getString(R.string.action_item_no_permission));
            }
        } else {
            if (SystemUtils.isTestMode()) {
                // The label is lowercased for the format argument in both messages.
                sb.append(context.getString(R.string.action_item_none, itemHolder.action.getLabel().toLowerCase()));
            } else {
                sb.append(context.getString(R.string.action_item_none_or_no_permission,
                        itemHolder.action.getLabel().toLowerCase()));
            }
        }
        // In mode 3 without noWritePermission the text is built but not shown, and the name's
        // padding is set to zero.
        if (mode == 3 && !noWritePermission) {
            itemHolder.description.setVisibility(View.GONE);
            itemHolder.name.setPadding(0,0,0,0);
        } else {
            itemHolder.description.setText(sb.toString());
        }
    }

    public void updateStatusLayout(RecyclerView.ViewHolder holder) {
        ActionItemViewHolder itemHolder = (ActionItemViewHolder) holder;
        // In list state 1 rows show the select layout unless mode is 3. Any other state shows
        // status and turns off selection.
        if (migrationData.getState() == 1) {
            if (mode == 3) {
                showStatus(itemHolder);
                updateSelectAreaState(itemHolder, false);
            } else {
                showSelectLayout(itemHolder);
                updateSelectAreaState(itemHolder, true);
            }
        } else {
            showStatus(itemHolder);
            updateSelectAreaState(itemHolder, false);
        }
    }

    private void appendSizeInfo(StringBuilder sb, ActionBase action) {
        int type = action.getActionType();
        String scale;
        // In state 1 the scale reads selected over pending, for example "3/10". In other states it
        // is the selected count alone, for example "3".
        if (migrationData.getState() == 1) {
            scale = action.getSelectedCount() + "/" + action.getPendingCount();
        } else {
            scale = String.valueOf(action.getSelectedCount());
        }

        // Types 518 and 519 use their own format strings, and every other type uses the generic
        // scale string.
        switch (type) {
            case 518:
                sb.append(context.getString(R.string.action_item_image_scale, scale));
                break;
            case 519:
                sb.append(context.getString(R.string.action_item_vidio_scale, scale));
                break;
            default:
                sb.append(context.getString(R.string.action_item_scale, scale));
                break;
        }
    }

    public void onItemClick(ActionBase action, RecyclerView.ViewHolder holder) {
        // A SoftBoxAction asks for confirmation first when the receiver has soft box open but it
        // is not enabled here. Otherwise it toggles directly, and toggleSelection may still route
        // it through the password step.
        if (action instanceof SoftBoxAction) {
            if (migrationData.isReceiverOpenSoftBoxFlag() && !migrationData.isSoftBoxEnabled()) {
                showConfirmDialog(action.getConfirmMessage(), action, holder);
            } else {
                toggleSelection(action, holder);
            }
        } else if (action.needsConfirm()) {
            action.setNeedsConfirm(false);
            showConfirmDialog(action.getConfirmMessage(), action, holder);
        } else {
            int type = action.getActionType();
            // Types 518, 519 and 520 refuse to toggle and show a toast until their data is ready.
            // The cases need no break because the only exit inside them returns.
            switch (type) {
                case 518:
                case 519:
                case 520:
                    if (!action.isDataReady()) {
                        Logger.debug("ActionBaseItemAdapter", " data is not ready, click on this");
                        Toast.makeText(context, R.string.migration_click_not_ready_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
            }
            toggleSelection(action, holder);
        }
    }

    private void showConfirmDialog(String message, ActionBase action, RecyclerView.ViewHolder holder) {
        ThemedDialog dialog = new ThemedDialog(context);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only OK toggles, and Cancel just dismisses. The action is the one captured at
                // click time, while the checkbox flipped is the one on the passed holder.
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        toggleSelection(action, holder);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                }
            }
        };
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), clickListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), clickListener);
        dialog.show();
    }

    private void toggleSelection(ActionBase action, RecyclerView.ViewHolder holder) {
        ActionItemViewHolder itemholder = (ActionItemViewHolder) holder;
        // With soft box disabled nothing toggles yet. The holder is kept for togglePendingItem,
        // and the activity is asked to confirm a password.
        if (action instanceof SoftBoxAction && !migrationData.isSoftBoxEnabled()) {
            pendingHolder = holder;
            notifyHostActivity();
        } else {
            // The new state is the inverse of what the checkbox shows, not of action.isSelected,
            // and the listener is given the same value.
            boolean isChecked = !itemholder.checkbox.isChecked();
            itemholder.checkbox.setChecked(isChecked);
            listener.onActionStateChanged(action, isChecked);
        }
    }

    private void notifyHostActivity() {
        // The cast requires context to be an ActionBaseActivity and throws ClassCastException
        // otherwise.
        if (context != null) {
            ((ActionBaseActivity) context).confirmPassword();
        }
    }


    /**
     * Row views are found once in onCreateViewHolder, and action is replaced on each bind that
     * sees an ActionBase.
     */
    private class ActionItemViewHolder extends BaseViewHolder {
        private ActionBase action;
        public ViewGroup layout;
        public ImageView icon;
        public TextView name;
        public CheckBox checkbox;
        public TextView description;
        public View expandFlag;
        public ImageView statusView;
        public CircleProgressBar progressBar;
        public LoadingView loadingView;
        public LinearLayout statusLayout;
        public LinearLayout selectLayout;
        public LinearLayout selectArea;
        public int viewType;
        private String cachedText;

        /**
         * Gives the anonymous click listener a reference to the adapter instance.
         */
        final ActionItemAdapter getOuter(){
            return ActionItemAdapter.this;
        }

        public ActionItemViewHolder(View itemView) {
            super(itemView);
        }

        public void bindClick() {
            selectArea.setOnClickListener(clickListener);
        }

        /**
         * The field initializer runs during construction, before bindClick attaches the listener.
         * The listener passes the holder itself, so toggleSelection flips this row's checkbox.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOuter().onItemClick(action, ActionItemViewHolder.this);
            }
        };

        /**
         * Returns the icon, not the row root.
         */
        @Override
        public View getItemView(){
            return icon;
        }
    }
}
