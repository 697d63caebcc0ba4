/*
 * Shows the scanned items of one migration action, picked by the "action_type" intent extra, as a
 * multi-select list, and writes the checked state back to the items and the action on confirm.
 * onCreate must run handleIntent, then setupRecyclerView, then bindMigrationService. The adapter
 * is built before the service binds because the connection callback and the status listener both
 * refresh it. The adapter class depends on the action type and class. For type 257, a letter fast
 * scroller hides while the list scrolls, and ScrollHandler brings it back once scrolling stops;
 * onDestroy unregisters, unbinds and clears pending messages.
 */
package com.fm.datamigration.sony.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action.ItemListActionBase;
import app.action.ScanItem;
import app.backup.AppAction;
import app.dialog.ActionDetailAdapter;
import app.dialog.ActionDetailGroupAdapter;
import app.dialog.ActionDetailItemAdapter;
import app.dialog.AlphabetScrollAdapter;
import app.dialog.BaseDetailAdapter;
import app.migration.TransferCallbackAdapter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import app.util.AppDataFiles;
import app.util.Logger;
import app.util.SystemUtils;

import analysis.AnalysisSession;
import analysis.DataAnalysisManager;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;
import com.fm.datamigration.sony.data.MigrationData;
import com.fm.datamigration.sony.share.service.DataMigrationService;

import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.RecyclerFastScrollLetter;
import flyme.support.v7.widget.TwoStateTextView;
import flyme.support.v7.widget.q_2;

import task.MigrationTask;

import android.view.animation.PathInterpolator;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

public class ActionDetailActivity extends MigrationBaseActivity {
    private static final String TAG = "ActionDetail";
    /**
     * Only message ScrollHandler handles; it slides the fast scroller back into view.
     */
    private static final int START_MOVE_MSG = 1;
    private MigrationData migrationData;
    private ActionBase action;
    private BaseDetailAdapter adapter;
    /**
     * Filled from S() in onCreateOptionsMenu, where only the title and home-up flag are set.
     */
    private MigrationTask actionBar;

    private MzRecyclerView recyclerView;
    private RecyclerFastScrollLetter fastScroller;
    /**
     * Set in handleIntent only when the action exists; updateAppDataSelectItem indexes it by list
     * position.
     */
    private List<ScanItem> items;
    private DataMigrationService migrationService = null;
    private ServiceConnection serviceConnection = null;
    private q_2 actionModeView;
    private TwoStateTextView selectAllView;
    private boolean initialized;

    /**
     * Created only for type 257 in setupFastScroller, so it stays null otherwise, hence the null
     * check in onDestroy.
     */
    private ScrollHandler scrollHandler = null;
    /**
     * Registered with the service on connect and removed in onDestroy.
     */
    private TransferCallbackAdapter migrationListener = new TransferCallbackAdapter() {
       
        @Override
        public void onStatusChanged(int status, boolean isFinishMode) {
            // Callbacks for other action types are ignored.
            if (status == action.getActionType()) {
                adapter.notifyDataSetChanged();
                
                // When the adapter now holds fewer items than are checked (for example 8 items
                // with 10 checked), d0 is called and the title recomputed.
                if(adapter.itemCount() < recyclerView.getCheckedItemCount()){
                    recyclerView.d0();
                    updateTitle();
                }
            }
        }
    };
    private Button confirmButton;

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the close animation replaces the default transition.
        overridePendingTransition(R.anim.mz_edit_new_close_enter,
                R.anim.mz_edit_new_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migration_base_detail);
        confirmButton = (Button) findViewById(R.id.action_base_detail_confirm);
        confirmButton.setOnClickListener(confirmClickListener);

        // Shared instance; actions are looked up from it by type.
        migrationData = MigrationData.getInstance(this);
        initialized = true;
        // Must run before the null check below, since setupRecyclerView needs both action and
        // items.
        handleIntent(getIntent());

        // With no matching action the activity closes before any list or service is set up;
        // onDestroy then finds both migrationService and serviceConnection null.
        if (action == null) {
            Logger.info(TAG, " mAction is null, just return");
            finish();
            return;
        }

        // The adapter must exist before binding, because onServiceConnected calls
        // notifyDataSetChanged on it.
        setupRecyclerView();

        bindMigrationService();
    }

    private void handleIntent(Intent intent) {
        // A missing extra gives type 0, which goes to findActionByType like any other value.
        int type = intent.getIntExtra("action_type", 0);
        this.action = migrationData.findActionByType(type);
        if (action != null) {
            items = action.getItems();
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu; the bar shows no title and no up arrow.
        actionBar = S();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(false);
        return true;
    }

    
    /**
     * Copies each ScanItem.selected into the list through S0, skipping null items and positions
     * the adapter marks as not checkable; confirmClickListener does the reverse copy.
     */
    private void restoreCheckedItems() {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ScanItem item = adapter.getDetailItem(i);

            if (item == null) {
                Logger.debug(TAG, "The item is null. position = " + i);
                continue;
            }

            if (adapter.isCheckable(i)) {
                recyclerView.S0(i, item.selected);
            }

        }
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView = (MzRecyclerView) findViewById(R.id.migration_base_item_detail_list);
        // isStandardAction is false only for type 265, so that type always gets
        // ActionDetailItemAdapter whatever its class; 257 is tested next.
        if (!isStandardAction(action)) {
            adapter = new ActionDetailItemAdapter(this, action);
        } else if (action.getActionType() == 257) {
            adapter = new AlphabetScrollAdapter(this, action);
            setupFastScroller();
        } else if (action instanceof ItemListActionBase) {

            adapter = new ActionDetailGroupAdapter(this, (ItemListActionBase)action, recyclerView);
        } else {
            
            adapter = new ActionDetailAdapter(this, action);
        }
        recyclerView.setAdapter(adapter);
        // Multi-select with the action mode always on; closing that mode finishes the activity.
        recyclerView.setChoiceMode(MzRecyclerView.CHOICE_MODE_MULTIPLE_MODAL_ALWAYS);
        recyclerView.setMultiChoiceModeListener(choiceModeListener);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setOnItemClickListener(itemClickListener);
        recyclerView.setEnableDragSelection(true);
        recyclerView.setLayoutManager(layoutManager);

        DataAnalysisManager.attach(recyclerView);

        // Runs last, after the adapter is attached, so the item count and checkable positions come
        // from the final adapter.
        restoreCheckedItems();
    }

    private void setupFastScroller() {
        // A weak reference lets delayed messages outlive the activity without keeping it alive.
        scrollHandler = new ScrollHandler(new WeakReference<>(this));
        AlphabetScrollAdapter alphabetAdapter = (AlphabetScrollAdapter)adapter;
        fastScroller = (RecyclerFastScrollLetter)findViewById(R.id.fastscroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setBackgroundColorSet(alphabetAdapter.getLetterColors());
        fastScroller.setVisibility(View.VISIBLE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any non-idle state cancels a pending reappear and slides the scroller right by
                // its own width while fading it out over 256 ms.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrollHandler.removeMessages(START_MOVE_MSG);
                    fastScroller.animate().translationX(fastScroller.getWidth()).alpha(0.0f)
                            .setInterpolator(scrollInterpolator).setDuration(256).start();
                } else {
                    // Clearing first leaves at most one reappear message queued; it fires 350 ms
                    // after scrolling stops.
                    scrollHandler.removeMessages(START_MOVE_MSG);
                    scrollHandler.sendEmptyMessageDelayed(START_MOVE_MSG, 350);
                }
            }

        });
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection is kept so
     * onDestroy can unbind it.
     */
    private void bindMigrationService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.info(TAG, "ServiceConnected");
                DataMigrationService.LocalBinder binder =
                        (DataMigrationService.LocalBinder)iBinder;
                // The cast needs the binder to be DataMigrationService's in-process LocalBinder.
                migrationService = binder.getService();
                migrationService.addListener(migrationListener);

                // Redraws rows now that service status is available.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The listener stays registered here; it is removed only in onDestroy.
                Logger.info(TAG, "onServiceDisconnected!");
            }
        };
        Intent intent = new Intent(this, DataMigrationService.class);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Writes C0(i) into selected for every non-null item, mirroring restoreCheckedItems.
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                ScanItem item = adapter.getDetailItem(i);
                if (item != null) {
                    item.selected = recyclerView.C0(i);
                } else {
                    Logger.debug(TAG, "The item is null. position = " + i);
                }
            }

            // The action counts as selected when at least one row is checked, for example 1 of 20.
            if (recyclerView.getCheckedItemCount() == 0) {
                action.setSelected(false);
            } else {
                action.setSelected(true);
            }

            // Persist the selection off the main thread
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    action.refreshSelection(true);
                    migrationData.updateTotalLength();
                    return new Object();
                }
            }).subscribeOn(Schedulers.newThread()).subscribe();
            finish();
        }
    };

    private MzRecyclerView.n_2 itemClickListener =
            new MzRecyclerView.n_2() {
                @Override
                public void a(RecyclerView parent, View view, int position, long id) {
                    // Passes S0 the opposite of C0 for the tapped position, so each tap flips that
                    // row.
                    recyclerView.S0(position, !(recyclerView.C0(position)));
                }
            };

    /**
     * Does nothing until onCreateActionMode has set actionModeView and selectAllView. With 0
     * checked, the title shows the action name. With 3 checked, it shows the "multiple" string
     * with 3.
     */
    private void updateTitle() {
        if (actionModeView == null) {
            return;
        }
        int checkedItems = recyclerView.getCheckedItemCount();
        String title = null;

        if (checkedItems == 0) {
            title = getResources().getString(R.string.action_item_detail_list_title_select_none,
                    this.action.getLabel());
            selectAllView.setSelectedCount(0);
        } else {
            title = getResources().getString(R.string.action_item_detail_list_title_select_multiple, checkedItems);
            selectAllView.setSelectedCount(checkedItems);
        }

        actionModeView.setTitle(title);

        // Only has an effect for app data in test mode; see updateAppDataSelectItem.
        updateAppDataSelectItem();

    }

    private MzRecyclerView.l_2 choiceModeListener = new MzRecyclerView.l_2()
             {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The custom view and its select-all control are created here, so updateTitle does
            // nothing before the action mode starts.
            actionModeView = new q_2(ActionDetailActivity.this);
            selectAllView = (TwoStateTextView)actionModeView.getSelectAllView();
            selectAllView.setTotalCount(adapter.itemCount());

            actionModeView.setOnCloseItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionDetailActivity.this.finish();
                }
            });
            actionModeView.setOnSelectAllItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With all rows checked (5 of 5) Z0 is called; otherwise (3 of 5) d0 is
                    // called.
                    if (adapter.itemCount() == recyclerView.getCheckedItemCount()) {
                        recyclerView.Z0();
                    } else {
                        recyclerView.d0();
                    }

                    // The group adapter is fully rebound so its header rows match the new checked
                    // state.
                    if (adapter instanceof ActionDetailGroupAdapter) {
                        adapter.notifyDataSetChanged();
                    }
                    updateTitle();
                }
            });

            mode.setCustomView(actionModeView);
            updateTitle();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Closing the action mode also closes the screen.
            ActionDetailActivity.this.finish();
        }


        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            updateTitle();

            // Refreshes the header of the changed row's group only when it is on screen. Example:
            // group start 12, visible 10 to 20, so the header is child 12 − 10 = 2.
            if (adapter instanceof ActionDetailGroupAdapter) {
                ActionDetailGroupAdapter groupAdapter = (ActionDetailGroupAdapter)adapter;
                int groupStartPosition = groupAdapter.getGroupStartPosition(position);
                int firstVisibleItemPosition = recyclerView.getFirstPosition();
                int lastVisibleItemPosition = recyclerView.getLastPosition();
                if (groupStartPosition >= firstVisibleItemPosition
                        && groupStartPosition <= lastVisibleItemPosition) {
                    View headerView =
                            recyclerView.getChildAt(groupStartPosition - firstVisibleItemPosition);
                    groupAdapter.refreshHeaderSelection(recyclerView
                            .getChildViewHolder(headerView));
                }
            }

        }
    };

    private boolean isStandardAction(ActionBase action) {
        return action.getActionType() != 265;
    }

    /**
     * Runs only for an AppAction shown by ActionDetailAdapter in test mode. It needs a row after
     * the title position, and the item at that position must have itemType 65798. If any later row
     * is checked, names get alpha 1.0. Otherwise they drop to 0.4 and the title row is unchecked.
     * Example: title at 3 with count 6 checks rows 4 and 5.
     */
    private void updateAppDataSelectItem() {
        if (action instanceof AppAction && adapter instanceof ActionDetailAdapter
                && SystemUtils.isTestMode()) {
            Logger.info(TAG, "updateAppDataSelectItem");
            int count = recyclerView.getCount();
            if (count <= AppDataFiles.getTitlePosition() + 1) {
                return;
            }
            // Reads from items by list position, so items and the list rows share indexes here.
            if (items.get(AppDataFiles.getTitlePosition()).itemType != 65798) {
                return;
            }
            ActionDetailAdapter detailAdapter = (ActionDetailAdapter)adapter;

            for (int position = AppDataFiles.getTitlePosition() + 1; position < count; position++) {
                if (recyclerView.C0(position)) {
                    detailAdapter.setNameAlpha(1.0f);
                    return;
                }
            }
            detailAdapter.setNameAlpha(0.4f);
            if (recyclerView.C0(AppDataFiles.getTitlePosition())) {
                recyclerView.S0(AppDataFiles.getTitlePosition(), false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cubic curve with control points (0.2, 0) and (0.2, 1), used for both the hide and show
     * animations.
     */
    Interpolator scrollInterpolator = new PathInterpolator(0.2f, 0.0f, 0.2f, 1F);

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed only if the connection had completed; the service is unbound
        // whenever it was bound.
        AnalysisSession.getInstance().release();
        // The listener is removed only if the connection completed; a failed lookup in onCreate
        // leaves both fields null.
        if (migrationService != null) {
            migrationService.removeListener(migrationListener);
            migrationService = null;
        }
        if (serviceConnection != null) {
            this.unbindService(serviceConnection);
        }
        // Drops any queued reappear so no animation runs on the destroyed activity.
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static so it holds no implicit reference to the activity, only the weak one.
     */
    static class ScrollHandler extends Handler {

        WeakReference<ActionDetailActivity> activityRef;

        public ScrollHandler(WeakReference<ActionDetailActivity> weak) {
            activityRef = weak;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity is gone, the message is dropped.
            ActionDetailActivity activity = activityRef.get();
            if (activity == null) {
                Logger.info(TAG, "activity is null.");
                return;
            }
            switch (msg.what) {
                case START_MOVE_MSG:
                    activity.fastScroller.animate().translationX(0f).alpha(1.0f)
                            .setDuration(256).setInterpolator(activity.scrollInterpolator).start();
                    break;
            }
        }
    }

}
