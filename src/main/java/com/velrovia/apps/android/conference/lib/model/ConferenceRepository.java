/*
 * Caches one Conference for the process. getInstance lazily creates the single repository, and
 * loadConference looks up the conference through the DAO, using the unique id read by
 * ConfAppPlistParser from the resources.
 */
package com.velrovia.apps.android.conference.lib.model;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.db.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.plist.ConfAppPlistParser;

/**
 * Very basic repository class.
 */
public class ConferenceRepository {

  private Conference conference;

  private static ConferenceRepository instance;

  private ConferenceRepository() {}

  public static ConferenceRepository getInstance() {
    if (instance == null) {
      instance = new ConferenceRepository();
    }
    return instance;
  }

  public Conference loadConference(ConferenceDao conferenceDao, Resources res) {
    // Once a conference is cached, the DAO and resources passed to later calls are ignored; if the
    // lookup returned null, it runs again on the next call.
    if (conference == null) {
      conference = conferenceDao.getConferenceById(ConfAppPlistParser.getConferenceUniqueId(res));
    }
    return conference;
  }

}
