/*
 * Shows, in a grid, every drawable named in an icon pack's "icon_pack" string array. onCreate
 * reads the package name from the "iconPackgaeName" intent extra and starts a background task.
 * That task builds the IconPack and an IconAdapter, whose constructor resolves and loads all the
 * drawables. Afterwards the grid gets the adapter, and tapping a cell shows a toast with that
 * icon's resource name.
 */
package ind.fem.black.rayyan.blendicons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.util.ArrayList;
import java.util.List;

public class DisplayIconsActivity extends AppCompatActivity {
    String iconPackgaeName;
    IconPack iPack;
    GridView gridview;
    IconAdapter icAdapter;
    public LayoutInflater inflater;
    private String selectedName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icons_grid);
        iconPackgaeName = getIntent().getStringExtra("iconPackgaeName");
        LoadIconPacks task = new LoadIconPacks();
        task.execute();
        // The task's onPostExecute runs on this thread after onCreate returns, so gridview is set
        // by the time the adapter is attached.
        gridview = (GridView) findViewById(R.id.icons_grid);
    }

    private void loadIconPacks() {
        try {
            iPack = new IconPack(this, iconPackgaeName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * names and mThumbs are filled together, so position i in both refers to the same resource;
     * getSelectedName relies on that.
     */
    private class IconAdapter extends BaseAdapter {
        private Drawable iconSource;
        private List<Drawable> mThumbs;
        private List<String> names;
        private Context mContext;

        /**
         * Loads every drawable right away. Because the task builds this adapter in doInBackground,
         * that work happens off the UI thread.
         */
        public IconAdapter(Context c, int iconsize) {
            mContext = c;
            loadIcon();
        }
        public String getSelectedName(int position) {
            return names.get(position);
        }

        @Override
        public int getCount() {
            return mThumbs.size();
        }

        @Override
        public Object getItem(int position) {
            return mThumbs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is sized to 200 by 200 pixels. A recycled convertView is reused instead,
            // and only its image is replaced.
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View iconView = inflater.inflate(R.layout.icon, parent, false);
            iconSource = mThumbs.get(position);
            FrameLayout icon = (FrameLayout) iconView.findViewById(R.id.icon);
            ImageView iconImg = (ImageView) iconView.findViewById(R.id.icon_img);
            // if it's not recycled, initialize some attributes
            if (convertView == null) {
                icon.setLayoutParams(new AbsListView.LayoutParams(200 , 200));
            } else {
                icon = (FrameLayout) convertView;
                // draw into the recycled view that is returned
                iconImg = (ImageView) icon.findViewById(R.id.icon_img);
            }
            iconImg.setImageDrawable(iconSource);
            return icon;
        }

        /**
         * Resolves the "icon_pack" array in the pack's own resources. If the pack has no such
         * array (id 0) or the pack failed to load, the lists stay empty and the grid shows
         * nothing.
         */
        private void loadIcon() {
            mThumbs = new ArrayList<Drawable>();
            names = new ArrayList<>();
            if (iPack != null) {
                // use internal icons
                Resources resources = iPack.getResources();
                String packageName = iPack.getPackageName();
                int resId = resources.getIdentifier("icon_pack",
                        "array", packageName);
                if (resId != 0) {
                    String[] extras = resources.getStringArray(resId);
                    addIcon(resources, packageName, extras);
                }
            }
        }

        /**
         * Names with no matching drawable in the pack are skipped. ["a", "missing", "b"] gives two
         * cells, with position 0 as "a" and position 1 as "b".
         */
        private void addIcon(Resources resources, String packageName,
                             String[] extras) {
            int thumbRes;
            for (String extra : extras) {
                thumbRes = resources.getIdentifier(extra, "drawable",
                        packageName);
                if (thumbRes != 0) {
                    names.add(extra);
                    mThumbs.add(resources.getDrawable(thumbRes));
                }
            }
        }

    }

    private class LoadIconPacks extends AsyncTask<Void, Void, Void> {
        MaterialDialog dialog;

        @Override
        protected void onPreExecute() {
            MaterialDialog.Builder progressDialog = new MaterialDialog.Builder(DisplayIconsActivity.this);
            progressDialog.content(getResources().getText(R.string.plswait_msg));
            progressDialog.progress(true, 0);
            dialog = progressDialog.build();
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // The IconPack constructor throws when the package is not installed, and then no
                // adapter is created.
                iPack = new IconPack(DisplayIconsActivity.this, iconPackgaeName);
                int iconSize = getResources().getDimensionPixelSize(
                        R.dimen.allapps_icon_preview);
                icAdapter = new IconAdapter(DisplayIconsActivity.this, iconSize);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            gridview.setAdapter(icAdapter);
            // The clicked position indexes names, which matches the cell because both lists are
            // filled in step.
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Toast.makeText(DisplayIconsActivity.this, "You Clicked at " +icAdapter.getSelectedName(position), Toast.LENGTH_SHORT).show();
                }
            });



        }
    }

}
