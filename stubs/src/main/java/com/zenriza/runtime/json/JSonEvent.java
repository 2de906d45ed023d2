package com.zenriza.runtime.json;

/**
 * Stand-in for the engine's JSonEvent: one step of a JSON document, written by JsonEventWriter.
 */
public class JSonEvent {

	enum Kind {
		START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, MEMBER, STRING, VALUE
	}

	final Kind kind;
	final String text;

	private JSonEvent(Kind kind, String text) {
		this.kind = kind;
		this.text = text;
	}

	public static JSonEvent createStartObject() {
		return new JSonEvent(Kind.START_OBJECT, null);
	}

	public static JSonEvent createEndObject() {
		return new JSonEvent(Kind.END_OBJECT, null);
	}

	public static JSonEvent createStartArray() {
		return new JSonEvent(Kind.START_ARRAY, null);
	}

	public static JSonEvent createEndArray() {
		return new JSonEvent(Kind.END_ARRAY, null);
	}

	public static JSonEvent createMember(String name) {
		return new JSonEvent(Kind.MEMBER, name);
	}

	/** A string value, written quoted and escaped. */
	public static JSonEvent createString(String text) {
		return new JSonEvent(Kind.STRING, text);
	}

	/** A value written as it is: a number, true, false, null or JSON text. */
	public static JSonEvent createValue(String text) {
		return new JSonEvent(Kind.VALUE, text);
	}
}
