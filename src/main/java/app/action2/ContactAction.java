/*
 * Makes a contact entry with action type 0 and category 1, using the contact icon and name string.
 */
package app.action2;

import android.content.Context;

import com.fm.datamigration.sony.R;

public class ContactAction extends ActionItem {
    public ContactAction(Context context) {
        super(context);
        this.actionType = 0;
        this.iconResId = R.drawable.action_contact;
        this.name = context.getString(R.string.action_name_contact);
        this.nameResId = R.string.action_name_contact;

        this.category = 1;
    }
}
