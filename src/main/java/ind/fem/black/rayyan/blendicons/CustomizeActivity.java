package ind.fem.black.rayyan.blendicons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.undobar.UndoBarController;

import ind.fem.black.rayyan.blendicons.filters.FilterActivity;

/**
 * Customizes the blended pack with id BlendActivity.iconPackID: the packs to blend, the default
 * pack among them, default icons, icons per app, filters and the default pack's icons. An advanced
 * pack is handed on to CustomizeActivityAdvanced.
 */
public class CustomizeActivity extends AppCompatActivity {
    BlendIconEntity entity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUI.CONTEXT = this;
        BlendActivity.db = MySQLiteHelper.getInstance(this);
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        if (entity != null) {
            BlendActivity.mode = entity.getIconType() == 2 ? 2 : 1;
            BlendActivity.blendIconPackName = entity.getNewIconPackName();
            if (BlendActivity.mode == 2) {
                startActivity(new Intent(this, CustomizeActivityAdvanced.class));
                finish();
                return;
            }
            if (entity.getSelectedDefaultIconPack() != null) {
                BlendActivity.defaultIconPack = Integer.parseInt(entity.getSelectedDefaultIconPack());
            }
        }
        setContentView(R.layout.customization_layout);

        findViewById(R.id.select_iconpacks).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SelectIconPackDialog().show(getFragmentManager(), "IconPack_Dialog");
            }
        });
        findViewById(R.id.select_defaulticonpack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (loadEntity() && !TextUtils.isEmpty(entity.getSelectedIconPacks())) {
                    onCreateDialogSingleChoice();
                } else {
                    showMessage(R.string.min_iconpack_msg);
                }
            }
        });
        findViewById(R.id.select_defaulticons).setOnClickListener(new StepListener(DefaultIconPickerActivity.class));
        findViewById(R.id.select_icontype).setOnClickListener(new StepListener(ManualIconPickerActivity.class));
        findViewById(R.id.select_iconpacks_filters).setOnClickListener(new StepListener(FilterActivity.class));
        findViewById(R.id.display_icons).setOnClickListener(new StepListener(DisplayIconsActivity.class));
    }

    private boolean loadEntity() {
        if (BlendActivity.iconPackID >= 0) {
            entity = BlendActivity.db.getBlendIcon(BlendActivity.iconPackID);
        }
        return entity != null;
    }

    private void showMessage(int message) {
        new UndoBarController.UndoBar(this).message(message).duration(1000).show();
    }

    /**
     * Opens a screen that needs the default pack, after it has been chosen.
     */
    private class StepListener implements View.OnClickListener {
        private final Class<?> screen;

        StepListener(Class<?> screen) {
            this.screen = screen;
        }

        public void onClick(View v) {
            if (loadEntity() && entity.getSelectedDefaultIconPack() != null) {
                BlendActivity.defaultIconPack = Integer.parseInt(entity.getSelectedDefaultIconPack());
                Intent i = new Intent(v.getContext(), screen);
                i.putExtra("iconPackgaeName", entity.getSelectedIconPackPackageName().split(",")[BlendActivity.defaultIconPack]);
                startActivity(i);
            } else {
                showMessage(R.string.select_defaulticonpack_msg);
            }
        }
    }

    /**
     * The chosen packs, in their saved order; the index picked is stored, so it points into the
     * saved package list.
     */
    public void onCreateDialogSingleChoice() {
        final String[] names = entity.getSelectedIconPacks().split(",");
        int selected = entity.getSelectedDefaultIconPack() != null ? Integer.parseInt(entity.getSelectedDefaultIconPack()) : -1;
        new MaterialDialog.Builder(this)
                .title(R.string.select_defaulticonpack)
                .items(names)
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        BlendIconEntity update = new BlendIconEntity();
                        update.setId(BlendActivity.iconPackID);
                        update.setSelectedDefaultIconPack(String.valueOf(which));
                        BlendActivity.db.updateBlendIcon(update);
                        BlendActivity.defaultIconPack = which;
                        dialog.dismiss();
                        return true;
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUI.CONTEXT = this;
        BlendActivity.db = MySQLiteHelper.getInstance(this);
    }
}
