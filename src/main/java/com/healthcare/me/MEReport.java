/*
 * Counts, for one measuring period, how many PROVIDER_MEASURE rows are flagged 'Y' in each of the
 * population, denominator, exclusions, antinumerator and numerator columns. The counts are grouped
 * by provider, measure id and sub id, and each row is returned as an MEReportDTO. runMEReport
 * loads the properties file given to it, builds the SQL, binds the period and optionally a
 * provider, logs each row and releases the connection whether the query succeeds or fails.
 */
package com.healthcare.me;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Logger;

public class MEReport {
	
	static Logger logger = Logger.getLogger("MEReport");
	StringBuffer reportSQL = new StringBuffer();
	
    /**
     * Expects exactly three arguments in this order: properties file, measuring period and
     * provider id; any other count logs the usage line and returns.
     */
    public static void main(String args[])throws Exception
    {
 	   MEReport meReport = new MEReport();
 	   if(args.length!=3)
 	   {
 		   logger.severe("MEReport propertiesFile measurePeriod providerId");
 		   return;
 	   }
 	   
 	   String propertiesFile = args[0];
 	   
 	   String measuringPeriod = args[1];
 	   String providerId = args[2];
 	   
 	   ArrayList<MEReportDTO> list = meReport.runMEReport(propertiesFile, measuringPeriod, providerId);
 	   logger.info("Total Number Of Records ::" + list.size());
    }
    public ArrayList<MEReportDTO> runMEReport(String propertiesFile, String measuringPeriod, String providerId ) throws Exception 
    {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        Connection db_conn = null;
        ArrayList<MEReportDTO>  reportList = new ArrayList<MEReportDTO>();
        String useDataSource="";

        try {
        	logger.info(" Loading Properties File ::" + propertiesFile);
			MEProperties.loadPropertiesFromPath(propertiesFile);
			
			// When UseDataSource is absent it is treated as "N"; the value only decides whether a
			// failed run rolls back the connection.
			useDataSource = MEProperties.getProperty("UseDataSource");
			if(useDataSource == null)
				useDataSource = "N";
    	// The buffer is a field, so it is cleared first; otherwise a second call on the same
    	// instance would append a second copy of the query.
    	reportSQL.setLength(0);
    	// Oracle decode maps a null count, from a left join that found no flagged rows, to 0.
    	reportSQL.append(" Select  A.measure_period , A.provider_id , A.measure_id,A.SUB_ID, population1,");
    	reportSQL.append(" decode(B.denominator1,null,0,B.denominator1) as mydenominator1,");
    	reportSQL.append(" decode(C.exclusions1,null,0,C.exclusions1) as myexclusions ,");
    	reportSQL.append(" decode(F.numerator1,null,0,F.numerator1) AS mynumerator , ");
    	reportSQL.append(" decode(E.antinumerator1,null,0,E.antinumerator1) as myantinumerator ");
    	// Subquery A drives the result: only groups with at least one population 'Y' row appear.
    	// The other four counts are left-joined on period, provider, measure id and sub id, so a
    	// group with no flagged rows in one of them still appears with 0.
    	reportSQL.append(" FROM  ((((  SELECT measure_period, provider_id , measure_id,SUB_ID, ");
    	reportSQL.append(" count (population) as population1 from PROVIDER_MEASURE ");
    	reportSQL.append(" where population = 'Y' " );
    	reportSQL.append(" GROUP BY measure_period, provider_id, measure_id, SUB_ID ");
    	reportSQL.append(" ORDER BY measure_period,provider_id, measure_id) A  LEFT OUTER JOIN  ");
    	reportSQL.append(" (SELECT measure_period, provider_id , measure_id,SUB_ID, ");
    	reportSQL.append(" count(denominator) as denominator1 from PROVIDER_MEASURE ");
    	reportSQL.append(" where denominator = 'Y' " );
    	reportSQL.append(" GROUP BY measure_period,provider_id, measure_id ,SUB_ID ");
    	reportSQL.append(" ORDER BY measure_period,provider_id, measure_id ) B ");
    	reportSQL.append(" ON   A.measure_period  = B.measure_period  ");
    	reportSQL.append(" and A.provider_id  = B.provider_id ");
    	reportSQL.append(" and A.measure_id = B.measure_id ");
    	reportSQL.append(" and A.sub_id     = B.sub_id )  LEFT OUTER JOIN ");
    	reportSQL.append(" (SELECT measure_period, provider_id , ");
    	reportSQL.append(" measure_id,SUB_ID,count(exclusions) as exclusions1 from PROVIDER_MEASURE ");
    	reportSQL.append(" where exclusions = 'Y' ");
    	reportSQL.append(" GROUP BY measure_period,provider_id, measure_id,SUB_ID ");
    	reportSQL.append(" ORDER BY measure_period,provider_id, measure_id)C ");
    	reportSQL.append(" ON   A.measure_period  = C.measure_period  ");
    	reportSQL.append(" and A.provider_id  = C.provider_id ");
    	reportSQL.append(" and A.measure_id = C.measure_id  ");
    	reportSQL.append(" and A.sub_id     = C.sub_id ) LEFT OUTER JOIN ");
    	reportSQL.append(" (SELECT measure_period, provider_id , ");
    	reportSQL.append(" measure_id,SUB_ID,count(antinumerator) as antinumerator1 from PROVIDER_MEASURE ");
    	reportSQL.append(" where antinumerator = 'Y' ");
    	reportSQL.append(" GROUP BY measure_period,provider_id, measure_id ,SUB_ID ");
    	reportSQL.append(" ORDER BY measure_period,provider_id, measure_id)E ");
    	reportSQL.append(" ON   A.measure_period  = E.measure_period  ");
    	reportSQL.append(" and A.provider_id  = E.provider_id ");
    	reportSQL.append(" and A.measure_id = E.measure_id ");
    	reportSQL.append(" and A.sub_id = E.sub_id ) LEFT OUTER JOIN ");
    	reportSQL.append(" (SELECT measure_period, provider_id , measure_id,SUB_ID,");
    	reportSQL.append(" count(numerator) as  numerator1 from PROVIDER_MEASURE  ");
    	reportSQL.append(" where numerator = 'Y' ");
    	reportSQL.append(" GROUP BY measure_period,provider_id, measure_id ,SUB_ID ");
    	reportSQL.append(" ORDER BY measure_period,provider_id, measure_id)F ");
    	reportSQL.append(" ON   A.measure_period  = F.measure_period  ");
    	reportSQL.append(" and A.provider_id  = F.provider_id ");
    	reportSQL.append(" and A.measure_id = F.measure_id   ");
    	reportSQL.append(" and A.sub_id = F.sub_id ");
    	// Placeholders are bound in the order they appear: the period first, then the provider
    	// when one is given.
    	reportSQL.append(" WHERE A.measure_period  = ? ");
        // provider id "0" reports on all providers
        if (!providerId.equals("0")) {
			reportSQL.append(" and A.provider_id = ? ");
			}

            db_conn = RulesUtil.getConnection();        
 
             		stmt = db_conn.prepareStatement(reportSQL.toString());
                    stmt.clearParameters();

                    int counter = 1;
                    // Example: provider "P1" binds the period at index 1 and "P1" at index 2;
                    // provider "0" binds only index 1, matching the query without the provider
                    // filter.
                    stmt.setString(counter++, measuringPeriod);
					if (!providerId.equals("0")) {
						stmt.setString(counter++, providerId);
					}
                    ResultSet rs = stmt.executeQuery();
                    logger.info("measuringPeriod::providerId::measureId::SubId::Population::Denominator::Exclusions::Numerator::::Antinumerator");
                    
                    while(rs.next())
                    {
                    	// Columns are read in select-list order: period, provider, measure id, sub
                    	// id, population, denominator, exclusions, numerator, antinumerator. This
                    	// matches the constructor's parameter order.
                    	reportList.add(new MEReportDTO(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),
                    			rs.getString(5),rs.getString(6),rs.getString(7),rs.getString(8),rs.getString(9)));
                    	logger.info("           " + rs.getString(1)+ "        " + rs.getString(2)+ "          " + 
                                rs.getString(3) + "       " + rs.getString(4)+ "          " + 
                                rs.getString(5) + "             " + rs.getString(6)+ "          " + 
                                rs.getString(7) + "           " + rs.getString(8)+ "      " + 
                                rs.getString(9));
                    }
                    
             return reportList;
        }catch (Exception e) {
            logger.severe(e.getMessage());
            e.printStackTrace();
            // Rollback is attempted only when no data source is in use and a connection was
            // obtained; the original exception is rethrown either way.
            if (!useDataSource.equals("Y") && db_conn != null)
                db_conn.rollback();
            throw e;
        } finally {
            // Runs on both success and failure, so the connection and statement are released
            // whatever happens.
            RulesUtil.release(db_conn,stmt, rset);
        }
        
        
        
    }
}
