/*
 * Shows each scan item of an action as a single-line row with its name. Positions index the list
 * returned by action.getItems() in the constructor, and the count is that list's size.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fm.datamigration.sony.R;
import com.fm.datamigration.sony.data.ActionBase;

import app.action.ScanItem;

import java.util.List;

public class ActionDetailItemAdapter extends BaseDetailAdapter {
    private final List<ScanItem> data;
    private LayoutInflater inflater;
    private Context context;

    public ActionDetailItemAdapter(Context context, ActionBase action) {
        this.context = context;

        this.data = action.getItems();
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The superclass binds first, then this row's name text is set on top.
        super.onBindViewHolder(holder, position);
        bindName((DetailViewHolder) holder, getDetailItem(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent view, so the root's layout params are not resolved against the
        // list.
        View view = inflater.inflate(R.layout.action_item_detail_sigle_line, null);
        DetailViewHolder holder = new DetailViewHolder(view);
        holder.nameView = (TextView) view.findViewById(R.id.action_item_detail_single_name);
        return holder;
    }

    private void bindName(DetailViewHolder holder, ScanItem item) {
        holder.nameView.setText(item.name);
    }

    private class DetailViewHolder extends BaseViewHolder {

        public TextView nameView;

        public DetailViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public View getItemView() {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ScanItem getDetailItem(int position) {
        return data.get(position);
    }
}
