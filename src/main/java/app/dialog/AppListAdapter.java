/*
 * ListView adapter showing each app's icon and name, with a check mark that is visible only when
 * the app is checked. Row views are reused through a holder stored in the view tag. A null list
 * counts as zero rows.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.AppItemInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppListAdapter extends BaseAdapter{
    private CopyOnWriteArrayList<AppItemInfo> items;

    private Context context;

    public AppListAdapter(Context context, CopyOnWriteArrayList<AppItemInfo> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the AppItemInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppItemHolder holder;
        // A new view is inflated with the parent only for layout params (attach is false), and its
        // holder is stored as the tag so a recycled view skips the findViewById calls.
        if (convertView == null) {
            holder = new AppItemHolder();
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.app_item_list, parent, false);
            holder.iconView = convertView.findViewById(R.id.app_icon);
            holder.checkboxView = convertView.findViewById(R.id.app_checkbox);
            holder.nameView = convertView.findViewById(R.id.app_name);
            convertView.setTag(holder);
        } else {
            holder = (AppItemHolder) convertView.getTag();
        }

        // The list is copy-on-write and can change between getCount and getView. If the position
        // is no longer in range, a recycled view keeps its earlier content instead of throwing.
        if (items != null && items.size() > position) {
            AppItemInfo item = items.get(position);
            holder.iconView.setImageBitmap(item.getBitmap());

            if (item.isCheck()) {
                holder.checkboxView.setVisibility(View.VISIBLE);
            }else {
                holder.checkboxView.setVisibility(View.GONE);
            }

            holder.nameView.setText(item.getName());
        }

        return convertView;
    }

    class AppItemHolder {
        ImageView iconView;
        ImageView checkboxView;
        TextView nameView;
    }
}
