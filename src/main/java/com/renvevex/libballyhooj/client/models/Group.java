/*
 * Models an on-call group as a callable of type ON_CALL_GROUP, marked expert with an EXPERT
 * license, that also records the id of the enterprise it belongs to.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;
import java.util.Objects;

public class Group extends Callable<Serializable> {

  @SerializedName("enterprise_id")
  public final Serializable enterpriseId;

  public Group(Serializable id, Serializable enterpriseId, String fullName, Avatar avatar, boolean isAvailable,
               String description, boolean isExpertOnCall) {
    super(id, fullName, avatar, isAvailable, CallableType.ON_CALL_GROUP, true, LicenseType.EXPERT, isExpertOnCall);
    // The description is kept in the base class's first extended-info slot, which getDescription()
    // reads back.
    setExtendedInfo1(description);
    this.enterpriseId = enterpriseId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    Group group = (Group) o;
    // Two groups that pass the base comparison can still differ here by enterpriseId.
    return Objects.equals(enterpriseId, group.enterpriseId);
  }

  public String getDescription() {
    return getExtendedInfo1();
  }

  public Serializable getEnterpriseId() {
    return enterpriseId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), enterpriseId);
  }
}
