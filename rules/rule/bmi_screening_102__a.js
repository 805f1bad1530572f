// BMI screening: patients in the age band of the measure JSON (18 to 64 for sub id a) with a
// BMI taken in the look-back period. Palliative care excludes.
function bmi_screening_102__a(patientJSON, measureJSON, effectiveDate, result) {
	var patient = JSON.parse(patientJSON);
	var measure = JSON.parse(measureJSON);
	var data = patient.measures[measure.measure_id];
	var date = parseDate(effectiveDate);
	var age = ageOn(patient.birthdate, date);
	var population = age >= measure.min_age && age <= measure.max_age;
	var exclusion = population && data.palliative == true;
	var numerator = population && !exclusion && latestWithin(data.bmi, date, measure.lookback_days) != null;
	setMeasureResult(result, population, population, exclusion, numerator);
}
