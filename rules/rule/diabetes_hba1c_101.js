// Diabetes, HbA1c poor control: diabetic patients in the age band whose latest HbA1c test in the
// look-back period is above the limit, or who had none. Hospice care excludes.
function diabetes_hba1c_101(patientJSON, measureJSON, effectiveDate, result) {
	var patient = JSON.parse(patientJSON);
	var measure = JSON.parse(measureJSON);
	var data = patient.measures[measure.measure_id];
	var date = parseDate(effectiveDate);
	var age = ageOn(patient.birthdate, date);
	var population = data.diabetes == true && age >= measure.min_age && age <= measure.max_age;
	var exclusion = population && data.hospice == true;
	var latest = latestWithin(data.hba1c, date, measure.lookback_days);
	var numerator = population && !exclusion && (latest == null || latest.value > measure.hba1c_limit);
	setMeasureResult(result, population, population, exclusion, numerator);
}
