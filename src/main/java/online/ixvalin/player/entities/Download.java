/*
 * Describes one download as a record whose fields (name, id, source uri, type, total, local path,
 * status and reason codes, modified stamp and displayable flag) are all set once in the
 * constructor. Only the downloaded amount can change afterwards, through setDownloaded. Equality
 * and hashing use id, downloaded and modified, which lets the download set held by DeviceInfo keep
 * two progress states of one download apart.
 */
package online.ixvalin.player.entities;

import java.util.Objects;

public class Download {

    private final String  name;
    private final long    id;
    private final String  uri;
    private final String  type;
    private final long    total;
    private final String  local;
    private final int     status;
    private final int     reason;
    private final long    modified;
    private final boolean displayable;
    private long          downloaded;

    /**
     * Mind the argument order: downloaded comes before modified here, while the fields declare
     * modified first; both are longs, so swapping them still compiles.
     */
    public Download(final String name, final long id, final String uri, final String type,
                    final long total, final String local, final int status, final int reason,
                    final long downloaded, final long modified, final boolean displayable) {
        this.name = name;
        this.id = id;
        this.uri = uri;
        this.type = type;
        this.total = total;
        this.local = local;
        this.status = status;
        this.reason = reason;
        this.downloaded = downloaded;
        this.modified = modified;
        this.displayable = displayable;
    }

    //GETTERS AND SETTERS

    public String getUri() {
        return uri;
    }

    public String getLocal() {
        return local;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getTotal() {
        return total;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    /**
     * downloaded is part of equals and hashCode, so calling this changes the object's hash; a
     * Download already held in a hash set stays filed under its earlier hash.
     */
    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getModified() {
        return modified;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    /**
     * Equality rests on id, downloaded and modified, so two downloads that differ in id both stay
     * in a set.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (this == obj) {
            equals = true;
        } else if (obj == null || getClass() != obj.getClass()) {
            equals = false;
        } else {
            Download that = (Download) obj;
            equals = id == that.id && downloaded == that.downloaded && modified == that.modified;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal downloads hash alike.
        return Objects.hash(id, downloaded, modified);
    }
}
