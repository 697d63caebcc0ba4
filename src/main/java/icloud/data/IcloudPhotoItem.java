/*
 * Room entity for a photo listed from the cloud. It is keyed by file name, stores url, times and
 * size as columns, and keeps a download flag in memory only. Items are built either from table
 * rows, through the no-arg constructor, or from a CloudPhoto. isValid decides whether
 * MigrationRepository saves an item.
 */
package icloud.data;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import app.sync.CloudPhoto;

/**
 * Define the photo item that get from ICloud.
 */

@Entity(tableName = "IcloudPhoto")
public class IcloudPhotoItem {

    // The name of the photo file
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "mFileName")
    public String fileName;

    // The url to get the photo.
    @NonNull
    @ColumnInfo(name = "mUrl")
    public String url;

    // Photo created time.
    @ColumnInfo(name = "mCreatedTime")
    public long createdTime;

    // Photo last modify time.
    @ColumnInfo(name = "mModifyTime")
    public long modifyTime;

    // Photo file size.
    @ColumnInfo(name = "mFileSize")
    public long fileSize = 0;

    // Not stored in the IcloudPhoto table.
    @Ignore
    public boolean downloaded = false;

    /**
     * True only when fileName and url are both non-null and non-empty. An item built from a null
     * CloudPhoto fails, because both fields stay null.
     */
    public boolean isValid() {
        boolean valid = false;
        if (fileName != null && url != null) {
            if (!fileName.isEmpty() && !url.isEmpty()) {
                valid = true;
            }
        }
        return valid;
    }

    public IcloudPhotoItem() {
        // Room uses this constructor when reading rows and then overwrites both times from the
        // columns.
        createdTime = Long.MIN_VALUE;
        modifyTime = Long.MIN_VALUE;
    }

    @Ignore
    public IcloudPhotoItem(CloudPhoto photo) {
        // This constructor does not call the no-arg one, so with a null photo the times stay 0
        // rather than Long.MIN_VALUE.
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
