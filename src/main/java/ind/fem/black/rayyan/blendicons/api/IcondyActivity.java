package ind.fem.black.rayyan.blendicons.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import ind.fem.black.rayyan.blendicons.BlendIconEntity;
import ind.fem.black.rayyan.blendicons.CommonUI;
import ind.fem.black.rayyan.blendicons.MySQLiteHelper;
import ind.fem.black.rayyan.blendicons.ZipHelper;
import ind.fem.black.rayyan.blendicons.icon.IconInfo;
import ind.fem.black.rayyan.blendicons.icon.IconPack;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Answers two request actions with a sorted map as the result and finishes at once. Any other
 * action leaves the activity open with no result set.
 */
public class IcondyActivity extends Activity {

	private MySQLiteHelper db;

	/** The directory separator character */
	private static final char DIRECTORY_SEPARATOR = '/';

	/** The extension separator character */
	private static final char EXTENSION_SEPARATOR = '.';

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		db = MySQLiteHelper.getInstance(this);
		Intent input = getIntent();
		// getAction() can return null, so the action is the argument of equalsIgnoreCase.
		String actionName = input.getAction();

		if ("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK_LIST".equalsIgnoreCase(actionName)) {

			TreeMap<String, String> map;
			Intent intentMessage = new Intent();
			HashMap<String, String> createdIconPackNameMap = getFilesFrmSdCard();
			// Copied into a TreeMap so the result arrives sorted by pack name and is sent as a
			// Serializable extra.
			map = new TreeMap<String, String>(createdIconPackNameMap);
			intentMessage.putExtra("iconPackList", map);
			setResult(RESULT_OK, intentMessage);
			finish();
		} else if ("ind.fem.black.rayyan.blendicons.ACTION_ICONPACK".equalsIgnoreCase(actionName)) {
			
			String filePath = input.getStringExtra("filePath");
			TreeMap<String, String> map;
			Intent intentMessage = new Intent();
			HashMap<String, String> icons = getIconsFrmSdCard(filePath);
			map = new TreeMap<String, String>(icons);
			
			intentMessage.putExtra("iconPack", map);
			setResult(RESULT_OK, intentMessage);
			finish();
		}
		
		
		

	}

	/**
	 * Lists the .zip files in the ICondy folder whose base name matches, ignoring case, a pack
	 * name stored in the database. The map key is the file's own name without ".zip", not the
	 * stored name.
	 */
	private HashMap<String, String> getFilesFrmSdCard() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy";
		HashMap<String, String> createdIconPackNameMap = new HashMap<String, String>();
		File folder = new File(path);
		// listFiles() returns null when the folder is missing or cannot be read, and the result is
		// then an empty map.
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles != null) {
			List<BlendIconEntity> getAllBlendIcons = db.getAllBlendIcons();
			for (int j = 0; j < getAllBlendIcons.size(); j++) {
				
				BlendIconEntity entity=getAllBlendIcons.get(j);
				if(entity!=null){
					String iconPackName=entity.getNewIconPackName();
					for (int i = 0; i < listOfFiles.length; i++) {
						if (listOfFiles[i].isFile()) {
							String filePath = listOfFiles[i].getAbsolutePath();
							String fileName = listOfFiles[i].getName();
							if (fileName.endsWith(".zip")) {
								// replace() removes every ".zip" in the name, not just the last
								// one: "a.zip.zip" becomes "a".
								String name = fileName.replace(".zip", "");
								if(name.equalsIgnoreCase(iconPackName))
								createdIconPackNameMap.put(name, filePath);
							}
	
						}
					}
				}
		}
		}

		return createdIconPackNameMap;

	}
	
	
	/**
	 * Unzips the pack into the external cache and maps each installed app's component name to its
	 * icon PNG. Calendar icons are keyed as component name plus "|" plus prefix and day.
	 */
	private HashMap<String, String> getIconsFrmSdCard(String filePath) {
		HashMap<String, String> iconPackWitImages = new HashMap<String, String>();
		// Paths outside the ICondy folder get an empty map, so a caller cannot unzip an arbitrary
		// file.
		if (!isInIconPackFolder(filePath)) {
			return iconPackWitImages;
		}
		File zipFilePath=new File(filePath);
		File outputDir=getExternalCacheDir();
		try {
			// The cache is trimmed first so files left by an earlier pack are not found under the
			// new paths. A failed trim is only logged.
			CommonUI.TrimCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ZipHelper.unZipIt(filePath, outputDir.getAbsolutePath());
		String fileName=removeExtension(zipFilePath.getName());
		// Assumes the archive holds a top-level folder named after the zip. For "Blue.zip" icons
		// are read from <cache>/Blue/drawable.
		String drawablePath=outputDir.getAbsolutePath()+File.separator+fileName+File.separator+"drawable";
		String appFilterPath=outputDir.getAbsolutePath()+File.separator+fileName+File.separator+"xml"+File.separator+"appfilter.xml";
		try {
			IconPack iPack=new IconPack(this);
			iPack.loadAppFilter(appFilterPath);
			List<IconInfo> iInfo=iPack.getAppFilter();
			 if(iInfo!=null&&iInfo.size()>0){
				 
				 for(int j=0;j<iInfo.size();j++){
					 IconInfo ii=iInfo.get(j);
					 String cmpName=ii.getComponentName();
					 // The text before the first "/" is taken as the package name. For
					 // "com.a/com.a.Main" that is "com.a".
					 List<String> temp=Arrays.asList(cmpName.split("/"));
					 if(CommonUI.isPackageInstalled(temp.get(0), this)){
						 String imageUrl= isImageExistsInSdCard(drawablePath,ii.getDrawableName()+".png");
						 if(imageUrl!=null)
						 iconPackWitImages.put(cmpName, imageUrl) ;
					 }
					 
						
				 }
			 }
			 
			 List<IconInfo> calenderInfo=iPack.getCalendarIcons();
				if(calenderInfo!=null&&calenderInfo.size()>0){
					for(int j=0;j<calenderInfo.size();j++){
						IconInfo ii=calenderInfo.get(j);
						String prefix=ii.getPrefix();
						// Probes day suffixes 1 to 31 without zero padding. For prefix "cal_" it
						// looks for cal_1.png through cal_31.png.
						for(int i=1;i<=31;i++){
							String imageUrl= isImageExistsInSdCard(drawablePath,prefix+i+".png");
							 if(imageUrl!=null){
								 String key=ii.getComponentName()+"|"+prefix+i;
								 iconPackWitImages.put(key, imageUrl);	 
							 }
						
						}
					}
				}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return iconPackWitImages;
	}
	
	
	/**
	 * Both paths are canonicalized so ".." segments and symbolic links cannot escape the base. The
	 * trailing separator keeps a sibling such as "ICondyX" from matching, and also rejects the
	 * base folder itself.
	 */
	private boolean isInIconPackFolder(String filePath) {
		if (filePath == null) {
			return false;
		}
		try {
			File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ICondy").getCanonicalFile();
			File file = new File(filePath).getCanonicalFile();
			return file.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the absolute path of the file when it exists, otherwise null.
	 */
	private String isImageExistsInSdCard(String filePath, String fileName){
		File directory=new File(filePath);
		File file = new File(directory, fileName);
        if(!file.exists()) {
          return null;
        }
        return   file.getAbsolutePath();
	}
	
	/**
     * <p>Removes the extension from a filename.</p>
     *
     * <p>This method returns the textual part of the filename before the
     * last dot. There must be no directory separator after the dot.
     * <pre>
     * foo.txt      --> foo
     * a/b/c.jpg    --> a/b/c
     * a/b/c        --> a/b/c
     * a.b/c        --> a.b/c
     * </pre></p>
     *
     * @param filename  the filename to query, null returns null
     * @return the filename minus the extension
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }
    
    /**
     * <p>Gets the extension of a filename.</p>
     * 
     * <p>This method returns the textual part of the filename from the last dot on,
     * including the dot. There must be no directory separator after the dot.</p>
     * <pre>
     * foo.txt      --> ".txt"
     * a/b/c.jpg    --> ".jpg"
     * a/b/c        --> "a/b/c"
     * </pre>
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file, the filename itself if none exists, or {@code null}
     * if the filename is {@code null}.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        } else {
            return filename.substring(index);
        }
    }
    
    /**
     * <p>
     * Returns the index of the last extension separator character, which is a
     * dot.
     * </p>
     * <p>
     * This method also checks that there is no directory separator ('/') after the
     * last dot.
     * </p>
     * <pre>
     * a.txt    --> 1
     * a.b.txt  --> 3
     * a/b/c    --> -1
     * </pre>
     * 
     * @param filename
     *            the filename to find the last extension separator in, null returns
     *            -1
     * @return the index of the last extension separator character, or -1 if there is no
     *         such character
     */
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastDirSeparator = filename.lastIndexOf(DIRECTORY_SEPARATOR);
        // A separator after the last dot means the dot belongs to a directory name, as in "a.b/c".
        // When neither character is present both indexes are -1 and -1 is returned.
        if (lastDirSeparator > extensionPos) {
            System.out.println("A directory separator appears after the file extension, assuming there is no file extension");
            return -1;
        }
        return extensionPos;
    }

}
