/*
 * Carries the three parts of a help-request reply together as final fields set once at
 * construction: a request id, a GssSessionAuth and a GaldrSession.
 */
package com.renvevex.libballyhooj.client.models;

public class GetHelpResponse407 {
  public final String requestId;
  public final GssSessionAuth gssSessionAuth;
  public final GaldrSession galdrSession;

  public GetHelpResponse407(String requestId, GssSessionAuth gssSessionAuth, GaldrSession galdrSession) {
    this.requestId = requestId;
    this.gssSessionAuth = gssSessionAuth;
    this.galdrSession = galdrSession;
  }

  public String getRequestId() {
    return requestId;
  }

  public GaldrSession getGaldrSession() {
    return galdrSession;
  }

  public GssSessionAuth getGssSessionAuth() {
    return gssSessionAuth;
  }
}
