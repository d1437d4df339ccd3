/*
 * Handles a tap on a history header. It rebuilds a City from the stored id and name, sets fromCity
 * for mode 1 or toCity otherwise, fills the label and closes cityDialog.
 */
package myrunner.app.bus.search;

import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import myrunner.app.data.City;

class HistoryItemClickListener extends BusSearchFragment.CityPickerListener {
    final BusSearchFragment fragment;

    HistoryItemClickListener(BusSearchFragment busSearchFragment, TextView label, int mode) {
        busSearchFragment.super(label, mode);
        fragment = busSearchFragment;
    }

    @Override
    public void onClick(View v) {
        // The tag is the historyCities index set by addHistoryHeaders; history picks are not added
        // to the history again.
        int position = (Integer) v.getTag();
        fragment.historyCities.get(position);
        City city = new City(Parcel.obtain());
        city.id = fragment.historyCities.get(position).id;
        city.title = fragment.historyCities.get(position).name;
        if (mode == 1)
            fragment.fromCity = city;
        else fragment.toCity = city;
        label.setText(fragment.historyCities.get(position).name);
        fragment.cityDialog.dismiss();
    }
}
