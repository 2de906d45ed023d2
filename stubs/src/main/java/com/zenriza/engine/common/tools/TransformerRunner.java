package com.zenriza.engine.common.tools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the engine's part: loads the transformer class named by the first argument, gives it
 * the properties of the file named by the second, prints each statistic to stderr and pipes stdin
 * through transform to stdout.
 */
public final class TransformerRunner {

	private TransformerRunner() {
	}

	public static void main(String[] args) {
		try {
			OutputStreamTransformer transformer = (OutputStreamTransformer) Class.forName(args[0])
					.getDeclaredConstructor().newInstance();
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(args[1])) {
				properties.load(in);
			}
			for (String key : properties.stringPropertyNames()) {
				transformer.setProperty(key, properties.getProperty(key));
			}
			transformer.setStatisticHandler((name, value) -> System.err.println(name + " " + value));
			transformer.transform(System.in, System.out);
			System.out.flush();
		} catch (Exception e) {
			System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
			System.exit(1);
		}
		System.exit(0);
	}
}
