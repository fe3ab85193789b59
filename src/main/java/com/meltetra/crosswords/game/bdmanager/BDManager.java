/*
 * Copies a prebuilt SQLite crossword database from the assets folder into the app's database path,
 * and serves question/answer pairs from it. A version number is kept in default shared preferences
 * and is raised by one whenever bdUtil reports the bundled app version as newer than the stored
 * one. At construction, that version decides whether the existing file is deleted and copied
 * again, so initialize runs before any query can open the database. Queries pick the least-used
 * items by the contador column. removeWord and removeWordWithSize raise that counter so that
 * words() moves on to other items, and wordsNotYetUsedCount tells how many items remain at the
 * lowest count.
 */
package com.meltetra.crosswords.game.bdmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meltetra.crosswords.game.bdmanager.util.PerguntaResposta;
import com.meltetra.crosswords.game.bdmanager.util.bdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BDManager extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	/**
	 * Preference key for the version of the database file last copied from assets; createDatabase
	 * writes it together with app_ver.
	 */
	private static final String SP_KEY_DB_VER = "db_ver";
	private static final String DATABASE_NAME = "db.db";
	/**
	 * Folder prefix inside assets where the bundled database file lives.
	 */
	private static final String DATABASE_FOLDER_NAME = "Data/";

	private static final String TAG = "BDManager";

	private final Context mContext;

	/**
	 * Static and reading its context from bdUtil, because it is evaluated inside the super(...)
	 * call before mContext is assigned; with no context it falls back to 1.
	 */
	private static int dbVersion() {
		final Context c = bdUtil.Instance().getContext();
				
		if ( null == c ) {
			return DATABASE_VERSION;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( c );
		int version = prefs.getInt(SP_KEY_DB_VER, DATABASE_VERSION);
		
		String oldAppVer = prefs.getString("app_ver", "0.0");		
		String currentAppVer = bdUtil.Instance().getBundleAppVersion();
		
		// versão da app mais recente que a guardada
		if ( bdUtil.Instance().cmpVersion(currentAppVer, oldAppVer) > 0 )
			version++;
		
		// Example: stored db_ver 1, stored app_ver "1.0" and bundle version "1.1" give 2. Once
		// createDatabase stores 2 and "1.1", later runs return 2 as long as cmpVersion does not
		// rank equal versions as greater.
		return version;
	}
	
	public BDManager( Context context ) {
		// Every dbVersion() call here and in initialize and createDatabase reads the same
		// preferences, which only change at the commit in createDatabase, so all of them agree.
		super( context, DATABASE_NAME, null, dbVersion() );
		mContext = context;
		
		// The file is swapped before SQLiteOpenHelper touches it; the helper only opens the file
		// on the first getReadableDatabase or getWritableDatabase call.
		initialize();
	}

	/**
	 * checks if database exists, if not, copies database from assets directory
	 */
	private void initialize() {
		if ( databaseExists() ) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
			int version = prefs.getInt(SP_KEY_DB_VER, DATABASE_VERSION);
			// delete database if old
			if ( dbVersion() != version ) {
				// The versions differ when the app version rose since the last copy, and the stale
				// file is removed so the check below recopies it. If delete fails, only a warning
				// is logged and the old file stays in use.
				File f = mContext.getDatabasePath(DATABASE_NAME);

				if ( !f.delete() ) {
					Log.w(TAG, "Unable to update database");
				}
			}
		}

		// Checked again so that both a first install and a file just deleted above lead to a fresh
		// copy.
		if ( !databaseExists() ) {
			createDatabase();
		}
	}

	/**
	 * Checks if database exists
	 * 
	 * @return true if exists, false if not
	 */
	private boolean databaseExists() {
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		return dbFile.exists();
	}

	/** Creates database by copying it from assets directory */
	private void createDatabase() {
		String parentPath = mContext.getDatabasePath(DATABASE_NAME).getParent();
		String path = mContext.getDatabasePath(DATABASE_NAME).getPath();

		File file = new File(parentPath);
		if ( !file.exists() ) {
			// mkdir creates only the last directory level; on failure nothing is copied and no
			// preference is written.
			if ( !file.mkdir() ) {
				Log.w(TAG, "Unable to create database directory");
				return;
			}
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			inputStream = mContext.getAssets().open( DATABASE_FOLDER_NAME + DATABASE_NAME );
			outputStream = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; data moves in chunks of up to
			// 1024 bytes.
			while ( (length = inputStream.read(buffer)) > 0 ) {
				outputStream.write( buffer, 0, length );
			}

			outputStream.flush();
			
			// Reached only when the whole copy finished without IOException, so the stored version
			// and app_ver always describe a completed copy; commit writes synchronously.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( mContext ).edit();
			editor.putInt( SP_KEY_DB_VER, dbVersion() );
			editor.putString( "app_ver", bdUtil.Instance().getBundleAppVersion() );
			editor.commit();
		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( null != inputStream ) {
				try {
					inputStream.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}

			if ( null != outputStream ) {
				try {
					outputStream.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The ids are turned into a comma list: {3, 7, 12} prints as "[3, 7, 12]", and the regex
	 * strips the brackets and spaces, giving IN (3,7,12).
	 */
	public List<PerguntaResposta> words( int[] ids ) {
		List<PerguntaResposta> result = new ArrayList<PerguntaResposta>();
		
		// The answer comes from dados through item_X_respostas, and the question comes from a
		// correlated subquery through item_X_perguntas. An item linked to several answers or
		// questions yields one row per combination.
		final String QUERY = "SELECT item.id as 'id_item', dados.dado as 'resposta', " + 
				"   (SELECT dados.dado " +
				"FROM dados " + 
				"WHERE dados.id = item_X_perguntas.id_dado) as 'pergunta' " + 
				"FROM item " +
				"  LEFT JOIN item_X_respostas ON (item_X_respostas.id_item = item.id) " +
				"  LEFT JOIN item_X_perguntas ON (item_X_perguntas.id_item = item.id) " +
				"  LEFT JOIN dados ON (dados.id = item_X_respostas.id_dado) " +
				"WHERE item_X_perguntas.id_item IN (%s)";
		final String query = String.format( QUERY, Arrays.toString(ids).replaceAll("\\[|\\]| ", "") );
		
		Cursor cursor = this.getReadableDatabase().rawQuery( query, null );

		try {
			if ( cursor.moveToFirst() ) {
				do {
					PerguntaResposta _postTea = new PerguntaResposta();
					_postTea.mId = cursor.getInt( cursor.getColumnIndex("id_item") );
					_postTea.mPergunta = cursor.getString( cursor.getColumnIndex("pergunta") );
					_postTea.mResposta = cursor.getString( cursor.getColumnIndex("resposta") );
					
					result.add(_postTea);
				} while ( cursor.moveToNext() );
			}
		} catch ( Exception e ) {
			// Any exception while reading stops the loop, and the rows already added are still
			// returned.
			Log.d( TAG, "Error while trying to get posts from database" );
		} finally {
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * retorna lista de palavras cruzadas a ser usada no jogo
	 * @param levels
	 * @param count
	 * @param maxLength
	 * @return PerguntaResposta
	 */
	public List<PerguntaResposta> words( String[] levels, int count, int maxLength) {
		List<PerguntaResposta> result = new ArrayList<PerguntaResposta>();

		// Null or empty levels default to all three level names; a count or maxLength of zero or
		// less defaults to 10.
		levels = levels == null || levels.length == 0 ? new String[] { "facil", "medio", "dificil" } : levels;
		count = count <= 0 ? 10 : count;
		maxLength = maxLength <= 0 ? 10 : maxLength;

		// Ordering by contador first puts least-used items first, RANDOM() shuffles items with
		// equal counters, and LIMIT caps the rows at count. Answers longer than maxLength are
		// excluded.
		final String QUERY =  "SELECT item.id as 'id_item', dados.dado as 'resposta', " +
				"   (SELECT dados.dado " +
				"FROM dados " +
				"WHERE dados.id = item_X_perguntas.id_dado) as 'pergunta' " +
				"FROM item " +
				"  LEFT JOIN item_X_respostas ON (item_X_respostas.id_item = item.id) " +
				"  LEFT JOIN item_X_perguntas ON (item_X_perguntas.id_item = item.id) " +
				"  LEFT JOIN dados ON (dados.id = item_X_respostas.id_dado) " +
				"WHERE item.id_nivel IN (SELECT id FROM niveis WHERE nivel IN (\"%s\") ) AND " +
				"    LENGTH(dados.dado) <= (%d) " +
				"ORDER BY item.contador,RANDOM() ASC LIMIT (%d);";

		// Example: {"facil", "medio"} becomes "facil,medio", then facil","medio, which the quotes
		// in the template turn into "facil","medio".
		final String query = String.format( QUERY,
				Arrays.toString(levels).replaceAll("\\[|\\]| ", "").replaceAll(",", "\",\""),
				maxLength,
				count);

		Cursor cursor = this.getReadableDatabase().rawQuery( query, null );

		try {
			if ( cursor.moveToFirst() ) {
				do {
					PerguntaResposta _postTea = new PerguntaResposta();
					_postTea.mId = cursor.getInt( cursor.getColumnIndex("id_item") );
					_postTea.mPergunta = cursor.getString( cursor.getColumnIndex("pergunta") );
					_postTea.mResposta = cursor.getString( cursor.getColumnIndex("resposta") );

					result.add(_postTea);
				} while ( cursor.moveToNext() );
			}
		} catch ( Exception e ) {
			Log.d( TAG, "Error while trying to get posts from database" );
		} finally {
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * remove ids de forma a marcar como usadas, para não serem repetidas
	 * @param ids
	 * @return updateCount
	 */
	public int removeWord( int[] ids ) {
		// Returns how many item rows changed; ids not in the table are not counted, so {4, 9} with
		// only 4 present gives 1. Raising contador pushes these items behind less-used ones in the
		// ordering of words().
		int updateCount = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();

		// the usage counter is incremented by the SQL expression itself
		SQLiteStatement statement = db.compileStatement( "UPDATE item SET contador = contador + 1 WHERE " +
										String.format("id IN (%s)",
										Arrays.toString(ids).replaceAll("\\[|\\]| ","")) );
		try {
			updateCount = statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
		
		return updateCount;
	}
	
	/**
	 * simples versão do removeWord, mais direto, mas sem possibilidade de controlo das palavras removidas
	 * @param levels
	 * @param size
	 * @return updateCount
	 */
	public int removeWordWithSize( String[] levels, int size ) {
		int updateCount = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();

		// Levels are formatted as in words(), but no default is applied here.
		String parte = Arrays.toString(levels).replaceAll("\\[|\\]| ","").replaceAll(",", "\",\"");

		// The subquery finds the lowest contador among items of these levels whose answers fit in
		// size. The outer condition then raises every item of these levels at that counter, since
		// the length limit appears only inside the subquery. Example: counters 0, 0, 1 give 2
		// updated rows.
		final String QUERY = "contador = (SELECT item.contador                            FROM item                               LEFT JOIN item_X_respostas ON (item_X_respostas.id_item = item.id)                               LEFT JOIN dados ON (dados.id = item_X_respostas.id_dado)                           WHERE item.id_nivel IN (SELECT id FROM niveis WHERE nivel IN (\"%s\") ) AND                                 LENGTH(dados.dado) <= (%d)                           ORDER BY item.contador ASC LIMIT 1)               AND item.id_nivel IN (SELECT id FROM niveis WHERE nivel IN (\"%s\"));";
		// the usage counter is incremented by the SQL expression itself
		SQLiteStatement statement = db.compileStatement( "UPDATE item SET contador = contador + 1 WHERE " +
										String.format(QUERY, parte, size, parte) );
		try {
			updateCount = statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
		
		return updateCount;
	}

	/**
	 * conta palavras existentes na bd para seleção de novas palavras
	 * @param levels
	 * @param maxLength
	 * @return count
	 */
	public int wordsNotYetUsedCount( String[] levels, int maxLength ) {
		// Same defaults as words(), so both methods count and select over the same set when given
		// the same arguments.
		int count = 0;
		levels = levels == null || levels.length == 0 ? new String[] { "facil", "medio", "dificil" } : levels;
		maxLength = maxLength <= 0 ? 10 : maxLength;

		final String QUERY = "SELECT item.contador " +
			"FROM item " + 
			"  LEFT JOIN item_X_respostas ON (item_X_respostas.id_item = item.id) " +
			"  LEFT JOIN dados ON (dados.id = item_X_respostas.id_dado) " +
			"WHERE item.id_nivel IN (SELECT id FROM niveis WHERE nivel IN (\"%s\")) AND " +
			"   LENGTH(dados.dado) <= (%d)";
		// The inner query is inserted twice: once as the rows to count, and once to find their
		// lowest contador. Example: counters 0, 0, 1, 2 give 2. With no matching rows the subquery
		// yields NULL, nothing equals it, and the count is 0.
		final String QUERY_FINAL = "SELECT COUNT(*) AS 'count' " +
			"FROM ( " + 
			"  %s" + 
			")" +  
			"WHERE contador = (SELECT contador " +
			"                  FROM ( " +
			"                    %s" +
			"                  ) ORDER BY contador ASC LIMIT 1);";
		final String query = String.format( QUERY, Arrays.toString(levels).replaceAll("\\[|\\]| ", "").replaceAll(",", "\",\""), maxLength );
		
		Cursor cursor = this.getReadableDatabase().rawQuery( String.format(QUERY_FINAL, query, query), null );

		try {
			if ( cursor.moveToFirst() ) {
				do {
					// COUNT(*) returns a single row, so the loop reads exactly one value.
					count = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d( TAG, "Error while trying to get posts from database" );
		} finally {
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}

		return count;		
	}

	/**
	 * Left empty because the schema and data arrive with the copied asset file, and version
	 * changes are handled by deleting and recopying in initialize.
	 */
	@Override
	public void onCreate( SQLiteDatabase db ) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{}

}
