package com.semarchy.xdi.elasticsearch.core;

/**
 * The credentials of the HTTP/REST client: a user and password, or an API key id and secret.
 */
public class Authentication {

  private final boolean useApiKey;
  private final String id;
  private final String secret;

  public Authentication(boolean useApiKey, String id, String secret) {
    this.useApiKey = useApiKey;
    this.id = id;
    this.secret = secret;
  }

  public boolean useApiKey() {
    return useApiKey;
  }

  public String getId() {
    return id;
  }

  public String getSecret() {
    return secret;
  }
}
