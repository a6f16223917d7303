/*
 * Lists the three actions on a contact request; getAll() returns a new array in this order on each
 * call.
 */
package com.renvevex.libballyhooj.client.models;

public enum ContactRequestAction {
  ACCEPT,
  REJECT,
  CANCEL;

  public static ContactRequestAction[] getAll() {
    return new ContactRequestAction[] {
        ACCEPT,
        REJECT,
        CANCEL,
    };
  }
}
