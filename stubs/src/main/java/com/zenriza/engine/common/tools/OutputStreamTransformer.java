package com.zenriza.engine.common.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the data-integration engine's OutputStreamTransformer: the engine sets the
 * properties and the statistic handler, then pipes the input stream through transform.
 */
public abstract class OutputStreamTransformer {

	/**
	 * Receives the counts that a transformer reports, each under a name.
	 */
	public interface OutputStreamTransformerStatisticHandler {
		void handle(String name, long value);
	}

	protected Map<String, String> properties = new HashMap<String, String>();

	private OutputStreamTransformerStatisticHandler statisticHandler;

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public OutputStreamTransformerStatisticHandler getStatisticHandler() {
		return statisticHandler;
	}

	public void setStatisticHandler(OutputStreamTransformerStatisticHandler statisticHandler) {
		this.statisticHandler = statisticHandler;
	}

	public abstract void transform(InputStream inputStream, OutputStream outputStream) throws Exception;

	public void interrupt() {
	}
}
