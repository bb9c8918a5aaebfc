/*
 * Parsed schedule state: a delta, a time read through ServerTimeTypeAdapter, an array of events
 * named areas and a sync integer. ScenarioDeserializer builds it, and equality is defined by delta
 * and time alone.
 */
package online.ixvalin.player.entities;

import com.google.gson.annotations.JsonAdapter;

import java.util.Objects;

import java.util.Date;

public class Scenario {
    public static final String PROP_DELTA = "delta";
    public static final String PROP_TIME = "time";
    public static final String PROP_AREAS = "areas";
    public static final String PROP_EVENTS = "events";
    public static final String PROP_SYNC = "sync";

    private long delta;
    @JsonAdapter(ServerTimeTypeAdapter.class)
    private Date time;
    private Event[] areas;
    private int sync;

    public Scenario(long delta, Date time, Event[] areas, int sync) {
        this.delta = delta;
        this.time = time;
        this.areas = areas;
        this.sync = sync;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scenario scenario = (Scenario) o;
        // Areas and sync are ignored, so two scenarios with the same delta and time are equal even
        // when their events differ.
        return delta == scenario.delta && time.equals(scenario.time);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal scenarios in the same
        // hash bucket.
        return Objects.hash(delta, time);
    }

    public long getDelta() {
        return delta;
    }

    public Date getTime() {
        return time;
    }

    public Event[] getAreas() {
        return areas;
    }

    public int getSync() {
        return sync;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setAreas(Event[] areas) {
        this.areas = areas;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
}
