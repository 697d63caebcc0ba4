/*
 * Makes an image entry with action type 1 and category 1, using the image icon and name string.
 */
package app.action2;

import android.content.Context;

import com.fm.datamigration.sony.R;

public class ImageAction extends ActionItem {
    public ImageAction(Context context) {
        super(context);
        this.actionType = 1;
        this.iconResId = R.drawable.action_image;
        this.name = context.getString(R.string.action_name_image);
        this.nameResId = R.string.action_name_image;
        this.category = 1;
    }
}
