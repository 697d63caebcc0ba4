/*
 * Callback with an empty default for action state changes; subclasses override
 * onActionStateChanged to react.
 */
package app.dialog;

import com.fm.datamigration.sony.data.ActionBase;

public class ActionListener {

    public void onActionStateChanged(ActionBase action, boolean startCheck){}
}
