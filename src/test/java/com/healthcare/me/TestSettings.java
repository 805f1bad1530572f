package com.healthcare.me;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The shipped me.properties with DATA_DIRECTORY and the database moved to a temporary folder that
 * holds copies of the sample patient files, and the given key/value pairs set.
 */
class TestSettings {

	static String write(Path dir, String... keyValues) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/resources/me.properties")) {
			props.load(in);
		}
		props.setProperty("DATA_DIRECTORY", dir.toString());
		props.setProperty("DB_URL", "jdbc:oraclestub:" + dir + "/db/me;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		for (int ind = 0; ind < keyValues.length; ind += 2)
			props.setProperty(keyValues[ind], keyValues[ind + 1]);
		Files.createDirectories(dir.resolve("input"));
		Files.createDirectories(dir.resolve("output"));
		Files.createDirectories(dir.resolve("archive"));
		try (var files = Files.list(Paths.get("data/input"))) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, dir.resolve("input").resolve(file.getFileName()));
		}
		String file = dir.resolve("me.properties").toString();
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		return file;
	}
}
