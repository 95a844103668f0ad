/*
 * Keeps a local SQLite copy of a photo catalog that ships as the asset photos.db, and serves reads
 * and writes of its Global, Categories, Photos, Upload and Remove tables. upgradeIfNeeded must run
 * first, because it opens the database field that the query and update methods use without a null
 * check. On first run it copies the asset into place. When the number in the photosVersion asset
 * is greater than the stored DBVersion, it copies the asset to a temp file, merges the old rows
 * into it, and swaps the files. Most public methods are synchronized on the instance, so calls
 * through one helper are serialized.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQLiteOpenHelper base is used only for getReadableDatabase and close; every query goes
 * through the connection held in the database field.
 */
public final class PhotoDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "photos.db";
	private static final int DATABASE_VERSION = 1;

	private final Context context;
	/**
	 * The paths are static, so they are shared by all instances and reset by each constructor
	 * call; the last context passed decides them.
	 */
	private static String databasePath;
	private static String tempDatabasePath;
	/**
	 * Stays null until upgradeIfNeeded opens it, so calling any accessor earlier throws
	 * NullPointerException.
	 */
	private SQLiteDatabase database;

	/**
	 * Only resolves the two file paths; nothing is opened or copied until upgradeIfNeeded.
	 */
	public PhotoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		databasePath = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
		tempDatabasePath = context.getDatabasePath("photos_temp.db").getAbsolutePath();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Three cases: no readable db file gives a fresh copy; for example stored 3 and asset 4 gives
	 * a merge; asset 3, or an unreadable asset version, copies nothing and only opens the existing
	 * file.
	 */
	public synchronized void upgradeIfNeeded() {
		boolean wasUpgraded = false;
		Integer dbVersion = readDbVersion();
		Integer assetVersion = readAssetVersion();
		if (dbVersion == null) {
			copyDatabaseFromAssets(databasePath);
			wasUpgraded = true;
		} else if (assetVersion != null && assetVersion > dbVersion) {
			copyDatabaseFromAssets(tempDatabasePath);
			String mainDb = databasePath;
			SQLiteDatabase temp = SQLiteDatabase.openDatabase(tempDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
			// Attaching the current main file as oldDB lets one connection read the old tables and
			// write the new ones in the same statements.
			temp.execSQL("ATTACH '" + mainDb + "' AS oldDB");
			try {
				// Old files may lack ReportIssue, and the copy statement below selects it. If the
				// column already exists, the SQLException is only logged and the merge goes on.
				temp.execSQL("ALTER TABLE oldDB.Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0");
			} catch (SQLException e) {
				Log.i("execSQLSafely", "Exception: " + e);
			}
			// INSERT OR REPLACE means that, where an old row conflicts on a unique key with a
			// shipped row, the old row, with its local like, report and delete state, replaces the
			// shipped one; old-only rows are added.
			temp.execSQL("INSERT OR REPLACE INTO Photos(" +
					"Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted" +
					") SELECT " +
					"Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted" +
					" FROM oldDB.Photos");
			temp.execSQL("INSERT OR REPLACE INTO Categories(" +
					"Id, Name" +
					") SELECT " +
					"Id, Name" +
					" FROM oldDB.Categories");
			temp.execSQL("INSERT OR REPLACE INTO Remove(" +
					"Id, Author, Deleted" +
					") SELECT " +
					"Id, Author, Deleted" +
					" FROM oldDB.Remove");
			temp.execSQL("INSERT OR REPLACE INTO Upload(" +
					"Author, Name, CategoryId, LocalPath, Accepted, Uploaded" +
					") SELECT " +
					"Author, Name, CategoryId, LocalPath, Accepted, Uploaded" +
					" FROM oldDB.Upload");
			// These UPDATEs have no WHERE, so every Global row takes the old sync time and local
			// author; the fresh asset values would otherwise reset them.
			temp.execSQL("UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM oldDB.Global)");
			temp.execSQL("UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM oldDB.Global)");
			// Detach and close before the file swap so the temp file is complete and no handle
			// still points at the old main file.
			temp.execSQL("DETACH oldDB");

			temp.close();
			String mainDbPath = databasePath;
			String tempDbPath = tempDatabasePath;
			// The old main file is deleted first, and then the merged temp file takes its name;
			// the open below then reads the merged data.
			new File(mainDbPath).delete();
			new File(tempDbPath).renameTo(new File(mainDbPath));
			wasUpgraded = true;
		}
		// This is reached in all three cases, so after this call the database field is open unless
		// openDatabase threw.
		if (!isDatabaseOpen()) {
			database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
			if (database == null) {
			}
		}
		if (wasUpgraded) {
			// Writing the asset version into the new file makes the next call see equal versions
			// and skip the copy.
			database.execSQL("UPDATE Global SET DBVersion=" + assetVersion);
		}
	}

	/**
	 * Returns null when the file is missing or cannot be opened; the caller treats null as "copy
	 * fresh". Otherwise it reads DBVersion from the first Global row.
	 */
	private Integer readDbVersion() {
		Integer dbVersion = null;
		if (context.getDatabasePath(DATABASE_NAME).exists()) {
			SQLiteDatabase prevDb = null;
			try {
				prevDb = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException exc) {
				return dbVersion;
			}

			Cursor cur = prevDb.rawQuery("SELECT * FROM Global", null);
			cur.moveToFirst();
			dbVersion = cur.getInt(cur.getColumnIndex("DBVersion"));
			cur.close();
			prevDb.close();
		}
		return dbVersion;
	}

	/**
	 * Parses the first line of the photosVersion asset. Any failure gives null: a missing asset,
	 * non-numeric text, or an empty file (readLine returns null and parseInt throws). Null blocks
	 * the merge branch.
	 */
	private Integer readAssetVersion() {
		Integer assetVersion = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(context.getAssets().open("photosVersion"))
			);
			assetVersion = Integer.parseInt(reader.readLine());
		} catch (Exception ignored) {
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {}
		}
		return assetVersion;
	}

	@Override
	public synchronized void close() {
		if (isDatabaseOpen()) {
			database.close();
		}
		super.close();
	}

	private void copyDatabaseFromAssets(String destinationPath) {
		// The FileOutputStream below does not create directories, so the file under the databases
		// directory must already be creatable when it runs.
		getReadableDatabase(); // creates the database if missing
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(DATABASE_NAME);
			out = new FileOutputStream(destinationPath);
			int length;
			byte[] buffer = new byte[10 * 1024];
			// Copies in 10 KB chunks until read returns -1 at end of stream.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} catch (IOException exc) {
			// The IOException goes up unchanged but unchecked, so copyDatabaseFromAssets needs no
			// throws clause.
			throw PhotoDatabaseHelper.<RuntimeException>sneakyThrow(exc);
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException e) {}
			if (out != null) try {
				out.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Not synchronized; it only checks that the field is set and that the connection reports open.
	 */
	public boolean isDatabaseOpen() {
		return (database != null && database.isOpen());
	}

	/**
	 * Returns null when Global has no rows.
	 */
	public synchronized String getLastUpdate() {
		String lastUpdate = null;
		Cursor cur = database.rawQuery("SELECT LastUpdate FROM Global", null);
		if (cur.moveToFirst()) {
			lastUpdate = cur.getString(cur.getColumnIndex("LastUpdate"));
			cur.close();
		}
		return lastUpdate;
	}

	public synchronized void setLastUpdate(String lastUpdate) {
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[] { lastUpdate });
	}

	public synchronized String getLocalAuthor() {
		String localAuthor = null;
		Cursor cur = database.rawQuery("SELECT LocalAuthor FROM Global", null);
		if (cur.moveToFirst()) {
			localAuthor = cur.getString(cur.getColumnIndex("LocalAuthor"));
			cur.close();
		}
		return localAuthor;
	}

	public synchronized void setLocalAuthor(String localAuthor) {
		database.execSQL("UPDATE Global SET LocalAuthor=?", new String[] { localAuthor });
	}

	/**
	 * Walks exactly getCount rows, so an empty table returns an empty list and the result of
	 * moveToFirst does not matter.
	 */
	public synchronized List<UsersContentCategory> getCategories() {
		Cursor cur = database.rawQuery("SELECT * FROM Categories", null);
		List<UsersContentCategory> categories = new ArrayList<UsersContentCategory>(cur.getCount());
		cur.moveToFirst();
		UsersContentCategory cat = null;
		for (int i = 0; i < cur.getCount(); ++i) {
			cat = new UsersContentCategory(cur.getInt(cur.getColumnIndex("Id")), cur.getString(cur.getColumnIndex("Name")));
			categories.add(cat);
			cur.moveToNext();
		}
		cur.close();
		return categories;
	}

	/**
	 * No transaction wraps the loop, so each row is committed alone. A category whose Id is
	 * already stored replaces that row.
	 */
	public synchronized void saveCategories(List<UsersContentCategory> categories) {
		for (UsersContentCategory category : categories) {
			database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)",
							 new String[] { String.valueOf(category.getId()), category.getName() });
		}
	}


	// Photos reported locally whose report has not been sent yet
	public synchronized List<UsersContentPhoto> getReportedPhotos() {
		return queryPhotos("SELECT * FROM Photos WHERE Reported=? AND ReportSended=?", new String[] { "1", "0" }, null);
	}

	/**
	 * Likes marked locally (Liked=1) whose like has not been sent yet (LikeSended=0).
	 */
	public synchronized List<UsersContentPhoto> getLikedPhotos() {
		return queryPhotos("SELECT * FROM Photos WHERE Liked=? AND LikeSended=?", new String[] { "1", "0" }, null);
	}

	/**
	 * Builds a new list with one readPhoto result per row, in the order the cursor returns.
	 */
	private synchronized List<UsersContentPhoto> queryPhotos(String sql, String[] args, List<UsersContentPhoto> photos) {
		Cursor cur = database.rawQuery(sql, args);
		List<UsersContentPhoto> result = new ArrayList<UsersContentPhoto>(cur.getCount());
		cur.moveToFirst();
		for (int i = 0; i < cur.getCount(); ++i) {
			result.add(readPhoto(cur));
			cur.moveToNext();
		}
		cur.close();
		return result;
	}

	/**
	 * Returns null when no row has that id.
	 */
	public synchronized UsersContentPhoto getPhoto(int id) {
		UsersContentPhoto photo = null;
		Cursor cur = database.rawQuery("SELECT * FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		if (cur.moveToFirst()) { photo = readPhoto(cur); }
		cur.close();
		return photo;
	}

	/**
	 * Passing false, false hides blocked and deleted photos; the most liked come first.
	 */
	public synchronized List<Integer> getPhotoIdsByLikes(boolean toEnd, boolean restart, Integer categoryId, String author, Integer start, Integer amount, List<Integer> photoIds) {
		// toEnd and restart are ignored
		return queryPhotoIds(false, false, "LikesCount", categoryId, author, start, amount, photoIds);
	}

	/**
	 * Passing false, false hides blocked and deleted photos; rows are ordered by PublishDatetime,
	 * largest value first.
	 */
	public synchronized List<Integer> getPhotoIdsByPublishDate(boolean toEnd, boolean restart, Integer categoryId, String author, Integer start, Integer amount, List<Integer> photoIds) {
		// toEnd and restart are ignored
		return queryPhotoIds(false, false, "PublishDatetime", categoryId, author, start, amount, photoIds);
	}

	/**
	 * The arguments are added in the same order as the placeholders appear. Example: categoryId 5,
	 * author null, start 20, amount 10 gives args 0,0,5,20,10 and "... AND CategoryId=? ORDER BY
	 * LikesCount DESC LIMIT ?, ?", which returns rows 21 to 30. A false include flag binds 0, so
	 * Blocked<=0 keeps only unblocked rows.
	 */
	private synchronized List<Integer> queryPhotoIds(boolean includeBlocked, boolean includeDeleted, String sortColumn,
													 Integer categoryId, String author, Integer start, Integer amount, List<Integer> ids) {
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(includeBlocked ? 1 : 0));
		args.add(String.valueOf(includeDeleted ? 1 : 0));
		String categoryWhere = categoryId != null ? "AND CategoryId=? " : "";
		if (categoryId != null) args.add(String.valueOf(categoryId));
		String authorWhere = author != null ? "AND AuthorHash=? " : "";
		if (author != null) args.add(author);
		// Paging applies only when both start and amount are given; if either is null, every
		// matching id is returned.
		String limit = start != null && amount != null ? " LIMIT ?, ?" : "";
		if (start != null && amount != null) {
			args.add(String.valueOf(start));
			args.add(String.valueOf(amount));
		}

		String sql = "SELECT Id FROM Photos WHERE Blocked<=? AND Deleted<=? " + categoryWhere + authorWhere +
					 "ORDER BY " + sortColumn + " DESC" + limit;
		return queryIds(sql, args.toArray(new String[args.size()]), ids);
	}

	/**
	 * Appends to the caller's list when one is given, so successive pages can build up one list. A
	 * new list is made only when ids is null.
	 */
	private synchronized List<Integer> queryIds(String sql, String[] args, List<Integer> ids) {
		Cursor cur = database.rawQuery(sql, args);
		if (ids == null) {
			ids = new ArrayList<Integer>(cur.getCount());
		}
		cur.moveToFirst();
		for (int i = 0; i < cur.getCount(); ++i) {
			int id = cur.getInt(cur.getColumnIndex("Id"));
			ids.add(id);
			cur.moveToNext();
		}
		cur.close();
		return ids;
	}

	/**
	 * Stored integers are turned into booleans by ">0", so any positive value counts as set.
	 */
	private static UsersContentPhoto readPhoto(Cursor cur) {
		int id = cur.getInt(cur.getColumnIndex("Id"));
		String name = cur.getString(cur.getColumnIndex("Name"));
		String path = cur.getString(cur.getColumnIndex("AuthorHash"));
		int categoryId = cur.getInt(cur.getColumnIndex("CategoryId"));
		int likes = cur.getInt(cur.getColumnIndex("LikesCount"));
		boolean important = (cur.getInt(cur.getColumnIndex("Important")) > 0);
		String date = cur.getString(cur.getColumnIndex("PublishDatetime"));
		boolean blocked = (cur.getInt(cur.getColumnIndex("Blocked")) > 0);
		boolean reported = (cur.getInt(cur.getColumnIndex("Reported")) > 0);
		int reportIssue = cur.getInt(cur.getColumnIndex("ReportIssue"));
		boolean reportSent = (cur.getInt(cur.getColumnIndex("ReportSended")) > 0);
		boolean liked = (cur.getInt(cur.getColumnIndex("Liked")) > 0);
		boolean likeSent = (cur.getInt(cur.getColumnIndex("LikeSended")) > 0);
		boolean deleted = (cur.getInt(cur.getColumnIndex("Deleted")) > 0);
		return new UsersContentPhoto(id, path, name, categoryId, likes, important, date, blocked, reported, reportIssue,
									 reportSent, liked, likeSent, deleted);
	}


	/**
	 * @return true if photos imported
	 */
	public synchronized boolean savePhotos(List<UsersContentPhoto> photos) {
		// The whole batch runs in one transaction: if any insert throws, setTransactionSuccessful
		// is skipped and endTransaction rolls back every row of this call.
		database.beginTransactionNonExclusive();
		try {
			for (UsersContentPhoto photo : photos) {
				String sqlFormat = "INSERT OR REPLACE INTO Photos (Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted) VALUES (?,?,?,?,?,?,?,?," +
								   "%s,%s,%s,%s,%s," +
								   "?)";
				// keep the local report and like state of existing rows
				String id = String.valueOf(photo.getId());
				// Each subselect is bound to the photo's own Id, so it reads the row about to be
				// replaced and carries its Reported, ReportIssue, ReportSended, Liked and
				// LikeSended values into the new row.
				String sql = String.format(sqlFormat,
										   "(SELECT Reported FROM Photos WHERE Id=?)",
										   "(SELECT ReportIssue FROM Photos WHERE Id=?)",
										   "(SELECT ReportSended FROM Photos WHERE Id=?)",
										   "(SELECT Liked FROM Photos WHERE Id=?)",
										   "(SELECT LikeSended FROM Photos WHERE Id=?)");
				// Binding order: eight values for the leading placeholders, then the Id five times
				// for the subselects, then the last placeholder.
				database.execSQL(sql, new String[] {
						id, photo.getName(), photo.getUrl(),
						String.valueOf(photo.getWidth()), String.valueOf(photo.getHeight()),
						String.valueOf(photo.isFeatured() ? 1 : 0), photo.getAuthor(),
						String.valueOf(photo.isMine() ? 1 : 0),
						id, id, id, id, id,
						String.valueOf(photo.isApproved() ? 1 : 0)
				});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Only changes the local count; an unknown id updates nothing.
	 */
	public synchronized void incrementLikes(int id) {
		database.execSQL("UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Throws SQLiteException when the id is not in Photos.
	 */
	public synchronized boolean isReported(int id) {
		return readFlag("Reported", id);
	}

	public synchronized void setReported(int id, boolean reported) {
		writeFlag("Reported", id, true);
	}

	/**
	 * An unknown id updates nothing and raises no error.
	 */
	public synchronized void setReportIssue(int id, int issue) {
		database.execSQL("UPDATE Photos SET ReportIssue=? WHERE Id=?", new String[] { String.valueOf(issue), String.valueOf(id) });
	}

	public synchronized void setReportSent(int id, boolean isSent) {
		writeFlag("ReportSended", id, true);
	}

	public synchronized boolean isLiked(int id) {
		return readFlag("Liked", id);
	}

	public synchronized void setLiked(int id, boolean liked) {
		writeFlag("Liked", id, true);
	}

	public synchronized void setLikeSent(int id, boolean likeSent) {
		writeFlag("LikeSended", id, true);
	}

	/**
	 * Throws SQLiteException when the id is not in Photos.
	 */
	public synchronized boolean isBlocked(int id) {
		return readFlag("Blocked", id);
	}

	/**
	 * Throws SQLiteException when the id is not in Photos.
	 */
	public synchronized boolean isDeleted(int id) {
		return readFlag("Deleted", id);
	}

	public synchronized void setDeleted(int id, boolean deleted) {
		writeFlag("Deleted", id, true);
	}

	/**
	 * Only a stored value of exactly 1 reads as true, so 2 reads as false here although readPhoto
	 * would treat it as set. The column name is placed into the SQL directly; callers pass fixed
	 * names.
	 */
	private boolean readFlag(String column, int id) {
		Cursor cur = database.rawQuery("SELECT " + column + " FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		boolean value = false;
		if (cur.moveToFirst()) {
			value = (cur.getInt(cur.getColumnIndex(column)) == 1);
		} else {
			throw new SQLiteException("Is " + column + " enabled: Id=" + id + " not found in db");
		}
		cur.close();
		return value;
	}

	/**
	 * Stores the boolean as 1 or 0 in the named column of the matching row.
	 */
	private void writeFlag(String column, int id, boolean value) {
		database.execSQL("UPDATE Photos SET " + column + "=? WHERE Id=?", new String[] { String.valueOf(value ? 1 : 0), String.valueOf(id) });
	}

	/**
	 * Uploaded starts at 0, so the new row appears in getPendingUploads until markUploaded is
	 * called for its name.
	 */
	public synchronized void addUpload(PendingUpload photo) {
		database.execSQL("INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
						 new String[] {
								 photo.getAuthor(), photo.getName(), String.valueOf(photo.getCategoryId()), photo.getLocalPath(),
								 String.valueOf(photo.isAccepted() ? 1 : 0), "0"
						 });
	}

	/**
	 * Returns every Upload row with Uploaded=0, oldest cursor order first; an empty table gives an
	 * empty list.
	 */
	public synchronized List<PendingUpload> getPendingUploads() {
		Cursor cur = database.rawQuery("SELECT * FROM Upload WHERE Uploaded=?", new String[] { "0" });
		List<PendingUpload> uploads = new ArrayList<PendingUpload>(cur.getCount());
		cur.moveToFirst();
		for (int i = 0; i < cur.getCount(); ++i) {
			uploads.add(new PendingUpload(
					cur.getString(cur.getColumnIndex("Author")),
					cur.getString(cur.getColumnIndex("Name")),
					cur.getInt(cur.getColumnIndex("CategoryId")),
					cur.getString(cur.getColumnIndex("LocalPath")),
					cur.getInt(cur.getColumnIndex("Accepted")) > 0,
					cur.getInt(cur.getColumnIndex("Uploaded")) > 0
			));
			cur.moveToNext();
		}
		cur.close();
		return uploads;
	}

	/**
	 * True when any Upload row has this name, whatever its author or upload state.
	 */
	public synchronized boolean isUploadNamed(String name) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=?", new String[] { name }).moveToFirst();
	}

	public synchronized boolean hasUpload(String name, String authorHash) {
		return database.rawQuery("SELECT * FROM Upload WHERE Name=? AND Author=?", new String[] { name, authorHash }).moveToFirst();
	}

	/**
	 * Sets Uploaded=1 on every row with this name, which takes them all out of getPendingUploads.
	 */
	public synchronized void markUploaded(String name, boolean serverAccepted) {
		database.execSQL("UPDATE Upload SET Uploaded=? WHERE Name=?", new String[] { "1", name });
	}

	/**
	 * True when a photo with this name and author hash is already in the catalog.
	 */
	public synchronized boolean hasPhoto(String name, String authorHash) {
		return database.rawQuery("SELECT * FROM Photos WHERE Name=? AND AuthorHash=?", new String[] { name, authorHash }).moveToFirst();
	}

	/**
	 * Deleted starts at 0, so getRemovals lists this row until markRemovalDeleted runs for its id.
	 */
	public synchronized void addRemoval(RemovedPhoto photo) {
		database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)",
						 new String[] { String.valueOf(photo.getId()), photo.getAuthor(), "0" });
	}

	public synchronized List<RemovedPhoto> getRemovals() {
		Cursor cur = database.rawQuery("SELECT * FROM Remove WHERE Deleted=?", new String[] { "0" });
		List<RemovedPhoto> removed = new ArrayList<RemovedPhoto>(cur.getCount());
		cur.moveToFirst();
		for (int i = 0; i < cur.getCount(); ++i) {
			removed.add(new RemovedPhoto(
					cur.getInt(cur.getColumnIndex("Id")),
					cur.getString(cur.getColumnIndex("Author")),
					cur.getInt(cur.getColumnIndex("Deleted")) > 0
			));
			cur.moveToNext();
		}
		cur.close();
		return removed;
	}

	/**
	 * Takes every Remove row with this id out of getRemovals.
	 */
	public synchronized void markRemovalDeleted(int id, boolean serverAccepted) {
		database.execSQL("UPDATE Remove SET Deleted=? WHERE Id=?", new String[] { "1", String.valueOf(id) });
	}

	public synchronized boolean hasRemoval(int id) {
		return database.rawQuery("SELECT * FROM Remove WHERE Id=?", new String[] { String.valueOf(id) }).moveToFirst();
	}

	/**
	 * Returns null when no photo has that id.
	 */
	public synchronized String getAuthorHash(int id) {
		String path = null;
		Cursor cur = database.rawQuery("SELECT AuthorHash FROM Photos WHERE Id=?", new String[] { String.valueOf(id) });
		if (cur.moveToFirst()) {
			path = cur.getString(cur.getColumnIndex("AuthorHash"));
		}
		return path;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure, the cast to T checks nothing, so the original exception is thrown as
		// is. The RuntimeException return type only lets callers write "throw", and no value is
		// ever returned.
		throw (T) thrown;
	}
}
