/*
 * Maps the channel strings "visual" and "audio" to constants; getName is private, so code outside
 * the enum only looks channels up by string.
 */
package online.ixvalin.player.entities;

import online.ixvalin.player.utils.Dlog;

public enum Channel {

    //Channel types
    VISUAL("visual"),
    AUDIO("audio");
    private static final String TAG = Channel.class.getSimpleName();

    private String name;

    //constructor
    Channel(final String name) {
        this.name = name;
    }

    public static Channel getChannel(final String name) {
        for (Channel channelType : values())
            if (channelType.getName().equals(name)) return channelType;
        Dlog.w(TAG, "getChannel", "Unable to find channel type '" + name + "'");
        return null;
    }

    private String getName() {
        return name;
    }

    /**
     * Any string other than "audio" gives false, null included, and an unmatched one also passes
     * through Dlog.w first.
     */
    public static boolean isAudioChannel(final String channel) {
        return (AUDIO == getChannel(channel));
    }
}
