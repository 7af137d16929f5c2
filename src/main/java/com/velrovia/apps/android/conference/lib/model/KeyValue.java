/*
 * A mutable string key and value pair; both are null until set.
 */
package com.velrovia.apps.android.conference.lib.model;

public class KeyValue {
  private String key;
  private String value;

  public String getValue() {
    return value;
  }

  public String getKey() {
    return key;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setKey(String key) {
    this.key = key;
  }
}
