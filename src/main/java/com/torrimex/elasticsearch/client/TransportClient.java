/*
 * Implements IClient over a PreBuiltTransportClient that subclasses create and store in client.
 * Each call waits on the returned future with get(), so the calls block and request failures
 * surface as exceptions thrown from get.
 */
package com.torrimex.elasticsearch.client;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public abstract class TransportClient implements IClient {

	protected PreBuiltTransportClient client;

  @Override
	public SearchResponse search(SearchRequest searchRequest) throws Exception {
	    return client.search(searchRequest).get();
	}

	@Override
	public SearchResponse scroll(SearchResponse searchResponse) throws Exception {
	    String scrollId = searchResponse.getScrollId();
	    if (scrollId != null) {
	      // Each continuation renews the scroll for timeValue, ten minutes; without a scroll id
	      // the given response is returned unchanged.
	      searchResponse = client.prepareSearchScroll(scrollId).setScroll(timeValue).get();
	    }
	    return searchResponse;
	}

	@Override
	public BulkResponse bulk(BulkRequest bulkRequest) throws Exception {
	    return client.bulk(bulkRequest).get();
	}

	@Override
	public MultiGetResponse multiGet(MultiGetRequest multiGetRequest) throws Exception {
	    return client.multiGet(multiGetRequest).get();
	}

	@Override
	public void close() throws Exception {
	    client.close();
	}
}
