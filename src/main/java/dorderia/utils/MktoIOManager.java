/*
 * Keeps a local cache of campaign images in a per-application folder under the device data
 * directory. Each lookup maps a URL and a campaign to one file through getFile. That file's name
 * is the campaign with spaces turned to underscores, then an underscore, then the URL's last path
 * segment. getFileFromLocal returns that file, downloading it through MktoNetworkManager when it
 * is absent; isFileAvailable only checks for it; clearAllFilesOfCampaign deletes files by the same
 * name prefix.
 */
package dorderia.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;

import java.io.File;

public class MktoIOManager {
    /**
     * The %s slot is filled with the application id by getRootDirPath, so id "com.example" gives
     * the data directory followed by /data/com.example/ImageResource/.
     */
    private static final String ROOT_FOLDER_PATH = Environment.getDataDirectory()
            + File.separator + "data" + File.separator
            + "%s" + File.separator
            + "ImageResource" + File.separator;
    private String applicationID;
    private static MktoIOManager ioManager;

    private MktoIOManager(String applicationID) {
        this.applicationID = applicationID;
    }

    /**
     * Only the first call's id is kept; later calls return the same instance whatever id they
     * pass.
     */
    public static MktoIOManager getIOManager(String applicationID) {
        if (ioManager == null)
            ioManager = new MktoIOManager(applicationID);
        return ioManager;
    }

    /**
     * Returns null when the URL is empty. Otherwise, for url ".../img/banner.png" and campaign
     * "Spring Sale", it returns the file Spring_Sale_banner.png, downloading it first if it is not
     * on disk.
     */
    public synchronized File getFileFromLocal(String url, String campaign)
            throws Exception, MktoException {

        // check string is empty or not
        File downloadFile = null;
        if (!TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(String.valueOf(campaign))) {
            downloadFile = getFile(url, String.valueOf(campaign));
            if (downloadFile == null || !downloadFile.exists()) {
                downloadFile = getFileFromServer(url, String.valueOf(campaign));

            }
        }
        return downloadFile;
    }

    public synchronized boolean isFileAvailable(String url, String campaign) {
        // check string is empty or not
        if (!TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(String.valueOf(campaign))) {
            File downloadFile = getFile(url, String.valueOf(campaign));
            if (downloadFile == null || !downloadFile.exists()) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private synchronized File getFileFromServer(String url, String campaign)
            throws Exception, MktoException {
        File downloadFile = getFile(url, campaign);
        // The download writes straight into the cache file. If the bytes do not decode as a
        // bitmap, the file is deleted and an exception is thrown, so a non-image download leaves
        // nothing for isFileAvailable to find.
        MktoNetworkManager.downloadFile(url, downloadFile);
        return downloadFile;
    }

    private synchronized File getFile(String url, String campaign) {
        File dir = new File(getRootDirPath());
        if (!dir.exists()) {
            dir.mkdir();
        }
        // file name is prefixed with the campaign id so that equally named
        // images of different campaigns are kept apart
        return new File(dir, campaign.replace(" ", "_") + "_"
                + url.substring(url.lastIndexOf("/") + 1));
    }

    private synchronized String getRootDirPath() {
        return String.format(ROOT_FOLDER_PATH, applicationID);
    }

    public void clearAllFilesOfCampaign(String campaignID) {
        File dir = new File(getRootDirPath());
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                // Matches the campaign prefix that getFile puts on file names. Matching files are
                // deleted at once.
                if (file.getName().startsWith(String.valueOf(campaignID).replace(" ", "_") + "_")) {
                    file.delete();
                }
            }
        }
    }
}
