/*
 * Runs one Elasticsearch operation (get, insert, update, upsert, delete or search) over a stream
 * of JSON input nodes and writes the results as a single JSON array to an output stream. execute
 * picks a handler by operator, and bulk opens the shared JsonEventWriter, starts the array and
 * feeds each parsed node to that handler. In a finally block, bulk then closes the array, the
 * writer and the client. The write handlers queue requests in a shared BulkRequest or
 * MultiGetRequest, with the input nodes kept alongside in items or mapItems. They flush whenever
 * batchSize nodes are queued and once more at the end, writing each node back with result fields
 * added. The search handler merges each node's fields into the query template, scrolls through the
 * result pages and streams hits and terms aggregations. An instance can execute only once.
 */
package com.torrimex.elasticsearch;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventWriter;
import com.zenriza.runtime.json.JsonNode;
import com.zenriza.runtime.json.JsonUtils;
import com.zenriza.runtime.json.internal.JsonNodeToObject;
import com.torrimex.elasticsearch.client.IClient;
import com.torrimex.elasticsearch.objects.HitWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.DeprecationHandler;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentType;

/**
 * Subclasses supply getHitWrapper and getVersion; the constructor does not assign client, so a
 * subclass must set it before execute, because bulk and every handler call getClient().
 */
public abstract class ElasticSearchOperation {

	/**
	 * update and upsert share one handler, and upsert additionally attaches the source as an
	 * upsert document; search is the only operator allowed a comma-separated list of indexes.
	 */
	enum Operator {
		get, update, insert, delete, search, upsert
	}

	/**
	 * Read only by the search handler, which checks it before each page, each hit and each
	 * aggregation, and ends the search with an IOException wrapping an InterruptedException.
	 */
	boolean interrupt = false;

	public void interrupt() {
		interrupt = true;
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	List<InternalTransportAddresse> transportAddresses = new ArrayList<InternalTransportAddresse>();
	private String query;
	private String[] indexes;
	protected String[] types;
	private int searchSize;
	/**
	 * When null, handleNode chooses the search type per request, depending on whether the query
	 * has aggregations.
	 */
	private SearchType searchType;
	/**
	 * Scroll keep-alive handed to TimeValue(long), which reads it as milliseconds.
	 */
	private int keepAlive;
	private int searchFrom;
	/**
	 * Stays null when no name is given or the class cannot be loaded; the constructor logs that
	 * case instead of failing.
	 */
	protected Class<?> pluginClass;

	private final Logger logger = LogManager.getLogger(ElasticSearchOperation.class);

	class InternalTransportAddresse {
		String host;
		int port;
	}

	/**
	 * Validates before storing: a batchSize below 1, a comma in index for any operator but search,
	 * or a search without a non-empty query template each throw RuntimeException. The props
	 * argument is not read here.
	 */
	public ElasticSearchOperation(int batchSize, String index, Operator op, String query, int searchFrom, int searchSize,
			SearchType searchType, int keepAlive, Map<String, Object> props, String pluginClassName,
			OutputStreamTransformer.OutputStreamTransformerStatisticHandler handler) throws Exception {
		this.handler = handler;
		this.batchSize = batchSize;
		if (batchSize < 1)
			throw new RuntimeException(Messages.getString("ElasticSearchOperation.0")); //$NON-NLS-1$
		if (index != null) {
			if (index.contains(",") && op != Operator.search) //$NON-NLS-1$
				throw new RuntimeException(op.name() + Messages.getString("ElasticSearchOperation.1")); //$NON-NLS-1$
			// For example, "logs,metrics" becomes {"logs","metrics"}; spaces around names are kept
			// as they are, and a null index leaves indexes empty.
			indexes = index.split(",");
		} else
			indexes = new String[0];
		// The raw string is the default index for write nodes that carry no index of their own.
		this.index = index;
		if (op == Operator.search && (query == null || query.isEmpty()))
			throw new RuntimeException(op.name() + Messages.getString("ElasticSearchOperation.2")); //$NON-NLS-1$
		this.op = op;
		this.query = query;
		this.searchFrom = searchFrom;
		this.searchSize = searchSize;
		this.searchType = searchType;
		this.keepAlive = keepAlive;
		if (pluginClassName != null && !pluginClassName.isEmpty()) {
			try {
				pluginClass = Class.forName(pluginClassName);
			} catch (ClassNotFoundException e) {
				logger.error("cannot instantiate plugin {}", pluginClassName, e);
			}
		}
	}

	public IClient getClient() {
		return client;
	}

	/**
	 * Set by bulk before any work begins, so a run that failed part way still blocks a second
	 * execute on the same instance.
	 */
	boolean already = false;
	/**
	 * Input nodes in queue order; bulk response item ids are positions in the request, so this
	 * list must stay aligned with bulkRequest's requests.
	 */
	List<Object> items;
	/**
	 * Get nodes keyed by id: two nodes with the same id in one batch leave only the later one
	 * here, and the flush size counts distinct ids.
	 */
	Map<String, Object> mapItems;

	/**
	 * Runs one scrolled search per input node and writes one JSON object per node, with an
	 * optional hits array and an optional aggregations object.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler internalSearchHandler = new JsonNodeToObject.JsonNodeToObjectHandler() {

		// Strings become JSON strings; any other value goes to createValue as its String.valueOf
		// text, so 3.5f is written as 3.5 and true as true.
		private void addField(final String key, final Object value) {
			jew.add(JSonEvent.createMember(key));
			if (value instanceof String) {
				jew.add(JSonEvent.createString((String) value));
			} else {
				jew.add(JSonEvent.createValue(String.valueOf(value)));
			}
		}

		// Copies the recognised top-level keys of the merged query map onto a fresh source
		// attached to sr. Each key sits in its own try, so a missing or wrongly typed value is
		// logged at debug and skipped without affecting the others. Integer keys are tried first
		// as BigInteger and then as Integer.
		private void searchSourceBuilder(SearchRequest sr, Map<String, Object> map) {

			SearchSourceBuilder ssb = getSearchSourceBuilder(sr);
			try {
				// An absent key casts null, and intValue throws; the Integer retry then fails on
				// unboxing, so nothing is set. A Long value fails both casts and is skipped the
				// same way.
				ssb.from(((BigInteger) map.get("from")).intValue());
			} catch (Exception e) {
				try {
					ssb.from((Integer) map.get("from"));
				} catch (Exception ex) {
					logger.debug("unexpected", ex);
				}
			}
			try {
				ssb.size(((BigInteger) map.get("size")).intValue());
			} catch (Exception e) {
				try {
					ssb.size((Integer) map.get("size"));
				} catch (Exception ex) {
					logger.debug("unexpected", ex);
				}
			}
			try {
				setTimeout(ssb, map.get("timeout"));
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			try {
				ssb.terminateAfter(((BigInteger) map.get("terminate_after")).intValue());
			} catch (Exception ex) {
				try {
					ssb.terminateAfter((Integer) map.get("terminate_after"));
				} catch (Exception e) {
					logger.debug("unexpected", e);
				}
			}
			try {
				Object currentObject = map.get("query");
				if (currentObject != null)
					setQuery(ssb, (Map) map.get("query"));
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}

			try {
				Object currentObject = map.get("post_filter");
				if (currentObject != null)
					setPostFilter(ssb, (Map) map.get("post_filter"));
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			try {
				// The aggs spelling is used only when the map has no aggregations key.
				Object currentObject = map.getOrDefault("aggregations", map.get("aggs"));
				if (currentObject != null)
					setAggregations(ssb, (Map) currentObject);
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			try {
				// Any number is taken as a float, so 0.7 stays 0.7.
				ssb.minScore(((Number) map.get("min_score")).floatValue());
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			try {
				Object currentObject = map.get("version");
				if (currentObject != null)
					ssb.version((Boolean) map.get("version"));
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			try {
				Object currentObject = map.get("explain");
				if (currentObject != null)
					ssb.explain((Boolean) map.get("explain"));
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			// A Boolean sets plain source fetching. A map makes the Boolean cast throw, and the
			// catch reads includes and excludes from it instead. Any other type throws again
			// inside the catch and fails the whole search.
			Object currentObject = map.get("_source");
			if (currentObject != null) {
				try {
					ssb.fetchSource(((Boolean) map.get("_source")).booleanValue());
				} catch (Exception ex) {
					ssb.fetchSource(true);
					Map currentSource = (Map) map.get("_source");
					Object currentIncludes = currentSource.get("includes");
					Object currentExcludes = currentSource.get("excludes");

					String[] includes = new String[0];
					String[] excludes = new String[0];
					
					// Each filter may be one string or a list. For example, {"includes":"title"}
					// yields includes {"title"} and empty excludes, and any other type leaves an
					// empty array.
					if (currentIncludes instanceof String)
						includes = new String[] { (String) currentIncludes };
					else if (currentIncludes instanceof List) {
						includes = new String[((List) currentIncludes).size()];
						((List) currentIncludes).toArray(includes);
					}

					if (currentExcludes instanceof String)
						excludes = new String[] { (String) currentExcludes };
					else if (currentExcludes instanceof List) {
						excludes = new String[((List) currentExcludes).size()];
						((List) currentExcludes).toArray(excludes);
					}
					ssb.fetchSource(includes, excludes);
				}
			}

			// A string adds one stored field and a list sets them all; any other type is ignored.
			Object fields = map.get("fields");
			if (fields instanceof String)
				setFields(ssb, (String) fields);
			else if (fields instanceof List)
				setFields(ssb, (List) fields);

			try {
				Object trackScores = map.get("track_scores");
				if (trackScores != null)
					ssb.trackScores((Boolean) map.get("track_scores"));
			} catch (Exception ex) {
				logger.debug("unexpected", ex);
			}
		}

		@Override
		public void handleNode(Object node) throws IOException {
			boolean newMode = true;
			Map<String, Object> map = (Map<String, Object>) node;
			jew.add(JSonEvent.createStartObject());

			Map<String, String> inputParams = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// The query, hints and aggregations keys are neither echoed nor offered as
				// parameters; every other non-null field is both.
				if (!entry.getKey().equals("query") && !entry.getKey().equals("hints")
						&& !entry.getKey().equals("aggregations")) {
					Object val = entry.getValue();
					if (val != null) {
						addField(entry.getKey(), val);
						if (val instanceof String) {
							// Strings are quoted so they substitute as JSON string literals:
							// name=abc becomes "abc", while size=5 stays 5.
							inputParams.put(entry.getKey(), "\"" + val + "\"");
						} else {
							inputParams.put(entry.getKey(), val.toString());
						}
					}
					continue;
				}

			}
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			try {

				JsonUtils.convertJsonToXml(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), xml,
						StandardCharsets.UTF_8.toString(), StandardCharsets.UTF_8.toString(), false, inputParams);
				ByteArrayOutputStream json = new ByteArrayOutputStream();

				JsonUtils.convertXmlToJson(new ByteArrayInputStream(xml.toByteArray()), json,
						StandardCharsets.UTF_8.toString(), StandardCharsets.UTF_8.toString());

				String currentQuery = new String(json.toByteArray(), StandardCharsets.UTF_8);

				Map<String, Object> currentSource = (Map<String, Object>) JsonUtils.jsonNodeToObject(currentQuery);
				// Both spellings are checked on the merged query, because the search type choice
				// below depends on it.
				boolean hasAggregations = (currentSource.get("aggregations") != null)
						|| currentSource.get("aggs") != null;

				boolean scroll = true;
				
				
			
				SearchRequest searchRequest = new SearchRequest();
				searchRequest.indices(indexes);
				searchSourceBuilder(searchRequest, currentSource);
				// Mapping types are sent only to servers below version 7.
				if (getVersion() < 7)
					searchRequest.types(types);

				// An explicit searchType always wins. Otherwise getSearchType() is applied only
				// when the query has no aggregations, leaving the request's default in place when
				// it does.
				if (scroll) {
					searchRequest.scroll(new TimeValue(keepAlive));
					if (searchType == null) {
						if (!hasAggregations)
							searchRequest.searchType(getSearchType());
					} else
						searchRequest.searchType(searchType);
				} else
					searchRequest.searchType(getSearchType());
				searchRequest.indices(indexes);
				
				SearchResponse searchResponse = getClient().search(searchRequest);
				if (!newMode) {
					jew.add(JSonEvent.createMember("response"));
					jew.add(JSonEvent.createStartArray());
				}
				// Tracks whether the hits member and array are open, so one array spans all scroll
				// pages and is closed exactly once, before the aggregations or after the loop.
				boolean hitsOpen = false;
				Object[] nextHits = null;
				// Counts every hit seen across all pages of this node, including hits past the
				// limit, and is compared with hitLimtSize to stop the scroll.
				long hits = 0L;
				do {
					if (isInterrupt())
						throw new InterruptedException();
					if (!newMode) {
						jew.add(JSonEvent.createStartObject());
					}
					if (!newMode) {
						addField("took", searchResponse.getTook().getMillis());
						addField("timed_out", searchResponse.isTimedOut());
						jew.add(JSonEvent.createMember("_shards"));
						jew.add(JSonEvent.createStartObject());
						addField("total", searchResponse.getTotalShards());
						addField("successful", searchResponse.getSuccessfulShards());
						addField("failed", searchResponse.getFailedShards());
						jew.add(JSonEvent.createEndObject());
					}
					// Only the first pass reads hits here; later pages are read at the bottom of
					// the loop.
					if (nextHits == null)
						nextHits = getHits(searchResponse);
					int currentHits = 0;

					if (nextHits.length > 0) {
						if (!newMode) {
							jew.add(JSonEvent.createMember("hits"));
							jew.add(JSonEvent.createStartObject());
						}
						if (!newMode)
							addField("total", nextHits.length);
						// Opens the hits array on the first page that has hits, so later pages
						// append to the same array.
						if (!newMode || (newMode && !hitsOpen)) {
							jew.add(JSonEvent.createMember("hits"));
							jew.add(JSonEvent.createStartArray());
							hitsOpen = true;
						}
						HitWrapper hitWrapper = getHitWrapper();
						for (Object hit : nextHits) {
							hits++;
							// With -1 every hit is written. For example, with a limit of 3 and a
							// first page of 5 hits, hits reaches 5 but only the first 3 are
							// written, and currentHits ends at 3.
							if (hitLimtSize ==-1 || hits <= hitLimtSize) {
								currentHits++;
								hitWrapper.setHit(hit);
								if (isInterrupt())
									throw new InterruptedException();
								// Hits with an empty source still count in currentHits but write
								// nothing. Each written hit has the shape {index, type, id, score,
								// document}.
								if (!hitWrapper.isSourceEmpty()) {
									jew.add(JSonEvent.createStartObject());
									addField("index", hitWrapper.getIndex());
									addField("type", hitWrapper.getType());
									addField("id", hitWrapper.getId());
									addField("score", hitWrapper.getScore());
									jew.add(JSonEvent.createMember("document"));
									// With parseHit, the document is emitted as nested JSON;
									// otherwise its source text goes to createValue.
									if (parseHit)
										writeHandler.handleNode(JsonNode.parse(
												new String(hitWrapper.source(), StandardCharsets.UTF_8),
												StandardCharsets.UTF_8.toString()));
									else
										jew.add(JSonEvent.createValue(
												new String(hitWrapper.source(), StandardCharsets.UTF_8)));
									jew.add(JSonEvent.createEndObject());
								}
							}
						}
					}
					if (!newMode)
						jew.add(JSonEvent.createEndArray());
					if (!newMode)
						jew.add(JSonEvent.createEndObject());
					// Reports per page the hits that passed the limit, whether or not they had a
					// source.
					getHandler().handle("ESEARCH_HIT", currentHits);
					Aggregations aggrs = searchResponse.getAggregations();
					if (aggrs != null) {
						List<Aggregation> aggregationList = aggrs.asList();
						if (!aggregationList.isEmpty()) {
							// No page follows the aggregations, so the hits array ends before them.
							if (newMode && hitsOpen) {
								jew.add(JSonEvent.createEndArray());
								hitsOpen = false;
							}
							jew.add(JSonEvent.createMember("aggregations"));
							jew.add(JSonEvent.createStartObject());
							for (Aggregation aggr : aggrs.asList()) {
								// Every aggregation is cast to Terms, so any other aggregation
								// kind throws and fails the search as an IOException.
								Terms term = (Terms) aggr;

								jew.add(JSonEvent.createMember(term.getName()));
								jew.add(JSonEvent.createStartObject());
								addField("doc_count_error_upper_bound", term.getDocCountError());
								addField("sum_other_doc_count", term.getSumOfOtherDocCounts());
								jew.add(JSonEvent.createMember("buckets"));
								jew.add(JSonEvent.createStartArray());
								for (Terms.Bucket bucket : term.getBuckets()) {
									jew.add(JSonEvent.createStartObject());
									addField("key", bucket.getKey());
									addField("doc_count", bucket.getDocCount());
									jew.add(JSonEvent.createEndObject());
								}
								jew.add(JSonEvent.createEndArray());
								jew.add(JSonEvent.createEndObject());
								if (isInterrupt())
									throw new InterruptedException();
							}
							jew.add(JSonEvent.createEndObject());
						}
					}

					if (!newMode) {
						jew.add(JSonEvent.createEndObject());
					}
					
					
					// Stops after this page whenever getAggregations() is non-null or the limit is
					// reached. For example, with a limit of 3 and 5 hits on the first page, no
					// further page is fetched. Otherwise the next scroll page is fetched, and an
					// empty page ends the loop.
					if (((searchResponse.getAggregations() != null) || (hitLimtSize >-1 && hits >=hitLimtSize))) {
						break;
					}
					searchResponse = getClient().scroll(searchResponse);

					if (!scroll)
					{
						break;
					}
					nextHits = getHits(searchResponse);
					
					
				} while (nextHits.length != 0);
				// Closes the hits array if no aggregations closed it first.
				if (newMode && hitsOpen)
					jew.add(JSonEvent.createEndArray());
				if (!newMode)
					jew.add(JSonEvent.createEndArray());
			} catch (IOException e) {
				throw e;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			} catch (Exception e) {
				throw new IOException(e);
			}
			jew.add(JSonEvent.createEndObject());
		}

		@Override
		public void handleEnd() {
		}
	};
	/**
	 * Queues one delete per node and flushes through a bulk call. For example, with a batchSize of
	 * 2 and three nodes, the second node triggers a flush, and handleEnd flushes the third.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler currentDeleteHandler = new BaseJsonNodeToObjectHandler() {

		@Override
		protected void batch(boolean last) throws Exception {
			{
				if ((items.size() == batchSize) || (last && !items.isEmpty())) {
					BulkResponse bulkResponse = getClient().bulk(bulkRequest);
					// Any failed item fails the whole batch before any of its nodes is written.
					if (bulkResponse.hasFailures()) {
						throw new RuntimeException(bulkResponse.buildFailureMessage());
					}
					int delete = 0;
					for (BulkItemResponse item : bulkResponse.getItems()) {
						String id = item.getId();
						// getItemId is the item's position in the bulk request, which maps it back
						// to the input node at the same position in items.
						Object element = items.get(item.getItemId());
						((Map) element).put("id", id);
						((Map) element).put("index", item.getIndex());
						((Map) element).put("type", item.getType());
						((Map) element).put("version", item.getVersion());
						// found is true only for a delete that returned OK; a missing document
						// gives false and is not counted.
						boolean isFound = isDeletedFound(item);
						((Map) element).put("found", isFound);
						if (isFound)
							delete++;
						writeHandler.handleNode(element);
					}
					getHandler().handle("ESEARCH_DELETE", delete);
					items.clear();
					// The same BulkRequest is reused, so clearing it makes the next batch's item
					// ids count from 0 again, matching the cleared items list.
					if (bulkRequest != null && bulkRequest.requests() != null)
						bulkRequest.requests().clear();
				}
			}

		}

		@Override
		protected void doHandleNode(Object node, Map source, String key, String currentIndex, String currentType,
				String currentRouting) throws Exception {
			DeleteRequest deleteRequest = new DeleteRequest();
			deleteRequest.id(key);
			deleteRequest.index(currentIndex);
			deleteRequest.type(currentType);
			deleteRequest.routing(currentRouting);
			// Created lazily on the first node and shared by whichever write handler runs.
			if (bulkRequest == null)
				bulkRequest = new BulkRequest();
			bulkRequest.add(deleteRequest);
			items.add(node);
		}

	};
	/**
	 * Queues ids into one multi-get request and matches each response back to its node by id, not
	 * by position.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler currentGetHandler = new BaseJsonNodeToObjectHandler() {

		@SuppressWarnings("unchecked")
		@Override
		protected void batch(boolean last) throws Exception {
			// mapItems counts distinct ids, so duplicate ids in a batch delay this flush.
			if ((mapItems.size() == batchSize) || (last && mapItems.size() > 0)) {
				MultiGetResponse multiGetResponse = getClient().multiGet(multiGetRequest);
				int found = 0;
				for (MultiGetItemResponse item : multiGetResponse.getResponses()) {
					Object currentObject = mapItems.get(item.getId());
					GetResponse gr = item.getResponse();
					// Fields are added only to found documents. A missing document, or an item that
					// failed and has no response, is written as the input node unchanged.
					if (gr != null && gr.isExists()) {
						// A found document whose id has no queued node stops the batch.
						if (currentObject == null)
							throw new RuntimeException(Messages.getString("ElasticSearchOperation.4")); //$NON-NLS-1$
						((Map) currentObject).put("index", item.getIndex());
						((Map) currentObject).put("type", item.getType());
						((Map) currentObject).put("version", gr.getVersion());
						((Map) currentObject).put("found", gr.isExists());
						if (gr.isExists())
							found++;
						((Map) currentObject).put("document", gr.getSource());
					}
					writeHandler.handleNode(currentObject);
				}
				getHandler().handle("ESEARCH_GET", found);
				mapItems.clear();
				// Clearing lets the next batch reuse the same request.
				if (multiGetRequest != null && multiGetRequest.getItems() != null)
					multiGetRequest.getItems().clear();
			}
		}

		@Override
		protected void doHandleNode(Object node, Map source, String key, String currentIndex, String currentType,
				String currentRouting) throws Exception {
			if (multiGetRequest == null) {
				multiGetRequest = new MultiGetRequest();
			}
			// Routing needs an explicit item; otherwise the index, type and id overload is enough.
			if (currentRouting != null) {
				MultiGetRequest.Item getItem = new MultiGetRequest.Item(currentIndex, currentType, key);
				getItem.routing(currentRouting);
				multiGetRequest.add(getItem);
			} else
				multiGetRequest.add(currentIndex, currentType, key);
			mapItems.put(key, node);
		}

	};

	/**
	 * Unlike the base handler, this one does not require an id. With a null id the server
	 * generates one, which the flush writes back into the node. The index and type fall back to
	 * the defaults whenever their values are null, not only when the keys are absent.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler currentInsertHandler = new BaseJsonNodeToObjectHandler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleNode(Object o) throws Exception {
			Map<String, Object> map = (Map<String, Object>) o;
			String key = (String) map.get("id");
			String _index = (String) map.get("index");
			String _type = (String) map.get("type");
			String _routing = (String) map.get("routing");
			if (_index == null)
				_index = index;
			if (_type == null)
				_type = type;
			// The type is dropped for servers of version 7 and up, even when the node supplies
			// one.
			if (getVersion() >= 7)
				_type = null;
			Map<String, Object> source = (Map<String, Object>) map.get("document");

			IndexRequest indexRequest = new IndexRequest();
			indexRequest.id(key);
			indexRequest.index(_index);
			indexRequest.type(_type);
			indexRequest.routing(_routing);
			indexRequest.source(source, XContentType.JSON);
			if (bulkRequest == null)
				bulkRequest = new BulkRequest();
			bulkRequest.add(indexRequest);
			items.add(o);
			batch(false);
		}

		@Override
		protected void batch(boolean last) throws Exception {
			// On any item failure, every node of the batch is first written back unchanged, and
			// then the batch throws.
			if ((items.size() == batchSize) || (last && !items.isEmpty())) {
				BulkResponse bulkResponse = getClient().bulk(bulkRequest);
				if (bulkResponse.hasFailures()) {
					for (Object element : items) {
						writeHandler.handleNode(element);
					}
					throw new RuntimeException(bulkResponse.buildFailureMessage());
				}
				int created = 0;
				int updated = 0;
				for (BulkItemResponse item : bulkResponse.getItems()) {
					String id = item.getId();
					Object currentObject = items.get(item.getItemId());
					((Map) currentObject).put("id", id);
					((Map) currentObject).put("index", item.getIndex());
					((Map) currentObject).put("type", item.getType());
					((Map) currentObject).put("version", item.getVersion());
					// A 201 CREATED status counts as an insert; any other successful status, such
					// as 200 for re-indexing an existing id, counts as an update.
					boolean isCreated = isIndexCreated(item);
					((Map) currentObject).put("created", isCreated);
					if (isCreated)
						created++;
					else
						updated++;
					writeHandler.handleNode(currentObject);
				}
				getHandler().handle("ESEARCH_INSERT", created);
				getHandler().handle("ESEARCH_UPDATE", updated);
				items.clear();
				if (bulkRequest != null && bulkRequest.requests() != null)
					bulkRequest.requests().clear();
			}
		}

		@Override
		protected void doHandleNode(Object node, Map source, String key, String currentIndex, String currentType,
				String currentRouting) throws Exception {
			IndexRequest indexRequest = new IndexRequest();
			indexRequest.id(key);
			indexRequest.index(currentIndex);
			indexRequest.type(currentType);
			indexRequest.routing(currentRouting);
			indexRequest.source(source, XContentType.JSON);
			if (bulkRequest == null)
				bulkRequest = new BulkRequest();
			bulkRequest.add(indexRequest);
			items.add(node);
		}

	};

	/**
	 * Flush logic matches the insert handler, and created comes from isUpdateCreated: for an
	 * upsert, CREATED means the upsert document was inserted.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler currentUpdateHandler = new BaseJsonNodeToObjectHandler() {

		@Override
		protected void batch(boolean last) throws Exception {
			if ((items.size() == batchSize) || (last && !items.isEmpty())) {
				BulkResponse bulkResponse = getClient().bulk(bulkRequest);
				if (bulkResponse.hasFailures()) {
					for (Object element : items) {
						writeHandler.handleNode(element);
					}
					throw new RuntimeException(bulkResponse.buildFailureMessage());
				}
				int created = 0;
				int updated = 0;
				for (BulkItemResponse item : bulkResponse.getItems()) {
					String id = item.getId();
					Object currentObject = items.get(item.getItemId());
					((Map) currentObject).put("id", id);
					((Map) currentObject).put("index", item.getIndex());
					((Map) currentObject).put("type", item.getType());
					((Map) currentObject).put("version", item.getVersion());
					((Map) currentObject).put("created", isUpdateCreated(item));
					if (isUpdateCreated(item))
						created++;
					else
						updated++;
					writeHandler.handleNode(currentObject);
				}
				getHandler().handle("ESEARCH_INSERT", created);
				getHandler().handle("ESEARCH_UPDATE", updated);
				items.clear();
				if (bulkRequest != null && bulkRequest.requests() != null)
					bulkRequest.requests().clear();
			}
		}

		@Override
		protected void doHandleNode(Object node, Map source, String key, String currentIndex, String currentType,
				String currentRouting) throws Exception {

			// For a plain update, an id that does not exist makes its item fail, which fails the
			// whole batch. For an upsert, the same source serves as the insert document.
			UpdateRequest updateRequest = new UpdateRequest();
			if (op == Operator.upsert) {
				IndexRequest indexRequest = new IndexRequest();
				indexRequest.source(source, XContentType.JSON);
				updateRequest.upsert(indexRequest);
			}
			updateRequest.id(key);
			updateRequest.index(currentIndex);
			updateRequest.type(currentType);
			updateRequest.routing(currentRouting);
			// doc is a partial document merged into the stored one, not a full replacement.
			updateRequest.doc(source, XContentType.JSON);
			if (bulkRequest == null)
				bulkRequest = new BulkRequest();
			bulkRequest.add(updateRequest);
			items.add(node);
		}

	};
	/**
	 * Assigned in bulk to serialize a node straight into jew; all handlers write their result
	 * nodes through it.
	 */
	JsonNodeToObject.JsonNodeToObjectHandler writeHandler;

	private MultiGetRequest multiGetRequest;
	/**
	 * At least 1, as enforced by the constructor.
	 */
	int batchSize;
	String index;
	Operator op;
	/**
	 * Default mapping type for nodes without one; ignored for servers of version 7 and up.
	 */
	String type;
	JsonEventWriter jew;
	protected IClient client;
	protected OutputStreamTransformer.OutputStreamTransformerStatisticHandler handler;

	/**
	 * Each branch creates the collection its handler queues into before calling bulk; a second
	 * call is rejected inside bulk.
	 */
	public void execute(InputStream is, String encoding, OutputStream os, String outEncoding) throws Exception {
		if (op == Operator.delete) {
			items = new ArrayList<Object>();
			bulk(is, encoding, currentDeleteHandler, os, outEncoding);
		} else if (op == Operator.get) {
			mapItems = new HashMap<String, Object>();
			bulk(is, encoding, currentGetHandler, os, outEncoding);
		} else if (op == Operator.insert) {
			items = new ArrayList<Object>();
			bulk(is, encoding, currentInsertHandler, os, outEncoding);
		} else if (op == Operator.update || op == Operator.upsert) {
			items = new ArrayList<Object>();
			bulk(is, encoding, currentUpdateHandler, os, outEncoding);
		} else if (op == Operator.search) {
			items = new ArrayList<Object>();
			bulk(is, encoding, internalSearchHandler, os, outEncoding);
		}
	}

	/**
	 * Builds settings by reflection from the static builder() of the named class and its
	 * nested Builder. Boolean values use put(String, boolean), and all others use put(String,
	 * String). A value of any other type makes invoke throw IllegalArgumentException.
	 */
	public Settings getSettings(String className, Map<String, Object> prop)
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// The builder class is found by its nested binary name; for example, className
		// "a.b.Settings" loads "a.b.Settings$Builder". A null prop builds empty settings.
		Class settingClass = Class.forName(className);
		Method settingsBuilderMethod = settingClass.getMethod("builder");
		Class settingsBuilderClass = Class.forName(className + "$Builder");
		Object settingsBuilderObject = settingsBuilderMethod.invoke(null);
		Method settingsBuilderPutMethodString = settingsBuilderClass.getMethod("put", String.class, String.class);
		Method settingsBuilderPutMethodBoolean = settingsBuilderClass.getMethod("put", String.class, boolean.class);
		if (prop != null) {
			for (Map.Entry<String, Object> entry : prop.entrySet()) {
				if (entry.getValue() instanceof Boolean)
					settingsBuilderPutMethodBoolean.invoke(settingsBuilderObject, entry.getKey(), entry.getValue());
				else
					settingsBuilderPutMethodString.invoke(settingsBuilderObject, entry.getKey(), entry.getValue());
			}
		}

		Method settingsBuilderBuildMethod = settingsBuilderClass.getMethod("build");
		return (Settings) settingsBuilderBuildMethod.invoke(settingsBuilderObject);

	}

	/**
	 * Every run wraps its output in one JSON array. The finally block ends that array and closes
	 * the writer and the client even after a failure; an error while closing the writer is only
	 * logged.
	 */
	private void bulk(InputStream is, String encoding, JsonNodeToObject.JsonNodeToObjectHandler handler,
			OutputStream os, String outEncoding) throws Exception {
		if (already) {
			throw new RuntimeException(Messages.getString("ElasticSearchOperation.7")); //$NON-NLS-1$
		}
		already = true;

		try {
			jew = new JsonEventWriter(os, outEncoding);
			jew.add(JSonEvent.createStartArray());
			writeHandler = new JsonNodeToObject.JsonNodeToObjectHandler() {

				@Override
				public void handleNode(Object node) {
					try {
						JsonNode.serialize(node, jew);
					} catch (XMLStreamException e) {
						throw new RuntimeException(e);
					}

				}

				@Override
				public void handleEnd() {
				}
			};
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("DECIMAL_AS_DOUBLE", true);
			properties.put("INTEGER_AS_LONG", true);
			if (op == Operator.search) {
				boolean foundOneOrMore = JsonUtils.jsonNodeToObject(is, encoding, "*/*", handler, properties);
				// If the input held no nodes, the template still runs once with an empty node and
				// no parameters.
				if (!foundOneOrMore) {
					// execute an empty search
					JsonUtils.jsonNodeToObject(new ByteArrayInputStream("[{}]".getBytes(encoding)), encoding, "*/*",
							handler, properties);
				}

			} else
				JsonUtils.jsonNodeToObject(is, encoding, "*/*", handler, properties);

		} finally {
			try {
				jew.add(JSonEvent.createEndArray());
				jew.close();
			} catch (Exception e) {
				logger.debug("unexpected", e);
			}
			getClient().close();
		}
	}

	/**
	 * Template for get, update and delete. handleNode reads id, index, type, routing and document,
	 * queues the request through doHandleNode, then calls batch(false), which flushes only when
	 * full. handleEnd calls batch(true) to flush whatever remains.
	 */
	private abstract class BaseJsonNodeToObjectHandler implements JsonNodeToObject.JsonNodeToObjectHandler {

		@Override
		public void handleNode(Object node) throws Exception {
			Map<String, Object> map = (Map<String, Object>) node;
			String key = (String) map.get("id");
			// getOrDefault falls back only when the key is absent.
			String currentIndex = (String) map.getOrDefault("index", index);
			String currentType = getVersion() >= 7 ? null : (String) map.getOrDefault("type", type);
			String currentRouting = (String) map.get("routing");
			// get, update and delete cannot proceed without an id.
			if (key == null)
				throw new RuntimeException(Messages.getString("ElasticSearchOperation.6")); //$NON-NLS-1$
			Map<String, Object> source = (Map<String, Object>) map.get("document");
			doHandleNode(node, source, key, currentIndex, currentType, currentRouting);
			batch(false);
		}

		protected abstract void doHandleNode(Object node, Map source, String key, String currentIndex,
				String currentType, String currentRouting) throws Exception;

		@Override
		public final void handleEnd() throws Exception {
			batch(true);

		}

		protected abstract void batch(boolean last) throws Exception;
	}

	/**
	 * Exact, case-insensitive match; a null protocol throws NullPointerException.
	 */
	protected static boolean isRestHttpProtocol(String protocol) {
		return protocol.equalsIgnoreCase("HTTP/REST");
	}

	protected void setFields(SearchSourceBuilder ssb, List list) {
		ssb.storedFields(list);
	}

	protected void setFields(SearchSourceBuilder ssb, String field) {
		ssb.storedField(field);
	}

	/**
	 * The map is turned back into JSON text and sent as a wrapper query, so its contents are
	 * parsed by the server, not here.
	 */
	protected void setPostFilter(SearchSourceBuilder ssb, Map map) throws XMLStreamException {
		if (map != null) {
			JsonNode jn = JsonNode.parse(map);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JsonNode.serialize(jn, baos, StandardCharsets.UTF_8.toString());
			String str = new String(baos.toByteArray(), StandardCharsets.UTF_8);
			QueryBuilder qb = QueryBuilders.wrapperQuery(str);
			ssb.postFilter(qb);
		}
	}

	/**
	 * Built once from SearchModule's named entries so parseAggregators can resolve aggregation
	 * type names such as terms.
	 */
	private static final NamedXContentRegistry AGGREGATION_PARSERS = new NamedXContentRegistry(
			new SearchModule(Settings.EMPTY, false, Collections.emptyList()).getNamedXContents());

	/**
	 * Parses the aggregations with Elasticsearch's own parsers and adds each to the request.
	 */
	protected void setAggregations(SearchSourceBuilder ssb, Map map) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JsonNode.serialize(JsonNode.parse(map), baos, StandardCharsets.UTF_8.toString());
		try (XContentParser parser = XContentType.JSON.xContent().createParser(AGGREGATION_PARSERS,
				DeprecationHandler.THROW_UNSUPPORTED_OPERATION, baos.toByteArray())) {
			// Moves the parser onto the opening object that parseAggregators expects. Parse
			// errors, including deprecated syntax under THROW_UNSUPPORTED_OPERATION, reach
			// searchSourceBuilder's catch, which then skips every aggregation.
			parser.nextToken();
			for (AggregationBuilder aggregation : AggregatorFactories.parseAggregators(parser)
					.getAggregatorFactories())
				ssb.aggregation(aggregation);
		}
	}

	protected void setQuery(SearchSourceBuilder ssb, Map map) throws XMLStreamException {
		if (map != null) {
			JsonNode jn = JsonNode.parse(map);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JsonNode.serialize(jn, baos, StandardCharsets.UTF_8.toString());
			String str = new String(baos.toByteArray(), StandardCharsets.UTF_8);
			QueryBuilder qb = QueryBuilders.wrapperQuery(str);
			ssb.query(qb);
		}
	}

	/**
	 * Integer and BigInteger values are milliseconds, and a string is parsed with Long.valueOf, so
	 * "500" means 500 ms. "5s" throws NumberFormatException and a Long throws ClassCastException;
	 * the caller logs and skips both.
	 */
	protected void setTimeout(SearchSourceBuilder ssb, Object timeout) {
		if (timeout != null) {
			if (timeout instanceof Integer) {
				ssb.timeout(TimeValue.timeValueMillis(((Integer) timeout).longValue()));
			} else if (timeout instanceof BigInteger)
				ssb.timeout(TimeValue.timeValueMillis(((BigInteger) timeout).longValue()));
			else
				ssb.timeout(TimeValue.timeValueMillis(Long.valueOf((String) timeout)));
		}
	}

	/**
	 * The builder is attached before it is filled, so the setters that follow act on this request.
	 */
	protected SearchSourceBuilder getSearchSourceBuilder(SearchRequest request) {
		SearchSourceBuilder source = new SearchSourceBuilder();
		request.source(source);
		return source;
	}

	protected abstract HitWrapper getHitWrapper();

	protected abstract int getVersion();

	/**
	 * Used for scroll requests with no explicit searchType and no aggregations.
	 */
	protected SearchType getSearchType() {
		return SearchType.DEFAULT;
	}

	protected OutputStreamTransformer.OutputStreamTransformerStatisticHandler getHandler() {
		return handler;
	}

	/**
	 * Only an OK status counts as found; NOT_FOUND returns false.
	 */
	protected boolean isDeletedFound(BulkItemResponse item) throws Exception {
		if (((DeleteResponse) item.getResponse()).status() == RestStatus.OK)
			return true;
		return false;
	}

	protected boolean isIndexCreated(BulkItemResponse item) throws Exception {
		if (item.status() == RestStatus.CREATED)
			return true;
		return false;
	}

	protected boolean isUpdateCreated(BulkItemResponse item) throws Exception {
		if (item.status() == RestStatus.CREATED)
			return true;
		return false;
	}

	/**
	 * Hits are read reflectively from the runtime class's getHits(). An empty array ends the
	 * scroll loop in the search handler.
	 */
	protected Object[] getHits(SearchResponse scrollResp) throws Exception {
		SearchHits currentHit = scrollResp.getHits();
		Method method = currentHit.getClass().getMethod("getHits");
		return (Object[]) method.invoke(currentHit);
	}

	/**
	 * Shared by the delete, insert and update handlers; its requests are cleared after each flush
	 * so it can be reused.
	 */
	BulkRequest bulkRequest;
	/**
	 * By default, hit documents are written as string values, not nested JSON.
	 */
	boolean parseHit = false;

	public void setParseHit(boolean parseHit) {
		this.parseHit = parseHit;
	}

	/**
	 * -1 means no limit. Otherwise the limit applies per input node across all scroll pages,
	 * because the hit counter is local to each handleNode call.
	 */
	int hitLimtSize = -1;

	public void setHitLimtSize(int hitLimtSize) {
		this.hitLimtSize = hitLimtSize;
	}
}
