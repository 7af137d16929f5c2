/*
 * A session bean identified by its numeric id. equals and hashCode look only at id, so two
 * Sessions with the same id match in sets and maps whatever their other fields hold.
 */
package com.velrovia.apps.android.conference.lib.model;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.util.TimeUtil;

import java.util.Date;

public class Session {

  private long id;

  private String name;

  private Date startDate;

  private String roomName;

  private String twitterHandle;

  private String description;

  public Session() {
  }

  /**
   * Private, so callers see the start only as text from getFormattedStartTime.
   */
  private Date getStartDate() {
    return startDate;
  }

  public String getTwitterHandle() {
    return twitterHandle;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns an empty string when no start date is set; otherwise it passes the date's epoch
   * milliseconds to TimeUtil.formatRelativeTime along with the given resources.
   */
  public String getFormattedStartTime(Resources res) {
    return getStartDate() != null ? TimeUtil.formatRelativeTime(res, getStartDate().getTime()) : "";
  }

  public long getId() {
    return id;
  }

  @Override public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Session) {
      Session sessionToCompare = (Session) obj;
      if (this.id == sessionToCompare.getId() ) {
        result = true;
      }
    }
    return result;
  }

  public String getRoomName() {
    return roomName;
  }

  public String getDescription() {
    return description;
  }

  public void setTwitterHandle(String twitterHandle) {
    this.twitterHandle = "@" + twitterHandle;
  }

  /**
   * Hashes the decimal text of id, so equal ids give equal hashes, which equals requires.
   */
  @Override public int hashCode() {
    return String.valueOf(id).hashCode();
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setRoomName(String roomName) {
    this.roomName = roomName;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
