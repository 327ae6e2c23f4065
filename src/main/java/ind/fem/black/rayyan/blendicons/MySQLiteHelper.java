/*
 * Stores blend icon pack records and sku strings in a local SQLite database, reached through one
 * lazily created helper. onCreate builds the blendicon and iap tables for a new database, and
 * onUpgrade appends the columns older schemas lack. addBlendIcon first inserts a record with only
 * its name and icon type. The row id it returns is the key that getBlendIcon, updateBlendIcon and
 * deleteBlendIcon take later, and updateBlendIcon fills the remaining columns piecemeal. Readers
 * map cursor columns by position, and each insert, update and delete closes the database when
 * done.
 */
package ind.fem.black.rayyan.blendicons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * The one shared helper; null until the first getInstance call creates it.
     */
    private static MySQLiteHelper mInstance = null;

    /**
     * Only the first call's context is used; every later call returns the same helper, whatever
     * context it passes.
     */
    public static MySQLiteHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new MySQLiteHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. A new file gets
     * onCreate and a lower stored version gets onUpgrade, so a schema change needs both methods
     * edited and this number raised.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "BlendDB";
    private static final String TABLE_BLENDICON = "blendicon";
    private static final String TABLE_IAP = "iap";

    private static final String KEY_ID = "id";
    private static final String KEY_ICONPACKNAME = "newIconPackName";
    private static final String KEY_SELECTEDICONPACKS = "selectedIconPacks";
    private static final String KEY_SELECTEDICONPACKSPACKAGENAME = "selectedIconPackPackageName";
    private static final String KEY_SELECTEDICONSFORNEWICONPACK = "selectedIconsForNewIconPack";
    private static final String KEY_SELECTEDDEFAULTICONPACK = "selectedDefaultIconPack";
    private static final String KEY_SELECTEDDEFAULTICONS = "selectedDefaultIcons";
    private static final String KEY_SELECTED_FILTER_VALUE = "filterValue";
    private static final String KEY_SELECTED_FILTER_NAME = "filterName";
    private static final String KEY_ICONTYPE = "iconType";

    private static final String ALTER_TABLE_ADD__ICONTYPE = "ALTER TABLE blendicon ADD iconType INTEGE";
    private static final String ALTER_TABLE_ADD__FILTERNAME = "ALTER TABLE blendicon ADD filterName TEXT";
    private static final String ALTER_TABLE_ADD__FILTERVALUE = "ALTER TABLE blendicon ADD filterValue TEXT";

    private static final String KEY_SKUS = "skus";


    /**
     * Position in this array is the cursor index getBlendIcon reads: 0 is id, 4 and 6 are the
     * blobs, 7 is filterName, 8 is filterValue and 9 is iconType. Inserting a name here shifts
     * every later index.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_ICONPACKNAME, KEY_SELECTEDICONPACKS, KEY_SELECTEDICONPACKSPACKAGENAME, KEY_SELECTEDICONSFORNEWICONPACK, KEY_SELECTEDDEFAULTICONPACK, KEY_SELECTEDDEFAULTICONS,KEY_SELECTED_FILTER_NAME,KEY_SELECTED_FILTER_VALUE,KEY_ICONTYPE};

    private MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here must match COLUMNS, because getAllBlendIcons selects * and reads the
        // same indexes 0 to 9 by table order.
        String CREATE_ICONDY_TABLE = "CREATE TABLE " + TABLE_BLENDICON + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_ICONPACKNAME + " TEXT, " +
                KEY_SELECTEDICONPACKS + " TEXT, " +
                KEY_SELECTEDICONPACKSPACKAGENAME + " TEXT, " +
                KEY_SELECTEDICONSFORNEWICONPACK + " BLOB, " +
                KEY_SELECTEDDEFAULTICONPACK + " TEXT, " +
                KEY_SELECTEDDEFAULTICONS + " BLOB, " +
                KEY_SELECTED_FILTER_NAME + " TEXT, " +
                KEY_SELECTED_FILTER_VALUE + " TEXT, " +
                KEY_ICONTYPE + " INTEGER " + " )";
        db.execSQL(CREATE_ICONDY_TABLE);

        // iap rows carry only an auto id and a sku string; getAllIAP reads nothing but their
        // count.
        String CREATE_IAP_TABLE = "CREATE TABLE " + TABLE_IAP + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_SKUS + " TEXT )";
        db.execSQL(CREATE_IAP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 lacks the filter columns and every older version lacks iconType; they are
        // added in this order, which is the order COLUMNS and getAllBlendIcons read them in.
        if (oldVersion < 2) {
            db.execSQL(ALTER_TABLE_ADD__FILTERNAME);
            db.execSQL(ALTER_TABLE_ADD__FILTERVALUE);
        }
        // SQLiteOpenHelper calls onUpgrade only when the new version exceeds the stored one, so
        // this branch runs on each upgrade. With DATABASE_VERSION at 3, an upgrade from 1 adds all
        // three columns and an upgrade from 2 adds only iconType.
        if (newVersion > oldVersion) {
            db.execSQL(ALTER_TABLE_ADD__ICONTYPE);
        }
    }

    /**
     * Inserts one row per call; skus has no unique constraint, so the same string added twice is
     * stored twice.
     */
    public void addIAP(String skus) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SKUS, skus);

        db.insert(TABLE_IAP, null, values);

        db.close();
    }

    /**
     * Writes only the name and icon type, so the other data columns start NULL until
     * updateBlendIcon sets them. Returns the new row id from insert, or -1 if the insert failed.
     */
    public long addBlendIcon(BlendIconEntity blendIconEntity) {

        Log.d("addBlendIcon", blendIconEntity.toString());

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ICONPACKNAME, blendIconEntity.getNewIconPackName());
        values.put(KEY_ICONTYPE, blendIconEntity.getIconType());
        long iconPackID = db.insert(TABLE_BLENDICON, null, values);

        db.close();

        return iconPackID;
    }

    /**
     * Returns the record whose id matches, or null when no row does; the cursor is closed on both
     * paths.
     */
    public BlendIconEntity getBlendIcon(long id) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_BLENDICON, COLUMNS, " id = ?", new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            BlendIconEntity blendIconEntity = new BlendIconEntity();

            blendIconEntity.setId(Integer.parseInt(cursor.getString(0)));
            blendIconEntity.setNewIconPackName(cursor.getString(1));
            blendIconEntity.setSelectedIconPacks(cursor.getString(2));
            blendIconEntity.setSelectedIconPackPackageName(cursor.getString(3));
            blendIconEntity.setSelectedIconsForNewIconPack(cursor.getBlob(4));
            blendIconEntity.setSelectedDefaultIconPack(cursor.getString(5));
            blendIconEntity.setSelectedDefaultIcons(cursor.getBlob(6));
            blendIconEntity.setFilterName(cursor.getString(7));
            blendIconEntity.setFilterValue(cursor.getString(8));
            blendIconEntity.setIconType(cursor.getInt(9));

            Log.d("getBlendIcon(" + id + ")", blendIconEntity.toString());

            cursor.close();
            return blendIconEntity;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns how many iap rows exist, not the rows themselves; 0 when the table is empty.
     */
    public long getAllIAP() {

        String query = "SELECT COUNT(*) FROM iap";

        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteStatement s = db.compileStatement(query);
        return s.simpleQueryForLong();
    }

    /**
     * Returns every blendicon row as an entity, or an empty list, never null, when the table has
     * no rows.
     */
    public List<BlendIconEntity> getAllBlendIcons() {

        List<BlendIconEntity> blendIconEntityList = new LinkedList<>();

        String query = "SELECT  * FROM " + TABLE_BLENDICON;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        BlendIconEntity blendIconEntity = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                blendIconEntity = new BlendIconEntity();
                blendIconEntity.setId(Long.parseLong(cursor.getString(0)));
                blendIconEntity.setNewIconPackName(cursor.getString(1));
                blendIconEntity.setSelectedIconPacks(cursor.getString(2));
                blendIconEntity.setSelectedIconPackPackageName(cursor.getString(3));
                blendIconEntity.setSelectedIconsForNewIconPack(cursor.getBlob(4));
                blendIconEntity.setSelectedDefaultIconPack(cursor.getString(5));
                blendIconEntity.setSelectedDefaultIcons(cursor.getBlob(6));
                blendIconEntity.setFilterName(cursor.getString(7));
                blendIconEntity.setFilterValue(cursor.getString(8));
                blendIconEntity.setIconType(cursor.getInt(9));
                blendIconEntityList.add(blendIconEntity);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return blendIconEntityList;
    }

    /**
     * Writes only the fields the entity carries. Null strings and blobs, and an iconType of 0 or
     * less, are left out, so this method can set a column but never clear one. For example,
     * SaveSelections passes an entity with just id and filterValue, and only filterValue changes.
     * Returns the number of rows changed: 1 when the id exists, 0 otherwise.
     */
    public int updateBlendIcon(BlendIconEntity blendIconEntity) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (blendIconEntity.getSelectedIconPacks() != null) {
            values.put(KEY_SELECTEDICONPACKS, blendIconEntity.getSelectedIconPacks());
        }
        if (blendIconEntity.getSelectedIconPackPackageName() != null) {
            values.put(KEY_SELECTEDICONPACKSPACKAGENAME, blendIconEntity.getSelectedIconPackPackageName());
        }
        if (blendIconEntity.getSelectedIconsForNewIconPack() != null) {
            values.put(KEY_SELECTEDICONSFORNEWICONPACK, blendIconEntity.getSelectedIconsForNewIconPack());
        }
        if (blendIconEntity.getSelectedDefaultIconPack() != null) {
            values.put(KEY_SELECTEDDEFAULTICONPACK, blendIconEntity.getSelectedDefaultIconPack());
        }
        if (blendIconEntity.getSelectedDefaultIcons() != null) {
            values.put(KEY_SELECTEDDEFAULTICONS, blendIconEntity.getSelectedDefaultIcons());
        }
        if (blendIconEntity.getFilterName() != null) {
            values.put(KEY_SELECTED_FILTER_NAME, blendIconEntity.getFilterName());
        }
        if (blendIconEntity.getFilterValue() != null) {
            values.put(KEY_SELECTED_FILTER_VALUE, blendIconEntity.getFilterValue());
        }
        if (blendIconEntity.getIconType() > 0) {
            values.put(KEY_ICONTYPE, blendIconEntity.getIconType());
        }

        int i = db.update(TABLE_BLENDICON,
                values,
                KEY_ID + " = ?",
                new String[]{String.valueOf(blendIconEntity.getId())});

        db.close();

        return i;
    }

    /**
     * The id comes as a string and is bound as the query argument; an id with no row deletes
     * nothing.
     */
    public void deleteBlendIcon(String id) {

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_BLENDICON,
                KEY_ID + " = ?",
                new String[]{id});

        db.close();
    }
}
