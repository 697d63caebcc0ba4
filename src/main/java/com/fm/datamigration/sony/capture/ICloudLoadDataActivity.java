/*
 * Drives the data-loading stage of the cloud import. It watches a list of ActionItem rows and a
 * progress pair from ICloudLoadViewModel, and from them derives two state codes that set the
 * button text, the header status and the next step. A button press either prepares loading, starts
 * or retries the download, or offers a stop dialog while the download runs. Progress pairs update
 * the header percentage and a remaining-time tip, using startTime, which is set when a download
 * starts. Once every item is downloaded, loading is cancelled, stored photos and the contact
 * preference file are cleared off the main thread, and the recommend screen replaces this one.
 */
package com.fm.datamigration.sony.capture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action2.ActionItem;
import app.icloud.ICloudLoadViewModel;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.SystemUtils;
import app.dialog.UiUtils;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.ui.CompleteRecommendActivity;
import com.fm.datamigration.sony.ui.MigrationBaseActivity;
import com.fm.datamigration.sony.ui.StateView;

import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzRecyclerView;

import icloud.data.MigrationRepository;
import icloud.ui.ActionItemAdapter;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class ICloudLoadDataActivity extends MigrationBaseActivity implements View.OnClickListener {
    /**
     * Set when a download starts or is retried, and read by updateProgress to get elapsed seconds.
     * It is static, so every instance of this activity shares it.
     */
    private static long startTime;
    private Button loadButton;
    private ICloudLoadViewModel mViewModel;
    private StateView stateView;
    private ActionItemAdapter adapter;

    private MzRecyclerView itemList;
    /**
     * Item loading state derived in onDataLoaded: 0 while any item is pending, 2 once all items
     * are loaded, and -1 when none is pending but not all are loaded. Once it reaches 2 it is no
     * longer recomputed.
     */
    private int mAllLoadingState = 0;
    /**
     * Download state, moved off 0 only while the loading state is 2. The values 1 and -1 follow
     * the view model's isLoadState checks, and 2 means all items are downloaded, which ends the
     * screen.
     */
    private int mAllDownloadState = 0;
    private ColorStateList[] dialogColors;
    /**
     * Previous progress pair; its second value is where the next animated progress step starts
     * from.
     */
    private Pair<Long, Long> mLastProgress = null;

    /**
     * The single entry of the stop dialog, paired with dialogColors; both arrays are built in
     * onCreate.
     */
    private CharSequence[] dialogItems = null;

    private MzRecyclerView.OnItemClickListener clickListener = new MzRecyclerView.OnItemClickListener() {

        @Override
        public void onItemClick(RecyclerView recyclerView, View view, int i, long l) {
            Logger.debug("ICloudLoadDataActivity", " view " + view + " i " + i + " l " + l);
            ActionItem aItem = (ActionItem) adapter.getItem(i);
            if (aItem != null) {
                // Only items with status 0 can be toggled. The button is disabled here when
                // nothing is left selected, but only updateButtonState ever re-enables it.
                if (aItem.getStatus() == 0) {
                    mViewModel.toggleItem(aItem.getActionType());
                }
                if (mViewModel.isSelectionEmpty()) {
                    loadButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * The argument is unused. The call deletes all stored photos in the repository and wipes the
     * icloud_contact_file preferences. commit blocks until the write is done, and cleanUpLoad runs
     * this method on an io thread.
     */
    private void clearContactFile(Integer integer) {
        MigrationRepository.getInstance(getApplicationContext()).deleteAllIcloudPhotos();
        SharedPreferences sp = getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    private void updateProgress(Pair<Long, Long> aProcess) {
        Logger.debug("ICloudLoadDataActivity", "subcribeLenProgress first " + aProcess.first + " second " + aProcess.second);
        // A first value of 0 or less means nothing is loaded yet. The second value alone is
        // animated from the last one, and the remaining time assumes a fixed rate of 300 * 1024 =
        // 307,200 per second, so 3,072,000 gives a 10 second tip.
        if (aProcess.first <= 0) {
            stateView.animateProgress(aProcess.second, mLastProgress != null ? mLastProgress.second : 0L);
            mLastProgress = aProcess;
            long speed = 300 * 1024;
            long remainTime = aProcess.second / speed;
            Logger.debug("ICloudLoadDataActivity", " remainTime " + remainTime);
            stateView.setTips(SystemUtils.getLeftTimeText(ICloudLoadDataActivity.this, remainTime));
        } else {
            // Example: 25 of 100 gives 25.0 percent.
            double percentage = aProcess.first.doubleValue() / aProcess.second.doubleValue() * 100;
            stateView.setProcess(percentage);
            double aTotal = aProcess.second.doubleValue();
            double aLoaded = aProcess.first.doubleValue();
            double remainBytes = Math.max(aTotal - aLoaded, 0);
            Logger.debug("ICloudLoadDataActivity", "percentage=" + percentage + " aTotal=" + aTotal + " aProcess=" + aLoaded + " remainBytes=" + remainBytes);
            // Whole seconds since startTime. Below one second diffTime is 0, so the tip keeps its
            // old text.
            long diffTime = (System.currentTimeMillis() - startTime) / 1000;
            if (remainBytes > 0 && diffTime > 0) {
                // This is long divided by long, so the rate is a whole number. For example,
                // 6,000,000 loaded after 20 s gives 300,000 per second; with a total of
                // 10,000,000, 4,000,000 remain, and the tip shows 13 seconds.
                double speed = aProcess.first / diffTime;
                long remainTime = (long) (remainBytes / speed);
                Logger.debug("ICloudLoadDataActivity", " speed " + speed + " remainTime " + remainTime);
                stateView.setTips(SystemUtils.getLeftTimeText(ICloudLoadDataActivity.this, remainTime));
            }
        }

    }

    private void onDataLoaded(List<ActionItem> items) {
        // A null list is ignored. An empty list still reaches the adapter but changes no state.
        if (items != null) {
            adapter.updateActions(items);
            if (items.size() > 0) {
                if (mAllLoadingState != 2) {
                    int loadStateBit = 0;
                    boolean hasPending = false;
                    for (ActionItem item : items) {
                        int loadStatus = item.getLoadStatus();
                        // Each loaded item sets the bit to 1 or shifts it left, so k loaded items
                        // give 1 << (k - 1) and none give 0. With three items all loaded, the bit
                        // goes 1, 2, 4.
                        if (loadStatus == 2) {
                            if (loadStateBit == 0) {
                                loadStateBit = 1;
                            } else {
                                loadStateBit = loadStateBit << 1;
                            }
                        }
                        if (loadStatus == 0) {
                            Logger.debug("ICloudLoadDataActivity", " item " + item.getActionType() + " = pending ");
                            hasPending = true;
                        }
                    }
                    Logger.debug("ICloudLoadDataActivity", " loadStateBit " + loadStateBit + " hasPendingAction " + hasPending);
                    // A pending item wins over everything else. With none pending, every item
                    // loaded (n items give the bit 1 << (n - 1)) counts as all loaded; fewer count
                    // as failed (-1).
                    if (hasPending) {
                        mAllLoadingState = 0;
                    } else if (loadStateBit == 1 << (items.size() - 1)) {
                        mAllLoadingState = 2;
                    } else {
                        mAllLoadingState = -1;
                    }
                }
                // The checks run in this order, so a view model reporting state 1 wins over -1,
                // and -1 wins over all downloaded. If none holds, the previous value stays.
                if (mAllLoadingState == 2) {
                    if (mViewModel.isLoadState(1)) {
                        mAllDownloadState = 1;
                    } else if (mViewModel.isLoadState(-1)) {
                        mAllDownloadState = -1;
                    } else if (mViewModel.isAllDownloaded()) {
                        mAllDownloadState = 2;
                    }
                }
                Logger.debug("ICloudLoadDataActivity", " mAllLoadingState = " + mAllLoadingState + " mAllDownloadState = " + mAllDownloadState);
                updateButtonState();
                // Reaching 2 cancels loading, clears stored data and finishes into the recommend
                // screen.
                if (mAllDownloadState == 2) {
                    cleanUpLoad();
                    openRecommendActivity();
                }
            }
        }
    }

    /**
     * Cancels in the view model first, then runs clearContactFile on an io thread with the
     * value 1.
     */
    private void cleanUpLoad() {
        mViewModel.cancelLoading();
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .subscribe(integer -> clearContactFile(integer),
                        throwable -> Logger.error("ICloudLoadDataActivity", "cleanUpLoad", throwable));
    }

    private void updateButtonState() {
        // The button is enabled only after loading has settled (2 or -1) and before any download
        // has begun, reading start or retry. A failed load also sets header status 3 with a
        // failure tip.
        if ((mAllLoadingState == 2 || mAllLoadingState == -1) && mAllDownloadState == 0) {
            loadButton.setEnabled(true);
            loadButton.setText(mAllLoadingState == 2 ? R.string.migration_icloud_load_data_start : R.string.migration_icloud_load_data_retry);
            if (mAllLoadingState == -1) {
                stateView.setStatus(3);
                stateView.setTips(getString(R.string.migration_icloud_loading_failed));
            }
        }

        // A failed download shows retry only if the button is already enabled; a disabled button
        // keeps its text.
        if (loadButton.isEnabled()) {
            if (mAllDownloadState == -1) {
                loadButton.setText(R.string.migration_icloud_load_data_retry);
                stateView.setStatus(3);
                stateView.setTips(getString(R.string.migration_icloud_import_failed));
            }
        }
    }

    //打开完成推荐页面
    protected void openRecommendActivity() {
        Intent migrationIntent = new Intent(this, CompleteRecommendActivity.class);
        migrationIntent.putExtra("KEY_FROM_ICLOUD", true);
        // The extras mark the import as coming from the cloud and carry the downloaded length.
        // finish takes this screen off the back stack.
        migrationIntent.putExtra("key_download_len", mViewModel.getDownloadedLength());
        startActivity(migrationIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icloud_load_btn) {
            // A load that has not finished is prepared again, a finished load with no download
            // starts one, a running download asks to stop, and a failed download retries.
            if (mAllLoadingState != 2) {
                if (!NetworkUtils.hasInternetAccess(this)) {
                    UiUtils.showNetworkErrorDialog(this);
                    return;
                } else {
                    // Preparing resets the loading state to 0 and keeps the button disabled until
                    // onDataLoaded settles the state.
                    loadButton.setEnabled(false);
                    loadButton.setText(R.string.migration_icloud_load_data_start);
                    mAllLoadingState = 0;
                    mViewModel.prepareLoad();
                    stateView.setStatus(2);
                }
            } else if (mAllDownloadState == 0) {
                loadButton.setText(R.string.migration_icloud_load_data_stop);
                // startTime must be set before startLoading so that updateProgress measures speed
                // from this point.
                startTime = System.currentTimeMillis();
                stateView.setStatus(2);
                mViewModel.startLoading(this);
            } else if (mAllDownloadState == 1) {
                String buttonStr = loadButton.getText().toString();
                // The dialog opens only while the button shows the stop text. Picking its single
                // item cancels loading, clears stored data, calls startMigration and finishes.
                if (getResources().getString(R.string.migration_icloud_load_data_stop).equals(buttonStr)) {
                    new AlertDialog.Builder(ICloudLoadDataActivity.this).setItems(dialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cleanUpLoad();
                            startMigration();
                            finish();
                        }
                    }, true, dialogColors).show();
                }
            } else if (mAllDownloadState == -1) {
                if (!NetworkUtils.hasInternetAccess(this)) {
                    UiUtils.showNetworkErrorDialog(this);
                    return;
                } else {
                    loadButton.setText(R.string.migration_icloud_load_data_stop);
                    startTime = System.currentTimeMillis();
                    stateView.setStatus(2);
                    mViewModel.retryLoading(this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icloud_layout_data);
        resetActionBar();
        // These arrays must exist before onClick can show the stop dialog.
        dialogColors = new ColorStateList[]{getResources().getColorStateList(R.color.mz_alert_showat_bottom_red)};
        dialogItems = new CharSequence[]{getResources().getString(R.string.migration_icloud_load_data_stop)};
        loadButton = findViewById(R.id.icloud_load_btn);
        loadButton.setOnClickListener(this);
        stateView = findViewById(R.id.icloud_header_state_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        itemList = findViewById(R.id.icloud_load_item_list);
        itemList.setLayoutManager(layoutManager);
        mViewModel = new ViewModelProvider(this).get(ICloudLoadViewModel.class);
        adapter = new ActionItemAdapter(this);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(clickListener);
        // The observers are tied to this activity's lifecycle and registered after the adapter and
        // button exist, since their callbacks use both.
        observeItems(mViewModel.getActionItems());
        observeProgress(mViewModel.getProgress());
    }

    private void observeProgress(LiveData<Pair<Long, Long>> aLiveData) {
        aLiveData.observe(this, pair -> updateProgress(pair));
    }

    private void observeItems(LiveData<List<ActionItem>> aLiveData) {
        aLiveData.observe(this, list -> onDataLoaded(list));
    }
}
