/*
 * Resolves the app's storage directories and handles file I/O on them. The directories are the
 * internal cache, the external cache, and the per-app external "download" and "photo" folders.
 * External lookups first check that storage is mounted and throw UtilException if not, then create
 * the folder if it is missing. Other helpers measure or recursively delete files, copy streams or
 * bitmaps to disk, and build shareable image Uris. The only shared state is the remembered cache
 * directory. The writers report failure as -1 or false instead of throwing.
 */
package com.raldetia.your.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor

import androidx.core.content.FileProvider

import com.raldetia.your.AngApplication
import com.raldetia.your.log.L

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileManager {

    private const val PHOTO_DIR_NAME = "photo"
    private const val DOWNLOAD_DIR_NAME = "download"

    /**
     * Set by the first getCacheDir call and reused afterwards, so later calls get the first
     * context's cache directory whatever context they pass.
     */
    private var mCacheDir: File? = null
    //判断文件目录，不存在创建
    @Synchronized
    private fun ensurePath(path: String) {
        val file = File(path)
        // Creates the directory along with any missing parents. A failed mkdirs is only logged, so
        // the caller carries on with a path that may not exist.
        if (!file.exists()) {
            if(!file.mkdirs()) {
                L.warn("create directory $path" + "failed")
            }
        }
    }

    /**
     * 获取公共目录的文件
     *
     * @param types 文件夹的名字
     */
    private fun getExternalFilesDir(context: Context, types: String): File {
        // A state other than mounted and a null from getExternalFilesDir end in the same
        // UtilException, so callers cannot tell them apart.
        if (!isExternalStorageWritable()) {
            throw UtilException("MISS_SD_CARD")
        }
        val dirFile = context.getExternalFilesDir(types) ?: throw UtilException("MISS_SD_CARD")
        ensurePath(dirFile.absolutePath)
        return dirFile
    }

    /**
     * 检测外部存储是否可读写
     */
    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        // Only MEDIA_MOUNTED counts; read-only mounts and removed media both give false.
        return Environment.MEDIA_MOUNTED == state
    }

    fun getCacheDir(context: Context): File {
        if (mCacheDir == null) {
            mCacheDir = context.cacheDir
        }
        return mCacheDir!!
    }

    /**
     * 获取缓存目录, 可读写
     */
    fun getExternalCacheDir(context: Context): File {
        if (!isExternalStorageWritable()) {
            throw UtilException("MISS_SD_CARD")
        }
        val dirFile = context.externalCacheDir ?: throw UtilException("MISS_SD_CARD")
        ensurePath(dirFile.absolutePath)
        return dirFile
    }

    /**
     * 获取保存下载内容的目录
     */
    fun getExternalDownloadDir(context: Context): File {
        return getExternalFilesDir(context, DOWNLOAD_DIR_NAME)
    }

    /**
     * 获取保存照片的目录
     */
    fun getExternalPhotoDir(context: Context): File {
        return getExternalFilesDir(context, PHOTO_DIR_NAME)
    }

    /**
     * 通过URI获取文件
     */
    fun getFileByUri(context: Context, uri: Uri): ParcelFileDescriptor? {
        // Opened read-only, and the caller must close the returned descriptor.
        return context.contentResolver.openFileDescriptor(uri, "r")
    }

    /**
     * 获取文件大小
     */
    fun getFileSize(f: File): Long {
        var size: Long = 0
        // Sums regular-file lengths recursively; directories add nothing themselves. A missing
        // path, or a listFiles result of null, counts as 0. For example, a folder with a 10-byte
        // file and a subfolder holding a 5-byte file gives 10 + 5 = 15.
        if (f.exists()) {
            if (f.isDirectory) {
                val flist = f.listFiles()
                if (flist != null) {
                    for (file in flist) {
                        size = if (file.isDirectory) {
                            size + getFileSize(file)
                        } else {
                            size + file.length()
                        }
                    }
                }
            } else if (f.isFile) {
                size = f.length()
            }
        }
        return size
    }

    /**
     * 获取图片文件对应的Uri
     */
    fun getImageFileUri(context: Context, applicationId: String, fileName: String): Uri {
        var uri: Uri
        val storagePath = try {
            getExternalPhotoDir(context)
        } catch (e: UtilException) {
            // Without the photo directory there is no file to point at, so the error goes on to
            // the caller once logged.
            L.error(e)
            throw e
        }
        // getExternalPhotoDir has already tried to create this folder, and the result of this
        // mkdirs is not checked.
        storagePath.run {
            if (!exists()) {
                mkdirs()
            }
        }
        val file = File("$storagePath${File.separator}$fileName")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AngApplication.CONTEXT, "$applicationId.provider", file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    /**
     * 删除文件, 也更新媒体库扫描
     */
    fun removeFile(context: Context, file: File): Boolean {
        var flag: Boolean = false
        if (file.exists()) { // 判断文件是否存在
            // Children are removed first because delete fails on a non-empty directory. Only the
            // top-level delete result is returned, and a leftover child makes it false.
            if (file.isDirectory) { // 判断是否是目录
                val files = file.listFiles()
                if(files!=null) {
                    for (f in files) {
                        removeFile(context, f)
                    }
                }
            }
            flag = file.delete() // 目录删除完了，或者本身就是文件，直接删除
            // A media-scan broadcast goes out for every existing path, even when its delete
            // returned false.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }
        return flag
    }

    /**
     * Copies in 1024-byte chunks and closes both streams. Returns 0 on success and -1 on an
     * IOException, which is printed.
     */
    fun save2Local(targetFile: File, inputStream: InputStream): Int {
        try {
            inputStream.use {
                FileOutputStream(targetFile).use { fos ->
                    val data = ByteArray(1024)
                    // read returns how many bytes it filled, so only that many are written; -1
                    // means end of stream.
                    var length = inputStream.read(data)
                    while (length != -1) {
                        fos.write(data, 0, length)
                        length = inputStream.read(data)
                    }
                    fos.flush()
                }
            }
            return 0
        } catch (e: IOException) {
            e.printStackTrace()
            return -1
        }
    }

    /**
     * Bitmap存到指定的文件
     */
    fun saveBitmap2Local(file: File, bitmap: Bitmap): Int {
            // The parent folder is created first so FileOutputStream can open the file. JPEG
            // quality 100 is the maximum. compress's boolean is discarded, so 0 means only that no
            // exception occurred.
            ensurePath(file.parentFile.absolutePath)
            try {
                FileOutputStream(file).use { outStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                    outStream.flush()
                }
                return 0
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return -1
            } catch (e: IOException) {
                e.printStackTrace()
                return -1
            }
        }

        /**
        * save pic to gallery
        */
        fun saveImageToGallery(context: Context, bmp: Bitmap?): Boolean {
            // 首先保存图片容
            bmp?: return false
            // The target is a folder directly under the shared external storage root, not an
            // app-specific directory. Only that one level is made with mkdir.
            val storePath =
                Environment.getExternalStorageDirectory().absolutePath + File.separator + "examplealbum"
            val appDir = File(storePath)
            if (!appDir.exists()) {
                appDir.mkdir()
            }
            // The name is the current time in milliseconds followed by ".jpg".
            val fileName = String.format("%s.jpg", System.currentTimeMillis().toString())
            val file = File(appDir, fileName)
            var fos: FileOutputStream? = null
            // Holds compress's success flag. The scan broadcast below is sent even when compress
            // returned false.
            var result = false
            try {
                fos = FileOutputStream(file)
                //通过io流的方式来压缩图片
                result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                //保存图片后发送广播通知更新数据库
                val uri = Uri.fromFile(file)
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            } catch (e: IOException) {
                L.error(e)
                return false
            } finally {
                try {
                    // Closing happens on every path, and a failed close is only logged, leaving
                    // the return value unchanged.
                    fos?.close()
                }catch (e:Exception){
                    L.error(e)
                }
            }
            return result
        }
    }
