/*
 * Models a full contact: a callable of type CONTACT that the constructor marks expert with an
 * EXPERT license. It adds status, username, email, token, tags and enterprise ids. The getters
 * return the stored objects directly, so the lists they return are the ones held here.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.Emailable;
import com.renvevex.libballyhooj.model.Tokenized;
import com.renvevex.libballyhooj.model.Usernameable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact extends Callable<Serializable> implements Usernameable, Emailable, Tokenized {

  public String status;
  public String username;
  /**
   * These initial values are replaced by the constructor's arguments, which may be null.
   */
  public String email = "";
  public List<String> tags = new ArrayList<>();
  public List<Integer> enterpriseIds;
  public String token;

  public Contact(Serializable id, String fullName, String username, String email,
                 String status, Avatar avatar, String token, boolean isAvailable, List<String> tags,
                 List<Integer> enterpriseIds, boolean isExpertOnCall) {
    super(id, fullName, avatar, isAvailable, CallableType.CONTACT, true, LicenseType.EXPERT, isExpertOnCall);
    this.username = username;
    this.email = email;
    this.status = status;
    this.token = token;
    this.tags = tags;
    this.enterpriseIds = enterpriseIds;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public List<Integer> getEnterpriseIds() {
    return enterpriseIds;
  }

  public String getStatus() {
    return status;
  }

  public List<String> getTags() {
    return tags;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public boolean isAnonymous() {
    // Anonymous when the id is null or its text contains "anon".
    return (getId() == null || getId().toString().contains("anon"));
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }
}
