/*
 * Plays a frame-by-frame header animation: RxJava emits frame indices every 33 ms, each index is
 * turned into a drawable off the main thread, and the drawable is set on the image view on the
 * main thread. The sequence runs in stages chained by the shared observer's onComplete. Stage 0
 * leads to stage 1 after a 100 ms delay, stage 1 leads straight to stage 2, and stage 2 repeats
 * its frames until stopped is true. playAnimation starts at the current stage, so the first run
 * after construction begins at stage 1 and a run after reset begins at stage 0.
 */
package com.fm.datamigration.sony.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.fm.datamigration.sony.R;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.util.Logger;
import app.util.SystemUtils;

public class HeaderAnimView extends AppCompatImageView implements ViewTreeObserver.OnPreDrawListener {
    private Disposable disposable;
    /**
     * Selects both which range runAnimation emits and which array frameLoader indexes; onComplete
     * and reset change it.
     */
    private int animationStage; // 0,1,2;
    /**
     * Created in init, so it posts to the constructing thread's looper; it is used only for the
     * delayed stage 1 start.
     */
    private Handler handler;
    private boolean stopped = true; // when true, the repeating stage 2 animation stops
    /**
     * Stage 2 drawables keyed by resource id, so each looped pass reuses the drawables loaded in
     * the first pass; reset clears it.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<>();

    public HeaderAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        handler = new Handler();
        // A fresh view skips stage 0 and begins with the full stage 1 sequence.
        animationStage = 1;
        stopped = true;
        // Registered once; onPreDraw removes it at the first pre-draw.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public HeaderAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 23 frames, the later part of stage 1's sequence, played when a run starts after reset.
     */
    private Integer[] stage0Frames = {
            R.mipmap.dm_header_1_15,
            R.mipmap.dm_header_1_16,
            R.mipmap.dm_header_1_17,
            R.mipmap.dm_header_1_18,
            R.mipmap.dm_header_1_19,
            R.mipmap.dm_header_1_20,
            R.mipmap.dm_header_1_21,
            R.mipmap.dm_header_1_22,
            R.mipmap.dm_header_1_23,
            R.mipmap.dm_header_1_24,
            R.mipmap.dm_header_1_25,
            R.mipmap.dm_header_1_26,
            R.mipmap.dm_header_1_27,
            R.mipmap.dm_header_1_28,
            R.mipmap.dm_header_1_29,
            R.mipmap.dm_header_1_30,
            R.mipmap.dm_header_1_31,
            R.mipmap.dm_header_1_32,
            R.mipmap.dm_header_1_33,
            R.mipmap.dm_header_1_34,
            R.mipmap.dm_header_1_35,
            R.mipmap.dm_header_1_36,
            R.mipmap.dm_header_1_37
    };

    /**
     * 37 frames, about 1.2 s at 33 ms each.
     */
    private Integer[] stage1Frames = {
        R.mipmap.dm_header_1_1,
        R.mipmap.dm_header_1_2,
        R.mipmap.dm_header_1_3,
        R.mipmap.dm_header_1_4,
        R.mipmap.dm_header_1_5,
        R.mipmap.dm_header_1_6,
        R.mipmap.dm_header_1_7,
        R.mipmap.dm_header_1_8,
        R.mipmap.dm_header_1_9,
        R.mipmap.dm_header_1_10,
        R.mipmap.dm_header_1_11,
        R.mipmap.dm_header_1_12,
        R.mipmap.dm_header_1_13,
        R.mipmap.dm_header_1_14,
        R.mipmap.dm_header_1_15,
        R.mipmap.dm_header_1_16,
        R.mipmap.dm_header_1_17,
        R.mipmap.dm_header_1_18,
        R.mipmap.dm_header_1_19,
        R.mipmap.dm_header_1_20,
        R.mipmap.dm_header_1_21,
        R.mipmap.dm_header_1_22,
        R.mipmap.dm_header_1_23,
        R.mipmap.dm_header_1_24,
        R.mipmap.dm_header_1_25,
        R.mipmap.dm_header_1_26,
        R.mipmap.dm_header_1_27,
        R.mipmap.dm_header_1_28,
        R.mipmap.dm_header_1_29,
        R.mipmap.dm_header_1_30,
        R.mipmap.dm_header_1_31,
        R.mipmap.dm_header_1_32,
        R.mipmap.dm_header_1_33,
        R.mipmap.dm_header_1_34,
        R.mipmap.dm_header_1_35,
        R.mipmap.dm_header_1_36,
        R.mipmap.dm_header_1_37
    };

    /**
     * 28 frames, looped while in stage 2.
     */
    private Integer[] stage2Frames = {
            R.mipmap.dm_header_2_38,
            R.mipmap.dm_header_2_39,
            R.mipmap.dm_header_2_40,
            R.mipmap.dm_header_2_41,
            R.mipmap.dm_header_2_42,
            R.mipmap.dm_header_2_43,
            R.mipmap.dm_header_2_44,
            R.mipmap.dm_header_2_45,
            R.mipmap.dm_header_2_46,
            R.mipmap.dm_header_2_47,
            R.mipmap.dm_header_2_48,
            R.mipmap.dm_header_2_49,
            R.mipmap.dm_header_2_50,
            R.mipmap.dm_header_2_51,
            R.mipmap.dm_header_2_52,
            R.mipmap.dm_header_2_53,
            R.mipmap.dm_header_2_54,
            R.mipmap.dm_header_2_55,
            R.mipmap.dm_header_2_56,
            R.mipmap.dm_header_2_57,
            R.mipmap.dm_header_2_58,
            R.mipmap.dm_header_2_59,
            R.mipmap.dm_header_2_60,
            R.mipmap.dm_header_2_61,
            R.mipmap.dm_header_2_62,
            R.mipmap.dm_header_2_63,
            R.mipmap.dm_header_2_64,
            R.mipmap.dm_header_2_65
    };

    private Function<Long, Drawable> frameLoader = new Function<Long, Drawable>() {
        @Override
        public Drawable apply(Long t) {
            Drawable drawable = null;
            int id = 0;
            // t runs from 0 to the stage's frame count minus 1, matching the array whose length
            // runAnimation used for the range.
            if(animationStage == 0) {
                id = stage0Frames[t.intValue()];
            } else if (animationStage == 1) {
                id = stage1Frames[t.intValue()];
            } else {
                id = stage2Frames[t.intValue()];
            }

            if (animationStage <= 1) {
                // stages 0 and 1 do not reuse drawables
                drawable = getResources().getDrawable(id, null);
            } else {
                // cache stage2 drawable
                drawable = drawableCache.get(stage2Frames[t.intValue()]);
                // A miss loads the drawable once and stores it, and later passes of the loop get
                // that same instance.
                if (drawable == null) {
                    drawable = getResources().getDrawable(id, null);
                    drawableCache.put(stage2Frames[t.intValue()], drawable);
                }
            }
            return drawable;
        }
    };

    private Observer<Drawable> frameSubscriber = new Observer<Drawable>() {
        @Override
        public void onSubscribe(Disposable d) {
            // Every chain subscribes this one observer, so disposable always holds the most recent
            // chain, which is the one reset disposes.
            disposable = d;
        }

        @Override
        public void onNext(Drawable s) {
            // A null frame is skipped, leaving the previous image shown.
            if (s != null) {
                setImageDrawable(s);
            }
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onComplete() {
            Logger.log("HeaderAnimView", " onComplete mAnimationStage " + animationStage);
            // Stage 2 completes only when repeatUntil sees stopped true at the end of a pass, and
            // nothing follows it.
            if (animationStage >= 2) {
                return;
            }
            animationStage++;
            // From stage 0 the next stage starts 100 ms later through the handler, where reset can
            // still cancel it; from stage 1, stage 2 starts at once.
            if (animationStage == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runAnimation();
                    }
                }, 100);
              } else if (animationStage == 2) {
                runAnimation();
            }
        }
    };

    private void runAnimation() {
        Logger.log("HeaderAnimView", "runAnimation mAnimationStage " + animationStage);
        if (animationStage == 0) {
            // intervalRange emits 0 to count-1, the first at once and then every 33 ms, and
            // completes after the last, which triggers onComplete to move on.
            Observable.intervalRange(0L, stage0Frames.length, 0L, 33, TimeUnit.MILLISECONDS)
                  .map(frameLoader)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(frameSubscriber);
        } else if (animationStage == 1) {
            Observable.intervalRange(0L, stage1Frames.length, 0L, 33, TimeUnit.MILLISECONDS)
                    .map(frameLoader)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(frameSubscriber);
        } else if (animationStage == 2) {
            // repeatUntil resubscribes the 28-frame range each time it completes until stopped is
            // true at that moment, so setting stopped mid-pass still lets the current pass finish
            // unless reset disposes it.
            Observable.intervalRange(0L, stage2Frames.length, 0L, 33, TimeUnit.MILLISECONDS)
                    .repeatUntil(new BooleanSupplier() {
                        @Override
                        public boolean getAsBoolean() {
                            return stopped;
                        }
                    })
                    .map(frameLoader)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(frameSubscriber);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void playAnimation() {
        // Cleared before starting. The stage 2 chain reads stopped through its BooleanSupplier.
        stopped = false;
        // When either SystemUtils check returns true, one static drawable is shown and no stage
        // runs.
        if (!SystemUtils.isCustOs() && !SystemUtils.isFeatureDisabled()) {
            this.runAnimation();
        } else {
            setImageDrawable(getResources().getDrawable(R.drawable.dm_liteos_header, null));
        }
    }

    public void reset() {
        // Together with stage 0, this makes the next playAnimation begin with the stage 0 frames.
        stopped = true;
        animationStage = 0;
        // Drops a pending 100 ms stage 1 start, which would otherwise start frames again after
        // reset.
        handler.removeCallbacksAndMessages(null);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (drawableCache != null && drawableCache.size() > 0) {
            drawableCache.clear();
        }
    }

    @Override
    public boolean onPreDraw() {
        // Removes itself on the first pre-draw and returns true so that frame draws normally.
        getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
