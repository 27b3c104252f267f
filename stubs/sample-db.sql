-- Sample database for the example host: two cardholders, each with a photo under field 5.
RUNSCRIPT FROM 'stubs/ccft-schema.sql';
MERGE INTO Card KEY (EncodedNumber) VALUES (1001, 11), (1002, 12);
MERGE INTO SharedBinary KEY (ID) VALUES (1, X'FFD8FFE0000110FFD9'), (2, X'FFD8FFE0000220FFD9');
MERGE INTO PersonalDataImageID KEY (CardholderID) VALUES (11, 5, 1), (12, 5, 2);
