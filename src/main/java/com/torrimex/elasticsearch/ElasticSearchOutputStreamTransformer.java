/*
 * Turns the transformer's string properties into the settings of an ElasticSearchOperationV7 and
 * runs it, streaming from the input to the output in UTF-8. The properties cover the connection
 * (version, addresses, protocol, URL, cluster), the operator and query, key and trust stores,
 * authentication, and free-form "property." entries passed on as client settings. The operation is
 * kept in esb so that interrupt can stop a running transform; before transform has created it,
 * interrupt does nothing.
 */
package com.torrimex.elasticsearch;

import com.zenriza.engine.common.tools.HackedOutputStreamTransformer;
import com.semarchy.xdi.elasticsearch.core.Authentication;
import com.semarchy.xdi.elasticsearch.core.SslStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.search.SearchType;

public class ElasticSearchOutputStreamTransformer extends HackedOutputStreamTransformer {

	ElasticSearchOperation esb;

	/**
	 * Fails only when the value is missing, required and without a default; a required key that
	 * has a default never throws, and the default is returned when the key is absent.
	 */
	public String getProperty(String key, boolean mustExists, String defaultValue) {
		String v = getProperty(key);
		if (v == null && mustExists && defaultValue == null) {
			throw new RuntimeException(Messages.getString("ElasticSearchOutputStreamTransformer.0") + key + Messages.getString("ElasticSearchOutputStreamTransformer.1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (v == null)
			v = defaultValue;
		return v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void interrupt() {
		if (esb != null) {
			esb.interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void transform(InputStream inputStream, OutputStream outputStream) throws Exception {
		int version = getVersion(getProperty("version"));
		// Addresses are required when the normalized version is below 5, which includes the -1
		// returned for a missing version.
		String transportAdresses = getProperty("transportAddresses", version < 5, null);
		// getVersion never returns more than 7, so protocol is never required here and falls back
		// to "Transport".
		String protocol = getProperty("protocol", version > 7, "Transport");
		String httpUrl = getProperty("httpUrl", false, null);
		String clusterName = getProperty("cluster", false, null);
		int batchSize = Integer.valueOf(getProperty("batchSize", false, "100"));
		// Operator.valueOf needs the exact constant name and throws IllegalArgumentException for
		// anything else, with "get" used when the key is absent.
		ElasticSearchOperation.Operator operator = ElasticSearchOperation.Operator.valueOf(getProperty("operator", false, "get"));
		// Indexes and types are mandatory for every operator except search, while the query below
		// is mandatory only for search.
		String index = getProperty("indexes", operator != ElasticSearchOperation.Operator.search, null);
		String type = getProperty("types", operator != ElasticSearchOperation.Operator.search, null);

		String query = getProperty("query", operator == ElasticSearchOperation.Operator.search, null);
		String _from = getProperty("searchFrom", false, null);
		int from = _from == null ? 0 : Integer.valueOf(_from);
		String _size = getProperty("searchSize", false, null);
		// Unset paging gives from 0 and size -1.
		int size = _size == null ? -1 : Integer.valueOf(_size);
		String _searchType = getProperty("searchType", false, "AUTO");
		// AUTO means no explicit search type
		if (_searchType.equals("AUTO")) {
			_searchType = null;
		}
		SearchType searchType = _searchType != null ? SearchType.valueOf(_searchType) : null;
		String _keepAlive = getProperty("keepAliveTime", false, null);
		String _parseHit = getProperty("parseHit", false, "false");
		boolean parseHit = _parseHit != null ? Boolean.valueOf(_parseHit) : false;
		String _hitLimtSize = getProperty("hitLimitSize", false, "-1");
		int hitLimtSize = _hitLimtSize != null ? Integer.valueOf(_hitLimtSize) : -1;
		
		
		boolean securityEnable = Boolean.valueOf(getProperty("securityEnable", false, "false"));
		String securityPluginClass = getProperty("securityPluginClass", false, null);
		
		String keystoreFilepath = getProperty("keystoreFilepath", false, null);
		String keystoreType = getProperty("keystoreType", false, null);
		String keystorePassword = getProperty("keystorePassword", false, null);
		SslStore.Store keyStore = new SslStore.Store(keystoreFilepath, keystoreType, keystorePassword);
		String truststoreFilepath = getProperty("truststoreFilepath", false, null);
		String truststoreType = getProperty("truststoreType", false, null);
		String truststorePassword = getProperty("truststorePassword", false, null);
		SslStore.Store trustStore = new SslStore.Store(truststoreFilepath, truststoreType, truststorePassword);
		boolean enableCertificateValidation = Boolean.valueOf(getProperty("enableCertificateValidation", false, "true"));
		SslStore sslStore = new SslStore(keyStore, trustStore, enableCertificateValidation);
		
		String authenticationMethod = getProperty("authenticationMethod", false, null);
		// Only the exact text "API Key" selects key authentication; any other or missing method
		// reads httpUser and httpPassword instead.
		boolean useApiKey = "API Key".equals(authenticationMethod);
		String idMarkup = useApiKey ? "apiKeyId" : "httpUser";
		String secretMarkup = useApiKey ? "apiKeySecret" : "httpPassword";
		String id = getProperty(idMarkup, false, null);
		String secret = getProperty(secretMarkup, false, null);
		Authentication authentication = new Authentication(useApiKey, id, secret);
		
		
		if (!securityEnable) {
			securityPluginClass = null;
		}
		
		Map<String, Object> props = new HashMap<>();
		for (Map.Entry<String, String> e : getProperties()) {
			// Keeps non-empty "property." entries without the prefix, so "property.client.sniff"
			// with "true" becomes key "client.sniff" with Boolean true; any other text, including
			// "TRUE", stays a String.
			if (e.getValue() != null && !e.getValue().isEmpty() && e.getKey().startsWith("property.")) {
				String key = e.getKey().substring("property.".length());
				// Keys under this ssl transport prefix are dropped unless securityEnable is true.
				if (key.startsWith("searchguard.ssl.transport.") && !securityEnable) {
				} else {
					if (e.getValue().equals("true") || e.getValue().equals("false"))
						props.put(key, Boolean.valueOf(e.getValue()));
					else
						props.put(key, e.getValue());
				}
			}
		}
		// The keep-alive defaults to 60000 when unset.
		int keepAlive = _keepAlive == null ? 60000 : Integer.valueOf(_keepAlive);

		// esb is assigned before execute so that interrupt can reach the running operation.
		esb = new ElasticSearchOperationV7(transportAdresses, clusterName, batchSize, index, type, operator, query,
				from, size, searchType, keepAlive, props, securityPluginClass, httpUrl, authentication, protocol, getStatisticHandler(),sslStore);
		esb.setParseHit(parseHit);
		esb.setHitLimtSize(hitLimtSize);

		esb.execute(inputStream, "UTF-8", outputStream, "UTF-8");
	}

	/**
	 * Normalizes the version: empty or missing gives -1, any value up to 4 gives 2, 5 and 6 stay
	 * as they are, and 7 or more gives 7, so "8" yields 7. Non-numeric text is rethrown with a
	 * localized message.
	 */
	private int getVersion(String versionStr) throws NumberFormatException {
		if (versionStr == null || versionStr.isEmpty())
			return -1;
		int version;
		try {
			version = Integer.valueOf(versionStr);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(Messages.getString("ElasticSearchOutputStreamTransformer.2"));
		}
		if (version <= 4) {
			return 2;
		}
		if (version >= 7) {
			return 7;
		}
		return version;
	}
}
