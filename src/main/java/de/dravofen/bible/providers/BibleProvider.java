package de.dravofen.bible.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.dravofen.bible.utilities.BibleLog;
import de.dravofen.bible.utilities.BibleProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class BibleProvider extends ContentProvider {

	public static final String TAG = "BibleProvider";
	
    public static final String AUTHORITY = "de.dravofen.bible";
    
    private static final String FILE_NAME_LEGACY = "bible_data_base";
    
    public static final String FILE_NAME_BIBLES = "bible_data_base_bibles";
   
    public static final String FILE_NAME_BOOKMARKS = "bible_data_base_bookmarks";
 
    public static final String FILE_NAME_VERSES_PREFIX = "bible_data_base_verses_";
    
    private static final int DATABASE_VERSION_BIBLES = 1;

    private static final int DATABASE_VERSION_BOOKMARKS = 1;
	
	private static final int DATABASE_VERSION_VERSES = 1; 
	
	/**
	 * Codes returned by sUriMatcher. Every entry point and instantiateSQLiteOpenHelper switch on
	 * them, so each must stay distinct and different from UriMatcher.NO_MATCH.
	 */
	private static final int TYPE_BIBLES = 0;

    private static final int TYPE_BIBLE_ID = 1;
    
    private static final int TYPE_VERSES = 2;

    private static final int TYPE_VERSE_ID = 3;
  
    private static final int TYPE_VERSE_DISTINCT = 4;
    
    private static final int TYPE_BOOKMARKS = 5;

    private static final int TYPE_BOOKMARKS_ID = 6;
    
    /** @deprecated **/
    @Deprecated
    private static final int TYPE_BOOKMARKS_LEGACY = 7;
    
    /**
     * A URI that matches no pattern gives NO_MATCH, which falls to the default branch and throws
     * IllegalArgumentException in every entry point.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    SQLiteOpenHelper mHelper; // Helper class for the database

    // Static initializer, invoked when class is loaded.
    static {
        // '#' matches one all-digit segment, so "bookmarks/legacy" never reaches TYPE_BOOKMARKS_ID
        // and the two patterns can coexist. In each verses pattern the bible id is the segment
        // right after "bible_id".
        sUriMatcher.addURI(AUTHORITY, "bibles", TYPE_BIBLES);
        sUriMatcher.addURI(AUTHORITY, "bibles/#", TYPE_BIBLE_ID);
        sUriMatcher.addURI(AUTHORITY, "verses/bible_id/#", TYPE_VERSES);
        sUriMatcher.addURI(AUTHORITY, "verses/bible_id/#/#", TYPE_VERSE_ID);
        sUriMatcher.addURI(AUTHORITY, "verses/distinct/bible_id/#", TYPE_VERSE_DISTINCT);
        sUriMatcher.addURI(AUTHORITY, "bookmarks", TYPE_BOOKMARKS);
        sUriMatcher.addURI(AUTHORITY, "bookmarks/#", TYPE_BOOKMARKS_ID);
        sUriMatcher.addURI(AUTHORITY, "bookmarks/legacy", TYPE_BOOKMARKS_LEGACY);
    }

	/**
	 * Removes only the main legacy file; File.delete returns false when it is absent. A static
	 * synchronized method locks the class, not the provider instance, so it does not wait for a
	 * running legacy query.
	 */
	public synchronized static boolean deleteDeprecatedDatabase(final Context context) {
		final File file = context.getDatabasePath(FILE_NAME_LEGACY);
		BibleLog.v(TAG, "deleting " + file.getAbsolutePath());
		return file.delete();
	}
	
	/**
	 * Lists the root of the app assets and keeps names that start with the verses prefix, dropping
	 * ".zip". "bible_data_base_verses_7.zip" becomes "bible_data_base_verses_7", the database name
	 * DbVersesHelper uses for bible "7". replace removes every ".zip" in the name, not only a
	 * trailing one. No matching asset gives an empty Vector.
	 */
	public synchronized static Vector<String> getAvailableVerseDatabaseFileNames(
			final Context context) throws IOException {

		final Vector<String> availableDbFileNames = new Vector<String>();

		final String[] fileNames = context.getAssets().list("");

		for (String currentFileName : fileNames) {
			if (currentFileName.startsWith(FILE_NAME_VERSES_PREFIX)) {
				availableDbFileNames.add(currentFileName.replace(".zip", ""));
			}
		}

		return availableDbFileNames;
	}

	public synchronized static boolean dataBaseExists(final Context context,
			final String fileName) {

		if (context == null) {
			throw new IllegalArgumentException(
					"The supplied context is null");
		}

		// Opening read-only never creates a file, so a missing database throws SQLiteException and
		// gives false. A file that exists but cannot be opened as SQLite also gives false.
		try {

			final File dbFile = context.getDatabasePath(fileName);

			final SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

			if (checkDB != null) {
				checkDB.close();
				return true;
			}
		} catch (SQLiteException e) {
			BibleLog.v(TAG, "Database doesn't exist - " + e.getMessage());
			return false;
		}

		return false;

	}

     /**
     * Gets the type of the URI. The types are returned as MIME types.
     *
     * @param uri the URI to query
     *
     */
    @Override
    public synchronized String getType(@NonNull Uri uri) {
    	// TYPE_VERSES and TYPE_VERSE_DISTINCT share a MIME type because both return sets of verse
    	// rows. An unmatched URI throws rather than returning null.
    	switch (sUriMatcher.match(uri)) {
	    	case TYPE_BIBLES: {
	    		return "vnd.android.cursor.dir/vnd.seebass.bibles";
	    	}
	    	case TYPE_BIBLE_ID: {
	    		return "vnd.android.cursor.item/vnd.seebass.bibles";
	    	}
	    	case TYPE_VERSES:
	    	case TYPE_VERSE_DISTINCT: {
	    		return "vnd.android.cursor.dir/vnd.seebass.verses";
	    	}
	    	case TYPE_VERSE_ID: {
	    		return "vnd.android.cursor.item/vnd.seebass.verses";
	    	}
	    	case TYPE_BOOKMARKS_LEGACY: {
	    		return "vnd.android.cursor.dir/vnd.seebass.bookmarks";
	    	}
	    	case TYPE_BOOKMARKS: {
	    		return "vnd.android.cursor.dir/vnd.seebass.bookmarks";
	    	}
	    	case TYPE_BOOKMARKS_ID: {
	    		return "vnd.android.cursor.item/vnd.seebass.bookmarks";
	    	}
	    	
	        default: 
	            throw new IllegalArgumentException("Unsupported URI: " +  uri.toString());
	    }
    }
    
    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public synchronized boolean onCreate() {
    	
    	// No database is opened here; each helper is created by the first call that needs it.
    	BibleLog.v(TAG, "BibleProvider - onCreate()");
    	
    	return true;
    	
    }
    
    /**
     * Overrides contentProvider bulkInsert - only supports insert for verses
     */
    @Override
    public synchronized int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] values) {
    	// define local variables
    	
        int numInserted = 0;
        String tableName = null;
        String bibleId = null;
        
    	// get type of uri
    	
        final int type = sUriMatcher.match(uri);
        switch (type) {
        	
        	// Only the verse set of one bible takes bulk inserts. "verses/bible_id/7" writes table
        	// "verses_7" in file "bible_data_base_verses_7".
        	case TYPE_VERSES: {
        		
        		// extract bibleId from uri
        		
        		bibleId = uri.getLastPathSegment();
        		
        		// set tableName and create sqliteOpenHelper if necessary
        		
                tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
                
                instantiateSQLiteOpenHelper(type, bibleId);

                break;
                
            }
            default: {
            	
                throw new IllegalArgumentException("Unsupported URI: " +  uri.toString()); //$NON-NLS-1$
                
            }
        }
    	
    	// get writable database
        
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        
        // start transaction - inserting all values or just none
        
        db.beginTransaction();
        
        try {
        
	        // An empty values array inserts nothing, still commits and notifies, and returns 0.
	        // numInserted is set only once every row has gone in.
	        for (ContentValues cv: values) {
	        	
	        	// insertOrThrow throws on failure instead of returning -1, so a bad row leaves the
	        	// loop by exception. The finally block then ends the transaction without it being
	        	// marked successful, and every row of this call is rolled back.
	        	final long rowID = db.insertOrThrow(tableName, null, cv);
	
	    		if (rowID > 0) {
	    			
	    			// insert succeeded - do nothing
	    			
	    		} else {
	        		
	    			// insert failed - throw SQLException
	        		
	        		throw new SQLException("Failed to insert row into " + uri); //$NON-NLS-1$
	        		
	        	}
	        	
	        }
        
        // commit transaction
        
           	db.setTransactionSuccessful();
    			
			// Notifies observers registered against this provider that the data changed.
			// TODO notifiyChanged klären
			
			getContext().getContentResolver().notifyChange(uri, null);
			
			// Return the number of inserted rows
			
			numInserted = values.length;
        
        }
        finally {
        
        // close transaction 
        
        	db.endTransaction();
        
        }
	    	
    	// return number of inserted rows
        
        return numInserted;
    	
    }

    /**
     * Inserts a row based on the specified URI. The path
     * of the incoming URI determines the table that is used for the insertion.
     *
     * @param uri     A URI for the content provider. The authority identifies the provider.
     * @param values  A set of column_name/value pairs to add to the database.
     * 
     * @return The URI of the inserted row.
     *
     * @throws SQLException if the insertion fails
     */

    @Override
    public synchronized Uri insert(@NonNull final Uri uri, final ContentValues values) {
    	
    	// define local variables
    	
        Uri retURI = null; // Contains the row-based URI
        // The returned URI is the request URI with the new row id appended. "bibles" becomes
        // "bibles/5" and "verses/bible_id/7" becomes "verses/bible_id/7/5", and each matches the
        // single-row type of the same table.
        String tableName = null;
        long rowID = -1;
        String bibleId = null;
        
        // get type of uri
        
        final int type = sUriMatcher.match(uri);
        
        switch (type) {
	        case TYPE_BIBLES: {
	            tableName = Bibles.TABLE_NAME;
	            break;
	        }
	        case TYPE_VERSES: {
	            // extract bibleId from uri
	
	            bibleId = uri.getLastPathSegment();
	
	            tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	
	            break;
	        }
	
	        case TYPE_BOOKMARKS: {
	            
	        	tableName = Bookmarks.TABLE_NAME;
	            
	            break;
	        }
	        
	        default: {
	            throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
	        }
        }
        
     // instantiate SQLiteOpenHelper
        
        instantiateSQLiteOpenHelper(type, bibleId);
        
        // instantiate SQLiteDatabase instance
        
        final SQLiteDatabase db = mHelper.getWritableDatabase();

    	// insert row into database
        
        rowID = db.insert(tableName, null, values);
        
        // check return value of db.insert
    	
        if (rowID >= 0) {
        	
        	// insert succeeded - create uri for accessing the new row
        	
            retURI = ContentUris.withAppendedId(uri, rowID);
            
            // Notifies observers registered against this provider that the data changed.
    		// TODO notifiyChanged klären
    		
            getContext().getContentResolver().notifyChange(retURI, null);
            
        }
        else {

        	// Reached only after db.insert returned -1, since SQLiteDatabase.insert reports
        	// failure that way rather than throwing. Null or empty ContentValues end up here
        	// because, with no null-column hack, a row with no columns cannot be inserted.
        	if (values == null) {
        		
        		// values is null
        		
        		throw new IllegalArgumentException("The ContentValues object supplied to BibleProvider.insert() is null"); //$NON-NLS-1$
        		
        	} else if(values.size() == 0) {
        		
        		// no values supplied
        		
        		throw new IllegalArgumentException("The ContentValues object supplied to BibleProvider.insert() is empty"); //$NON-NLS-1$
        		
        	} else if (values.containsKey(Bookmarks._ID) && BibleProviderUtils.bookmarkExists(getContext(), values.getAsLong(Bookmarks._ID))) {
        		
        		// already existing bookmark
        		
        		throw new IllegalArgumentException("The bookmark " + values.toString() + " was inserted with the id " + values.getAsLong(Bookmarks._ID)); //$NON-NLS-1$
        		
        	} else {
        		
            	// throw SQLException 
            	
                throw new SQLException("Failed to insert row with values " + values.toString() +  "  into " + uri + " - Returned id " + rowID); //$NON-NLS-1$
        		
        	}
            
        }
        
        // return uri of inserted row
        
        return retURI;
    }

    /**
     * Queries the database. The database that is queried depends on the type of the URI 
     * 
     * @param uri  
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return a Cursor containing the results
     * 
     */
    
    @Override
    public synchronized Cursor query(@NonNull final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

    	BibleLog.v(TAG, "query(" + uri.toString() + ")" );
    	
    	// define local variables
    	
    	Cursor cursor;
        String bibleId = null;
        String tableName;
        
		// Constructs a new query builder and sets its table name
		
		final SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		// get type of uri
		
		final int type = sUriMatcher.match(uri);
        
        switch (type) {
	        case TYPE_BIBLE_ID: {
	           sqlBuilder.setTables(Bibles.TABLE_NAME);
	           // The '#' wildcard of UriMatcher matches only digits, so the segment placed into
	           // this WHERE term is a digit string.
	           sqlBuilder.appendWhere(Bibles._ID + " = " + uri.getLastPathSegment()); //$NON-NLS-1$
	           break;
	        }
	        case TYPE_BIBLES: { 				
	           sqlBuilder.setTables(Bibles.TABLE_NAME);
	           break;
	        }
	
	        case TYPE_VERSE_ID: {
	           // The path segments of "verses/bible_id/7/42" are [verses, bible_id, 7, 42], so
	           // index 2 is the bible id and index 3 the verse row id.
	           bibleId = uri.getPathSegments().get(2);
	           tableName = Verses.TABLE_NAME + "_" + bibleId;	//$NON-NLS-1$
	           sqlBuilder.setTables(tableName);
	           sqlBuilder.appendWhere(Verses._ID + " = " + uri.getPathSegments().get(3)); //$NON-NLS-1$
	           break;
	        }
	
	        case TYPE_VERSES: {
	           bibleId = uri.getLastPathSegment();
	           tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	           sqlBuilder.setTables(tableName);
	           break;
	        }
	        
	        // setDistinct makes this a SELECT DISTINCT. With a projection of only book columns,
	        // the cursor holds one row per book instead of one per verse.
	        case TYPE_VERSE_DISTINCT: {
	        	bibleId = uri.getLastPathSegment();
	        	tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	        	sqlBuilder.setTables(tableName);
	        	sqlBuilder.setDistinct(true);
	        	break;
	         }
	        
	        case TYPE_BOOKMARKS_ID: {
	        	
		        sqlBuilder.setTables(Bookmarks.TABLE_NAME);
		        sqlBuilder.appendWhere(Bookmarks._ID + " = " + uri.getLastPathSegment()); //$NON-NLS-1$
		        
		        break;
		        
	        }
	        
	        case TYPE_BOOKMARKS: {
	           	
	           sqlBuilder.setTables(Bookmarks.TABLE_NAME);
	           
	           break;
	           
	        }       	
	        
	        // Legacy bookmarks use the same table name as current bookmarks, but the helper picked
	        // for this type reads the legacy file. Only query accepts this type; insert, update
	        // and delete reject it.
	        case TYPE_BOOKMARKS_LEGACY: {
	           	
	           sqlBuilder.setTables(Bookmarks.TABLE_NAME);
	           
	           break;
	           
	        }

	        default: {
	            throw new IllegalArgumentException("Unsupported URI: " +  uri.toString());
	        }
        }
        
        // instantiate SQLiteOpenHelper
        
        instantiateSQLiteOpenHelper(type, bibleId);
        
		// Get the database and run the query
		
	    final SQLiteDatabase db = mHelper.getWritableDatabase();
	    
	    // query the database and return cursor
	    
	    cursor = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		
		// set notification uri of cursor
		
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
        // The cursor watches the request URI, so the notifyChange calls in insert, bulkInsert and
        // update reach its observers.
        return cursor;
    }

    /**
    *
    * Updates records in the databse. The column names specified by the keys in the values map are updated.
    * 
    * <p>
    *   Any or all rows can be updated. The rows are specified by the
    *   URI pattern and the optional selection expressions.
    * 
    *   The values parameter has column names as its keys and the updated values
    *   as its values.
    * 
    *
    * @param uri The URI pattern to match and update.
    * @param values A map of column names (keys) and new values (values).
    * @param whereClause An SQL "WHERE" clause that selects records for updating.
    *        Can have replaceable parameters.
    * @param whereArgs An array of Strings containing values for the
    *        replaceable parameters in the selection string. The order of the values in the
    *        array corresponds to the order of the parameters in the selection string.
    *        
    * @return int the number of rows updated
    *
    * @throws IllegalArgumentException if the incoming URI pattern is invalid.
    */
    
    @Override
    public synchronized int update(@NonNull final Uri uri, final ContentValues values, final String whereClause, final String[] whereArgs) {
    	
     	// Observers of uri are notified after every update, even one that changed no rows. The
     	// returned count is what db.update reports.
     	int updatedrows = 0;
        String bibleId = null;
        String tableName;
        String selection = whereClause;
        
        // get type of uri
        
        final int type = sUriMatcher.match(uri);
        
        switch (type) {
	        case TYPE_BIBLES: {
	        	
	        	tableName = Bibles.TABLE_NAME;
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_BIBLE_ID: {
	        	
	        	tableName = Bibles.TABLE_NAME;
	        	// The caller's clause is wrapped in parentheses after the id test. "bibles/3" with
	        	// "name = ? OR language = ?" becomes "_id = 3 AND (name = ? OR language = ?)", so
	        	// the OR cannot match rows other than 3. An empty or null clause leaves just "_id
	        	// = 3".
	        	selection = Bibles._ID + " = " + uri.getLastPathSegment() +  //$NON-NLS-1$
	        		(!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_VERSES: {
	        	
		        bibleId = uri.getLastPathSegment();
		        tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
		        
		        break;
		        
	        }
	        
	        case TYPE_VERSE_ID: {
	        	
	        	bibleId = uri.getPathSegments().get(2);
		        tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	        	// Same combination as for bibles: "verses/bible_id/7/42" with clause "c" updates
	        	// "_id = 42 AND (c)" in table "verses_7".
	        	selection = Verses._ID + " = " + uri.getPathSegments().get(3) + //$NON-NLS-1$
	        		(!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$


	        	break;
	        	
	         }
	         
	        // Distinct verse URIs serve queries only; update and delete both refuse them.
	        case TYPE_VERSE_DISTINCT: {
	        	
	        	throw new IllegalArgumentException("Unsupported URI: " + uri.toString()); //$NON-NLS-1$
		        
		     }
	         
	        case TYPE_BOOKMARKS: {
	        	
	        	tableName = Bookmarks.TABLE_NAME;                               	
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_BOOKMARKS_ID: {
	        	
	        	tableName = Bookmarks.TABLE_NAME;
	        	// Same combination: the bookmark id from the URI AND the caller's clause in
	        	// parentheses.
	        	selection = Bookmarks._ID + " = " + uri.getLastPathSegment() + //$NON-NLS-1$ 
	        	(!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$

	        	break;
	        	
	        }

	        default: {
	            throw new IllegalArgumentException("Unsupported URI: " + uri.toString()); //$NON-NLS-1$
	        }
        }
    	
	    // instantiate SQLiteOpenHelper
        
        instantiateSQLiteOpenHelper(type, bibleId);
        
		// Get the database
		
	    final SQLiteDatabase db = mHelper.getWritableDatabase();
	    
	    // update the database
	    
	    updatedrows = db.update(tableName, values, selection, whereArgs);
	    
	    // notify observers
	    
	    getContext().getContentResolver().notifyChange(uri, null);
	    
	    // return number of updated rows
	    	    
	    return updatedrows;
	    
    }

    /**
     * Deletes records from the table. Rows are deleted based on the uri and the whereClause, a
     * SQL WHERE clause that can contain SQL expressions with
     * positional parameters marked as ? (question mark).
     * 
     * Valid URIs for this method are:
     * 
     * 	content://de.dravofen.bible/bibles			- Deletes all saved bible informations
     *	content://de.dravofen.bible/bibles/[BibleId]	- Deletes bible information with specified BibleId
     *	content://de.dravofen.bible/verses/bible_id/[BibleId]	- Deletes all verses of the specified bibleId
     *	content://de.dravofen.bible/verses/bible_id/[BibleId]/[Id]	- Deletes verse with specified id
     *	content://de.dravofen.bible/bookmarks		- Deletes all bookmarks
     *	content://de.dravofen.bible/bookmarks/[Id]	- Deletes bookmark with specified id
     *	
     * @param  uri The content URI for the table.
     * @param  whereClause An SQL WHERE clause that can contain SQL expressions with positional
     *                     parameters marked as ? (question mark)
     * @param  whereArgs   An array of {@link String} values to use in place of the question mark positional
     *                     parameters placeholders in the where clause.  The values are bound in the order
     *                     that the placeholders appear in the where clause.
     *
     * @return the number of deleted rows
     * 
     * @throws IllegalArgumentException if the uri doesn't match any valid type
     */
    
    @Override
    
    public synchronized int delete(@NonNull final Uri uri, final String whereClause, final String[] whereArgs) {

        // A null whereClause on "bibles", "verses/bible_id/#" or "bookmarks" deletes every row of
        // that table.
        int deletedrows = 0;
        String bibleId = null;
        String tableName;
        String selection = whereClause;
        
        // get type of uri
        
        final int type = sUriMatcher.match(uri);   
        
        switch (type) {
        
	        case TYPE_BIBLES: {
	        	
	        	tableName = Bibles.TABLE_NAME;
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_BIBLE_ID: {
	        	
		        tableName = Bibles.TABLE_NAME;
		        // The id from the URI is ANDed with the caller's clause in parentheses, as in
		        // update.
		        selection = Bibles._ID + " = " + uri.getLastPathSegment() + //$NON-NLS-1$ 
		        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		        
		        break;
		        
	        }
	        
	        case TYPE_VERSES: {
	        	
	        	bibleId = uri.getLastPathSegment();
		        tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	        	
	        	break;
	        	
	        }	        
	         
	        case TYPE_VERSE_ID: {
	        	
	        	bibleId = uri.getPathSegments().get(2);
		        tableName = Verses.TABLE_NAME + "_" + bibleId; //$NON-NLS-1$
	        	selection = Verses._ID + " = " + uri.getPathSegments().get(3) + //$NON-NLS-1$
	        	(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_VERSE_DISTINCT: {
	        	
	        	throw new IllegalArgumentException("Unsupported URI: " + uri.toString()); //$NON-NLS-1$
	        	
	        }
	        
	        case TYPE_BOOKMARKS: {
	        	
	        	tableName = Bookmarks.TABLE_NAME;
	        	
	        	break;
	        	
	        }
	        
	        case TYPE_BOOKMARKS_ID: {
	        	
	        	tableName = Bookmarks.TABLE_NAME;
	        	selection = Bookmarks._ID + " = " + uri.getLastPathSegment() + //$NON-NLS-1$ 
	        	(!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	        	
	        	break;

	        }
	
	        default: {
	        	
	            throw new IllegalArgumentException("Unsupported URI: " + uri.toString()); //$NON-NLS-1$
	            
	        }
	        
        }

        // instantiate SQLiteOpenHelper
        
        instantiateSQLiteOpenHelper(type, bibleId);
        
        // Get the database and run the delete
		
	     final SQLiteDatabase db = mHelper.getWritableDatabase();
	 
        // whereArgs bind to the ? placeholders of the caller's clause. On single-row URIs that
        // clause sits unchanged inside the parentheses, so the placeholder order stays the same.
        deletedrows = db.delete(tableName, selection, whereArgs);
        
        // notify observers
        
        getContext().getContentResolver().notifyChange(uri, null);
        
        return deletedrows;
    }
    
    /**
     * this method instantiates a SQLiteOpenHelper for the given type and bibleId if necessary
     * @param type
     * @param bibleId
     * @return true if successful
     */
    private boolean instantiateSQLiteOpenHelper(final int type, final String bibleId) {
    	
    	// Keeps exactly one open helper in mHelper, so every entry point first makes sure it
    	// matches the database the URI needs. Moving to another database closes the old helper,
    	// and with it that database, before creating the new one. All callers hold the provider's
    	// instance lock, so two calls cannot swap the helper at the same time. It always returns
    	// true; a type with no database throws instead.
    	BibleLog.v(TAG, "instantiateSQLiteOpenHelper(" + type + ")" );
		
        switch (type) {
	        case TYPE_BIBLES:
	        case TYPE_BIBLE_ID: {

	        	if (mHelper != null) {
	        		if (mHelper instanceof DbBiblesHelper) {
	        			BibleLog.v(TAG, "DbBiblesHelper allready exists"); //$NON-NLS-1$
	        			break;
	        		} else {
	        			mHelper.close();
	        		}
	        	}
	        	
	        	mHelper = new DbBiblesHelper();
	        
	        	break;
	        }
	        
	        case TYPE_VERSE_ID:
	        case TYPE_VERSES: 
	        case TYPE_VERSE_DISTINCT: {
	        	
	        	// Verses types need bibleId, because both the file name and the table name are
	        	// built from it.
	        	if (bibleId == null) {
	        		throw new IllegalArgumentException("The supplied bibleId String is null"); //$NON-NLS-1$
	        	}

	        	if (mHelper != null) {
	        		if (mHelper instanceof DbVersesHelper) {
	        			// A verses helper is reused only for the same bible. Its database name
	        			// must equal the prefix plus bibleId, e.g. "bible_data_base_verses_7" for
	        			// bibleId "7". Any other bible closes it and opens that bible's own file.
	        			if (mHelper.getDatabaseName().equals(FILE_NAME_VERSES_PREFIX
								+ bibleId)) {
	        				BibleLog.v(TAG, "DbVersesHelper allready exists"); //$NON-NLS-1$	        				
	        				break;	 
	        			} else {
	        				mHelper.close();
	        			}

	        		} else {
	        			mHelper.close();
	        		}
	        	}
	        	
	        	mHelper = new DbVersesHelper(bibleId);
	        	
	        	break;
	        }
	        
	        case TYPE_BOOKMARKS_ID: 
	        case TYPE_BOOKMARKS: {
	        	
	        	if (mHelper != null) {
	        		if (mHelper instanceof DbBookmarksHelper) {
	        			BibleLog.v(TAG, "DbBookmarksHelper allready exists"); //$NON-NLS-1$
	        			break;
	        		} else {
	        			mHelper.close();
	        		}

	        	}
	        	
	        	mHelper = new DbBookmarksHelper();

	        	break;
	        }
	        
	      // The legacy helper is recreated on every call, even when the current helper is already
	      // a legacy one.
	      case TYPE_BOOKMARKS_LEGACY: {
	        	
	        	if (mHelper != null) {
	        		mHelper.close();
	        	}
	        	
	        	mHelper = new DbBookmarksLegacyHelper();

	        	break;
	        }
	        	        
	        default: {
	        	
	        	throw new IllegalArgumentException("Unsupported type: " + type); //$NON-NLS-1$
	        	
	        }
        }
        
        return true;
        
	}
    

    

	/**
	 * Owns the file named FILE_NAME_BIBLES. onUpgrade does nothing, so raising
	 * DATABASE_VERSION_BIBLES stamps the new version without touching the schema.
	 */
	private class DbBiblesHelper extends SQLiteOpenHelper {
		
        public DbBiblesHelper() {
        	
            super(BibleProvider.this.getContext(), FILE_NAME_BIBLES, null, DATABASE_VERSION_BIBLES);
            
           BibleLog.v(TAG, "new DbBiblesHelper()");
           
        }

    	/**
        *
        * Creates the underlying database with table name and column names taken from the
        * nested contract classes.
        */
       @Override
       public void onCreate(final SQLiteDatabase db) {
       	
    	db.execSQL(SQLITE_CREATE_BIBLES);
    	
       }
       
       /**
        *
        * onUpgrade is invoked when the database schema is modified and the database verison is incremented.
        */

       @Override
       public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
       }
       
        @Override
        public synchronized void close() {
    	
    		BibleLog.v(TAG, "DbBiblesHelper.close()");
    		
			super.close();
			
    	}
        
	}
	
	/**
	 * Owns the file named FILE_NAME_BOOKMARKS. Its onUpgrade is empty as well, so a version bump
	 * leaves the schema unchanged.
	 */
	private class DbBookmarksHelper extends SQLiteOpenHelper {
		
        public DbBookmarksHelper() {
        	
            super(BibleProvider.this.getContext(), FILE_NAME_BOOKMARKS, null, DATABASE_VERSION_BOOKMARKS);
            
           BibleLog.v(TAG, "new DbBookmarksHelper()");
           
        }

    	/**
        *
        * Creates the underlying database with table name and column names taken from the
        * nested contract classes.
        */
       @Override
       public synchronized void onCreate(final SQLiteDatabase db) {
       	
    	db.execSQL(SQLITE_CREATE_BOOKMARKS);
    	
       }
       
       /**
        *
        * onUpgrade is invoked when the database schema is modified and the database verison is incremented.
        */

       @Override
       public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
       }
       
        @Override
        public synchronized void close() {
    	
    		BibleLog.v(TAG, "DbBookmarksHelper.close()");
    		
			super.close();
			
    	}
        
	}
	
    /**
     * One instance per bible. mBibleId is set after super(), which works because onCreate runs
     * when the database is first opened, not in the constructor. onUpgrade does nothing, so
     * raising DATABASE_VERSION_VERSES only stamps the new version.
     */
    private class DbVersesHelper extends SQLiteOpenHelper {
    	
    	private String mBibleId = null;
    	
        public DbVersesHelper(final String bibleId) {
        	
            super(BibleProvider.this.getContext(), FILE_NAME_VERSES_PREFIX + bibleId, null, DATABASE_VERSION_VERSES);
            
            mBibleId = bibleId;

            BibleLog.v(TAG, "new DbVersesHelper()");
            
        }
       /**
        *
        * Creates the underlying database with table name and column names taken from the
        * nested contract classes. The table name carries the bible id.
        */
       @Override
       public synchronized void onCreate(final SQLiteDatabase db) {
    	// The name built here must stay equal to Verses.TABLE_NAME + "_" + bibleId as formed in
    	// the entry points; otherwise their statements name a table that does not exist.
    	db.execSQL("CREATE TABLE " + Verses.TABLE_NAME +
    		"_" + mBibleId + " (" + Verses._ID
    			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			Verses.BIBLE_ID + " INTEGER ," +
    			Verses.BOOK_NUMBER + " INTEGER ," +
    			Verses.BOOK_NAME + " TEXT ," +
    			Verses.CHAPTER_NUMBER + " INTEGER ," +
    			Verses.NUMBER + " INTEGER ," +
    			Verses.TEXT + " TEXT" +
    			");");	
    	
       }
       
       /**
        *
        * onUpgrade is invoked when the database schema is modified and the database verison is incremented.
        */

       @Override
       public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
       }
       
        @Override
        public synchronized void close() {
    	
    		BibleLog.v(TAG, "DbVersesHelper.close()");
    		
			super.close();
			
    	}
        
    }

	public final static class Bibles {
		 
		protected static final String TABLE_NAME = "bibles";		//$NON-NLS-1$

	    /* URI, table, and column settings */
	    /**
	     * The content URI for this table.
	     */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);  //$NON-NLS-1$//$NON-NLS-2$
		
	    /**
	     * Column name for the ID
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String _ID = BaseColumns._ID;
	    
	    /**
	     * Column name for the bible name
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String NAME = "name";		//$NON-NLS-1$

	    /**
	     * Column name for the bible short name
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String SHORT_NAME = "short_name";		//$NON-NLS-1$
	    
	    /**
	     * Column name for the bible language
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String LANGUAGE = "language";		//$NON-NLS-1$

	}
	
	/**
	 * CONTENT_URI and CONTENT_URI_DISTINCT match no pattern on their own. A caller appends
	 * "/bible_id/" and the bible id, e.g. ".../verses/bible_id/7". Per-bible tables are named
	 * TABLE_NAME + "_" + bibleId.
	 */
	public final static class Verses {

		protected static final String TABLE_NAME = "verses";	//$NON-NLS-1$

	    /**
	     * The content URI for this table.
	     */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);  //$NON-NLS-1$//$NON-NLS-2$
		
		/**
	     * The content URI for distinct records.
	     */
		public static final Uri CONTENT_URI_DISTINCT = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/distinct");  //$NON-NLS-1$ //$NON-NLS-2$
	
	    /**
	     * Column name for the ID
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String _ID = BaseColumns._ID;

	    /**
	     * Column name for the bible table id
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String BIBLE_ID = "bible_id";		//$NON-NLS-1$
	    
	    /**
	     * Column name for the numeric book id
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String BOOK_NUMBER = "book_number";	//$NON-NLS-1$

	    /**
	     * Column name for the book name
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String BOOK_NAME = "book_name";		//$NON-NLS-1$
	    
	    /**
	     * Column name for the chapter number
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String CHAPTER_NUMBER = "chapter_number";		//$NON-NLS-1$
	    
	    /**
	     * Column name for the verse number
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String NUMBER = "number";		//$NON-NLS-1$
	    
	    /**
	     * Column name for the verse text
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String TEXT = "text";		//$NON-NLS-1$
		
	}
	
	/**
	 * VERSE_NUMBER and VERSE_TEXT have the same column names as Verses.NUMBER and Verses.TEXT.
	 */
	public final static class Bookmarks {
	
		protected static final String TABLE_NAME = "bookmarks";
	
	    /**
	     * The content URI for the legacy table.
	     *  
	     * @deprecated
	     */
		@Deprecated
		public static final Uri CONTENT_URI_LEGACY = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/legacy");  //$NON-NLS-1$//$NON-NLS-2$

	    /**
	     * The content URI for this table.
	     */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);  //$NON-NLS-1$//$NON-NLS-2$

	    /**
	     * Label for general bookmarks
	     */	
	    public final static String LABEL_GENERAL = "_label_general";
	    
	    /**
	     * Column name for the ID
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String _ID = BaseColumns._ID;

	    /**
	     * Column name for the bible table id
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String BIBLE_ID = "bible_id";
        
	    /**
	     * Column name for the verse id
	     *
	     * <P>Type: INTEGER</P>
	     */
	    public static final String VERSE_ID = "verse_id";

	    /**
	     * Column name for shortname of the bible
	     *
	     * <P>Type: TEXT</P>
	     */
	    public static final String BIBLE_SHORT_NAME = "bible_short_name";
	     
	    /**
	     * Column name for the numeric book id
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String BOOK_NUMBER = "book_number";

	    /**
	     * Column name for the book name
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String BOOK_NAME = "book_name";
	    
	    /**
	     * Column name for the chapter number
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String CHAPTER_NUMBER = "chapter_number";
	    
	    /**
	     * Column name for the verse number
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String VERSE_NUMBER = "number";
	    
	    /**
	     * Column name for the verse text
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String VERSE_TEXT = "text";
		    	
	    /**
	     * Column name for the labels
	     * 
	     * <P>Type: TEXT</P>
	     */
	    public static final String LABELS = "labels";

	    /**
	     * Column name for the highlight color
	     * 
	     * <P>Type: INTEGER</P>
	     */
	    public static final String HIGHLIGHT_COLOR = "highlight_color";
	    
	    public static final int COLOR_NONE = 0;

	}
	
	/**
	 * _ID is an INTEGER PRIMARY KEY without AUTOINCREMENT, so an insert may set its own id, and
	 * without one SQLite may reuse the id of a deleted bible. Bookmark and verse rows use
	 * AUTOINCREMENT, so their ids are never reused.
	 */
	private static final String SQLITE_CREATE_BIBLES = 
		"CREATE TABLE " + Bibles.TABLE_NAME + " (" +
		Bibles._ID + " INTEGER" +
		" PRIMARY KEY, " +
			Bibles.NAME + " TEXT ," +
			Bibles.SHORT_NAME + " TEXT ,"+
			Bibles.LANGUAGE + " TEXT" +
			");";
		        		
	private static final String SQLITE_CREATE_BOOKMARKS =
				"CREATE TABLE " + Bookmarks.TABLE_NAME + " (" + Bookmarks._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Bookmarks.BIBLE_ID + " INTEGER ," +
					Bookmarks.BIBLE_SHORT_NAME + " TEXT ," +
					Bookmarks.BOOK_NUMBER + " INTEGER ," +
					Bookmarks.BOOK_NAME + " TEXT ," +
					Bookmarks.CHAPTER_NUMBER + " INTEGER ," +
					Bookmarks.VERSE_ID + " INTEGER ," +
					Bookmarks.VERSE_NUMBER + " INTEGER ," +
					Bookmarks.VERSE_TEXT + " TEXT ," +
					Bookmarks.LABELS + " TEXT ," +
					Bookmarks.HIGHLIGHT_COLOR + " INTEGER" +
					");";
	    
	/**
	 * Opens the file named FILE_NAME_LEGACY at version 1, reached only through "bookmarks/legacy".
	 * Because onCreate creates nothing, a missing file is opened as a new empty database, and the
	 * bookmarks query then finds no table.
	 */
	@Deprecated
	private class DbBookmarksLegacyHelper extends SQLiteOpenHelper {
		
        public DbBookmarksLegacyHelper() {
        	
            super(BibleProvider.this.getContext(), FILE_NAME_LEGACY, null, 1);
            
           BibleLog.v(TAG, "new DbBookmarksLegacyHelper()");
           
        }

    	/**
        *
        * The legacy database is only opened, never created.
        */
       @Override
       public synchronized void onCreate(final SQLiteDatabase db) {

       }
       
       /**
        *
        * onUpgrade is invoked when the database schema is modified and the database verison is incremented.
        */

       @Override
       public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
       }
       
        @Override
        public synchronized void close() {
    	
    		BibleLog.v(TAG, "DbBookmarksLegacyHelper.close()");
    		
			super.close();
			
    	}
        
	}

}
