package com.zenriza.engine.common.tools;

import java.util.Map;
import java.util.Set;

/**
 * Exposes the properties field of the OutputStreamTransformer to subclasses outside the engine.
 */
public abstract class HackedOutputStreamTransformer extends OutputStreamTransformer {

	/**
	 * retrieve all the properties set on the OutputStreamTransformer
	 * 
	 * @return the entry set of the properties Map
	 */
	public Set<Map.Entry<String, String>> getProperties() {
		return properties.entrySet();
	}

}
