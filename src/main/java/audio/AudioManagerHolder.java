/*
 * Static slot for a shared platform AudioManager, null until assigned.
 */
package audio;

import android.media.AudioManager;

public final class AudioManagerHolder {
    public static AudioManager audioManager;
}
