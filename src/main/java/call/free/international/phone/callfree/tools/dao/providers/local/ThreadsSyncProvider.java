/*
 * Reconciles SMS rows from a source query handler into the local SMS store by diffing the two
 * message sets and applying the differences. restoreState loads the filter (thread ids, addresses,
 * action and tag bits) from a Bundle and computes the progress total, then syncAll walks either
 * each requested thread or every message at once. loadBatch is the diff step shared by counting
 * and syncing: source rows are keyed by "_id_date", local rows by "sys_id_date", and unmatched
 * keys become inserts or deletes. setQueryHandler must run before restoreState, because counting
 * already queries the handler.
 */
package call.free.international.phone.callfree.tools.dao.providers.local;

import app.data.CursorHelper;
import app.data.RecipientsHelper;
import app.data.SqliteWrapper;
import uri.SmsUris;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import call.free.international.phone.callfree.tools.CommonTools;
import call.free.international.phone.callfree.tools.dao.providers.ProviderBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThreadsSyncProvider extends ProviderBase implements ProviderBase.Query {
	/**
	 * Shared by every instance, so getThreadId calls are serialized across instances.
	 */
	protected static Object sLock = new Object();
	private static final String[] threadColumns = new String[] {"_id", "thread_id", "msg_box", "tr_id" };
	private static final String[] mmsColumns = new String[] {"_id", "sys_id", "tr_id"};
	Query provider;
	long conditionTime = 0;
	/**
	 * Holds Long thread ids parsed in restoreState; when it is empty, counting and syncing cover
	 * all messages in one pass.
	 */
	List threadIds = new ArrayList();
	// 配置参数
	List addresses = new ArrayList();
	// 操作标志：2 为插入，4 为删除
	int action = 1;

	/**
	 * Holds thread ids that received inserted messages; flushPending touches each of them once and
	 * then clears the set.
	 */
	Set pendingThreadIds = new HashSet();
	// 同步标识
	int tag = 0;
	// 消息总数
	int count = 0;
	// 完成数
	int processed = 0;

	public ThreadsSyncProvider(Context context) {
		super(context);
	}

	/**
	 * Joins the parts with an underscore, so id 5 and date 1000 give "5_1000"; both sides of the
	 * diff build keys this way, which lets source and local keys compare equal.
	 */
	private String combineKey(String subKey, String mainKey) {
		String key = subKey + "_" + mainKey;
		return key;
	}

	/**
	 * Counts the work for one thread, or for all messages when threadId is null: inserts count
	 * only if action bit 2 is set, deletes only if bit 4 is set, and rows from the handler's type
	 * 8 cursor query are added. Exceptions from that query are swallowed, so a count is still
	 * returned.
	 */
	private int countMessages(Long threadId) {

		int total = 0;

		String selection = null;
		if (threadId != null) {
			selection = "thread_id = " + threadId;
		}

		// The batch is built here only to be counted and then cleared; syncThread builds it again
		// when it applies the changes.
		SyncBatch syncData = loadBatch(selection);

		List insertItems;
		// With the default action of 1, neither bit 2 nor bit 4 is set, so nothing from the batch
		// is counted until restoreState sets an action.
		if ((action & 2) == 2) {
			insertItems = syncData.getInserts();
			if (insertItems != null)
				total = insertItems.size();
		}

		if ((action & 4) == 4) {
			insertItems = syncData.getDeletes();
			if (insertItems != null)
				total += insertItems.size();
		}

		syncData.clear();

		Cursor cur = null;
		try {
			cur = provider.queryCursor(8, threadColumns, selection, null, "_id ASC");
			if (cur != null && cur.getCount() > 0) {
				total += cur.getCount();
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return total;
	}

	/**
	 * 统计所有会话的总数。
	 */
	private int countAll() {
		int total = 0;
		// Sums the per-thread counts when a thread filter exists; with no filter it counts
		// everything once through a null selection.
		if (threadIds != null && threadIds.size() > 0) {
			for (Object threadId : threadIds) {
				int position = countMessages((Long) threadId);

				total += position;
			}
		} else {
			total = countMessages(null);
		}
		return total;
	}

	/**
	 * Source rows come from the query handler and are keyed by their _id and date. Local rows come
	 * from this class's own queryByType, are keyed by sys_id and date, and map to the local _id.
	 */
	private SyncBatch loadBatch(String selection) {
		Map mapFromTelephony = null;
		List messageList = provider.queryByType(4,
		                               selection, null, " date ASC");
		if (messageList != null && messageList.size() > 0) {
			mapFromTelephony = indexById(messageList);
			messageList.clear();
		}


		Map mapFromSystem = null;
		List sysMessageList = queryByType(
										  4,
										  selection, null, " date ASC");

		if (sysMessageList != null && sysMessageList.size() > 0) {
			mapFromSystem = indexBySysId(sysMessageList);
			sysMessageList.clear();
		}

		SyncBatch syncData = new SyncBatch();
		// idSet is the live key view of mapFromSystem, so removing each matched key leaves only
		// local rows that have no source counterpart. For example, source keys {5_1000, 6_2000}
		// and local {5_1000→12, 9_3000→13} yield inserts [source message 6] and deletes [13].
		if (mapFromSystem != null && mapFromTelephony != null) {
			Set idSet = mapFromSystem.keySet();
			Set tidSet = mapFromTelephony.keySet();

			List insertItems = new ArrayList();
			for (String key : (Set<String>) tidSet) {
				if (!idSet.contains(key)) {
					insertItems.add(mapFromTelephony.get(key));
				} else {
					idSet.remove(key);
				}
			}
			syncData.setInserts(insertItems);
			insertItems = new ArrayList(mapFromSystem.values());
			syncData.setDeletes(insertItems);
			mapFromSystem.clear();
		} else if (mapFromTelephony != null) {
			List insertItems = new ArrayList(mapFromTelephony.values());
			syncData.setInserts(insertItems);
			mapFromTelephony.clear();
		} else if (mapFromSystem != null) {
			List deleteItems = new ArrayList(mapFromSystem.values());
			syncData.setDeletes(deleteItems);
			mapFromSystem.clear();
		}

		return syncData;
	}

	/**
	 * Applies the batch for one thread, or for all messages when threadId is null, but only when
	 * tag bit 4 is set. Each insert and each delete increments processed and reports it against
	 * the count from restoreState.
	 */
	private void syncThread(String threadId) {
		if ((tag & 4) == 4) {
			String selection = null;
			if (threadId != null) {
				selection = "thread_id = " + threadId;
			}

			ContentResolver cr = context.getContentResolver();

			SyncBatch syncData = loadBatch(selection);
			List insertItems;
			long threadIdInt;
			if ((action & 2) == 2 && syncData.getInserts() != null && syncData.getInserts().size() > 0) {
				insertItems = syncData.getInserts();
				for (ContentValues vals : (List<ContentValues>) insertItems) {
					// Stores the source _id as sys_id and drops _id so the local store assigns its
					// own; indexBySysId later matches this row to its source message through
					// sys_id and date.
					vals.put("sys_id", vals.getAsLong("_id"));
					vals.remove("_id");
					String address = vals.getAsString("address");
					// Resolves the thread id locally from the address instead of copying it from
					// the source row.
					threadIdInt = getThreadId(context, address);
					vals.put("thread_id", threadIdInt);
					SqliteWrapper.insert(context, cr, SmsUris.smsUri, vals);

					processed++;
					reportProgress(count, processed);

					pendingThreadIds.add(threadIdInt);

				}
				syncData.getInserts().clear();
			}


			if ((action & 4) == 4 && syncData.getDeletes() != null && syncData.getDeletes().size() > 0) {
				insertItems = syncData.getDeletes();

				for (Object id : insertItems) {
					processed++;
					reportProgress(count, processed);
					// The delete items are the local _id values that indexBySysId stored as map
					// values.
					SqliteWrapper.delete(context, cr, SmsUris.smsUri, "_id='" + id + "'", null);
				}
				syncData.getDeletes().clear();
			}
		}
	}

	private void deleteByUri(Uri uri) {
		SqliteWrapper.delete(context, context.getContentResolver(), uri, null, null);
	}

	/**
	 * Copies columns by position, so SmsUris.smsProjection must keep this order; the column at
	 * index 2 is not copied.
	 */
	private ContentValues toSmsValues(Cursor cur) {
		ContentValues vals = new ContentValues();
		vals.put("_id", cur.getString(0));
		vals.put("sys_id", cur.getLong(1));
		vals.put("address", cur.getString(3));
		vals.put("person", cur.getLong(4));
		vals.put("date", cur.getLong(5));
		vals.put("date_sent", cur.getLong(6));
		vals.put("protocol", cur.getInt(7));
		vals.put("read", cur.getInt(8));
		vals.put("status", cur.getInt(9));
		vals.put("type", cur.getInt(10));
		vals.put("reply_path_present", cur.getInt(11));
		vals.put("subject", cur.getString(12));
		vals.put("body", cur.getString(13));
		vals.put("service_center", cur.getString(14));
		vals.put("locked", cur.getString(15));
		vals.put("error_code", cur.getString(17));
		vals.put("seen", cur.getInt(19));
		vals.put("sub_id", cur.getString(16));
		vals.put("creator", cur.getString(18));

		return vals;
	}

	/**
	 * Returns one value set (_id, address) per conversation row, or null when the query finds no
	 * rows.
	 */
	private List queryAllThreads() {
		ContentResolver cr = context.getContentResolver();
		List list = null;
		Cursor cur = null;
		try {
			cur = cr.query(LocalTelephony.Conversations.CONTENT_URI, null, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				list = new ArrayList();
				if (cur.moveToFirst()) {
					do {
						ContentValues vals = toThreadValues(cur);
						list.add(vals);
					} while (cur.moveToNext());
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return list;
	}

	/**
	 * Looks up or creates the thread id for an address while holding the shared lock, so only one
	 * caller at a time runs getOrCreateThreadId.
	 */
	public static long getThreadId(Context context, String address) {
		synchronized (sLock) {
			return LocalTelephony.getOrCreateThreadId(context, address);
		}
	}

	/**
	 * Returns null instead of an empty list when nothing matches, and loadBatch checks for that.
	 * getCount > 0 ensures moveToFirst lands on a row before the do-while reads it.
	 */
	private List queryMessages(String selection, String[] selectionArgs, String sortOrder) {
		List list = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = null;
		try {
			cur = cr.query(SmsUris.smsUri, SmsUris.smsProjection, selection, selectionArgs, sortOrder);
			if (cur != null && cur.getCount() > 0) {
				list = new ArrayList();
				cur.moveToFirst();
				do {
					ContentValues cv = toSmsValues(cur);
					list.add(cv);
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * 向指定会话插入一条 ThreadsMatch 记录。
	 */
	private Uri insertThreadsMatch(long threadId, long dateLogged) {
		ContentValues vals = new ContentValues();
		vals.put("date", dateLogged);
		vals.put("body", "ThreadsMatch");
		vals.put("thread_id", threadId);
		return SqliteWrapper.insert(context, context.getContentResolver(), SmsUris.threadsMatchUri, vals);
	}

	/**
	 * Touches each thread that received inserts, then clears the set so the next sync starts
	 * empty.
	 */
	private void flushPending() {
		for (Object threadId : pendingThreadIds) {
			touchThread((Long) threadId);
		}
		pendingThreadIds.clear();
	}

	/**
	 * Touches the address's thread with a marker row that is deleted at once, then drops the
	 * pending ids, so this thread's inserts are not touched again.
	 */
	private void syncAddress(String address) {
		long dateLogged = System.currentTimeMillis();
		long threadId = getThreadId(context, address);
		Uri uri = insertThreadsMatch(threadId, dateLogged);
		deleteByUri(uri);
		pendingThreadIds.clear();
	}

	private void touchThread(long threadId) {
		Uri uri = insertThreadsMatch(threadId, System.currentTimeMillis());
		// 同时也删除，以免多造成一个消息记录。
		deleteByUri(uri);
	}

	@Override
	public String findAddress(int dataTypeCalledFrom, String srcAddress) {
		// Only lookups of type 0 resolve, returning the first local address found for srcAddress;
		// any other type, or no match, returns null.
		if (dataTypeCalledFrom == 0) {
			List addrs = RecipientsHelper.getAddressesFromLocal(context, srcAddress);
			if (addrs != null && addrs.size() > 0) {
				return (String) addrs.get(0);
			}
		}
		return null;
	}

	/**
	 * 根据消息提供者分类查询。
	 */
	@Override
	public List queryByType(int type, String selection, String[] selectionArgs, String sortOrder) {
		List messages;
		switch (type) {
		case 1:
			messages = queryAllThreads();
			break;
		case 4:
			messages = queryMessages(selection, selectionArgs, sortOrder);
			break;
		default:
			messages = null;
			break;
		}
		return messages;
	}

	@Override
	public Cursor queryCursor(int dataTypeCalledFrom, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	protected boolean clearCaches() {
		// Clears only the filters; count, processed and pendingThreadIds keep their values.
		threadIds.clear();
		addresses.clear();
		return true;
	}

	@Override
	protected boolean isReady() {
		return true;
	}

	@Override
	protected void restoreState(Bundle param) {
		// tag changes only when the Bundle holds a non-zero value, so an earlier tag survives a
		// restore without one. action and conditionTime are always overwritten, and a missing key
		// reads as 0.
		int tag1 = param.getInt("condition_tag");
		conditionTime = param.getLong("condition_time");
		action = param.getInt("condition_action");
		if (tag1 != 0)
			this.tag = tag1;

		threadIds.clear();
		// Skips entries that do not parse as numbers instead of failing the restore.
		List list = CommonTools.splitToList(param.getString("condition_thread"));
		for (String value : (List<String>) list) {
			try {
				threadIds.add(Long.valueOf(value));
			} catch (NumberFormatException e) {
				continue;
			}
		}
		list.clear();

		addresses.clear();
		list = CommonTools.splitToList(param.getString("condition_address"));
		addresses.addAll(list);
		list.clear();

		// Computes the progress total after the filters load; this queries the handler, so the
		// handler must already be set.
		count = countAll();
	}

	@Override
	protected void setQueryHandler(Query provider) {
		this.provider = provider;
	}

	@Override
	protected void syncAll() {
		// In per-thread mode, a thread is skipped when the handler finds no address for it; the id
		// goes into the selection as a string.
		if (threadIds.size() > 0) {
			for (Object threadId : threadIds) {
				String threadIdStr = String.valueOf(threadId);
				String address = provider.findAddress(0, threadIdStr);
				if (!TextUtils.isEmpty(address)) {
					syncThread(threadIdStr);
					syncAddress(address);
					pendingThreadIds.clear();
				}
			}
		} else {
			// Syncs every message in one pass, then touches each thread that received inserts.
			syncThread(null);
			flushPending();
		}
	}

	/**
	 * Reads columns by name, so the cursor's column order does not matter here.
	 */
	public ContentValues toThreadValues(Cursor cursor) {
		ContentValues vals = new ContentValues();
		vals.put("_id", CursorHelper.getLongColumn(cursor, "_id"));
		vals.put("address", CursorHelper.getStringColumn(cursor, "address"));
		return vals;
	}

	/**
	 * Leaves rows with a negative sys_id out of the map, so loadBatch never marks them for
	 * deletion.
	 */
	protected Map indexBySysId(List messageList) {
		Map map = new HashMap();
		List smsList = messageList;
		for (Object item : smsList) {
			ContentValues vals = (ContentValues) item;
			long sysId = vals.getAsLong("sys_id");
			if (sysId >= 0) {
				long date = vals.getAsLong("date");
				String key = combineKey(String.valueOf(sysId), String.valueOf(date));
				map.put(key,  vals.getAsInteger("_id"));
			}
		}
		return map;
	}

	/**
	 * Keeps the whole value set so a missing row can be inserted as is; when two rows share _id
	 * and date, the later row wins.
	 */
	protected Map indexById(List messageList) {
		Map map = new HashMap();
		for (Object o : messageList) {
			ContentValues vals = (ContentValues) o;

			long _id = vals.getAsLong("_id");

			long date = vals.getAsLong("date");

			String key = combineKey(String.valueOf(_id), String.valueOf(date));
			map.put(key, vals);
		}
		return map;
	}
}
