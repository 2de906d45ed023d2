package com.zenriza.runtime.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Stand-in for the engine's JsonEventWriter: writes JSonEvents as JSON text, with the separators
 * that JSON needs. Closing it closes what is still open.
 */
public class JsonEventWriter {

	private final JsonGenerator generator;

	public JsonEventWriter(OutputStream os, String encoding) {
		try {
			generator = new JsonFactory().createGenerator(new OutputStreamWriter(os, encoding));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void add(JSonEvent event) {
		try {
			switch (event.kind) {
			case START_OBJECT:
				generator.writeStartObject();
				break;
			case END_OBJECT:
				generator.writeEndObject();
				break;
			case START_ARRAY:
				generator.writeStartArray();
				break;
			case END_ARRAY:
				generator.writeEndArray();
				break;
			case MEMBER:
				generator.writeFieldName(event.text);
				break;
			case STRING:
				generator.writeString(event.text);
				break;
			default:
				generator.writeRawValue(event.text);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		try {
			generator.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
