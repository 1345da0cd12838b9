/*
 * Path helpers for an image app: parsing of names and extensions, resolution of working
 * directories, and byte-level copy, read and write routines. resolveRootDir picks a readable,
 * writable folder under external storage, falling back to the app's own cache or database
 * directory, and remembers it in cachePath under cacheLock. getImagesDir and getMakerDir build
 * subfolders on that root, and resolveImagePath and resolveMakerPath build file paths inside them.
 * getFilesRoot keeps its own remembered path in filesPath. Most methods log and swallow errors,
 * returning null, an empty string or false instead of throwing.
 */
package com.sellelix.snapemoji.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * Guards the slow path of resolveRootDir, so only one thread at a time probes folders and sets
	 * cachePath.
	 */
	static Object cacheLock = new Object();
	/**
	 * Remembered root from resolveRootDir. Each call rechecks it for read and write access and
	 * clears it when that check fails.
	 */
	static String cachePath;

	/**
	 * Remembered result of getFilesRoot, revalidated the same way but without a lock.
	 */
	static String filesPath;

	/**
	 * The folder part is cut off first so a dot in a folder name is not taken as an extension.
	 * "a.d/file" gives "", while "dir/x.tar.gz" gives "gz".
	 */
	public static String getFileExtension(String o) {
		if (o == null)
			return "";

		String path = o;
		int last = o.lastIndexOf("/");
		if (last > 0)
			path = path.substring(last + 1);

		int lastDot = path.lastIndexOf(".");
		if (lastDot == -1)
			return "";

		return path.substring(lastDot + 1);

	}

	/**
	 * Keeps everything before the last dot, so "a/b.png" becomes "a/b". A string with no dot gives
	 * "", not the input.
	 */
	public static String stripExtension(String o) {
		if (o == null)
			return "";

		String path = o;
		int last = o.lastIndexOf(".");
		if (last < 0)
			return "";

		return path.substring(0, last);
	}

	/**
	 * Copies o into <external root>/cache/ under the name from UrlUtils.getLastPathComponent and
	 * returns that path. o is returned unchanged when it already contains the root, when space is
	 * short, or when the copy does not appear.
	 */
	public static String getCachedFile(String o) {
		String root = Environment.getExternalStorageDirectory().getPath();
		String p = o;
		if (p != null && !p.contains(root)) {
			File file = new File(p);
			String cacheDir = root + "/cache/";
			File f = new File(cacheDir);
			// Copies only when the cache volume's free space exceeds the source length.
			if (f.getFreeSpace() > file.length()) {
				String name = UrlUtils.getLastPathComponent(p);
				p = cacheDir + name;
				file = new File(p);
				// A regular file already at the cache path is reused as is; its contents are not
				// compared with the source.
				if (!file.isFile() || !file.exists()) {
					file = new File(o);
					if (file.exists()) {
						// copyFile swallows errors, so success is judged by whether the copy
						// exists afterwards.
						copyFile(file, new File(p));
						file = new File(p);
						if (file.exists()) {
							return p;
						}
					}
				} else {
					return p;
				}
			}
		}
		return o;
	}

	/**
	 * Streams src to dst in 1 KB chunks, overwriting dst. Returns false without touching dst when
	 * src is missing. I/O errors propagate after both streams close, dst first.
	 */
	public static boolean copyFileIfExists(String src, String dst) throws IOException 
	{
        if (!fileExists(src)) return false;

        InputStream in = new FileInputStream(new File(src));
        try {
            byte[] buf = new byte[1024];
            OutputStream out = new FileOutputStream(new File(dst));
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }


	public static boolean fileExists(String f) {
	    return new File(f).exists();
	}

	/**
	 * Backslashes become slashes, so "C:\\a\\b.jpg" gives "b". Only the last dot is removed. A
	 * non-empty path with no separator at all returns null.
	 */
	public static String getFileName(String path) {
		try {
			if (TextUtils.isEmpty(path)) {
				return "";
			}
            String tmp = path.replace('\\', '/');
            int start = tmp.lastIndexOf('/');
            if (start >= 0) {
                tmp = tmp.substring(start + 1);
                int end = tmp.lastIndexOf('.');
                if (end >= 0) {
                    tmp = tmp.substring(0, end);
                }
                return tmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
		return null;
	}	

	/**
	 * A non-null name is returned at once, even if a file already exists there. With a null name,
	 * random lowercase hashes are tried: count starts at 5 and drops after each taken name or
	 * exception, so five misses return null. Throws only when no images directory resolves.
	 */
	public static String resolveImagePath(String string, Context context) throws Exception {
		String dir = getImagesDir(context);
		if (TextUtils.isEmpty(dir))
			throw new Exception("Failed to get image cache dir");
		boolean param = string != null;
		String name = string;
		int count = 5;
		// without a given name, try up to 5 random names that are not taken yet
		while (true) {
			try {
				if (!param)
					name = HashUtils.randomHash().toLowerCase();
				if (!dir.endsWith(File.separator))
					dir += File.separator;
				String path = dir + name;
				if (param || !new File(path).exists())
					return path;
			} catch (Exception e) {
				e.printStackTrace();
			}
			count--;
			if (count <= 0)
				return null;
		}
	}

	/**
	 * Same scheme as resolveImagePath, but inside the maker folder under the lib root.
	 */
	public static String resolveMakerPath(String string, Context context) throws Exception
	{
		String dir = getMakerDir(context);
		if (TextUtils.isEmpty(dir))
			throw new Exception("Failed to get image cache dir");
		boolean param = string != null;
		String name = string;
		int count = 5;
		// without a given name, try up to 5 random names that are not taken yet
		while (true) {
			try {
				if (!param)
					name = HashUtils.randomHash().toLowerCase();
				if (!dir.endsWith(File.separator))
					dir += File.separator;
				String path = dir + name;
				if (param || !new File(path).exists())
					return path;
			} catch (Exception e) {
				e.printStackTrace();
			}
			count--;
			if (count <= 0)
				return null;
		}
	}

	/**
	 * Creates one maker folder level with mkdir under the lib root. The absolute path is returned
	 * whether or not creation succeeded; null is returned only when no root resolves.
	 */
	public static String getMakerDir(Context context)
	{
		String root = getLibRoot(context);
		if (root == null)
			return null;
		File f = new File(root + "/maker/");
		if (!f.isDirectory())
			f.mkdir();
		return f.getAbsolutePath();
	}

	/**
	 * Same as getMakerDir, but with an images folder under the cache root.
	 */
	public static String getImagesDir(Context context) {
		String root = getCacheRoot(context);
		if (root == null)
			return null;
		File f = new File(root + "/images/");
		if (!f.isDirectory())
			f.mkdir();
		return f.getAbsolutePath();
	}

	//保存图片路径
	public static void ensureSaveDir(Context context) {
		String path = Environment.getExternalStorageDirectory() + File.separator;
		if (path == null) {
			return;
		}
		// The folder name comes from the savelocation string resource, and mkdir creates only this
		// last level.
		File f = new File(path + "/" + context.getResources().getString(R.string.savelocation) + "/");
		if (!f.isDirectory())
			f.mkdir();
		return;
	}

	/**
	 * 解决Android6.0以上目录创建问题
	 * @return 0 = error, 1 = created, 2 = already exists
	 */
	public static int ensureFolder(String path, Activity a) {
		Log.d("myAppName", "External storage is not read only or unavailable");
		int res = 1;
		// The permission request is asynchronous, so the folder check below runs without waiting
		// for the user's answer. Nothing is requested when the system says a rationale should be
		// shown.
		if (ContextCompat.checkSelfPermission(a,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.d("myAppName", "permission:WRITE_EXTERNAL_STORAGE: NOT granted!");
			if (ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//当拒绝了授权后，为提升用户体验，可以以弹窗的方式提示用户到设置中手动打开权限
			} else {
				// Read and write are requested together with request code 1; the answer arrives in
				// the activity's permission result callback.
				ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}

		File folder = new File(path);
		// An existing path counts as 2 even if it is a regular file rather than a folder.
		if (folder.exists()) {
			Log.d("myAppName", "folder exist:" + folder.toString());
			res = 2;
		} else {
			try {
				if (folder.mkdirs()) {
					Log.d("myAppName", "folder created:" + folder.toString());
					res = 1;
				} else {
					Log.d("myAppName", "creat folder fails:" + folder.toString());
					res = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = 0;
			}
		}
		return res;
	}

	public static String getCacheRoot(Context context) {
		return resolveRootDir(context, false);
	}

	public static String getLibRoot(Context context) {
		return resolveRootDir(context, true);
	}

	/**
	 * Uses <external storage>/com.sellelix.snapemoji/lib/ or .../cache/, depending on lib, only if
	 * it ends up readable, writable, present as a directory and with free space. Otherwise it
	 * falls back to context.getCacheDir() for cache or context.getDatabasePath("lib") for lib. Any
	 * exception returns null.
	 */
	public static String resolveRootDir(Context context, boolean lib) {
		try {
            // A lock-free first read lets the common case return without synchronizing. The check
            // is repeated under the lock because another thread may have changed or cleared the
            // field in between.
            String cached = cachePath;
            if (cached != null) {
                File test = new File(cached);
                if (test.canRead() && test.canWrite()) {
                    return cached;
                }
            }
	        synchronized (cacheLock) {
	            if (cachePath != null) {
	                File test = new File(cachePath);
	                if (test.canRead() && test.canWrite()) {
	                    return cachePath;
	                }
	                cachePath = null;
	            }

	            File f = null;
	            boolean result = true;

	            // External storage is skipped only when it is both unmounted and removable.
	            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment
	                    .isExternalStorageRemovable()) {
	                result = false;
	            } else {
	                String type = lib ? "lib" : "cache";

	                String dir = Environment.getExternalStorageDirectory() + File.separator + "com.sellelix.snapemoji"
	                        + File.separator + type + File.separator;
	                f = new File(dir);
	                boolean exists = f.isDirectory();
	                boolean stat = f.canRead() && f.canWrite();
	                result = exists && stat;
	                if (!exists || !stat) {
	                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	                        // On Android 6.0 and later, creation goes through ensureFolder, which
	                        // needs the Activity from MainActivity.getInstance() to check or
	                        // request the storage permission.
	                        result = ensureFolder(dir, MainActivity.getInstance()) > 0;
	                    } else {
	                        // mkdirs returns false when the folder already exists, so isDirectory
	                        // confirms that case.
	                        result = f.mkdirs() || f.isDirectory();
	                    }
	                }
	            }

	            // getFreeSpace returns 0 for a path that does not exist, so this also rejects a
	            // folder that was never created.
	            if (f != null && f.canRead() && f.canWrite() && result && f.getFreeSpace() > 0) {
	                cachePath = f.getPath();
	            } else {
	                if (!lib) {
	                    File cf = context.getCacheDir();
	                    if (cf != null) {
	                        cachePath = cf.getPath();
	                    }
	                } else {
	                    File lf = context.getDatabasePath("lib");
	                    if (lf != null) {
	                        cachePath = lf.getPath();
	                    }
	                }
	            }

	            return cachePath;
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return null;
	}

	/**
	 * Reads len bytes from offset, where a len of -1 means the whole file. For a 100-byte file
	 * with offset 90 and len 20, 110 > 100 fails the bounds check. Every invalid argument or I/O
	 * error returns null rather than throwing.
	 */
	public static byte[] readBytes(String fileName, int offset, int len) {
		if (null == fileName) {

			return null;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			Log.i("FileUtils", "readFromFile: file not found");
			return null;
		}
		if (len == -1) len = (int) file.length();
		Log.d("FileUtils", "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + (offset + len));
		// 检查偏移量
		if (offset < 0) {
			Log.e("FileUtils", "readFromFile invalid offset:" + offset);
			return null;
		}
		// 检查要读取的长度
		if (len <= 0) {
			Log.e("FileUtils", "readFromFile invalid len:" + len);
			return null;
		}
		// 检查偏移量与要读取的长度之和是否大于文件长度
		if (offset + len > (int) file.length()) {
			Log.e("FileUtils", "readFromFile invalid file len:" + file.length());
			return null;
		}
		byte[] buf = null;
		try {
			RandomAccessFile input = new RandomAccessFile(fileName, "r");
			try {
				buf = new byte[len];
				input.seek(offset);
				// readFully either fills the whole buffer or throws, so a returned array always
				// holds exactly len bytes.
				input.readFully(buf);
			} finally {
				input.close();
			}
		} catch (Exception e) {
			Log.e("FileUtils", "readFromFile : errMsg = " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		return buf;
	}

	/**
	 * Matching is exact and case-sensitive. "jpg" and "jpeg" both give "image/jpg", while "PNG" or
	 * any other value gives "".
	 */
	public static String getMimeType(String extension) {
		if (extension == null) {
			return "";
		}
		return extension.equals("gif") ? "image/gif" : (extension.equals("jpg") || extension.equals("jpeg") ? "image/jpg" : (extension.equals("png") ? "image/png" : ""));
	}

	/**
	 * Copies the whole file through channels with one transferTo call, overwriting dst. Errors are
	 * only logged, so callers detect failure by checking dst, as getCachedFile does.
	 */
	public static void copyFile(File src, File dst) {
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
			Log.e("FileUtils", "copy: ", e);
		} finally {
			try {
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Prefers <external storage>/files, created with mkdir if needed. Falls back to
	 * context.getFilesDir() when creation fails or the volume reports no free space.
	 */
	public static String getFilesRoot(Context context) {
        if (filesPath != null) {
            File test = new File(filesPath);
            if (test.canRead() && test.canWrite()) {
                return filesPath;
            }
            filesPath = null;
        }
        File f = null;
        boolean result = true;

        String dir = Environment.getExternalStorageDirectory() + "/files";
        f = new File(dir);
        boolean exists = f.exists() && f.isDirectory();
        result = exists || f.mkdir();

        if (!result || f.getFreeSpace() <= 0) {
                File cf = context.getFilesDir();
                if (cf != null) {
                    filesPath = cf.getPath();
                }
        } else {
            filesPath = f.getPath();
        }
        return filesPath;
    }

	/**
	 * Copies the stream into filepath in 1 KB chunks, replacing any existing file. The input
	 * stream is left open for the caller, and errors are printed and swallowed despite the throws
	 * clause.
	 */
	public static void writeStream(String filepath, InputStream shellInStream) throws IOException {
		try {
			FileOutputStream fos = new FileOutputStream(filepath);
			try {
				byte[] shellArray = new byte[1024];
				int n;
				while ((n = shellInStream.read(shellArray)) != -1) {
					fos.write(shellArray, 0, n);
				}
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the asset cannot be opened or BitmapFactory cannot decode it.
	 */
	public static Bitmap loadAssetBitmap(Context context, String filePath) {
		  AssetManager am = context.getAssets();
		  Bitmap bitmap = null;
		  try {
		   InputStream is = am.open(filePath);
		   bitmap = BitmapFactory.decodeStream(is);
		   is.close();
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  return bitmap;
	}

	public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * get real path by uri from some different sources.
     *
     * @param context Context
     * @param uri     uri without scheme or with file scheme -> path,
     *                content scheme -> MediaStore.MediaColumns.DATA
     * @return file path
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // For content URIs the path comes from the "_data" column of the first row. Any other
        // scheme, an empty cursor or a missing column gives null.
        String res = null;
        if (uri == null) {
            return res;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            res = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            res = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

            String column = "_data";
            String[] projection = new String[]{column};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(column);
                    if (column_index > -1) {
                        res = cursor.getString(column_index);
                    }
                }
                cursor.close();
            }
        }
        return res;
    }


	/**
	 * 删除文件
	 */
	public static void deleteFile(String fileName) {
		// Only existing regular files are removed; directories and missing paths are ignored, and
		// the result of delete() is discarded.
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}
}
