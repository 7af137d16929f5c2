/*
 * A speaker bean keyed by a uniqueId fixed at construction, with setters for the name parts,
 * company, details and image URL.
 */
package com.velrovia.apps.android.conference.lib.model;

public class Speaker {

  private String uniqueId;

  private String firstName;
  private String lastName;

  private String company;
  /**
   * Starts as an empty string rather than null, so getDetails returns "" until it is set.
   */
  private String details = "";

  private String imageUrl;

  public Speaker(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public String getCompany() {
    return company;
  }

  public String getDetails() {
    return details;
  }

  /**
   * Joins the two name parts with a space and trims the result, so an empty part leaves no stray
   * space; an unset part shows as "null", as in "null Smith".
   */
  public String getFullName() {
    return (firstName + " " + lastName).trim();
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getLastName() {
    return lastName;
  }

  public String getUniqueId() {
    return uniqueId;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * Lists every field, with each value in single quotes, for debugging output.
   */
  @Override
  public String toString() {
    return "Speaker{" +
        "uniqueId='" + uniqueId + '\'' +
        ", firstName='" + firstName + '\'' +
        ", lastName='" + lastName + '\'' +
        ", company='" + company + '\'' +
        ", details='" + details + '\'' +
        ", imageUrl='" + imageUrl + '\'' +
        '}';
  }
}
