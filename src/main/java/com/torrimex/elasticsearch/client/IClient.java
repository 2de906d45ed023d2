/*
 * Common contract for the REST and transport clients: search, continue a scroll from a previous
 * response, bulk writes, multi-get, and close.
 */
package com.torrimex.elasticsearch.client;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.core.TimeValue;

public interface IClient {

  /**
   * Ten minutes in milliseconds, used by TransportClient as the scroll keep-alive.
   */
  public static final TimeValue timeValue= new TimeValue(600000);

  SearchResponse search(SearchRequest searchRequest) throws Exception;

  SearchResponse scroll(SearchResponse searchResponse) throws Exception;

  BulkResponse bulk(BulkRequest bulkRequest) throws Exception;

  MultiGetResponse multiGet(MultiGetRequest multiGetRequest) throws Exception;

  void close() throws Exception;
}
