/*
 * Lists the names of the installed icon packs found through CommonUI as a multi-choice dialog, and
 * pre-checks the names saved for BlendActivity.iconPackID. On OK it stores the chosen display
 * names and their package names as two comma-joined strings. The flow matches the filter dialog:
 * LoadSelections seeds the checked indexes, onSelection replaces iconPacks on each toggle, and
 * onPositive validates before SaveSelections writes through BlendActivity.db. Choosing more than
 * two packs also needs CommonUI.showFullVersion to be true.
 */
package ind.fem.black.rayyan.blendicons;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SelectIconPackDialog extends DialogFragment {
    List<String> packages;
    /**
     * The current chosen display names, kept sorted; LoadSelections seeds it and onSelection
     * replaces it.
     */
    ArrayList<String> iconPacks;
    Integer[] integerValuestemp;
    List<String> iconPackName;
    List<Integer> integerValues;
    List<Boolean> values;
    /**
     * Display names parsed from the stored comma-joined string.
     */
    ArrayList<String> selectedItems = new ArrayList<String>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BlendActivity.db = MySQLiteHelper.getInstance(getActivity());
        boolean flag = false;
        iconPacks = new ArrayList<String>();
        packages = CommonUI.getIconPacks(getActivity());
        iconPackName = CommonUI.getIconPackNames(packages, getActivity());
        values = new ArrayList<Boolean>();
        integerValues = new ArrayList<Integer>();
        // Must run after iconPackName is set, since it walks that list; the recorded indexes
        // follow iconPackName's order as returned, which is not sorted here.
        LoadSelections();
        CharSequence[] iconPackNamearray = iconPackName.toArray(new CharSequence[iconPackName.size()]);
        for (Boolean value : values) {
            if (value) {
                flag = true;
                break;
            }
        }
        // integerValues is non-empty exactly when some value is true, so the builder gets null
        // rather than an empty array when nothing saved matched.
        if (flag) {
            integerValuestemp = integerValues.toArray(new Integer[integerValues.size()]);
        } else {
            integerValuestemp = null;
        }

        // autoDismiss(false) keeps the dialog up after a rejected count, and
        // alwaysCallMultiChoiceCallback keeps iconPacks current with each toggle.
        MaterialDialog.Builder builderr = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_iconpacks)
                .autoDismiss(false)
                .items(iconPackNamearray)
                .itemsCallbackMultiChoice(integerValuestemp, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Deduplicates the selected texts and sorts them, e.g. "Y","X" become [X,
                        // Y].
                        HashSet<String> tempSet = new HashSet<String>();
                        for (int i = 0; i < which.length; i++) {
                            tempSet.add(text[i].toString());
                        }
                        ArrayList<String> result = new ArrayList(tempSet);
                        iconPacks = result;
                        Collections.sort(iconPacks);
                        return true;
                    }
                })

                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Boolean wantToCloseDialog = false;
                        // Checks run in order: one pack shows the minimum toast; three without the
                        // full version open the pro dialog; three with it are saved and the dialog
                        // closes; five with it show the maximum toast; five without it open the
                        // pro dialog, because that check comes first.
                        if (iconPacks.size() < 2) {
                            Toast.makeText(getActivity(), R.string.min_iconpack_msg, Toast.LENGTH_SHORT).show();
                        } else if (iconPacks.size() > 2 && !CommonUI.showFullVersion(getActivity())) {
                            CommonUI.showProDialog(getActivity());
                        } else {
                            if (iconPacks.size() > 4) {
                                Toast.makeText(getActivity(), R.string.max_iconpack_msg, Toast.LENGTH_LONG).show();
                            } else {
                                wantToCloseDialog = true;
                                SaveSelections();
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
     * Nothing is stored when iconPackID is negative. The two strings are built from the same
     * iconPacks order, so entry i in each refers to the same pack.
     */
    private void SaveSelections() {
        String savedItems = getSavedItems();
        String savedPackageItems = getSavedPackageNames();
        if (BlendActivity.iconPackID >= 0) {
            BlendIconEntity entity = new BlendIconEntity();
            entity.setId(BlendActivity.iconPackID);
            entity.setSelectedIconPacks(savedItems);
            entity.setSelectedIconPackPackageName(savedPackageItems);
            BlendActivity.db.updateBlendIcon(entity);
        }
    }

    /**
     * Joins the display names with commas, e.g. [X, Y] gives "X,Y"; an empty list gives "".
     */
    private String getSavedItems() {
        String savedItems = "";
        int count = iconPacks.size();
        for (int i = 0; i < count; i++) {
            if (savedItems.length() > 0) {
                savedItems = savedItems + "," + iconPacks.get(i);
            } else {
                savedItems = savedItems + iconPacks.get(i);
            }
        }
        return savedItems;
    }

    /**
     * Converts each chosen display name to its mapped value through getIconPackMap, keeping the
     * same order and comma layout as getSavedItems.
     */
    private String getSavedPackageNames() {
        String savedItems = "";
        Map<String, String> iconPackNames = CommonUI.getIconPackMap(packages, getActivity());
        int count = iconPacks.size();
        for (int i = 0; i < count; i++) {
            if (savedItems.length() > 0) {
                savedItems = savedItems + "," + iconPackNames.get(iconPacks.get(i));
            } else {
                savedItems = savedItems + iconPackNames.get(iconPacks.get(i));
            }
        }
        return savedItems;
    }

    private void LoadSelections() {
        BlendIconEntity entity = null;
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            String savedItems = entity.getSelectedIconPacks();
            if (savedItems != null) {
                // String.split turns "X,Y" into [X, Y]; an empty stored string yields [""], which
                // matches no pack name.
                selectedItems.addAll(Arrays.asList(savedItems.split(",")));
            }
            for (int i = 0; i < iconPackName.size(); i++) {
                String currentItem = iconPackName.get(i);
                if (selectedItems.contains(currentItem)) {
                    values.add(true);
                    integerValues.add(i);
                    iconPacks.add(currentItem);
                } else {
                    values.add(false);
                }
            }
        }
    }
}
