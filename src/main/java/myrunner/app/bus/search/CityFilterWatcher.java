/*
 * Reacts to every edit of the city search box: it removes the history headers, adds them back only
 * when the box is empty, then narrows filteredCities to names starting with the typed text.
 */
package myrunner.app.bus.search;

import android.text.Editable;
import android.widget.TextView;

import java.util.Locale;

class CityFilterWatcher extends BusSearchFragment.CityPickerListener {
    final BusSearchFragment fragment;

    CityFilterWatcher(BusSearchFragment busSearchFragment, TextView label, int mode) {
        busSearchFragment.super(label, mode);
        fragment = busSearchFragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.clearHeaderViews();
        String filterableString = fragment.searchEditText.getText().toString().toLowerCase(Locale.getDefault());
        if (filterableString.length() == 0) {
            fragment.addHistoryHeaders(fragment.cityListView, label, mode);
        }

        fragment.filterCities(filterableString);
    }
}
