CREATE TABLE IF NOT EXISTS PROVIDER_MEASURE (
	measure_period VARCHAR2(20) NOT NULL,
	measure_id VARCHAR2(20) NOT NULL,
	sub_id VARCHAR2(10) NOT NULL,
	provider_id VARCHAR2(20) NOT NULL,
	patient_id VARCHAR2(40) NOT NULL,
	population CHAR(1),
	denominator CHAR(1),
	numerator CHAR(1),
	antinumerator CHAR(1),
	exclusions CHAR(1)
);

CREATE TABLE IF NOT EXISTS patient (
	patient_id VARCHAR2(40) PRIMARY KEY,
	first_name VARCHAR2(100),
	last_name VARCHAR2(100),
	gender VARCHAR2(10),
	birthday_sec NUMBER(12),
	payload CLOB
);
