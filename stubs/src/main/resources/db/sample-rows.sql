-- Stand-in for the portal host: sample rows of the database, inserted at start after the changelog
-- (setting documents.sample.rows). Public links to documents of the engineering space's drive of
-- jcr/sample-content.xml.
INSERT INTO DOCUMENTS_PUBLIC_ACCESS (NODE_ID) VALUES ('e0000000000000000000000000000001');
INSERT INTO DOCUMENTS_PUBLIC_ACCESS (NODE_ID) VALUES ('e0000000000000000000000000000002');
INSERT INTO DOCUMENTS_PUBLIC_ACCESS (NODE_ID) VALUES ('e0000000000000000000000000000011');
