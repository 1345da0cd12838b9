package fm.jiecao.jcvideoplayer_lib;

/**
 * Stand-in for the volume-store hook that only the app's fork of JieCaoVideoPlayer had (the real
 * library has none): the place a player keeps the music-stream level the user chose, so that it
 * can be put back later (after an unmute).
 */
public interface JCVolumeStore {

    /** Keeps the music-stream level the user has just set. */
    void saveVolume(int volume);

    /** The level last kept by {@link #saveVolume(int)}. */
    int getSavedVolume();
}
