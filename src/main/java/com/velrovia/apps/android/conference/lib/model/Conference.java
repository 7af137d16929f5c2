/*
 * A mutable bean of conference details: names, start and end dates, website, Twitter account,
 * hashtags, image, and venue address with coordinates. Every field is a string except the
 * session-dates flag, and each setter stores its argument unchanged. Hashtags are kept as one
 * comma-separated string that is split into a list only when getHashtagList is called.
 */
package com.velrovia.apps.android.conference.lib.model;

import com.velrovia.apps.android.conference.lib.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Conference {

  private String uniqueId;

  private String name;
  private String shortName;

  /**
   * Dates are stored and returned as plain strings; nothing here parses or checks their format.
   */
  private String startDate;
  private String endDate;

  /**
   * Stays false until setSessionDatesFinalised is called.
   */
  private boolean sessionDatesFinalised;

  private String websiteUrl;
  private String twitterAccount;
  /**
   * Comma-separated and read only through getHashtagList, since there is no plain getter.
   */
  private String hashtags;

  private String imageUrl;

  private String street;
  private String zipCode;
  private String city;
  private String locationName;
  /**
   * Latitude and longitude are kept as text, so callers must parse them before using them as
   * numbers.
   */
  private String locationLat;
  private String locationLong;

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setWebsiteUrl(String websiteUrl) {
    this.websiteUrl = websiteUrl;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public void setTwitterAccount(String twitterAccount) {
    this.twitterAccount = twitterAccount;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  public String getCity() {
    return city;
  }

  public String getStartDate() {
    return startDate;
  }

  public String getLocationLong() {
    return locationLong;
  }

  /**
   * Returns a new empty ArrayList when UrlUtil.hasValue rejects hashtags. Otherwise it splits on
   * commas without trimming and drops trailing empty pieces, so "a, b," yields "a" and " b".
   */
  public List<String> getHashtagList() {
    List<String> hashtagList = new ArrayList<>();
    if (UrlUtil.hasValue(hashtags)) {
      // Arrays.asList gives a fixed-size list, so add or remove throws on this branch but not on
      // the empty one.
      hashtagList = Arrays.asList(hashtags.split(","));
    }
    return hashtagList;
  }

  public String getLocationName() {
    return locationName;
  }

  public String getLocationLat() {
    return locationLat;
  }

  public String getEndDate() {
    return endDate;
  }

  public String getName() {
    return name;
  }

  public boolean isSessionDatesFinalised() {
    return sessionDatesFinalised;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getShortName() {
    return shortName;
  }

  public String getStreet() {
    return street;
  }

  public String getWebsiteUrl() {
    return websiteUrl;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public String getTwitterAccount() {
    return twitterAccount;
  }

  public String getZipCode() {
    return zipCode;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public void setLocationLong(String locationLong) {
    this.locationLong = locationLong;
  }

  public void setHashtags(String hashtags) {
    this.hashtags = hashtags;
  }

  public void setLocationName(String locationName) {
    this.locationName = locationName;
  }

  public void setLocationLat(String locationLat) {
    this.locationLat = locationLat;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSessionDatesFinalised(boolean sessionDatesFinalised) {
    this.sessionDatesFinalised = sessionDatesFinalised;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }
}
