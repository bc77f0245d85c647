/*
 * Backs a settings list of text rows. Positions listed in headerPositions are drawn with a header
 * layout, and all other positions with an item layout holding a label and a progress bar. Rows are
 * appended through addItem, and at most one item row, the one at progressPosition, shows its
 * progress bar.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlevio.fenlevio.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class SettingsAdapter extends BaseAdapter
{
    public final ArrayList<String> items = new ArrayList<>();
    public final LayoutInflater inflater;
    public final TreeSet<Integer> headerPositions = new TreeSet<>();
    /**
     * -1 matches no position, so by default every progress bar is hidden; setting it to 2 shows
     * the spinner on row 2 only.
     */
    public int progressPosition = -1;
    public static class ViewHolder
    {
        public TextView label;
        public ProgressBar progressBar;
    }

    public SettingsAdapter(Context context)
    {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String item)
    {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must cover both values returned by getItemViewType, 0 for items and 1 for headers, so
        // that the list recycles views only between rows of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        boolean isHeader = headerPositions.contains(position);
        View view;
        if (convertView == null)
        {
            holder = new ViewHolder();
            if (isHeader)
            {
                view = isHeader ? inflater.inflate(R.layout.settings_header, parent, false) : null;
            }
            else
            {
                view = inflater.inflate(R.layout.settings_item, parent, false);
                holder.label = view.findViewById(R.id.text);
                holder.progressBar = view.findViewById(R.id.progressBar);
            }
            if (view != null) view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }
        // Header holders keep null fields, so these checks skip binding for headers, and header
        // rows show only their layout.
        if (holder.label != null)
        {
            holder.label.setText(items.get(position));
        }
        if (holder.progressBar != null)
        {
            holder.progressBar.setVisibility(position == progressPosition? View.VISIBLE: View.GONE);
        }
        return view;
    }
}
