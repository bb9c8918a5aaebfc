/*
 * Pairs a playlist with the period in which it is shown.
 */
package online.ixvalin.player.entities;

public class Showtime {
    private Playlist playlist;
    private Period period;

    public Showtime(Playlist playlist, Period period) {
        this.playlist = playlist;
        this.period = period;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Period getPeriod() {
        return period;
    }
}
