/*
 * Stores an active flag for each pair of app id and user id in the activeSearchUnconsume table of
 * the shared SQLite database. Each working method opens its own handle from RepositoryMaster and
 * returns it through RepositoryMaster.close in finally, so no connection is held between calls.
 * Failures are logged through Logger and not rethrown, so callers get no error: a write simply has
 * no effect and the read returns null.
 */
package com.milevo.mobill.api.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.milevo.mobill.api.model.ActiveSearchUnconsume;
import com.milevo.mobill.api.model.DBScheme;
import com.milevo.mobill.util.Logger;

import java.util.List;

class ActiveSearchUnconsumeDaoImpl implements ActiveSearchUnconsumeDao {
    private static final String TAG = "[ActiveSearchUnconsumeDaoImpl]";
    /**
     * Positions of the columns in a select * row; getActiveYn reads the flag by position, so these
     * must follow the table's column order.
     */
    private static final int appIdColumnIndex = 0;
    private static final int userIdColumnIndex = 1;
    private static final int activeYnColumnIndex = 2;

    @Override
    public void insert(long appId, String userId, String isActiveSearch) {
        SQLiteDatabase db = null;
        try{
            db = RepositoryMaster.getDatabase();
            ContentValues inputValues = new ContentValues();
            inputValues.put(DBScheme.activeSearchUnconsume_appId.getName(), appId);
            inputValues.put(DBScheme.activeSearchUnconsume_userId.getName(), userId);
            inputValues.put(DBScheme.activeSearchUnconsume_activeYn.getName(), isActiveSearch);

            // insertOrThrow raises an exception instead of returning -1, but the catch below logs
            // it, so an insert the table rejects is dropped without telling the caller.
            db.insertOrThrow(DBScheme.table_activeSearchUnconsume.getName(), null, inputValues);
        } catch(Exception e) {
            Logger.e(e);
        } finally {
            RepositoryMaster.close(db);
        }

    }

    @Override
    public void update(long appId, String userId, String isActiveSearch) {
        SQLiteDatabase db = null;
        try{
            db = RepositoryMaster.getDatabase();
            StringBuilder whereClause = new StringBuilder();
            ContentValues inputValues = new ContentValues();

            // The app id is a long written straight into the clause, while the user id is bound to
            // the ? placeholder through the selection arguments below.
            whereClause.append(DBScheme.activeSearchUnconsume_appId.getName()).append(" = ").append(appId)
                    .append(" and ").append(DBScheme.activeSearchUnconsume_userId.getName())
                    .append(" = ?");

            inputValues.put(DBScheme.activeSearchUnconsume_activeYn.getName(), isActiveSearch);

            Logger.d("QUERY = update " + DBScheme.table_activeSearchUnconsume.getName() + " set "
                    + DBScheme.activeSearchUnconsume_activeYn.getName()+ " = '"+
                    inputValues.get(DBScheme.activeSearchUnconsume_activeYn.getName()) + "' where "+ whereClause.toString());

            // Only the flag column changes; if no row matches the pair, nothing is written and no
            // row is created, so a row must be inserted first.
            db.update(DBScheme.table_activeSearchUnconsume.getName(), inputValues, whereClause.toString(),
                    new String[]{String.valueOf(userId)});
        } catch(Exception e) {
            Logger.e(e);
        } finally {
            RepositoryMaster.close(db);
        }

    }

    @Override
    public void insertOrUpdate(List<ActiveSearchUnconsume> purchaseLog) {

    }

    @Override
    public long insertOrUpdate(ActiveSearchUnconsume purchaseLog) {
        return 0;
    }

    @Override
    public String getActiveYn(long appId, String userId) {
        SQLiteDatabase db = null;
        StringBuilder queryPhase = new StringBuilder();
        Cursor cursor = null;
        String activeYn = null;
        try{
            db = RepositoryMaster.getDatabase();

            queryPhase.append("select * from ").append(DBScheme.table_activeSearchUnconsume.getName()).append(" ");
            queryPhase.append("where ").append(DBScheme.activeSearchUnconsume_appId.getName()).append(" = ")
                    .append(appId).append(" and ").append(DBScheme.activeSearchUnconsume_userId.getName())
                    .append(" = ?;");

            Logger.d("QUERY = %s", queryPhase.toString());
            cursor = db.rawQuery(queryPhase.toString(), new String[]{String.valueOf(userId)});

            Logger.d("getActiveYn(code), count = %d", cursor.getCount());
            // With several matching rows only the first row's flag is returned; with none, the
            // result stays null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                activeYn = cursor.getString(activeYnColumnIndex);
            }

        } catch(Exception e) {
            Logger.e(e);
        } finally{
            if(cursor != null) cursor.close();
            RepositoryMaster.close(db);
        }
        // Null means either no row for the pair or a failed query; callers cannot tell these
        // apart.
        return activeYn;
    }
}
