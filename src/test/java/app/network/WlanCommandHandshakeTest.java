package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The command channel's handshake over loopback: the new phone (role 1) listens on the command
 * port, the old phone (role 0) connects to the peer address, and the protocol headers cross once
 * each way, so each end reports message 4 with result 0 and the old phone gets the new phone's
 * free space (message 27).
 */
@RunWith(RobolectricTestRunner.class)
public class WlanCommandHandshakeTest {

    /** A handler on its own thread that keeps a copy of each message the controller sends. */
    private static Handler recorder(String name, final BlockingQueue<Message> into) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                into.add(copy);
            }
        };
    }

    /** The first message with this code, waiting up to 20 s for it; others stay in the queue. */
    private static Message await(BlockingQueue<Message> queue, int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Message msg : queue) {
                if (msg.what == what) {
                    return msg;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void bothEndsExchangeProtocolHeaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putString(context.getContentResolver(), "migration_peer_address", "127.0.0.1");
        BlockingQueue<Message> receiverMsgs = new LinkedBlockingQueue<>();
        BlockingQueue<Message> senderMsgs = new LinkedBlockingQueue<>();
        Handler receiverHandler = recorder("receiver", receiverMsgs);
        Handler senderHandler = recorder("sender", senderMsgs);
        WlanTransferController receiver = new WlanTransferController(context, new WeakReference<>(receiverHandler), null);
        WlanTransferController sender = new WlanTransferController(context, new WeakReference<>(senderHandler), null);
        try {
            receiver.startSession(1);
            sender.startSession(0);

            Message receiverReady = await(receiverMsgs, 4);
            assertNotNull("the new phone never got the old phone's header", receiverReady);
            assertEquals(0, receiverReady.arg1);
            Message senderReady = await(senderMsgs, 4);
            assertNotNull("the old phone never got the new phone's header", senderReady);
            assertEquals(0, senderReady.arg1);
            Message freeSpace = await(senderMsgs, 27);
            assertNotNull(freeSpace);
            assertTrue(freeSpace.obj instanceof Long);
        } finally {
            sender.releaseThreads();
            receiver.releaseThreads();
            receiverHandler.getLooper().quit();
            senderHandler.getLooper().quit();
        }
    }
}
