package icloud.data;

import app.sync.CloudPhoto;

/**
 * Define the photo item that get from ICloud.
 */

public class IcloudPhotoItem {

    // The name of the photo file
    public String fileName;

    // The url to get the photo.
    public String url;

    // Photo created time.
    public long createdTime;

    // Photo last modify time.
    public long modifyTime;

    // Photo file size.
    public long fileSize = 0;

    // Not stored in the IcloudPhoto table.
    public boolean downloaded = false;

    /**
     * Valid only when both fileName and url are non-empty; times and size are not checked.
     */
    public boolean isValid() {
        boolean vaild = false;
        if (fileName != null && url != null) {
            if (!fileName.isEmpty() && !url.isEmpty()) {
                vaild = true;
            }
        }
        return vaild;
    }

    public IcloudPhotoItem() {
        // Long.MIN_VALUE marks unset times; the other constructor leaves them at 0 when photo is
        // null.
        createdTime = Long.MIN_VALUE;
        modifyTime = Long.MIN_VALUE;
    }

    public IcloudPhotoItem(CloudPhoto photo) {
        if (photo != null) {
            this.fileName = photo.getFileName();
            this.url = photo.getUrl();
            this.createdTime = photo.getCreatedTime();
            this.modifyTime = photo.getModifiedTime();
            this.fileSize = photo.getFileSize();
        }
    }

    @Override
    public String toString() {
        return "ICloudPhotoItem{" +
                "mFileName='" + fileName + '\'' +
                ", mUrl='" + url + '\'' +
                ", mCreatedTime= " + createdTime +
                ", mModifyTime= " + modifyTime +
                ", mFileSize= " + fileSize +
                ", mDownloaded= " + downloaded +
                '}';
    }
}
