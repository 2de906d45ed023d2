/*
 * Builds a version 7 transport client from a settings map, a cluster name, an optional plugin
 * class and a comma-separated address list. Every map entry becomes a typed setting, and any key
 * starting with "xpack." switches to the X-Pack transport client. Each address is resolved and
 * registered with the client before the constructor returns.
 */
package com.torrimex.elasticsearch.client;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.elasticsearch.xpack.client.PreBuiltXPackTransportClient;

public class TransportClientV7 extends TransportClient {

	  public TransportClientV7(Class plugin, String transportAdresses, String clusterName, Map<String, Object> prop) throws Exception {
	    Settings settings = null;
	    boolean useXpackTransport = false;
	    Settings.Builder settingsBuilder = Settings.builder();
	    // Accepted value types are String, Boolean, Double, Float, Integer, Path and TimeValue;
	    // any other type, or a null value, throws, which stops the whole construction.
	    if (prop != null) {
	      for (Map.Entry<String, Object> entry : prop.entrySet()) {
	        if (entry.getKey().startsWith("xpack.")) {
	          useXpackTransport = true;
	        }
	        if (entry.getValue() instanceof String) {
	          settingsBuilder.put(entry.getKey(), (String) entry.getValue());
	        }
	        else if (entry.getValue() instanceof Boolean) {
	          settingsBuilder.put(entry.getKey(), (boolean) entry.getValue());
	        }
	        else if (entry.getValue() instanceof Double) {
	          settingsBuilder.put(entry.getKey(), (double) entry.getValue());
	        }
	        else if (entry.getValue() instanceof Float) {
	          settingsBuilder.put(entry.getKey(), (float) entry.getValue());
	        }
	        else if (entry.getValue() instanceof Integer) {
	          settingsBuilder.put(entry.getKey(), (int) entry.getValue());
	        }
	        else if (entry.getValue() instanceof Path) {
	          settingsBuilder.put(entry.getKey(), (Path) entry.getValue());
	        }
	        else if (entry.getValue() instanceof TimeValue) {
	          settingsBuilder.put(entry.getKey(), (TimeValue) entry.getValue());
	        }
	        else {
	        	throw new Exception(Messages.getString("TransportClientV7.0"));//$NON-NLS-1$
	        }
	      }
	    }
	    // A non-empty cluster name overrides any "cluster.name" given in the map, since it is put
	    // after the loop.
	    if (clusterName != null && !clusterName.isEmpty()) {
	      settingsBuilder.put("cluster.name", clusterName);
	    }
	    settings = settingsBuilder.build();

	    // The plugin class, when given, is passed as an extra plugin to whichever client type is
	    // chosen.
	    if (plugin != null) {
	      if (useXpackTransport) {
	        client = new PreBuiltXPackTransportClient(settings, plugin);
	      } else {
	        client = new PreBuiltTransportClient(settings, plugin);
	      }
	    } else {
        if (useXpackTransport) {
          client = new PreBuiltXPackTransportClient(settings);
        } else {
          client = new PreBuiltTransportClient(settings);
        }
	    }

	    // Each entry is "host" or "host:port", so "es1:9301,es2" connects to es1 on 9301 and es2
	    // on the default 9300; a non-numeric port throws NumberFormatException and an unknown host
	    // throws UnknownHostException.
	    for (String transportAdresse : transportAdresses.split(",")) {
	      String[] split = transportAdresse.split(":");
	      String host = split[0];
	      int port;
	      if (split.length >= 2) {
	        port = Integer.valueOf(split[1]);
	      } else {
	        port = 9300;
	      }
	      client.addTransportAddress(new TransportAddress(InetAddress.getByName(host), port));
	    }
	  }
	}
