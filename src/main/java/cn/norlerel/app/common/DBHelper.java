/*
 * Creates the local SQLite database at version 1 from the bundled script; createDataBase forces
 * the first open so that onCreate runs.
 */
package cn.norlerel.app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Scanner;

/**
 * 本地数据库：建表语句和城市数据在 assets/db.sql 中
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "norlerel.db";
	private Context context;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	/** Makes sure the database exists; onCreate fills a new one. */
	public void createDataBase() throws IOException {
		// Opening is what triggers onCreate on a fresh install; the handle itself is not needed.
		getReadableDatabase().close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Scanner scanner = new Scanner(context.getAssets().open("db.sql"), "UTF-8")
					.useDelimiter(";");
			while (scanner.hasNext()) {
				// Statements are split at every semicolon, so none may hold one inside a literal;
				// blank pieces are skipped.
				String sql = scanner.next().trim();
				if (sql.length() > 0) {
					db.execSQL(sql);
				}
			}
			scanner.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
