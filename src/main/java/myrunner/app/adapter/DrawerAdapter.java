/*
 * Fills the navigation drawer with one row per item, each showing an icon and a title. Unlike the
 * other adapters it keeps no list of its own and reads items back through getItem from the
 * superclass.
 */
package myrunner.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.data.DrawerItem;

/**
* This class is used as a adapter for the item of the drawer.
*/
public class DrawerAdapter
       extends ArrayAdapter<DrawerItem> {

    BaseActivity activity;

    public DrawerAdapter(BaseActivity activity, int resource, ArrayList<DrawerItem> items) {
        super(activity, resource, items);
        this.activity = activity;
    }

    private View createView(ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.adapter_drawer, viewGroup, false);
    }

    private void bindView(final int position, View view) {
        ImageView iconIV = (ImageView) view.findViewById(R.id.iconIV);
        TextView nameTV = (TextView) view.findViewById(R.id.nameTV);

        // getItem reads from the list given to the superclass, so changes made through the
        // adapter's own add or remove show here.
        DrawerItem item = getItem(position);

        // icon is used as a drawable resource id, so it must name an existing image resource.
        iconIV.setImageResource(item.icon);
        nameTV.setText(item.title);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null)
            view = createView(viewGroup);

        bindView(position, view);

        return view;
    }
}
