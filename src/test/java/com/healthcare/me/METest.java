/*
 * Runs the rule engine on one sample patient and checks that each rule file of a measure yields
 * its own result. Results are keyed here by rule name, measure id and sub id. A measure id with no
 * rule yields a single failed result instead.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class METest {
	@TempDir
	Path dir;

	/** Robert King turns 65 in 2027: the 102 override moves him from sub id a to b. */
	@Test
	void everyRuleFileOfAMeasureGivesAResultWithItsEffectiveDate() throws Exception {
		String props = TestSettings.write(dir, "102_EFFECTIVE_DATE", "2027-12-31");
		ME me = new ME();
		me.initialize(props);

		ArrayList<HashMap> results = me.calculatePatientMeasure("1004",
				Files.readString(dir.resolve("input/patient_1004.txt")), new Date());

		HashMap<String, String> rows = new HashMap<String, String>();
		for (HashMap result : results)
			rows.put(result.get("MEASURE") + "/" + result.get("MEASURE_ID") + "/" + result.get("MEASURE_SUB_ID"),
					result.get("POPULATION") + "," + result.get("EXCLUSION") + "," + result.get("NUMERATOR") + "," + result.get("SUCCESS"));
		assertEquals(3, rows.size());
		assertEquals("true,true,false,TRUE", rows.get("diabetes_hba1c_101/101/-"));
		assertEquals("false,false,false,TRUE", rows.get("bmi_screening_102__a/102/a"));
		assertEquals("true,false,true,TRUE", rows.get("bmi_screening_102__b/102/b"));

		ArrayList<String> noRule = new ArrayList<String>();
		noRule.add("999");
		// The measure id list holds only "999", for which no rule exists, so the one entry carries
		// RULE_NOT_FOUND.
		results = me.calculatePatientMeasure("1004", Files.readString(dir.resolve("input/patient_1004.txt")), new Date(), noRule);
		assertEquals(1, results.size());
		assertEquals("TRUE", results.get(0).get("RULE_NOT_FOUND"));
		assertEquals("FALSE", results.get(0).get("SUCCESS"));
	}
}
