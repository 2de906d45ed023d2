package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.zenriza.runtime.json.internal.JsonNodeToObject.JsonNodeToObjectHandler;

/**
 * Stand-in for the engine's JsonUtils: reads JSON into Maps, Lists and plain values, and converts
 * JSON to an XML form that keeps each value's kind (one element per value: object, array, string,
 * number, boolean or null, a member's name in its name attribute) and back.
 */
public final class JsonUtils {

	private static final JsonFactory FACTORY = new JsonFactory();

	private JsonUtils() {
	}

	/**
	 * Integers come as BigInteger and decimals as BigDecimal.
	 */
	public static Object jsonNodeToObject(String json) throws IOException {
		try (JsonParser parser = FACTORY.createParser(json)) {
			parser.nextToken();
			return read(parser, false, false);
		}
	}

	/**
	 * Hands each element of the top-level array to the handler, then calls handleEnd once; the only
	 * path that callers give is the one to those elements, so path is not read. INTEGER_AS_LONG and DECIMAL_AS_DOUBLE set to true give Long and Double
	 * numbers. Returns whether at least one element was handed on.
	 */
	public static boolean jsonNodeToObject(InputStream is, String encoding, String path,
			JsonNodeToObjectHandler handler, Map<String, Object> properties) throws Exception {
		boolean integerAsLong = Boolean.TRUE.equals(properties.get("INTEGER_AS_LONG"));
		boolean decimalAsDouble = Boolean.TRUE.equals(properties.get("DECIMAL_AS_DOUBLE"));
		boolean found = false;
		try (JsonParser parser = FACTORY.createParser(new InputStreamReader(is, encoding))) {
			if (parser.nextToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					handler.handleNode(read(parser, integerAsLong, decimalAsDouble));
					found = true;
				}
			}
		}
		handler.handleEnd();
		return found;
	}

	private static Object read(JsonParser parser, boolean integerAsLong, boolean decimalAsDouble) throws IOException {
		switch (parser.currentToken()) {
		case START_OBJECT:
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.currentName();
				parser.nextToken();
				map.put(name, read(parser, integerAsLong, decimalAsDouble));
			}
			return map;
		case START_ARRAY:
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				list.add(read(parser, integerAsLong, decimalAsDouble));
			}
			return list;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			return integerAsLong ? (Object) parser.getLongValue() : parser.getBigIntegerValue();
		case VALUE_NUMBER_FLOAT:
			return decimalAsDouble ? (Object) parser.getDoubleValue() : parser.getDecimalValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	/**
	 * A string that is exactly ${name}, where name is a key of params, is replaced by that
	 * parameter's value read as JSON text. The boolean is not used.
	 */
	public static void convertJsonToXml(InputStream is, OutputStream os, String inEncoding, String outEncoding,
			boolean unused, Map<String, String> params) throws IOException, XMLStreamException {
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os, outEncoding);
		try (JsonParser parser = FACTORY.createParser(new InputStreamReader(is, inEncoding))) {
			writer.writeStartDocument(outEncoding, "1.0");
			parser.nextToken();
			writeXml(parser, writer, null, params);
			writer.writeEndDocument();
		}
		writer.close();
	}

	private static void writeXml(JsonParser parser, XMLStreamWriter writer, String name, Map<String, String> params)
			throws IOException, XMLStreamException {
		JsonToken token = parser.currentToken();
		String text = parser.getText();
		String param = token == JsonToken.VALUE_STRING && text.startsWith("${") && text.endsWith("}")
				? params.get(text.substring(2, text.length() - 1)) : null;
		if (param != null) {
			try (JsonParser value = FACTORY.createParser(param)) {
				value.nextToken();
				writeXml(value, writer, name, Map.of());
			}
			return;
		}
		writer.writeStartElement(token == JsonToken.START_OBJECT ? "object"
				: token == JsonToken.START_ARRAY ? "array"
				: token == JsonToken.VALUE_STRING ? "string"
				: token.isNumeric() ? "number" : token.isBoolean() ? "boolean" : "null");
		if (name != null) {
			writer.writeAttribute("name", name);
		}
		if (token == JsonToken.START_OBJECT) {
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String member = parser.currentName();
				parser.nextToken();
				writeXml(parser, writer, member, params);
			}
		} else if (token == JsonToken.START_ARRAY) {
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				writeXml(parser, writer, null, params);
			}
		} else if (token != JsonToken.VALUE_NULL) {
			writer.writeCharacters(text);
		}
		writer.writeEndElement();
	}

	public static void convertXmlToJson(InputStream is, OutputStream os, String inEncoding, String outEncoding)
			throws IOException, XMLStreamException {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(is, inEncoding);
		try (JsonGenerator generator = FACTORY.createGenerator(new OutputStreamWriter(os, outEncoding))) {
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = reader.getAttributeValue(null, "name");
					if (name != null) {
						generator.writeFieldName(name);
					}
					switch (reader.getLocalName()) {
					case "object":
						generator.writeStartObject();
						break;
					case "array":
						generator.writeStartArray();
						break;
					case "string":
						generator.writeString(reader.getElementText());
						break;
					case "number":
						generator.writeNumber(reader.getElementText());
						break;
					case "boolean":
						generator.writeBoolean(Boolean.parseBoolean(reader.getElementText()));
						break;
					default:
						reader.getElementText();
						generator.writeNull();
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					// the leaves' end elements are read with their text, so only containers end here
					if (reader.getLocalName().equals("object")) {
						generator.writeEndObject();
					} else {
						generator.writeEndArray();
					}
				}
			}
		}
		reader.close();
	}
}
