-- Airport database of the app, built into the asset AD.db by the build (sqlite3).
-- AD: one aerodrome a row, keyed by its ICAO code; geoLat and geoLong in degrees, lenRunway in metres.
-- The weather columns are filled by the app from the weather service's reports.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE PARAM (name TEXT PRIMARY KEY, value TEXT);
INSERT INTO PARAM VALUES ('nDatabaseVersion', '300');
INSERT INTO PARAM VALUES ('FIRST_USE_DATE', '');
INSERT INTO PARAM VALUES ('WIDGET_ZOOM_LEVEL', '5');
INSERT INTO PARAM VALUES ('WIDGET_CANVAS_WIDTH', '292');
INSERT INTO PARAM VALUES ('WIDGET_CANVAS_HEIGHT', '196');
INSERT INTO PARAM VALUES ('WIDGET_CENTER_LONG', '2.5');
INSERT INTO PARAM VALUES ('WIDGET_CENTER_LAT', '46.5');
INSERT INTO PARAM VALUES ('WIDGET_NB_SOURCES', '16');

CREATE TABLE FAVORITE (AD TEXT);

CREATE TABLE AD (_id TEXT PRIMARY KEY, orgName TEXT, adName TEXT, geoLat REAL, geoLong REAL,
  codeIata TEXT, txNameCitySer TEXT, nbRunway INTEGER, lenRunway INTEGER,
  metar TEXT, metarObsTime TEXT, lastUpdateTime TEXT, taf TEXT, tafIssueTime TEXT);
INSERT INTO AD (_id, orgName, adName, geoLat, geoLong, codeIata, txNameCitySer, nbRunway, lenRunway) VALUES
 ('LFPG', 'France', 'Paris Charles de Gaulle', 49.0097, 2.5479, 'CDG', 'Paris', 4, 4215),
 ('LFPO', 'France', 'Paris Orly', 48.7233, 2.3794, 'ORY', 'Paris', 3, 3650),
 ('LFLL', 'France', 'Lyon Saint-Exupery', 45.7256, 5.0811, 'LYS', 'Lyon', 2, 4000),
 ('LFML', 'France', 'Marseille Provence', 43.4367, 5.2150, 'MRS', 'Marseille', 2, 3500),
 ('LFMN', 'France', 'Nice Cote d''Azur', 43.6584, 7.2159, 'NCE', 'Nice', 2, 2960),
 ('LFBO', 'France', 'Toulouse Blagnac', 43.6291, 1.3638, 'TLS', 'Toulouse', 2, 3500),
 ('LFBD', 'France', 'Bordeaux Merignac', 44.8283, -0.7156, 'BOD', 'Bordeaux', 2, 3100),
 ('LFRS', 'France', 'Nantes Atlantique', 47.1532, -1.6107, 'NTE', 'Nantes', 1, 2900),
 ('LFST', 'France', 'Strasbourg Entzheim', 48.5383, 7.6282, 'SXB', 'Strasbourg', 1, 2400),
 ('LFQQ', 'France', 'Lille Lesquin', 50.5633, 3.0869, 'LIL', 'Lille', 2, 2825),
 ('LFRB', 'France', 'Brest Bretagne', 48.4479, -4.4185, 'BES', 'Brest', 2, 3100),
 ('LFMT', 'France', 'Montpellier Mediterranee', 43.5762, 3.9630, 'MPL', 'Montpellier', 2, 2600),
 ('LFSB', 'France', 'EuroAirport Basel Mulhouse Freiburg', 47.5896, 7.5299, 'BSL', 'Mulhouse', 2, 3900),
 ('LFKJ', 'France', 'Ajaccio Napoleon Bonaparte', 41.9236, 8.8029, 'AJA', 'Ajaccio', 1, 2408),
 ('LFLC', 'France', 'Clermont-Ferrand Auvergne', 45.7867, 3.1692, 'CFE', 'Clermont-Ferrand', 1, 3015),
 ('LFRN', 'France', 'Rennes Saint-Jacques', 48.0695, -1.7348, 'RNS', 'Rennes', 2, 2100),
 ('LFBI', 'France', 'Poitiers Biard', 46.5877, 0.3066, 'PIS', 'Poitiers', 2, 2350),
 ('LFLS', 'France', 'Grenoble Isere', 45.3629, 5.3294, 'GNB', 'Grenoble', 1, 3050),
 ('LFBZ', 'France', 'Biarritz Pays Basque', 43.4684, -1.5311, 'BIQ', 'Biarritz', 1, 2250),
 ('LFJL', 'France', 'Metz-Nancy-Lorraine', 48.9821, 6.2513, 'ETZ', 'Metz', 1, 2500),
 ('EGLL', 'United Kingdom', 'London Heathrow', 51.4700, -0.4543, 'LHR', 'London', 2, 3902),
 ('EGKK', 'United Kingdom', 'London Gatwick', 51.1481, -0.1903, 'LGW', 'London', 2, 3316),
 ('EGPH', 'United Kingdom', 'Edinburgh', 55.9500, -3.3725, 'EDI', 'Edinburgh', 1, 2556),
 ('EIDW', 'Ireland', 'Dublin', 53.4213, -6.2701, 'DUB', 'Dublin', 3, 3110),
 ('EBBR', 'Belgium', 'Brussels', 50.9014, 4.4844, 'BRU', 'Brussels', 3, 3638),
 ('ELLX', 'Luxembourg', 'Luxembourg Findel', 49.6233, 6.2044, 'LUX', 'Luxembourg', 1, 4000),
 ('EHAM', 'Netherlands', 'Amsterdam Schiphol', 52.3086, 4.7639, 'AMS', 'Amsterdam', 6, 3800),
 ('EDDF', 'Germany', 'Frankfurt am Main', 50.0333, 8.5706, 'FRA', 'Frankfurt', 4, 4000),
 ('EDDM', 'Germany', 'Munich Franz Josef Strauss', 48.3538, 11.7861, 'MUC', 'Munich', 2, 4000),
 ('LSZH', 'Switzerland', 'Zurich', 47.4647, 8.5492, 'ZRH', 'Zurich', 3, 3700),
 ('LSGG', 'Switzerland', 'Geneva', 46.2381, 6.1090, 'GVA', 'Geneva', 1, 3900),
 ('LOWW', 'Austria', 'Vienna Schwechat', 48.1103, 16.5697, 'VIE', 'Vienna', 2, 3600),
 ('LIMC', 'Italy', 'Milan Malpensa', 45.6306, 8.7281, 'MXP', 'Milan', 2, 3920),
 ('LIRF', 'Italy', 'Rome Fiumicino', 41.8003, 12.2389, 'FCO', 'Rome', 4, 3900),
 ('LEBL', 'Spain', 'Barcelona El Prat', 41.2971, 2.0785, 'BCN', 'Barcelona', 3, 3352),
 ('LEBB', 'Spain', 'Bilbao', 43.3011, -2.9106, 'BIO', 'Bilbao', 2, 2600),
 ('LEMD', 'Spain', 'Madrid Barajas', 40.4719, -3.5626, 'MAD', 'Madrid', 4, 4349),
 ('LPPT', 'Portugal', 'Lisbon Humberto Delgado', 38.7742, -9.1342, 'LIS', 'Lisbon', 1, 3805);
