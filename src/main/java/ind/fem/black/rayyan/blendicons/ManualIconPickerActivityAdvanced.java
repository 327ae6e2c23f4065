/*
 * Lets the user choose a replacement icon for each entry of allApps, then builds a signed
 * icon-pack APK from those choices. On creation it restores the selected pack packages, the filter
 * settings and the saved per-app picks from the database. It then loads the packs on a background
 * task and fills a searchable card list. Tapping a card previews the app's current icon and offers
 * a gallery image or an icon from another installed pack; picks go to iconCache and to PNG files
 * listed in fileNameMap. Saving runs a second task that writes PNGs and XML, zips and signs the
 * result, cleans up and opens the installer, using the packs and maps the load task filled along
 * with static state in BlendActivity, CommonUI, FilterUtils and IconInfo.
 */
package ind.fem.black.rayyan.blendicons;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.api.IcondyUtil;
import ind.fem.black.rayyan.blendicons.apksign.PasswordObfuscator;
import ind.fem.black.rayyan.blendicons.card.ColorCard;
import ind.fem.black.rayyan.blendicons.filters.FilterActivityAdvanced;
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

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.security.zipsigner.optional.CustomKeySigner;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements the search callbacks itself; the cards, the per-app dialog and both background tasks
 * all read and write the fields below on the same instance.
 */
@SuppressLint("DefaultLocale")
public class ManualIconPickerActivityAdvanced extends AppCompatActivity implements SearchView.OnQueryTextListener {

	static {
		// important - adding BouncyCastle to the Security Providers
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	private static String TAG = "BlendIcon";
	/**
	 * Kept from onCreateOptionsMenu so the search listeners can hide and show the save item; it
	 * stays null until the menu is built.
	 */
	private Menu mainMenu = null;
	private CardListView listView;
	List<String> packages;
	List<ResolveInfo> allApps;
	/**
	 * Maps each installed icon pack's display name to its package name; showLongList shows the
	 * keys sorted and turns the chosen one back into a package.
	 */
	Map<String, String> iconPackNamesMap;
	/**
	 * Every drawable name written into the generated drawable XML; createDrawableInfo fills it and
	 * then removes duplicates.
	 */
	List<String> completeDrawableName = new ArrayList<>();
	/**
	 * Calendar components whose day icons processCalendarApps rewrote, each with its prefix;
	 * passed to the appfilter XML writer.
	 */
	List<IconInfo> modifiedCalendarIcon = new ArrayList<IconInfo>();
	/**
	 * -111.0f marks that no numeric filter value was parsed; loadPrefs resets to it when a plain
	 * filter value fails to parse.
	 */
	private float filterValue = -111.0f;
	/**
	 * Empty or null means no filter: the preview shows icons unfiltered and saving needs no
	 * confirmation.
	 */
	private String filterName;
	/**
	 * Request codes that tell onActivityResult whether the image came from the gallery or from an
	 * icon pack.
	 */
	private static final int SELECT_PHOTO = 1000;
	private static final int PICK_ICON = 1001;
	public SearchView mSearchView;
	CardArrayAdapter mCardArrayAdapter;
	public static final String femina = "IWESXC0aTqyMxOyY1Q5io3ZSGYqQoSS2noTcCThEYWfLlpOZnmr/BRecjDLJOEWsPtuas65MojekrFTd5KRCOW5lxK635SKsEK/konz2v";
	private final String Name = "devuser";
	/**
	 * Package names restored from a comma-separated saved value, e.g. "a.pack,b.pack" gives two
	 * entries; their order decides the pack positions.
	 */
	ArrayList<String> iconPacks = new ArrayList<String>();
	/**
	 * Only the packs that loaded; position 0 is the primary pack for calendar days, icon backs,
	 * mask, upon and the themed fallback while saving.
	 */
	ArrayList<IconPack> iconPackList = new ArrayList<IconPack>();
	ArrayList<HashMap<String, List<IconPreview>>> iconPackPreview = new ArrayList<HashMap<String, List<IconPreview>>>();
	ArrayList<Drawable> drawableList = new ArrayList<>();
	int selectedPosition = -1;
	/**
	 * Component names whose calendar icons processCalendarApps regenerates; while it is empty that
	 * method does nothing.
	 */
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	/**
	 * Keyed by the iconPack prefix plus the pack's position in iconPacks, e.g. "ICONPACK0"; holds
	 * the appfilter entries the XML is built from, and generateIcons may rename drawable names
	 * inside them.
	 */
	HashMap<String, List<IconInfo>> appfiltermap = new HashMap<>();
	public static String iconPack = "ICONPACK";
	List<String> iconPackName;
	ArrayList<String> allInstalledAppNames = new ArrayList<>();
	private static final int REQUEST_READ_STORAGE_PERMISSION = 1;
	/**
	 * Written on the save task's thread and read by the runnables it posts to the main thread.
	 */
	int progressValue = 0;
	String path = "";
	/**
	 * Groups of alternative drawable names keyed by their first name, in the shape
	 * createDefaultIconList returns; generateIcons consults it only when it is non-null and
	 * non-empty.
	 */
	Map<String, ArrayList<String>> hmap = null;
	/**
	 * Icons picked in this session, keyed by the flattened "package/class" component; not
	 * persisted, and checked before fileNameMap everywhere.
	 */
	HashMap<String, Drawable> iconCache = new HashMap<>();
	/**
	 * Component to absolute PNG path under the app's files folder; saveIconsInDB persists it
	 * serialized and getIconsFromDB restores it.
	 */
	HashMap<String, String> fileNameMap = new HashMap<>();

	/**
	 * Ends with a separator, so a file name can be appended directly.
	 */
	String dataFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customcard_list_view);

		// The shared context and database handle are set first because loadPrefs and
		// getIconsFromDB read BlendActivity.db.
		CommonUI.CONTEXT = this;
		BlendActivity.db = MySQLiteHelper.getInstance(this);

		listView = (CardListView) this.findViewById(R.id.list);

		checkPermission();

		// loadPrefs must run before the task starts, since loadIconPacks reads iconPacks on the
		// background thread. The task's onPostExecute runs on the main thread only after onCreate
		// returns, so allApps, assigned below, is set by the time initCards uses it.
		loadPrefs();
		LoadIconPacks task = new LoadIconPacks();
		task.execute();

		allApps = CommonUI.getAllApps();
		packages = CommonUI.getIconPacks(this);
		iconPackNamesMap = CommonUI.getIconPackMap(packages, this);
		getIconsFromDB();
		// Built only after getIconsFromDB has set blendIconPackName; a pack named "mypack" gives
		// the files folder plus "/mypack/".
		dataFilePath = getFilesDir().getAbsolutePath() + File.separator + BlendActivity.blendIconPackName + File.separator;

		if (listView != null) {
			listView.setTextFilterEnabled(true);
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Points the shared statics back at this activity whenever it returns to the foreground,
		// so later work uses it even if they were changed meanwhile.
		CommonUI.CONTEXT = this;
		BlendActivity.db = MySQLiteHelper.getInstance(this);
	}

	/**
	 * Writes one app's final icon into the pack's drawable folder. The file name comes from
	 * IconInfo.drawableName2drawableNameInFileMap keyed by the component; relativeIconName only
	 * has to be non-empty. An existing file is left as it is, so the first icon written under a
	 * name is kept. Otherwise the current filter is applied and the bitmap is compressed as PNG,
	 * where the quality argument is ignored. The folder must already exist (IOOperations), and any
	 * write error is printed and swallowed.
	 */
	private void savePng(Bitmap icon, String relativeIconName, String cmpName) {
		if (icon == null || (relativeIconName == null || relativeIconName.length() == 0)) {
			Log.e(TAG, "relativeIconName>>>> " + relativeIconName);
			Log.e(TAG, "icon>>>> " + icon);
			Log.e(TAG, "pkgName>>>> " + cmpName);
		} else {
			String drawablePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "drawable";

			String fileName = IconInfo.drawableName2drawableNameInFileMap.get(cmpName);
			File file = new File(drawablePath, fileName + ".png");
			if (file.exists()) {
				System.out.println("file.exists()" + file.getAbsolutePath());
			} else {
				Drawable d = new BitmapDrawable(getResources(), icon);
				Object result = FilterUtils.applyFilter(d, filterName, filterValue, this);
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
		}
	}

	/**
	 * Same filter-and-write step, but the file is named after relativeIconName and replaced if
	 * present; used for drawables with fixed names such as calendar days, "iconback0", "iconmask"
	 * and "iconupon".
	 */
	private void savePng(Bitmap icon, String relativeIconName) {
		if (icon == null || (relativeIconName == null || relativeIconName.length() == 0)) {
			Log.e(TAG, "relativeIconName>>>> " + relativeIconName);
			Log.e(TAG, "icon>>>> " + icon);
		} else {
			String drawablePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "drawable";
			File file = new File(drawablePath, relativeIconName + ".png");
			Drawable d = new BitmapDrawable(getResources(), icon);
			Object result = FilterUtils.applyFilter(d, filterName, filterValue, this);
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
	}

	private void loadInitialMapVales(List<ResolveInfo> allApps){

	}

	/**
	 * Restores the selected packs and the filter for the current blend entity, when iconPackID is
	 * non-negative and the row exists. How the stored value string is read depends on the filter
	 * kind.
	 */
	private void loadPrefs() {
		MySQLiteHelper db = BlendActivity.db;
		BlendIconEntity entity = null;

		if (BlendActivity.iconPackID >= 0)
			entity = db.getBlendIcon(BlendActivity.iconPackID);
		if (entity != null) {
			String savedItems = entity.getSelectedIconPackPackageName();
			if (savedItems != null) {
				iconPacks.addAll(Arrays.asList(savedItems.split(",")));
			}
			String name = entity.getFilterName();

			if (!TextUtils.isEmpty(name)) {

				filterName = name;
				String nameValue = entity.getFilterValue();

				// A mixer value is a comma list whose last item is the number, e.g. "x,y,0.75"
				// gives 0.75, and the whole string goes to FilterActivityAdvanced. A bad last item
				// clears filterName, so no filter is applied.
				if (filterName.equalsIgnoreCase(FilterUtils.MIXER)) {
					if (nameValue != null) {
						List<String> selectedItems = Arrays.asList(nameValue.split(","));
						try {
							filterValue = Float.parseFloat(selectedItems.get(selectedItems.size() - 1));
							FilterActivityAdvanced.stringFilterValue = nameValue;
						} catch (NumberFormatException e) {
							System.out.print("NFE in manualiconpicker>>>>>>");
							filterName = "";
						}
					}

				} else if (filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {

					if (nameValue != null) {

						// "123,0.5" gives the color string "123" and value 0.5; a single item
						// keeps the whole string as the color and sets the value to 0. The color
						// string must parse as an int, or Integer.valueOf throws.
						List<String> items = new ArrayList<>();
						items.addAll(Arrays.asList(nameValue.split(",")));
						if (items.size() > 1) {
							FilterActivityAdvanced.stringFilterValueForTritone = items.get(0);
							filterValue = Float.valueOf(items.get(1));
						} else {
							FilterActivityAdvanced.stringFilterValueForTritone = nameValue;
							filterValue = 0;
						}
						FilterUtils.TritoneFilter.setHighColor(Integer.valueOf(FilterActivityAdvanced.stringFilterValueForTritone));
					}
				} else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
					// The stored value is the mask as an int string and is handed to the shared
					// color filter.
					if (nameValue != null) {
						FilterActivityAdvanced.stringFilterValueForColorFilter = nameValue;
						FilterUtils.colorFilter.setMask(Integer.valueOf(FilterActivityAdvanced.stringFilterValueForColorFilter));
					}

				} else {

					// Any other filter stores a single float; a parse failure puts back the
					// -111.0f sentinel.
					if (nameValue != null) {
						try {
							filterValue = Float.parseFloat(nameValue);
						} catch (NumberFormatException e) {
							filterValue = -111.0f;
							System.out.print("NFE>>>>>>");
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the load task's thread. Each package is loaded with its appfilter and categories;
	 * one that is no longer installed throws NameNotFoundException and is skipped, so iconPackList
	 * can be shorter than iconPacks. The shortcut alignment step runs after all packs.
	 */
	private void loadIconPacks() {

		for (int i = 0; i < iconPacks.size(); i++) {

			try {
				// Load IconPack
				IconPack iPack;

				iPack = new IconPack(this, iconPacks.get(i));

				// Load icon Pack resources
				iPack.loadAppFilter();
				iPack.loadIconCategories(this);

				// Add icon pack to arraylist
				iconPackList.add(iPack);
				// The key uses the position in iconPacks, e.g. the second package gives
				// "ICONPACK1".
				appfiltermap.put(iconPack + i, iPack.getAppFilter());

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// added to work for nova
		novaWorkAround();
	}

	/**
	 * Lists the installed pack names alphabetically. Choosing one sends an icon-pick intent
	 * limited to that package, whose answer returns to onActivityResult as PICK_ICON; a pack with
	 * no activity for it throws ActivityNotFoundException and a toast is shown instead.
	 */
	private void showLongList() {
		List<String> iconPackName = new ArrayList<String>(iconPackNamesMap.keySet());
		Collections.sort(iconPackName);
		CharSequence[] iconPackNamearray = iconPackName.toArray(new CharSequence[iconPackName.size()]);

		new MaterialDialog.Builder(this).title(R.string.select_iconpack).items(iconPackNamearray).itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				String selectedPackage = iconPackNamesMap.get(text);
				try {
					// Ask the selected icon pack to pick an icon (ADW icon picker intent)
					Intent i = new Intent();
					i.setPackage(selectedPackage);
					i.setAction("org.adw.launcher.icons.ACTION_PICK_ICON");
					i.putExtra("package", selectedPackage);
					startActivityForResult(i, PICK_ICON);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ManualIconPickerActivityAdvanced.this, getString(R.string.not_support_icon_theme), Toast.LENGTH_LONG).show();
				}
			}
		}).show();
	}

	/**
	 * If the hard-coded shortcut-handler component already has a file name in
	 * IconInfo.drawableName2drawableNameInFileMap, each component in IconInfo.novaList that also
	 * has an entry is pointed at that same name, so they share one PNG. Components without an
	 * entry are not added.
	 */
	private void novaWorkAround() {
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
	 * Builds one card per entry of allApps, titled with its label; id and count are the list
	 * index, so the third app gets id "2".
	 */
	private void initCards(List<ResolveInfo> allApps) {

		ArrayList<Card> cards = new ArrayList<Card>();

		for (int i = 0; i < allApps.size(); i++) {
			final ActivityInfo appInfo = allApps.get(i).activityInfo;
			CharSequence label = appInfo.loadLabel(getPackageManager());
			// One entry per activity, so a package with two launcher activities appears twice.
			allInstalledAppNames.add(appInfo.packageName);
			ColorCard card = new ColorCard(this);

			card.setTitle(label.toString());
			card.setCount(i);
			card.setId(String.valueOf(i));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				card.setBackgroundResourceId(R.drawable.ripple);
			} else {
				card.setBackgroundResourceId(R.drawable.card_selector_color);
			}

			// A click opens the icon dialog for that activity, then replaces drawableList with a
			// fresh empty list.
			card.setOnClickListener(new Card.OnCardClickListener() {
				@Override
				public void onClick(Card card, View view) {
					showCustomView(appInfo);
					drawableList = new ArrayList<>();
				}
			});
			cards.add(card);
		}

		mCardArrayAdapter = new CardArrayAdapter(this, cards);

		if (listView != null) {
			listView.setAdapter(mCardArrayAdapter);
		}
	}

	/**
	 * Files the icon under cmpNameStr, the app whose dialog was opened last, so showCustomView
	 * must run before it.
	 */
	private void saveSelectedIcon(Drawable selectedIcon) {
		iconCache.put(cmpNameStr, selectedIcon);
	}

	/**
	 * A pick from this session wins over the saved file; null comes back when neither has the
	 * component. A file that cannot be decoded yields a BitmapDrawable around a null bitmap.
	 */
	private Drawable LoadSelectedIcon(ActivityInfo mAppInfo) {

		final ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);

		Drawable selectedIcon = null;

		if (iconCache.containsKey(cmpName.flattenToString())) {
			selectedIcon = iconCache.get(cmpName.flattenToString());
		} else if (fileNameMap.containsKey(cmpName.flattenToString())) {
			String fileName = fileNameMap.get(cmpName.flattenToString());
			Bitmap bmp = BitmapFactory.decodeFile(fileName);
			selectedIcon = new BitmapDrawable(getResources(), bmp);
		}

		return selectedIcon;
	}

	/**
	 * Save is hidden while the search field is open. On close the card filter is reset to the
	 * empty string, so the full list returns, and save is shown again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		mainMenu = menu;
		final MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
		setupSearchView(mSearchMenuItem);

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
				// Returning false lets the SearchView carry out its own collapse.
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			break;

		case R.id.action_save:

			// Saving needs the full version. The save task indexes iconPackList at 0, so it starts
			// only when the list is non-empty. With a filter set, a confirmation dialog comes
			// first and its OK starts the same task.
			if (CommonUI.showFullVersion(this)) {
				if (iconPackList.isEmpty()) {
					// No default pack was chosen, or it is no longer installed.
					Toast.makeText(this, R.string.select_defaulticonpack_msg, Toast.LENGTH_LONG).show();
				} else if (TextUtils.isEmpty(filterName)) {
					saveIconPacks task = new saveIconPacks();
					task.execute();
				} else {
					showWarningDialog();
				}
			} else if (!CommonUI.showFullVersion(this)) {
				CommonUI.showProDialog(this);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Creates the xml and drawable folders under the pack's working folder on external storage.
	 * mkdirs also makes missing parents and does nothing when they exist. Every PNG and XML write
	 * in the save task depends on this running first.
	 */
	private void IOOperations() {
		String xmlpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator + "xml";
		File xmldir = new File(xmlpath);
		xmldir.mkdirs();

		String drawablepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator
				+ "drawable";
		File drawablwdir = new File(drawablepath);
		drawablwdir.mkdirs();

	}

	/**
	 * Collects drawable names in this order: the appfilter names stored under "ICONPACK0", the day
	 * names of installed supported calendars, and the unthemed names. Calendar PNGs are written
	 * along the way. Nothing happens while appfiltermap is empty.
	 */
	private void createDrawableInfo(List<String> unthemedIconNames) {

		if (appfiltermap != null && appfiltermap.size() > 0) {
			List<IconInfo> iInfo = appfiltermap.get(iconPack + "0");
			if (iInfo != null && iInfo.size() > 0) {
				for (int j = 0; j < iInfo.size(); j++) {
					IconInfo ii = iInfo.get(j);
					completeDrawableName.add(ii.getDrawableName());
				}
			}

			saveCalenderApps();

			// save dynamic calendar apps
			processCalendarApps();

			if (unthemedIconNames != null && unthemedIconNames.size() > 0) {
				for (int j = 0; j < unthemedIconNames.size(); j++) {
					String name = unthemedIconNames.get(j);
					completeDrawableName.add(name);
				}
			}
			// A LinkedHashSet drops repeats but keeps first-seen order, e.g. [a, b, a, c] becomes
			// [a, b, c].
			completeDrawableName = new ArrayList<String>(new LinkedHashSet<String>(completeDrawableName));
		}
	}

	/**
	 * For each supported calendar component whose package is installed, the package is the text
	 * before "/", e.g. "com.x/com.x.Cal" gives "com.x". The first pack's calendar entry with the
	 * same component, compared ignoring case, supplies a prefix, and one PNG is written per day:
	 * prefix "cal_" gives cal_1 to cal_31, each also added to completeDrawableName.
	 */
	private void saveCalenderApps() {
		for (int i = 0; i < CommonUI.supportedCalendarsComponentList.size(); i++) {
			String cmpName = CommonUI.supportedCalendarsComponentList.get(i);
			if (CommonUI.isPackageInstalled(Arrays.asList(cmpName.split("/")).get(0), ManualIconPickerActivityAdvanced.this)) {
				IconPack ip = iconPackList.get(0);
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
									Drawable icon = ip.loadSingleIconFromIconPack(ip.getPackageName(), dName, false, "");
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
	 * Writes each icon back of the first pack as iconback0, iconback1 and so on, in list order.
	 */
	private void saveIconBack() {
		IconPack ip = iconPackList.get(0);
		if (ip != null) {
			List<Drawable> list = ip.getIconBackList();
			if (list != null && list.size() > 0) {
				for (int j = 0; j < list.size(); j++) {
					String dName = "iconback" + j;
					Drawable icon = list.get(j);
					Bitmap bmp = CommonUI.drawableToBitmap(icon);
					savePng(bmp, dName);
				}
			}
		}
	}

	/**
	 * Writes iconupon and iconmask only when the first pack has them.
	 */
	private void saveIconMaskAndIconUpon() {
		IconPack ip = iconPackList.get(0);
		if (ip != null) {
			if (ip.hasIconUpon()) {
				String dName = "iconupon";
				savePng(ip.getIconUponBitmap(), dName);
			}
			if (ip.hasIconMask()) {
				String dName = "iconmask";
				savePng(ip.getIconMaskBitmap(), dName);
			}
		}
	}

	/**
	 * Same day-icon step as saveCalenderApps, but only for supported calendars that are keys of
	 * map. Each match also records an IconInfo with its prefix in modifiedCalendarIcon for the
	 * appfilter XML, and the break stops at the first matching entry. Names added twice are
	 * removed by the dedupe in createDrawableInfo.
	 */
	private void processCalendarApps() {

		if (map != null && map.size() > 0) {
			Set<String> keySet = map.keySet();

			for (int i = 0; i < CommonUI.supportedCalendarsComponentList.size(); i++) {
				String cmpName = CommonUI.supportedCalendarsComponentList.get(i);

				if (CommonUI.isPackageInstalled(Arrays.asList(cmpName.split("/")).get(0), ManualIconPickerActivityAdvanced.this)
						&& keySet.contains(cmpName)) {
					IconPack ip = iconPackList.get(0);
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
										Drawable icon = ip.loadSingleIconFromIconPack(ip.getPackageName(), dName, false, "");
										Bitmap bmp = CommonUI.drawableToBitmap(icon);
										savePng(bmp, dName);
									}

									IconInfo icon = new IconInfo(cmpName, null, prefix);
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

	/**
	 * Stores fileNameMap, serialized, in the current entity's selected-icons column. Skipped when
	 * there is no current entity id or serialization returns null; getIconsFromDB reverses it.
	 */
	private void saveIconsInDB() {
		byte[] bytes = SerializableInterface.serializeString(fileNameMap);
		MySQLiteHelper db = BlendActivity.db;
		if (BlendActivity.iconPackID >= 0 && bytes != null) {
			BlendIconEntity entity = new BlendIconEntity();
			entity.setId(BlendActivity.iconPackID);
			entity.setSelectedIconsForNewIconPack(bytes);
			db.updateBlendIcon(entity);
		}
	}

	/**
	 * Restores the pack name, the default pack index and the saved per-app picks, adding the picks
	 * on top of fileNameMap. The default pack value goes through Integer.parseInt, which throws on
	 * non-numeric text.
	 */
	private void getIconsFromDB() {
		MySQLiteHelper db = BlendActivity.db;
		BlendIconEntity entity = null;

		if (BlendActivity.iconPackID >= 0)
			entity = db.getBlendIcon(BlendActivity.iconPackID);
		if (entity != null) {
			BlendActivity.blendIconPackName = entity.getNewIconPackName();
			if (entity.getSelectedDefaultIconPack() != null) {
				BlendActivity.defaultIconPack = Integer.parseInt(entity.getSelectedDefaultIconPack());
			}

			byte[] bytes = entity.getSelectedIconsForNewIconPack();

			if (bytes != null) {
				HashMap<String, String> savedmap = SerializableInterface.deserializeString(bytes);

				if (savedmap != null) {
					fileNameMap.putAll(savedmap);
				}
			}
		}
	}

	/**
	 * Gathers drawable names from the default pack's preview categories whose keys match, ignoring
	 * case, one of four CommonUI category constants. BlendActivity.defaultIconPack is an index
	 * into iconPackList, so it must be below its size; an empty list comes back when no pack is
	 * loaded.
	 */
	private ArrayList<String> createDefaultDrawableInfo() {
		ArrayList<String> list = new ArrayList<String>();
		if (iconPackList != null && iconPackList.size() > 0) {
			// default icon pack for default icons
			IconPack ip = iconPackList.get(BlendActivity.defaultIconPack);

			if (ip != null) {
				HashMap<String, List<IconPreview>> iconPreview = ip.getIconPreviews();

				Iterator<Map.Entry<String, List<IconPreview>>> entries = iconPreview.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, List<IconPreview>> entry = entries.next();
					String key = entry.getKey();
					List<IconPreview> value = entry.getValue();
					if (key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_SC) || key.equalsIgnoreCase(CommonUI.G_APPS_SC) || key.equalsIgnoreCase(CommonUI.SYSTEM_APPS_KOV)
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
	 * Groups names with their variants. For each name, a sorted copy of the whole list goes
	 * through the predicate, and if more than one name is left the group is stored under its
	 * first, alphabetically lowest, name. [phone, phone2, phonealt, phonebook] with entry "phone"
	 * keeps [phone, phone2, phonealt] under "phone"; entry "phone2" keeps only itself and adds
	 * nothing.
	 */
	private HashMap<String, ArrayList<String>> createDefaultIconList(ArrayList<String> list2) {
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
						// A name is kept when it starts with the entry and also equals it ignoring
						// case, ends in a digit, or ends in "new" or "alt"; "phonebook" fails all
						// four.
						boolean flag = false;
						if (input.toLowerCase().startsWith(entry)) {

							if (input.equalsIgnoreCase(entry)) {
								flag = true;
							} else if (Character.isDigit(input.charAt(input.length() - 1))) {
								flag = true;
							} else if (input.toLowerCase().endsWith("new".toLowerCase())) {
								flag = true;
							} else if (input.toLowerCase().endsWith("alt".toLowerCase())) {
								flag = true;
							}					
						}
						return flag;
					}
				});

				if (tempList.size() > 1) {
					defaultDrawableMap.put(tempList.get(0), tempList); // setting first element as key
				}
			}
		}
		return defaultDrawableMap;
	}

	/**
	 * Only the positive button starts the save task; cancel just closes the dialog.
	 */
	private void showWarningDialog() {

		new MaterialDialog.Builder(this).title(R.string.warning).content(R.string.warning_content).positiveText(R.string.ok).negativeText(R.string.cancel)
				.btnStackedGravity(GravityEnum.END).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						saveIconPacks task = new saveIconPacks();
						task.execute();
					}
				}).show();
	}

	/**
	 * Component of the app whose dialog is open, as "package/class"; onActivityResult and
	 * saveSelectedIcon use it to file a picked image under that app.
	 */
	String cmpNameStr = null;
	MaterialDialog iconDialog = null;
	/**
	 * Preview image of the open dialog; onActivityResult puts the newly picked image into it.
	 */
	ImageView iv = null;

	/**
	 * Shows the icon the app would currently get, plus two ways to replace it.
	 */
	private void showCustomView(final ActivityInfo mAppInfo) {

		final ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);
		cmpNameStr = cmpName.flattenToString();

		Drawable stockIcon = null;
		Drawable blendedIcon = null;

		try {
			stockIcon = getPackageManager().getApplicationIcon(mAppInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A pick from this session wins; the current filter is reapplied over it for display.
		if (iconCache.containsKey(cmpNameStr)) {

			blendedIcon = iconCache.get(cmpNameStr);

			if (!TextUtils.isEmpty(filterName)) {
				Object result = FilterUtils.applyFilter(blendedIcon, filterName, filterValue, this);
				FilterUtils.applyIcon(drawableList, blendedIcon, result, this);
				blendedIcon = FilterUtils.applyIconDrawable(blendedIcon, result, this);
			}
		} else if (!fileNameMap.containsKey(cmpNameStr)) {

			// With no saved file, each loaded pack is asked in turn and later packs overwrite the
			// result, so the preview ends as the last pack's icon. A pack without an icon for this
			// component themes the stock icon with its own rules instead. If a pack has neither an
			// icon nor a loaded appfilter, the method returns without showing a dialog.
			for (int i = 0; i < iconPackList.size(); i++) {
				final IconPack iconpreview = iconPackList.get(i);
				blendedIcon = iconpreview.loadIcon(cmpName.flattenToString(), false);

				if (blendedIcon == null && !iconpreview.isAppFilterLoaded()) {
					return;
				}

				if (blendedIcon == null) {

					try {
						blendedIcon = getPackageManager().getApplicationIcon(mAppInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					Bitmap tmpIcon = CommonUI.drawableToBitmap(blendedIcon);
					Bitmap tmpFinalIcon = iconpreview.themeIcon(tmpIcon);
					blendedIcon = new BitmapDrawable(iconpreview.getResources(), tmpFinalIcon);

					if (!TextUtils.isEmpty(filterName)) {
						Object result = FilterUtils.applyFilter(blendedIcon, filterName, filterValue, this);
						FilterUtils.applyIcon(drawableList, blendedIcon, result, this);
						blendedIcon = FilterUtils.applyIconDrawable(blendedIcon, result, this);
					}
				} else if (!TextUtils.isEmpty(filterName)) {
					Object result = FilterUtils.applyFilter(blendedIcon, filterName, filterValue, this);
					FilterUtils.applyIcon(drawableList, blendedIcon, result, this);
					blendedIcon = FilterUtils.applyIconDrawable(blendedIcon, result, this);
				}
			}
		} else {
			// load the already chosen image
			String filePath = fileNameMap.get(cmpNameStr);
			// Drawable.createFromPath returns null for a missing or unreadable file; that skips
			// the filter and the stock icon is shown below.
			blendedIcon = Drawable.createFromPath(filePath);

			if (!TextUtils.isEmpty(filterName) && blendedIcon != null) {
				Object result = FilterUtils.applyFilter(blendedIcon, filterName, filterValue, this);
				FilterUtils.applyIcon(drawableList, blendedIcon, result, this);
				blendedIcon = FilterUtils.applyIconDrawable(blendedIcon, result, this);
			}
		}

		// autoDismiss(false) keeps the dialog open after either button, so the image picked
		// elsewhere can appear in iv when onActivityResult runs.
		MaterialDialog dialog = new MaterialDialog.Builder(this).title(mAppInfo.loadLabel(getPackageManager())).customView(R.layout.dialog_icon, true)
				.positiveText(R.string.select_icon_iconpack).negativeText(R.string.select_icon_gallery).autoDismiss(false).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						showLongList();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, SELECT_PHOTO);
					}
				}).build();

		iv = (ImageView) dialog.getCustomView().findViewById(R.id.iconImage);

		if (blendedIcon != null) {
			iv.setImageDrawable(blendedIcon);
		} else {
			iv.setImageDrawable(stockIcon);
		}
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				try {
					// The gallery image is decoded, scaled to 192 by 192 whatever its aspect
					// ratio, shown, then saved and cached like a pack pick.
					final Uri selectedImage = imageReturnedIntent.getData();
					InputStream imageStream = getContentResolver().openInputStream(selectedImage);
					Bitmap finalImage = BitmapFactory.decodeStream(imageStream);
					imageStream.close();
					finalImage = Bitmap.createScaledBitmap(finalImage, 192, 192, true);
					if (iv != null) {
						iv.setImageBitmap(finalImage);
					}

					if (!TextUtils.isEmpty(cmpNameStr)) {

						// The folder is created on first use, readable by everyone and writable
						// only by its owner.
						File f = new File(dataFilePath);
						if (!f.exists()) {
							f.mkdirs();
							f.setReadable(true, false);
							f.setWritable(true, true);
						}
						// Separators in the component become dashes so it forms one file name,
						// e.g. "com.a/com.a.Main" gives "com.a-com.a.Main". fileNameMap records it
						// with ".png", the same suffix savePngInDataFiles appends.
						String fileName = dataFilePath + cmpNameStr.replace(File.separator, "-");
						fileNameMap.put(cmpNameStr, fileName + ".png");
						savePngInDataFiles(finalImage, fileName);
						saveSelectedIcon(new BitmapDrawable(getResources(), finalImage));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		case PICK_ICON:

			if (resultCode == RESULT_OK) {
				// The pack returns the chosen icon as a Bitmap in the "icon" extra; a null extra
				// leaves everything unchanged.
				Bitmap bitmap = imageReturnedIntent.getParcelableExtra("icon");
				if (bitmap != null) {
					if (iv != null) {
						iv.setImageBitmap(bitmap);
					}

					if (!TextUtils.isEmpty(cmpNameStr)) {

						File f = new File(dataFilePath);
						if (!f.exists()) {
							f.mkdirs();
							f.setReadable(true, false);
							f.setWritable(true, true);
						}
						String fileName = dataFilePath + cmpNameStr.replace(File.separator, "-");
						fileNameMap.put(cmpNameStr, fileName + ".png");
						savePngInDataFiles(bitmap, fileName);
						saveSelectedIcon(new BitmapDrawable(getResources(), bitmap));
					}
				}
			}
			break;
		}
	}

	/**
	 * Appends ".png", writes the bitmap, then makes the file readable by everyone and writable
	 * only by its owner; errors are printed and swallowed.
	 */
	private void savePngInDataFiles(Bitmap icon, String fileName) {

		File file = new File(fileName + ".png");
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			icon.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			file.setReadable(true, false);
			file.setWritable(true, true);

			outStream.flush();
			outStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds drawableList for one app: the stock icon first, then one filtered entry per loaded
	 * pack through FilterUtils.applyIcon. It stops at the first pack that has no icon and no
	 * loaded appfilter.
	 */
	private void generateIcons(final ActivityInfo mAppInfo) {
		final ComponentName cmpName = new ComponentName(mAppInfo.packageName, mAppInfo.name);

		Drawable icon = null;
		try {
			icon = getPackageManager().getApplicationIcon(mAppInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		drawableList.add(icon);

		for (int i = 0; i < iconPackList.size(); i++) {
			final IconPack iconpreview = iconPackList.get(i);
			Drawable icon1 = iconpreview.loadIcon(cmpName.flattenToString(), false);

			if (icon1 == null && !iconpreview.isAppFilterLoaded()) {
				break;
			}

			// No pack icon: the stock icon is themed by this pack and then filtered.
			if (icon1 == null) {

				try {
					icon1 = getPackageManager().getApplicationIcon(mAppInfo.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Bitmap tmpIcon = CommonUI.drawableToBitmap(icon1);
				Bitmap tmpFinalIcon = iconpreview.themeIcon(tmpIcon);
				icon1 = new BitmapDrawable(iconpreview.getResources(), tmpFinalIcon);
				Object result = FilterUtils.applyFilter(icon1, filterName, filterValue, this);
				FilterUtils.applyIcon(drawableList, icon1, result, this);
			} else {

				// For the default pack with variant groups in hmap, the app's drawable name is
				// searched in the groups. The first group that contains it and has a saved choice
				// swaps in the chosen variant and renames the default pack's matching appfilter
				// entries, so the XML points at it. Group "phone" with [phone, phone2, phonealt]
				// and saved index 2 turns "phone" into "phonealt".
				if (hmap != null && hmap.size() > 0 && i == BlendActivity.defaultIconPack) {
					Drawable icon2 = null;
					Iterator<Map.Entry<String, ArrayList<String>>> entries = hmap.entrySet().iterator();
					String dName = iconpreview.getDrawableName(cmpName.flattenToString(), new ArrayList<String>(), false);
					wait: while (entries.hasNext()) {
						Map.Entry<String, ArrayList<String>> entry = entries.next();
						String key = entry.getKey();
						ArrayList<String> list = entry.getValue();
						
						if (!list.contains(dName)) {
							continue;
						}

						MySQLiteHelper db = BlendActivity.db;
						BlendIconEntity entity = null;

						if (BlendActivity.iconPackID >= 0)
							entity = db.getBlendIcon(BlendActivity.iconPackID);

						// A group is skipped while there is no current entity or no saved default
						// choices.
						if (entity == null) {
							continue;
						}

						byte[] bytes = entity.getSelectedDefaultIcons();

						if (bytes == null)
							continue;

						HashMap<String, Integer> savedDefaultIconmap = SerializableInterface.deserialize(bytes);

						if (savedDefaultIconmap != null && savedDefaultIconmap.size() > 0) {
							
							if (savedDefaultIconmap.containsKey(key)) {

								int position = savedDefaultIconmap.get(key);
								String newDName = list.get(position);
								icon2 = iconpreview.loadSingleIconFromIconPack(iconpreview.getPackageName(), newDName, false, cmpName.flattenToString());

								// update app filter
								if (appfiltermap != null && appfiltermap.size() > 0) {
									List<IconInfo> iInfo = appfiltermap.get(iconPack + BlendActivity.defaultIconPack);
									if (iInfo != null && iInfo.size() > 0) {

										for (int j = 0; j < iInfo.size(); j++) {

											IconInfo ii = iInfo.get(j);
											if (ii != null && ii.getDrawableName() != null) {
												if (ii.getDrawableName().equalsIgnoreCase(dName)){
													ii.setDrawableName(newDName);
												}
											} else {
												Log.e("Blendicon>>>>>dName", dName);
												Log.e("Blendicon>>>>>newDName", newDName);
											}

										}
									}
								}

								break wait;
							}
						}
					}

					// Without a swap, the pack's own icon is used.
					if (icon2 != null) {
						Object result = FilterUtils.applyFilter(icon2, filterName, filterValue, this);
						FilterUtils.applyIcon(drawableList, icon2, result, this);
					} else {
						Object result = FilterUtils.applyFilter(icon1, filterName, filterValue, this);
						FilterUtils.applyIcon(drawableList, icon1, result, this);
					}
				} else {
					Object result = FilterUtils.applyFilter(icon1, filterName, filterValue, this);
					FilterUtils.applyIcon(drawableList, icon1, result, this);
				}
			}
		}
	}

	/**
	 * The search view starts collapsed to its icon, has no submit button and stays in the action
	 * bar.
	 */
	private void setupSearchView(MenuItem searchItem) {

		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		searchItem.setShowAsActionFlags(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Each keystroke refilters the card adapter; empty text also clears the list's own text filter
	 * so all cards return. Returning true marks the change as handled.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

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
		// Returning false leaves submit to the SearchView's default handling.
		return false;
	}

	/**
	 * Returns launcher activities that also declare the calendar app category, with their
	 * meta-data loaded; an empty list when there are none.
	 */
	public List<ResolveInfo> getCalendars() {
		PackageManager packageManager = getPackageManager();
		Intent calendarIntent = new Intent(Intent.ACTION_MAIN);
		calendarIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		calendarIntent.addCategory(Intent.CATEGORY_APP_CALENDAR);
		return packageManager.queryIntentActivities(calendarIntent, PackageManager.GET_META_DATA);
	}

	/**
	 * On Android 6.0 and later, asks for read access to external storage when it is not granted.
	 * The request is asynchronous, so onCreate carries on before the user answers.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& PermissionChecker.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_STORAGE_PERMISSION);
		}
	}

	/**
	 * Loads the chosen packs off the main thread behind an indeterminate progress dialog, then
	 * builds the cards back on the main thread.
	 */
	private class LoadIconPacks extends AsyncTask<Void, Void, Void> {
		MaterialDialog dialog;

		@Override
		protected void onPreExecute() {
			MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(ManualIconPickerActivityAdvanced.this);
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
			initCards(allApps);

		}
	}

	public class CardInside extends Card {
		public CardInside(Context context) {
			super(context);
		}
	}

	/**
	 * Builds and signs the icon-pack APK. onPreExecute shows a non-cancelable progress dialog and
	 * sets FilterUtils.saveFlag. doInBackground does the work and posts progress through
	 * runOnUiThread instead of publishProgress. onPostExecute clears the unthemed maps and resets
	 * the filter flags.
	 */
	private class saveIconPacks extends AsyncTask<Void, Integer, Void> {
		MaterialDialog dialog;

		/**
		 * Merged from all packs; its keys become drawable names and the map goes to the appfilter
		 * XML writer.
		 */
		HashMap<String, String> unthemedMap = new HashMap<String, String>();
		/**
		 * Per-component lists passed to getIconNameRelative as the naming history.
		 */
		HashMap<String, List<String>> unthemedMapWithList = new HashMap<String, List<String>>();
		/**
		 * The last pack getUnthemedIcons visited; onPostExecute clears its unthemed maps.
		 */
		IconPack unthemedIconPreview = null;
		String novaShortcut = "com.teslacoilsw.launcher/com.teslacoilsw.launcher.NovaShortcutHandler";
		/**
		 * When the shortcut component has no pack icon, the pack's icon for this launcher
		 * component is used instead.
		 */
		String nova = "com.teslacoilsw.launcher/com.android.launcher2.Launcher"; // nova

		/**
		 * The first pass asks every pack for each installed app's icon with the flag set to true.
		 * It returns early when a pack has no icon and no loaded appfilter, leaving both maps
		 * empty. The second pass merges each pack's unthemed maps.
		 */
		private void getUnthemedIcons() {
			for (int i = 0; i < allApps.size(); i++) {
				final ActivityInfo appInfo = allApps.get(i).activityInfo;
				final ComponentName cmpName = new ComponentName(appInfo.packageName, appInfo.name);
				
				if (CommonUI.isPackageInstalled(Arrays.asList(cmpName.flattenToString().split("/")).get(0), ManualIconPickerActivityAdvanced.this) && iconPackList.size() > 0) {
					for (int j = 0; j < iconPackList.size(); j++) {
						unthemedIconPreview = iconPackList.get(j);
						if (unthemedIconPreview != null) {
							Drawable icon = unthemedIconPreview.loadIcon(cmpName.flattenToString(), true);
							if (icon == null && !unthemedIconPreview.isAppFilterLoaded()) {
								return ;
							}
						}
					}
				}
			}
			
			for (int i = 0; i < iconPackList.size(); i++) {
				IconPack iconpreview = iconPackList.get(i);
				if (iconpreview != null) {
					// putAll lets later packs replace earlier values under the same key.
					unthemedMap.putAll(iconpreview.getUnthemedMap()); // this will be saved in the drawable info
					unthemedMapWithList.putAll(iconpreview.getUnthemedMapWithList());
				}
			}
			
		}

		@Override
		protected void onPreExecute() {

			MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(ManualIconPickerActivityAdvanced.this);
			progressDialog.title(getResources().getText(R.string.saving_msg));
			progressDialog.content(getResources().getText(R.string.create_config__msg));
			progressDialog.contentGravity(GravityEnum.CENTER);
			progressDialog.progress(false, 100);
			progressDialog.cancelable(false);

			dialog = progressDialog.build();
			dialog.show();
			FilterUtils.saveFlag = true;
		}

		@Override
		protected Void doInBackground(Void... params) {

			
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName + File.separator
					+ BlendActivity.blendIconPackName + ".log";

			// Order matters: picks are persisted first, folders exist before any PNG is written,
			// and completeDrawableName and appfiltermap are complete before the XML files are
			// written from them.
			saveIconsInDB();

			runOnUiThread(new Runnable() {
				public void run() {
					dialog.setProgress(1);
				}
			});
			IOOperations();
			getUnthemedIcons();
			createDrawableInfo(new ArrayList<String>(unthemedMap.keySet()));

			saveIconBack();
			saveIconMaskAndIconUpon();
			XmlUtil.createDrawableXmlUsingDomParser(completeDrawableName);

			if (appfiltermap != null && appfiltermap.size() > 0) {

				List<IconInfo> calenderIcons = new ArrayList<>();
				IconPack ip = null;

				if (iconPackList != null && iconPackList.size() > 0) {
					ip = iconPackList.get(0);
					if (ip != null) {

						calenderIcons = ip.getCalendarIcons();
					}
				}

				XmlUtil.createAppFilterXmlUsingDomParserAdvanced(appfiltermap, unthemedMap, calenderIcons, modifiedCalendarIcon, ip);
			}

			// count starts at 1 and is raised before use, so with 200 apps the first installed one
			// reports (2 / 200) × 100 = 1. Values above 85 show as 90, leaving 95 and 100 for the
			// signing steps.
			int count = 1;

			for (int i = 0; i < allApps.size(); i++) {
				final ActivityInfo appInfo = allApps.get(i).activityInfo;
				final ComponentName cmpNameTemp = new ComponentName(appInfo.packageName, appInfo.name);
				final String cmpName = cmpNameTemp.flattenToString();

				List<String> temp = Arrays.asList(cmpName.split("/"));
				List<String> history = unthemedMapWithList.get(cmpName);
				Drawable blendedIcon = null;
				if (history == null) {
					history = new ArrayList<String>();
				}

				if (CommonUI.isPackageInstalled(temp.get(0), ManualIconPickerActivityAdvanced.this) && iconPackList.size() > 0) {
					
					count++;
					progressValue = (int) (((float) count / (float) allApps.size()) * 100);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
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

					// Priority per app: session pick, then saved file, then the first pack's icon,
					// then the stock icon themed by that pack.
					if (iconCache.containsKey(cmpName)) {
						blendedIcon = iconCache.get(cmpName);
					} else if (fileNameMap.containsKey(cmpName)) {
						blendedIcon = Drawable.createFromPath(fileNameMap.get(cmpName));
					}

					if (blendedIcon != null) {

						Bitmap finalIcon = CommonUI.drawableToBitmap(blendedIcon);

						ApplicationInfo ai = null;
						try {
							ai = getPackageManager().getApplicationInfo(temp.get(0), 0);
						} catch (final PackageManager.NameNotFoundException e) {
						}
						// The label has runs of whitespace turned into underscores and is
						// lower-cased, e.g. "My  App" becomes "my_app"; savePng still takes the
						// actual file name from the component map.
						String relativeIconName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
						savePng(finalIcon, relativeIconName.replaceAll("\\s+", "_").toLowerCase(), cmpName);
					} else {
						// Returning null here ends the task early, so the zip, signing and cleanup
						// below are skipped.
						IconPack iconpreview = iconPackList.get(0);
						
						if (iconpreview != null) {
							Drawable icon = iconpreview.loadIcon(cmpName, false);

							if (icon == null && !iconpreview.isAppFilterLoaded()) {
								return null;
							}

							if (icon == null && cmpName.equalsIgnoreCase(novaShortcut)) {
								// workaround to load nova shortcut
								icon = iconpreview.loadIcon(nova, false);
							}

							// No pack icon: the stock icon is themed by the first pack and named
							// by getIconNameRelative, or by the label when that is null or empty.
							if (icon == null) {
								String relativeIconName = iconpreview.getIconNameRelative(cmpName, history);
								try {
									icon = getPackageManager().getApplicationIcon(temp.get(0));
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}

								if (relativeIconName == null || relativeIconName.isEmpty()) {
									ApplicationInfo ai = null;
									try {
										ai = getPackageManager().getApplicationInfo(temp.get(0), 0);
									} catch (final PackageManager.NameNotFoundException e) {
									}
									relativeIconName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
								}

								Bitmap tmpIcon = CommonUI.drawableToBitmap(icon);
								Bitmap tmpFinalIcon = iconpreview.themeIcon(tmpIcon);
								savePng(tmpFinalIcon, relativeIconName.replaceAll("\\s+", "_").toLowerCase(), cmpName);
							} else {
								// The pack already has an icon for this app, so it is saved
								// without theming.
								preparBmp(icon, cmpName, history, temp, iconpreview);								
							}
						}
					}
				}
			}

			// The pack folder is made if missing, then the template APK and the keystore are
			// copied out of the assets before the folder's files are zipped.
			String xmlpath1 = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName;
			File xmldir1 = new File(xmlpath1);
			xmldir1.mkdirs();

			String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "icondy.apk"; // zip path
			String zipPath1 = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "icondy-signed.apk"; // signed apk path
			createFileFromInputStream();
			createFileFromInputStream1();
			File[] file2 = xmldir1.listFiles();

			try {
				// The zip helper used depends on the API level: 23 and up, or earlier.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ZipHelper.zipFile(file2, new File(zipPath));
				} else {
					ZipHelper.zipFileForLP(file2, new File(zipPath));
				}
			} catch (Exception e) {

				e.printStackTrace();
				// After a zip failure the IconInfo counter and name map go back to 1 and empty;
				// they are reset again after signing either way, so the next build starts clean.
				IconInfo.count = 1L;
				IconInfo.drawableName2drawableNameInFileMap = new HashMap<String, String>();
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dialog.setProgress(95); // just to keep waiting till signing is over
					dialog.setContent(getString(R.string.sign_apk_msg));
				}
			});

			// Signs into the "-signed" APK path; jarsigner deletes that file if signing fails.
			jarsigner(zipPath1);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dialog.setProgress(100);
					// The final message depends only on whether the signed APK exists.
					dialog.setContent(getString(new File(zipPath1).exists() ? R.string.newiconpack_created_msg : R.string.newiconpack_failed_msg));
				}
			});

			IconInfo.count = 1L;
			IconInfo.drawableName2drawableNameInFileMap = new HashMap<String, String>();

			try {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + BlendActivity.blendIconPackName;
				// The pack's working folder is deleted, then every entry directly in its parent
				// folder except names containing "signed" or ending in ".zip"; so "icondy.apk" and
				// "catnl.jks" go while "icondy-signed.apk" stays.
				CommonUI.DeleteRecursive(new File(path));

				File[] listFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy").listFiles();
				for (int i = 0; i < listFiles.length; i++) {
					File currentFile = listFiles[i];
					if (!currentFile.getName().contains("signed") && !currentFile.getName().endsWith(".zip")) {
						CommonUI.DeleteFile(currentFile);
					}
				}

				File apkFile = new File(zipPath1);
				if (!apkFile.exists()) {
					// Zipping or signing failed, so there is nothing to install.
					return null;
				}
				// Hands the signed APK to whichever app handles the package-archive type, normally
				// the installer.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Copies the template APK from the assets to external storage in 1 KB chunks, replacing
		 * any existing copy. The loop ends when read returns -1 at end of stream. The file comes
		 * back on success, null after an IOException.
		 */
		private File createFileFromInputStream() {

			File f = null;
			try {
				InputStream inputStream = getAssets().open("icondy.apk");
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "icondy.apk";
				f = new File(path);

				OutputStream outputStream = new FileOutputStream(path);
				byte buffer[] = new byte[1024];
				int length = 0;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.close();
				inputStream.close();

				return f;
			} catch (IOException e) {
				e.printStackTrace();
				f = null;
			}
			return f;
		}

		/**
		 * Same copy for the keystore asset, which jarsigner reads from this path.
		 */
		private File createFileFromInputStream1() {

			File f = null;
			try {
				InputStream inputStream = getAssets().open("catnl.jks");

				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "catnl.jks";
				f = new File(path);

				// write the inputStream to a FileOutputStream
				OutputStream outputStream = new FileOutputStream(path);

				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) > 0) {
					outputStream.write(bytes, 0, read);
				}
				outputStream.close();
				inputStream.close();
				return f;
			} catch (IOException e) {
				e.printStackTrace();
				f = null;
			}
			return f;
		}

		private void jarsigner(String output) {
			try {
				String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "icondy_temp.apk";
				String signatureAlgorithm = "SHA1withRSA";

				ZipSigner zipsigner = new ZipSigner();

				// get the key store file
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy" + File.separator + "catnl.jks";
				File keystoreFile = new File(path);
				String encodesPwd = PasswordObfuscator.getInstance().encodeKeystorePassword(path, "KEYSTORE_PASSWORD");
				String encodesAliazPwd = PasswordObfuscator.getInstance().encodeAliasPassword(path, "icondy", "KEYSTORE_PASSWORD");
				char[] keystorePw = PasswordObfuscator.getInstance().decodeKeystorePassword(path, encodesPwd);
				char[] aliasPw = PasswordObfuscator.getInstance().decodeAliasPassword(path, "icondy", encodesAliazPwd);
				CustomKeySigner.signZip(zipsigner, keystoreFile.getAbsolutePath(), keystorePw, "icondy", aliasPw, signatureAlgorithm, fileName, output);

			} catch (Exception e) {
				e.printStackTrace();
				// A failed signing leaves no signed APK, not even one from an earlier build.
				new File(output).delete();
			}
		}

		/**
		 * Saves a pack-supplied icon as it is, named by the pack's relative name for this
		 * component or, failing that, by the app label.
		 */
		private void preparBmp(Drawable icon, String cmpName, List<String> history, List<String> temp, IconPack iconpreview) {
			Bitmap bmp = CommonUI.drawableToBitmap(icon);
			String relativeIconName = iconpreview.getIconNameRelative(cmpName, history);
			if (relativeIconName == null || relativeIconName.isEmpty()) {
				ApplicationInfo ai = null;
				try {
					ai = getPackageManager().getApplicationInfo(temp.get(0), 0);
				} catch (final PackageManager.NameNotFoundException e) {
				}
				relativeIconName = (String) (ai != null ? getPackageManager().getApplicationLabel(ai) : "(unknown)");
			}
			savePng(bmp, relativeIconName.replaceAll("\\s+", "_").toLowerCase(), cmpName);
		}

		/**
		 * Progress is posted with runOnUiThread, so this stays empty.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (unthemedIconPreview != null) {
				unthemedIconPreview.getUnthemedMap().clear();
				unthemedIconPreview.getUnthemedMapWithList().clear();
			}

			// The three-second pause keeps the final message on screen before the dialog closes
			// and the filter flags are reset.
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
}
