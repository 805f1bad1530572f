/*
 * Holds one report row from MEReport, with every value kept as the string read from the result
 * set. The nine-argument constructor takes the values in the query's column order, and the class
 * offers getters only.
 */
package com.healthcare.me;

public class MEReportDTO {
	
	String measuringPeriod;
	String providerId;
	String measureId;
	String subId;
	/**
	 * These four fields hold counts from the report query as text; a count is "0" rather than null
	 * when the query's decode replaced a missing value.
	 */
	String Population;
	String Denominator;
	String Exclusions;
	String Numerator;
	String Antinumerator;
	
	/**
	 * Leaves every field null.
	 */
	public MEReportDTO(){};
	public MEReportDTO( String measuringPeriod,
		 String providerId,
		 String measureId,
		 String subId,
		 String Population,
		 String Denominator,
		 String Exclusions,
		 String Numerator,
		 String Antinumerator)
	{
		
		this.measuringPeriod = measuringPeriod;
		this.providerId = providerId;
		this.measureId = measureId;
		this.subId = subId;
		this.Population = Population;
		this.Denominator = Denominator;
		this.Exclusions = Exclusions;
		this.Numerator = Numerator;
		this.Antinumerator = Antinumerator;
	}
	
	public String getMeasuringPeriod() {
		return measuringPeriod;
	}
	public String getProviderId() {
		return providerId;
	}
	public String getMeasureId() {
		return measureId;
	}
	public String getSubId() {
		return subId;
	}
	public String getPopulation() {
		return Population;
	}
	public String getDenominator() {
		return Denominator;
	}
	public String getExclusions() {
		return Exclusions;
	}
	public String getNumerator() {
		return Numerator;
	}
	public String getAntinumerator() {
		return Antinumerator;
	}
	
}
