import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound resources while the sound setting is on.
 */
final class Sound {
	// The looping track that is playing, -1 for none.
	int track = -1;
	int volume;
	private Player player;

	final void play(int id) {
		play(id, false);
	}

	final void play(int id, boolean loop) {
		if(!Game.settings.toggles[0] || loop && id == track)
			return;
		stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/snd/").append(id).append(".wav").toString()), "audio/x-wav");
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			if(loop)
				track = id;
		}
		catch(Exception exception) {
			// no audio device: the game goes on silent
		}
	}

	final void stop() {
		track = -1;
		if(player != null) {
			player.close();
			player = null;
		}
	}
}
