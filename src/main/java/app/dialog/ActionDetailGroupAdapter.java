/*
 * Flattens an action's scan items into a sectioned list in which each non-empty group gives one
 * header row followed by its item rows. buildGroups fills the groups once in the constructor.
 * getItemViewType, getDetailItem and getGroupStartPosition each walk the groups in the same order
 * and skip empty ones, so they agree on which flat position belongs to which group. A view type
 * keeps the group id in its low byte and a row kind in its second byte, and the create and bind
 * methods send kind 1 rows to the superclass and every other row to GroupHeaderHolder. A header's
 * select-all control sets or clears every row of its group through the recycler view and shows how
 * many of them are selected.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;

import app.action.DocumentItem;
import app.action.ItemListActionBase;
import app.action.ScanItem;
import app.group.DocumentActionItem;
import app.util.Logger;

import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.TwoStateTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDetailGroupAdapter extends ActionDetailAdapter {
    /**
     * Total row count including headers, computed on first use and then reused. It is recomputed
     * only while it is zero, so an adapter with no rows computes it again on every call. Nothing
     * shown here refills groups after construction.
     */
    private int cachedItemCount = 0;
    private int cachedChildCount = 0;

    private ArrayList<GroupInfo> groups;
    private MzRecyclerView recyclerView;

    public ActionDetailGroupAdapter(Context context, ItemListActionBase action,
            MzRecyclerView recyclerView) {
        super(context, action);
        this.recyclerView = recyclerView;

        groups = new ArrayList<>();
        buildGroups();
    }

    /**
     * Returns the first group with this id that has at least one item, or null. An empty GroupInfo
     * left by a repeated category is skipped, so the id resolves to the filled one.
     */
    private GroupInfo findGroupById(int id) {
        GroupInfo groupInfo;
        int size = groups.size();

        for (int i = 0; i < size; ++i) {
            groupInfo = groups.get(i);
            if (id == groupInfo.groupId && groupInfo.items.size() > 0){
                return groupInfo;
            }
        }

        return null;
    }

    /**
     * Groups follow the order of the action's items. Each scan item joins the group whose id
     * equals its mediaType, and an item with no matching group is logged and dropped, so it never
     * gets a row. If two action items share a category, the map keeps the later GroupInfo, so the
     * earlier one stays empty and produces no rows; findGroupById skips it.
     */
    private void buildGroups() {
        Map<Integer, GroupInfo> groupMap = new HashMap<>();
        List<DocumentActionItem> headerList = ((ItemListActionBase) action).getGroups();
        int total = headerList.size();
        for (int i = 0; i < total; i++) {
            DocumentActionItem actionItem = headerList.get(i);
            int id = actionItem.getCategory();
            GroupInfo groupInfo = new GroupInfo(id);
            groupMap.put(id, groupInfo);
            groups.add(groupInfo);
        }

        List<ScanItem> documentItems = action.getItems();
        total = documentItems.size();
        for (int i = 0; i < total; i++) {
            // The cast requires every item of this action to be a DocumentItem; any other ScanItem
            // throws ClassCastException here.
            DocumentItem item = (DocumentItem) documentItems.get(i);
            int id = item.mediaType;
            GroupInfo groupInfo = groupMap.get(id);
            if (groupInfo == null) {
                Logger.debug("ActionDetailGroupAdapter", "Can't find the group. id = " + id);
            } else {
                groupInfo.addItem(item);
            }
        }
    }

    /**
     * A header at position p owns rows p+1 to p+size. With groups of 3 and 2 items, the second
     * header sits at 4 and gets setRange(5, 2), and the check state is then read back from the
     * recycler view.
     */
    private void bindHeader(GroupHeaderHolder holder, int position) {
        ScanItem item = getDetailItem(position);
        if (item == null || !(item instanceof DocumentActionItem)) {
            Logger.debug("ActionDetailGroupAdapter", "The info is invalid position = " + position);
            return;
        }

        DocumentActionItem documentActionItem = (DocumentActionItem) item;
        holder.titleView.setText(item.getName());
        GroupInfo groupInfo = findGroupById(documentActionItem.getCategory());
        holder.setRange(position + 1, groupInfo.items.size());
        holder.refreshCheckState();
    }

    /**
     * A row is a header when the second byte of its view type is 0.
     */
    @Override
    public boolean isHeaderPosition(int position) {
        int type = getItemViewType(position);
        if (getHeaderType(type) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        // Example: groups with 3, 0 and 2 items give (3+1) + (2+1) = 7 rows, because the empty
        // group adds neither a header nor items.
        if (cachedItemCount > 0) {
            return cachedItemCount;
        }

        GroupInfo group;
        int total = groups.size();
        for (int i = 0; i < total; ++i) {
            group = groups.get(i);
            int size = group.items.size();
            if (size > 0) {
                cachedItemCount += (size + 1);   // +1 for first group item as section header
            }
        }

        return cachedItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int total = groups.size();
        int start = 0;
        GroupInfo group;
        for (int i = 0; i < total; ++i) {
            group = groups.get(i);
            int dataSize = group.items.size();
            if (dataSize == 0) {
                continue;
            }

            // Low byte holds the group id, the second byte is 0 for a header and 1 for an item
            if (position == start) {
                return (group.groupId & 0xff);
            } else if (position > start && (position < start + dataSize + 1)) {
                return 0x100 | (group.groupId & 0xff);
            }
            start += (dataSize + 1);
        }

        Logger.debug("ActionDetailGroupAdapter", "The value type is default. position = " +
                position + ", size = " + groups.size());
        for (int j = 0; j < groups.size(); ++j) {
            Logger.debug("ActionDetailGroupAdapter", groups.get(j).toString());
        }

        return -1;
    }

    @Override
    public ScanItem getDetailItem(int position) {
        int total = groups.size();
        int start = 0;
        GroupInfo group;
        for (int i = 0; i < total; ++i) {
            group = groups.get(i);
            int dataSize = group.items.size();

            if (dataSize == 0) {
                continue;
            }

            if (position == start) {
                return ((ItemListActionBase) action).findItemById(group.groupId);
            } else if (position > start && (position < start + dataSize + 1)) {
                return group.items.get(position - start - 1);
            }
            start += (dataSize + 1);
        }

        return null;
    }

    @Override
    public int itemCount() {
        if (cachedChildCount > 0) {
            return cachedChildCount;
        }

        int total = groups.size();
        for (int i = 0; i < total; ++i) {
            GroupInfo group = groups.get(i);
            cachedChildCount += group.items.size();
        }

        return cachedChildCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Any type whose second byte is not 1, including the -1 returned for an unknown position,
        // is bound as a header.
        if (getHeaderType(type) == 1) {
            super.onBindViewHolder(holder, position);
        } else {
            bindHeader((GroupHeaderHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (getHeaderType(viewType) == 1) {
            return super.onCreateViewHolder(parent, viewType);
        }

        // The header layout is inflated without a parent, so layout params from its root are not
        // applied against the list.
        View headerView = inflater.inflate(R.layout.action_detail_group_header_view, null);
        GroupHeaderHolder holder = new GroupHeaderHolder(headerView);
        holder.bindViews(headerView);

        return holder;
    }

    /**
     * Returns the header position of the group that contains the position, header included, or -1
     * past the end. With groups of 3 and 2 items, positions 4 to 6 all return 4.
     */
    public int getGroupStartPosition(int position) {
        int total = groups.size();
        GroupInfo group;
        int start = 0;
        for (int i = 0; i < total; ++i) {
            group = groups.get(i);
            if (group.items.size() == 0) {
                continue;
            }

            if (position >= start && (position <= start + group.items.size())) {
                return start;
            }

            start += (group.items.size() + 1);
        }

        return -1;
    }

    private int getHeaderType(int viewType) {
        // Takes the second byte of the view type: 0x105 gives 1 (item row) and 0x05 gives 0
        // (header).
        return (viewType & 0xff00) >> 8;
    }

    /**
     * The holder must be a GroupHeaderHolder, or the cast throws.
     */
    public void refreshHeaderSelection(RecyclerView.ViewHolder holder) {
        GroupHeaderHolder groupHeaderHolder = (GroupHeaderHolder) holder;
        groupHeaderHolder.refreshCheckState();
    }

    /**
     * Header row state. groupStart and groupCount are replaced by setRange on every bind, so a
     * recycled holder always acts on the group it was last bound to.
     */
    private class GroupHeaderHolder extends RecyclerView.ViewHolder {
        public RelativeLayout headerLayout;
        public TextView titleView;
        public TwoStateTextView selectAllView;
        private int groupStart;
        private int groupCount;

        public GroupHeaderHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View rootView) {
            headerLayout = rootView.findViewById(R.id.header_layout);
            titleView = rootView.findViewById(R.id.header_title);
            selectAllView = rootView.findViewById(R.id.group_select_all);
            selectAllView.setOnClickListener(clickListener);
        }

        /**
         * The field initializer runs before the constructor body calls bindViews, so the listener
         * exists before it is attached. If every row in the range is already selected, the whole
         * range is cleared; otherwise the whole range is set. For example, with 2 of 3 selected, a
         * click sets all 3 and shows 3.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = getOuter().countSelected(groupStart, groupCount);
                if (groupCount == count) {
                    deselectRange(groupStart, groupCount);
                    selectAllView.setSelectedCount(0);
                } else {
                    selectRange(groupStart, groupCount);
                    selectAllView.setSelectedCount(groupCount);
                }
            }
        };

        public void setRange(int start, int count) {
            groupStart = start;
            groupCount = count;
            selectAllView.setTotalCount(count);
        }

        private void selectRange(int start, int count) {
            // Calls recyclerView.S0 with true for each position in [start, start + count).
            for (int i = start; i < start + count; i++) {
                ActionDetailGroupAdapter.this.recyclerView.S0(i, true);
            }
        }

        private void deselectRange(int start, int count) {
            // Same loop as selectRange, passing false.
            for (int i = start; i < start + count; i++) {
                ActionDetailGroupAdapter.this.recyclerView.S0(i, false);
            }
        }

        public void refreshCheckState() {
            int count = getOuter().countSelected(groupStart, groupCount);
            selectAllView.setSelectedCount(count);
        }

        final ActionDetailGroupAdapter getOuter() {
            return ActionDetailGroupAdapter.this;
        }
    }

    /**
     * One group's id and its DocumentItems, in the order they appear in the action's item list.
     */
    private class GroupInfo {
        public int groupId;
        public ArrayList<DocumentItem> items;

        public GroupInfo(int id) {
            groupId = id;
            items = new ArrayList<>();
        }

        public void addItem(DocumentItem item) {
            items.add(item);
        }

        @Override
        public String toString() {
            return "id = " + groupId + ", size = " + items.size();
        }
    }

    /**
     * Counts the positions in [start, start + count) for which recyclerView.C0 returns true; the
     * click handler and refreshCheckState both use it.
     */
    private int countSelected(int start, int count) {
        int num = 0;
        for (int i = start; i < start + count; i++) {
            if (recyclerView.C0(i)) {
                ++num;
            }
        }
        return num;
    }
}
