/*
 * Runs each operator of ElasticSearchOutputStreamTransformer against the one LocalNode that all
 * tests share, each test in an index of its own name. http() and search() build the property map
 * the engine would set, transformer() applies it and routes each reported statistic into
 * statistics, and run() pipes a JSON array of rows through transform and parses the output array
 * back. The stub JsonUtils parse gives integers as BigInteger and decimals as BigDecimal, so the
 * assertions compare with those types.
 */
package com.torrimex.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.common.settings.Settings;

import org.junit.jupiter.api.Test;

import com.zenriza.runtime.json.JsonUtils;

/**
 * One test a job, through the transformer as the engine joins it.
 */
class ElasticSearchOutputStreamTransformerTest {

	/**
	 * Three documents named abc (ids 1 and 2 aged 5, id 3 aged 6) and one def aged 5, so abc with
	 * age 5 matches two, def with age 5 one, and a terms aggregation on name counts abc 3 and def
	 * 1.
	 */
	static final String ROWS = "[{\"id\":\"1\",\"document\":{\"name\":\"abc\",\"age\":5}},"
			+ "{\"id\":\"2\",\"document\":{\"name\":\"abc\",\"age\":5}},"
			+ "{\"id\":\"3\",\"document\":{\"name\":\"abc\",\"age\":6}},"
			+ "{\"id\":\"4\",\"document\":{\"name\":\"def\",\"age\":5}}]";

	/**
	 * Long::sum adds repeated reports of one name, so a count covers every run in the same test
	 * unless cleared.
	 */
	final Map<String, Long> statistics = new HashMap<>();
	final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Version 7 over HTTP/REST to the shared node with type _doc; callers add or override entries
	 * before passing the map on.
	 */
	static Map<String, String> http(String operator, String index) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put("version", "7");
		properties.put("protocol", "HTTP/REST");
		properties.put("httpUrl", LocalNode.shared().httpUrl());
		properties.put("httpUser", "");
		properties.put("operator", operator);
		properties.put("indexes", index);
		properties.put("types", "_doc");
		return properties;
	}

	static Map<String, String> search(String index, String query) throws Exception {
		Map<String, String> properties = http("search", index);
		properties.put("query", query);
		return properties;
	}

	ElasticSearchOutputStreamTransformer transformer(Map<String, String> properties) {
		ElasticSearchOutputStreamTransformer transformer = new ElasticSearchOutputStreamTransformer();
		properties.forEach(transformer::setProperty);
		transformer.setStatisticHandler((name, value) -> statistics.merge(name, value, Long::sum));
		return transformer;
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> run(Map<String, String> properties, String rows) throws Exception {
		output.reset();
		transformer(properties).transform(new ByteArrayInputStream(rows.getBytes(StandardCharsets.UTF_8)), output);
		return (List<Map<String, Object>>) JsonUtils.jsonNodeToObject(output.toString(StandardCharsets.UTF_8));
	}

	/** Inserts ROWS into a new index and makes them searchable. */
	void index(String index) throws Exception {
		run(http("insert", index), ROWS);
		// Elasticsearch makes new documents searchable only after a refresh, so without it a
		// search right after the insert could find nothing.
		LocalNode.shared().client().admin().indices().prepareRefresh(index).get();
	}

	@Test
	void insertOverHttpFillsInIdsAndCountsCreated() throws Exception {
		Map<String, String> properties = http("insert", "insert");
		properties.put("httpPassword", "unused");
		List<Map<String, Object>> rows = run(properties,
				"[{\"id\":\"a\",\"document\":{\"n\":1}},{\"document\":{\"n\":2}}]");
		assertEquals(2, rows.size());
		assertEquals("a", rows.get(0).get("id"));
		// The second input row had no id, so only the presence of a filled-in id is checked.
		assertNotNull(rows.get(1).get("id"));
		assertEquals("insert", rows.get(1).get("index"));
		assertEquals(true, rows.get(0).get("created"));
		assertEquals(true, rows.get(1).get("created"));
		assertEquals(2L, statistics.get("ESEARCH_INSERT"));
	}

	@Test
	void getAnnotatesFoundRowsAndLeavesMissingOnesWithAnApiKey() throws Exception {
		run(http("insert", "get"), "[{\"id\":\"a\",\"document\":{\"n\":1}}]");
		Map<String, String> properties = http("get", "get");
		properties.put("authenticationMethod", "API Key");
		properties.put("apiKeyId", "id");
		properties.put("apiKeySecret", "secret");
		List<Map<String, Object>> rows = run(properties,
				"[{\"id\":\"a\"},{\"id\":\"missing\"},{\"id\":\"b\",\"index\":\"no-such-index\"}]");
		assertEquals("get", rows.get(0).get("index"));
		assertEquals(BigInteger.ONE, rows.get(0).get("version"));
		assertEquals(true, rows.get(0).get("found"));
		assertEquals(Map.of("n", BigInteger.ONE), rows.get(0).get("document"));
		// A missing id and an index that does not exist both give the input row back unchanged,
		// with no found key, and only the one found row adds to ESEARCH_GET.
		assertEquals(Map.of("id", "missing"), rows.get(1));
		assertEquals(Map.of("id", "b", "index", "no-such-index"), rows.get(2));
		assertEquals(1L, statistics.get("ESEARCH_GET"));
	}

	@Test
	void updateMergesAndUpsertCreates() throws Exception {
		run(http("insert", "update"), "[{\"id\":\"a\",\"document\":{\"n\":1,\"m\":1}}]");
		// Clearing drops the ESEARCH_INSERT of the setup insert, so the upsert below is what makes
		// it 1.
		statistics.clear();
		List<Map<String, Object>> rows = run(http("update", "update"), "[{\"id\":\"a\",\"document\":{\"m\":2}}]");
		assertEquals(false, rows.get(0).get("created"));
		assertEquals(1L, statistics.get("ESEARCH_UPDATE"));
		rows = run(http("upsert", "update"), "[{\"id\":\"b\",\"document\":{\"m\":3}}]");
		assertEquals(true, rows.get(0).get("created"));
		assertEquals(1L, statistics.get("ESEARCH_INSERT"));
		rows = run(http("get", "update"), "[{\"id\":\"a\"},{\"id\":\"b\"}]");
		// The update merged {m:2} into {n:1,m:1}, keeping n, while the upsert of the missing id b
		// created a document from {m:3} alone.
		assertEquals(Map.of("n", BigInteger.ONE, "m", BigInteger.TWO), rows.get(0).get("document"));
		assertEquals(Map.of("m", BigInteger.valueOf(3)), rows.get(1).get("document"));
	}

	@Test
	void deleteTellsFoundFromMissing() throws Exception {
		run(http("insert", "delete"), "[{\"id\":\"a\",\"document\":{\"n\":1}}]");
		List<Map<String, Object>> rows = run(http("delete", "delete"), "[{\"id\":\"a\"},{\"id\":\"missing\"}]");
		assertEquals(true, rows.get(0).get("found"));
		// A delete of a missing id still gives a row, with found false, but only the deleted one
		// adds to ESEARCH_DELETE.
		assertEquals(false, rows.get(1).get("found"));
		assertEquals(1L, statistics.get("ESEARCH_DELETE"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void searchFillsPlaceholdersPerRowAndScrollsEveryPage() throws Exception {
		index("search");
		// With size 1 each page holds one hit, so abc/5 needs two pages for ids 1 and 2, and def/5
		// gives id 4: 3 hits in all.
		String query = "{\"size\":1,\"query\":{\"bool\":{\"must\":[{\"term\":{\"name.keyword\":\"${name}\"}},"
				+ "{\"term\":{\"age\":\"${age}\"}}]}}}";
		List<Map<String, Object>> rows = run(search("search", query),
				"[{\"name\":\"abc\",\"age\":5},{\"name\":\"def\",\"age\":5}]");
		assertEquals(2, rows.size());
		assertEquals("abc", rows.get(0).get("name"));
		List<Map<String, Object>> hits = (List<Map<String, Object>>) rows.get(0).get("hits");
		assertEquals(2, hits.size());
		assertEquals(Map.of("name", "abc", "age", BigInteger.valueOf(5)), hits.get(0).get("document"));
		assertEquals(1, ((List<?>) rows.get(1).get("hits")).size());
		assertEquals(3L, statistics.get("ESEARCH_HIT"));

		Map<String, String> properties = search("search", query);
		// hitLimitSize 1 stops after one hit although two match.
		properties.put("hitLimitSize", "1");
		properties.put("parseHit", "true");
		rows = run(properties, "[{\"name\":\"abc\",\"age\":5}]");
		hits = (List<Map<String, Object>>) rows.get(0).get("hits");
		assertEquals(1, hits.size());
		assertEquals(Map.of("name", "abc", "age", BigInteger.valueOf(5)), hits.get(0).get("document"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void searchReturnsTermsAggregationBuckets() throws Exception {
		index("aggregations");
		// Empty input still yields one output row: match_all returns all 4 documents, and the
		// buckets come largest count first.
		List<Map<String, Object>> rows = run(search("aggregations",
				"{\"query\":{\"match_all\":{}},\"aggs\":{\"names\":{\"terms\":{\"field\":\"name.keyword\"}}}}"), "");
		assertEquals(1, rows.size());
		assertEquals(4, ((List<?>) rows.get(0).get("hits")).size());
		Map<String, Object> names = (Map<String, Object>) ((Map<String, Object>) rows.get(0).get("aggregations"))
				.get("names");
		assertEquals(List.of(Map.of("key", "abc", "doc_count", BigInteger.valueOf(3)),
				Map.of("key", "def", "doc_count", BigInteger.ONE)), names.get("buckets"));
	}

	@Test
	void transportInsertsAndGetsThroughXPackClient() throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put("transportAddresses", LocalNode.shared().transportAddress());
		// elasticsearch is the default cluster name, and LocalNode sets none.
		properties.put("cluster", "elasticsearch");
		properties.put("operator", "insert");
		properties.put("indexes", "transport");
		properties.put("types", "_doc");
		List<Map<String, Object>> rows = run(properties, "[{\"id\":\"a\",\"document\":{\"n\":1}}]");
		assertEquals(true, rows.get(0).get("created"));
		properties.put("operator", "get");
		properties.put("property.xpack.security.user", "elastic:changeme");
		rows = run(properties, "[{\"id\":\"a\"}]");
		assertEquals(true, rows.get(0).get("found"));
	}

	@Test
	void interruptEndsTheSearchWithAClosedArray() throws Exception {
		index("interrupt");
		ElasticSearchOutputStreamTransformer transformer = transformer(
				search("interrupt", "{\"size\":1,\"query\":{\"match_all\":{}}}"));
		// The first reported statistic interrupts the transformer; the assertions below expect the
		// search to end after one hit with its arrays still closed.
		transformer.setStatisticHandler((name, value) -> transformer.interrupt());
		output.reset();
		Exception e = assertThrows(Exception.class,
				() -> transformer.transform(new ByteArrayInputStream(new byte[0]), output));
		assertTrue(e.getCause() instanceof InterruptedException);
		// Clears any interrupt status left on this thread so it does not carry into later tests.
		Thread.interrupted();
		List<?> rows = (List<?>) JsonUtils.jsonNodeToObject(output.toString(StandardCharsets.UTF_8));
		assertEquals(1, ((List<?>) ((Map<?, ?>) rows.get(0)).get("hits")).size());
	}

	@Test
	void errorsReadAsSentences() throws Exception {
		Map<String, String> properties = http("insert", "errors");
		// Each step fixes the property behind the previous error so the next check is reached.
		properties.remove("indexes");
		assertEquals("The mandatory property indexes is missing.",
				assertThrows(RuntimeException.class, () -> run(properties, "[]")).getMessage());
		properties.put("indexes", "errors");
		properties.put("version", "seven");
		assertEquals("The version property must be a number.",
				assertThrows(NumberFormatException.class, () -> run(properties, "[]")).getMessage());
		properties.put("version", "7");
		properties.put("batchSize", "0");
		assertEquals("batchSize must be at least 1.",
				assertThrows(RuntimeException.class, () -> run(properties, "[]")).getMessage());
		properties.put("batchSize", "1");
		properties.put("operator", "get");
		assertEquals("An input row has no id.",
				assertThrows(RuntimeException.class, () -> run(properties, "[{}]")).getMessage());
		properties.put("indexes", "errors,others");
		assertEquals("get does not accept a comma-separated list of indexes; only search does.",
				assertThrows(RuntimeException.class, () -> run(properties, "[]")).getMessage());
		assertEquals("search needs a non-empty query.",
				assertThrows(RuntimeException.class, () -> run(search("errors", ""), "[]")).getMessage());
	}

	@SuppressWarnings("unchecked")
	List<Object> scores(Map<String, String> properties) throws Exception {
		// A search with empty input gives one row; this returns its hits' scores in the order
		// returned.
		List<Map<String, Object>> hits = (List<Map<String, Object>>) run(properties, "").get(0).get("hits");
		return hits.stream().map(hit -> hit.get("score")).collect(Collectors.toList());
	}

	@Test
	void searchRequestTakesFractionalMinScoreAndSearchType() throws Exception {
		index("rules");
		String should = "\"query\":{\"bool\":{\"should\":[{\"term\":{\"name.keyword\":\"abc\"}},"
				+ "{\"term\":{\"age\":5}}]}}";
		List<Object> scores = scores(search("rules", "{" + should + "}"));
		// Ids 1 and 2 match both should terms and ids 3 and 4 one each, so the midpoint of the
		// second and third scores, a fraction, as min_score keeps just two hits.
		BigDecimal between = ((BigDecimal) scores.get(1)).add((BigDecimal) scores.get(2)).divide(BigDecimal.valueOf(2));
		assertEquals(2, scores(search("rules", "{" + should + ",\"min_score\":" + between + "}")).size());

		// two indexes of one shard each score alike only when the terms are counted over both
		run(http("insert", "dfs"), "[{\"id\":\"a\",\"document\":{\"name\":\"abc\"}}]");
		LocalNode.shared().client().admin().indices().prepareRefresh("dfs").get();
		Map<String, String> properties = search("dfs,rules", "{\"query\":{\"term\":{\"name.keyword\":\"abc\"}}}");
		// dfs holds one abc document and rules three of four, so per-index term statistics give
		// the hits two distinct scores; DFS_QUERY_THEN_FETCH leaves one.
		assertEquals(2, new HashSet<>(scores(properties)).size());
		properties.put("searchType", "DFS_QUERY_THEN_FETCH");
		assertEquals(1, new HashSet<>(scores(properties)).size());
	}

	@Test
	void getSettingsBuildsElasticsearch7Settings() throws Exception {
		ElasticSearchOutputStreamTransformer transformer = transformer(http("get", "settings"));
		// transform runs on empty input before esb is read; getSettings gets the full name of the
		// Elasticsearch 7 Settings class with a string and a boolean entry, both read back below.
		transformer.transform(new ByteArrayInputStream(new byte[0]), output);
		Settings settings = transformer.esb.getSettings("org.elasticsearch.common.settings.Settings",
				Map.of("name", "value", "enabled", true));
		assertEquals("value", settings.get("name"));
		assertTrue(settings.getAsBoolean("enabled", false));
	}
}
