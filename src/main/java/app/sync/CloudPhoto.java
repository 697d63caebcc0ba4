package app.sync;

/**
 * One photo of the iCloud photo listing, as the listing's JSON gives it.
 */
public class CloudPhoto {

    private String fileName;

    private String url;

    private long created;

    private long modified;

    private long size;

    public CloudPhoto() {
    }

    public CloudPhoto(String fileName, String url, long created, long modified, long size) {
        this.fileName = fileName;
        this.url = url;
        this.created = created;
        this.modified = modified;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public long getCreatedTime() {
        return created;
    }

    public long getModifiedTime() {
        return modified;
    }

    public long getFileSize() {
        return size;
    }
}
