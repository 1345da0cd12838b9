/*
 * Backs the player library's volume store with AppState's counter, so a saved level is app-wide
 * state.
 */
package layout.JCView;

import com.sellelix.snapemoji.AppState;

public class VolumeController  implements fm.jiecao.jcvideoplayer_lib.JCVolumeStore {
    @Override
    public void saveVolume(int volume) {
        AppState.setCounter(volume);
    }

    @Override
    public int getSavedVolume() {
        return  AppState.getCounter();
    }
}
