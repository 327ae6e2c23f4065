package ind.fem.black.rayyan.blendicons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.card.ColorCardWithbutton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the saved icon packs as cards, a new pack, and deleting one.
 */
public class BlendActivity extends AppCompatActivity {
    public static MySQLiteHelper db;
    /**
     * Row id of the open pack; negative when none is open.
     */
    public static long iconPackID = -1;
    public static String blendIconPackName;
    /**
     * Index of the default pack in the pack's saved package list.
     */
    public static int defaultIconPack = 0;
    /**
     * 1 for a blended pack, 2 for an advanced one.
     */
    public static int mode = 1;

    private CardListView listView;
    private List<BlendIconEntity> entities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blend);
        CommonUI.CONTEXT = this;
        db = MySQLiteHelper.getInstance(this);
        listView = (CardListView) findViewById(R.id.list);
        findViewById(R.id.new_iconpack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNewIconPackDialog();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(entities.get(position));
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUI.CONTEXT = this;
        db = MySQLiteHelper.getInstance(this);
        initCards();
    }

    private void initCards() {
        entities = db.getAllBlendIcons();
        ArrayList<Card> cards = new ArrayList<>();
        for (BlendIconEntity entity : entities) {
            ColorCardWithbutton card = new ColorCardWithbutton(this, entity.getNewIconPackName());
            card.setTitle(entity.getNewIconPackName());
            card.setCount((int) entity.getId());
            card.setId(String.valueOf(entity.getId()));
            card.setBackgroundResourceId(R.drawable.ripple);
            cards.add(card);
        }
        listView.setAdapter(new CardArrayAdapter(this, cards));
    }

    private void showNewIconPackDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.new_iconpack)
                .customView(R.layout.new_iconpack, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        String name = ((EditText) dialog.getCustomView().findViewById(R.id.iconpackname)).getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(BlendActivity.this, R.string.empty_name_msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int checked = ((RadioGroup) dialog.getCustomView().findViewById(R.id.icontype)).getCheckedRadioButtonId();
                        BlendIconEntity entity = new BlendIconEntity();
                        entity.setNewIconPackName(name);
                        entity.setIconType(checked == R.id.icontype_advanced ? 2 : 1);
                        iconPackID = db.addBlendIcon(entity);
                        blendIconPackName = name;
                        dialog.dismiss();
                        startActivity(new Intent(BlendActivity.this, CustomizeActivity.class));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }).build();
        dialog.show();
    }

    private void showDeleteDialog(final BlendIconEntity entity) {
        new MaterialDialog.Builder(this)
                .title(R.string.delete_iconpack)
                .content(getString(R.string.delete_iconpack_msg, entity.getNewIconPackName()))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        db.deleteBlendIcon(String.valueOf(entity.getId()));
                        if (iconPackID == entity.getId()) {
                            iconPackID = -1;
                        }
                        initCards();
                    }
                }).show();
    }
}
