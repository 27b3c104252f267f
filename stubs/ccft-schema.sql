-- Stand-in for the tables of the access-control system's database that the photo queries read.
CREATE TABLE IF NOT EXISTS Card (EncodedNumber BIGINT, CardholderID INT);
CREATE TABLE IF NOT EXISTS SharedBinary (ID INT PRIMARY KEY, BinaryData VARBINARY(MAX));
CREATE TABLE IF NOT EXISTS PersonalDataImageID (CardholderID INT, PersonalDataFieldID INT, Value INT);
