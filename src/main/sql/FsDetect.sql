-- Makes src/main/assets/FsDetect.sqlite, the local database MainActivity.initDb copies on first start
-- (the database/ helpers create no tables). Rebuild with:
--   rm -f src/main/assets/FsDetect.sqlite && sqlite3 src/main/assets/FsDetect.sqlite < src/main/sql/FsDetect.sql
PRAGMA user_version = 1;

-- 国标 (ItemBaseDatabaseHelper); rows with B_Valid 'TRUE' are listed, Reserve is the text shown
CREATE TABLE T_ItemBase (_id INTEGER PRIMARY KEY, B_Valid TEXT, Print INTEGER, Charge REAL, Code TEXT, Name TEXT,
  Unit TEXT, Dilute REAL, Method INTEGER, MesF INTEGER, RefF INTEGER, Ref TEXT, BlankMax REAL, BlankMsg INTEGER,
  Blank REAL, BlankCal INTEGER, NumRT INTEGER, RTvalue REAL, RTvalue_min REAL, Titration REAL, waittime INTEGER,
  testtime INTEGER, Reserve TEXT, Reserve_add TEXT, T_BZ1 TEXT, T_BZ2 TEXT, I_BZ1 TEXT, I_BZ2 TEXT, B_BZ TEXT);
INSERT INTO T_ItemBase (_id, B_Valid, Print, Charge, Code, Name, Unit, Dilute, Method, MesF, RefF, Ref, BlankMax,
  BlankMsg, Blank, BlankCal, NumRT, RTvalue, RTvalue_min, Titration, waittime, testtime, Reserve, Reserve_add,
  T_BZ1, T_BZ2, I_BZ1, I_BZ2, B_BZ) VALUES
 (1, 'TRUE', 1, 0, 'GB/T 5009.199-2003', '农药残留', '%', 1, 1, 2, 0, '', 0, 0, 0, 0, 1, 180, 0, 0, 600, 180,
  '蔬菜中有机磷和氨基甲酸酯类农药残留量的快速检测：酶抑制率法，抑制率≥50%判为阳性。', '', '', '', '', '', ''),
 (2, 'TRUE', 1, 0, 'GB 5009.33-2016', '亚硝酸盐', 'mg/kg', 1, 0, 5, 0, '', 0, 0, 0, 0, 1, 900, 0, 0, 0, 0,
  '食品中亚硝酸盐与硝酸盐的测定：分光光度法，538nm测吸光度，标准曲线定量。', '', '', '', '', '', ''),
 (3, 'TRUE', 1, 0, 'GB 2762-2017', '污染物限量', 'mg/kg', 1, 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  '食品中污染物限量：规定了铅、镉、汞、砷、亚硝酸盐等污染物在食品中的限量指标。', '', '', '', '', '', ''),
 (4, 'FALSE', 1, 0, 'GB 2763-2016', '农药最大残留限量（旧版）', 'mg/kg', 1, 0, 0, 0, '', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  '已被新版替代，不再显示。', '', '', '', '', '', '');

-- 本地检测项目与曲线 (ItemHelper); points is a JSON array of [abs, concentration]; resultDxZh is
-- "good/bad/doubt" labels; paramK/paramB: abs = K * concentration + B (linear regression)
CREATE TABLE t_item (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, nameEn TEXT, unit TEXT, dilute INTEGER,
  method INTEGER, wavelength INTEGER, resultDxZh TEXT, refValue REAL, limitLow REAL, limitHigh REAL,
  judgeMode INTEGER, titration REAL, reactionTime INTEGER, algorithm INTEGER, pointNum INTEGER, points TEXT,
  paramK REAL, paramB REAL, valid INTEGER);
INSERT INTO t_item (name, nameEn, unit, dilute, method, wavelength, resultDxZh, refValue, limitLow, limitHigh,
  judgeMode, titration, reactionTime, algorithm, pointNum, points, paramK, paramB, valid) VALUES
 ('亚硝酸盐', 'NO2', 'mg/kg', 1, 0, 550, '合格/不合格/疑似', 0, 0, 20, 0, 1, 900, 2, 4,
  '[[0,0],[0.1,5],[0.2,10],[0.4,20]]', 0.02, 0, 1),
 ('二氧化硫', 'SO2', 'g/kg', 1, 0, 520, '合格/不合格/疑似', 0, 0, 0.1, 0, 1, 300, 2, 3,
  '[[0,0],[0.25,0.05],[0.5,0.1]]', 5, 0, 1);

-- 样品、样品种类、来源、结果单位 (SampleHelper, SampleClassHelper, SourceHelper, ResultUnitHelper)
CREATE TABLE t_sample (id INTEGER PRIMARY KEY AUTOINCREMENT, sampleClass TEXT, name TEXT, shortcut TEXT, sort INTEGER);
INSERT INTO t_sample (sampleClass, name, shortcut, sort) VALUES
 ('蔬菜', '青菜', 'QC', 1), ('蔬菜', '菠菜', 'BC', 2), ('肉类', '猪肉', 'ZR', 3);
CREATE TABLE t_sampleclass (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, shortcut TEXT, sort INTEGER);
INSERT INTO t_sampleclass (name, shortcut, sort) VALUES ('蔬菜', 'SC', 1), ('肉类', 'RL', 2), ('水产', 'SC', 3);
CREATE TABLE t_source (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, shortcut TEXT, sort INTEGER);
INSERT INTO t_source (name, shortcut, sort) VALUES ('农贸市场', 'NMSC', 1), ('超市', 'CS', 2);
CREATE TABLE t_resultunit (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, shortcut TEXT, sort INTEGER);
INSERT INTO t_resultunit (name, shortcut, sort) VALUES ('mg/kg', 'MGKG', 1), ('g/kg', 'GKG', 2), ('%', 'BFB', 3);

-- 检测记录 (DetectHelper); detectTime is text in yyyy-MM-dd HH:mm:ss so that it sorts
CREATE TABLE t_detect (id INTEGER PRIMARY KEY AUTOINCREMENT, no TEXT, channel TEXT, item TEXT, itemEn TEXT,
  sample TEXT, sampleClass TEXT, source TEXT, sourcePic TEXT, abs1 TEXT, abs2 TEXT, resultDl REAL, resultDx INTEGER,
  resultUnit TEXT, detectPlace TEXT, detectTime TEXT, detectUnit TEXT, operator TEXT, reagent TEXT, reagentCop TEXT,
  instrument TEXT, instrumentCop TEXT);
INSERT INTO t_detect (no, channel, item, itemEn, sample, sampleClass, source, sourcePic, abs1, abs2, resultDl,
  resultDx, resultUnit, detectPlace, detectTime, detectUnit, operator, reagent, reagentCop, instrument,
  instrumentCop) VALUES
 ('D001', '1', '亚硝酸盐', 'NO2', '猪肉', '肉类', '农贸市场', '', '0.000', '0.120', 6, 1, 'mg/kg', '检测室',
  '2024-03-01 09:30:00', '', 'admin', '', '', '', ''),
 ('D002', '2', '亚硝酸盐', 'NO2', '猪肉', '肉类', '超市', '', '0.000', '0.520', 26, 0, 'mg/kg', '检测室',
  '2024-03-02 10:00:00', '', 'admin', '', '', '', '');

-- 吸光度修正系数 (RatioHelper): channel '0' = all channels, '1'..'8' = one channel; filter '1#'..'8#';
-- name S<n> = 7 breakpoints, K<n> = 7 factors, B<n> = 7 zeros for wavelength index n
CREATE TABLE t_ratio (id INTEGER PRIMARY KEY AUTOINCREMENT, channel TEXT, filter TEXT, name TEXT,
  val1 REAL, val2 REAL, val3 REAL, val4 REAL, val5 REAL, val6 REAL, val7 REAL);
INSERT INTO t_ratio (channel, filter, name, val1, val2, val3, val4, val5, val6, val7) VALUES
 ('0', '5#', 'S4', 0.1, 0.2, 0.4, 0.6, 0.8, 1.0, 1.5),
 ('0', '5#', 'K4', 1, 1, 1.02, 1.02, 1.05, 1.05, 1.1),
 ('0', '5#', 'B4', 0, 0, 0.01, 0.01, 0.02, 0.02, 0.03);
