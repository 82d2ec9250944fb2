/*
 * Builds a single-choice list of rows, one per string in a resource array, and keeps the chosen
 * index in an int preference. The constructor inflates each row into the parent, a checkbox row
 * when useRadioButtons is set and a checkmark row otherwise, then marks the row whose index equals
 * the stored or default value. Clicking a row saves its index, refreshes the marks and notifies
 * the listener with the key and index.
 */
package com.evrario.component;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;

import java.util.ArrayList;
import java.util.List;

public class SingleItemCheckedList {

    public interface OnItemSelectedListener {
        void onItemSelected(String prefKey, int selectedIndex);
    }

    private List<SingleItemCheckedItem> buttons = new ArrayList<>();
    private boolean useRadioButtons;
    private String preferenceKey;
    private int prefValue;
    private OnItemSelectedListener mOnItemSelectedListener;

    public SingleItemCheckedList(final ViewGroup parent, int labelArray, String preferenceKey,
                                 int defaultPrefValue, OnItemSelectedListener listener,
                                 boolean useRadioButtons) {

        // With an empty key no preference is read, the default is used and preferenceKey stays
        // null.
        if (!TextUtils.isEmpty(preferenceKey)) {
            this.preferenceKey = preferenceKey;
            this.prefValue = LogicUtil.getIntPref(parent.getContext(), preferenceKey,
                    defaultPrefValue);
        }
        else
            this.prefValue = defaultPrefValue;

        mOnItemSelectedListener = listener;

        this.useRadioButtons = useRadioButtons;

        String[] labels = parent.getContext().getResources().getStringArray(labelArray);

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        for (int i = 0; i < labels.length; i++) {

            ViewGroup vwParentButton;
            SingleItemCheckedItem singleItemCheckedItem;

            if (useRadioButtons) {
                vwParentButton = (ViewGroup) inflater
                        .inflate(R.layout.single_item_checked_list_button_delete_account,
                                parent, false);
                singleItemCheckedItem = new RadioSingleItemCheckedItem(vwParentButton);
            }
            else {
                vwParentButton =
                        (ViewGroup) inflater.inflate(R.layout.single_item_checked_list_button,
                                parent, false);
                singleItemCheckedItem = new SingleItemCheckedItem(vwParentButton);
            }

            singleItemCheckedItem.tvButtonLabel.setText(labels[i]);

            // Copies the loop index so each click handler keeps its own row's position; row i
            // stores i.
            final int finalI = i;

            vwParentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    prefValue = finalI;

                    LogicUtil.setIntPref(view.getContext(), preferenceKey, prefValue);

                    // Refreshing after saving leaves only the clicked row shown as checked.
                    setCheckmarkVisible(prefValue);

                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(preferenceKey, prefValue);
                    }

                }
            });

            buttons.add(singleItemCheckedItem);

            parent.addView(vwParentButton);
        }

        // A value outside 0 to rows minus one leaves every row unchecked, as no index matches.
        setCheckmarkVisible(prefValue);
    }

    /**
     * Only changes the marks, not prefValue or the stored preference. Example: with three rows, 1
     * checks the second row and clears the first and third.
     */
    public void setCheckmarkVisible(int prefValue) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(prefValue == i);
        }
    }

    public int getPrefValue() {
        return prefValue;
    }

    /**
     * The plain row hides its checkmark with INVISIBLE, which keeps its space so the label does
     * not shift.
     */
    private static class SingleItemCheckedItem {

        public ViewGroup vwParentButton;
        public TextView tvButtonLabel;
        public View ivCheckMark;

        public SingleItemCheckedItem(ViewGroup vwParentButton) {
            this.vwParentButton = vwParentButton;
            this.tvButtonLabel = (TextView)vwParentButton.findViewById(R.id.tvButtonLabel);
            this.ivCheckMark = vwParentButton.findViewById(R.id.ivCheckMark);
        }

        public void setChecked(boolean checked) {
            ivCheckMark.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The radio layout's ivCheckMark must be a CheckBox, since the constructor casts it; checking
     * sets its state instead of its visibility.
     */
    private static class RadioSingleItemCheckedItem extends SingleItemCheckedItem {

        public CheckBox ivCheckMarkBox;

        public RadioSingleItemCheckedItem(ViewGroup vwParentButton) {
            super(vwParentButton);
            ivCheckMarkBox = (CheckBox) ivCheckMark;

            FontLoader.set(tvButtonLabel.getContext(),
                    tvButtonLabel,
                    0);
        }

        public void setChecked(boolean checked) {
            ivCheckMarkBox.setChecked(checked);
        }

    }

}
