/*
 * Packs a file or directory tree into a zip file and unpacks a zip file into a directory. compress
 * opens the output stream and hands it to the recursive archive. archive walks directories
 * depth-first and writes each regular file as an entry named relative to the source's parent, so
 * the top folder name is kept. uncompress walks each entry, creates directories and missing parent
 * folders, and copies file contents out. Errors are logged through Util.LogError rather than
 * thrown, so a failure while copying one entry's data does not stop the other entries.
 */
package jp.norletor.pigsty.HabitBrowser.Util.Encrypt.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ZipUtil {

	private static void archive(final ZipOutputStream zos, final File src, final File base) {
		if (src.isDirectory()) {
			final File[] files = src.listFiles();
			// listFiles gives null when a directory cannot be listed, and such a directory is left
			// out instead of failing the whole archive.
			if (files == null) return;
			for (final File f :files) {
				archive(zos, f, base);
			}
		} else {
			try {
				// Names are relative to base's parent: base /a/d and file /a/d/x.txt give
				// "d/x.txt".
				final String entryName = src.getAbsolutePath().substring(base.getParentFile().getAbsolutePath().length() + 1);
				zos.putNextEntry(new ZipEntry(entryName));
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(src));
					final byte[] buff = new byte[8192];
					int len = 0;
					while ((len = bis.read(buff, 0, buff.length)) > -1) {
						zos.write(buff, 0, len);
					}
				} catch (final Exception ex) {
					Util.LogError(ex);
				} finally {
					IOUtil.close(bis);
				}
				zos.closeEntry();
			} catch (final Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	public static void compress(final File src, final File dest) {
		// Does nothing when the source is missing or when dest is src or lies inside it. Adding
		// the separator to both paths means /a/dir/out.zip matches /a/dir, but /a/dir2.zip does
		// not. This keeps the zip from being written into the tree being archived.
		if (!src.exists() || (dest.getAbsolutePath() + File.separator).startsWith(src.getAbsolutePath() + File.separator)) return;
		final File dir = dest.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(dest));
			archive(zos, src, src);
		} catch (final Exception ex) {
			Util.LogError(ex);
		} finally {
			if (zos != null) {
				try { zos.closeEntry(); } catch (final Exception ex) {}
				try { zos.flush(); } catch (final Exception ex) {}
				try { zos.close(); } catch (final Exception ex) {}
			}
		}
	}

	public static void uncompress(final File src, final File destDir) {
		if (!src.exists()) return;
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(src);
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File f = new File(destDir, entry.getName());
				// skip entries that would be written outside the destination directory
				if (!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					// An archive may list a file without a separate entry for its folder, so the
					// parent is created here too.
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					bis = new BufferedInputStream(zip.getInputStream(entry));
					bos = new BufferedOutputStream(new FileOutputStream(f));
					final byte[] buff = new byte[8192];
					int len = 0;
					while ((len = bis.read(buff, 0, buff.length)) > -1) {
						bos.write(buff, 0, len);
					}
				} catch (final Exception ex) {
					Util.LogError(ex);
				} finally {
					IOUtil.close(bis, bos);
				}
			}
		} catch (final Exception ex) {
			Util.LogError(ex);
		} finally {
			if (zip != null) {
				try { zip.close(); } catch (final Exception ex) {}
			}
		}
	}
}
