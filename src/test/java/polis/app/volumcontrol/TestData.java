package polis.app.volumcontrol;

import polis.app.volumcontrol.profile.Profile;
import polis.app.volumcontrol.storage.DatabaseHelper;

public class TestData {
    // stores a profile with the given music volume and ringer mode, and returns its id
    public static int insertProfile(DatabaseHelper db, String name, int music, int ringerMode) {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setMusicVolume(music);
        profile.setRingerMode(ringerMode);
        db.insertProfile(profile);
        return db.getLastProfileId();
    }
}
