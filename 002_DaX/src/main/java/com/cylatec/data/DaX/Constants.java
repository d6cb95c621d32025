/*
 * String type codes that name reader and writer kinds, grouped into shared kinds and
 * module-specific kinds.
 */
package com.cylatec.data.DaX;

public class Constants {
	//共通读取器配置
	public final static String READER_TYPE_MONGODB = "mongodb";
	/**
	 * Reader and writer codes reuse values such as "excel", "csv", "mongodb" and "debug", so a
	 * code's meaning depends on which set it is read against.
	 */
	public final static String READER_TYPE_EXCEL = "excel";
	public final static String READER_TYPE_CSV = "csv";
	public final static String READER_TYPE_EXCELS = "excelS";
	public final static String READER_TYPE_MYSQL = "mysql";
	public final static String READER_TYPE_TIMEAXIS = "timeaxis";
	public final static String READER_TYPE_FOLDER = "folder";
	public final static String READER_TYPE_DEBUG = "debug";
	/**
	 * Dax.loadPreloadedDataIfConfiged compares source_type against the literal
	 * "preloaded_as_reader" rather than this constant, so changing only this value would break
	 * that match.
	 */
	public final static String READER_TYPE_PRELOADED_AS_READER = "preloaded_as_reader";
	//任务分派
	public final static String READER_TYPE_MONGODB_TASKS = "mongodb_tasks";
	//无数据输入模块
	public final static String READER_TYPE_NO_DATA_MODULE = "no_data_module";
	//共享
	public final static String READER_TYPE_EXCEL_LIST = "excel_list";
	//qt特定
	public final static String READER_TYPE_MONGODB_QTYPE = "mongodb_qtype";
	//数据库表清单
	public final static String READER_TYPE_MONGODB_TABLELIST = "mongodb_tablelist";
	public final static String READER_TYPE_EXCEL_CODE_COUNT = "excel_list_code_count";
	//ft特定
	public final static String READER_TYPE_MONGODB_LIST = "mongodb_list";
	//读取json文件夹下所有json文件为doc
	public final static String READER_TYPE_JSONFILES = "json_files";

	//共通写入器型号
	public final static String WRITTER_TYPE_EMPTY = "empty";
	public final static String WRITTER_TYPE_EXCEL = "excel";
	public final static String WRITTER_TYPE_CSV = "csv";
	public final static String WRITTER_TYPE_MONGODB = "mongodb";
	public final static String WRITTER_TYPE_MYSQL = "mysql";
	public final static String WRITTER_TYPE_FILE = "file";
	public final static String WRITTER_TYPE_DEBUG = "debug";

	//qt特定
	public final static String WRITTER_TYPE_MONGODB_QTYPE = "mongodb_qtype";
	//文件写入器
	public final static String WRITTER_TYPE_TEXT = "text";
}
