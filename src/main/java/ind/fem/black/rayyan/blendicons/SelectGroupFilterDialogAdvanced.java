/*
 * Shows the keys of FilterUtils.filterMap in sorted order as a multi-choice dialog. It pre-checks
 * the names saved for BlendActivity.iconPackID, and on OK it stores two to four picks as one
 * comma-joined string. LoadSelections runs before the builder so that its index list can seed the
 * checked items. onSelection replaces selectedFilters on each toggle, and onPositive checks its
 * size, writes through BlendActivity.db and then opens the icon-shape chooser. BlendActivity.db is
 * assigned first because both LoadSelections and SaveSelections read it.
 */
package ind.fem.black.rayyan.blendicons;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.filters.FilterActivityAdvanced;
import ind.fem.black.rayyan.blendicons.filters.FilterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectGroupFilterDialogAdvanced extends DialogFragment {
    List<String> filterNames;
    /**
     * Indexes of the pre-checked items handed to the builder, or null when none is checked.
     */
    Integer[] integerValuestemp;
    /**
     * The current picks, kept sorted; LoadSelections seeds it and onSelection replaces it.
     */
    List<String> selectedFilters;
    List<Integer> integerValues;
    List<Boolean> values;
    /**
     * Names parsed from the stored comma-joined string.
     */
    List<String> selectedItems = new ArrayList<String>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BlendActivity.db = MySQLiteHelper.getInstance(getActivity());
        boolean flag = false;
        filterNames = new ArrayList<String>(FilterUtils.filterMap.keySet());
        selectedFilters = new ArrayList<String>();
        values = new ArrayList<Boolean>();
        integerValues = new ArrayList<Integer>();
        // Must be sorted before LoadSelections, because the indexes it records refer to this
        // order, which is also the order of the dialog's items.
        Collections.sort(filterNames);
        LoadSelections();
        CharSequence[] filterNamesArray = filterNames.toArray(new CharSequence[filterNames.size()]);
        for (Boolean value : values) {
            if (value) {
                flag = true;
                break;
            }
        }
        // integerValues gains an entry exactly when values gains true, so this hands the builder
        // null instead of an empty array when no saved name matched.
        if (flag) {
            integerValuestemp = integerValues.toArray(new Integer[integerValues.size()]);
        } else {
            integerValuestemp = null;
        }

        // With autoDismiss(false), a button press does not close the dialog, so onPositive can
        // keep it open after a rejected count and must dismiss it itself.
        // alwaysCallMultiChoiceCallback runs onSelection on every toggle, keeping selectedFilters
        // current before OK is pressed.
        MaterialDialog.Builder builderr = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_filters)
                .autoDismiss(false)
                .items(filterNamesArray)
                .itemsCallbackMultiChoice(integerValuestemp, new MaterialDialog.ListCallbackMultiChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Collects the first which.length texts; the set drops repeats and the
                        // sort restores alphabetical order, e.g. picks "B","A" become [A, B].
                        HashSet<String> tempSet = new HashSet<String>();
                        for (int i = 0; i < which.length; i++) {
                            tempSet.add(text[i].toString());
                        }
                        ArrayList<String> result = new ArrayList(tempSet);
                        selectedFilters = result;
                        Collections.sort(selectedFilters);
                        return true;
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Boolean wantToCloseDialog = false;

                        // Only two to four picks are accepted. One pick shows the minimum toast
                        // and five show the maximum toast, and both leave the dialog open. Three
                        // picks are saved, the shape chooser opens, and then the dialog closes.
                        if (selectedFilters.size() < 2) {
                            Toast.makeText(getActivity(), R.string.min_filter_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            if (selectedFilters.size() > 4) {
                                Toast.makeText(getActivity(), R.string.max_filter_msg, Toast.LENGTH_LONG).show();
                            } else {
                                wantToCloseDialog = true;
                                SaveSelections();
                                FilterActivityAdvanced.showSingleChoice(R.array.icon_shape, R.string.choose_iconshape, getActivity());
                            }
                        }
                        if (wantToCloseDialog) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()

                .positiveText(R.string.ok)
                .negativeText(R.string.cancel);
        return builderr.build();
    }

    /**
     * Nothing is stored when iconPackID is negative; otherwise
     * FilterActivityAdvanced.stringFilterValue is set to the same string that goes to the
     * database.
     */
    private void SaveSelections() {
        String savedItems = getSavedFilterNames();
        if (BlendActivity.iconPackID >= 0) {
            BlendIconEntity entity = new BlendIconEntity();
            entity.setId(BlendActivity.iconPackID);
            entity.setFilterValue(savedItems);
            BlendActivity.db.updateBlendIcon(entity);
            FilterActivityAdvanced.stringFilterValue = savedItems;
        }
    }

    /**
     * Joins with commas and no trailing separator, e.g. [A, B, C] gives "A,B,C"; an empty list
     * gives "".
     */
    private String getSavedFilterNames() {
        String savedItems = "";
        int count = selectedFilters.size();
        for (int i = 0; i < count; i++) {
            if (savedItems.length() > 0) {
                savedItems = savedItems + "," + selectedFilters.get(i);
            } else {
                savedItems = savedItems + selectedFilters.get(i);
            }
        }
        return savedItems;
    }

    /**
     * Fills values, integerValues and selectedFilters in step with filterNames, so index i in each
     * refers to the same item. Saved names that are no longer in filterNames are ignored.
     */
    private void LoadSelections() {
        BlendIconEntity entity = null;
        // A negative id or no stored row leaves all three lists empty, so the dialog opens with
        // nothing checked.
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            String savedItems = entity.getFilterValue();
            if (savedItems != null) {
                // String.split turns "A,C" into [A, C]; an empty stored string yields [""], which
                // matches no name.
                selectedItems.addAll(Arrays.asList(savedItems.split(",")));
            }
            for (int i = 0; i < filterNames.size(); i++) {
                String currentItem = filterNames.get(i);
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
