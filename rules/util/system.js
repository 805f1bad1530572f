// Helpers for the measure rules. The engine evaluates this file after json2.js and before the
// rules in rule/, so every rule can call them.

// "yyyy-MM-dd" as a Date at midnight UTC.
function parseDate(text) {
	var parts = String(text).split("-");
	return new Date(Date.UTC(parts[0], parts[1] - 1, parts[2]));
}

// Age in whole years on date of someone born at birthSec (seconds since 1970-01-01 UTC).
function ageOn(birthSec, date) {
	var birth = new Date(birthSec * 1000);
	var age = date.getUTCFullYear() - birth.getUTCFullYear();
	if (date.getUTCMonth() < birth.getUTCMonth()
			|| (date.getUTCMonth() == birth.getUTCMonth() && date.getUTCDate() < birth.getUTCDate()))
		age--;
	return age;
}

// The latest of the entries ({date: "yyyy-MM-dd", ...}) dated within the days before date, or null.
function latestWithin(entries, date, days) {
	var latest = null;
	for (var i = 0; entries && i < entries.length; i++) {
		var age = (date - parseDate(entries[i].date)) / 86400000;
		if (age >= 0 && age <= days && (latest == null || entries[i].date > latest.date))
			latest = entries[i];
	}
	return latest;
}

// Fills the keys the engine reads. An antinumerator case is in the denominator, not excluded and
// not in the numerator.
function setMeasureResult(result, population, denominator, exclusion, numerator) {
	result.put("POPULATION", population);
	result.put("DENOMINATOR", denominator);
	result.put("EXCLUSION", exclusion);
	result.put("NUMERATOR", numerator);
	result.put("ANTINUMARATOR", denominator && !exclusion && !numerator);
}
