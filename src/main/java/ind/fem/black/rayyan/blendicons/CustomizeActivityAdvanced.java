/*
 * Activity with three buttons for setting up a blend record: choosing its default icon pack,
 * opening the manual icon picker, and opening filters. It shares state through statics:
 * BlendActivity.db, BlendActivity.iconPackID (the record being edited),
 * BlendActivity.defaultIconPack, and its own inputSelection, the chooser's preselected index as
 * text. onCreate loads the installed icon packs, their display names and a name-to-package map,
 * then restores the saved default index. Each button reloads the record by iconPackID before
 * acting. Picking a different pack than a saved one asks for confirmation, clears the stored icon
 * choices, saves the new index, name and package, and reopens the chooser.
 */
package ind.fem.black.rayyan.blendicons;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.undobar.UndoBarController;

import ind.fem.black.rayyan.blendicons.filters.FilterActivityAdvanced;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomizeActivityAdvanced extends AppCompatActivity {
    /**
     * Static, so it survives from one instance to the next; "-1" means no choice yet and is parsed
     * into the dialog's preselected index, and the back key puts it back to "-1".
     */
    static String inputSelection = "-1";
    public static int  RESULT_CODE_SELECT_ICONPACKS = 111;

    List<String> iconPackName;
    List<String> packages;
    List<ResolveInfo> allApps;
    Map<String,String> iconPackNamesMap;
    /**
     * Replaced only when iconPackID is zero or more, so with a negative id it keeps its earlier
     * value, null at first.
     */
    BlendIconEntity entity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customization_layout_advanced);

        CommonUI.CONTEXT = CustomizeActivityAdvanced.this;

        BlendActivity.db = MySQLiteHelper.getInstance(CustomizeActivityAdvanced.this);
        packages = CommonUI.getIconPacks(CustomizeActivityAdvanced.this);
        iconPackName = CommonUI.getIconPackNames(packages,CustomizeActivityAdvanced.this);
        // Maps each display name to its package name; getSavedPackageNames looks up the chooser's
        // item text here.
        iconPackNamesMap = CommonUI.getIconPackMap(packages,CustomizeActivityAdvanced.this);
        LoadSelections();

        final FButton selectdefaulticonpack = (FButton) findViewById(R.id.select_defaulticonpack);
        selectdefaulticonpack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Queried again on each click, so a pack installed while this screen was open is
                // counted; with zero or one pack found, the install prompt shows instead of the
                // chooser.
                final List<String> packages = CommonUI.getIconPacks(CustomizeActivityAdvanced.this);
                if(packages.size()<=1) {
                    showDialog();
                } else {
                    if (BlendActivity.iconPackID >= 0) {
                        entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
                    }
                    // With no stored record this click does nothing at all, unlike the other two
                    // buttons, which show a message.
                    if (entity != null) {
                        onCreateDialogSingleChoice();
                    }
                }
            }
        });
        final FButton selectIconType = (FButton) findViewById(R.id.select_icontype);
        selectIconType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BlendActivity.iconPackID >= 0) {
                    entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
                }
                if (entity != null) {
                    final Intent i = new Intent(v.getContext(), ManualIconPickerActivityAdvanced.class);
                    startActivity(i);
                } else {
                    new UndoBarController.UndoBar(CustomizeActivityAdvanced.this)
                            .message(R.string.select_defaulticonpack_msg)
                            .duration(1000).show();
                }
            }
        });
        final FButton filters = (FButton) findViewById(R.id.select_iconpacks_filters);
        filters.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (BlendActivity.iconPackID >= 0) {
                    entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
                }
                // Filters need a default pack to have been saved first, so a record whose
                // default-pack field is still null gets the same prompt as a missing record.
                if (entity != null && entity.getSelectedDefaultIconPack() != null) {
                    final Intent i = new Intent(v.getContext(), FilterActivityAdvanced.class);
                    startActivity(i);
                } else {
                    new UndoBarController.UndoBar(CustomizeActivityAdvanced.this)
                            .message(R.string.select_defaulticonpack_msg)
                            .duration(1000).show();
                }
            }
        });
    }
    private void showDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.missing_iconpack_msg)
                .content(R.string.install_iconpack_msg)
                .positiveText(R.string.get_iconpack_msg)
                .negativeText(R.string.nothanks_msg)
                .forceStacking(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            // Tries the store app's URI first and falls back to the web search
                            // page when no activity handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=icon pack&c=apps")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=icon pack&c=apps")));
                        }
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }
                }).show();
    }
    private void LoadSelections() {
        // Restores BlendActivity.defaultIconPack from the stored index text when a package name
        // was saved; Integer.parseInt throws if that text is null or not a number.
        if(BlendActivity.iconPackID>=0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if(entity != null) {
            if(entity.getSelectedIconPackPackageName() != null) {
                BlendActivity.defaultIconPack = Integer.parseInt(entity.getSelectedDefaultIconPack());
            }
        }
    }

    public void onCreateDialogSingleChoice() {
        if(BlendActivity.iconPackID>=0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        // The dialog shows a sorted copy of the names.
        final CharSequence[] array = iconPackName.toArray(new CharSequence[iconPackName.size()]);
        Arrays.sort(array);
        if(entity != null) {
            // Sorting the list into the same natural string order as the array makes indexOf give
            // the position shown in the dialog; for example, names Alpha, Beta, Gamma and a stored
            // "Beta" give index 1 and inputSelection "1".
            Collections.sort(iconPackName);
            String name = entity.getSelectedIconPacks();
            if(!TextUtils.isEmpty(name)) {
                // If the stored name is no longer among the installed packs, indexOf returns -1
                // and that becomes the preselected index.
                BlendActivity.defaultIconPack = iconPackName.indexOf(name);
                inputSelection = String.valueOf(iconPackName.indexOf(name));
            }
        }
        new MaterialDialog.Builder(this)
                .title(R.string.select_defaulticonpack)
                .items(array)
                .itemsCallbackSingleChoice(Integer.parseInt(inputSelection),new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(final MaterialDialog dialogg, View view, final int which, final CharSequence text) {
                        // The reset prompt appears only when an earlier choice exists and a
                        // different item is clicked: inputSelection "1" and which 2 asks first,
                        // while "-1", or clicking item 1 again, saves at once.
                        if(!inputSelection.equalsIgnoreCase(String.valueOf(which)) && !inputSelection.equalsIgnoreCase("-1")) {
                            new MaterialDialog.Builder(CustomizeActivityAdvanced.this)
                                    .title(R.string.action_reset)
                                    .content(R.string.reset_msg)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // An empty map written over the stored icon choices
                                            // clears picks made for the old pack; the write is
                                            // skipped when serialization returns null.
                                            byte[] bytes = SerializableInterface.serializeString(new HashMap<String, String>());
                                            if (BlendActivity.iconPackID >= 0 && bytes != null) {
                                                // This local entity carries only the id and the
                                                // cleared bytes, not the field of the same name.
                                                BlendIconEntity entity = new BlendIconEntity();
                                                entity.setId(BlendActivity.iconPackID);
                                                entity.setSelectedIconsForNewIconPack(bytes);
                                                BlendActivity.db.updateBlendIcon(entity);
                                            }
                                            if(BlendActivity.iconPackID >=0) {
                                                // Looks up the package for the clicked display name;
                                                // when it is missing or empty the package field is
                                                // left unset.
                                                String savedPackageItems = getSavedPackageNames(text.toString());
                                                BlendIconEntity entity = new BlendIconEntity();
                                                entity.setId(BlendActivity.iconPackID);
                                                BlendActivity.defaultIconPack = which;
                                                inputSelection = String.valueOf(which);
                                                entity.setSelectedDefaultIconPack(String.valueOf(which));
                                                if (!TextUtils.isEmpty(savedPackageItems)) {
                                                    entity.setSelectedIconPackPackageName(savedPackageItems);
                                                }
                                                entity.setSelectedIconPacks(text.toString());
                                                BlendActivity.db.updateBlendIcon(entity);
                                            }
                                            // Reopens the chooser so it opens with the newly saved
                                            // index preselected.
                                            onCreateDialogSingleChoice();
                                        }

                                        @Override
                                        public void onNeutral(MaterialDialog dialog) {
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            // Nothing was saved, so reopening the chooser
                                            // preselects the old inputSelection again.
                                            dialogg.dismiss();
                                            onCreateDialogSingleChoice();
                                        }
                                    }).show();
                        } else {
                            if(BlendActivity.iconPackID >=0) {
                                String savedPackageItems = getSavedPackageNames(text.toString());
                                BlendIconEntity entity = new BlendIconEntity();
                                entity.setId(BlendActivity.iconPackID);
                                BlendActivity.defaultIconPack = which;
                                inputSelection = String.valueOf(which);
                                entity.setSelectedDefaultIconPack(String.valueOf(which));
                                if (!TextUtils.isEmpty(savedPackageItems)) {
                                    entity.setSelectedIconPackPackageName(savedPackageItems);
                                }
                                entity.setSelectedIconPacks(text.toString());
                                BlendActivity.db.updateBlendIcon(entity);
                                // The chooser is reopened only inside the id check, so with a
                                // negative id nothing is saved and no dialog reappears.
                                onCreateDialogSingleChoice();
                            }
                        }
                        // Returning true lets the dialog accept the clicked item as its selection.
                        return true;
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==KeyEvent.KEYCODE_BACK) {
            // Because inputSelection is static, clearing it here stops the next instance from
            // preselecting an index from this session.
            inputSelection = "-1";
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume(){
        super.onResume();
        // These statics are shared across screens, so they are pointed back at this activity each
        // time it comes to the foreground.
        CommonUI.CONTEXT = CustomizeActivityAdvanced.this;
        BlendActivity.db = MySQLiteHelper.getInstance(CustomizeActivityAdvanced.this);
    }
    private String getSavedPackageNames(String name) {
        // Returns null for a name the map does not hold.
        return iconPackNamesMap.get(name);
    }
}
