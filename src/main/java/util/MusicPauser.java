package util;

/**
 * FmTest keeps one while the FM test runs; the music pause itself is the broadcast FmTest sends.
 */
public final class MusicPauser {
    public MusicPauser() {
    }
}
