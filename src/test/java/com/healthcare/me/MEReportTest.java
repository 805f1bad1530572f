/*
 * Checks the three report classes against rows written straight into PROVIDER_MEASURE of each
 * test's fresh temporary database. Each report's DTOs are flattened to sorted CSV strings and
 * compared with the counts expected for period 2026. Provider "0" yields every provider's rows.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MEReportTest {
	@TempDir
	Path dir;
	String props;

	// period, provider, measure, sub id, population, denominator, numerator, antinumerator, exclusions
	static final String[] ROWS = {
			"2026,P1,101,-,Y,Y,Y,N,N", "2026,P1,101,-,Y,Y,Y,N,N", "2026,P1,101,-,Y,Y,N,Y,N", "2026,P1,101,-,Y,N,N,N,Y",
			"2026,P1,102,a,Y,Y,N,Y,N", "2026,P1,102,a,Y,Y,N,N,N",
			"2026,P2,101,-,Y,Y,N,Y,N",
			"2025,P1,101,-,Y,Y,Y,N,N" };
	// period, provider, measure, sub id, population, denominator, exclusions, numerator, antinumerator
	static final List<String> P1 = Arrays.asList("2026,P1,101,-,4,3,1,2,1", "2026,P1,102,a,2,2,0,0,1");
	/**
	 * Worked counts for P1/101: its four 2026 rows give population 4, denominator 3, exclusions 1,
	 * numerator 2 and antinumerator 1. The 2025 row is left out by the period. All rows share one
	 * patient id, so the reports count rows.
	 */
	static final String P2 = "2026,P2,101,-,1,1,0,0,1";

	@BeforeEach
	void insertRows() throws Exception {
		props = TestSettings.write(dir);
		// getConnection reads DB_URL from MEProperties, so the test settings must be loaded before
		// it.
		MEProperties.loadPropertiesFromPath(props);
		Connection conn = RulesUtil.getConnection();
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO PROVIDER_MEASURE (measure_period,measure_id,sub_id,provider_id,"
				+ "patient_id,population,denominator,numerator,antinumerator,exclusions) VALUES (?,?,?,?,?,?,?,?,?,?)");
		for (String row : ROWS) {
			String[] values = row.split(",");
			stmt.setString(1, values[0]);
			stmt.setString(2, values[2]);
			stmt.setString(3, values[3]);
			stmt.setString(4, values[1]);
			stmt.setString(5, "patient");
			// Row fields 4 to 8 go to parameters 6 to 10, which list population to exclusions in
			// the same order as ROWS.
			for (int ind = 4; ind < 9; ind++)
				stmt.setString(ind + 2, values[ind]);
			stmt.executeUpdate();
		}
		// Connections have auto-commit off, so the rows must be committed before the report's own
		// connection can see them.
		conn.commit();
		RulesUtil.release(conn, stmt, null);
	}

	static List<String> rows(ArrayList<MEReportDTO> report) {
		List<String> rows = new ArrayList<String>();
		for (MEReportDTO dto : report)
			rows.add(String.join(",", dto.getMeasuringPeriod(), dto.getProviderId(), dto.getMeasureId(), dto.getSubId(),
					dto.getPopulation(), dto.getDenominator(), dto.getExclusions(), dto.getNumerator(), dto.getAntinumerator()));
		// Sorting makes the comparison independent of the order in which the report returns its
		// rows.
		rows.sort(null);
		return rows;
	}

	static List<String> all() {
		List<String> all = new ArrayList<String>(P1);
		all.add(P2);
		return all;
	}

	@Test
	void ansiReportCountsOneProviderOrAll() throws Exception {
		MEReport report = new MEReport();
		assertEquals(P1, rows(report.runMEReport(props, "2026", "P1")));
		assertEquals(all(), rows(report.runMEReport(props, "2026", "0")));
	}

	@Test
	void oracleReportCountsOneProviderOrAll() throws Exception {
		MEReportOracle report = new MEReportOracle();
		assertEquals(P1, rows(report.runMEReport(props, "2026", "P1")));
		assertEquals(all(), rows(report.runMEReport(props, "2026", "0")));
	}

	@Test
	void backupReportCountsOneProvider() throws Exception {
		MEReportOracleBackup report = new MEReportOracleBackup();
		assertEquals(P1, rows(report.runMEReport(props, "2026", "P1")));
		assertEquals(Arrays.asList(P2), rows(report.runMEReport(props, "2026", "P2")));
	}
}
