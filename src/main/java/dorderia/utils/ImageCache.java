/*
 * Keeps downloaded images as files in a per-package directory and downloads a file only when it is
 * not already on disk. getImage and hasImage map a url and token to one file name through
 * buildImageFile. getImage falls back to DorderiaApi.downloadFile, and deleteImages removes every
 * file carrying the token's prefix. The one instance is created by the first getInstance call.
 */
package dorderia.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;

import java.io.File;

/**
 * singleton class
 * stores downloaded images
 */
public class ImageCache {

    private static ImageCache instance;
    private String appPackageName = null;
    /**
     * Resolves to <data dir>/data/<appPackageName>/ImageResource/.
     */
    private static final String cachePathFormat = Environment.getDataDirectory() + File.separator + "data" + File.separator + "%s" + File.separator + "ImageResource" + File.separator;

    /**
     * Create a new singleton instance of this class
     *
     * @param appPackageName name used in the cache directory path
     */
    private ImageCache(String appPackageName) {
        this.appPackageName = appPackageName;
    }


    /**
     * The first appPackageName fixes the instance; later calls get the same instance whatever id they
     * pass.
     */
    public static ImageCache getInstance(String appPackageName) {
        if (ImageCache.instance == null) {
            ImageCache.instance = new ImageCache(appPackageName);
        }
        return ImageCache.instance;
    }

    public synchronized File getImage(String url, String token) throws Exception, MktoException {
        File file = null;
        // String.valueOf turns a null token into "null", so a null token passes this check and is
        // used as the text "null".
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(String.valueOf(token))) {
            file = buildImageFile(url, String.valueOf(token));
            // buildImageFile returns a File in every case, so whether the file exists decides if a
            // download happens; an existing file's content is not checked again.
            if (file == null || !file.exists()) {
                file = downloadImage(url, String.valueOf(token));
            }
        }
        return file;
    }

    public synchronized boolean hasImage(String url, String token) {
        File file = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(String.valueOf(token))) {
            file = buildImageFile(url, String.valueOf(token));
        }
        return (file != null && file.exists());
    }

    private synchronized File downloadImage(String url, String token) throws Exception, MktoException {
        // download into the cache file
        File fileToDownload = buildImageFile(url, token);
        // If decoding or writing fails, downloadFile deletes the file and throws, so nothing is
        // returned.
        DorderiaApi.downloadFile(url, fileToDownload);
        return fileToDownload;
    }

    private synchronized File buildImageFile(String url, String token) {
        File cacheDir = new File(getCacheDir());
        if (!cacheDir.exists()) {
            // mkdir creates only the final directory level.
            cacheDir.mkdir();
        }

        // The name is the token with spaces as underscores, an underscore, then the URL's last
        // path segment: token "Spring Sale" and url ".../img/logo.png" give
        // "Spring_Sale_logo.png".
        String file = token.replace(" ", "_") + "_" + url.substring(url.lastIndexOf("/") + 1);
        File fileToDownload = new File(cacheDir, file);
        return fileToDownload;
    }

    private synchronized String getCacheDir() {
        String begin = String.format(cachePathFormat, appPackageName);
        return begin;
    }

    public void deleteImages(String token){
        File cacheDir = new File(getCacheDir());
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            for(File file : cacheDir.listFiles()){
                // Only the files that buildImageFile names for this token.
                if(file.getName().startsWith(String.valueOf(token).replace(" ", "_") + "_")){
                    file.delete();
                }
            }
        }
    }
}
