/*
 * Runs the provider measures over sample patient files copied into a temporary folder. The tests
 * cover several paths: the batch entry point, the switches that select measures and patients,
 * records passed in by the caller, inserts into the database, and a failing run that must roll
 * back and archive nothing. The count helper reads single numbers back from that database.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessProviderMeasuresTest {
	@TempDir
	Path dir;

	@Test
	void batchRunWritesCsvAndArchivesFiles() throws Exception {
		String props = TestSettings.write(dir, "ARCHIVE_FILES", "Y", "DATABASE_INSERT", "N");

		ProcessProviderMeasures.main(new String[] { props, "2026", "P1" });
		// main needs four arguments; with three it writes no output file.
		assertEquals(0, dir.resolve("output").toFile().list().length, "a wrong argument count runs nothing");

		ProcessProviderMeasures.main(new String[] { props, "2026", "P1", "true" });
		File[] output = dir.resolve("output").toFile().listFiles();
		assertEquals(1, output.length);
		assertTrue(output[0].getName().startsWith("measureResult_P1_"));
		List<String> lines = Files.readAllLines(output[0].toPath());
		assertEquals("PatientId,FirstName,LastName,MeasureId,SubId,Population,Denominator,Exclusions,Antinumerator,Numerator", lines.get(0));
		// One header line plus 4 sample patients times 3 rule results (101, 102/a, 102/b) gives 13
		// lines.
		assertEquals(13, lines.size(), "4 patients, 3 rules each");
		assertTrue(lines.contains("1002,John,Carter,101,-,true,true,false,false,true"));
		assertTrue(lines.contains("1001,Maria,Lopez,102,b,true,true,false,false,true"));
		// Columns follow the header, so this patient has exclusions true, antinumerator false and
		// numerator false.
		assertTrue(lines.contains("1003,Ann,Lee,102,b,true,true,true,false,false"));
		assertEquals(0, dir.resolve("input").toFile().list().length);
		// With ARCHIVE_FILES "Y", all four input files leave the input folder for the archive.
		assertEquals(4, dir.resolve("archive").toFile().list().length);
	}

	@Test
	void batchRunKeepsSelectedMeasuresAndPatients() throws Exception {
		String props = TestSettings.write(dir, "DATABASE_INSERT", "N", "CREATE_OUTPUT_FILE", "N",
				"PROCESS_SELECTED_MEASURES", "Y", "MEASURE_ID_LIST", "102",
				"PROCESS_SELECTED_PATIENTS", "Y", "PATIENT_ID_LIST", "1001, 1003");

		ArrayList<HashMap> results = new ProcessProviderMeasures(props).processPatientFiles("2026", "P1");

		List<String> rows = new ArrayList<String>();
		for (HashMap result : results)
			rows.add(result.get("PATIENT_ID") + "/" + result.get("MEASURE_ID") + "/" + result.get("MEASURE_SUB_ID"));
		rows.sort(null);
		// Each chosen patient gets both 102 sub ids, and no other measure or patient appears.
		assertEquals(Arrays.asList("1001/102/a", "1001/102/b", "1003/102/a", "1003/102/b"), rows);
		assertEquals(0, dir.resolve("output").toFile().list().length);
	}

	@Test
	void onlineRunCalculatesRecordsFromTheCaller() throws Exception {
		String props = TestSettings.write(dir, "DATABASE_INSERT", "N");
		ArrayList<String> records = new ArrayList<String>();
		records.add(Files.readString(dir.resolve("input/patient_1002.txt")));

		ArrayList<HashMap> results = new ProcessProviderMeasures(props).processPatientRecords("2026", "P1", records);

		assertEquals(3, results.size());
		HashMap hba1c = results.stream().filter(r -> r.get("MEASURE_ID").equals("101")).findFirst().get();
		// These result values are Boolean objects, so they are compared with true and false rather
		// than strings.
		assertEquals(true, hba1c.get("NUMERATOR"));
		assertEquals(false, hba1c.get("ANTINUMARATOR"));
		assertEquals(4, dir.resolve("input").toFile().list().length, "the input files are not read");
		// Header plus one line for each of the record's three results.
		assertEquals(4, Files.readAllLines(dir.resolve("output").toFile().listFiles()[0].toPath()).size());
	}

	@Test
	void batchRunInsertsRowsAndAStoredPatientDoesNotFailTheNextRun() throws Exception {
		String props = TestSettings.write(dir, "INSERT_PATIENT", "Y");

		new ProcessProviderMeasures(props).processPatientFiles("2026", "P1");
		new ProcessProviderMeasures(props).processPatientFiles("2026", "P1");

		// Each run stores 12 rows (4 patients times 3 results), so two runs leave 24; repeated
		// rows are kept.
		assertEquals(24, count("select count(*) from PROVIDER_MEASURE where provider_id = 'P1' and measure_period = '2026'"));
		// The patient table still has 4 rows after two runs with INSERT_PATIENT "Y", and the
		// second run completes.
		assertEquals(4, count("select count(*) from patient"));
		assertEquals(2, count("select count(*) from PROVIDER_MEASURE where patient_id = '1002' and measure_id = '101'"
				+ " and sub_id = '-' and population = 'Y' and numerator = 'Y' and antinumerator = 'N' and exclusions = 'N'"));
		// The only open session is the one count itself holds, so both runs closed their
		// connections.
		assertEquals(1, count("select count(*) from information_schema.sessions"), "the runs leave no connection open");
	}

	@Test
	void failedRunRollsBackItsRowsAndArchivesNoFile() throws Exception {
		String props = TestSettings.write(dir, "INSERT_PATIENT", "Y", "ARCHIVE_FILES", "Y");
		ArrayList<String> records = new ArrayList<String>();
		records.add(Files.readString(dir.resolve("input/patient_1001.txt")));
		records.add("{\"patient_id\": \"1009\", \"first\": \"No\", \"last\": \"Measures\", \"gender\": \"F\", \"birthdate\": 0}");

		ProcessProviderMeasures engine = new ProcessProviderMeasures(props);
		// The second record makes the run throw, and the checks below show that no row of the run,
		// patient 1001's included, stays in either table.
		assertThrows(Exception.class, () -> engine.processPatientRecords("2026", "P1", records));

		assertEquals(0, count("select count(*) from PROVIDER_MEASURE"));
		assertEquals(0, count("select count(*) from patient"));

		Files.writeString(dir.resolve("input/broken.txt"), "{");
		// An unparseable input file fails the batch run, and no file is archived even with
		// ARCHIVE_FILES "Y".
		assertThrows(Exception.class, () -> engine.processPatientFiles("2026", "P1"));
		assertEquals(0, count("select count(*) from PROVIDER_MEASURE"));
		assertEquals(0, dir.resolve("archive").toFile().list().length);
	}

	/**
	 * Releases the connection in finally, so a failing query still closes the session the sessions
	 * count would otherwise see.
	 */
	static int count(String sql) throws Exception {
		Connection conn = RulesUtil.getConnection();
		try {
			ResultSet rset = conn.prepareStatement(sql).executeQuery();
			rset.next();
			return rset.getInt(1);
		} finally {
			RulesUtil.release(conn, null, null);
		}
	}
}
