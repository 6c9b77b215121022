-- An empty Library 1.7 database: the tables and columns that the CROSS Library Helper uses.
-- Column types are those whose driver type names (VARCHAR, INTEGER, SMALLINT, DOUBLE) the copy knows;
-- LONG and COUNTER are reported as INTEGER, an Access INTEGER as SMALLINT.
CREATE TABLE [FILEINFO] ([Version] VARCHAR(20), [Created] VARCHAR(30));
CREATE TABLE [USERS] ([UserID] VARCHAR(20) PRIMARY KEY, [Password] VARCHAR(20), [Administrator] SMALLINT);
CREATE TABLE [TYPES] ([Type Code] COUNTER PRIMARY KEY, [Type Name] VARCHAR(50) UNIQUE, [Days Due] SMALLINT);
CREATE TABLE [SUBJECTS] ([Subject Code] COUNTER PRIMARY KEY, [Subject Name] VARCHAR(50) UNIQUE);
CREATE TABLE [PUBLISHERS] ([Publisher Code] COUNTER PRIMARY KEY, [Publisher Name] VARCHAR(50) UNIQUE);
CREATE TABLE [LIBRARY RECORDS] ([Item System Code] COUNTER PRIMARY KEY, [Accession#] LONG, [Title] VARCHAR(255),
  [Author] VARCHAR(255), [Classification] VARCHAR(50), [Call Letters] VARCHAR(20), [Subject 1] LONG, [Subject 2] LONG,
  [Item Type] LONG, [Publisher] LONG, [ISBN] VARCHAR(50), [LCCN] VARCHAR(50), [Publication Date] VARCHAR(50),
  [Copyright Year] VARCHAR(10), [Cost] DOUBLE, [Collation] VARCHAR(100), [Summary] MEMO, [Comments] MEMO,
  [Keywords] VARCHAR(255), [CheckedOutTo] VARCHAR(100), [CheckedOutDate] VARCHAR(30))
