/*
 * Builds the country list each time the view is created. Every region libphonenumber supports
 * becomes a CountryCode that pairs the region's display name in the device language with its
 * calling code, and the list is sorted by name. The ListView shows each entry through toString. A
 * tap hands the entry at that position to the listener set by setOnCountryCodeSelectedListener,
 * then dismisses the sheet.
 */
package com.selrifen.v5.ui.screen.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selrifen.v5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Bottom sheet listing the countries libphonenumber knows with their calling codes ("+84"); the
 * one tapped goes to the listener and the sheet closes.
 */
public class CountryCodeBottomSheetDialog extends BottomSheetDialogFragment {

    public interface OnCountryCodeSelectedListener {
        void onCountryCodeSelected(CountryCode countryCode);
    }

    /**
     * Ordering uses the name only, so regions that share a code, such as the United States and
     * Canada (both +1), stay as separate rows placed by their names.
     */
    public static class CountryCode implements Comparable<CountryCode> {
        private final String name;
        private final String code;

        public CountryCode(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        @Override
        public int compareTo(CountryCode other) {
            return name.compareTo(other.name);
        }

        @Override
        public String toString() {
            // This is the row text the ArrayAdapter shows, e.g. "Vietnam (+84)".
            return name + " (" + code + ")";
        }
    }

    /**
     * May be left unset; a tap then just closes the sheet.
     */
    private OnCountryCodeSelectedListener listener;

    public void setOnCountryCodeSelectedListener(OnCountryCodeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.com_gamota_dialog_country_code, container, false);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        final List<CountryCode> codes = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            // A Locale with an empty language and the region code gives that country's name in the
            // device's default language, e.g. region "VN" becomes "Vietnam" in English.
            codes.add(new CountryCode(new Locale("", region).getDisplayCountry(),
                    "+" + util.getCountryCodeForRegion(region)));
        }
        // getSupportedRegions returns a set with no defined order, so the list is sorted to get a
        // stable alphabetical display.
        Collections.sort(codes);
        ListView list = view.findViewById(R.id.com_gamota_country_code_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, codes));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listener != null) {
                    // position indexes codes directly because the adapter shows this same list in
                    // the same order.
                    listener.onCountryCodeSelected(codes.get(position));
                }
                dismiss();
            }
        });
        return view;
    }
}
