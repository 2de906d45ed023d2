/*
 * Prepares the low-level REST client configuration that HTTP clients share. getRestClientBuilder
 * parses a comma-separated list of URLs into hosts, applies either an API-key header or basic
 * credentials, and adds an SSL context built by getSslContext from the key and trust stores.
 * Subclasses wrap the returned builder in a RestHighLevelClient and store it in client.
 */
package com.torrimex.elasticsearch.client;

import com.semarchy.xdi.elasticsearch.core.Authentication;
import com.semarchy.xdi.elasticsearch.core.SslStore;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public abstract class HttpRestClient implements IClient {

  protected RestHighLevelClient client;

  private static final String CREDENTIAL_SEPARATOR = ":";
  private static final String API_KEY_PREFIX = "ApiKey ";
  private static final String CREDENTIAL_HEADER = "Authorization";

  /**
   * Accepts any certificate chain; used only when certificate validation is turned off in the
   * SslStore.
   */
  private static final TrustStrategy DISABLED_CERTIFICATE_VALIDATION = new TrustStrategy() {
    @Override
    public boolean isTrusted(final X509Certificate[] chain, final String authType) {
        return true;
    }
  };

  protected static RestClientBuilder getRestClientBuilder(String httpUrl, Authentication authentication, SslStore sslStore) throws Exception {
    // Each entry must be an absolute URL or the URL constructor throws MalformedURLException;
    // getPort yields -1 when no port is written.
    final String[] addresses = httpUrl.split(",");
    final int addressesNumber = addresses.length;
    final HttpHost[] httpHosts = new HttpHost[addressesNumber];
    int addressIndex = 0;
    String path = null;
    for (String stringHttpUrl:addresses) {
      URL url = new URL(stringHttpUrl);
      String protocol = url.getProtocol();
      String host = url.getHost();
      int port = url.getPort();
      HttpHost httpHost = new HttpHost(host, port, protocol);
      httpHosts[addressIndex] = httpHost;
      path = url.getPath();
      addressIndex++;
    }

		final BasicCredentialsProvider credentialsProvider =
        new BasicCredentialsProvider();
    final Set<Header> defaultHeaders = new HashSet<>();

    boolean useApiKey = authentication.useApiKey();
    String id = authentication.getId();
    String secret = authentication.getSecret();

    if (useApiKey) {
      // Encodes "id:secret" in Base64 over UTF-8 bytes, so id "k" and secret "s" give "azpz" and
      // the header "ApiKey azpz", sent with every request.
      String credential = new StringBuilder(id).append(CREDENTIAL_SEPARATOR).append(secret).toString();
      String apiKeyAuth =
          Base64.getEncoder().encodeToString(
              credential.getBytes(StandardCharsets.UTF_8));
      String headerValue = new StringBuilder(API_KEY_PREFIX).append(apiKeyAuth).toString();
      defaultHeaders.add(new BasicHeader(CREDENTIAL_HEADER, headerValue));
    } else {
      // Basic credentials apply to any host, port and realm.
      credentialsProvider.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(id, secret));
    }

    SSLContext sslContext = getSslContext(sslStore);

    RestClientBuilder restClientBuilder = RestClient.builder(httpHosts);
    restClientBuilder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
      @Override
      public HttpAsyncClientBuilder customizeHttpClient(
          HttpAsyncClientBuilder httpClientBuilder) {
        // The callback runs later, when the builder creates the HTTP client, using the locals
        // captured here.
        if (useApiKey) {
          httpClientBuilder = httpClientBuilder.setDefaultHeaders(defaultHeaders);
        } else {
          httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        if (sslContext != null) {
          httpClientBuilder = httpClientBuilder.setSSLContext(sslContext);
        }
        return httpClientBuilder;
      }
    });
    if (path != null && path.length() > 0)
      restClientBuilder.setPathPrefix(path);
    return restClientBuilder;
  }

  /**
   * Returns null when sslStore is null, leaving the HTTP client's default SSL handling. Otherwise
   * the trust store is always loaded, with a null strategy meaning normal validation against it,
   * while key material is loaded only when the key store password is non-null.
   */
  protected static SSLContext getSslContext(SslStore sslStore) throws Exception {
    SSLContextBuilder sslBuilder = null;
    if (sslStore != null) {
      TrustStrategy trustStrategy = 
          sslStore.isCertificateValidationEnabled() ? null :DISABLED_CERTIFICATE_VALIDATION;
      SslStore.Store trustStoreParam = sslStore.getTrustStore();
      KeyStore trustStore = trustStoreParam.getStore();
      sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy);
      
      SslStore.Store keyStoreParams = sslStore.getKeyStore();
      KeyStore keyStore = keyStoreParams.getStore();
      String keyStorePass = keyStoreParams.getPassword();
      if (keyStorePass != null) {
        sslBuilder = sslBuilder.loadKeyMaterial(keyStore, keyStorePass.toCharArray());
      }
    }
    SSLContext sslContext = sslBuilder != null ? sslBuilder.build() : null;
    return sslContext;
  }
}
