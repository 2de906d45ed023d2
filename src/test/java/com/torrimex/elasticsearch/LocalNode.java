package com.torrimex.elasticsearch;

import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;

/**
 * A real Elasticsearch node in this JVM, on 127.0.0.1, serving HTTP/REST and Transport. main()
 * starts one on 9200 and 9300 and runs until it is killed; the tests share one on free ports.
 */
public class LocalNode extends Node {

	private static LocalNode shared;

	private LocalNode(String httpPorts, String transportPorts) throws Exception {
		super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
				.put("path.home", Files.createTempDirectory("es-home").toString())
				.put("node.name", "local")
				.put("network.host", "127.0.0.1")
				.put("http.port", httpPorts)
				.put("transport.port", transportPorts)
				.put("discovery.type", "single-node")
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build(), Collections.emptyMap(), null, () -> "local"),
				Collections.singletonList(Netty4Plugin.class), true);
	}

	/**
	 * The node of the test run, started on the first call.
	 */
	public static synchronized LocalNode shared() throws Exception {
		if (shared == null) {
			shared = new LocalNode("19200-19299", "19300-19399");
			shared.start();
		}
		return shared;
	}

	public String httpUrl() {
		return "http://127.0.0.1:"
				+ injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
	}

	public String transportAddress() {
		return "127.0.0.1:"
				+ injector().getInstance(TransportService.class).boundAddress().publishAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		LocalNode node = new LocalNode("9200", "9300");
		node.start();
		System.out.println("HTTP/REST " + node.httpUrl() + ", Transport " + node.transportAddress());
		Thread.currentThread().join();
	}
}
