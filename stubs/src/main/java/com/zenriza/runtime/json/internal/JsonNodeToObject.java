package com.zenriza.runtime.json.internal;

/**
 * Stand-in for the engine's JsonNodeToObject: holds the handler that JsonUtils hands each node of
 * the input to.
 */
public class JsonNodeToObject {

	/**
	 * Receives each element read from the input, then the end of the input.
	 */
	public interface JsonNodeToObjectHandler {
		void handleNode(Object node) throws Exception;

		void handleEnd() throws Exception;
	}
}
