package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Stand-in for the engine's JsonNode: holds a parsed value (Map, List, String, Number, Boolean or
 * null) and writes values as JSON.
 */
public class JsonNode {

	private final Object value;

	private JsonNode(Object value) {
		this.value = value;
	}

	public static JsonNode parse(Map<?, ?> map) {
		return new JsonNode(map);
	}

	public static JsonNode parse(String json, String encoding) throws IOException {
		return new JsonNode(JsonUtils.jsonNodeToObject(json));
	}

	/**
	 * Writes a JsonNode, a Map, a List, a String, a Number, a Boolean or null as events.
	 */
	public static void serialize(Object node, JsonEventWriter writer) throws XMLStreamException {
		if (node instanceof JsonNode) {
			serialize(((JsonNode) node).value, writer);
		} else if (node instanceof Map) {
			writer.add(JSonEvent.createStartObject());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
				writer.add(JSonEvent.createMember(String.valueOf(entry.getKey())));
				serialize(entry.getValue(), writer);
			}
			writer.add(JSonEvent.createEndObject());
		} else if (node instanceof List) {
			writer.add(JSonEvent.createStartArray());
			for (Object element : (List<?>) node) {
				serialize(element, writer);
			}
			writer.add(JSonEvent.createEndArray());
		} else if (node instanceof String) {
			writer.add(JSonEvent.createString((String) node));
		} else {
			writer.add(JSonEvent.createValue(String.valueOf(node)));
		}
	}

	public static void serialize(JsonNode node, OutputStream os, String encoding) throws XMLStreamException {
		JsonEventWriter writer = new JsonEventWriter(os, encoding);
		serialize((Object) node, writer);
		writer.close();
	}
}
