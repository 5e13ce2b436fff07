/*
 * Wraps one sound resource for MMAPI playback. The constructor reads "/"+name+".b": its first byte
 * selects the format and the remaining bytes are kept in memory. prepare builds a new Player from
 * those bytes each time, realizes and prefetches it and applies GameCanvas.volume; playLooped or
 * playOnce then starts it. close releases only the Player, so the same object can be prepared
 * again, and as its own listener it closes a one-shot player when the media ends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	public Player player;
	private byte[] data;
	private int format = 1;
	private boolean looping;

	public SoundPlayer(String name)
		throws IOException
	{
		Class cl = "".getClass();
		InputStream is = cl.getResourceAsStream("/"+name+".b");
		format = is.read();
		data = new byte[is.available()];
		is.read(data);
		is.close();

	}
	
	public final boolean prepare() throws IOException, MediaException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// Format byte: 0 wav, 1 midi, 2 amr, 3 mp3.
		switch(format){
		case 0: // wav
			player = Manager.createPlayer(bais, "audio/x-wav");
			break;
		case 1: // midi
			player = Manager.createPlayer(bais, "audio/midi");
			break;
		case 2: // amr
			player = Manager.createPlayer(bais, "audio/amr");
			break;
		case 3: // mp3
			player = Manager.createPlayer(bais, "audio/mpeg");
			break;
		}
		
		player.addPlayerListener(this);
		player.realize();
		
		player.prefetch();
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null) {
			volume.setLevel(GameCanvas.volume);
		}

		return true;
	}
	public final void close() throws IOException, MediaException {
		if (player == null){
			return;
		}
		player.stop();
		player.deallocate();
		player.close();
		player = null;
	}
	public final boolean playLooped() throws IOException, MediaException {
		looping = true;
		// 10000 plays the clip that many times rather than forever.
		player.setLoopCount(10000);
		
		player.start();
		return true;
	}
	public final boolean playOnce() throws IOException, MediaException {
		looping = false;
		player.setLoopCount(1);

		player.start();
		return true;
	}

	public final void playerUpdate(Player p, String evt, Object eventData) {
		// Release the player when a non-looping clip has ended
		if (evt == PlayerListener.END_OF_MEDIA && !looping) {
			try {
				close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Also drops the sound bytes, so unlike close the object cannot be prepared again; errors are
	 * printed instead of thrown.
	 */
	public final void closeQuietly()
	{
		try {
			data = null;
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
