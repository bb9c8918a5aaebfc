/*
 * Converts Date values to and from JSON strings for Gson. write always emits the first pattern,
 * and read tries each pattern in list order and returns the first that parses. Both patterns are
 * shared static instances set to GMT once, in the static block.
 */
package online.ixvalin.player.entities;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import online.ixvalin.player.utils.Dlog;

/**
 * Reads the start and end of events and periods in the server's two time formats, in GMT. Unlike
 * ServerTimeTypeAdapter, a missing or unreadable time gives null, which the callers test for.
 */
public class EventTimeTypeAdapter extends TypeAdapter<Date> {
    private static final String TAG = EventTimeTypeAdapter.class.getSimpleName();
    /**
     * Order matters here. Index 0, the ISO pattern with milliseconds, is what write emits and what
     * read tries first; the HTTP-style pattern is only a fallback.
     */
    private static final List<DateFormat> DATE_FORMATS = Arrays.asList(
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT),
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT));

    static {
        for (final DateFormat format : DATE_FORMATS) {
            // The 'Z' and 'GMT' in the patterns are literals, so the zone comes only from here;
            // without this, parsed times would shift by the device's offset.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(DATE_FORMATS.get(0).format(value));
        }
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        // The JSON null token is consumed so the reader stays in step, and it maps to null just as
        // an unreadable string does.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final String source = in.nextString();
        for (final DateFormat dateFormat : DATE_FORMATS) {
            try {
                // DateFormat.parse(String) succeeds when the start of the string matches, so any
                // trailing text is ignored.
                return dateFormat.parse(source);
            } catch (final ParseException ignored) {
                // The next format is tried.
            }
        }
        Dlog.w(TAG, "read", "Unable to parse event time: " + source);
        return null;
    }
}
