/*
 * Version 7 HTTP client: the constructor wraps the shared REST builder in a RestHighLevelClient,
 * and each IClient call is forwarded to it with default request options.
 */
package com.torrimex.elasticsearch.client;

import com.semarchy.xdi.elasticsearch.core.Authentication;
import com.semarchy.xdi.elasticsearch.core.SslStore;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.core.TimeValue;

public class HttpRestClientV7 extends HttpRestClient {

  /**
   * 600000 ms, ten minutes, renewed as the scroll keep-alive on every continuation; it hides the
   * IClient constant of the same value.
   */
  public static final TimeValue timeValue= new TimeValue(600000);

  public HttpRestClientV7(String httpUrl, Authentication authentication, SslStore sslStore) throws Exception {
    RestClientBuilder restClientBuilder = getRestClientBuilder(httpUrl, authentication, sslStore);
    client = new RestHighLevelClient(restClientBuilder);
  }

  @Override
  public SearchResponse search(SearchRequest searchRequest) throws Exception {
    return client.search(searchRequest, RequestOptions.DEFAULT);
  }

  @Override
  public SearchResponse scroll(SearchResponse searchResponse) throws Exception {
    // Without a scroll id no request is made and the same response object is returned.
    String scrollId = searchResponse.getScrollId();
    if (scrollId != null) {
      SearchScrollRequest searchScrollRequest = new SearchScrollRequest(scrollId).scroll(timeValue);
      searchResponse = client.scroll(searchScrollRequest, RequestOptions.DEFAULT);
    }
    return searchResponse;
  }

  @Override
  public BulkResponse bulk(BulkRequest bulkRequest) throws Exception {
    return client.bulk(bulkRequest, RequestOptions.DEFAULT);
  }

  @Override
  public MultiGetResponse multiGet(MultiGetRequest multiGetRequest) throws Exception {
    return client.multiGet(multiGetRequest, RequestOptions.DEFAULT);
  }

  @Override
  public void close() throws Exception {
    // Closing the high-level client also closes the low-level REST client it was built from.
    client.close();
  }

}
