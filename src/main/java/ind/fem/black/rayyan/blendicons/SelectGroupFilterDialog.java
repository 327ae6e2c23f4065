/*
 * Shows a multi-choice list of every filter name in FilterUtils.filterMap, sorted, with the
 * filters saved on the current blend icon record already checked. That record is the one at
 * BlendActivity.iconPackID, read and written through the helper this class stores in
 * BlendActivity.db. OK accepts two to four checked filters. When a record id is set, it saves them
 * comma-joined to the filterValue column and to FilterActivity.stringFilterValue, then opens the
 * icon shape choice.
 */
package ind.fem.black.rayyan.blendicons;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.filters.FilterActivity;
import ind.fem.black.rayyan.blendicons.filters.FilterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectGroupFilterDialog extends DialogFragment {


    List<String> selectedItems = new ArrayList<>();
    List<String> filterNames;
    List<String> selectedFilters;
    /**
     * values holds one flag per sorted filter name and integerValues the positions of the checked
     * ones; LoadSelections fills both.
     */
    List<Boolean> values;
    List<Integer> integerValues;
    /**
     * Preselected positions given to the dialog, or null when no saved filter matched, so the list
     * opens unchecked.
     */
    Integer[] integerValuestemp;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Must be set before LoadSelections, which reads the record through it.
        BlendActivity.db = MySQLiteHelper.getInstance(getActivity());

        filterNames = new ArrayList<>(FilterUtils.filterMap.keySet());

        selectedFilters = new ArrayList<String>();
        values = new ArrayList<Boolean>();
        integerValues = new ArrayList<Integer>();

        // Sorting must come before LoadSelections, because the positions it records index this
        // sorted order, which is also the order of itemsNameNew.
        Collections.sort(filterNames);

        LoadSelections();
        CharSequence[] itemsNameNew = filterNames.toArray(new CharSequence[filterNames.size()]);

        // found ends true if any flag is set; for values [false, true, false] the loop stops at
        // the second entry.
        boolean found = false;
        for (Boolean value : values) {
            found = value;
            if (found) break;
        }

        if (found) {
            integerValuestemp = integerValues.toArray(new Integer[integerValues.size()]);
        } else {
            integerValuestemp = null;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_filters)
                .autoDismiss(false)
                .items(itemsNameNew)
                .itemsCallbackMultiChoice(integerValuestemp, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // A set drops duplicate names before the selection is re-sorted into
                        // selectedFilters.
                        HashSet<String> tempSet = new HashSet<>();

                        for (int i = 0; i < which.length; i++) {
                            tempSet.add(text[i].toString());
                        }

                        ArrayList<String> result = new ArrayList<>(tempSet);

                        SelectGroupFilterDialog.this.selectedFilters = result;

                        Collections.sort(SelectGroupFilterDialog.this.selectedFilters);
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Boolean wantToCloseDialog = false;

                        if (selectedFilters.size() < 2) {
                            Toast.makeText(getActivity(), R.string.min_filter_msg, Toast.LENGTH_SHORT).show();
                        } else if (selectedFilters.size() > 4) {
                            Toast.makeText(getActivity(), R.string.max_filter_msg, Toast.LENGTH_LONG).show();
                        } else {
                            wantToCloseDialog = true;
                            SaveSelections();

                            FilterActivity.showSingleChoice(R.array.icon_shape, R.string.choose_iconshape, getActivity());
                        }
                        if (wantToCloseDialog)
                            dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel);
        return builder.build();
    }


    /**
     * Does nothing when iconPackID is below 0, though onPositive still opens the shape choice. The
     * entity carries only id and filterValue, so updateBlendIcon leaves the record's other text
     * and blob columns as they were.
     */
    private void SaveSelections() {

        String savedItems = getSavedFilterNames();

        if (BlendActivity.iconPackID >= 0) {

            BlendIconEntity blendIconEntity = new BlendIconEntity();
            blendIconEntity.setId(BlendActivity.iconPackID);
            blendIconEntity.setFilterValue(savedItems);
            BlendActivity.db.updateBlendIcon(blendIconEntity);

            FilterActivity.stringFilterValue = savedItems;

        }
    }

    /**
     * Joins with commas and no spaces, the format LoadSelections splits; ["a", "b", "c"] gives
     * "a,b,c" and an empty list gives an empty string.
     */
    private String getSavedFilterNames() {
        int i;
        int count = selectedFilters.size();

        String savedItems = "";

        for (i = 0; i < count; i++) {

            if (savedItems.length() > 0) {
                savedItems = savedItems + "," + selectedFilters.get(i);
            } else {
                savedItems = savedItems + selectedFilters.get(i);
            }
        }
        return savedItems;
    }

    /**
     * Fills values, integerValues and selectedFilters from the saved filters; all stay empty when there
     * is no saved row, and saved names no longer in filterMap are dropped.
     */
    private void LoadSelections() {
        BlendIconEntity blendIconEntity = null;
        if (BlendActivity.iconPackID >= 0) {
            blendIconEntity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }

        if (blendIconEntity != null) {

            String savedItems = blendIconEntity.getFilterValue();

            if (savedItems != null) {
                selectedItems.addAll(Arrays.asList(savedItems.split(",")));
            }

            for (int i = 0; i < filterNames.size(); i++) {
                String currentItem = filterNames.get(i);
                // Matching is exact, and i is the name's position in the sorted list, the index
                // the dialog preselects.
                if (selectedItems.contains(currentItem)) {
                    values.add(true);
                    integerValues.add(i);
                    selectedFilters.add(currentItem);
                } else {
                    values.add(false);
                }
            }
        }
    }
}
