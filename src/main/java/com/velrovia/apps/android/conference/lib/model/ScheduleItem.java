/*
 * A schedule entry whose type, name and image URL are fixed by the constructor, since its setters
 * are private and called only there.
 */
package com.velrovia.apps.android.conference.lib.model;

public class ScheduleItem {
  private String type;
  private String name;
  private String imageUrl;

  public ScheduleItem(final String type, final String name, final String imageUrl) {
    setType(type);
    setName(name);
    setImageUrl(imageUrl);
  }

  private void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  private void setName(String name) {
    this.name = name;
  }

  private void setType(String type) {
    this.type = type;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /**
   * Matches "break" in any letter case, such as "Break"; a null type returns false instead of
   * throwing.
   */
  public boolean isBreak() {
    return "break".equalsIgnoreCase(getType());
  }
}
