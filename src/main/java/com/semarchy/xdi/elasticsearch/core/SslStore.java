package com.semarchy.xdi.elasticsearch.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * The key store and trust store of the HTTP/REST client, and whether it validates certificates.
 */
public class SslStore {

  private final Store keyStore;
  private final Store trustStore;
  private final boolean certificateValidationEnabled;

  public SslStore(Store keyStore, Store trustStore, boolean certificateValidationEnabled) {
    this.keyStore = keyStore;
    this.trustStore = trustStore;
    this.certificateValidationEnabled = certificateValidationEnabled;
  }

  public Store getKeyStore() {
    return keyStore;
  }

  public Store getTrustStore() {
    return trustStore;
  }

  public boolean isCertificateValidationEnabled() {
    return certificateValidationEnabled;
  }

  /**
   * A store file, its type (KeyStore.getDefaultType() when none is given) and its password.
   */
  public static class Store {

    private final String filepath;
    private final String type;
    private final String password;

    public Store(String filepath, String type, String password) {
      this.filepath = filepath;
      this.type = type;
      this.password = password;
    }

    public String getPassword() {
      return password;
    }

    /**
     * Loads the store file, or returns null when no file is given.
     */
    public KeyStore getStore() throws Exception {
      if (filepath == null || filepath.isEmpty()) {
        return null;
      }
      KeyStore store = KeyStore.getInstance(type == null || type.isEmpty() ? KeyStore.getDefaultType() : type);
      try (InputStream in = new FileInputStream(filepath)) {
        store.load(in, password == null ? null : password.toCharArray());
      }
      return store;
    }
  }
}
