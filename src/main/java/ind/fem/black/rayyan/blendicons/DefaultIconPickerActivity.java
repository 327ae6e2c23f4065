/*
 * Lets the user choose, for each group of similar drawable names in the default icon pack, which
 * variant counts as the default icon, and stores those choices with the current blend. onCreate
 * reads the saved blend row (pack list, filter settings and earlier choices). A background task
 * then loads each pack's appfilter and categories. When it finishes, names from the default pack's
 * system and Google-app categories are grouped into one card per group. Tapping a card renders
 * every variant through the saved filter and shows them in a dialog. The pick is kept in
 * defaultIconMap by group name, and Save serializes that map into the database row for
 * BlendActivity.iconPackID.
 */
package ind.fem.black.rayyan.blendicons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.undobar.UndoBarController;

import ind.fem.black.rayyan.blendicons.api.IcondyUtil;
import ind.fem.black.rayyan.blendicons.card.ColorCard;
import ind.fem.black.rayyan.blendicons.filters.FilterActivity;
import ind.fem.black.rayyan.blendicons.filters.FilterUtils;
import ind.fem.black.rayyan.blendicons.icon.IconInfo;
import ind.fem.black.rayyan.blendicons.icon.IconPack;
import ind.fem.black.rayyan.blendicons.icon.IconPreview;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DefaultIconPickerActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener {
    private CardListView listView;
    /**
     * Key prefix for appfiltermap: the pack at index i in iconPacks is stored under this value
     * plus i, for example "ICONPACK0".
     */
    public static String iconPack = "ICONPACK";
    /**
     * Package names split from the saved comma-separated string, in the order they were saved.
     */
    ArrayList<String> iconPacks = new ArrayList<String>();
    ArrayList<IconPack> iconPackList = new ArrayList<IconPack>();
    /**
     * Filtered variants for the card tapped last, filled by the click handler just before the
     * dialog is built.
     */
    ArrayList<Drawable> drawableList = new ArrayList<Drawable>();
    /**
     * Static, alphabetically sorted copy of the group map behind the cards.
     */
    public static Map<String, ArrayList<String>> hmap = null;
    /**
     * Item to highlight in the dialog: a saved choice, else the appfilter position, else -1 for
     * none.
     */
    int selectedPosition = -1;
    public SearchView mSearchView;
    CardArrayAdapter mCardArrayAdapter;
    /**
     * Group name to the index of the chosen variant in that group's sorted list; this map is what
     * gets serialized.
     */
    HashMap<String, Integer> defaultIconMap = new HashMap<String, Integer>();
    HashMap<String, List<IconInfo>> appfiltermap = new HashMap<>();
    private Menu mainMenu = null;
    private String filterName;
    /**
     * -111 marks that no numeric filter value was parsed; a failed parse also sets it back to
     * this.
     */
    private float filterValue = -111.0F;
    /**
     * Kept in a field so the selection callback can dismiss the dialog it belongs to.
     */
    MaterialDialog iconDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customcard_list_view);
        // The database helper must be set before loadPrefs and getIconsFromDB, because both read
        // through BlendActivity.db. getIconsFromDB runs after execute() but still inside onCreate,
        // so defaultIconPack and defaultIconMap are set before onPostExecute can run on this
        // thread.
        CommonUI.CONTEXT = this;
        BlendActivity.db = MySQLiteHelper.getInstance(this);
        listView = (CardListView) findViewById(R.id.list);
        loadPrefs();
        LoadIconPacks task = new LoadIconPacks();
        task.execute();
        getIconsFromDB();
        if (listView != null) {
            listView.setTextFilterEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reassigns the shared static helper each time the activity comes to the front, so later
        // reads through BlendActivity.db use it.
        BlendActivity.db = MySQLiteHelper.getInstance(this);
    }

    /**
     * Reads the blend row for iconPackID, if there is one, and fills iconPacks and the filter name
     * and value used when rendering variants.
     */
    private void loadPrefs() {
        BlendIconEntity entity = null;
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            String savedItems = entity.getSelectedIconPackPackageName();
            if (savedItems != null) {
                iconPacks.addAll(Arrays.asList(savedItems.split(",")));
            }
            String name = entity.getFilterName();
            if (!TextUtils.isEmpty(name)) {
                filterName = name;
                String nameValue = entity.getFilterValue();
                // Mixer values are a comma list whose last element is the strength, so "a,b,0.5"
                // gives filterValue 0.5. The whole string is kept in
                // FilterActivity.stringFilterValue. If parsing fails, filterName becomes empty.
                if (filterName.equalsIgnoreCase(FilterUtils.MIXER)) {
                    if (nameValue != null) {
                        List<String> selectedItems = Arrays.asList(nameValue.split(","));
                        try {
                            filterValue = Float.parseFloat(selectedItems.get(selectedItems.size() - 1));
                            FilterActivity.stringFilterValue = nameValue;
                        } catch (NumberFormatException numberFormatException) {
                            System.out.print("NFE in defaulticonpicker>>>>>>");
                            filterName = "";
                        }
                    }
                } else if (filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {
                    if (nameValue != null) {
                        List<String> items = new ArrayList<String>();
                        items.addAll(Arrays.asList(nameValue.split(",")));
                        if (items.size() > 1) {
                            FilterActivity.stringFilterValueForTritone = items.get(0);
                            filterValue = Float.valueOf(items.get(1));
                        }
                        else {
                            FilterActivity.stringFilterValueForTritone = nameValue;
                            filterValue =0;
                        }
                        FilterUtils.TritoneFilter.setHighColor((int) Float.parseFloat(FilterActivity.stringFilterValueForTritone));
                    }
                } else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
                    // For the colour filter the whole value is the mask colour, stored as a float
                    // string and cast to int.
                    if (nameValue != null) {
                        FilterActivity.stringFilterValueForColorFilter = nameValue;
                        FilterUtils.colorFilter.setMask((int) Float.parseFloat(FilterActivity.stringFilterValueForColorFilter));
                    }
                } else {
                    // Any other filter stores a single float, for example "0.75" becomes 0.75.
                    if (nameValue != null) {
                        try {
                            filterValue = Float.parseFloat(nameValue);
                        } catch (NumberFormatException numberFormatException) {
                            filterValue = -111.0F;
                            System.out.print("NFE>>>>>>");
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the background thread. For each saved package it builds an IconPack, loads its
     * appfilter and icon categories, adds it to iconPackList and stores the appfilter under the
     * prefixed index. A pack that is no longer installed keeps its index as null.
     */
    private void loadIconPacks() {

        for (int i = 0; i < iconPacks.size(); i++) {
            try {
                IconPack iPack = new IconPack(this, iconPacks.get(i));
                iPack.loadAppFilter();
                iPack.loadIconCategories(this);
                iconPackList.add(iPack);
                appfiltermap.put(iconPack + i, iPack.getAppFilter());

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                iconPackList.add(null);
            }
        }
    }

    /**
     * Copying into a TreeMap orders the cards by group name. The running count is used as each
     * card's id and count, so the first card is "0".
     */
    private void initCards(Map<String, ArrayList<String>> map) {
        hmap = new TreeMap<String, ArrayList<String>>(map);
        ArrayList<Card> cards = new ArrayList<>();
        final Iterator<Map.Entry<String, ArrayList<String>>> entries = hmap.entrySet()
                .iterator();
        int count = 0;

        while (entries.hasNext()) {
            final Map.Entry<String, ArrayList<String>> entry = entries.next();

            final String name = entry.getKey();
            final ArrayList<String> list = entry.getValue();

            ColorCard card = new ColorCard(this);
            card.setTitle(name);
            card.setCount(count);
            card.setId("" + count);
            // Ripple backgrounds exist from API 21 on; older devices get a selector drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card.setBackgroundResourceId(R.drawable.ripple);
            } else {
                card.setBackgroundResourceId(R.drawable.card_selector_color);
            }

            card.setOnClickListener(new Card.OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    // Loads every name in the group from the default pack, runs it through the
                    // saved filter, and lets applyIcon add the result to drawableList. This list
                    // is filled before showDefaultDialog hands it to the adapter.
                    if (appfiltermap != null && appfiltermap.size() > 0) {
                        IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
                        for (int k = 0; k < list.size(); k++) {
                            Drawable icon = ip.loadSingleIconFromIconPack(ip.getPackageName(), list.get(k), false, "");
                            if (list.get(k).contains("settings")) {
                                System.out.println("cmpName>>");
                            }
                            Object result = FilterUtils.applyFilter(icon, filterName, filterValue,DefaultIconPickerActivity.this);
                            FilterUtils.applyIcon(drawableList, icon, result,DefaultIconPickerActivity.this);
                        }

                    }

                    // This local shadows the field; showDefaultDialog copies the value into the
                    // field through LoadSelectedIcon.
                    int selectedPosition = getActualDefaultValuefrmAppFilter(list);
                    showDefaultDialog(name, selectedPosition);

                    // A fresh list is assigned instead of clearing the old one, so the list
                    // already given to the open dialog's adapter keeps its items.
                    drawableList = new ArrayList<Drawable>();
                }
            });
            cards.add(card);
            count++;
        }

        // Set the adapter
        mCardArrayAdapter = new CardArrayAdapter(this, cards);
        if (listView != null) {
            listView.setAdapter(mCardArrayAdapter);
        }

    }

    /**
     * Walks the default pack's appfilter entries in order and returns the group index of the first
     * entry whose drawable is in the group. For the group [clock, clock1, clock2], if clock1 is
     * listed first the result is 1. It returns -1 when nothing matches or no appfilter was loaded.
     */
    private int getActualDefaultValuefrmAppFilter(ArrayList<String> list) {
        int position = -1;
        IconInfo ii;
        if (appfiltermap != null && appfiltermap.size() > 0) {
            List<IconInfo> iInfo = appfiltermap.get(iconPack + BlendActivity.defaultIconPack);
            if (iInfo != null && iInfo.size() > 0) {
                for (int j = 0; j < iInfo.size(); j++) {
                    ii = iInfo.get(j);
                    position = list.indexOf(ii.getDrawableName());
                    if (position >= 0) {
                        return position;
                    }
                }
            }
        }
        return position;
    }

    public class CardInside extends Card {

        public CardInside(Context context) {
            super(context);
        }

    }

    public void showDefaultDialog(final String appName, final int position) {
        // Must run before the adapter is built: it sets selectedPosition, and a choice saved
        // earlier for this group wins over the appfilter position.
        LoadSelectedIcon(appName, position);

        ImageAdapter myAdapter = new ImageAdapter(this, 0, drawableList);
        myAdapter.setNotifyOnChange(true);
        myAdapter.setSelectedPosition(selectedPosition);

        MaterialDialog.Builder iconBuilder = new MaterialDialog.Builder(this);
        iconBuilder.title(appName);

        iconBuilder.adapter(myAdapter, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // The choice is stored as an index into the group's sorted list, and the dialog
                // closes after a single tap.
                myAdapter.setSelectedPosition(which);
                saveSelectedIcon(which, appName);
                if (iconDialog != null) {
                    iconDialog.dismiss();
                }
            }
        });
        iconBuilder.alwaysCallSingleChoiceCallback();
        iconDialog = iconBuilder.build();
        iconDialog.show();
    }

    /**
     * Save Selected Icon
     *
     * @param pos
     */

    private void saveSelectedIcon(int pos, String label) {
        // Only changes memory; nothing reaches the database until Save. Choosing again for the
        // same group overwrites its index.
        defaultIconMap.put(label, pos);

    }

    private void LoadSelectedIcon(String name, int position) {
        if (defaultIconMap.containsKey(name)) {
            selectedPosition = defaultIconMap.get(name);
        } else {
            selectedPosition = position;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);

        this.mainMenu = menu;
        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        setupSearchView(mSearchMenuItem);

        // The Save action is hidden while the search field is open. Closing the search clears the
        // card filter and shows Save again.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mainMenu != null) {
                    mainMenu.findItem(R.id.action_save).setVisible(false);
                }
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                mCardArrayAdapter.getFilter().filter("");
                if (mainMenu != null) {
                    mainMenu.findItem(R.id.action_save).setVisible(true);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                break;

            // The full version always saves. Otherwise saving is allowed only while at most five
            // groups have a choice; with six, the pro dialog is shown and nothing is written.
            case R.id.action_save:
                if (CommonUI.showFullVersion(this)) {
                    saveIconsInDB();
                } else {
                    if (!CommonUI.showFullVersion(this)
                            && defaultIconMap.size() <= 5) {
                        saveIconsInDB();
                    } else if (!CommonUI.showFullVersion(this)
                            && defaultIconMap.size() > 5) {
                        CommonUI.showProDialog(this);
                    }
                }

                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Collects drawable names from the default pack's previews, but only from the four system-app
     * and Google-app category keys, compared ignoring case. Names found in several of those
     * categories appear more than once.
     */
    private ArrayList<String> createDefaultDrawableInfo() {
        ArrayList<String> list = new ArrayList<String>();

        if (iconPackList != null && iconPackList.size() > 0) {
            IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
            if (ip != null) {
                HashMap<String, List<IconPreview>> iconPreview = ip
                        .getIconPreviews();
                Iterator<Map.Entry<String, List<IconPreview>>> entries = iconPreview
                        .entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, List<IconPreview>> entry = entries.next();
                    String key = entry.getKey();
                    List<IconPreview> value = entry.getValue();

                    if (key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_SC)
                            || key.equalsIgnoreCase(CommonUI.G_APPS_SC)
                            || key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_KOV)
                            || key.equalsIgnoreCase(CommonUI.G_APPS_KOV)) {
                        for (int j = 0; j < value.size(); j++) {
                            list.add(value.get(j).getDrawableName());
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * For every name, sorts a copy of the whole list and filters it with a predicate. The
     * predicate accepts names whose lower-case form starts with that name and that either equal it
     * ignoring case or end in a digit, "new" or "alt". From [phone, phone2, phonealt, phonebook],
     * the entry "phone" accepts phone, phone2 and phonealt. Groups of one are dropped, and the
     * first sorted member becomes the key, so later entries with the same key overwrite earlier
     * ones.
     */
    @SuppressLint("DefaultLocale")
    private HashMap<String, ArrayList<String>> createDefaultIconList(
                                                                     ArrayList<String> list2) {
        HashMap<String, ArrayList<String>> defaultDrawableMap = new HashMap<String, ArrayList<String>>();
        if (list2 != null && list2.size() > 0) {
            Iterator<String> entries = list2.iterator();
            while (entries.hasNext()) {
                final String entry = entries.next();
                ArrayList<String> tempList = new ArrayList<String>();
                tempList.addAll(list2);
                Collections.sort(tempList);
                IcondyUtil.filter(tempList, new IcondyUtil.Predicate<String>() {
                    @Override
                    public boolean evaluate(String input) {
                        boolean flag = false;

                        if (input.toLowerCase().startsWith(entry)) {
                            if (input.equalsIgnoreCase(entry)) {
                                flag = true;
                            } else {

                                if (Character.isDigit(input.charAt(input.length() - 1))) {
                                    flag = true;
                                } else if (input.toLowerCase().endsWith("new".toLowerCase())) {
                                    flag = true;
                                } else if (input.toLowerCase().endsWith("alt".toLowerCase())) {
                                    flag = true;
                                }
                            }
                        }
                        return flag;
                    }
                });

                if (tempList.size() > 1) {
                    defaultDrawableMap.put(tempList.get(0), tempList);
                }
            }
        }

        return defaultDrawableMap;
    }

    /**
     * Used to Save Default Icons in Database
     */

    private void saveIconsInDB() {
        // Serializes the choice map and writes it to the row for iconPackID, using an entity that
        // carries only the id and these bytes. A positive row count shows a confirmation for three
        // seconds.
        byte[] bytes;
        int res;
        bytes = SerializableInterface.serialize(defaultIconMap);
        if (BlendActivity.iconPackID >= 0 && bytes != null) {
            BlendIconEntity entity = new BlendIconEntity();
            entity.setId(BlendActivity.iconPackID);
            entity.setSelectedDefaultIcons(bytes);
            res = BlendActivity.db.updateBlendIcon(entity);
            if (res > 0) {
                new UndoBarController.UndoBar(this)
                        .message(R.string.save_defaulticons_msg)
                        .duration(3000).show();
            }
        }
    }

    /**
     * Loads saved default icons, if any
     */
    private void getIconsFromDB() {
        // Besides merging the saved choices into defaultIconMap, it sets the shared blend name and
        // defaultIconPack. That index picks the pack from iconPackList and its appfilter key.
        BlendIconEntity entity = null;
        byte[] bytes;
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            BlendActivity.blendIconPackName = entity.getNewIconPackName();
            if (entity.getSelectedDefaultIconPack() != null) {
                BlendActivity.defaultIconPack = Integer.parseInt(entity
                        .getSelectedDefaultIconPack());
            }

            bytes = entity.getSelectedDefaultIcons();
            if (bytes != null) {
                HashMap<String, Integer> savedmap = SerializableInterface
                        .deserialize(bytes);
                if (savedmap != null) {
                    defaultIconMap.putAll(savedmap);
                }
            }
        }
    }

    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text clears the list's text filter and shows every card again; any other text
        // filters the card adapter by title.
        if (TextUtils.isEmpty(newText)) {
            listView.clearTextFilter();
            mCardArrayAdapter.getFilter().filter(newText);
        } else {
            mCardArrayAdapter.getFilter().filter(newText.toString());
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView.
        return false;
    }

    /**
     * Shows an indeterminate progress dialog on the UI thread and loads the packs off it. It then
     * builds the group map and cards back on the UI thread.
     */
    private class LoadIconPacks extends AsyncTask<Void, Void, Void> {

        MaterialDialog dialog;

        @Override
        protected void onPreExecute() {
            MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(DefaultIconPickerActivity.this);
            progressDialog.content(getResources().getText(R.string.plswait_msg));
            progressDialog.progress(true, 0);
            dialog=progressDialog.build();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadIconPacks();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            ArrayList<String> list = createDefaultDrawableInfo();
            Map<String, ArrayList<String>> map = createDefaultIconList(list);
            initCards(map);
        }
    }

}
