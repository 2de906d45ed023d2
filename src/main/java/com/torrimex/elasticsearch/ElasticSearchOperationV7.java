/*
 * Adapts the generic Elasticsearch operation to version 7. The constructor hands the batch, query,
 * paging and statistics settings to ElasticSearchOperation, clears the type settings, and creates
 * either an HTTP REST client or a transport client according to the protocol. Search hits are read
 * through one reusable HitWrapper that finds each hit's accessors by reflection, so the base class
 * can read id, index, score, type and source bytes from any hit object that has those methods.
 */
package com.torrimex.elasticsearch;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.semarchy.xdi.elasticsearch.core.Authentication;
import com.semarchy.xdi.elasticsearch.core.SslStore;
import com.torrimex.elasticsearch.client.HttpRestClientV7;
import com.torrimex.elasticsearch.client.TransportClientV7;
import com.torrimex.elasticsearch.objects.HitWrapper;

import java.lang.reflect.Method;
import java.util.Map;

import org.elasticsearch.action.search.SearchType;

public class ElasticSearchOperationV7 extends ElasticSearchOperation {

	public ElasticSearchOperationV7(String transportAdresses, String clusterName, int batchSize, String index,
			String type, ElasticSearchOperation.Operator op, String query, int from, int size, SearchType searchType, int keepAliveTime,
			Map<String, Object> props, String pluginClassName, String httpUrl, Authentication authentication, String protocol,OutputStreamTransformer.OutputStreamTransformerStatisticHandler h, SslStore sslStore) throws Exception {
		super(batchSize, index, op, query, from, size, searchType, keepAliveTime, props, pluginClassName,h );
		// The type argument is not forwarded, so every V7 operation runs with a null type and an
		// empty types array.
		this.type = null;
		types = new String[0];
		boolean httpRestProtocol = isRestHttpProtocol(protocol);
		// Only one side of the arguments is used: the HTTP client ignores transportAdresses and
		// clusterName, and the transport client ignores httpUrl, authentication and sslStore.
		client = httpRestProtocol ? new HttpRestClientV7(httpUrl, authentication,sslStore)
				: new TransportClientV7(pluginClass, transportAdresses, clusterName, props);

	}

	/**
	 * Shared, stateful wrapper: setHit must run before any getter, because the Method fields stay
	 * null until then, and each later setHit replaces both the methods and the current hit.
	 */
	HitWrapper hitWrapper = new HitWrapper() {

		Method getType;
		Method getScore;
		Method getIndex;
		Method getId;
		Method hasSource;
		Method sourceRef;
		Method toBytes;

		Object hit;

		@Override
		public byte[] source() throws Exception {
			Object o = sourceRef.invoke(hit);
			// toBytes was looked up on the source reference's own type with that type as its
			// parameter, and it is invoked with a null target, so it must be a static method
			// returning byte[].
			byte[] bt = (byte[]) toBytes.invoke(null, o);
			return bt;
		}

		@Override
		public void setHit(Object hit) throws Exception {
			sourceRef = hit.getClass().getMethod("getSourceRef");
			// Every lookup uses getMethod, so each accessor must be public; a missing one throws
			// NoSuchMethodException and leaves the previous hit in place.
			toBytes = sourceRef.getReturnType().getMethod("toBytes", sourceRef.getReturnType());
			getType = hit.getClass().getMethod("getType");
			getScore = hit.getClass().getMethod("getScore");
			getIndex = hit.getClass().getMethod("getIndex");
			getId = hit.getClass().getMethod("getId");
			hasSource = hit.getClass().getMethod("hasSource");
			this.hit = hit;
		}

		@Override
		public String getType() throws Exception {
			return (String) getType.invoke(hit);
		}

		@Override
		public float getScore() throws Exception {
			// The boxed Float is unboxed on return, so a null score would throw
			// NullPointerException.
			return (Float) getScore.invoke(hit);
		}

		@Override
		public String getIndex() throws Exception {
			return (String) getIndex.invoke(hit);
		}

		@Override
		public String getId() throws Exception {
			return (String) getId.invoke(hit);
		}

		@Override
		public boolean isSourceEmpty() throws Exception {
			// Inverts hasSource, so a hit that carries a source reports false here.
			return !(Boolean) hasSource.invoke(hit);
		}

	};

	@Override
	protected HitWrapper getHitWrapper() {
		return hitWrapper;
	}

	@Override
	protected int getVersion() {
		return 7;
	}

}
