/*
 * Copies, merges, deletes and checks folders, and unpacks zip bundles with optional AES decryption
 * of each entry. copyInputStream is the shared copy loop behind file copying, downloading and
 * reading a file into bytes.
 */
package com.bravaRa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/**
	 * Closes only the input stream; callers close the output themselves.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
		in.close();
	}

	public static boolean copyFile(File src, File dst) {
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(dst)) {
			copyInputStream(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Copies what src holds into dst, leaving what dst has and src lacks. */
	public static void copyDirectory(File src, File dst) {
		if (!src.isDirectory())
			return;
		dst.mkdirs();
		// Subfolders recurse. A file that already exists in dst is not overwritten, so merging
		// over a folder that has index.html keeps dst's copy.
		for (File child : src.listFiles()) {
			File target = new File(dst, child.getName());
			if (child.isDirectory())
				copyDirectory(child, target);
			else if (!target.exists())
				copyFile(child, target);
		}
	}

	public static boolean deleteDirectory(File dir) {
		// Children are deleted first because delete fails on a folder that still has entries; the
		// result is that of the final delete.
		if (dir.isDirectory())
			for (File child : dir.listFiles())
				deleteDirectory(child);
		return dir.delete();
	}

	public static boolean buildDirectory(File dir) {
		return dir.exists() || dir.mkdirs();
	}

	/** Throws when the folder is missing or empty: nothing was installed. */
	public static void checkDirectory(File dir) throws IOException {
		String[] children = dir.list();
		// list returns null when dir is not a folder or cannot be read.
		if (children == null || children.length == 0)
			throw new IOException("empty directory " + dir);
	}

	public static byte[] convertFileToByteArray(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyInputStream(new FileInputStream(file), out);
		return out.toByteArray();
	}

	/**
	 * Unpacks a zip into dir; with an AES key (Base64) each entry is decrypted with that key and IV
	 * by AppMobiEncryptor.
	 */
	public static void unpackArchive(File zip, File dir, String aesKey, String aesIv) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Entries can arrive without their folder entries, so parent folders are made for
				// each file.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) >= 0)
					out.write(buffer, 0, len);
				out.close();
				// Each entry is decrypted in place after it is written; a null or empty key leaves
				// it as stored. On failure that file is removed and unpacking stops, while files
				// from earlier entries stay.
				if (aesKey != null && aesKey.length() > 0
						&& !new AppMobiEncryptor().decryptFilewithAES(file, aesKey, aesIv)) {
					file.delete();
					throw new IOException("cannot decrypt " + entry.getName());
				}
			}
		} finally {
			in.close();
		}
	}
}
