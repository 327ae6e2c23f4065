/*
 * Renders one card per generated icon pack, with a title and an apply button. Tapping the card
 * stores its count in BlendActivity's static iconPackID and then opens CustomizeActivity. Tapping
 * apply lists launchers from CommonUI.getLauncherList. A supported launcher receives the pack's
 * zip path from the ICondy folder in external storage. For any other launcher, a dialog offers to
 * send a plain-text support mail.
 */
package ind.fem.black.rayyan.blendicons.card;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.BlendActivity;
import ind.fem.black.rayyan.blendicons.CommonUI;
import ind.fem.black.rayyan.blendicons.CustomizeActivity;
import ind.fem.black.rayyan.blendicons.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This card shows an apply button that opens a launcher selection dialog
 *
 */
public class ColorCardWithbutton extends Card {
	
	/**
	 * Card title
	 */
	protected String mTitle;
	//Icon pack id handed to the customize screen
	protected int count;
	private String iconPackName=null;
	/**
	 * Only the icon-pack constructor assigns this, and every listener and dialog below uses it, so
	 * cards built with the layout-only constructor have no context.
	 */
	private Context context;
	
	public ColorCardWithbutton(Context context, int innerLayout) {		
		super(context, innerLayout);
		init();
	}
	
	public ColorCardWithbutton(Context context,String iconPackName) {
		this(context,R.layout.carddemo_color_inner_base_main);
		this.iconPackName=iconPackName;
		this.context=context;
	}

	private void init() {
		
		//OnClick Listener
		setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				// The id must be written to the static field before CustomizeActivity starts,
				// because the new activity receives no extras and reads that field instead.
				BlendActivity.iconPackID=count;
				Intent i=new Intent(context, CustomizeActivity.class);
				context.startActivity(i);
			}
		});
	}
	

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
	
		//Retrieve elements
		TextView title=(TextView) parent.findViewById(R.id.carddemo_mayknow_main_inner_title);
		// The title is looked up in parent but the button in view, and the button is dereferenced
		// without a null check, so the inner layout must contain it.
		final TextView apply=(TextView) view.findViewById(R.id.carddemo_mayknow_main_inner_button);
		
	
		//Populate elements
		if (title!=null)  title.setText(mTitle);
		
		apply.setClickable(true);
		apply.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.apply_title, Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so a long press shows only the hint
				// toast and does not also run the click listener.
				return true;
			}
		});
		
		
		
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> supportedLauncher=CommonUI.getLauncherList(context);
				showLaunchersDialog(supportedLauncher);
			}
		});
	}
	
	
	


	
	//Optional
	@Override
	public String getTitle(){
		return mTitle;
	}

	//Optional
	@Override
	public void setTitle(String title){
		mTitle=title;
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	private void showLaunchersDialog(final Map<String, String> supportedLauncher){
		// keySet and values of the same unmodified map iterate in matching order, so position n of
		// the shown labels corresponds to key n here.
		final List<String> launcherNames=new ArrayList<String>(supportedLauncher.keySet());
		 List<String> launcherNamesWithsuffix=new ArrayList<String>(supportedLauncher.values());
		CharSequence[] array=launcherNamesWithsuffix.toArray(new CharSequence[launcherNamesWithsuffix.size()]);
		new MaterialDialog.Builder(context)
		.items(array)
		.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which,
					CharSequence text) {
					// which indexes the shown values list, and it is mapped back through
					// launcherNames to the key that CommonUI checks for support.
					if(CommonUI.isLauncherSupported(launcherNames.get(which)))
						launch();
					else{
						showStacked(CommonUI.getLauncherMail(launcherNames.get(which)));
					}
			}
		})
	    .show();	
	}
	
	private void launch(){
		// For a pack named Blue this resolves to the external storage root plus /ICondy/Blue.zip,
		// the same folder IcondyActivity scans.
		String path=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"ICondy"+File.separator+iconPackName+".zip";
		File f=new File(path);
		if(f.exists())
			lucidLauncher(path);
		else
			Toast.makeText(context, R.string.iconpack_not_available, Toast.LENGTH_SHORT).show();
	}
	
	
	 
	private void sendMail(String mail){
		Intent intent= new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// With a null address, no recipient is set and the user fills it in.
		if(mail!=null)
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.launcher_support));
		intent.putExtra(Intent.EXTRA_TEXT, buildStrings()); 
		
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for(final ResolveInfo app : activityList) {
		    // Only the first resolved activity whose class name contains this text is launched; if
		    // none match, the mail is silently not sent.
		    if(app.activityInfo.name.contains("android.gm")){
		        final ActivityInfo activity = app.activityInfo;
		        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        intent.setComponent(name);
		        context.startActivity(intent);
		       break;
		    }
		}
	}

	private void showStacked(final String mail) {
		new MaterialDialog.Builder(context)
        .title(R.string.launcher_support)
        .content(R.string.launcher_not_support)
        .positiveText(R.string.send)
        .negativeText(R.string.noThanks)
        .btnStackedGravity(GravityEnum.END)
        .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
               sendMail(mail);
            }

        })
        .show();
    }

	private String buildStrings() {
		List<String> list=new ArrayList<String>();
		list.add(context.getString(R.string.s1));
		list.add(context.getString(R.string.s2)+" "+context.getString(R.string.url_store_complete_version)+".");
		list.add(context.getString(R.string.s3)+" "+context.getString(R.string.api_thread)+".");
		list.add(context.getString(R.string.s4));
		// The four localized sentences, two of them followed by a linked resource and a period,
		// are joined with single spaces into one body string.
		return TextUtils.join(" ", list);
	}
	
	private void lucidLauncher(String path) {
		Intent lucidLauncherThemeIntent = new Intent("com.powerpoint45.action.APPLY_THEME", null);
		lucidLauncherThemeIntent.putExtra("icontheme", path);
		lucidLauncherThemeIntent.putExtra("isicondy", true);
		// If no activity handles the action, the exception is caught and only logged, so the user
		// sees no feedback.
		try {
			context.startActivity(lucidLauncherThemeIntent);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Lucid Launcher and Lucid Launcher Pro does not exist");
		}
	}
}
