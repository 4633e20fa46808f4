/*
 * Plays one recording file at a time with MediaPlayer and reports state changes and error codes to
 * an optional listener. The state is an int, where 0 is stopped, 2 is playing and 3 is paused.
 * play resumes a paused player by seeking; otherwise it builds a new player from the current file.
 * Completion, errors, stop and release all drop the player and return the state to 0. Error code 1
 * covers I/O and playback errors, and code 2 covers a rejected data source.
 */
package companion.misc;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class VoicePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private Context context;

    private int state = 0;//当前状态
    private PlayerListener listener = null;//播放的监听

    private long startTime = 0l;
    private int duration = 0;
    private File file = null;
    private File recordDir = null;//录音目录

    private MediaPlayer player = null;

    public VoicePlayer(Context context) {
        this.context = context;
        File downloadDir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        recordDir = downloadDir;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * 获取播放的当前状态
     */
    public int getState() {
        return state;
    }

    /**
     * 获取当前播放的秒数
     */
    public int getPosition() {
        // Only the playing and paused states report a position, truncated to whole seconds, so
        // 2500 ms gives 2.
        if (state == 2 || state == 3) {
            if (player != null) {
                return player.getCurrentPosition() / 1000;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * 获取当前播放的进度，[0,1]
     */
    public float getProgress() {
        // Unlike getPosition, this ignores the state and gives the raw ratio whenever a player
        // exists, so 30000 of 120000 ms gives 0.25.
        if (player != null) {
            return (float) player.getCurrentPosition() / (float) player.getDuration();
        } else {
            return 0;
        }
    }

    /**
     * 获取总时长
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 获取当前播放的文件
     */
    public File getFile() {
        return file;
    }

    /**
     * 复位播放器的状态：播放完成，暂停播放
     */
    public void reset() {
        // release already moves the state to 0 and notifies when a player existed. The notifyState
        // below sends 0 once more, even when the state was already 0.
        release();
        duration = 0;
        file = null;

        state = 0;
        File downloadDir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/voice_recorder");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        recordDir = downloadDir;
        notifyState(0);
    }

    /**
     * 设置播放的文件，默认开始自动播放
     */
    public void setFile(File file) {
        // A null or missing file leaves the current playback untouched.
        if (file == null || !file.exists()) {
            return;
        }

        release();
        this.file = file;
        // Playback of the new file starts at 0 percent.
        play(0f);
    }

    /**
     * 通过seek和控制seek百分比,第一次seek为0的时候，强制播放
     * 之后的都处于暂停->播放，先从文件里面获取资源
     *
     * @param precent,[0,1]
     */
    public void play(float precent) {
        // Resuming from a pause reuses the player and seeks to a fraction of its duration, so 0.5
        // of 120000 ms seeks to 60000 ms.
        if (getState() == 3) {
            startTime = System.currentTimeMillis() - player.getCurrentPosition();
            player.seekTo((int) (player.getDuration() * precent));
            player.start();
            setState(2);
        } else {
            // Any older player is freed first, so only one MediaPlayer is held.
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(this.file.getAbsolutePath());
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);

                // prepare is synchronous, so the duration is known before the seek. An IOException
                // maps to error 1, and an IllegalArgumentException from setDataSource maps to
                // error 2.
                player.prepare();
                player.seekTo((int) (player.getDuration() * precent));
                player.start();

                // Kept in whole seconds, so 95400 ms gives 95.
                this.duration = player.getDuration() / 1000;
            } catch (IllegalArgumentException ex) {
                notifyError(2);
                // The failed player is freed without a state change, so the listener receives only
                // the error.
                player.release();
                player = null;
                return;
            } catch (IOException ex) {
                notifyError(1);
                player.release();
                player = null;
                return;
            }

            startTime = System.currentTimeMillis();
            setState(2);
        }
    }

    public void pause() {
        if (player != null) {
            // Does nothing when there is no player, and a repeated pause sends no new notification
            // because setState ignores repeats.
            player.pause();
            setState(3);
        }
    }


    public void stop() {
        if (player != null) {
            // The state returns to 0 only when a player existed.
            player.stop();
            player.release();
            player = null;

            setState(0);
        }
    }

    /**
     * 释放播放器
     */
    public void release() {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        release();
        notifyError(1);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion frees the player and returns to state 0, so the next play builds a new player
        // from the file.
        release();
    }

    /**
     * 设置播放器的状态
     */
    public void setState(int state) {
        // A state equal to the current one is not reported again.
        if (state != this.state) {
            this.state = state;
            notifyState(this.state);
        }
    }

    private void notifyState(final int state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public void notifyError(final int code) {
        if (listener != null) {
            listener.onError(code);
        }
    }

    public interface PlayerListener {
        void onStateChanged(int newState);

        void onError(int code);
    }
}
