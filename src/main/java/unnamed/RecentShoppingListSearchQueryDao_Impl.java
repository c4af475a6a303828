package unnamed;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nl.brabetor.app.core.data.database.entity.RecentShoppingListSearchQueryEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentShoppingListSearchQueryDao_Impl implements RecentShoppingListSearchQueryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecentShoppingListSearchQueryEntity> __insertionAdapterOfRecentShoppingListSearchQueryEntity;

  public RecentShoppingListSearchQueryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentShoppingListSearchQueryEntity = new EntityInsertionAdapter<RecentShoppingListSearchQueryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `recent_shopping_list_search_query` (`query`,`queried_at`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final RecentShoppingListSearchQueryEntity entity) {
        statement.bindString(1, entity.getQuery());
        statement.bindString(2, entity.getQueriedAt());
      }
    };
  }

  @Override
  public void insert(final RecentShoppingListSearchQueryEntity query) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentShoppingListSearchQueryEntity.insert(query);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> getRecent(final int limit) {
    final String _sql = "SELECT `query` FROM recent_shopping_list_search_query ORDER BY queried_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
