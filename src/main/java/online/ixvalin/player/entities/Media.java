package online.ixvalin.player.entities;

import java.io.File;

/**
 * A media file of an item, read by Gson from the nested "media" object, so the field names are the
 * wire names. content is the URL; its last path segment names the local file. file and
 * downloadId are set on the device once the download is enqueued (downloadId 0 means none).
 */
public class Media {
    private long id;
    private String name;
    private String content;
    private String mediaType;
    private long size;
    private File file;
    private long downloadId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
