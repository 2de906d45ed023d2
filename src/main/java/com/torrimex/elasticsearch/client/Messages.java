package com.torrimex.elasticsearch.client;

import java.util.ResourceBundle;

/**
 * The messages of this package, read from messages.properties beside it.
 */
class Messages {

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.torrimex.elasticsearch.client.messages"); //$NON-NLS-1$

  private Messages() {
  }

  static String getString(String key) {
    return com.torrimex.elasticsearch.Messages.getString(RESOURCE_BUNDLE, key);
  }
}
