package online.ixvalin.player.entities;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.util.TimeZone;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import online.ixvalin.player.utils.Dlog;

public class ServerTimeTypeAdapter extends TypeAdapter<Date> {
    private static final String TAG = ServerTimeTypeAdapter.class.getSimpleName();
    /**
     * Formats are tried in order and the first that parses wins. Each pattern appears with the
     * device locale and with Locale.ROOT, so English day and month names in the GMT form still
     * parse on other locales.
     */
    private static final List<DateFormat> DATE_FORMATS = new ArrayList<DateFormat>() {{
        add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT));
        add(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
        add(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ROOT));
    }};

    static {
        // 'Z' and 'GMT' are quoted literals, so the input never supplies a zone. Without fixing
        // GMT here, times would be read in device-local time.
        for (final DateFormat format : DATE_FORMATS) {
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        // Always writes the first format, the ISO form in the device locale. The shared formats are
        // used by one thread at a time.
        synchronized (ServerTimeTypeAdapter.class) {
            out.value(DATE_FORMATS.get(0).format(value));
        }
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        Date date = getParsedDate(in.nextString());
        Dlog.i(TAG, "read", "Server time: " + date);
        return date;
    }

    /**
     * Never throws on bad input. If no format matches, each failure is logged and the current time
     * is returned. Synchronized, since the formats are shared and not thread-safe.
     */
    private static synchronized Date getParsedDate(final String source) {
        for (final DateFormat dateFormat : DATE_FORMATS) {
            try {
                return dateFormat.parse(source);
            } catch (final ParseException e) {
                Dlog.i(TAG, "getParsedDate", "Unable to parse given source: " + e.getMessage());
            }
        }
        Dlog.i(TAG, "getParsedDate", "Current date to be returned");
        return new Date();
    }
}
