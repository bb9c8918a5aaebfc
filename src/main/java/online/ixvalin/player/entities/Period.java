/*
 * A time window with a start and an end, each read from JSON through EventTimeTypeAdapter, that
 * can test whether a date falls strictly inside it.
 */
package online.ixvalin.player.entities;

import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

public class Period {
    @JsonAdapter(EventTimeTypeAdapter.class)
    private Date start;
    @JsonAdapter(EventTimeTypeAdapter.class)
    private Date end;

    public Period(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public boolean includes(final Date date) {
        // Both bounds are exclusive: a date equal to start or end gives false, as does any null.
        return date != null && start != null && start.before(date) && end != null && end.after(date);
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
