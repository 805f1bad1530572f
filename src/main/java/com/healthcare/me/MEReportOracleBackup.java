/*
 * Runs one Oracle report query over PROVIDER_MEASURE for a single measure period and provider. For
 * each measure and sub id, it counts the rows flagged 'Y' for population, denominator, exclusions,
 * numerator and antinumerator. main checks its three arguments and passes them to runMEReport.
 * runMEReport loads the properties, rebuilds the SQL in the reportSQL buffer, binds both
 * parameters and turns each row into an MEReportDTO while printing it. The denominator counts
 * drive the join, so a key appears only if it has at least one denominator 'Y' row.
 */
package com.healthcare.me;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Logger;

public class MEReportOracleBackup {

	static Logger logger = Logger.getLogger("MEReport");
	/**
	 * This buffer is held per instance and reused across calls, so runMEReport empties it first or
	 * a repeated call would append a second query.
	 */
	StringBuffer reportSQL = new StringBuffer();

	public static void main(String[] args) throws Exception {
		MEReportOracleBackup meReport = new MEReportOracleBackup();
		// Any argument count other than three logs the expected usage and exits without touching
		// the database.
		if (args.length != 3) {
			logger.severe("MEReport propertiesFile measurePeriod providerId");
			return;
		}

		String propertiesFile = args[0];
		String measuringPeriod = args[1];
		String providerId = args[2];

		ArrayList<MEReportDTO> list = meReport.runMEReport(propertiesFile,
				measuringPeriod, providerId);
		logger.info("Total Number Of Records ::" + list.size());
	}

	public ArrayList<MEReportDTO> runMEReport(String propertiesFile,
			String measuringPeriod, String providerId) throws Exception {

		PreparedStatement stmt = null;
		ResultSet rset = null;

		Connection db_conn = null;
		ArrayList<MEReportDTO> reportList = new ArrayList<MEReportDTO>();
		// This starts as an empty string rather than null, so the equals test in the catch block
		// still works if loading the properties throws first.
		String useDataSource = "";
		try {
			logger.info(" Loading Properties File ::" + propertiesFile);
			MEProperties.loadPropertiesFromPath(propertiesFile);
			useDataSource = MEProperties.getProperty("UseDataSource");
			// A missing UseDataSource property counts as "N", which makes the catch block attempt
			// a rollback.
			if (useDataSource == null) {
				useDataSource = "N";
			}
			reportSQL.setLength(0);
			// B.denominator1 needs no decode because B is the driving view. D.population1 comes
			// through an outer join without a decode, so it is null for a key that has denominator
			// rows but no population 'Y' rows.
			reportSQL.append(" Select B.measure_period , B.provider_id , B.measure_id,B.sub_id,D.population1,  B.denominator1 , ");
			// decode maps a count left null by the outer join to 0. For example, a key with 3
			// denominator rows and no numerator 'Y' rows gives mynumerator 0.
			reportSQL.append(" decode(C.exclusions1,null,0,C.exclusions1) as myexclusions, ");
			reportSQL.append(" decode(A.numerator1,null,0,A.numerator1) AS mynumerator, ");
			reportSQL.append(" decode(E.antinumerator1,null,0,E.antinumerator1) as myantinumerator ");
			// Each inline view keeps only the rows where one flag is 'Y' and groups them by the
			// four key columns, so count gives the number of flagged rows per key.
			reportSQL.append(" FROM (SELECT measure_period, provider_id , measure_id,sub_id,count(numerator) as  numerator1 from PROVIDER_MEASURE ");
			reportSQL.append(" where numerator = 'Y' ");
			reportSQL.append(" GROUP BY measure_period,provider_id, measure_id,sub_id ");
			reportSQL.append(" ORDER BY measure_period,provider_id, measure_id,sub_id)A, ");
			reportSQL.append(" (SELECT measure_period, provider_id , measure_id,sub_id,count(denominator) as denominator1 from PROVIDER_MEASURE ");
			reportSQL.append(" where denominator = 'Y' ");
			reportSQL.append(" GROUP BY measure_period,provider_id, measure_id,sub_id ");
			reportSQL.append(" ORDER BY measure_period,provider_id, measure_id,sub_id )B, ");
			reportSQL.append(" (SELECT measure_period, provider_id , measure_id,sub_id,count(exclusions) as exclusions1 from PROVIDER_MEASURE ");
			reportSQL.append(" where exclusions = 'Y' ");
			reportSQL.append(" GROUP BY measure_period,provider_id, measure_id,sub_id ");
			reportSQL.append(" ORDER BY measure_period,provider_id, measure_id,sub_id)C, ");
			reportSQL.append(" (SELECT measure_period, provider_id , measure_id,sub_id,count(population) as population1 from PROVIDER_MEASURE ");
			reportSQL.append(" where population = 'Y' ");
			reportSQL.append("GROUP BY measure_period,provider_id, measure_id,sub_id ");
			reportSQL.append(" ORDER BY measure_period,provider_id, measure_id,sub_id)D, ");
			reportSQL.append("(SELECT measure_period, provider_id , measure_id,sub_id,count(antinumerator) as antinumerator1 from PROVIDER_MEASURE ");
			reportSQL.append(" where antinumerator = 'Y' ");
			reportSQL.append(" GROUP BY measure_period,provider_id, measure_id,sub_id ");
			reportSQL.append(" ORDER BY measure_period,provider_id, measure_id,sub_id)E ");
			// Oracle's (+) marker makes A, C, D and E the optional sides of outer joins to B on
			// all four key columns, so every denominator group is kept.
			reportSQL.append(" WHERE A.measure_period (+) = B.measure_period ");
			reportSQL.append(" and A.provider_id (+) = B.provider_id ");
			reportSQL.append(" and A.measure_id (+) = B.measure_id ");
			reportSQL.append(" and A.sub_id (+) = B.sub_id ");
			reportSQL.append(" and  C.measure_period (+) = B.measure_period  ");
			reportSQL.append(" and C.provider_id (+)= B.provider_id  ");
			reportSQL.append(" and C.measure_id (+) = B.measure_id  ");
			reportSQL.append(" and C.sub_id (+) = B.sub_id  ");
			reportSQL.append(" and  D.measure_period (+) = B.measure_period ");
			reportSQL.append(" and D.provider_id (+)= B.provider_id  ");
			reportSQL.append(" and D.measure_id (+) = B.measure_id ");
			reportSQL.append(" and D.sub_id (+) = B.sub_id ");
			reportSQL.append(" and  E.measure_period (+) = B.measure_period  ");
			reportSQL.append(" and E.provider_id (+)= B.provider_id ");
			reportSQL.append(" and E.measure_id (+) = B.measure_id ");
			reportSQL.append(" and E.sub_id (+) = B.sub_id ");
			// Both placeholders are always present, so the provider argument is always applied as
			// a filter; "0" matches only rows whose provider id is "0".
			reportSQL.append(" and B.measure_period  = ? ");
			reportSQL.append(" and B.provider_id = ? ");
			
			
			db_conn = RulesUtil.getConnection();

			stmt = db_conn.prepareStatement(reportSQL.toString());
			stmt.clearParameters();

			// The period binds to placeholder 1 and the provider to placeholder 2, matching the
			// order of the two clauses above.
			int counter = 1;
			stmt.setString(counter++, measuringPeriod);
			stmt.setString(counter++, providerId);
			
			ResultSet rs = stmt.executeQuery();
			logger.info("measuringPeriod::providerId::measureId::SubId::Population::Denominator::Exclusions::Numerator::::Antinumerator");
			while (rs.next()) {
				// Columns are read by position in select-list order: period, provider, measure,
				// sub id, population, denominator, exclusions, numerator, antinumerator.
				reportList.add(new MEReportDTO(rs.getString(1), rs.getString(2), rs
						.getString(3), rs.getString(4), rs.getString(5), rs.getString(6),
						rs.getString(7), rs.getString(8), rs.getString(9)));
				System.out.println("           " + rs.getString(1) + "        "+ rs.getString(2) + "          " + rs.getString(3)
						+ "       " + rs.getString(4)+ "          " + rs.getString(5) + "             "
						+ rs.getString(6)+ "          " + rs.getString(7) + "           " + rs.getString(8)
						+ "      " + rs.getString(9));
			}

			return reportList;
		} catch (Exception e) {
			logger.severe(e.getMessage());
			e.printStackTrace();
			// A rollback is attempted only when the connection did not come from a data source and
			// was actually obtained; the exception is rethrown either way.
			if (!useDataSource.equals("Y") && db_conn != null) {
				db_conn.rollback();
			}
			throw e;
		} finally {
			// This runs on both success and failure and hands the connection and statement back to
			// RulesUtil.
			RulesUtil.release(db_conn, stmt, rset);
		}
	}
}
