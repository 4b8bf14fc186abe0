/*
 * Creates and upgrades the app's SQLite database through SQLiteOpenHelper. The platform calls
 * onCreate on first open and onUpgrade when the stored version is lower than the one passed to the
 * constructor. onCreate builds the WatchList table with seeded rows, a board table, thread and
 * response archive tables with their indexes, and a WatchingThread table, all inside one
 * transaction. onUpgrade only adds two columns, and only when moving from version 24 or lower to
 * 25 or higher.
 */
package jp.cyroto.mayviewerlite.free.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * データベースヘルパークラス
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	public static final String DB_NAME = "may_viewer_lite.db";
	/**
	 * Rows seeded into WatchList on creation; each entry's array index becomes its id.
	 */
	private String[] DEFAULT = { "↓サンプル","And","ポケ","咲","ボダ","三国","ボーダー","ルーン"};

	public DatabaseHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * テーブル作成
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// If any statement below throws, setTransactionSuccessful is skipped, so endTransaction
		// rolls back every table and row made so far and leaves no partial schema.
		db.beginTransaction();
		try {
			//ウォッチリスト
			String DATABASE_CREATE = "create table WatchList (" +
			"id integer primary key autoincrement," +
			"name varchar(100)," +
			"match_case int(1)" +
			");";
			db.execSQL(DATABASE_CREATE);
			// Compiled once and reused for each default row. The explicit id overrides
			// autoincrement, so ids run 0 to 7, and every default gets match_case 1.
			SQLiteStatement s = db.compileStatement("insert into WatchList values (?,?,?);");
			for(int i = 0; i < DEFAULT.length; i++){
				s.bindLong(1, i);
				s.bindString(2, DEFAULT[i]);
				s.bindLong(3 , 1);
				s.executeInsert();
			}
			//板
			DATABASE_CREATE =
			"create table ita_table(itaId integer,name text,url text,fav integer default 0,primary key(itaId));";
			db.execSQL(DATABASE_CREATE);
			DATABASE_CREATE = "CREATE INDEX itaId_index ON ita_table(itaId);";
			db.execSQL(DATABASE_CREATE);
			//過去ログ用
			DATABASE_CREATE =
			"create table TemporalThreadData(" +
				"threadId integer primary key," +
				"deleteTime text not null," +
				"resCount integer not null," +
				"title text not null," +
				"ita_URL text not null," +
				"all_URL text not null," +
				"date Date," +
				"readPosition integer default 0," +
				"onTab integer default 0," +
				"fav integer default 0," +
				"ita_name text" +
			");";
			db.execSQL(DATABASE_CREATE);
			DATABASE_CREATE = //インデックス作成
			"CREATE INDEX thread_id_index2 ON TemporalThreadData(threadId);";
			db.execSQL(DATABASE_CREATE);
			DATABASE_CREATE = //日付用のインデックス
			"CREATE INDEX date_index ON TemporalThreadData(date);";
			db.execSQL(DATABASE_CREATE);
			DATABASE_CREATE =
			"create table TemporalResData(" +
				"threadId integer," +
				"resId integer," +
				"author text," +
				"title text," +
				"comment text not null," +
				"imgUrl text," +
				"thumbnailUrl text," +
				"date text," +
				"deleted integer default 0,"+
				"email text," +
				"ID text," +
				"thumbSize text," +
				"primary key(threadId,resId)" +
			");";
			db.execSQL(DATABASE_CREATE);
			DATABASE_CREATE =
			"CREATE INDEX thread_id_index ON TemporalResData(threadId);";
			db.execSQL(DATABASE_CREATE);
			//watchlist
			DATABASE_CREATE =
			"create table WatchingThread(" +
				"threadId integer," +
				"title text," +
				"resCount integer," +
				"threadUrl text," +
				"imgUrl text," +
				"itaName text," +
				"date Date,"+
				"primary key(threadId)" +
			");";
			db.execSQL(DATABASE_CREATE);

			// This must run before endTransaction in finally, or all the work above is rolled
			// back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//カラム追加
		if(oldVersion <= 24 && newVersion >= 25){
			// Both ALTERs share one try, so if the first throws (for example because the column
			// exists), the second is skipped. The error is only printed and not rethrown.
			try {
				db.execSQL("ALTER TABLE TemporalResData add thumbSize text;");
				db.execSQL("ALTER TABLE TemporalThreadData add fav integer default 0;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
