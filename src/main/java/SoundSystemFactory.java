/**
 * Picks the sound system for this VM: from 1.3 on, where ModuleRenderer makes WAV, Java Sound;
 * before that the sun.audio player, which takes the u-law AU that ModuleRenderer makes there.
 */
public class SoundSystemFactory
{
	public static SoundSystem create ()
	{
		if (VersionCheck.isAtLeast(1, 3, -1))
			return new JavaSoundSystem();

		// 4 voices at full volume
		return new triangleSunAudio(4, 100);
	}
}
