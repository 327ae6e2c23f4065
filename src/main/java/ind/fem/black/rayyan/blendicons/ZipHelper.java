package ind.fem.black.rayyan.blendicons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip work for the built packs: the APK before signing, and the pack zips in ICondy.
 */
public class ZipHelper {

	/**
	 * Writes the entries of the template zip plus the given files (folders are walked) to
	 * "<template name>_temp.apk" beside the template, the file the signing step reads. The files,
	 * those of a pack folder, are also written as "<pack>.zip" beside the template, with entries
	 * under "<pack>/"; an older zip of the pack is replaced.
	 */
	public static void zipFile(File[] files, File zip) throws IOException {
		String name = zip.getName().replaceFirst("\\.apk$", "");
		File temp = new File(zip.getParentFile(), name + "_temp.apk");
		ZipFile template = new ZipFile(zip);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
		try {
			copyEntries(template, out, null);
			for (File file : files) {
				addFile(out, file);
			}
		} finally {
			out.close();
			template.close();
		}
		if (files.length > 0) {
			String pack = files[0].getParentFile().getName();
			ZipOutputStream packZip = new ZipOutputStream(new FileOutputStream(new File(zip.getParentFile(), pack + ".zip")));
			try {
				for (File file : files) {
					putTree(packZip, pack + "/", file);
				}
			} finally {
				packZip.close();
			}
		}
	}

	/** The same build for versions before API 23. */
	public static void zipFileForLP(File[] files, File zip) throws IOException {
		zipFile(files, zip);
	}

	/**
	 * Adds the file as entryName to an existing zip, keeping the other entries (an old entry of
	 * that name is replaced).
	 */
	public static void addFilesToZip(String zipPath, String entryName, String filePath) throws IOException {
		File zip = new File(zipPath);
		File temp = new File(zipPath + ".tmp");
		ZipFile source = new ZipFile(zip);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
		try {
			copyEntries(source, out, entryName);
			putFile(out, entryName, new File(filePath));
		} finally {
			out.close();
			source.close();
		}
		if (!zip.delete() || !temp.renameTo(zip)) {
			throw new IOException("cannot replace " + zipPath);
		}
	}

	/**
	 * Extracts the zip into outputFolder; entries that would land outside it are skipped. Errors
	 * are only printed.
	 */
	public static void unZipIt(String zipFile, String outputFolder) {
		try {
			File base = new File(outputFolder).getCanonicalFile();
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File target = new File(base, entry.getName()).getCanonicalFile();
					if (!target.getPath().startsWith(base.getPath() + File.separator)) {
						continue;
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(target);
					try {
						copy(in, os);
					} finally {
						os.close();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void copyEntries(ZipFile source, ZipOutputStream out, String skipName) throws IOException {
		Enumeration<? extends ZipEntry> entries = source.entries();
		while (entries.hasMoreElements()) {
			ZipEntry old = entries.nextElement();
			if (old.getName().equals(skipName)) {
				continue;
			}
			ZipEntry entry = new ZipEntry(old.getName());
			if (old.getMethod() == ZipEntry.STORED) {
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(old.getSize());
				entry.setCompressedSize(old.getSize());
				entry.setCrc(old.getCrc());
			}
			out.putNextEntry(entry);
			InputStream in = source.getInputStream(old);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	// APK layout: files of the pack's drawable folder go to res/drawable-nodpi/, all others (xml/appfilter.xml, xml/drawable.xml) to assets/.
	private static void addFile(ZipOutputStream out, File file) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				addFile(out, child);
			}
			return;
		}
		String folder = file.getParentFile().getName().equals("drawable") ? "res/drawable-nodpi/" : "assets/";
		putFile(out, folder + file.getName(), file);
	}

	private static void putTree(ZipOutputStream out, String folder, File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				putTree(out, folder + file.getName() + "/", child);
			}
		} else {
			putFile(out, folder + file.getName(), file);
		}
	}

	private static void putFile(ZipOutputStream out, String entryName, File file) throws IOException {
		out.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
	}
}
