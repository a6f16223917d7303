/*
 * Holds a token and a server address for a session; through Tokenized, getToken() hands out the
 * same value as getGssToken().
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Tokenized;

public class GssSessionAuth implements Tokenized {
  public final String gssToken;
  public final String gssServer;

  public GssSessionAuth(String gssToken, String gssServer) {
    this.gssToken = gssToken;
    this.gssServer = gssServer;
  }

  public String getGssServer() {
    return gssServer;
  }

  public String getGssToken() {
    return gssToken;
  }

  @Override
  public String getToken() {
    return getGssToken();
  }
}
