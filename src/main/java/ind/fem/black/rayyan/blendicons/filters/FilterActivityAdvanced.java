/*
 * Lets the user pick one image filter from a sorted list, set its parameter through a dialog,
 * preview it on a grid of icons from the chosen icon pack, and save or clear the choice on the
 * database record whose id is BlendActivity.iconPackID. onCreate builds the filter list, seeds
 * per-filter defaults in the static map, restores any saved filter through loadPrefs, then starts
 * MainTask. MainTask wires up the list on the UI thread and loads the icon pack, and a nested task
 * then builds ImageAdapter and puts it on the grid. The selected filter name, its value and the
 * defaults live in static fields that the dialogs and ImageLoader read. Setting imageAdapter on
 * the grid again is how every path redraws the previews with the current filter.
 */
package ind.fem.black.rayyan.blendicons.filters;

import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.undobar.UndoBarController;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;

import ind.fem.black.rayyan.blendicons.BlendActivity;
import ind.fem.black.rayyan.blendicons.BlendIconEntity;
import ind.fem.black.rayyan.blendicons.CommonUI;
import ind.fem.black.rayyan.blendicons.ListAdapter;
import ind.fem.black.rayyan.blendicons.MySQLiteHelper;
import ind.fem.black.rayyan.blendicons.R;
import ind.fem.black.rayyan.blendicons.SelectGroupFilterDialogAdvanced;
import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterActivityAdvanced extends AppCompatActivity {

    private List<String> iconPacks = new ArrayList<String>();
    /**
     * Position of the chosen filter in filters, which is also its row in listView because the list
     * adapter is built from that same list; -1 means no row is highlighted.
     */
    private int mSelectedItem = -1;
    /**
     * Filter names shown in the list, built and sorted by createFilterList before loadPrefs runs
     * so that indexOf can find the saved filter's row.
     */
    private List<String> filters = new ArrayList<String>();
    /**
     * Text field of the numeric dialog that is currently open; it is replaced each time a dialog
     * is built, and onPositive reads the typed value from it.
     */
    public EditText iconPackName = null;
    /**
     * OK button of the most recently built input dialog, which the text watcher enables or
     * disables as the user types.
     */
    private View positiveAction;
    private IconPack iconPack;
    private ProgressBar progressBar;
    /**
     * Package name of the selected icon pack, read from the record in loadPrefs; MainTask passes
     * it to IconPack, so loadPrefs has to run before MainTask starts.
     */
    String savedItems;
    /**
     * Name of the chosen filter, compared case-insensitively everywhere; an empty string means no
     * filter is chosen. It is static so that showSingleChoice and ImageLoader can read it.
     */
    public static String filterName;
    // -111 marks that no filter value has been set
    public static float filterValue = -111;
    /**
     * Raw comma-separated value string of a saved MIXER filter, as read from the database.
     */
    public static String stringFilterValue = "";
    /**
     * Decimal string of the int colour used as the tritone high colour; both chooseColor and
     * loadPrefs parse it with Integer.valueOf.
     */
    public static String stringFilterValueForTritone = "-536902524";
    /**
     * Decimal string of the int colour used as the colour-filter mask; chooseColorFilter parses it
     * with Integer.valueOf, and saveIconsInDB stores it as-is for COLORFILTER.
     */
    public static String stringFilterValueForColorFilter = "-536902524";
    private ListView listView;
    private ListAdapter adapter;
    /**
     * Shared preview grid. Calling setAdapter(imageAdapter) on it rebuilds every cell, which
     * re-runs ImageLoader with the current filter.
     */
    public static GridView grid;
    public static ImageAdapter imageAdapter;
    /**
     * Last parameter for each filter, keyed by FilterUtils names. Dialogs read their start value
     * from here and write back only when the key already exists, so filters that init does not
     * seed never keep a value in this map.
     */
    public static Map<String, Float> map = new HashMap<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters);
        BlendActivity.mode = 2;
        // These fields are static and outlive an earlier instance of this activity, so they are
        // reset here before loadPrefs may replace them with saved colours.
        stringFilterValueForTritone = "-536902524";
        stringFilterValueForColorFilter = "-536902524";
        // The database is fetched before loadPrefs, which reads the saved record through it.
        BlendActivity.db = MySQLiteHelper.getInstance(this);
        filters = createFilterList();
        grid = (GridView) findViewById(R.id.iconpreview);
        listView = (ListView)findViewById(R.id.filterList);
        // Defaults are seeded before loadPrefs so that saved values overwrite the defaults and not
        // the other way round.
        init();
        loadPrefs();
        // Started last, because it needs savedItems and mSelectedItem, which loadPrefs has just
        // set.
        MainTask task = new MainTask();
        task.execute();
    }

    /**
     * Puts the default parameter for each filter that takes one into the shared map;
     * resetIconsInDB calls it again to throw away edits. Filters absent here, such as INVERT,
     * never get a map entry. The COLORFILTER default is the same number as the starting
     * colour-filter string.
     */
    private void init() {
        map.put(FilterUtils.CONTRAST, 2f);
        map.put(FilterUtils.REDCOLORBOOST, 1f);
        map.put(FilterUtils.GREENCOLORBOOST, 1f);
        map.put(FilterUtils.BLUECOLORBOOST, 1f);
        map.put(FilterUtils.FLIP, 0f);
        map.put(FilterUtils.BLACKFILTER, 0f);
        map.put(FilterUtils.NOISE, 0f);
        map.put(FilterUtils.SNOW, 0f);
        map.put(FilterUtils.TINT, 0f);
        map.put(FilterUtils.GAMMA, 2f);
        map.put(FilterUtils.BLUR, 5f);
        map.put(FilterUtils.PIXELATION, 0f);
        map.put(FilterUtils.SKETCH, 0f);
        map.put(FilterUtils.VIGNETTEBRIGHT, 0f);
        map.put(FilterUtils.VIGNETTEDARK, 0f);
        map.put(FilterUtils.ENGRAVE, 0f);
        map.put(FilterUtils.HUE, 6f);
        map.put(FilterUtils.CROSSHATCH, 0f);
        map.put(FilterUtils.MIXER, 0f);
        map.put(FilterUtils.SEPIA, 0.5f);
        map.put(FilterUtils.SATURATION, 2f);
        map.put(FilterUtils.WHITE_BALANCE, 200f);
        map.put(FilterUtils.DILATION, 0f);
        map.put(FilterUtils.HAZE, 75f);
        map.put(FilterUtils.SWIRL, 0.25f);
        map.put(FilterUtils.TV, 0f);
        map.put(FilterUtils.CRYSTALLIZE, 0f);
        map.put(FilterUtils.TRITONE, 0f);
        map.put(FilterUtils.WATEREFFECT, 50f);
        map.put(FilterUtils.WEAVE, 0f);
        map.put(FilterUtils.COLORFILTER, -536902524f);
        map.put(FilterUtils.RIPPLE, 0f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_reset, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_save:
                // In the full version any filter is saved. Otherwise a filter listed in
                // FilterUtils.proFilters opens the pro dialog instead of being saved, and all
                // other filters are saved.
                if (CommonUI.showFullVersion(this)) {
                    saveIconsInDB();
                    result = true;
                } else if (!CommonUI.showFullVersion(this) && !FilterUtils.proFilters.contains(filterName)) {
                    saveIconsInDB();
                    result = true;
                } else if (!CommonUI.showFullVersion(this) && FilterUtils.proFilters.contains(filterName)) {
                    CommonUI.showProDialog(this);
                    result = true;
                } else {
                    result = true;
                }
                break;
            case R.id.action_clear:
                // Clears the saved filter on the record and, on success, the selection on screen.
                resetIconsInDB();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Writes filterName and an encoded value onto the current record. It needs a record id of 0 or
     * more and a chosen filter; otherwise it only shows select_filter_msg. MIXER and TRITONE
     * append ",value" to the value already stored, COLORFILTER stores the colour string, and other
     * filters store String.valueOf(filterValue), for example 1.5f gives "1.5". When filterValue is
     * the -111 marker, the value is left unset on the entity.
     */
    private void saveIconsInDB() {
        if (BlendActivity.iconPackID >= 0 && !TextUtils.isEmpty(filterName)) {
            BlendIconEntity entity = new BlendIconEntity();
            entity.setId(BlendActivity.iconPackID);
            entity.setFilterName(filterName);
            // The int cast truncates toward zero, so -111.0 matches here, and so would -111.5.
            if ((int) filterValue != -111) {
                if (filterName.equalsIgnoreCase(FilterUtils.MIXER) || filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {
                    // The current record is read back because chooseColor has already written the
                    // tritone colour there. For example, "-16777216" plus filterValue 2 gives
                    // "-16777216,2.0", the form that loadPrefs splits back into colour and index.
                    BlendIconEntity temp = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
                    String groupfilter = temp.getFilterValue();
                    if (groupfilter.length() > 0) {
                        groupfilter += "," + String.valueOf(filterValue);
                    } else {
                        groupfilter += String.valueOf(filterValue);
                    }
                    entity.setFilterValue(groupfilter);
                } else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
                    entity.setFilterValue(stringFilterValueForColorFilter);
                } else {
                    entity.setFilterValue(String.valueOf(filterValue));
                }
            }

            // updateBlendIcon returns a count; the confirmation appears only when it is greater
            // than zero.
            int res = BlendActivity.db.updateBlendIcon(entity);
            if (res > 0) {
                new UndoBarController.UndoBar(this).message(R.string.save_filters_msg).duration(3000).show();
            }
        } else {
            new UndoBarController.UndoBar(this).message(R.string.select_filter_msg).duration(3000).show();
        }
    }

    /**
     * Clears the filter name and marks the value -111 on the record. Only if the update changes a
     * row does it clear the static selection, reseed the defaults and set both adapters again, so
     * the previews lose the filter and the list loses its highlight. It does nothing when no
     * filter is chosen.
     */
    private void resetIconsInDB() {
        if (BlendActivity.iconPackID >= 0 && !TextUtils.isEmpty(filterName)) {
            BlendIconEntity entity = new BlendIconEntity();
            entity.setId(BlendActivity.iconPackID);
            entity.setFilterName("");
            if ((int) filterValue != -111) {
                entity.setFilterValue(String.valueOf(-111));
            }
            int res = BlendActivity.db.updateBlendIcon(entity);
            if (res > 0) {
                filterName = "";
                filterValue = -111;
                // Restores the default parameters, dropping any values entered since the activity
                // opened.
                init();
                grid.setAdapter(imageAdapter);
                mSelectedItem = -1;
                listView.setAdapter(adapter);
                adapter.setSelectedPosition(mSelectedItem);
            }
        }
    }

    /**
     * Restores the saved filter from the record, decoding the value the way saveIconsInDB encoded
     * it for each filter type. If the record has no filter name, filterName becomes an empty
     * string. Each decoded value is copied into the map only when the filter has a default there.
     */
    private void loadPrefs() {
        BlendIconEntity entity = null;
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            savedItems = entity.getSelectedIconPackPackageName();
            String name = entity.getFilterName();
            if (!TextUtils.isEmpty(name)) {
                filterName = name;
                // A saved filter that is not in this device's list, such as one added only on
                // newer Android versions, leaves mSelectedItem at -1.
                if (filters.contains(filterName)) {
                    mSelectedItem = filters.indexOf(filterName);
                }
                String nameValue = entity.getFilterValue();
                if (filterName.equalsIgnoreCase(FilterUtils.MIXER)) {
                    if (nameValue != null) {
                        stringFilterValue = nameValue;
                        // MIXER takes its value from the last comma-separated item; for example
                        // "…,4.0" gives 4.0. If that item does not parse, filterValue keeps its
                        // previous value.
                        List<String> selectedItems = Arrays.asList(stringFilterValue.split(","));
                        try {
                            filterValue = Float.valueOf(selectedItems.get(selectedItems.size() - 1));
                        } catch (NumberFormatException e) {
                            System.out.print("NFE>>>>>>");
                        }
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                    }
                } else if (filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {
                    if (nameValue != null) {
                        List<String> items = new ArrayList<>();
                        items.addAll(Arrays.asList(nameValue.split(",")));
                        // TRITONE "-16777216,3.0" gives the colour string "-16777216" and a
                        // filterValue of 3.0; a single item is taken as the colour alone, with a
                        // filterValue of 0.
                        if (items.size() > 1) {
                            stringFilterValueForTritone = items.get(0);
                            filterValue = Float.valueOf(items.get(1));
                        } else {
                            stringFilterValueForTritone = nameValue;
                            filterValue = 0f;
                        }
                        // The restored colour is applied to the tritone filter at once, so the
                        // first preview already uses it.
                        FilterUtils.TritoneFilter.setHighColor(Integer.valueOf(stringFilterValueForTritone));
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                    }
                } else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
                    if (nameValue != null) {
                        // Only the colour string comes from the stored value; filterValue is not
                        // parsed from it and keeps whatever it held before.
                        stringFilterValueForColorFilter = nameValue;
                        FilterUtils.colorFilter.setMask(Integer.valueOf(stringFilterValueForColorFilter));
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                    }
                } else {
                    if (nameValue != null) {
                        try {
                            // Other filters store a plain float; text that does not parse sets
                            // filterValue back to the -111 marker.
                            filterValue = Float.parseFloat(nameValue);
                            if (map.containsKey(filterName)) {
                                map.put(filterName, filterValue);
                            }
                        } catch (NumberFormatException e) {
                            filterValue = -111;
                            System.out.print("NFE>>>>>>");
                        }
                    }
                }
            } else {
                filterName = "";
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static database reference is set again each time the activity resumes, using this
        // activity as the context.
        BlendActivity.db = MySQLiteHelper.getInstance(this);
    }

    /**
     * Builds the filter names for the list. FUZZY, BLUR, TRITONE and COLORFILTER are added only on
     * API 17 (JELLY_BEAN_MR1) or higher. The list is sorted by the natural String order, so a
     * row's position depends on which filters are present, which is why rows are found with
     * indexOf.
     */
    private List<String> createFilterList() {
        List<String> filters = new ArrayList<String>();
        filters.add(FilterUtils.INVERT);
        filters.add(FilterUtils.GRAYSCALE);
        filters.add(FilterUtils.SEPIA);
        filters.add(FilterUtils.FLIP);
        filters.add(FilterUtils.SHARPEN);
        filters.add(FilterUtils.TINT);
        filters.add(FilterUtils.NOISE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            filters.add(FilterUtils.FUZZY);
            filters.add(FilterUtils.BLUR);
            filters.add(FilterUtils.TRITONE);
            filters.add(FilterUtils.COLORFILTER);
        }
        filters.add(FilterUtils.GAMMA);
        filters.add(FilterUtils.EMBOSS);
        filters.add(FilterUtils.CONTRAST);
        filters.add(FilterUtils.SMOOTH);
        filters.add(FilterUtils.ENGRAVE);
        filters.add(FilterUtils.REDCOLORBOOST);
        filters.add(FilterUtils.GREENCOLORBOOST);
        filters.add(FilterUtils.BLUECOLORBOOST);
        filters.add(FilterUtils.BLACKFILTER);
        filters.add(FilterUtils.SNOW);
        filters.add(FilterUtils.SHADE);
        filters.add(FilterUtils.PIXELATION);
        filters.add(FilterUtils.SKETCH);
        filters.add(FilterUtils.TOON);
        filters.add(FilterUtils.VIGNETTEBRIGHT);
        filters.add(FilterUtils.VIGNETTEDARK);
        filters.add(FilterUtils.HUE);
        filters.add(FilterUtils.CROSSHATCH);
        filters.add(FilterUtils.BULGE);
        filters.add(FilterUtils.GLASSSPHERE);
        filters.add(FilterUtils.MIXER);
        filters.add(FilterUtils.SATURATION);
        filters.add(FilterUtils.MONOCHROME);
        filters.add(FilterUtils.WHITE_BALANCE);
        filters.add(FilterUtils.DILATION);
        filters.add(FilterUtils.HAZE);
        filters.add(FilterUtils.SWIRL);
        filters.add(FilterUtils.TV);
        filters.add(FilterUtils.CRYSTALLIZE);
        filters.add(FilterUtils.KALEIDOSCOPE);
        filters.add(FilterUtils.MARBLE);
        filters.add(FilterUtils.RANDOM);
        filters.add(FilterUtils.SOLARIZE);
        filters.add(FilterUtils.WATEREFFECT);
        filters.add(FilterUtils.WEAVE);
        filters.add(FilterUtils.RIPPLE);
        Collections.sort(filters);
        return filters;
    }

    /**
     * Numeric input dialog for a filter parameter. def is a string resource shown when no value is
     * set; hint 0 means no hint. OK is enabled whenever the text is a number, so text such as "-"
     * or ".", which the numeric keyboard allows, does not reach Float.parseFloat in onPositive.
     */
    private void showInputDialog(Context context, String title, int hint, int def) {
        // For filters seeded in map, the field opens with the map value. The def text appears only
        // when the name is absent from map and filterValue is -111.
        if (map.containsKey(filterName)) {
            filterValue = map.get(filterName);
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(title)
                .customView(R.layout.custom_edittext, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Stores the typed number, writes it back to map if the key exists, and
                        // sets the adapter again to redraw the previews with it.
                        filterValue = Float.parseFloat(iconPackName.getText().toString());
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                        grid.setAdapter(imageAdapter);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                }).build();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        // Starts enabled because the field opens already filled with a value.
        positiveAction.setEnabled(true);
        iconPackName = (EditText) dialog.getCustomView().findViewById(R.id.iconpackname);
        if ((int) filterValue == -111) {
            iconPackName.setText(def);
        } else if (map.containsKey(filterName)) {
            iconPackName.setText(String.valueOf(map.get(filterName)));
        }
        if (hint != 0) {
            iconPackName.setHint(hint);
        }
        // Numeric keyboard that allows decimal points and a sign.
        iconPackName.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        iconPackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // partial input such as "-" or "." is not a number yet
                boolean isNumber;
                try {
                    Float.parseFloat(s.toString());
                    isNumber = true;
                } catch (NumberFormatException e) {
                    isNumber = false;
                }
                positiveAction.setEnabled(s.toString().trim().length() > 0 && isNumber);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showInputDialog, but OK is enabled only when the typed text parses to a number
     * from 1 to 25 inclusive. For example, "5" enables it, while "30" or "0.5" disables it. The
     * BLUR default in map is 5.
     */
    private void showInputDialogForBlur(Context context, String title, int hint, int def) {
        if (map.containsKey(filterName)) {
            filterValue = map.get(filterName);
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(title)
                .customView(R.layout.custom_edittext, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        filterValue = Float.parseFloat(iconPackName.getText().toString());
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                        grid.setAdapter(imageAdapter);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                }).build();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        iconPackName = (EditText) dialog.getCustomView().findViewById(R.id.iconpackname);
        if ((int) filterValue == -111) {
            iconPackName.setText(def);
        } else if (map.containsKey(filterName)) {
            iconPackName.setText(String.valueOf(map.get(filterName)));
        }
        if (hint != 0) {
            iconPackName.setHint(hint);
        }
        iconPackName.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        iconPackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // partial input such as "-" or "." is not a number yet
                boolean inRange;
                try {
                    // Both bounds are inclusive, so 1 and 25 are accepted.
                    inRange = Float.parseFloat(s.toString()) >= 1 && Float.parseFloat(s.toString()) <= 25;
                } catch (NumberFormatException e) {
                    inRange = false;
                }
                positiveAction.setEnabled(s.toString().trim().length() > 0 && inRange);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
    }

    /**
     * Picks the next step for the chosen filter by comparing names case-insensitively. Filters
     * without a parameter only redraw the grid, numeric ones open showInputDialog, indexed ones
     * open showSingleChoice, TRITONE and COLORFILTER open colour pickers, and MIXER opens a group
     * dialog. An empty or unmatched name does nothing.
     */
    private void chooseAction() {
        if (!TextUtils.isEmpty(filterName)) {
            if (filterName.equalsIgnoreCase(FilterUtils.INVERT)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.GRAYSCALE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SEPIA)) {
                showInputDialog(this, getString(R.string.choose_sepia), 0, R.string.sepia_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.BINARY)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.FLIP)) {
                showSingleChoice(R.array.flip_values,R.string.choose_flip,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SHARPEN)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.TINT)) {
                // Many filters share the icon_shape choice list; the index the user picks becomes
                // that filter's filterValue.
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.NOISE)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.FUZZY)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.GAMMA)) {
                showInputDialog(this, getString(R.string.choose_gamma), 0, R.string.gamma_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.EMBOSS)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.HIGHLIGHT)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
                chooseColorFilter();
            } else if (filterName.equalsIgnoreCase(FilterUtils.CONTRAST)) {
                showInputDialog(this, getString(R.string.adjust_contrast), 0, R.string.contrast_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.MEANREMOVAL)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SMOOTH)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.ENGRAVE)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.REDCOLORBOOST)) {
                showInputDialog(this, getString(R.string.adjust_redcolor), 0, R.string.color_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.BLACKFILTER)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SNOW)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SHADE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.GREENCOLORBOOST)) {
                showInputDialog(this, getString(R.string.adjust_greencolor), 0, R.string.color_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.BLUECOLORBOOST)) {
                showInputDialog(this, getString(R.string.adjust_bluecolor), 0, R.string.color_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.BLUR)) {
                // Blur passes a hint resource as well as a default, and uses the dialog that
                // limits input to 1 to 25.
                showInputDialogForBlur(this, getString(R.string.choose_blur), R.string.blur_value, R.string.blur_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.PIXELATION)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SKETCH)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.TOON)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.VIGNETTEBRIGHT)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.VIGNETTEDARK)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.HUE)) {
                showInputDialog(this, getString(R.string.choose_hue), 0, R.string.hue_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.CROSSHATCH)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.BULGE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.GLASSSPHERE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.MIXER)) {
                // MIXER opens a separate dialog fragment, tagged "Filter_Dialog".
                FragmentManager fm = getFragmentManager();
                SelectGroupFilterDialogAdvanced dialog = new SelectGroupFilterDialogAdvanced();
                dialog.show(fm, "Filter_Dialog");
            } else if (filterName.equalsIgnoreCase(FilterUtils.SATURATION)) {
                showInputDialog(this, getString(R.string.choose_saturation), 0, R.string.saturation_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.MONOCHROME)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.WHITE_BALANCE)) {
                showInputDialog(this, getString(R.string.choose_wb), 0, R.string.wb_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.TONE_CURVE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.DILATION)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.HAZE)) {
                showInputDialog(this, getString(R.string.choose_haze), 0, R.string.haze_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SWIRL)) {
                showInputDialog(this, getString(R.string.choose_Swirl), 0, R.string.Swirl_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.TV)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.CRYSTALLIZE)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.KALEIDOSCOPE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.MARBLE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.RANDOM)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.SOLARIZE)) {
                grid.setAdapter(imageAdapter);
            } else if (filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {
                chooseColor();
            } else if (filterName.equalsIgnoreCase(FilterUtils.WATEREFFECT)) {
                showInputDialog(this, getString(R.string.choose_water), 0, R.string.water_dvalue);
            } else if (filterName.equalsIgnoreCase(FilterUtils.WEAVE)) {
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,this);
            } else if (filterName.equalsIgnoreCase(FilterUtils.RIPPLE)) {
                showSingleChoice(R.array.ripple_type,R.string.choose_ripplee,this);
            }
        }
    }

    /**
     * Static list dialog, called from chooseAction and from chooseColor. It preselects the item at
     * the int part of filterValue; for example, 2.0 selects item 2. On selection it stores the
     * item index as the value, updates map if the key exists, redraws the grid, and returns true
     * to accept the choice.
     */
    public static void showSingleChoice(int array, int title, Context context){
        if (map.containsKey(filterName)) {
            filterValue = map.get(filterName);
        }
        new MaterialDialog.Builder(context)
                .title(title)
                .items(array)
                .itemsCallbackSingleChoice((int) filterValue, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the zero-based index of the chosen item.
                        filterValue = which;
                        if (map.containsKey(filterName)) {
                            map.put(filterName, filterValue);
                        }
                        grid.setAdapter(imageAdapter);
                        return true;
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Opens a colour picker preset to the saved tritone colour, with Color.alpha/red/green/blue
     * splitting the int into its ARGB parts. On OK the colour becomes the high colour and is
     * written to the record at once, then an index is asked for with showSingleChoice. Saving
     * later appends that index to this stored colour.
     */
    public void chooseColor() {
        int color = Integer.valueOf(stringFilterValueForTritone);
        FilterUtils.TritoneFilter.setHighColor(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        final ColorPicker cp = new ColorPicker(this, alpha, red, green, blue);
        cp.show();
        // The OK button is looked up after show(), once the picker's view exists, and is restyled
        // to a transparent background with text in the primary colour.
        Button okColor = (Button) cp.findViewById(R.id.okColorButton);
        okColor.setBackgroundColor(Color.TRANSPARENT);
        okColor.setTextColor(getResources().getColor(R.color.primary));
        okColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int color = cp.getColor();
                FilterUtils.TritoneFilter.setHighColor(color);
                // The record and the colour string are updated only when a record id is set; the
                // filter colour itself is applied either way.
                if(BlendActivity.iconPackID >= 0) {
                    BlendIconEntity entity = new BlendIconEntity();
                    entity.setId(BlendActivity.iconPackID);
                    entity.setFilterValue(String.valueOf(color));
                    BlendActivity.db.updateBlendIcon(entity);
                    stringFilterValueForTritone = String.valueOf(color);
                }
                cp.dismiss();
                showSingleChoice(R.array.icon_shape,R.string.choose_iconshape,FilterActivityAdvanced.this);
            }
        });
    }

    /**
     * Same flow as chooseColor for the colour-filter mask, except that OK redraws the grid
     * directly instead of asking for an index.
     */
    public void chooseColorFilter() {
        int color = Integer.valueOf(stringFilterValueForColorFilter);
        FilterUtils.colorFilter.setMask(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        final ColorPicker cp = new ColorPicker(this, alpha, red, green, blue);
        cp.show();
        Button okColor = (Button) cp.findViewById(R.id.okColorButton);
        okColor.setBackgroundColor(Color.TRANSPARENT);
        okColor.setTextColor(getResources().getColor(R.color.primary));
        okColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int color = cp.getColor();
                FilterUtils.colorFilter.setMask(color);
                if(BlendActivity.iconPackID >= 0) {
                    BlendIconEntity entity = new BlendIconEntity();
                    entity.setId(BlendActivity.iconPackID);
                    entity.setFilterValue(String.valueOf(color));
                    BlendActivity.db.updateBlendIcon(entity);
                    stringFilterValueForColorFilter = String.valueOf(color);
                }
                cp.dismiss();
                grid.setAdapter(imageAdapter);
            }
        });
    }

    /**
     * Feeds the preview grid with one ImageView for each entry of
     * CommonUI.supportedFilterIconComponentList. Each cell gets a new view, and its icon is loaded
     * and filtered on a separate ImageLoader task.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private IconPack mIconPack;
        private int iconSize;
        private int paddingSize;

        /**
         * A null pack falls back to the "DEFAULT" pack. The context is taken from whichever pack
         * is used.
         */
        public ImageAdapter(IconPack iconPack) {
            if (iconPack == null) {
                try {
                    mIconPack = new IconPack(mContext, "DEFAULT");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                mIconPack = iconPack;
            }
            mContext = mIconPack.getContext();
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Each cell is iconSize - paddingSize square, with paddingSize padding on every side,
            // so the drawable gets iconSize - 3 × paddingSize pixels per axis.
            iconSize = CommonUI.dpToPx(75, dm);
            // Screens denser than DENSITY_XXHIGH get 5dp padding; all others get 8dp.
            if (dm.densityDpi > DisplayMetrics.DENSITY_XXHIGH) {
                paddingSize = CommonUI.dpToPx(5, dm);
            } else {
                paddingSize = CommonUI.dpToPx(8, dm);
            }
        }

        public int getCount() {
            return CommonUI.supportedFilterIconComponentList.size();
        }

        /**
         * The grid only needs getCount and getView, so no item or id is provided.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);
            // The view id is the position; ImageLoader compares it with the column count to decide
            // when to hide the progress bar.
            imageView.setId(position);
            imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize - paddingSize, iconSize - paddingSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            // Arguments are view, pack and component name. doInBackground reads only index 0 and
            // index 2 and loads through the adapter's own mIconPack.
            new ImageLoader().execute(imageView,mIconPack,CommonUI.supportedFilterIconComponentList.get(position));
            return imageView;
        }

        /**
         * Loads one icon off the UI thread, then filters and shows it on the UI thread. The filter
         * uses filterName and filterValue as they are when the load finishes, not when it started.
         */
        public class ImageLoader extends AsyncTask<Object, Void, Void> {

            Drawable icon;
            ImageView image;

            @Override
            protected Void doInBackground(Object... params) {
                String pkgINfo = (String) params[2];
                image = (ImageView) params[0];
                icon = mIconPack.loadIcon(pkgINfo, false);
                return null;
            }

            protected void onPostExecute(Void result) {
                if (icon != null) {
                    // The bar is hidden when the icon at position numColumns arrives, which is the
                    // first cell of the second row; for example, with 4 columns that is position
                    // 4. A null icon leaves the cell blank.
                    if (progressBar.getVisibility() == View.VISIBLE && image.getId() == grid.getNumColumns()) {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setIndeterminate(false);
                    }
                    Object obj = null;
                    if (!TextUtils.isEmpty(filterName)) {
                        if (filterName.equalsIgnoreCase(FilterUtils.MIXER))
                            obj = FilterUtils.applyFilter(icon, filterName, filterValue, FilterActivityAdvanced.this);
                        else {
                            obj = FilterUtils.applyFilter(icon, filterName, filterValue, FilterActivityAdvanced.this);
                        }
                    } else {
                        obj = FilterUtils.applyFilter(icon, filterName, filterValue, FilterActivityAdvanced.this);
                    }
                    // Shows the filter result, or the plain icon, in the cell through
                    // FilterUtils.applyIcon.
                    FilterUtils.applyIcon(image, icon, obj);
                }
            }
        }
    }

    /**
     * Shows a progress dialog, sets up the filter list on the UI thread, loads the icon pack, and
     * then starts a nested task that builds the grid adapter. The dialog is dismissed when this
     * task ends, whether or not the nested task has finished.
     */
    private class MainTask extends AsyncTask<Void, Void, Void> {

        MaterialDialog dialog;

        @Override
        protected void onPreExecute() {
            MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(FilterActivityAdvanced.this);
            progressDialog.content(getResources().getText(R.string.plswait_msg));
            progressDialog.progress(true, 0);
            dialog = progressDialog.build();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This runs on a background thread, so the list adapter, listeners and views are set
            // up on the UI thread, as Android expects.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built on the UI thread from the sorted filters, with the restored selection
                    // highlighted.
                    adapter = new ListAdapter(FilterActivityAdvanced.this,
                            R.layout.my_adapter_item, filters);
                    listView.setAdapter(adapter);
                    adapter.setSelectedPosition(mSelectedItem);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            if (mSelectedItem != position) {
                                // filterName changes only when a different row is tapped; tapping
                                // the same row again reopens the parameter dialog for the current
                                // filter.
                                filterName = (String) listView.getItemAtPosition(position);
                            }
                            mSelectedItem = position;
                            adapter.setSelectedPosition(mSelectedItem);
                            chooseAction();
                        }
                    });
                    // Found here because ImageLoader hides this bar once the first icons arrive.
                    progressBar = (ProgressBar) findViewById(R.id.progressBar);
                }
            });
            try {
                // The pack is created and its app filter loaded only once per activity instance,
                // on this background thread.
                if (iconPack == null) {
                    iconPack = new IconPack(FilterActivityAdvanced.this, savedItems);
                    iconPack.loadAppFilter();
                }
                // With the serial executor that newer Android versions use by default, this task
                // starts only after the current doInBackground returns.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // wait until the icon pack has finished loading
                        while (CommonUI.LOADING_ICONPACK) {
                            SystemClock.sleep(100);
                        }
                        imageAdapter = new ImageAdapter(iconPack);
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        grid.setAdapter(imageAdapter);
                    }

                }.execute();
            } catch (PackageManager.NameNotFoundException e) {
                // If the pack's package is not found, the error is printed and no new adapter is
                // created here.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closes the progress dialog shown in onPreExecute.
            dialog.dismiss();
        }
    }
}
