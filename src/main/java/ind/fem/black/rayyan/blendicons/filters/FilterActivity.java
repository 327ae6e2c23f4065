/*
 * Lets the user choose one image filter from a sorted list, tune its parameter through a dialog,
 * and preview the result on the icons of the current icon pack; the choice can then be saved to,
 * or cleared from, the database row numbered BlendActivity.iconPackID. The current choice lives in
 * static fields: filterName and filterValue hold it, map keeps each tunable filter's last value,
 * and grid with imageAdapter is the preview, so every dialog callback redraws by calling
 * grid.setAdapter(imageAdapter). onCreate resets defaults through init, restores the saved row in
 * loadPrefs, then runs MainTask to build the list and load the pack in the background. Tapping a
 * list row sets filterName, and chooseAction opens the matching dialog; each ImageLoader applies
 * FilterUtils.applyFilter with whatever name and value are current when its icon arrives.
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
import ind.fem.black.rayyan.blendicons.SelectGroupFilterDialog;
import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterActivity extends AppCompatActivity{

	/**
	 * -111 marks "no value chosen"; checks compare it after an (int) cast, and a reset writes the
	 * string form of -111 to the row.
	 */
	public static float filterValue = -111;
	/**
	 * Name of the selected filter, null or empty when none; matched case-insensitively against the
	 * FilterUtils constants.
	 */
	public static String filterName;
	/**
	 * Raw comma-separated value of the mixer filter as read from the row by loadPrefs.
	 */
	public static String stringFilterValue = "";
	/**
	 * The tritone colour and the colour-filter mask are kept as decimal strings of a packed int
	 * colour and parsed with Integer.valueOf before use; onCreate puts both back to this default
	 * on every start.
	 */
	public static String stringFilterValueForTritone = "-536902524";
	public static String stringFilterValueForColorFilter = "-536902524";
	public static GridView grid;
	/**
	 * Last parameter per filter name; every writer checks containsKey first, so only names that
	 * init puts here are ever updated.
	 */
	public static Map<String, Float> map = new HashMap<String, Float>();	
	/**
	 * Built by a background task once the icon pack has loaded, and null until then.
	 */
	public static ImageAdapter imageAdapter;
	private ListView listView;
	private ListAdapter adapter;
	private IconPack iconPack;
	private View positiveAction;
	private List<String> iconPacks = new ArrayList<String>();
	private ProgressBar progressBar;
	/**
	 * Index into filters of the highlighted list row, or -1 for none.
	 */
	private int mSelectedItem = -1;
	/**
	 * Sorted filter names shown in the list; mSelectedItem indexes this list.
	 */
	private List<String> filters = new ArrayList<String>();
	/**
	 * Input field of the most recently built numeric dialog; that dialog's OK callback reads it.
	 */
	public EditText iconPackName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filters);
		BlendActivity.mode = 1;
		stringFilterValueForTritone = "-536902524";
		stringFilterValueForColorFilter = "-536902524";
		// The database helper must be set before loadPrefs reads the saved row.
		BlendActivity.db = MySQLiteHelper.getInstance(this);
		// filters is built before loadPrefs, which looks up the index of the saved filter name in
		// it.
		this.filters = createFilterList();
		grid = (GridView) findViewById(R.id.iconpreview);
		listView = (ListView) findViewById(R.id.filterList);
		// Defaults go into map first so that loadPrefs can overwrite them with the saved value.
		init();
		loadPrefs();
		
		// MainTask runs last because it needs the pack names and the selected index that loadPrefs
		// restored.
		MainTask task = new MainTask();
		task.execute();	
		 
}
    
	/**
	 * Default parameter for each filter that takes one; filters left out here never get an entry,
	 * so their dialogs keep whatever filterValue already held. resetIconsInDB calls this again to
	 * restore the defaults.
	 */
	private void init(){
        map.put(FilterUtils.CONTRAST , 2.0f);
        map.put(FilterUtils.REDCOLORBOOST , 1.0f);
    	map.put(FilterUtils.GREENCOLORBOOST , 1.0f);
    	map.put(FilterUtils.BLUECOLORBOOST , 1.0f);
    	map.put(FilterUtils.FLIP , 0f);
    	map.put(FilterUtils.BLACKFILTER , 0f);
    	map.put(FilterUtils.NOISE , 0f);
    	map.put(FilterUtils.SNOW , 0f);
    	map.put(FilterUtils.TINT , 0f);
    	map.put(FilterUtils.GAMMA , 2.0f);
    	map.put(FilterUtils.BLUR , 5.0f);
    	map.put(FilterUtils.PIXELATION , 0f);
    	map.put(FilterUtils.SKETCH , 0f);
    	map.put(FilterUtils.VIGNETTEBRIGHT , 0f);
    	map.put(FilterUtils.VIGNETTEDARK , 0f);
    	map.put(FilterUtils.ENGRAVE , 0f);
    	map.put(FilterUtils.HUE , 6.0f);
    	map.put(FilterUtils.CROSSHATCH , 0f);
    	map.put(FilterUtils.MIXER , 0f);
    	map.put(FilterUtils.SEPIA , 0.5f);
    	map.put(FilterUtils.SATURATION , 2.0f);
    	map.put(FilterUtils.WHITE_BALANCE , 200f);
    	map.put(FilterUtils.DILATION , 0f);
    	map.put(FilterUtils.HAZE , 75.0f);
    	map.put(FilterUtils.SWIRL , 0.25f);
    	map.put(FilterUtils.TV , 0f);
    	map.put(FilterUtils.CRYSTALLIZE , 0f);
    	map.put(FilterUtils.TRITONE , 0f);
    	map.put(FilterUtils.WATEREFFECT , 50f);
    	map.put(FilterUtils.WEAVE , 0f);
    	// The same default int as the colour strings, stored as a float.
    	map.put(FilterUtils.COLORFILTER, -536902524f);
    	map.put(FilterUtils.RIPPLE , 0f); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_reset, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			
			// Saving is allowed in the full version, or for any filter not in
			// FilterUtils.proFilters; otherwise the pro dialog is shown and nothing is written.
			if (CommonUI.showFullVersion(this)) {
				saveIconsInDB();
			}
			else if(!CommonUI.showFullVersion(this) && !FilterUtils.proFilters.contains(filterName)){
				saveIconsInDB();
			}else if(!CommonUI.showFullVersion(this) && FilterUtils.proFilters.contains(filterName)){
				CommonUI.showProDialog(this);
			}
			
			
			break;
		case R.id.action_clear:
			resetIconsInDB();
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;
	}
	
	/**
	 * Writes filterName and its value to the row iconPackID. It needs both a row (id >= 0) and a
	 * chosen name; otherwise it only shows the select-filter message.
	 */
	private void saveIconsInDB() {
		
		if (BlendActivity.iconPackID >= 0 && (!TextUtils.isEmpty(filterName))) {
			BlendIconEntity entity = new BlendIconEntity();
			entity.setId(BlendActivity.iconPackID);
			entity.setFilterName(filterName);
			
			// While the value is still -111, no filter value is set on the entity.
			if((int)filterValue != -111){
				// Mixer and tritone append the current value to what the row already holds, e.g. a
				// stored "123" with filterValue 2.0 becomes "123,2.0", which is the "colour,value"
				// form loadPrefs reads back.
				if(filterName.equalsIgnoreCase(FilterUtils.MIXER)||filterName.equalsIgnoreCase(FilterUtils.TRITONE)){
					BlendIconEntity temp = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
					String groupfilter = temp.getFilterValue();
					// An empty stored value gets no leading comma, e.g. "" becomes "2.0".
					if(groupfilter.length()>0){
						groupfilter = groupfilter+","+String.valueOf(FilterActivity.filterValue);
					}else{
						groupfilter = groupfilter+String.valueOf(FilterActivity.filterValue);
					}
					entity.setFilterValue(groupfilter);
				}else if(filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)){
					entity.setFilterValue(stringFilterValueForColorFilter);
				}else{
					// String.valueOf(float) gives text such as "2.0", which loadPrefs parses back
					// with parseFloat.
					entity.setFilterValue(String.valueOf(filterValue));
				}	
			}
			
			// A result above 0 means at least one row changed, and only then is the saved message
			// shown.
			int res = BlendActivity.db.updateBlendIcon(entity);
			if(res > 0){
				new UndoBarController.UndoBar(this).message(R.string.save_filters_msg).duration(3000).show();
			}
		}else{
			new UndoBarController.UndoBar(this).message(R.string.select_filter_msg).duration(3000).show();
		}
		
	}
	
	/**
	 * Clears the stored filter name, and sets the value to "-111" if one was chosen. On success it
	 * restores the in-memory defaults and redraws the grid and the list with nothing selected.
	 */
	private void resetIconsInDB() {
		
		if (BlendActivity.iconPackID >= 0 && (!TextUtils.isEmpty(filterName))) {
			BlendIconEntity entity = new BlendIconEntity();
			entity.setId(BlendActivity.iconPackID);
			entity.setFilterName("");
			if((int)filterValue != -111){
				entity.setFilterValue(String.valueOf(-111));	
			}
			int res = BlendActivity.db.updateBlendIcon(entity);
			
			if(res > 0){
				FilterActivity.filterName = "";
				FilterActivity.filterValue = -111;
				init();	
				// Setting the adapter again rebuilds every cell, so the icons reload with no
				// filter applied.
				FilterActivity.grid.setAdapter(FilterActivity.imageAdapter);
				mSelectedItem = -1;
				// Setting the list adapter again and passing -1 removes the highlight.
				listView.setAdapter(adapter);
				adapter.setSelectedPosition(mSelectedItem);
			}
		}
		
	}
	
    /**
     * Reads the row iconPackID and restores the chosen pack names, the selected filter and its
     * value into the static fields and map. With no row (id < 0 or none found), nothing changes.
     */
    private void loadPrefs() {
    	BlendIconEntity entity = null;
    	if(BlendActivity.iconPackID >= 0){
    		entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
    	}
		
		if(entity != null){
			String savedItems = entity.getSelectedIconPackPackageName();
			if (savedItems != null) {
				// Pack names are saved comma-separated; MainTask later indexes this list with
				// BlendActivity.defaultIconPack.
				iconPacks.addAll(Arrays.asList(savedItems.split(",")));
    		}
			String name = entity.getFilterName();
			if (!TextUtils.isEmpty(name)) {
				FilterActivity.filterName = name;
				// A saved name that is missing from the list, such as an API 17 filter on an older
				// device, leaves mSelectedItem at -1.
				if(this.filters.contains(filterName)){
					mSelectedItem = this.filters.indexOf(filterName);
				}
				
				final String nameValue  = entity.getFilterValue();
				if(FilterActivity.filterName.equalsIgnoreCase(FilterUtils.MIXER)){
					if(nameValue!=null){
						FilterActivity.stringFilterValue = nameValue;
						// For the mixer, the last item is the parameter, e.g. "a,b,3.0" gives 3.0;
						// if that item is not a number, filterValue keeps its old value.
						List<String> selectedItems = Arrays.asList(FilterActivity.stringFilterValue.split(","));
						try{
							FilterActivity.filterValue = Float.valueOf(selectedItems.get(selectedItems.size()-1));
						}catch (NumberFormatException e) {
							System.out.print("NFE>>>>>>");
						}
						if(map.containsKey(FilterActivity.filterName)){
	        				map.put(FilterActivity.filterName, FilterActivity.filterValue);
	        			}
					}
				}else if(FilterActivity.filterName.equalsIgnoreCase(FilterUtils.TRITONE)){
					if(nameValue!=null){
						List<String> items = new ArrayList<>();
						items.addAll(Arrays.asList(nameValue.split(",")));
						
						// Tritone is saved as "colour,value"; a single item is a colour written
						// alone by chooseColor, and its value counts as 0.
						if(items.size() > 1){
							FilterActivity.stringFilterValueForTritone = items.get(0);
							FilterActivity.filterValue = Float.valueOf(items.get(1));
						}else{
							FilterActivity.stringFilterValueForTritone = nameValue;
							FilterActivity.filterValue = 0;
						}
						
						// The restored colour is pushed into the tritone filter now, so the first
						// preview already uses it.
						FilterUtils.TritoneFilter.setHighColor(Integer.valueOf(FilterActivity.stringFilterValueForTritone));
						if(map.containsKey(FilterActivity.filterName)){
	        				map.put(FilterActivity.filterName, FilterActivity.filterValue);
	        			}
					}
				}else if(FilterActivity.filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)){
					if(nameValue!=null){
						FilterActivity.stringFilterValueForColorFilter = nameValue;
						// The colour filter's stored value is only the mask colour, applied here
						// before any preview.
						FilterUtils.colorFilter.setMask(	Integer.valueOf(FilterActivity.stringFilterValueForColorFilter));
						if(map.containsKey(FilterActivity.filterName)){
	        				map.put(FilterActivity.filterName, FilterActivity.filterValue);
	        			}
					}
				}else{
					if(nameValue!=null){
	        			try{
	        				// Every other filter stores one float; text that is not a number
	        				// resets the value to -111.
	        				FilterActivity.filterValue = Float.parseFloat(nameValue);
	        				if(map.containsKey(FilterActivity.filterName)){
	            				map.put(FilterActivity.filterName, FilterActivity.filterValue);
	            			}
	        			}catch (NumberFormatException e) {
							FilterActivity.filterValue = -111;
							System.out.print("NFE>>>>>>");
						}
	        		}
				}
			}else{
				// An empty stored name means no filter, and "" keeps the later isEmpty checks
				// consistent.
				FilterActivity.filterName = "";
			}
		}

    }
    
	@Override
	public void onResume() {
		super.onResume();
		// Fetches the shared helper again so BlendActivity.db is set whenever this activity comes
		// back to the front.
		BlendActivity.db = MySQLiteHelper.getInstance(this);
		
	}
	
	private List<String> createFilterList(){
		List<String> filters = new ArrayList<String>();
		filters.add(FilterUtils.INVERT);
		filters.add(FilterUtils.GRAYSCALE);
		filters.add(FilterUtils.SEPIA);
		filters.add(FilterUtils.FLIP);
		filters.add(FilterUtils.SHARPEN);
		filters.add(FilterUtils.TINT);
		filters.add(FilterUtils.NOISE);
		// These four filters are only listed on API 17 (JELLY_BEAN_MR1) or later.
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
		// The list is sorted by the natural String order, so row positions and mSelectedItem
		// depend on the names, not on the order they were added.
		Collections.sort(filters);
		return filters;
	}
	
	/**
	 * Numeric dialog for the current filter's parameter; OK parses the field into filterValue and
	 * map, then redraws the grid.
	 */
	private void showInputDialog(Context context, String title, int hint,final int def){
		// Loads the remembered value so the field starts with it.
		if(map.containsKey(FilterActivity.filterName)){
			FilterActivity.filterValue = map.get(FilterActivity.filterName);
		}
		MaterialDialog dialog = new MaterialDialog.Builder(this)
        .title(title)
        .customView(R.layout.custom_edittext, true)
        .positiveText(R.string.ok)
        .negativeText(R.string.cancel)
        .callback(new MaterialDialog.ButtonCallback() {
        		@Override
                public void onPositive(MaterialDialog dialog) {
        			// Input is limited to signed decimal digits, and the button is disabled while
        			// the field holds no number, so parseFloat gets one here.
        			FilterActivity.filterValue = Float.parseFloat(iconPackName.getText().toString());
        			if(map.containsKey(FilterActivity.filterName)){
        				map.put(FilterActivity.filterName, FilterActivity.filterValue);
        			}
        			FilterActivity.grid.setAdapter(FilterActivity.imageAdapter);
        		}
                
                @Override
                public void onNegative(MaterialDialog dialog) {
                }
        }).build();
		
		positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
		// Enabled at first because the field is normally prefilled with a number.
		positiveAction.setEnabled(true);
        iconPackName = (EditText) dialog.getCustomView().findViewById(R.id.iconpackname);
        // At -111 the field gets the default text: def is a string resource id, and setText(int)
        // resolves it.
        if((int)FilterActivity.filterValue == -111){
        	iconPackName.setText(def);
        }else if(map.containsKey(FilterActivity.filterName)){
        	// Shows the stored value, e.g. the contrast default 2.0 appears as "2.0".
        	iconPackName.setText(String.valueOf(map.get(FilterActivity.filterName)));
        }
        if(hint!=0){
        	iconPackName.setHint(hint);
	    }
        // Limits the keypad to signed decimal numbers.
        iconPackName.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_SIGNED |InputType.TYPE_NUMBER_FLAG_DECIMAL);
        iconPackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// partial input such as "-" or "." is not a number yet
            	boolean isNumber;
            	// Editing lets the OK button through only for a parseable float, e.g. "-1.5"
            	// enables it and "-" alone disables it.
            	try {
            		Float.parseFloat(s.toString());
            		isNumber = true;
            	} catch (NumberFormatException e) {
            		isNumber = false;
            	}
            	positiveAction.setEnabled(s.toString().trim().length() > 0 && isNumber); // disable / enable button
            }

            @Override
            public void afterTextChanged(Editable s) {
            	
            }
        });
        dialog.show();
	}

	/**
	 * Same flow as showInputDialog, but OK is enabled only for numbers from 1 to 25 inclusive,
	 * e.g. "5" enables it while "0.5" or "30" disables it.
	 */
	private void showInputDialogForBlur(Context context, String title, int hint,final int def){
		if(map.containsKey(FilterActivity.filterName)){
			FilterActivity.filterValue = map.get(FilterActivity.filterName);
		}
		
		MaterialDialog dialog = new MaterialDialog.Builder(this)
        .title(title)
        .customView(R.layout.custom_edittext, true)
        .positiveText(R.string.ok)
        .negativeText(R.string.cancel)
        .callback(new MaterialDialog.ButtonCallback() {
        		@Override
                public void onPositive(MaterialDialog dialog) {
        			FilterActivity.filterValue = Float.parseFloat(iconPackName.getText().toString());
        			if(map.containsKey(FilterActivity.filterName)){
        				map.put(FilterActivity.filterName, FilterActivity.filterValue);
        			}
        			FilterActivity.grid.setAdapter(FilterActivity.imageAdapter);
        		}
                @Override
                public void onNegative(MaterialDialog dialog) {
                }
        }).build();
		
		positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        iconPackName = (EditText) dialog.getCustomView().findViewById(R.id.iconpackname);
        if((int)FilterActivity.filterValue == -111){
        	iconPackName.setText(def);
        }else if(map.containsKey(FilterActivity.filterName)){
        	iconPackName.setText(String.valueOf(map.get(FilterActivity.filterName)));
        }
        if(hint!=0){
        	// Blur passes a real hint resource, so the hint shows whenever the field is empty.
        	iconPackName.setHint(hint);
	    }
        iconPackName.setInputType(InputType.TYPE_CLASS_NUMBER |InputType.TYPE_NUMBER_FLAG_SIGNED |InputType.TYPE_NUMBER_FLAG_DECIMAL);
        iconPackName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	 // partial input such as "-" or "." is not a number yet
            	 boolean inRange;
            	 try {
            		 inRange = (Float.parseFloat(s.toString())>=1f) && (Float.parseFloat(s.toString())<=25f);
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
	 * Chooses the dialog by filterName: filters without a parameter just redraw the grid, numeric
	 * ones open an input dialog, choice ones open a single-choice list, tritone and the colour
	 * filter open a colour picker, and the mixer opens SelectGroupFilterDialog. A name that
	 * matches no branch does nothing.
	 */
	private void chooseAction() {
	
		 if (!TextUtils.isEmpty(filterName)) {
			 if (filterName.equalsIgnoreCase(FilterUtils.INVERT)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.GRAYSCALE)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SEPIA)) {
				 showInputDialog(this, getString(R.string.choose_sepia),0, R.string.sepia_dvalue);								
			 }else if (filterName.equalsIgnoreCase(FilterUtils.BINARY)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.FLIP)) {
				 showSingleChoice(R.array.flip_values, R.string.choose_flip,this); 								
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SHARPEN)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.TINT)) {
				 // Several filters share the icon_shape array, so their value becomes the chosen
				 // item's index, 0 to n-1.
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 				
			 }else if (filterName.equalsIgnoreCase(FilterUtils.NOISE)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this);					 					
			 }else if (filterName.equalsIgnoreCase(FilterUtils.FUZZY)) {									
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.GAMMA)) {
				 showInputDialog(this, getString(R.string.choose_gamma),0, R.string.gamma_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.EMBOSS)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.HIGHLIGHT)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.COLORFILTER)) {
				 chooseColorFilter();
			 }else if (filterName.equalsIgnoreCase(FilterUtils.CONTRAST)) {
				 showInputDialog(this, getString(R.string.adjust_contrast),0, R.string.contrast_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.MEANREMOVAL)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SMOOTH)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.ENGRAVE)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 				
			 }else if (filterName.equalsIgnoreCase(FilterUtils.REDCOLORBOOST)) {
				 showInputDialog(this, getString(R.string.adjust_redcolor),0, R.string.color_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.BLACKFILTER)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 					
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SNOW)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 				
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SHADE)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.GREENCOLORBOOST)) {
				 showInputDialog(this, getString(R.string.adjust_greencolor),0, R.string.color_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.BLUECOLORBOOST)) {
				 showInputDialog(this, getString(R.string.adjust_bluecolor),0, R.string.color_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.BLUR)) {
				 // Blur uses the range-checked dialog with its own hint and default.
				 showInputDialogForBlur(this, getString(R.string.choose_blur),R.string.blur_value, R.string.blur_dvalue); 		
			 }else if (filterName.equalsIgnoreCase(FilterUtils.PIXELATION)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 					
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SKETCH)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 						
			 }else if (filterName.equalsIgnoreCase(FilterUtils.TOON)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.VIGNETTEBRIGHT)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 					
			 }else if (filterName.equalsIgnoreCase(FilterUtils.VIGNETTEDARK)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 				
			 }else if (filterName.equalsIgnoreCase(FilterUtils.HUE)) {
				 showInputDialog(this, getString(R.string.choose_hue),0, R.string.hue_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.CROSSHATCH)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this); 					
			 }else if (filterName.equalsIgnoreCase(FilterUtils.BULGE)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.GLASSSPHERE)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.MIXER)) {
				 // The mixer dialog uses the framework FragmentManager from android.app and is
				 // shown under the tag "Filter_Dialog".
				 FragmentManager fm = getFragmentManager();
				 SelectGroupFilterDialog alertDialog = new SelectGroupFilterDialog();
				 alertDialog.show(fm, "Filter_Dialog");	
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SATURATION)) {
				 showInputDialog(this, getString(R.string.choose_saturation),0,R.string.saturation_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.MONOCHROME)) {
				 grid.setAdapter(imageAdapter); 
			 }else if (filterName.equalsIgnoreCase(FilterUtils.WHITE_BALANCE)) {
				 showInputDialog(this, getString(R.string.choose_wb),0,R.string.wb_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.TONE_CURVE)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.DILATION)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.HAZE)) {
				 showInputDialog(this, getString(R.string.choose_haze),0,R.string.haze_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SWIRL)) {
				 showInputDialog(this, getString(R.string.choose_Swirl),0,R.string.Swirl_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.TV)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.CRYSTALLIZE)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.KALEIDOSCOPE)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.MARBLE)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.RANDOM)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.SOLARIZE)) {
				 grid.setAdapter(imageAdapter);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.TRITONE)) {
				 chooseColor();
			 }else if (filterName.equalsIgnoreCase(FilterUtils.WATEREFFECT)) {
				 showInputDialog(this, getString(R.string.choose_water),0,R.string.water_dvalue);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.WEAVE)) {
				 showSingleChoice(R.array.icon_shape, R.string.choose_iconshape,this);
			 }else if (filterName.equalsIgnoreCase(FilterUtils.RIPPLE)) {			
				 showSingleChoice(R.array.ripple_type, R.string.choose_ripplee,this);
			 }
		 }
	}
	
	/**
	 * Static, so it can be called with any Context; the choice is written to the static
	 * filterValue and map, and the static grid is redrawn.
	 */
	public static void showSingleChoice(int array,int title,Context context){
		if(map.containsKey(FilterActivity.filterName)){
			FilterActivity.filterValue = map.get(FilterActivity.filterName);
		}
		new MaterialDialog.Builder(context)
		.title(title)
		.items(array)
		.itemsCallbackSingleChoice((int)FilterActivity.filterValue, new MaterialDialog.ListCallbackSingleChoice() {
		         @Override
		         public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
		        	 // The chosen index becomes the value, e.g. the third item gives 2.0.
		        	 FilterActivity.filterValue = which;
		        	 if(map.containsKey(FilterActivity.filterName)){
	        			map.put(FilterActivity.filterName, FilterActivity.filterValue);
	        		 }
					 FilterActivity.grid.setAdapter(FilterActivity.imageAdapter);
		             // Returning true lets the dialog accept the selection.
		             return true;
		        }
		        })
		        .positiveText(R.string.ok)
		        .negativeText(R.string.cancel)
		        .show();
	}
	
	/**
	 * Tritone colour step: opens a picker seeded with the ARGB channels of the current colour. OK
	 * applies the picked colour as the high colour, writes only that colour to the row, and then
	 * asks for an icon_shape index, which saveIconsInDB later appends as ",value".
	 */
	public void chooseColor(){
		// The string must hold an int; the channel split below reads it as a packed ARGB colour.
		int color = Integer.valueOf(FilterActivity.stringFilterValueForTritone);
		FilterUtils.TritoneFilter.setHighColor(color);
		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		final ColorPicker cp = new ColorPicker(this, alpha, red, green, blue);
		cp.show();
		
		/* On Click listener for the dialog, when the user select the color */
		Button okColor = (Button) cp.findViewById(R.id.okColorButton);
		okColor.setBackgroundColor(Color.TRANSPARENT);
		okColor.setTextColor(getResources().getColor(R.color.primary));
		okColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int color = cp.getColor();
				FilterUtils.TritoneFilter.setHighColor(color);
				// The colour is written to the row, and the in-memory string updated, only when a
				// row exists.
				if (BlendActivity.iconPackID >= 0) {
					BlendIconEntity entity = new BlendIconEntity();
					entity.setId(BlendActivity.iconPackID);
					entity.setFilterValue(String.valueOf(color));
					BlendActivity.db.updateBlendIcon(entity);			
					FilterActivity.stringFilterValueForTritone = String.valueOf(color);
				}
				cp.dismiss();
				// The grid is redrawn later, from that choice dialog's callback.
				FilterActivity.showSingleChoice(R.array.icon_shape, R.string.choose_iconshape, FilterActivity.this);
			}
		});
	}
	
	/**
	 * Colour-filter step: same picker flow as chooseColor, but the picked colour becomes the
	 * filter mask and the grid is redrawn at once, with no follow-up choice.
	 */
	public void chooseColorFilter(){
		int color = Integer.valueOf(FilterActivity.stringFilterValueForColorFilter);
		FilterUtils.colorFilter.setMask(color);
		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		final ColorPicker cp = new ColorPicker(this, alpha, red, green, blue);
		cp.show();
		
		/* On Click listener for the dialog, when the user select the color */
		Button okColor = (Button) cp.findViewById(R.id.okColorButton);
		okColor.setBackgroundColor(Color.TRANSPARENT);
		okColor.setTextColor(getResources().getColor(R.color.primary));
		okColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int color = cp.getColor();
				FilterUtils.colorFilter.setMask(color);
				if (BlendActivity.iconPackID >= 0) {
					BlendIconEntity entity = new BlendIconEntity();
					entity.setId(BlendActivity.iconPackID);
					entity.setFilterValue(String.valueOf(color));
					BlendActivity.db.updateBlendIcon(entity);				
					FilterActivity.stringFilterValueForColorFilter = String.valueOf(color);
				}
				cp.dismiss();
				FilterActivity.grid.setAdapter(FilterActivity.imageAdapter);
			}
		});
	}
	
	/**
	 * Grid adapter with one cell per entry of CommonUI.supportedFilterIconComponentList; each cell
	 * is an ImageView that an ImageLoader fills with the pack's icon after applying the current
	 * filter.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private IconPack mIconPack;
	    private Context mContext;
	    private int iconSize;
	    private int paddingSize;

	    public ImageAdapter(IconPack iconPack) {
	    	if(iconPack == null){
	    		try {
					mIconPack = new IconPack(mContext, "DEFAULT");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    	}else{
	    		mIconPack = iconPack;
	    	}
	    	// All views are created with the pack's context.
	    	mContext = mIconPack.getContext();
	        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
	        // Cells are 75dp; padding is 5dp on screens denser than DENSITY_XXHIGH and 8dp
	        // otherwise.
	        iconSize = CommonUI.dpToPx(75, dm);
	        if(dm.densityDpi > DisplayMetrics.DENSITY_XXHIGH){
	        	paddingSize = CommonUI.dpToPx(5, dm);
	        }else{
	        	paddingSize = CommonUI.dpToPx(8, dm);
	        }
	    }

	    @Override
	    public int getCount() {
	        return CommonUI.supportedFilterIconComponentList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // No item objects exist; the grid needs only getView.
	        return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        // A fresh view is made on every call and convertView is ignored, so each redraw or
	        // scroll starts a new load.
	        ImageView imageView = new ImageView(mContext);
	        // The id equals the position; ImageLoader compares it to find when to hide the
	        // progress bar.
	        imageView.setId(position);

	        AbsListView.LayoutParams parms = new AbsListView.LayoutParams(iconSize - paddingSize, iconSize - paddingSize);
	        imageView.setLayoutParams(parms);
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        imageView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
	        // Argument order is view, pack, component string; doInBackground reads indexes 0 and 2
	        // and uses the adapter's own pack.
	        new ImageLoader().execute(imageView, mIconPack, CommonUI.supportedFilterIconComponentList.get(position));
	        return imageView;
	    }

	    /**
	     * Loads one icon off the UI thread, then filters and shows it in onPostExecute. The filter
	     * name and value are read at that moment, so a change followed by a grid redraw produces
	     * the new look.
	     */
	    public class ImageLoader extends AsyncTask<Object, Void, Void> {

	    	Drawable icon;
	    	ImageView image;
	    	
	    	@Override
	    	protected Void doInBackground(Object... objects) {
	    		String pkgINfo = (String) objects[2];
	    		image = (ImageView) objects[0];
	    		icon = mIconPack.loadIcon(pkgINfo, false);
	    		return null;
	    	}

	    	@Override
	    	protected void onPostExecute(Void avoid) {
	    		if(icon != null){
	    			if(progressBar.getVisibility() == View.VISIBLE){
	    				// The bar hides once the cell whose id equals the column count shows, e.g.
	    				// with 4 columns the cell at position 4, the first of the second row.
	    				if(image.getId() == grid.getNumColumns()){
	    					progressBar.setVisibility(View.GONE);
	    					progressBar.setIndeterminate(false);
	    				}
	    			}
	    			Object result = null;
	    			// applyFilter gets the same arguments in every branch, including when no
	    			// filter is chosen.
	    			if(TextUtils.isEmpty(filterName)){
	    				result = FilterUtils.applyFilter(icon, filterName, filterValue ,FilterActivity.this);
	            	}else{
		    			if(filterName.equalsIgnoreCase(FilterUtils.MIXER)){
		    				result = FilterUtils.applyFilter(icon, filterName, filterValue ,FilterActivity.this);
		    			}else{
		    				result = FilterUtils.applyFilter(icon, filterName, filterValue ,FilterActivity.this);
		    			}
	    			}
					// Both the original icon and the filter result are passed, and applyIcon sets
					// the image.
					FilterUtils.applyIcon(image, icon, result);
	    		}
	    	}
	    }
	}
	
	/**
	 * Shows a progress dialog, posts the list setup to the UI thread, opens the chosen pack, and
	 * starts a nested task. That task waits for the pack load to end, then builds imageAdapter and
	 * sets it on the grid. The dialog closes when this task's background step returns, which can
	 * come before the grid is filled.
	 */
	private class MainTask extends AsyncTask<Void, Void, Void> {

		MaterialDialog dialog;

		@Override
		protected void onPreExecute() {
			MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(FilterActivity.this);
			progressDialog.content(getResources().getText(R.string.plswait_msg));
			progressDialog.progress(true, 0);

			dialog = progressDialog.build();
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the main thread, so the adapter and views are set up on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter = new ListAdapter(FilterActivity.this, R.layout.my_adapter_item, filters);
					listView.setAdapter(adapter);
					adapter.setSelectedPosition(mSelectedItem);
			
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Tapping the already selected row keeps filterName but opens its
							// dialog again.
							if(mSelectedItem != position )
								filterName = (String) listView.getItemAtPosition(position);
							mSelectedItem = position;
							adapter.setSelectedPosition(mSelectedItem);
							chooseAction();			
						}
					});
					// ImageLoader reads progressBar, so it must be found here before any icon
					// finishes loading.
					progressBar = (ProgressBar) findViewById(R.id.progressBar);
				}
			});
			
			try {
				if(iconPack==null){
					// The pack is chosen by BlendActivity.defaultIconPack as an index into the
					// packs saved for this row. If loadPrefs found no saved packs, this index is
					// out of range and, as for a pack no longer installed, no grid is built.
					iconPack = new IconPack(FilterActivity.this, iconPacks.get(BlendActivity.defaultIconPack));
					// The pack's app filter is read before the nested task starts waiting.
					iconPack.loadAppFilter();
				}
				new AsyncTask<Void, Void, Void>() {
				    @Override
				    protected Void doInBackground(Void... params) {
				    	// wait until the icon pack has finished loading
				    	while(CommonUI.LOADING_ICONPACK){
				    		SystemClock.sleep(100);
				    	}
				    	// Built off the UI thread; it is attached to the grid only in
				    	// onPostExecute, which runs on the UI thread.
				    	imageAdapter = new ImageAdapter(iconPack);
				    	return null;
				    }

				    //Called when doInBackground is finished:
				    @Override
				    protected void onPostExecute(Void result) {
				        // Update UI
				    	super.onPostExecute(result);
				    	grid.setAdapter(imageAdapter);
				    }
				}.execute();
			} catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the progress dialog opened in onPreExecute.
			dialog.dismiss();
		}
	}

}
