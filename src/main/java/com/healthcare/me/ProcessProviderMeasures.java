/*
 * Computes measure results for one provider's patients and stores them in an output file, the
 * database, or both. The constructor loads settings through ME and MEProperties. Flags default to
 * "N", and the selected measure ids and patient ids are kept in lookup maps. processPatients reads
 * patient JSON from .txt files in the input directory or takes it from a caller's list. It passes
 * each record to processPatientMeasures, which filters the record and asks ME for results. Rows go
 * to one shared output stream and one shared connection. The run commits once at the end; on
 * failure it rolls back unless a data source is used.
 */
package com.healthcare.me;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProcessProviderMeasures {
	static Logger logger = Logger.getLogger("ProcessProviderFiles");
	/**
	 * Counter shared by all instances; getId pre-increments it, so the first engine gets id 1 and
	 * the second gets 2.
	 */
	static int id =0;
	static int getId() {
		return ++id;
	}
   
	int engineId;
    ME me;
	String outputDirectory;
	String createOutputFile;
	String dbEnabled;
	Connection db_conn=null;
	String processSelectedMeasures;
	/**
	 * Keys and values are the same trimmed measure id, and only whether a key is present is
	 * checked.
	 */
	HashMap<String,String> processSelectedMeasureMap =new HashMap<String,String>();
	String processSelectedPatients;
	/**
	 * Same layout as the measure map, keyed by trimmed patient id.
	 */
	HashMap<String,String> processPatientIdMap =new HashMap<String,String>();
	String archiveFiles;
	String useDataSource;
	String dataSourceName;
	String insertPatientYN="N";
	
	public int getEngineId() {
		return this.engineId;
	}
	/**
	 * Every flag read here is later compared with "Y" exactly. A missing property becomes "N", and
	 * any other value, such as "y", also counts as off.
	 */
	public ProcessProviderMeasures(String propertiesFile) throws Exception {
		logger.info(" Input Properties File is ::"+propertiesFile);
		engineId = getId();
	    me = new ME();
	    me.initialize(propertiesFile);
   	    outputDirectory = MEProperties.getProperty("DATA_DIRECTORY");
  	    createOutputFile = MEProperties.getProperty("CREATE_OUTPUT_FILE");
  	    processSelectedMeasures = MEProperties.getProperty("PROCESS_SELECTED_MEASURES");
  	    if (processSelectedMeasures == null) {
  	    	processSelectedMeasures ="N";
  	    }
  	    String processMeasureStr = MEProperties.getProperty("MEASURE_ID_LIST");
  	    // Without MEASURE_ID_LIST, measure selection is forced off even if
  	    // PROCESS_SELECTED_MEASURES is "Y", so every measure in a record is evaluated.
  	    if (processMeasureStr == null) {
  	    	processSelectedMeasures ="N";
  	    }
  	    else {
  	    	processMeasureStr = processMeasureStr.trim();
  	    	// Example: " 101, 102 " trims to "101, 102" and splits into "101" and " 102". Each
  	    	// piece is trimmed again, so the keys stored are "101" and "102".
  	    	String[] measureArr = processMeasureStr.split(",");
  	    	for (int ind = 0; ind < measureArr.length; ind++) {
  	    		String measureId = measureArr[ind].trim();
   	    		processSelectedMeasureMap.put(measureId, measureId);
  	    	}
  	    }
  	    
 	    
  	    processSelectedPatients = MEProperties.getProperty("PROCESS_SELECTED_PATIENTS");
  	    if (processSelectedPatients == null) {
  	    	processSelectedPatients ="N";
  	    }
  	    // Unlike the measure list, a missing patient list leaves selection on. With
  	    // PROCESS_SELECTED_PATIENTS "Y" the map stays empty and every patient is skipped.
  	    String processPatientIdList = MEProperties.getProperty("PATIENT_ID_LIST");
  	  	if (processPatientIdList != null) {
  	  		processPatientIdList = processPatientIdList.trim();
  	  		String[] patientArr = processPatientIdList.split(",");
  	  		for (int ind = 0; ind < patientArr.length; ind++) {
  	  			String patientId = patientArr[ind].trim();
  	  			processPatientIdMap.put(patientId, patientId);
  	  		}
  	  	}
	    if (createOutputFile == null) {
	    	createOutputFile="N";
	    }
 	    archiveFiles = MEProperties.getProperty("ARCHIVE_FILES");
	    if (archiveFiles == null) {
	    	archiveFiles="N";
	    }
	    dbEnabled = MEProperties.getProperty("DATABASE_INSERT");
	    if (dbEnabled == null) {
	    	dbEnabled="N";
	    }
	    // The connection opened here is released and replaced at the start of each processPatients
	    // call.
	    if (dbEnabled.equals("Y")) {
	    	db_conn=RulesUtil.getConnection();
	     }
	    useDataSource= MEProperties.getProperty("UseDataSource");
	    if (useDataSource == null) {
	    	useDataSource ="N";
	    }
	    dataSourceName = MEProperties.getProperty("DataSourceName");
	    // Patient rows are inserted only when both this flag and DATABASE_INSERT are "Y".
	    insertPatientYN = MEProperties.getProperty("INSERT_PATIENT");
	    if (insertPatientYN == null) {
	    	insertPatientYN ="N";
	    }
	}
	/**
	 * Uses the ME passed in, which processPatientMeasures supplies as this instance's field.
	 */
	public ArrayList<HashMap> processPatient(ME me, String patientId, String patientData, Date effDate, ArrayList measureList) throws Exception {
		return me.calculatePatientMeasure(patientId,patientData, effDate,measureList);
	}
	
	/**
	 * Four arguments are required but only the first three are read, and this path always runs in
	 * file mode.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length !=4) {
			logger.severe("ProcessProvideFiles propertiesFile measurePeriod providerId Batch/Online[true/false]");
			return;
		}
		String propertiesFile = args[0];
		String measuringPeriod = args[1];
		String providerId = args[2];
		ProcessProviderMeasures processProvider = new ProcessProviderMeasures(propertiesFile);
		processProvider.processPatientFiles(measuringPeriod, providerId);
	}
	/**
	 * File mode reads every .txt file under DATA_DIRECTORY/input; the patient list is not used in
	 * this mode.
	 */
	public ArrayList<HashMap> processPatientFiles(String measurePeriod, String providerId) throws Exception {
		return processPatients(measurePeriod,providerId,true,null);
	}
	/**
	 * Each string in patientList is one patient JSON document. The input directory is still
	 * listed, but its files are neither read nor archived in this mode.
	 */
	public ArrayList<HashMap> processPatientRecords(String measurePeriod, String providerId, ArrayList<String> patientList) throws Exception {
		return processPatients(measurePeriod,providerId,false,patientList);
	}
	/**
	 * Returns every result map from every patient, in processing order. The CSV header is written
	 * first, and each patient's rows are appended as soon as that patient finishes.
	 */
	ArrayList<HashMap> processPatients(String measurePeriod, String providerId, boolean processFiles,ArrayList<String> patientList) throws Exception {
		FileOutputStream outStream = null;
		try {
			long start = 0;
			ArrayList<HashMap> resultList = new ArrayList<HashMap>();
			ArrayList<HashMap> outputList = new ArrayList<HashMap>();
			if (createOutputFile.equals("Y")) {
				// The millisecond timestamp gives each run its own file, e.g. provider P1 writes
				// output/measureResult_P1_<millis>.txt.
				String outputFile =outputDirectory+"/output/measureResult_" + providerId+"_"+System.currentTimeMillis()+".txt";	
				outStream = new FileOutputStream(new File(outputFile));
			}	
			String inputDirectory = outputDirectory+"/input";	
			String archiveDirectory = outputDirectory+"/archive";	

			File file = new File(inputDirectory);
			// Only names accepted by the "txt" extension filter are kept. File.list guarantees no
			// order, so the processing order of files may vary between runs.
			String[] fileList = file.list(new FileFilterExtension("txt") ) ;
			String patientJSON = "";

			StringBuffer buf = new StringBuffer();
			boolean processPatient=false;
			start=System.currentTimeMillis();
		    // Each run drops the previous connection and takes a fresh one; the finally block
		    // releases it again when the run ends.
		    if (dbEnabled.equals("Y")) {
		    	RulesUtil.release(db_conn, null, null);
		    	db_conn=RulesUtil.getConnection();
		     }
			logger.info("******************** Process Patient START *******************::"+start);
			// These ten header columns match the order of the fields in each row built in
			// processPatientMeasures.
			buf.append("PatientId,FirstName,LastName");
			buf.append(",MeasureId,SubId,Population");
			buf.append(",Denominator,Exclusions");
			buf.append(",Antinumerator,Numerator"+"\n");
			if (createOutputFile.equals("Y")) {
				outStream.write(buf.toString().getBytes());
			}
			if (processFiles) {
				for (int ind =0; ind < fileList.length;ind++) {
					String inputFile =inputDirectory+"/" + fileList[ind];
					patientJSON = new String(RulesUtil.readFile(inputFile));
					// processPatientMeasures returns a new list for this patient, and its maps are
					// appended to the run's total here.
					outputList=this.processPatientMeasures(patientJSON, measurePeriod, providerId,resultList,outStream);
					Iterator <HashMap> it = outputList.iterator();
					while (it.hasNext()) {
						resultList.add(it.next());
					}
			    }
			} 
			else {  //If using patient Input is passed by the caller.
				Iterator<String> it = patientList.iterator();
				while (it.hasNext()) {
					patientJSON = it.next();
					outputList=this.processPatientMeasures(patientJSON, measurePeriod, providerId,resultList,outStream);
					Iterator <HashMap> it1 = outputList.iterator();
					while (it1.hasNext()) {
						resultList.add(it1.next());
					}
				}
				
			}
			if (dbEnabled.equals("Y")) {
				// A single commit covers every insert of the run, so rows from all patients become
				// visible together or not at all.
				db_conn.commit();
			}
			// Files are archived only after the whole run has succeeded and its rows are
			// committed, so a failure leaves every file in the input directory.
			if (processFiles && archiveFiles.equals("Y")) {
				for (int ind =0; ind < fileList.length;ind++) {
					RulesUtil.renameFile(inputDirectory+"/" + fileList[ind], archiveDirectory +"/"+ fileList[ind]);
				}
			}
			long end = System.currentTimeMillis();
			logger.info("******************** Process Patient END *******************::"+end);
			// Integer division truncates, so a 1999 ms run logs 1 Seconds.
			logger.info("****** Total Execution Time ::"+(end -start)/1000 + " Seconds");
	        return resultList;
		}
		catch (Exception e) {
			logger.severe("Error::"+e.getMessage());    
			// Rollback is skipped when UseDataSource is "Y". The exception is rethrown either way
			// after logging.
			if (dbEnabled.equals("Y") && (!useDataSource.equals("Y"))) {
				db_conn.rollback();
			}
			throw e;		   
		}
		finally {
			// The stream is closed and the connection released on both success and failure.
			if (outStream != null) outStream.close();
			if (dbEnabled.equals("Y")) {
				RulesUtil.release(db_conn, null, null);
			}
	   }
   }
   /**
    * Each record must have string fields patient_id, first, last and gender, plus a birthdate and
    * a measures object. A missing key or a non-string value makes get or the cast throw, which
    * fails the whole run. An empty list is returned when the patient is filtered out or no measure
    * remains.
    */
   ArrayList<HashMap> processPatientMeasures(String patientJSON, String measurePeriod, String providerId, ArrayList<HashMap> resultList1, FileOutputStream outStream) throws Exception {
	    JSONObject object;
		ArrayList  measuresList = new ArrayList();
		StringBuffer buf = new StringBuffer();
	    ArrayList<HashMap>resultList = new ArrayList<HashMap>();
		try {
			    object = new JSONObject(patientJSON);
				String patientId = (String)object.get("patient_id");
				String firstName = (String)object.get("first");
				String lastName = (String)object.get("last");
				String gender = (String)object.get("gender");
				// Concatenation accepts any JSON type, e.g. a number 42 becomes "42".
				String birthdate = ""+ object.get("birthdate");
				JSONObject measureObj = object.getJSONObject("measures");
				String measure ="";
				// Only the keys of the measures object become measure ids. The full JSON text is
				// what goes to ME.
				Iterator it = measureObj.keys();
			    while (it.hasNext()) {
			    	measure = (String)it.next();
			    	//Check if only selected measures have to be processed
			    	if (processSelectedMeasures.equals("Y") && processSelectedMeasureMap.get(measure) == null) {
						continue;
			    	}
			    	measuresList.add(measure);
			    }
			    //Check if only selected Patients to be processed
			    if ((processSelectedPatients.equals("Y")) && ( processPatientIdMap.get(patientId)==null)) {
			    		return resultList;
			    }
			    else if (measuresList.size() > 0) {
				    // The effective date is the current time; measurePeriod is only stored with
				    // the database rows.
				    resultList = this.processPatient(me, patientId, patientJSON, new Date(), measuresList);
				    if (dbEnabled.equals("Y") && (insertPatientYN.equals("Y"))) {
				    	// The patient row is inserted before that patient's measure rows, inside
				    	// the run's single transaction.
				    	insertPatient(db_conn,patientId,firstName,lastName,gender,birthdate,patientJSON);
				    }
	  	   		    if (createOutputFile.equals("Y")) {
					     Iterator <HashMap> it1 = resultList.iterator();
					     while (it1.hasNext()) {
					    	 HashMap resultMap = it1.next();
					    	 // Fields are joined with plain commas and no quoting; a key missing
					    	 // from the map prints as "null".
					    	 buf.append(patientId+","+firstName+","+lastName);
					    	 buf.append(","+ resultMap.get("MEASURE_ID") + ","
					    			 + resultMap.get("MEASURE_SUB_ID")+","+resultMap.get("POPULATION") );
					    	 buf.append(","+ resultMap.get("DENOMINATOR")
					    			 + ","+resultMap.get("EXCLUSION"));
					    	 buf.append(","+ resultMap.get("ANTINUMARATOR")
					    			 + ","+resultMap.get("NUMERATOR") + "\n");
					     }
				     }
				    if (dbEnabled.equals("Y")) {
				    	insertPatientMeasure(db_conn,resultList,patientId,providerId,measurePeriod);				    	
				    }
  	   		        if (createOutputFile.equals("Y")) {
					     // Each patient's rows are written once, after any database inserts for
					     // that patient.
					     outStream.write(buf.toString().getBytes());  	   		    	 
  	   		        }
			    }
			} catch (Exception e) {
			   logger.severe("Error::"+e.getMessage());    
			   throw e;
			}
	    return resultList;
   }
	  void deletePatientData(){
   }
	  /**
	   * Inserts one patient row with birthDate bound as a string. A failure whose message contains
	   * ORA-00001 is logged and ignored, so the run continues; any other failure is rethrown after
	   * logging.
	   */
	  static void insertPatient(Connection db_conn, String patientId, String firstName, String lastName, String gender, String birthDate, String payload ) throws Exception {
	    PreparedStatement stmt = null;
	    ResultSet rset  = null;
	    StringBuffer sql = new StringBuffer();
	    try {
			sql.append("INSERT INTO patient ");
			sql.append(" ( ");
			sql.append("patient_id,first_name,last_name,gender,");
			sql.append("birthday_sec,payload");
			sql.append(" ) ");        
			sql.append(" VALUES ");
			sql.append(" ( ");
			sql.append("?,?,?,?,?,?");
			sql.append(" ) ");        
			stmt= db_conn.prepareStatement(sql.toString() );        
			stmt.clearParameters();
			int counter = 1;
			stmt.setString(counter++, patientId);
			stmt.setString(counter++, firstName);
			stmt.setString(counter++, lastName);
			stmt.setString(counter++, gender);
			stmt.setString(counter++, birthDate);
			stmt.setString(counter++, payload);
			stmt.executeUpdate();
	    } catch (Exception e) {
	    	logger.severe(e.getMessage());
	    	e.printStackTrace();
	    	if (e.getMessage().indexOf("ORA-00001") >= 0) return;
	    	throw e;
	    } finally {
	    	RulesUtil.release(null, stmt, rset);
	    }
    
    }
	  /**
	   * Adds one batched PROVIDER_MEASURE row for each result map whose SUCCESS is exactly "TRUE".
	   * Flags pass through convertAnswer before binding. executeBatch runs even when no row was
	   * added.
	   */
	  void insertPatientMeasure(Connection db_conn,ArrayList<HashMap> resultList, String patientId, String providerId, String measurePeriod) throws Exception{
        
	    PreparedStatement stmt = null;
	    ResultSet rset  = null;
	    StringBuffer sql = new StringBuffer();
	    try {
            
	        sql.append("INSERT INTO PROVIDER_MEASURE ");
	        sql.append(" ( ");
	        sql.append("measure_period,measure_id,sub_id,provider_id, patient_id,");        
	        sql.append("population,denominator,numerator,antinumerator,exclusions");
	        sql.append(" ) ");        
	        sql.append(" VALUES ");
	        sql.append(" ( ");
	        sql.append("?,?,?,?,?,?,?,?,?,?");
	        sql.append(" ) ");        
	        stmt= db_conn.prepareStatement(sql.toString() );        
	        stmt.clearParameters();
	        Iterator<HashMap> it = resultList.iterator();
	        while (it.hasNext()) {
	        	int counter = 1;
	        	HashMap resultMap = it.next();
	        	// A missing key yields the string "null", which convertAnswer turns into "N".
	        	String population = "" + resultMap.get("POPULATION");
	        	String denominator = "" +resultMap.get("DENOMINATOR");
	        	String numerator = "" +resultMap.get("NUMERATOR");
	        	String exclusions = "" +resultMap.get("EXCLUSION");
	        	String antinumerator = "" +resultMap.get("ANTINUMARATOR");
	        	 
	        	String measureId = (String) resultMap.get("MEASURE_ID");
	        	String subId = (String) resultMap.get("MEASURE_SUB_ID");
	        	// An empty sub id is stored as "0"; a non-empty one is stored as given.
	        	if (subId.equals("")) {
	        		subId="0";
	        	}
	        	String success = (String) resultMap.get("SUCCESS");
	        	// Maps that did not succeed are skipped without touching the statement, so they
	        	// add nothing to the batch.
	        	if (!success.equals("TRUE")) {
	        		continue;
	 	       }
	        	
	 	       stmt.setString(counter++, measurePeriod  );
	 	       stmt.setString(counter++, measureId);        
	 	       stmt.setString(counter++, subId);        
	 	       stmt.setString(counter++, providerId);        
	 	       stmt.setString(counter++, patientId);
	 	       stmt.setString(counter++, convertAnswer(population)  );
	 	       stmt.setString(counter++, convertAnswer(denominator)  );
	 	       stmt.setString(counter++, convertAnswer(numerator)  );
	 	       stmt.setString(counter++, convertAnswer(antinumerator)  );
	 	       stmt.setString(counter++, convertAnswer(exclusions)  );
	 	       stmt.addBatch();
	        }
	        stmt.executeBatch();
	    } catch (Exception e) {
	    	logger.severe(e.getMessage());
	    	e.printStackTrace();
	    	throw e;
	    } finally {
	    	RulesUtil.release(null, stmt, rset);
	    }
    
    }
	  /**
	   * The comparison ignores case, so "true" and "True" give "Y", while null, "false" and "null"
	   * give "N".
	   */
	  static String convertAnswer(String input) {
		 if (input == null) {
			 return "N";
		 }
		input = input.toUpperCase();
		if (input.equals("TRUE"))
			return "Y";
		else
			return "N";
	}
	    
}
