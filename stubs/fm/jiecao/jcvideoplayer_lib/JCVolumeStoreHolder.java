package fm.jiecao.jcvideoplayer_lib;

/**
 * Stand-in for the fork-only singleton of JieCaoVideoPlayer that holds the app's
 * {@link JCVolumeStore}: the application registers its store once, and the players look it up.
 */
public class JCVolumeStoreHolder {

    private static final JCVolumeStoreHolder INSTANCE = new JCVolumeStoreHolder();

    private JCVolumeStore volumeStore;

    public static JCVolumeStoreHolder getInstance() {
        return INSTANCE;
    }

    public void setVolumeStore(JCVolumeStore volumeStore) {
        this.volumeStore = volumeStore;
    }

    /** The registered store, or null before one is set. */
    public JCVolumeStore getVolumeStore() {
        return volumeStore;
    }
}
