package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具类
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** Copies the directory tree src into dest, creating dest; existing files are overwritten. */
	public static void copyDir(File src, File dest) throws IOException {
		if (!dest.isDirectory() && !dest.mkdirs())
			throw new IOException("create dir failed: " + dest);
		File[] files = src.listFiles();
		if (files == null)
			throw new IOException("not a directory: " + src);
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			File target = new File(dest, f.getName());
			if (f.isDirectory()) {
				copyDir(f, target);
			} else {
				Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Deletes the file or directory tree; returns whether it is gone. */
	public static boolean deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				deleteDir(files[i]);
		}
		return dir.delete() || !dir.exists();
	}

	/** Moves a file, replacing the target and creating its parent directories. */
	public static void move(String srcPath, String destPath) throws IOException {
		File dest = new File(destPath);
		File parent = dest.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("create dir failed: " + parent);
		Files.move(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
