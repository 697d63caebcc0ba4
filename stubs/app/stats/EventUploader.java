// Stand-in for the statistics server upload: the code names no server, so events are written to the log.
package app.stats;

import android.content.ContentValues;

import app.util.Logger;

/**
 * Sends one queued statistics event. Returns true when the event went out.
 */
public class EventUploader {
    public boolean upload(ContentValues event) {
        Logger.info("EventUploader", "event " + event);
        return true;
    }
}
