/*
 * Handles a tap on a city row in the picker. It stores the city as fromCity for mode 1 or toCity
 * otherwise, records it in the history, writes its name into the label and closes cityDialog.
 */
package myrunner.app.bus.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class CityItemClickListener extends BusSearchFragment.CityPickerListener {

    final BusSearchFragment outer;

    CityItemClickListener(BusSearchFragment busSearchFragment, TextView label, int mode) {
        busSearchFragment.super(label, mode);
        outer = busSearchFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // history headers come before the city rows
        if (outer.cityListView.getHeaderViewsCount() > 0) {
            // With three history headers, a tap on the first city row arrives as position 3 and
            // becomes index 0 in filteredCities.
            position = position - outer.cityListView.getHeaderViewsCount();
        }
        if (mode == 1) {
            outer.fromCity = outer.filteredCities.get(position);
            outer.addToHistory(outer.fromCity);
        } else {
            outer.toCity = outer.filteredCities.get(position);
            outer.addToHistory(outer.toCity);
        }
        label.setText(outer.filteredCities.get(position).title);
        outer.cityDialog.dismiss();
    }
}
