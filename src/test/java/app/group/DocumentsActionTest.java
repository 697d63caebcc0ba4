package app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.action.DocumentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/** The scan leaves each document unselected, so the row ends unticked with nothing to send. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsActionTest {

    @Test
    public void rowWithNoSelectedDocumentIsNotTicked() {
        Context context = RuntimeEnvironment.getApplication();
        Handler service = new Handler(Looper.getMainLooper());
        DocumentsAction documents = new DocumentsAction(context, new WeakReference<>(service));
        documents.reloadDocuments(); // no media store here: the items come next, as the scan adds them
        for (int i = 0; i < 2; i++) {
            DocumentItem document = new DocumentItem(context);
            document.selected = false;
            documents.addItem(document);
        }

        documents.finishSelection(524);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(documents.isSelected());
        assertEquals(0, documents.getSelectedCount());
    }
}
