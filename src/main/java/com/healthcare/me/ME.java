/*
 * Loads one JavaScript engine with two helper scripts and every .js rule file from a rule
 * directory, then runs those rules against patient JSON. initialize must run first: it loads the
 * properties that supply ME_DIRECTORY and then calls loadRules, which fills ruleDetailMap keyed by
 * a measure id parsed from each file name. calculatePatientMeasure looks up the rules for each
 * requested measure id and calls the script function named after each rule file. It passes the
 * patient JSON, the rule's measure JSON, an effective date from the properties and a result map
 * for the script to fill. It returns one map per rule, or one map marked RULE_NOT_FOUND for an
 * unknown id.
 */
package com.healthcare.me;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONObject;

public class ME {
	static Logger logger = Logger.getLogger("ME");    
    ScriptEngineManager manager ; 
    ScriptEngine engine  ;  
    /**
     * Measure id to its rules; several files can share an id and differ only by sub id, so each id
     * holds a list.
     */
    HashMap<String,ArrayList<RuleDetails>> ruleDetailMap  = new HashMap<String,ArrayList<RuleDetails>>();

	
    public ME()
    {
    	manager = new ScriptEngineManager();
        engine = manager.getEngineByName("JavaScript"); 
        
    }
    
    
	/**
	 * Properties must be loaded before loadRules, because loadRules reads ME_DIRECTORY from them.
	 */
	public void initialize(String propertiesFile) throws Exception
	{
		logger.info(" Loading Properties File ::" + propertiesFile);
		MEProperties.loadPropertiesFromPath(propertiesFile);
		loadRules();
	}
	
    /**
     * Every script is evaluated into the same engine, so whatever json2.js and system.js define is
     * already in scope when each rule file is evaluated after them.
     */
    void loadRules() throws Exception
    {
        String meDirectory =  MEProperties.getProperty("ME_DIRECTORY");
        String measureDir = meDirectory +"/rule";
        String utilDir = meDirectory + "/util";
        String filename = utilDir + "/json2.js";
        FileInputStream fstream = new FileInputStream(filename);
        Reader scriptReader = new InputStreamReader(fstream);
        
        try{
            engine.eval(scriptReader);
        }finally{
        	scriptReader.close();
        }

        filename = utilDir + "/system.js";
        fstream = new FileInputStream(filename);
        scriptReader = new InputStreamReader(fstream);
        try{
            engine.eval(scriptReader);
        }finally{
        	scriptReader.close();
        }
        
        File file = new File(measureDir);
        String[] fileList = file.list( new FileFilterExtension("js"));
        String measureJSON = "",measureRule ="",subId = "";
        for(int ind=0;ind<fileList.length;ind++)
        {
        	// The rule name is the file name before ".js"; a matching "<rule>_measure.json" must
        	// exist beside it or the load fails with an exception.
        	measureRule  = fileList[ind].substring(0, fileList[ind].indexOf(".js"));
        	// a "__" in the file name marks a sub id: the character right after it
        	int index = fileList[ind].indexOf("__");
        	// Example: "abc_122__a.js" gives rule name "abc_122__a", "__" at 7, sub id "a", base
        	// "abc_122" and measure id "122". For "abc_122.js" the sub id is "-", the base is the
        	// whole rule name and the id is still "122". Only one character after "__" is kept,
        	// and a name starting with "__" counts as having no sub id.
        	if(index > 0)
        	{
        		subId  = fileList[ind].substring(index+2,index+3);
        	}
        	else
        	{
        		subId = "-";
        		index = measureRule.length();
        	}
        	measureJSON = new String(RulesUtil.readFile(measureDir +"/"+ measureRule +"_measure.json"));
        	filename = measureDir + "/" + fileList[ind];
        	fstream = new FileInputStream(filename);
        	scriptReader = new InputStreamReader(fstream);
        	
        	try{
        		// Evaluating the file defines the function that calculatePatientMeasure later
        		// invokes by the rule name, so each rule file must define a top-level function
        		// with that name.
        		engine.eval(scriptReader);
        	}finally{
        		scriptReader.close();
        	}
        	logger.finer("Loading Rule:" + measureRule + "::");
        	String rule = measureRule.substring(0, index);

        	// the measure id is the part of the rule name after the last "_"
        	String key = rule.substring(rule.lastIndexOf("_")+1);
        	 ArrayList<RuleDetails> list = ruleDetailMap.get(key);
        	 if(list == null){
        		 list = new ArrayList<RuleDetails>();
        		 
        	 
        		 list.add(new RuleDetails(measureJSON,measureRule,key,subId));

        		 ruleDetailMap.put(key, list);
        	 }
        	 else
        		 list.add(new RuleDetails(measureJSON,measureRule,key,subId));
        }

        
    }

    /**
     * Uses every key of the patient's "measures" object as a measure id; org.json throws if that
     * object is absent.
     */
    public ArrayList<HashMap> calculatePatientMeasure(String patientId, String patientJSON ,Date effDate ) throws Exception
    {
    	ArrayList measuresList = new ArrayList();
    	
    	JSONObject object = new JSONObject(patientJSON);
    	
    	
    	JSONObject measureObj = object.getJSONObject("measures");
    	Iterator it = measureObj.keys();
    	while(it.hasNext()){
    		measuresList.add(it.next());
    		
    	}
    	
    	
    	return calculatePatientMeasure( patientId,patientJSON, effDate,measuresList);
    }

    /**
     * Items in measureList are cast to String, so any other type fails with ClassCastException.
     */
    public ArrayList<HashMap> calculatePatientMeasure(String patientId, String patientJSON, Date effDate,ArrayList measureList  ) throws Exception 
    {
    
       ArrayList<HashMap> resultList = new ArrayList<HashMap>();
    
    	if (engine instanceof Invocable){
    	     Invocable invEngine = (Invocable)engine;
    	     
    	     Iterator it = measureList.iterator();
    	     
    	     while(it.hasNext())
    	     {
    	    	 String measure = (String)(it.next());
    	    	 
    	    	 ArrayList<RuleDetails> ruleDetailList = ruleDetailMap.get(measure);
    	    	 // A measure id with no rule file gives one result marked RULE_NOT_FOUND.
    	    	 if(ruleDetailList == null){
    	    		 ruleDetailList = new ArrayList<RuleDetails>();
    	    		 // A single null entry makes the inner loop run once and yield a
    	    		 // RULE_NOT_FOUND result instead of nothing.
    	    		 ruleDetailList.add(null);
    	    	 }
    	    	 Iterator<RuleDetails> it1 = ruleDetailList.iterator();
    	    	 while(it1.hasNext()){
    	    		 RuleDetails ruleDetail = it1.next();
    	    	 
    	    		 HashMap resultMap = new HashMap();
    	    		 resultMap.put("MEASURE",ruleDetail == null ? "" : ruleDetail.measureRule);
    	    		 resultMap.put("MEASURE_ID", measure );
    	    		 resultMap.put("MEASURE_SUB_ID",ruleDetail == null ? "" : ruleDetail.subId);
    	    		 resultMap.put("PATIENT_ID", patientId );
    	    		 // A per-measure key overrides the default when it is set and non-empty; for
    	    		 // measure "122" the key is "122_EFFECTIVE_DATE".
    	    		 String def_effectiveDate = MEProperties.getProperty("EFFECTIVE_DATE");
    	    		 String effectiveDate = MEProperties.getProperty(measure + "_EFFECTIVE_DATE");
    	    		 if(effectiveDate == null || effectiveDate.equals(""))
    	    			 effectiveDate = def_effectiveDate;
    	    		 if(ruleDetail == null)
    	    		 {
    	    			 resultMap.put("RULE_NOT_FOUND", "TRUE");
    	    			 resultMap.put("SUCCESS", "FALSE");
    	    		 }
    	             else
    	             {
    	            
    	            	 // The script writes its outputs into resultMap. An exception from it
    	            	 // propagates out of the whole call, so results built for earlier measures
    	            	 // are lost and SUCCESS is never set for this one.
    	            	 invEngine.invokeFunction(ruleDetail.measureRule,patientJSON,ruleDetail.measureJSON,effectiveDate,resultMap);
    	           

    	            	 resultMap.put("SUCCESS", "TRUE");
    	             }
    	    		 resultList.add(resultMap);
    	    	 }
    	     }
    	    
             
          } else {
        	 logger.severe("*********** ME NOT Invocable ************");
        	  throw new Exception("ME NOT Invocable ");
          }
          
    	
    	return resultList;
    }
}
