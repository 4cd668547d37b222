/*
 * Supplies a list view with one row per title: each row is inflated from the drawer menu item
 * layout and shows the title and the icon resource at the same position. The row count comes from
 * the title array alone, so the icon array must be at least as long.
 */
package insight.streeteagle.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MenuListAdapter extends BaseAdapter {
    private Context context;
    private String[] mTitle, mSubTitle;
    private int[] mIcon ;
    private LayoutInflater inflater;

    public MenuListAdapter(Context context, String[] title, String[] subtitle, int[] icon) {
        this.context = context;
        this.mTitle = title;
        this.mSubTitle = subtitle;
        this.mIcon = icon;
    }

    @Override
    public int getCount() {
        // The count comes from the titles only. An icon array shorter than the titles makes
        // getView throw ArrayIndexOutOfBoundsException at the first missing position.
        return mTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row. Passing parent with false gives the row its layout params
        // without attaching it, because the list attaches the row itself.
        View itemView = inflater.inflate(R.layout.drawer_menu_item, parent, false);

        TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

        txtTitle.setText(mTitle[position]);
        icon.setImageResource(mIcon[position]);

        return itemView;
    }
}
