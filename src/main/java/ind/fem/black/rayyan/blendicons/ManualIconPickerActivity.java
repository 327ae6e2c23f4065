/*
 * Builds a new icon pack: the user picks, per launcher activity, either its own icon or one icon
 * pack's version, and the activity then writes the chosen icons and their XML files and packages
 * them into a signed APK. LoadIconPacks loads the saved packs on a worker thread and then builds
 * one card per app. Tapping a card opens a dialog of candidate icons and stores the pick in map.
 * Saving runs saveIconPacks, which stores map, writes PNGs and the drawable and appfilter XML
 * under external storage, zips and signs the result, deletes the work files and opens the
 * installer. Most state is shared through fields and static members of BlendActivity, IconInfo,
 * FilterUtils and CommonUI, so the order of these steps matters.
 */
package ind.fem.black.rayyan.blendicons;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.api.IcondyUtil;
import ind.fem.black.rayyan.blendicons.apksign.PasswordObfuscator;
import ind.fem.black.rayyan.blendicons.card.ColorCard;
import ind.fem.black.rayyan.blendicons.filters.FilterActivity;
import ind.fem.black.rayyan.blendicons.filters.FilterUtils;
import ind.fem.black.rayyan.blendicons.icon.IconInfo;
import ind.fem.black.rayyan.blendicons.icon.IconPack;
import ind.fem.black.rayyan.blendicons.icon.IconPreview;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.security.zipsigner.optional.CustomKeySigner;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * The activity is also the search view's query listener, so onQueryTextChange filters the app
 * cards as the user types.
 */
@SuppressLint("DefaultLocale")
public class ManualIconPickerActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
	/**
	 * Used only as the prefix of the usage counter stored by saveSharedPref; onCreate reads back
	 * just its final character.
	 */
	public static final String femina = "IWESXC0aTqyMxOyY1Q5io3ZSGYqQoSS2noTcCThEYWfLlpOZnmr/BRecjDLJOEWsPtuas65MojekrFTd5KRCOW5lxK635SKsEK/konz2v";
	/**
	 * Prefix of the appfiltermap keys: the icon pack at index 0 in iconPacks is stored under
	 * "ICONPACK0", the next under "ICONPACK1", and so on.
	 */
	public static String iconPack = "ICONPACK";
	private static String TAG = "BlendIcon";
	/**
	 * Package names of the chosen icon packs, split from the comma list saved in the database;
	 * their order sets the index that map values and defaultIconPack refer to.
	 */
	ArrayList<String> iconPacks = new ArrayList<String>();
	/**
	 * Loaded IconPack objects in the order loadIconPacks added them; a map value n stands for
	 * iconPackList.get(n - 1).
	 */
	ArrayList<IconPack> iconPackList = new ArrayList<IconPack>();
	ArrayList<HashMap<String, List<IconPreview>>> iconPackPreview = new ArrayList<HashMap<String, List<IconPreview>>>();
	/**
	 * Candidate icons for the open picker dialog: index 0 is the app's own icon, then one entry
	 * per pack that generateIcons reaches.
	 */
	ArrayList<Drawable> drawableList = new ArrayList<Drawable>();
	private CardListView listView;
	/**
	 * Dialog row to show as selected, set by LoadSelectedIcon just before each dialog is built.
	 */
	int selectedPosition = -1;
	// component name and the position of its selected icon
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	// appfilter entries of every icon pack
	HashMap<String, List<IconInfo>> appfiltermap = new HashMap<String, List<IconInfo>>();
	/**
	 * Every drawable name the generated drawable XML must list, collected by createDrawableInfo
	 * and the calendar helpers and made unique at the end.
	 */
	List<String> completeDrawableName = new ArrayList<String>();

	/**
	 * Filled by initCards with each card's package name, in card order.
	 */
	ArrayList<String> allInstalledAppNames = new ArrayList<String>();
	CardArrayAdapter mCardArrayAdapter;
	List<ResolveInfo> allApps;
	/**
	 * Last progress percentage computed on the worker thread and shown by a UI-thread runnable.
	 */
	int progressValue = 0;
	public SearchView mSearchView;
	private static final int REQUEST_READ_STORAGE_PERMISSION = 1;
	private String filterName;
	private SharedPreferences sharedpreferences;
	private final String MyPREFERENCES = "icondy";
	private final String Name = "rayyan";
	/**
	 * Count of icon packs already built, read from preferences in onCreate and raised by
	 * saveSharedPref; onOptionsItemSelected compares it with 5.
	 */
	private int counttt = 0;
	MaterialDialog iconDialog = null;
	String path = "";
	private Menu mainMenu = null;
	/**
	 * Groups of variant drawable names of the default pack keyed by the group's first name in
	 * sorted order; filled by LoadIconPacks.onPostExecute and read when picking saved variants.
	 */
	Map<String, ArrayList<String>> hmap =null;
	
	/**
	 * Calendar components whose day icons come from a non-default pack, with their day-name
	 * prefix; passed to the appfilter XML builder.
	 */
	List<IconInfo> modifiedCalendarIcon = new ArrayList<IconInfo>();
	
	/**
	 * Starts at -111.0F; loadPrefs sets it back to this same value when a saved number can't be
	 * parsed.
	 */
	private float filterValue = -111.0F;

	/**
	 * This code sets up bouncy castle to overwrite android's default.
	 */
	static {
		// Runs once when the class loads, so the Bouncy Castle provider is registered at top
		// priority before jarsigner ever calls into the zip signer.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: loadPrefs must fill iconPacks before LoadIconPacks starts.
		// getIconsFromDB, which sets defaultIconPack, runs on this thread while the packs load;
		// the task's onPostExecute can only run after onCreate returns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customcard_list_view);
		CommonUI.CONTEXT = ManualIconPickerActivity.this;
		sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		// The stored value ends in a counter digit; for example a value ending in "3" gives
		// counttt 3, and a missing value leaves it at 0.
		String temp = sharedpreferences.getString(Name, "");
		if (!TextUtils.isEmpty(temp)) {
			char ch = temp.charAt(temp.length() - 1);
			counttt = Character.getNumericValue(ch);
		}

		// Other classes use these static handles, so they are set before any loading starts;
		// onResume sets them again when the user comes back.
		BlendActivity.db = MySQLiteHelper.getInstance(this);
		listView = (CardListView) findViewById(R.id.list);
		
		//request storage read permission on api 23 and above
		checkPermission();
		// load prefs
		loadPrefs();
		// Pack loading runs off the main thread behind a spinner dialog; the cards are built only
		// when it ends.
		LoadIconPacks task = new LoadIconPacks();
		task.execute();
		// The same app list is used for the cards, for the default selections and for
		// saveIconsInDB.
		allApps = CommonUI.getAllApps();
		getIconsFromDB();
		if (listView != null) {
			listView.setTextFilterEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The static context and database handle are reset so they refer to this activity again
		// after it resumes.
		CommonUI.CONTEXT = ManualIconPickerActivity.this;
		BlendActivity.db = MySQLiteHelper.getInstance(this);
	}

	/**
	 * save icons to filesystem
	 * 
	 * @param icon
	 *            - bitmap to be saved
	 * @param relativeIconName
	 *            - name of the icon
	 * @param cmpName
	 *            - component name used to look up the file name
	 */
	private void savePng(Bitmap icon, String relativeIconName, String cmpName) {
		// Writes the icon under the file name that IconInfo.drawableName2drawableNameInFileMap
		// holds for cmpName; relativeIconName only has to be non-null and non-empty to pass this
		// check.
		if (icon != null && relativeIconName!=null && !(relativeIconName != null && relativeIconName.length() == 0)) {
			String drawablePath =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName+File.separator+"drawable";
			String fileName =IconInfo.drawableName2drawableNameInFileMap.get(cmpName);
			File file = new File(drawablePath, fileName + ".png");
			// The canonical-path check keeps the write inside the drawable folder even if the
			// mapped name holds parent-directory parts.
			if (!isInsideFolder(new File(drawablePath), file)) {
				Log.e(TAG, "icon file outside drawable folder>>>> " + fileName);
				return;
			}
			// An existing file is never overwritten, so when two components map to the same file
			// name the first icon written is kept.
			if(file.exists()){
				System.out.println("file.exists()"+file.getAbsolutePath());
			}else{
				Drawable d = new BitmapDrawable(getResources(), icon);
				// The saved filter from loadPrefs is applied to every written icon, so the PNGs
				// match the filtered previews shown in the picker.
				Object result = FilterUtils.applyFilter(d, filterName, filterValue,ManualIconPickerActivity.this);
				Bitmap bitmap = FilterUtils.applyIcon(d, result);
				try {
					FileOutputStream outStream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.e(TAG, "relativeIconName>>>> " + relativeIconName);
			Log.e(TAG, "icon>>>> " + icon);
			Log.e(TAG, "pkgName>>>> " + cmpName);
		}
	}
	
	/**
	 * Unlike the three-argument version, this one uses relativeIconName itself as the file name
	 * and replaces any existing file; it is used for calendar days, icon backs, mask and upon
	 * images.
	 */
	private void savePng(Bitmap icon, String relativeIconName) {
		if (icon != null && relativeIconName!=null && !(relativeIconName != null && relativeIconName.length() == 0)) {
			String drawablePath =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName+File.separator+"drawable";
			File file = new File(drawablePath,	relativeIconName + ".png");
			if (!isInsideFolder(new File(drawablePath), file)) {
				Log.e(TAG, "icon file outside drawable folder>>>> " + relativeIconName);
				return;
			}
			Drawable d = new BitmapDrawable(getResources(), icon);
			Object result = FilterUtils.applyFilter(d, filterName, filterValue,	ManualIconPickerActivity.this);
			Bitmap bitmap = FilterUtils.applyIcon(d, result);
		try {
				FileOutputStream outStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "relativeIconName>>>> " + relativeIconName);
			Log.e(TAG, "icon>>>> " + icon);
		}
	}

	/**
	 * True only for paths strictly below folder: with base ".../drawable", "a.png" passes, while
	 * "../a.png" resolves outside the folder and fails, as does the folder itself. Any IOException
	 * from canonicalising counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Maps every launcher component to defaultIconPack + 1, so with defaultIconPack 0 each entry
	 * is 1 and points at iconPackList.get(0).
	 */
	private void loadInitialMapVales(List<ResolveInfo> allApps) {
		for (int i = 0; i < allApps.size(); i++) {
			final ActivityInfo appInfo = allApps.get(i).activityInfo;
			final ComponentName cmpName = new ComponentName(appInfo.packageName, appInfo.name);
			map.put(cmpName.flattenToString(), (BlendActivity.defaultIconPack + 1));
		}
	}

	/**
	 * load prefs
	 */
	private void loadPrefs() {
		// Reads the saved pack list and filter settings of the current blend entry; nothing is
		// loaded when iconPackID is negative or no entry exists.
		BlendIconEntity entity = null;
		if (BlendActivity.iconPackID >= 0) {
			entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
		}
		if (entity != null) {
			String savedItems = entity.getSelectedIconPackPackageName();
			if (savedItems != null) {
				// Splitting on commas gives the package names in saved order; that order becomes
				// the pack index used everywhere else.
				iconPacks.addAll(Arrays.asList(savedItems.split(",")));
			}
			String name = entity.getFilterName();
			if (!TextUtils.isEmpty(name)) {
				filterName = name;
				String nameValue = entity.getFilterValue();
				if(filterName.equalsIgnoreCase(FilterUtils.MIXER)){
					if(nameValue!=null){
						List<String> selectedItems = Arrays.asList(nameValue.split(","));
						try{
						// For the mixer filter the value is a comma list whose last item is the
						// strength: "x,y,0.5" gives 0.5. A bad number clears filterName, so the
						// save then runs without the warning dialog.
						filterValue=Float.parseFloat(selectedItems.get(selectedItems.size()-1));
						FilterActivity.stringFilterValue = nameValue;
						}catch(NumberFormatException e){
							System.out.print("NFE in manualiconpicker>>>>>>");
							filterName="";
						}
					}
				}else if(filterName.equalsIgnoreCase(FilterUtils.TRITONE)){
					if (nameValue != null) {
						List<String> items = new ArrayList<String>();
						items.addAll(Arrays.asList(nameValue.split(",")));
						// A tritone value has the form "color,strength"; one item alone is taken
						// as the colour with strength 0. Either way the colour string must parse
						// as an Integer for setHighColor.
						if (items.size() > 1) {
							FilterActivity.stringFilterValueForTritone = items.get(0);
							filterValue = Float.valueOf(items.get(1));
						} else {
							FilterActivity.stringFilterValueForTritone = nameValue;
							filterValue = 0.0F;
						}
						FilterUtils.TritoneFilter.setHighColor(Integer.valueOf(FilterActivity.stringFilterValueForTritone));
					}
				}else if(filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)){
					if (nameValue != null) {
						// The whole colour-filter value is kept as a string and parsed as an
						// Integer mask.
						FilterActivity.stringFilterValueForColorFilter = nameValue;
						FilterUtils.colorFilter.setMask(Integer.valueOf(FilterActivity.stringFilterValueForColorFilter));
					}
				}else{
					// Any other filter stores a single float; a parse failure falls back to the
					// initial value.
					if (nameValue != null) {
						try {
							filterValue = Float.parseFloat(nameValue);
						} catch (NumberFormatException e) {
							filterValue = -111.0F;
							System.out.print("NFE>>>>>>");
						}
					}
				}
			}
		}
	}

	/**
	 * load all the selected icon packs from app
	 */
	private void loadIconPacks() {
		// Runs on LoadIconPacks' worker thread. A pack that isn't installed keeps its index as
		// null in iconPackList and as a gap in the key names, because the key uses the index in
		// iconPacks.
		for (int i = 0; i < iconPacks.size(); i++) {
			try {
				IconPack iPack = new IconPack(ManualIconPickerActivity.this, iconPacks.get(i));
				iPack.loadAppFilter();
				iPack.loadIconCategories(this);
				iconPackList.add(iPack);
				appfiltermap.put(iconPack + i, iPack.getAppFilter());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				iconPackList.add(null);
			}
		}
		// Runs after all packs have loaded, because the file-name map it rewrites is filled while
		// the appfilters load.
		novaWorkAround();
	}
	/**
	 * maps every nova launcher component to the drawable of the nova shortcut handler
	 */
	private void novaWorkAround(){
		// When the shortcut handler has a file name, every Nova entry already in the file-name map
		// is pointed at that same file; entries not in the map are left alone.
		String key = "com.teslacoilsw.launcher/com.teslacoilsw.launcher.NovaShortcutHandler";
		String name = "";
			if (IconInfo.drawableName2drawableNameInFileMap.containsKey(key)) {
				name = IconInfo.drawableName2drawableNameInFileMap.get(key);
			}
			if (!TextUtils.isEmpty(name)) {
				for (int i = 0; i < IconInfo.novaList.size(); i++) {
					if (IconInfo.drawableName2drawableNameInFileMap.containsKey(IconInfo.novaList.get(i))) {
						IconInfo.drawableName2drawableNameInFileMap.put(IconInfo.novaList.get(i), name);
					}
				}
			}
	}
	/**
	 * intialise cards
	 * 
	 * @param allApps
	 */
	private void initCards(List<ResolveInfo> allApps) {
		// Builds one card per launcher activity; each card's id and count are its index in
		// allApps.
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < allApps.size(); i++) {
			final ActivityInfo appInfo = allApps.get(i).activityInfo;
			final CharSequence label = appInfo.loadLabel(getPackageManager());
			allInstalledAppNames.add(appInfo.packageName);
			ColorCard card = new ColorCard(ManualIconPickerActivity.this);
			card.setTitle(label.toString());
			card.setCount(i);
			card.setId(i + "");
			// API 21 and above use the ripple background; older versions use a selector drawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				card.setBackgroundResourceId(R.drawable.ripple);
			} else {
				card.setBackgroundResourceId(R.drawable.card_selector_color);
			}
			card.setOnClickListener(new Card.OnCardClickListener() {
				@Override
				public void onClick(Card card, View view) {
					showDialog(label.toString(), appInfo);
					// generateIcons appends to drawableList, so a fresh list is needed after each
					// dialog or the next one would also show the previous app's icons.
					drawableList = new ArrayList<Drawable>();
				}
			});
			cards.add(card);
		}
		mCardArrayAdapter = new CardArrayAdapter(ManualIconPickerActivity.this, cards);
		if (listView != null) {
			listView.setAdapter(mCardArrayAdapter);
		}
	}

	/**
	 * Builds the candidate icons and the current selection first, because the adapter and its
	 * selected row are fixed when the dialog is created.
	 */
	public void showDialog(String appName, final ActivityInfo mAppInfo) {
		generateIcons(mAppInfo);
		LoadSelectedIcon(mAppInfo);
		final ImageAdapter myAdapter = new ImageAdapter(ManualIconPickerActivity.this, 0, drawableList);
		myAdapter.setNotifyOnChange(true);
		myAdapter.setSelectedPosition(selectedPosition);
		MaterialDialog.Builder iconBuilder = new MaterialDialog.Builder(ManualIconPickerActivity.this);
		iconBuilder.title(appName);
		iconBuilder.adapter(myAdapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
				// The choice goes into map right away; it reaches the database only when
				// saveIconsInDB runs during a save.
				myAdapter.setSelectedPosition(which);
				saveSelectedIcon(which, mAppInfo);
				if (iconDialog != null) {
					iconDialog.dismiss();
				}
			}
		});
		// Makes the dialog call back even when the already selected row is tapped again.
		iconBuilder.alwaysCallSingleChoiceCallback();
		iconDialog = iconBuilder.build();
		iconDialog.show();
	}

	/**
	 * The dialog row index is stored as is: row 0 keeps the app's own icon and row n uses
	 * iconPackList.get(n - 1).
	 */
	private void saveSelectedIcon(int selectedPosition, final ActivityInfo mAppInfo) {
		ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);
		map.put(cmpName.flattenToString(), selectedPosition);
	}

	private void LoadSelectedIcon(ActivityInfo mAppInfo) {
		ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);
		if (map.containsKey(cmpName.flattenToString())) {
			selectedPosition = map.get(cmpName.flattenToString());
		} else {
			// Components missing from map, for example apps installed after the last save, show
			// the default pack's row.
			selectedPosition = BlendActivity.defaultIconPack + 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view gets its listeners here; the save item is hidden while searching and
		// shown again on close, when the card filter is cleared.
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		mainMenu = menu;
		MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
		setupSearchView(mSearchMenuItem);
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainMenu != null){
					mainMenu.findItem(R.id.action_save).setVisible(false);
				}
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				mCardArrayAdapter.getFilter().filter("");
				if(mainMenu != null){
					mainMenu.findItem(R.id.action_save).setVisible(true);
				}
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.action_search:
			break;
		case R.id.action_save:
			// The full version can always save. Otherwise saving is allowed while counttt is at
			// most 5: at 5 the save goes ahead and raises it to 6, and the next press shows the
			// pro dialog. An active filter shows a warning first.
			if (CommonUI.showFullVersion(ManualIconPickerActivity.this)) {
				if (TextUtils.isEmpty(filterName)) {
					saveIconPacks task = new saveIconPacks();
					task.execute();
				} else {
					showWarningDialog();
				}
			} else if (!CommonUI.showFullVersion(ManualIconPickerActivity.this) && counttt <= 5) {
				if (TextUtils.isEmpty(filterName)) {
					saveIconPacks task = new saveIconPacks();
					task.execute();
				} else {
					showWarningDialog();
				}
			} else if (!CommonUI.showFullVersion(ManualIconPickerActivity.this) && counttt > 5) {
				CommonUI.showProDialog(ManualIconPickerActivity.this);
			}
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private void IOOperations() {
		// Creates the xml and drawable folders under ICondy/<pack name>; mkdirs also creates
		// missing parents and does nothing when they already exist.
		String xmlpath =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName+File.separator+"xml";
		File xmldir = new File(xmlpath);
		xmldir.mkdirs();
		String drawablepath =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName+File.separator+"drawable";
		File drawablwdir = new File(drawablepath);
		drawablwdir.mkdirs();
	}

	/**
	 * generate xml and drawable
	 * 
	 * @param unthemedIconNames
	 *            - this will give the complete drawable which are not in
	 *            appfilter xml so those icon must be in drawable and theme it.
	 */
	private void createDrawableInfo(List<String> unthemedIconNames) {
		// Collects drawable names from every non-default pack's appfilter, then the default
		// pack's, then calendar days and the unthemed names.
		if (appfiltermap != null && appfiltermap.size() > 0) {
			for (int i = 0; i < iconPacks.size(); i++) {
				// A key missing because a pack failed to load gives null and is skipped.
				if (BlendActivity.defaultIconPack != i) {
					List<IconInfo> iInfo = appfiltermap.get(iconPack + i);
					if (iInfo != null && iInfo.size() > 0) {
						for (int j = 0; j < iInfo.size(); j++) {
							IconInfo ii = iInfo.get(j);
							completeDrawableName.add(ii.getDrawableName());
						}
					}
				}
			}
			//this will only add the default iconpack drawable names which are in appfilter
			List<IconInfo> iInfo = appfiltermap.get(iconPack + BlendActivity.defaultIconPack);
			if (iInfo != null && iInfo.size() > 0) {
				for (int j = 0; j < iInfo.size(); j++) {
					IconInfo ii = iInfo.get(j);
					completeDrawableName.add(ii.getDrawableName());
				}
			}
			// Both calendar steps add their day names to completeDrawableName and write the PNGs
			// right away; processCalendarApps also fills modifiedCalendarIcon for the appfilter.
			saveCalenderApps();
			processCalendarApps();
			if (unthemedIconNames != null && unthemedIconNames.size() > 0) {
				for (int j = 0; j < unthemedIconNames.size(); j++) {
					String name = unthemedIconNames.get(j);
					completeDrawableName.add(name);
				}
			}
			// The LinkedHashSet removes duplicates and keeps first-seen order: ["a", "b", "a"]
			// becomes ["a", "b"].
			completeDrawableName = new ArrayList<String>(new LinkedHashSet<String>(completeDrawableName));
		}
	}

	/**
	 * For each supported calendar whose package is installed, the default pack's matching calendar
	 * entry gives 31 day drawables, from prefix + 1 to prefix + 31, which are listed and saved as
	 * PNGs.
	 */
	private void saveCalenderApps() {
		for (int i = 0; i < CommonUI.supportedCalendarsComponentList.size(); i++) {
			String cmpName = CommonUI.supportedCalendarsComponentList.get(i);
			// The package is the part of the flattened component name before the "/".
			if (CommonUI.isPackageInstalled(Arrays.asList(cmpName.split("/")).get(0), this)) {
				IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
				if (ip != null) {
					List<IconInfo> calenderInfo = ip.getCalendarIcons();
					if (calenderInfo != null && calenderInfo.size() > 0) {
						for (int j = 0; j < calenderInfo.size(); j++) {
							IconInfo ii = calenderInfo.get(j);
							String prefix = ii.getPrefix();
							String name = ii.getComponentName();
							if (cmpName.equalsIgnoreCase(name)) {
								for (int r = 1; r <= 31; r++) {
									String dName = prefix + r;
									completeDrawableName.add(dName);
									Drawable icon = ip.loadSingleIconFromIconPack(ip.getPackageName(), dName, false,"");
									Bitmap bmp = CommonUI.drawableToBitmap(icon);
									savePng(bmp, dName);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Each icon back of the default pack is saved as iconback0, iconback1 and so on, in list
	 * order.
	 */
	private void saveIconBack(){
		IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
		if (ip != null) {
			List<Drawable> list = ip.getIconBackList();
			if (list != null	&& list.size() > 0) {
				for (int j = 0; j < list.size(); j++) {
					String dName = "iconback"+j;
					Drawable icon =list.get(j);
					Bitmap bmp = CommonUI.drawableToBitmap(icon);
					savePng(bmp, dName);
				}
			}
		}
	}
	/**
	 * Only the mask and upon images the default pack reports are written, under the fixed names
	 * iconupon and iconmask.
	 */
	private void saveIconMaskAndIconUpon(){
		IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
		if (ip != null) {
			if(ip.hasIconUpon()){
				String dName = "iconupon";
				savePng(ip.getIconUponBitmap(), dName);
			}
			if(ip.hasIconMask()){
				String dName = "iconmask";
				savePng(ip.getIconMaskBitmap(), dName);
			}
		}
	}
	
	/**
	 * Handles calendars the user moved to another pack: the stored position must be above 0 and
	 * position - 1 must differ from the default. For example, with default 0 and position 2, the
	 * days come from iconPackList.get(1).
	 */
	private void processCalendarApps() {
		if(map!=null && map.size()>0){
			Set<String> keySet =map.keySet();
			for (int i = 0; i < CommonUI.supportedCalendarsComponentList.size(); i++) {
				String cmpName = CommonUI.supportedCalendarsComponentList.get(i);
				if (CommonUI.isPackageInstalled(Arrays.asList(cmpName.split("/")).get(0), this)) {
					if(keySet.contains(cmpName)){
						int position= map.get(cmpName);
						if(position>0 && BlendActivity.defaultIconPack!=(position -1)){
							IconPack ip = iconPackList.get(position-1);
							if (ip != null) {
								List<IconInfo> calenderInfo = ip.getCalendarIcons();
								if (calenderInfo != null && calenderInfo.size() > 0) {
									for (int j = 0; j < calenderInfo.size(); j++) {
										IconInfo ii = calenderInfo.get(j);
										String prefix = ii.getPrefix();
										String name = ii.getComponentName();
										if (cmpName.equalsIgnoreCase(name)) {
											for (int r = 1; r <= 31; r++) {
												String dName = prefix + r;
												completeDrawableName.add(dName);
												Drawable icon = ip.loadSingleIconFromIconPack(ip.getPackageName(), dName, false,"");
												Bitmap bmp = CommonUI.drawableToBitmap(icon);
												savePng(bmp, dName);
											}
											// Records the component with its prefix so the
											// appfilter XML can point it at the copied day icons;
											// the break stops at the first matching calendar
											// entry.
											IconInfo icon =  new IconInfo(cmpName, null, prefix);
											modifiedCalendarIcon.add(icon);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * save icons location in map
	 */
	private void saveIconsInDB() {
		// Every installed component without a choice gets the default pack before map is
		// serialized, so the saved map covers all launcher activities.
		for (int i = 0; i < allApps.size(); i++) {
			final ActivityInfo appInfo = allApps.get(i).activityInfo;
			final ComponentName cmpName = new ComponentName(appInfo.packageName, appInfo.name);
			if (!map.containsKey(cmpName.flattenToString())) {
				map.put(cmpName.flattenToString(), (BlendActivity.defaultIconPack + 1));
			}
		}
		byte[] bytes = SerializableInterface.serialize(map);
		// Only the id and the serialized map are set on the entity passed to updateBlendIcon;
		// nothing is stored when serialize returns null or no entry is selected.
		if (BlendActivity.iconPackID >= 0 && bytes != null) {
			BlendIconEntity entity = new BlendIconEntity();
			entity.setId(BlendActivity.iconPackID);
			entity.setSelectedIconsForNewIconPack(bytes);
			BlendActivity.db.updateBlendIcon(entity);
		}
	}

	private void getIconsFromDB() {
		BlendIconEntity entity = null;
		if (BlendActivity.iconPackID >= 0) {
			entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
		}
		if (entity != null) {
			// Sets the pack name used in every output path and the default pack index as static
			// state for the rest of the activity.
			BlendActivity.blendIconPackName = entity.getNewIconPackName();
			if (entity.getSelectedDefaultIconPack() != null) {
				BlendActivity.defaultIconPack = Integer.parseInt(entity.getSelectedDefaultIconPack());
			}
			byte[] bytes = entity.getSelectedIconsForNewIconPack();
			if (bytes != null) {
				// Saved choices are merged into map; when the entry has no saved bytes, or no
				// entry exists, every app starts on the default pack.
				HashMap<String, Integer> savedmap = SerializableInterface.deserialize(bytes);
				if (savedmap != null) {
					map.putAll(savedmap);
				}
			} else {
				loadInitialMapVales(allApps);
			}
		} else {
			loadInitialMapVales(allApps);
		}
	}

	
	/**
	 * Collects the drawable names listed in the default pack's system-app and Google-app preview
	 * categories; the result feeds createDefaultIconList.
	 */
	private ArrayList<String> createDefaultDrawableInfo() {
		ArrayList<String> list = new ArrayList<String>();
		if (iconPackList != null && iconPackList.size() > 0) {
			IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);
			if (ip != null) {
				HashMap<String, List<IconPreview>> iconPreview = ip.getIconPreviews();
				Iterator<Map.Entry<String, List<IconPreview>>> entries = iconPreview.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, List<IconPreview>> entry = entries.next();
					String key = entry.getKey();
					List<IconPreview> value = entry.getValue();
					if (key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_SC)	|| key.equalsIgnoreCase(CommonUI.G_APPS_SC)
							|| key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_KOV)|| key.equalsIgnoreCase(CommonUI.G_APPS_KOV)) {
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
	 * For each name, a sorted copy of the whole list is passed to IcondyUtil.filter with a
	 * predicate that accepts names starting with that name that are equal to it, end in a digit,
	 * or end in "new" or "alt". For "clock", "clock2" and "clockalt" are accepted and "clockwise"
	 * is not.
	 */
	private HashMap<String, ArrayList<String>> createDefaultIconList(ArrayList<String> list2) {
		HashMap<String, ArrayList<String>> defaultDrawableMap = new HashMap<String, ArrayList<String>>();
		if(list2 != null && list2.size()>0){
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
									} else if (Character.isDigit(input.charAt(input.length() - 1))) {
										flag = true;
									} else if (input.toLowerCase().endsWith("new".toLowerCase())){
										flag = true;
									} else if (input.toLowerCase().endsWith("alt".toLowerCase())){
										flag = true;
									}
								}
								return flag;
							}
						});
					// Only groups with more than one member are kept, keyed by their first sorted
					// name; members of the same group yield the same key, so the group is stored
					// once.
					if (tempList.size() > 1) {
						defaultDrawableMap.put(tempList.get(0), tempList);
					}
				}
		}
		return defaultDrawableMap;
	}

	/**
	 * Runs the whole build: store the choices, write PNGs and XML, zip, sign, clean up and launch
	 * the installer. FilterUtils.saveFlag stays true from onPreExecute until onPostExecute.
	 */
	private class saveIconPacks extends AsyncTask<Void, Integer, Void> {
		MaterialDialog dialog;
		@Override
		protected void onPreExecute() {
			MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(ManualIconPickerActivity.this);
			progressDialog.title(getResources().getText(R.string.saving_msg));
			progressDialog.content(getResources().getText(R.string.create_config__msg));
			progressDialog.contentGravity(GravityEnum.CENTER);
			progressDialog.progress(false, 100);
			progressDialog.cancelable(false);
			dialog = progressDialog.build();
			dialog.show();
			FilterUtils.saveFlag = true;
		}
		/**
		 * Unthemed drawable names merged from every pack by getUnthemedIcons; the keys also become
		 * extra drawable names.
		 */
		HashMap<String, String> unthemedMap = new HashMap<String, String>();
		HashMap<String, List<String>> unthemedMapWithList =  new HashMap<String, List<String>>();
		IconPack unthemedIconPreview = null;
		String novaShortcut="com.teslacoilsw.launcher/com.teslacoilsw.launcher.NovaShortcutHandler";
		String nova ="com.teslacoilsw.launcher/com.android.launcher2.Launcher";

		/**
		 * For each installed component with a chosen pack, calls loadIcon with true on every pack;
		 * the packs' unthemed maps are merged afterwards. If a pack returns no icon and its
		 * appfilter isn't loaded, the method returns before the merge.
		 */
		private void getUnthemedIcons(){
			if (map != null && map.size() > 0) {
				Set<Map.Entry<String, Integer>> s = map.entrySet();
				Iterator<Map.Entry<String, Integer>> it = s.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Integer> entry = it.next();
					int position = entry.getValue();
					String cmpName = entry.getKey();
					List<String> temp = Arrays.asList(cmpName.split("/"));
					if (CommonUI.isPackageInstalled(temp.get(0), ManualIconPickerActivity.this)) {
						if (iconPackList.size() > 0) {
							if (position > 0) {
								Drawable icon =null;
								unthemedIconPreview = iconPackList.get(position-1);
								for(int i=0;i<iconPackList.size();i++){
									unthemedIconPreview = iconPackList.get(i);
									if (unthemedIconPreview != null) {
										icon = unthemedIconPreview.loadIcon(cmpName,true);
										if (icon == null && !unthemedIconPreview.isAppFilterLoaded()) {
											return;
										}
									}
								}
							}
						}
					}
				}
			}
			for(int i=0;i<iconPackList.size();i++){
				IconPack iconpreview = iconPackList.get(i);
				if(iconpreview!=null){
					unthemedMap.putAll(iconpreview.getUnthemedMap());
					unthemedMapWithList.putAll(iconpreview.getUnthemedMapWithList());
				}
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			path =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName+File.separator+BlendActivity.blendIconPackName+".log";
			// map must be complete before the rest, because later steps read a value for every
			// installed component.
			saveIconsInDB();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setProgress(1);
				}
			});
			IOOperations();
			getUnthemedIcons();
			
			createDrawableInfo(new ArrayList<String>(unthemedMap.keySet()));
			saveIconBack();
			saveIconMaskAndIconUpon();
			// create drawable xml
			 XmlUtil.createDrawableXmlUsingDomParser(completeDrawableName);
			// create app filter
			if (appfiltermap != null && appfiltermap.size() > 0) {
				List<IconInfo> calenderIcons = new ArrayList<IconInfo>();
				IconPack ip = null;
				if (iconPackList != null && iconPackList.size() > 0) {
					ip = iconPackList.get(BlendActivity.defaultIconPack);
					if (ip != null) {
					 calenderIcons = ip.getCalendarIcons();
					}
				}
			// The appfilter builder gets all packs' entries, the unthemed names, the default
			// pack's calendar icons and the calendars moved to other packs.
			XmlUtil.createAppFilterXmlUsingDomParser(appfiltermap,unthemedMap,calenderIcons,modifiedCalendarIcon,ip);
			}
			//theme icons
			int count = 1;
			if (map != null && map.size() > 0) {
				Set<Map.Entry<String, Integer>> s = map.entrySet();
				Iterator<Map.Entry<String, Integer>> it = s.iterator();
				while (it.hasNext()) {
					Map.Entry<String, Integer> entry = it.next();
					int position = entry.getValue();
					String cmpName = entry.getKey();
					List<String> temp = Arrays.asList(cmpName.split("/"));
					final List<String> history = unthemedMapWithList.get(cmpName)==null?new ArrayList<String>():unthemedMapWithList.get(cmpName);
					if (CommonUI.isPackageInstalled(temp.get(0), ManualIconPickerActivity.this)) {
						if (iconPackList.size() > 0) {
							count = count + 1;
							progressValue = (int) ((((float) count) / ((float) map.size())) * 100);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The dialog shows values up to 85 as they are and 90 for
									// anything higher, leaving room for the signing steps.
									if (progressValue <= 85) {
										dialog.setProgress(progressValue);
									} else {
										dialog.setProgress(90);
									}
									dialog.setContent(getResources().getText(R.string.process__msg));
									if (progressValue == 100) {
										dialog.setContent(getString(R.string.apk_created_msg));
									}
								}
							});
							// Position 0 means the app keeps its own icon, so nothing is written
							// for it.
							if (position > 0) {
								IconPack iconpreview = iconPackList.get(position-1);
								if (iconpreview != null) {
									Drawable icon = iconpreview.loadIcon(cmpName,false);
									if (icon == null && !iconpreview.isAppFilterLoaded()) {
										// If the chosen pack has neither the icon nor a loaded
										// appfilter, the whole task ends here and no APK is built.
										return null;
									}
									//the nova shortcut handler falls back to the nova launcher icon
									if(icon == null && cmpName.equalsIgnoreCase(novaShortcut)){
										icon = iconpreview.loadIcon(nova,false);
									}
									// When the pack has no icon, the app's own icon is themed with
									// the pack's themeIcon and saved; the relative name, or the
									// app label, is spaced with underscores and lowercased, so "My
									// App" becomes "my_app".
									if (icon == null) {
										String relativeIconName = iconpreview.getIconNameRelative(cmpName,history);
										try {
											icon = getPackageManager().getApplicationIcon(temp.get(0));
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
										if (relativeIconName != null && !relativeIconName.isEmpty()) {
										} else {
											ApplicationInfo ai;
											try {
												ai = getPackageManager().getApplicationInfo(temp.get(0), 0);
											} catch (final PackageManager.NameNotFoundException e) {
												ai = null;
											}
											relativeIconName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
										}
										Bitmap tmpIcon = CommonUI.drawableToBitmap(icon);
										Bitmap tmpFinalIcon = iconpreview.themeIcon(tmpIcon);
										savePng(tmpFinalIcon, relativeIconName.replaceAll("\\s+", "_").toLowerCase(),cmpName);
									}else {
										 // For a pack icon whose drawable belongs to a variant
										 // group, the variant index saved for that group in the
										 // entry's default-icons map is looked up, and that
										 // variant is loaded instead.
										 if(hmap !=null && hmap.size()>0){
											 Drawable	icon2 =null;
											 Iterator<Map.Entry<String, ArrayList<String>>> entries = hmap.entrySet().iterator();
											 String dName = iconpreview.getDrawableName(cmpName, new ArrayList<String>(), false);
												while (entries.hasNext()) {
													Map.Entry<String, ArrayList<String>> entry1 = entries.next();
													String key = entry1.getKey();
													ArrayList<String> list = entry1.getValue();
													if(list.contains(dName)){
														BlendIconEntity entity= null;
														if (BlendActivity.iconPackID >= 0) {
															entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
														}
														if(entity !=null){
															byte[] bytes = entity.getSelectedDefaultIcons();
															if(bytes!=null){
																HashMap<String, Integer> savedDefaultIconmap =	SerializableInterface.deserialize(bytes);
																if(savedDefaultIconmap!=null && savedDefaultIconmap.size()>0 && savedDefaultIconmap.containsKey(key)){
																	int position1=savedDefaultIconmap.get(key);	
																	String newDName = list.get(position1);
																	icon2 =iconpreview.loadSingleIconFromIconPack(iconpreview.getPackageName(), newDName, true,cmpName);
																	break;
																}
															}
														}
													}
												}
											 if(icon2!=null){
												 	Bitmap bmp = CommonUI.drawableToBitmap(icon2);
													// The variant is saved under the base drawable name;
													// the file name still comes from the map entry for
													// cmpName.
													savePng(bmp, dName, cmpName);
											 }else{
												 preparBmp(icon, cmpName, history, temp, iconpreview);
											 }
									 	}else{
									 		preparBmp(icon, cmpName, history, temp, iconpreview);
									 	}
									}
								}	
							}
						}
					}
				}
			}
			String xmlpath1	= Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName;
			File xmldir1 = new File(xmlpath1);
			xmldir1.mkdirs();
			// The APK template and the key store are copied from assets into ICondy first, so both
			// files exist when the zip and sign steps run.
			String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"icondy.apk";
			String zipPath1 = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"icondy-signed.apk";
			createFileFromInputStream();
			createFileFromInputStream1();
			File[] file2 = xmldir1.listFiles();
			try {
				// API 23 and above use ZipHelper.zipFile, older versions zipFileForLP; both get
				// the contents of the pack folder and icondy.apk as target.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
					ZipHelper.zipFile(file2, new File(zipPath));	
				}else{
					ZipHelper.zipFileForLP(file2, new File(zipPath));	
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On a zip failure the static IconInfo counter and file-name map are reset, as
				// they are after signing, so the next build starts empty.
				IconInfo.count = 1;
				IconInfo.drawableName2drawableNameInFileMap = new HashMap<String, String>();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setProgress(95);
					dialog.setContent(getString(R.string.sign_apk_msg));
				}
			});
			// Signing writes icondy-signed.apk, which the cleanup below keeps and the installer
			// intent opens.
			jarsigner(zipPath1);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setProgress(100);
					dialog.setContent(getString(new File(zipPath1).exists() ? R.string.newiconpack_created_msg : R.string.newiconpack_failed_msg));
				}
			});
			// delete the xml and drawable
			IconInfo.count = 1;
			IconInfo.drawableName2drawableNameInFileMap = new HashMap<String, String>();
			try {
				String path =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+BlendActivity.blendIconPackName;
				CommonUI.DeleteRecursive(new File(path));
				// Every entry in ICondy whose name lacks "signed" and that is no pack zip is deleted:
				// the template, the key store and the temporary file go, the signed APK and zips stay.
				File[] listFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy").listFiles();
				for(int i=0;i<listFiles.length;i++){
					File currentFile = listFiles[i];
					if(!currentFile.getName().contains("signed") && !currentFile.getName().endsWith(".zip")){
						CommonUI.DeleteFile(currentFile);
					}
				}
				// The usage counter goes up only when cleanup reaches this point without an
				// exception.
				saveSharedPref();
				File apkFile = new File(zipPath1);
				if (!apkFile.exists()) {
					// Zipping or signing failed, so there is nothing to install.
					return null;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Stores the prefix with the new count appended; commit writes synchronously, which is
		 * allowed on this worker thread.
		 */
		private void saveSharedPref(){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			counttt++;
			editor.putString(Name, femina+	counttt);
			editor.commit();
		}
		/**
		 * Copy the apk template from our assets to external storage.
		 * @return the created file, or null on failure
		 */
		private File createFileFromInputStream() {
			// Copies the APK template in 1024-byte chunks until read returns 0 or less; returns
			// null on an IOException.
			File file = null;
			try {
				InputStream inputStream = getAssets().open("icondy.apk");
				String path =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"icondy.apk";
			    file = new File( path);
			    OutputStream outputStream = new FileOutputStream(path);
			    byte buffer[] = new byte[1024];
			    int length = 0;
			    while( (length=inputStream.read(buffer)) > 0 ) {
			      outputStream.write(buffer, 0, length);
			    }
			    outputStream.close();
			    inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		 }
		/**
		 * Create key file from our assets.
		 * @return the created file, or null on failure
		 */
		private File createFileFromInputStream1() {
			// Same chunked copy for the key store; the copy sits beside the APK so jarsigner can
			// open it by path.
			File file = null;
			try {
				InputStream inputStream = getAssets().open("catnl.jks");
				String path =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"catnl.jks";
			    file = new File( path);
			    OutputStream outputStream = new FileOutputStream(path);
			    byte buffer[] = new byte[1024];
			    int length = 0;
			    while( (length=inputStream.read(buffer)) > 0 ) {
			      outputStream.write(buffer, 0, length);
			    }
			    outputStream.close();
			    inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		 }

		/**
		 * The key store password and the alias password are encoded and then decoded through the
		 * password helper, and the resulting char arrays go to CustomKeySigner with alias icondy,
		 * SHA1withRSA, a temporary file and the output path. Any exception is printed and removes the
		 * output file.
		 */
		private void jarsigner(String output) {
			try {
				String fileName=Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"icondy_temp.apk";
				String signatureAlgorithm = "SHA1withRSA";
				ZipSigner zipsigner = new ZipSigner();
				String path =Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"ICondy"+File.separator+"catnl.jks";
			    File f = new File(path);
				String encodesPwd = PasswordObfuscator.getInstance().encodeKeystorePassword(path,"KEYSTORE_PASSWORD");
	 			String encodesAliazPwd = PasswordObfuscator.getInstance().encodeAliasPassword(path,"icondy","KEYSTORE_PASSWORD");
	 			char[] keystorePw =PasswordObfuscator.getInstance().decodeKeystorePassword(path, encodesPwd);
	 			char[] aliasPw = PasswordObfuscator.getInstance().decodeAliasPassword(path, "icondy",encodesAliazPwd);
				CustomKeySigner.signZip(zipsigner, f.getAbsolutePath(), keystorePw, "icondy", aliasPw, signatureAlgorithm, fileName, output);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed signing leaves no signed APK, not even one from an earlier build.
				new File(output).delete();
			}
		}
		

		/**
		 * Same naming rule as the unthemed case in doInBackground, for an icon that came from the
		 * pack itself: relative name, else app label, else "(unknown)", spaced with underscores
		 * and lowercased.
		 */
		private void preparBmp(Drawable icon,String cmpName,List<String> history,List<String> temp,IconPack iconpreview) {
			Bitmap bmp = CommonUI.drawableToBitmap(icon);
			String relativeIconName = iconpreview.getIconNameRelative(cmpName,history);
			if (relativeIconName != null	&& !relativeIconName.isEmpty()) {
			} else {
				ApplicationInfo ai;
				try {
					ai = getPackageManager().getApplicationInfo(temp.get(0), 0);
				} catch (final PackageManager.NameNotFoundException e) {
					ai = null;
				}
				relativeIconName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
			}
			savePng(bmp, relativeIconName.replaceAll("\\s+", "_").toLowerCase(),cmpName);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the unthemed maps of the last pack that getUnthemedIcons referred to, waits
			// three seconds on the UI thread and then closes the progress dialog and resets the
			// FilterUtils flags.
			super.onPostExecute(result);
			if (unthemedIconPreview != null ) {
				unthemedIconPreview.getUnthemedMap().clear();
				unthemedIconPreview.getUnthemedMapWithList().clear();
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dialog.dismiss();
			FilterUtils.saveFlag = false;
			FilterUtils.run = false;
		}
	}

	/**
	 * CardInside
	 */
	public class CardInside extends Card {

		/**
		 * Constructor with a base context, for an internal layout
		 * 
		 * @param context
		 */
		public CardInside(Context context) {
			super(context);
		}
	}

	/**
	 * Async task for loading the selected icon packs.
	 */
	private class LoadIconPacks extends AsyncTask<Void, Void, Void> {
		/**
		 * The dialog is indeterminate and not cancelable-configured; it stays up until the packs
		 * are loaded.
		 */
		MaterialDialog dialog;

		@Override
		protected void onPreExecute() {
			MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(ManualIconPickerActivity.this);
			progressDialog.content(getResources().getText(R.string.plswait_msg));
			progressDialog.progress(true, 0);
			dialog = progressDialog.build();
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
			// Runs on the main thread after onCreate, so allApps and defaultIconPack are already
			// set; the TreeMap keeps the variant groups in key order.
			ArrayList<String> list = createDefaultDrawableInfo();
			Map<String, ArrayList<String>> map = createDefaultIconList(list);
			hmap = new TreeMap<String, ArrayList<String>>(map);
			// Cards are created only now, so a tap can't open a dialog before the packs exist.
			initCards(allApps);
		}
	}

	/**
	 * The activity is the query listener; the submit button is hidden because filtering follows
	 * every keystroke.
	 */
	private void setupSearchView(MenuItem searchItem) {
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty query clears the list's text filter and shows every card again; anything else
		// is handed to the card adapter's filter.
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
		// Returning false leaves the submit action to the search view's default handling.
		return false;
	}

	/**
	 * Finds launcher activities that are also in the calendar category, with their meta-data.
	 */
	public List<ResolveInfo> getCalendars() {
		final PackageManager packageManager = getPackageManager();
		Intent calendarIntent = new Intent(Intent.ACTION_MAIN);
		calendarIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		calendarIntent.addCategory(Intent.CATEGORY_APP_CALENDAR);
		return packageManager.queryIntentActivities(calendarIntent, PackageManager.GET_META_DATA);
	}
	private void checkPermission(){
		// Only on API 23 and above, and only when the permission is missing; onCreate goes on with
		// loading without waiting for the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (PermissionChecker.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    	requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},	REQUEST_READ_STORAGE_PERMISSION);
		    }
		}
	}
	private void showWarningDialog() {
		new MaterialDialog.Builder(ManualIconPickerActivity.this)
				.title(R.string.warning)
				.content(R.string.warning_content)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.btnStackedGravity(GravityEnum.END)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// Confirming the warning starts the same save as the no-filter path.
						saveIconPacks task = new saveIconPacks();
						task.execute();
					}
				}).show();
	}
	
	/**
	 * Fills drawableList with the app's own unfiltered icon, then one filtered candidate per pack;
	 * the list stops at the first pack that has neither the icon nor a loaded appfilter.
	 */
	private void generateIcons(ActivityInfo mAppInfo) {
		final ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);
		Drawable icon =null;
		try {
			icon = getPackageManager().getApplicationIcon(mAppInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		drawableList.add(icon);
		for(int i=0;i<iconPackList.size();i++){
			IconPack iconpreview = iconPackList.get(i);
			if(iconpreview == null){
				// A pack that is no longer installed keeps its row, empty, so rows still match packs.
				drawableList.add(null);
				continue;
			}
			icon = iconpreview.loadIcon(cmpName.flattenToString(),false);
			if(icon ==null && !iconpreview.isAppFilterLoaded()){
				break;
			}
			// A pack without this app's icon still offers a row: the app icon themed with that
			// pack's themeIcon.
			if(icon == null){
				try {
					icon = getPackageManager().getApplicationIcon(mAppInfo.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap tmpIcon = CommonUI.drawableToBitmap(icon);
				Bitmap tmpFinalIcon =iconpreview.themeIcon(tmpIcon);
				icon = new BitmapDrawable(iconpreview.getResources(),tmpFinalIcon);
				Object result = FilterUtils.applyFilter(icon, filterName, filterValue,ManualIconPickerActivity.this);
				FilterUtils.applyIcon(drawableList,icon,result,ManualIconPickerActivity.this);
			}else{
				if (hmap != null && hmap.size() > 0) {
					// Only the default pack applies saved variant choices, through the same group
					// lookup that saveIconPacks uses.
					if(i == BlendActivity.defaultIconPack){
						 Drawable	icon2 =null;
						 Iterator<Map.Entry<String, ArrayList<String>>> entries = hmap.entrySet().iterator();
						 String dName = iconpreview.getDrawableName(cmpName.flattenToString(), new ArrayList<String>(), false);
							while (entries.hasNext()) {
								Map.Entry<String, ArrayList<String>> entry = entries.next();
								String key = entry.getKey();
								ArrayList<String> list = entry.getValue();
								if(list.contains(dName)){
									BlendIconEntity entity= null;
									if (BlendActivity.iconPackID >= 0) {
										entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
									}
									if(entity !=null){
										byte[] bytes = entity.getSelectedDefaultIcons();
										if(bytes!=null){
											HashMap<String, Integer> savedDefaultIconmap =	SerializableInterface.deserialize(bytes);
											if(savedDefaultIconmap!=null && savedDefaultIconmap.size()>0 && savedDefaultIconmap.containsKey(key)){
												int position=savedDefaultIconmap.get(key);	
												String newDName = list.get(position);
												icon2 =iconpreview.loadSingleIconFromIconPack(iconpreview.getPackageName(), newDName, false,cmpName.flattenToString());
												// The default pack's appfilter entries that used the
												// base drawable name are renamed to the chosen
												// variant, so the appfilter written at save time
												// points at that variant.
												if(appfiltermap !=null && appfiltermap.size()>0){
													List<IconInfo> iInfo =appfiltermap.get(iconPack+BlendActivity.defaultIconPack);
													if(iInfo !=null && iInfo.size()>0){
														for(int j=0;j<iInfo.size();j++){
															IconInfo ii =iInfo.get(j);
															if(ii!=null && ii.getDrawableName()!=null){
																if(ii.getDrawableName().equalsIgnoreCase(dName)){
																	ii.setDrawableName(newDName);
																}
															}else{
																Log.e("Blendicon>>>>>dName", dName);
																Log.e("Blendicon>>>>>newDName", newDName);
															}
														}
													}
												}
												break;
											}
										}
									}
								}
							}
							// The variant is shown when one was loaded; otherwise the pack's
							// normal icon is used.
							if(icon2!=null){
								Object result = FilterUtils.applyFilter(icon2, filterName, filterValue,ManualIconPickerActivity.this);
								FilterUtils.applyIcon(drawableList,icon2,result,ManualIconPickerActivity.this);
							}else{
								Object result = FilterUtils.applyFilter(icon, filterName, filterValue,ManualIconPickerActivity.this);
								FilterUtils.applyIcon(drawableList,icon,result,ManualIconPickerActivity.this);
							}
					}else{
						Object result = FilterUtils.applyFilter(icon, filterName, filterValue,ManualIconPickerActivity.this);
						FilterUtils.applyIcon(drawableList,icon,result,ManualIconPickerActivity.this);
					}
				}else{
					Object result = FilterUtils.applyFilter(icon, filterName, filterValue,ManualIconPickerActivity.this);
					FilterUtils.applyIcon(drawableList,icon,result,ManualIconPickerActivity.this);
				}
			}
		}
	}
}
