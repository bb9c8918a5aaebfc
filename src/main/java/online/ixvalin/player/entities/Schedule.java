/*
 * A scheduling entry with an id, start and end dates read through EventTimeTypeAdapter, a
 * repetition string kept as given, and a set of Periods. It tests dates against its own start and
 * end, and converts to a single Period.
 */
package online.ixvalin.player.entities;

import com.google.gson.annotations.JsonAdapter;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public class Schedule {
    public static final String PROP_START = "start";
    public static final String PROP_END = "end";
    public static final String PROP_PERIODS = "periods";

    private long id;
    @JsonAdapter(EventTimeTypeAdapter.class)
    private Date start;
    @JsonAdapter(EventTimeTypeAdapter.class)
    private Date end;
    private String repetition;
    /**
     * Collections.emptySet() cannot be changed, so adding to the default throws; a new set must be
     * given through setPeriods.
     */
    private Set<Period> periods = Collections.emptySet();

    public boolean includes(final Date date) {
        // Same strict, null-rejecting test as Period.includes: a date equal to start or end is
        // outside.
        return date != null && start != null && start.before(date) && end != null && end.after(date);
    }

    public Period toPeriod() {
        // The new Period keeps the same Date objects, not copies, so changing one changes the
        // other.
        return new Period(start, end);
    }

    public long getId() {
        return id;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getRepetition() {
        return repetition;
    }

    public Set<Period> getPeriods() {
        return periods;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setRepetition(String repetition) {
        this.repetition = repetition;
    }

    public void setPeriods(Set<Period> periods) {
        this.periods = periods;
    }
}
