package com.fm.datamigration.sony.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;

import app.contact.ContactAction;
import app.migration.MigrationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * Before the share starts, the old phone's total is the sum of its selected actions, which sit
 * in the full sender list.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderTotalTest {

    @Test
    public void senderTotalSumsTheFullListBeforeTheShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field instance = MigrationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh start, no list switched yet
        MigrationConfig.getInstance(context).setMode(0);
        MigrationData data = MigrationData.getInstance(context);
        ContactAction contacts = new ContactAction(context, new WeakReference<Handler>(null));
        contacts.setTotalLength(1550);
        data.addAction(contacts, false);

        assertEquals(1550, data.updateTotalLength());
    }
}
