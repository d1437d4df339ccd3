/*
 * Handles a tap on a city row in the picker. It stores the city as fromCity for mode 1 or toCity
 * otherwise, records it in the history, writes its name into the label and closes cityDialog.
 */
package myrunner.app.bus.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class CityItemClickListener extends BusSearchFragment.CityPickerListener {

    final BusSearchFragment fragment;

    CityItemClickListener(BusSearchFragment busSearchFragment, TextView label, int mode) {
        busSearchFragment.super(label, mode);
        fragment = busSearchFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // history headers come before the city rows
        if (fragment.cityListView.getHeaderViewsCount() > 0) {
            // With three history headers, a tap on the first city row arrives as position 3 and
            // becomes index 0 in filteredCities.
            position = position - fragment.cityListView.getHeaderViewsCount();
        }
        if (mode == 1) {
            fragment.fromCity = fragment.filteredCities.get(position);
            fragment.addToHistory(fragment.fromCity);
        } else {
            fragment.toCity = fragment.filteredCities.get(position);
            fragment.addToHistory(fragment.toCity);
        }
        label.setText(fragment.filteredCities.get(position).title);
        fragment.cityDialog.dismiss();
    }
}
