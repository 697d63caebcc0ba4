package com.fm.datamigration.sony.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.action.MediaItem;
import app.media.MediaAction;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Before a retransmission sends, each action recounts what it sends again and hands its new
 * totals on for the peer (svc 32), which got the action's info before the count.
 */
@RunWith(RobolectricTestRunner.class)
public class RetransTotalsTest {

    @Test
    public void retransmissionRecountsAndUpdatesThePeer() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what + ":" + msg.arg1);
            }
        };
        MediaAction pictures = new MediaAction(context, new WeakReference<>(service));
        MediaItem camera = new MediaItem(context, "/DCIM/Camera");
        camera.addFile("/DCIM/Camera/a.jpg", 300);
        camera.addFile("/DCIM/Camera/b.jpg", 200);
        camera.selected = true;
        pictures.addItem(camera);
        pictures.setTotalLength(0); // as the continue list left it

        pictures.prepareRetransmission();
        Completable.complete().subscribeOn(Schedulers.single()).blockingAwait(); // the count's turn there
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, pictures.getTotalLength());
        assertTrue(sent.toString(), sent.contains("32:518"));
    }
}
