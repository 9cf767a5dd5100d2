/*
 * Static sound facade. Short effects play through one SoundPool filled by loadSounds, and looping
 * background music through one MediaPlayer for the chosen resource. enabled, stored under
 * preference key s, gates effect playback and music creation, and toggleSound flips and saves it.
 * Effect volume follows the music stream's level as a fraction of its maximum. Only the latest
 * effect stream id is kept, so stopSounds, pauseSounds and resumeSounds act on that stream alone.
 * The class reads Prefs and GameUtils.context when it loads.
 */
package com.valroto.game.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.utu.iio.R;

/**
 * 声音工具
 *
 */
public class SoundManager {

	/**
	 * Read once at class load; toggleSound keeps this flag and the stored preference in step.
	 */
	public static boolean enabled = Prefs.getBoolean("s", true);//声音生效的标志 

	/**
	 * -1 means no track is chosen, in which case toggleSound falls back to R.raw.s0.
	 */
	private static int musicResId = -1;//当前播放的音频
	private static SoundPool soundPool;//音频池
	private static int lastStreamId;//上次播放音频的id
	/**
	 * Holds SoundPool ids indexed by the SOUND_ constants; its length also caps the pool's
	 * simultaneous streams at 16.
	 */
	private static int[] soundIds = new int[16];//音频id数组
	private static AudioManager audioManager = (AudioManager) GameUtils.context
	.getSystemService(Context.AUDIO_SERVICE);
	private static MediaPlayer music;//音乐播放器

	public static byte SOUND_FIREBALL = 0;
	public static byte SOUND_ROLLING = 1;
	public static byte SOUND_BALL_CLICK = 2;
	public static byte SOUND_DESTROYED_1 = 3;
	public static byte SOUND_DESTROYED_2 = 4;
	public static byte SOUND_DESTROYED_3 = 5;
	public static byte SOUND_DESTROYED_4 = 6;
	public static byte SOUND_DESTROYED_5 = 7;
	public static byte SOUND_CHIME = 8;
	public static byte SOUND_GEM_VANISH = 9;
	public static byte SOUND_FAIL = 10;
	public static byte SOUND_UFO = 11;
	
	/**
	 * 	播放音频，返回当前音频流id
	 * @param id
	 * @param loop
	 * @return
	 */
	public static int playSound(int id, int loop) {
		if (enabled) {
			try {
				// For example, a music stream at level 6 of 15 plays effects at 0.4 on both
				// channels.
				float rate = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) 
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// loop is passed straight to SoundPool: 0 plays once and -1 repeats until stopped.
				lastStreamId = soundPool.play(soundIds[id], rate, rate, 0,
						loop, 1f);
				return lastStreamId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// -1 means nothing played, either because sound is disabled or because play threw.
		return -1;
	}

	/**
	 * 音乐暂停
	 */
	public static void pauseMusic() {
		if(music != null){
			try {
				music.pause();
			} catch (IllegalStateException e) {}			
		}
	}

	/**
	 * 创建或者加载音频源
	 * @param resId
	 */
	public static void loadMusic(int resId) {
		// The same loaded resource keeps its existing player, so repeated playMusic calls do not
		// recreate it.
		if(resId != musicResId || null == music){
			//释放已经存在的音频资源
			releaseMusic();
			musicResId = resId;
			// When sound is disabled only the id is kept, which lets toggleSound load it later.
			if (enabled) {
				try {
					music = MediaPlayer.create(GameUtils.context, resId);
					music.setLooping(true);
				} catch (Exception e) {
					// MediaPlayer.create returns null on failure, which throws at setLooping and
					// lands here, resetting the player and the id.
					releaseMusic();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 音频播放
	 */
	public static void startMusic() {
		if(music != null){
			try {
				music.start();
			} catch (IllegalStateException e) {
				
			}
		}
	}

	/**
	 * 播放指定资源id资源
	 * @param resId
	 */
	public static void playMusic(int resId) {
		loadMusic(resId);
		// Both checks are needed because loadMusic leaves music null when sound is disabled or
		// creation failed.
		if (enabled && music != null) {
			try {
				music.start();
			} catch (IllegalStateException e) {
				
			}
		}
	}

	/**
	 * 停止当前音频
	 */
	public static void stopSounds() {
		try {
			// Any exception, including a null pool before loadSounds, is only printed.
			soundPool.pause(lastStreamId);
			soundPool.stop(lastStreamId);
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * 播放指定id的音频id
	 * @param id
	 */
	public static void playSoundOnce(int id) {
		if (enabled) {
			try {
				float rate = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / 
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				lastStreamId = soundPool.play(soundIds[id], rate, rate, 0, 0, 1f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//将有要使用的音频文件全部加载上来
	public static void loadSounds() {
		// The pool is built once; later calls keep the existing pool and ids.
		if (soundPool == null) {
			try {
				soundPool = new SoundPool(soundIds.length,
						AudioManager.STREAM_SYSTEM, 10);
				soundIds[SOUND_FIREBALL] = soundPool.load(
						GameUtils.context, R.raw.fireball1, 0);
				soundIds[SOUND_ROLLING] = soundPool.load(
						GameUtils.context, R.raw.rolling, 0);
				soundIds[SOUND_BALL_CLICK] = soundPool.load(
						GameUtils.context, R.raw.ballclick1, 0);
				soundIds[SOUND_DESTROYED_1] = soundPool.load(
						GameUtils.context, R.raw.ballsdestroyed1, 0);
				soundIds[SOUND_DESTROYED_2] = soundPool.load(
						GameUtils.context, R.raw.ballsdestroyed2, 0);
				soundIds[SOUND_DESTROYED_3] = soundPool.load(
						GameUtils.context, R.raw.ballsdestroyed3, 0);
				soundIds[SOUND_DESTROYED_4] = soundPool.load(
						GameUtils.context, R.raw.ballsdestroyed4, 0);
				soundIds[SOUND_DESTROYED_5] = soundPool.load(
						GameUtils.context, R.raw.ballsdestroyed5, 0);
				soundIds[SOUND_CHIME] = soundPool.load(
						GameUtils.context, R.raw.chime1, 0);

				soundIds[SOUND_GEM_VANISH] = soundPool.load(
						GameUtils.context, R.raw.gemvanishes, 0);

				soundIds[SOUND_FAIL] = soundPool.load(
						GameUtils.context, R.raw.fail, 0);
				soundIds[SOUND_UFO] = soundPool.load(
						GameUtils.context, R.raw.ufo1, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止指定的音频流
	 * @param streamId
	 */
	public static void stopSound(int streamId) {
		try {
			soundPool.pause(streamId);
			soundPool.stop(streamId);
		} catch (Exception e) {e.printStackTrace();}
	}

	//释放当前音频
	public static void releaseMusic() {
		// The id is cleared even when no player exists.
		musicResId = -1;
		if(music != null){
			try {
				music.release();
			} catch (Exception e) {}
			music = null;
		}
	}

	//释放所有资源
	public static void releaseAll() {
		releaseMusic();
		if (soundPool != null) {
			try {
				// Pauses the last stream, then releases the pool; nulling it lets loadSounds build
				// a fresh one.
				soundPool.pause(lastStreamId);
				soundPool.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			soundPool = null;
		}
	}

	/**
	 * 切换声音效果
	 */
	public static void toggleSound() {
		enabled =! enabled;
		Prefs.putBoolean("s", enabled);
		try {
			if (enabled) {
				// Resumes the remembered track, or R.raw.s0 when none was chosen.
				playMusic(musicResId >= 0 ? musicResId : R.raw.s0);
			} else {
				// Disabling only pauses the music player; effect streams already playing are left
				// alone.
				pauseMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pauseSounds() {
		try {
			soundPool.pause(lastStreamId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resumeSounds() {
		try {
			soundPool.resume(lastStreamId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
