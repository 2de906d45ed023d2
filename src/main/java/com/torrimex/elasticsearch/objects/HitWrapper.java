/*
 * Declares an interface that exposes an untyped search hit through index, type, id, score and raw
 * source accessors.
 */
package com.torrimex.elasticsearch.objects;

public interface HitWrapper {
	/**
	 * Takes the hit as Object, so the compiler does not check the hit's type.
	 */
	public void setHit(Object hit) throws Exception;
	public String getIndex() throws Exception;
	public String getType() throws Exception;
	public String getId() throws Exception;
	public float getScore() throws Exception;
	public byte[] source() throws Exception;
	public boolean isSourceEmpty() throws Exception;
}
