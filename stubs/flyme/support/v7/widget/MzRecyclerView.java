// Stand-in for the Flyme vendor flyme.support.v7.widget.MzRecyclerView (over androidx RecyclerView).
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with row clicks and a list-style choice mode. Checked states are kept by
 * position; the row view with id android.R.id.checkbox follows its row's state on every bind and
 * change. Choice modes: 0 none, 1 single, 2 multiple, 3 multiple modal (the action mode opens on
 * the first check and closes when none is left), 5 multiple modal kept open (the action mode opens
 * once the list is shown and stays while nothing is checked; closing it is left to the host).
 * Letter methods keep the vendor names: C0 isItemChecked, S0 setItemChecked, d0 check all,
 * Z0 uncheck all.
 */
public class MzRecyclerView extends RecyclerView {
    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;
    public static final int CHOICE_MODE_MULTIPLE_MODAL = 3;
    public static final int CHOICE_MODE_MULTIPLE_MODAL_ALWAYS = 5;

    private int choiceMode = CHOICE_MODE_NONE;
    private final SparseBooleanArray checkStates = new SparseBooleanArray();
    private int checkedCount;
    private l_2 choiceListener;
    private ActionMode choiceActionMode;
    private n_2 itemClickListener;
    private boolean dragSelectionEnabled;

    public MzRecyclerView(Context context) {
        this(context, null);
    }

    public MzRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MzRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClickListener);
                syncCheckBox(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /** Row clicks that no inner clickable view took go to the item-click listener. */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getChildAdapterPosition(v);
            if (itemClickListener != null && position != NO_POSITION) {
                itemClickListener.a(MzRecyclerView.this, v, position, getChildItemId(v));
            }
        }
    };

    public void setOnItemClickListener(n_2 listener) {
        itemClickListener = listener;
    }

    public void setEnableDragSelection(boolean enable) {
        dragSelectionEnabled = enable;
    }

    public boolean isDragSelectionEnabled() {
        return dragSelectionEnabled;
    }

    public void setChoiceMode(int mode) {
        choiceMode = mode;
        if (choiceActionMode != null) {
            choiceActionMode.finish();
        }
        clearChoices();
        if (mode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS && isAttachedToWindow()) {
            post(this::startChoiceActionMode);
        }
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    public void setMultiChoiceModeListener(l_2 listener) {
        choiceListener = listener;
    }

    public int getCheckedItemCount() {
        return checkedCount;
    }

    /** isItemChecked */
    public boolean C0(int position) {
        return checkStates.get(position);
    }

    /** setItemChecked; header rows of a c_2 adapter cannot be checked. */
    public void S0(int position, boolean checked) {
        if (choiceMode == CHOICE_MODE_NONE || isHeader(position)) {
            return;
        }
        if (checked && isModal()) {
            startChoiceActionMode();
        }
        if (choiceMode == CHOICE_MODE_SINGLE) {
            if (checked) {
                for (int i = checkStates.size() - 1; i >= 0; i--) {
                    if (checkStates.valueAt(i) && checkStates.keyAt(i) != position) {
                        int other = checkStates.keyAt(i);
                        checkStates.put(other, false);
                        checkedCount--;
                        syncCheckBox(other);
                    }
                }
            }
        }
        boolean old = checkStates.get(position);
        if (old != checked) {
            checkStates.put(position, checked);
            checkedCount += checked ? 1 : -1;
        }
        syncCheckBox(position);
        if (choiceActionMode != null && choiceListener != null) {
            Adapter<?> adapter = getAdapter();
            long id = adapter != null && adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
            choiceListener.onItemCheckedStateChanged(choiceActionMode, position, id, checked);
        }
        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && checkedCount == 0 && choiceActionMode != null) {
            choiceActionMode.finish();
        }
    }

    /** Checks every row that can be checked (header rows of a c_2 adapter are left out). */
    public void d0() {
        if (choiceMode == CHOICE_MODE_NONE || choiceMode == CHOICE_MODE_SINGLE) {
            return;
        }
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (isHeader(i) || checkStates.get(i)) {
                continue;
            }
            checkStates.put(i, true);
            checkedCount++;
        }
        syncVisibleCheckBoxes();
    }

    /** Unchecks every row. */
    public void Z0() {
        clearChoices();
        syncVisibleCheckBoxes();
    }

    public void clearChoices() {
        checkStates.clear();
        checkedCount = 0;
    }

    public int getCount() {
        Adapter<?> adapter = getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Adapter position of the first row on screen, or NO_POSITION. */
    public int getFirstPosition() {
        return getChildCount() == 0 ? NO_POSITION : getChildAdapterPosition(getChildAt(0));
    }

    /** Adapter position of the last row on screen, or NO_POSITION. */
    public int getLastPosition() {
        return getChildCount() == 0 ? NO_POSITION : getChildAdapterPosition(getChildAt(getChildCount() - 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS) {
            post(this::startChoiceActionMode);
        }
    }

    private boolean isModal() {
        return choiceMode == CHOICE_MODE_MULTIPLE_MODAL || choiceMode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS;
    }

    private boolean isHeader(int position) {
        Adapter<?> adapter = getAdapter();
        return adapter instanceof c_2 && ((c_2) adapter).isHeaderPosition(position);
    }

    private void startChoiceActionMode() {
        if (choiceActionMode != null || choiceListener == null || !isModal() || !isAttachedToWindow()) {
            return;
        }
        choiceActionMode = startActionMode(new ChoiceCallback());
    }

    private void syncVisibleCheckBoxes() {
        for (int i = 0; i < getChildCount(); i++) {
            syncCheckBox(getChildAt(i));
        }
    }

    private void syncCheckBox(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null) {
            syncCheckBox(holder.itemView);
        }
    }

    private void syncCheckBox(View row) {
        int position = getChildAdapterPosition(row);
        if (choiceMode != CHOICE_MODE_NONE && position != NO_POSITION) {
            applyCheckState(row, C0(position));
        }
    }

    static void applyCheckState(View row, boolean checked) {
        View box = row.findViewById(android.R.id.checkbox);
        if (box instanceof Checkable) {
            ((Checkable) box).setChecked(checked);
        }
        if (row instanceof Checkable) {
            ((Checkable) row).setChecked(checked);
        } else {
            row.setActivated(checked);
        }
    }

    /** Passes the action mode calls to the host's listener and forgets the mode when it ends. */
    private class ChoiceCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return choiceListener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return choiceListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return choiceListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            choiceActionMode = null;
            choiceListener.onDestroyActionMode(mode);
        }
    }

    /** MultiChoiceModeListener. */
    public interface l_2 extends AbsListView.MultiChoiceModeListener {
    }

    /** OnItemClickListener with the vendor's letter name: a = onItemClick. */
    public interface n_2 {
        void a(RecyclerView parent, View view, int position, long id);
    }

    /** The same click listener under its long name. */
    public interface OnItemClickListener extends n_2 {
        void onItemClick(RecyclerView parent, View view, int position, long id);

        @Override
        default void a(RecyclerView parent, View view, int position, long id) {
            onItemClick(parent, view, position, id);
        }
    }

    /**
     * The list's adapter: binding sets each row's checkbox from the list's checked state, and
     * header rows can be marked so that check-all leaves them out.
     */
    public abstract static class c_2 extends Adapter<ViewHolder> {
        private RecyclerView attachedView;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            attachedView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            attachedView = null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (attachedView instanceof MzRecyclerView
                    && ((MzRecyclerView) attachedView).getChoiceMode() != CHOICE_MODE_NONE) {
                applyCheckState(holder.itemView, ((MzRecyclerView) attachedView).C0(position));
            }
        }

        public boolean isHeaderPosition(int position) {
            return false;
        }
    }
}
