/*
 * Tests the sound side of the renderer: playing, looping, pausing and releasing MediaPlayer
 * sounds, the level read from a Visualizer waveform or from a WAV file at the play position, and
 * the WAV and 3GP recorders. Robolectric shadows answer for the media classes, and media() gives
 * every source one second. sound() makes an empty file and a sound through engine(), and item()
 * then reaches into MediaplayerManager's soundMap for the player.
 */
package com.fennenia.framework;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public class SoundTest extends GameTestBase
{
	/**
	 * Both fields are set by sound(), so item() and the WAV test rely on sound() having run first.
	 */
	DDMRenderer r;
	String dir;

	@Before
	public void media()
	{
		// Every data source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new MediaInfo(1000, 0));
	}

	/**
	 * Runs the supplier through engine() and returns its result. The result is held in an array
	 * because the lambda cannot assign a local.
	 */
	@SuppressWarnings("unchecked")
	<T> T on(Supplier<T> s)
	{
		Object[] v = new Object[1];
		engine(() -> v[0] = s.get());
		return (T) v[0];
	}

	int sound(String name, boolean music) throws Exception
	{
		r = renderer();
		dir = game.getFilesDir() + "/";
		// For a .caf name, the file created has the .3gp extension, which CreateSound is expected
		// to open. A .wav name is created as it is.
		new File(dir + name.replace("caf", "3gp")).createNewFile();
		return on(() -> r.CreateSound(dir + name, music));
	}

	MediaplayerManager.SoundItem item(int id)
	{
		return ((MediaplayerManager) r.mSoundManager).soundMap.get(id);
	}

	boolean playing(int id)
	{
		return r.IsSoundPlaying(id, false);
	}

	@Test
	public void soundsPlayOnceOrLoopStopReleaseAndPauseWithTheActivity() throws Exception
	{
		start();
		int e = sound("e.caf", false), m = sound("m.caf", true);
		assertEquals(1000, (int) on(() -> r.GetSoundDuration(e)));
		engine(() -> {
			r.PlaySound(m, true, 0, false);
			r.PlaySound(e, false, 0, false);
		});
		assertTrue(playing(e) && playing(m));
		// Advancing 1.5 s passes the 1000 ms duration, so the one-shot sound has ended while the
		// looping one plays on.
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		assertFalse(playing(e));
		assertTrue(playing(m));
		engine(() -> r.SetVolume(e, false, .5f));
		controller.pause();
		assertFalse(playing(m));
		// Resume restarts only what pause interrupted: the loop, not the one-shot that had already
		// finished.
		controller.resume();
		assertTrue(playing(m));
		assertFalse(playing(e));
		assertEquals(.5f, shadowOf(item(e).player).getLeftVolume(), 0);
		engine(() -> r.PlaySound(e, false, 0, true));
		// With the last argument true, starting e leaves the other sound stopped.
		assertFalse(playing(m));
		assertTrue(playing(e));
		engine(() -> {
			r.StopSound(e, false);
			r.ReleaseSound(m, true);
			r.PlaySound(m, true, 0, true);
		});
		assertFalse(playing(e) || playing(m));
		assertEquals(0, (int) on(() -> r.GetSoundDuration(m)));

		// A sound whose pause throws is passed over; the others still pause.
		MediaplayerManager sounds = (MediaplayerManager) r.mSoundManager;
		MediaplayerManager.SoundItem broken = sounds.new SoundItem("x.caf");
		broken.player = new MediaPlayer() {
			public boolean isPlaying()
			{
				return true;
			}

			public void pause()
			{
				throw new IllegalStateException();
			}
		};
		sounds.soundMap.put(-1, broken);
		engine(() -> r.PlaySound(e, false, 0, true));
		// onPause runs on its own daemon thread with a 5 s join, so a hang fails the assertion
		// instead of blocking the run.
		Thread pausing = new Thread(sounds::onPause);
		pausing.setDaemon(true);
		pausing.start();
		pausing.join(5000);
		assertFalse(pausing.isAlive());
		assertFalse(playing(e));
	}

	/**
	 * Answers getCaptureSizeRange with 128 to 1024 for the visualizer that volume detection sets
	 * up.
	 */
	@Implements(Visualizer.class)
	public static class CaptureSizes extends ShadowVisualizer
	{
		@Implementation
		protected static int[] getCaptureSizeRange()
		{
			return new int[] { 128, 1024 };
		}
	}

	@Test
	@Config(shadows = CaptureSizes.class)
	public void volumeLevelIsTheWaveformPeakAboveCentre() throws Exception
	{
		start();
		int s = sound("v.caf", false);
		engine(() -> {
			r.StartVolumeDetect(s, false);
			r.PlaySound(s, false, 0, false);
		});
		int[] peak = { 0 };
		shadowOf(item(s).mVisualizer).setSource(new ShadowVisualizer.VisualizerSource() {
			public int getWaveForm(byte[] w)
			{
				// Unsigned 8-bit samples centred on 128, with one sample carrying the peak under
				// test.
				Arrays.fill(w, (byte) 128);
				w[9] = (byte) peak[0];
				return Visualizer.SUCCESS;
			}
		});
		// Pairs of peak byte and expected level. Anything at or below the 128 centre gives 0, 149
		// still gives 0, 150 gives 1, and 255 gives 9.
		int[] want = { 0, 0, 128, 0, 149, 0, 150, 1, 198, 5, 255, 9 };
		for (int i = 0; i < want.length; i += 2)
		{
			peak[0] = want[i];
			assertEquals(want[i + 1], (int) on(() -> r.GetVolumeLevel(s, false)));
		}
	}

	@Test
	public void wavLevelAtThePlayPosition() throws Exception
	{
		start();
		byte[] pcm = new byte[16000];
		// Each odd byte is the high byte of a little-endian 16-bit sample, so samples from 4000 on
		// are 0x7000. At 8000 Hz mono, that loud half starts at 500 ms of the one-second clip.
		for (int i = 8001; i < pcm.length; i += 2)
			pcm[i] = 0x70;
		int s = sound("w.wav", false);
		Files.write(Paths.get(dir + "w.wav"), wav(16, pcm));
		engine(() -> r.SetVolume(s, false, 1));
		MediaplayerManager.SoundItem item = item(s);
		item.startVolumeDetectWav();
		// Play positions in ms, each with its expected level. The silent half gives 0, 480 ms
		// already gives 8 just ahead of the loud start, and 1000 ms, where the data ends, gives 0
		// again.
		int[] want = { 0, 0, 440, 0, 480, 8, 900, 8, 1000, 0 };
		for (int i = 0; i < want.length; i += 2)
		{
			shadowOf(item.player).setCurrentPosition(want[i]);
			assertEquals(want[i + 1], item.getCurrentVolumeLevelWav());
		}
		byte[] loud = new byte[400];
		Arrays.fill(loud, (byte) 255);
		Files.write(Paths.get(dir + "8.wav"), wav(8, loud));
		// An 8-bit file at full 255 gives 9, and a file that does not exist gives 0.
		assertEquals(9, new WavVisualize(dir + "8.wav").GetVolume(0));
		assertEquals(0, new WavVisualize(dir + "none.wav").GetVolume(0));
	}

	static byte[] wav(int bits, byte[] pcm)
	{
		// The header takes 56 bytes: 12 for RIFF and WAVE, 24 for the fmt chunk, 12 for LIST and 8
		// for the data header. The RIFF size is the total less 8, and bits * 1000 is the byte rate
		// of 8000 Hz mono.
		ByteBuffer b = ByteBuffer.allocate(56 + pcm.length).order(LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(48 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(bits * 1000)
				.putShort((short) (bits / 8)).putShort((short) bits);
		// An odd-sized chunk, padded, before the samples.
		b.put("LIST".getBytes()).putInt(3).putInt(0).put("data".getBytes()).putInt(pcm.length).put(pcm);
		return b.array();
	}

	@Test
	public void wavRecorderWritesAHeaderThatMatchesItsData() throws Exception
	{
		start();
		CountDownLatch waiting = new CountDownLatch(1);
		int[] reads = { 0 };
		// The third read is under way when the recording stops, and ends a little after it.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] d, int at, int n, boolean blocking)
			{
				if (++reads[0] == 3)
				{
					waiting.countDown();
					try
					{
						while (record.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
							Thread.sleep(5);
						Thread.sleep(300);
					}
					catch (InterruptedException e)
					{
					}
				}
				Arrays.fill(d, at, at + n, (byte) reads[0]);
				// Every read after the third reports an error, so no data follows the third read.
				return reads[0] > 3 ? AudioRecord.ERROR_INVALID_OPERATION : n;
			}
		});
		String out = game.getFilesDir() + "/rec.wav";
		engine(() -> renderer().StartWavRecorder(out));
		// Stops only once the third read is blocked, so the stop lands during that read.
		waiting.await(10, SECONDS);
		engine(() -> renderer().StopWavRecorder());
		byte[] f = Files.readAllBytes(Paths.get(out));
		ByteBuffer b = ByteBuffer.wrap(f).order(LITTLE_ENDIAN);
		// Three reads of the minimum buffer, 44100 * 2 / 4 bytes each.
		assertEquals(44 + 66150, f.length);
		assertEquals("RIFF", new String(f, 0, 4));
		assertEquals(f.length - 8, b.getInt(4));
		assertEquals("WAVEfmt ", new String(f, 8, 8));
		assertEquals(16, b.getInt(16));
		// 0x10001 is format 1 and 1 channel, two little-endian shorts read as one int. Likewise
		// 0x100002 below is block align 2 and 16 bits.
		assertEquals(0x10001, b.getInt(20));
		assertEquals(44100, b.getInt(24));
		assertEquals(88200, b.getInt(28));
		assertEquals(0x100002, b.getInt(32));
		assertEquals("data", new String(f, 36, 4));
		assertEquals(66150, b.getInt(40));
		assertEquals(1, f[44]);
		assertEquals(3, f[f.length - 1]);
		assertArrayEquals(new String[] { "rec.wav" }, game.getFilesDir().list());
	}

	@Test
	public void threeGPRecorderRecordsTheMicToA3gpFile() throws Exception
	{
		java.lang.reflect.Field field = ThreeGPAudioRecorder.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		ThreeGPAudioRecorder.StartRecord("/sdcard/a.wav");
		ShadowMediaRecorder s = shadowOf((MediaRecorder) field.get(null));
		// The .wav name asked for is recorded under the .3gp extension.
		assertEquals("/sdcard/a.3gp", s.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, s.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, s.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, s.getAudioEncoder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, s.getState());
		ThreeGPAudioRecorder.StopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, s.getState());
	}

	/** A recorder whose output folder is missing: prepare throws its IOException, start refuses. */
	@Implements(MediaRecorder.class)
	public static class NoFolder extends ShadowMediaRecorder
	{
		@Implementation
		protected void prepare()
		{
			NoFolder.<RuntimeException>raise(new IOException("no folder"));
		}

		/**
		 * Throws any Throwable without declaring it. T is inferred as RuntimeException at the call
		 * and the cast is erased, so the checked IOException leaves prepare() unchanged.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> void raise(Throwable t) throws T
		{
			throw (T) t;
		}

		@Implementation
		protected void start()
		{
			throw new IllegalStateException("not prepared");
		}
	}

	@Test
	@Config(shadows = NoFolder.class)
	public void threeGPRecorderThatCannotPrepareIsReleasedAndStopsQuietly() throws Exception
	{
		java.lang.reflect.Field field = ThreeGPAudioRecorder.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		ThreeGPAudioRecorder.StartRecord("/none/a.wav");
		// The failed recorder is not kept, and StopRecord afterwards returns without throwing.
		assertNull(field.get(null));
		ThreeGPAudioRecorder.StopRecord();
	}
}
