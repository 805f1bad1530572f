// BMI screening, ages 65 and older: the rule of sub id a, on the age band of this sub id's
// measure JSON.
function bmi_screening_102__b(patientJSON, measureJSON, effectiveDate, result) {
	bmi_screening_102__a(patientJSON, measureJSON, effectiveDate, result);
}
