/*
 * Holds one measure's JSON, rule text, measure id and sub id together in package-private fields.
 */
package com.healthcare.me;

class RuleDetails {
		String measureJSON;
		String measureRule;
		String subId;
		String measureId;
		public RuleDetails(String measureJSON,String measureRule, String measureId, String subId) {
			this.measureJSON=measureJSON;
			this.measureRule=measureRule;
			this.subId = subId;
			this.measureId = measureId;
		}
	
}
