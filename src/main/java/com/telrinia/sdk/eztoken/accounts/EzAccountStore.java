/*
 * Stores account rows in the ezaccounts table: a serial number, uid, gid, an account blob kept in
 * the device column, and a creation time. Each public operation is synchronized on the instance,
 * checks its arguments, lazily creates the shared helper, then runs its SQL inside a Callable on a
 * shared thread pool and blocks on the Future. Callers therefore get a synchronous result while
 * the work runs on a pool thread. Each task sets the static database field before the private row
 * helpers read it. Task failures and interrupts come back as EzException. getInstance must run
 * first, since it builds the executor that every operation submits to.
 */
package com.telrinia.sdk.eztoken.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrinia.sdk.eztoken.exception.EzException;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EzAccountStore {

	private Context context;
	/**
	 * Static, so one helper serves all callers; initHelper builds it from the context of the first
	 * instance.
	 */
	private static volatile AccountsDatabaseHelper dbHelper;
	/**
	 * Shared handle that each task assigns, from a writable or readable open, just before
	 * insertRow, updateRowDevice, deleteRowByUid, deleteAllRows or the query read it.
	 */
	private static SQLiteDatabase database;
	private static ThreadPoolExecutor  executor;
	private static EzAccountStore instance;
	/**
	 * Filled by insertRow when an insert throws; it appears in a message only when submit returns
	 * null.
	 */
	private String lastError;

	private EzAccountStore(Context context) {
		this.context = context;
	}

	public static EzAccountStore getInstance(Context context) {
		synchronized(EzAccountStore.class) {
			if(instance == null) {
				synchronized(EzAccountStore.class) {
					// Only the first caller's context is kept; contexts passed on later calls are
					// ignored.
					instance = new EzAccountStore(context);
					// Pool sizing example: with 4 processors the core size is 5 and the maximum is
					// 9. With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues work
					// instead of growing past the core size.
					final int coreCount = Runtime.getRuntime().availableProcessors();
					executor =
							new ThreadPoolExecutor(coreCount + 1, coreCount * 2 + 1, 
									1, TimeUnit.SECONDS, 
									new LinkedBlockingQueue<Runnable>());
					// Core threads that stay idle for the 1-second keep-alive exit too, so an idle
					// pool holds no threads.
					executor.allowCoreThreadTimeOut(true);
				}
			}
		}
		return instance;
	}

	private synchronized void initHelper() {
		if(dbHelper == null) {
			dbHelper = new AccountsDatabaseHelper(context);
		}
	}

	/**
	 * Inserts one row, storing ezAccount in the device column, and returns uid on success. It
	 * returns null when the insert fails, for example on a duplicate uid, which violates the
	 * primary key.
	 */
	public synchronized String addAccount(final String ezAccount,
			final String serialNo,
			final String uid, 
			final String gid) throws EzException {

		if(ezAccount == null) {
			throw new EzException("addEzAccount null ezAccount argument");
		}
		if(serialNo == null) {
			throw new EzException("addEzAccount null serialNo argument");
		}
		if(uid == null) {
			throw new EzException("addEzAccount null uID argument");
		}

		if(gid == null) {
			throw new EzException("addEzAccount null gID argument");
		}

		// The task dereferences dbHelper, so it must exist before submission.
		initHelper();

		Callable<String> c = new Callable<String>() {
			@Override
			public String call() throws Exception {

				return saveAccount();
			}

			public String saveAccount() throws Exception {
				database = dbHelper.getWritableDatabase();
				long inserted = insertRow(serialNo, uid, gid, ezAccount);
				// The helper is closed after every write, so each task opens its own connection
				// through getWritableDatabase.
				dbHelper.close();
				// insertRow reports failure as -1, the same value SQLite uses for a failed insert.
				return (inserted == -1) ? null: uid;
			}
		};

		Future<String> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception saving EzAccount " 
					+ lastError);
		}
		while(true) {
			try {
				// get blocks this thread until the task finishes. Anything thrown inside call
				// arrives wrapped in ExecutionException and is rethrown as EzException. Each
				// branch returns or throws, so the loop body runs once.
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception saving EzAccount: " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception saving EzAccount: " 
						+ e.getMessage());
			}
		}
	}

	/**
	 * Note the argument order: the account blob arrives as device.
	 */
	private long insertRow(String sn, String uid, String gid, 
			String device) {
		ContentValues cV = new ContentValues();
		cV.put("sn", sn);
		cV.put("uid", uid);
		cV.put("gid", gid);
		cV.put("device", device);
		// dateCreated is epoch milliseconds as decimal text; since the column is TEXT, ordering on
		// it matches numeric order only while all values have the same digit count.
		cV.put("dateCreated", (System.currentTimeMillis() + ""));
		try {
			// insertOrThrow raises SQLException on a constraint failure such as a duplicate uid;
			// the catch keeps its message and falls through to -1.
			long rowId = database.insertOrThrow("ezaccounts", null, cV);
			System.out.println(">> inserted " + rowId + ", for " + uid);
			System.out.println (">> inserted ezAccount len " 
					+ device.length());
			return rowId;

		} catch (SQLException e) {
			lastError = e.getMessage();
		}
		return -1;
	}

	/**
	 * Returns the device column for an exact uid match. It returns null when no row matches, when
	 * the count is not exactly one, or when the stored value is null.
	 */
	public synchronized String loadDevice(final String uid) 
			throws EzException {
		if(uid == null) {
			throw new EzException("addEzAccount null uID argument");
		}
		initHelper();

		Callable<String> c = new Callable<String>() {
			@Override
			public String call() throws Exception {

				return readDevice();
			}

			public String readDevice() throws Exception {
				Cursor cursor = queryAccounts(false, uid);
				System.out.println(">>> read cursor count " 
						+ cursor.getCount());
				// With uid as primary key, the count is 0 or 1; only 1 yields a value.
				if(cursor.getCount() == 1) {
					if(cursor.moveToNext()) {
						int colIndex = cursor.getColumnIndex("device");
						// getColumnIndex returns -1 when the cursor lacks the column.
						if(colIndex != -1) {
							String encData = cursor.getString(colIndex);
							if(encData == null) {
								return null;
							}
							cursor.close();
							System.out.println (">> read ezAccount len " 
									+ encData.length());
							return encData;
						}
						cursor.close();
					}
				}else if(cursor.getCount() == 0) {
					cursor.close();
				}else {
					cursor.close();
				}
				return null;
			}
		};

		Future<String> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception loading EzAccount(s): " 
					+ lastError);
		}
		while(true) {
			try {
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception loading EzAccount(s): " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception loading EzAccount(s): " 
						+ e.getMessage());
			}
		}
	}

	/**
	 * Returns every uid ordered by dateCreated ascending. An empty table yields null rather than
	 * an empty list, so callers must check for null.
	 */
	public synchronized ArrayList<String> getAllUids() 
			throws EzException {
		initHelper();

		Callable<ArrayList<String>> c = new Callable<ArrayList<String>>() {
			@Override
			public ArrayList<String> call() throws Exception {
				return readUids();
			}

			public ArrayList<String> readUids() throws Exception {
				Cursor cursor = queryAccounts(true, null);
				System.out.println(">> getAllUids cursor count " 
						+ cursor.getCount());
				if(cursor.getCount() > 0) {
					ArrayList<String> uids = new ArrayList<String>();
					while(cursor.moveToNext()) {
						int colIndex = cursor.getColumnIndex("uid");
						if(colIndex != -1) {
							uids.add(cursor.getString(colIndex));
						}
					}
					cursor.close();
					return uids;
				}
				cursor.close();
				return null;
			}
		};

		Future<ArrayList<String>> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception loading EzAccount(s): " 
					+ lastError);
		}
		while(true) {
			try {
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception loading EzAccount(s): " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception loading EzAccount(s): " 
						+ e.getMessage());
			}
		}
	}
	

	/**
	 * Replaces the device column for one uid. It returns true only if exactly one row changed, so
	 * an unknown uid gives false.
	 */
	public synchronized boolean 
	updateDevice(final String uid, final String device) 
			throws EzException {
		
		if(device == null) {
			throw new EzException("addEzAccount null ezAccount argument");
		}
		if(uid == null) {
			throw new EzException("addEzAccount null uID argument");
		}

		initHelper();

		Callable<Boolean> c = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				return updateInner();
			}

			public Boolean updateInner() throws Exception {
				database = dbHelper.getWritableDatabase();
				long updated = updateRowDevice(uid, device);
				dbHelper.close();
				return (updated != -1) ? true : false;
			}
		};

		Future<Boolean> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception updating EzAccount " 
					+ lastError);
		}
		while(true) {
			try {
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception updating EzAccount: " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception updating EzAccount: " 
						+ e.getMessage());
			}
		}
	}
	
	/**
	 * Returns true only when exactly one row was removed; an unknown uid gives false rather than
	 * an exception.
	 */
	public synchronized boolean deleteAccount(final String uid) 
			throws EzException {
		
		if(uid == null) {
			throw new EzException("addEzAccount null uID argument");
		}
		initHelper();

		Callable<Boolean> c = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				return deleteInner();
			}

			public Boolean deleteInner() throws Exception {
				database = dbHelper.getWritableDatabase();
				long deleted = deleteRowByUid(uid);
				dbHelper.close();
				return (deleted != -1) ? true : false;
			}
		};

		Future<Boolean> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception deleting EzAccount " 
					+ lastError);
		}
		while(true) {
			try {
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception deleting EzAccount: " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception deleting EzAccount: " 
						+ e.getMessage());
			}
		}
	}
	
	/**
	 * The row count from deleteAllRows is never below zero, so a completed delete returns true
	 * even on an empty table. An SQL failure reaches the caller as EzException.
	 */
	public synchronized boolean deleteAllAccounts() 
			throws EzException {

		initHelper();

		Callable<Boolean> c = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {

				return deleteAllInner();
			}

			public Boolean deleteAllInner() throws Exception {
				database = dbHelper.getWritableDatabase();
				long deleted = deleteAllRows();
				dbHelper.close();
				return (deleted != -1) ? true : false;
			}
		};

		Future<Boolean> future = executor.submit(c);
		if(future == null) {
			throw new EzException("Exception deleting all EzAccounts " 
					+ lastError);
		}
		while(true) {
			try {
				return future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new EzException("Exception deleting EzAccount: " 
						+ e.getMessage());
			} catch (InterruptedException e) {
				throw new EzException("Exception deleting EzAccount: " 
						+ e.getMessage());
			}
		}
	}
	
	private long updateRowDevice(String uid, String device) {
		ContentValues values = new ContentValues();
		values.put("device", device);
		String whereClause = "uid = ?";
		String[] whereArgs = {uid};

		int count = database.update("ezaccounts", 
				values, whereClause, whereArgs);

		// The row count maps to 0 or -1: 1 row gives 0 (success), while 0 rows gives -1, which
		// updateDevice turns into false.
		return (count == 1) ? 0 : -1;
	}
	
	private long deleteRowByUid(String uid) {
		String whereClause = "uid = ?";
		String[] whereArgs = {uid};

		int rows = database.delete("ezaccounts", whereClause, whereArgs);

		return (rows == 1) ? 0 : -1;
	}
	
	private int deleteAllRows() {
		int rows =  database
				.delete("ezaccounts", "1", null);
		System.out.println (">> row deleted ? " + rows);
		return rows;
	}

	/**
	 * The single-uid query uses "=", an exact match, as update and delete do. A null selection and
	 * null arguments return every row.
	 */
	private Cursor queryAccounts(boolean allUids, String uid) {
		// Opens a readable handle into the shared field; the cursor returned must be closed by the
		// caller.
		database = dbHelper.getReadableDatabase();

		String[] selectionArgs = {uid};

		String[] columns = (!allUids) ? new String[] {"sn", 
				"uid", "gid", "device", "dateCreated"} 
		: new String[] {"uid"};

		String selection = (allUids) ? null : "uid = ?";
		// For the all-uid query the arguments become null, since the null selection has no
		// placeholder to bind.
		selectionArgs = (allUids) ? null : selectionArgs;
		String orderBy = (allUids) ? "dateCreated ASC" : null;

		return database.query("ezaccounts",
				columns,
				selection,
				selectionArgs,
				null,
				null,
				orderBy);	
	}
}
