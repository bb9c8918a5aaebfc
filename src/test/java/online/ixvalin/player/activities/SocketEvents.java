package online.ixvalin.player.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.parser.Packet;
import io.socket.thread.EventThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The server's side of MainActivity's socket in tests: events are delivered to the listeners
 * MainActivity registered, and what it emits is read from the socket's send buffer (nothing
 * listens at its address, so the socket never connects and keeps every packet there).
 */
final class SocketEvents {
    private SocketEvents() {
    }

    static Socket socket(final MainActivity activity) throws Exception {
        final Field field = MainActivity.class.getDeclaredField("socket");
        field.setAccessible(true);
        return (Socket) field.get(activity);
    }

    static void deliver(final MainActivity activity, final String event, final Object... args) throws Exception {
        for (final Emitter.Listener listener : socket(activity).listeners(event)) {
            listener.call(args);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The payloads emitted under the event, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Object> sent(final MainActivity activity, final String event) throws Exception {
        // Emits are queued on the client's event thread: the packets stand in the buffer once it
        // has run what came before this.
        final CountDownLatch queued = new CountDownLatch(1);
        EventThread.exec(queued::countDown);
        queued.await(5, TimeUnit.SECONDS);
        final Field field = Socket.class.getDeclaredField("sendBuffer");
        field.setAccessible(true);
        final List<Object> payloads = new ArrayList<>();
        for (final Packet<JSONArray> packet : (Queue<Packet<JSONArray>>) field.get(socket(activity))) {
            if (event.equals(packet.data.optString(0))) payloads.add(packet.data.opt(1));
        }
        return payloads;
    }

    static JSONObject lastSent(final MainActivity activity, final String event) throws Exception {
        final List<Object> payloads = sent(activity, event);
        return payloads.isEmpty() ? null : (JSONObject) payloads.get(payloads.size() - 1);
    }
}
