/*
 * Carries out MyListItemDao's four operations over a RoomDatabase. The constructor builds one
 * insert-or-replace adapter and two shared update statements, which live as long as the object and
 * are reused on every call. Each write first checks that it is not inside a suspending
 * transaction, runs in its own transaction, and gives its statement back in a finally block.
 * getAll runs a one-off query and maps each cursor row into a ShoppingListItemEntity. All four
 * calls block the calling thread.
 */
package unnamed;

import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nl.brabetor.app.feature.shopping_list.data.model.entity.ShoppingListItemEntity;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MyListItemDao_Impl implements MyListItemDao {
  private final RoomDatabase __db;

  // With REPLACE, SQLite first removes any existing row that clashes with the new one on a primary
  // or unique key, so upsert either adds a row or overwrites one.
  private final EntityInsertionAdapter<ShoppingListItemEntity> __insertionAdapterOfShoppingListItemEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOfferCount;

  public MyListItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShoppingListItemEntity = new EntityInsertionAdapter<ShoppingListItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // There are nineteen columns, and the placeholders follow the same order as bind's indexes
        // 1 to 19.
        return "INSERT OR REPLACE INTO `my_list_item` (`id`,`name`,`is_local_item`,`amount`,`amount_offers_for_topic`,`offer_id`,`offer_name`,`offer_price`,`normal_price`,`offer_image`,`offer_valid_from`,`offer_valid_until`,`store_id`,`store_name`,`store_logo`,`created_on`,`updated_on`,`completed`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ShoppingListItemEntity entity) {
        // Only offer_id, offer_valid_from and offer_valid_until may be null. Every other String
        // column goes straight to bindString, which refuses null, so those getters must return
        // values.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // Booleans are stored as 1 or 0, and getAll turns them back with != 0.
        statement.bindLong(3, entity.isLocalItem() ? 1 : 0);
        statement.bindLong(4, entity.getAmount());
        statement.bindLong(5, entity.getAmountOffersForTopic());
        // A missing offer is stored as SQL NULL, which is what the offer_id IS NULL condition in
        // updateOfferCount selects.
        if (entity.getOfferId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getOfferId());
        }
        statement.bindString(7, entity.getOfferName());
        statement.bindString(8, entity.getOfferPrice());
        statement.bindString(9, entity.getNormalPrice());
        statement.bindString(10, entity.getOfferImage());
        if (entity.getOfferValidFrom() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOfferValidFrom());
        }
        if (entity.getOfferValidUntil() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getOfferValidUntil());
        }
        statement.bindLong(13, entity.getStoreId());
        statement.bindString(14, entity.getStoreName());
        statement.bindString(15, entity.getStoreLogo());
        statement.bindString(16, entity.getCreatedOn());
        statement.bindString(17, entity.getUpdatedOn());
        statement.bindLong(18, entity.getCompleted() ? 1 : 0);
        statement.bindLong(19, entity.getDeleted() ? 1 : 0);
      }
    };
    // Shared statements are compiled once and handed out through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM my_list_item";
      }
    };
    this.__preparedStmtOfUpdateOfferCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE my_list_item SET amount_offers_for_topic = ? WHERE name = ? AND offer_id IS NULL";
      }
    };
  }

  @Override
  public void upsert(final ShoppingListItemEntity item) {
    // Throws when called from a coroutine context inherited from a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfShoppingListItemEntity.insert(item);
      // The transaction is marked successful only after the insert returns. If the insert throws,
      // endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared statement, or a new one when another caller holds it. The
    // outer finally returns it even if the transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes every row. On an empty table it changes nothing and still commits.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateOfferCount(final int count, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOfferCount.acquire();
    // Arguments are bound before the transaction starts, in the order of the SQL: count goes to
    // the first ? and name to the second. A null name makes bindString throw here, before anything
    // is written.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, count);
    _argIndex = 2;
    _stmt.bindString(_argIndex, name);
    try {
      __db.beginTransaction();
      try {
        // Example: count 3 with name Milk sets amount_offers_for_topic to 3 on every row named
        // Milk whose offer_id is NULL, and leaves Milk rows that hold an offer untouched. When no
        // row matches, nothing changes.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateOfferCount.release(_stmt);
    }
  }

  @Override
  public List<ShoppingListItemEntity> getAll() {
    final String _sql = "SELECT * FROM my_list_item ORDER BY created_on";
    // The query has no arguments, so it acquires zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the live cursor rather than a copy, and null means there is no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // here, and the column order of SELECT * does not matter.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsLocalItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_local_item");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final int _cursorIndexOfAmountOffersForTopic = CursorUtil.getColumnIndexOrThrow(_cursor, "amount_offers_for_topic");
      final int _cursorIndexOfOfferId = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_id");
      final int _cursorIndexOfOfferName = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_name");
      final int _cursorIndexOfOfferPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_price");
      final int _cursorIndexOfNormalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "normal_price");
      final int _cursorIndexOfOfferImage = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_image");
      final int _cursorIndexOfOfferValidFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_valid_from");
      final int _cursorIndexOfOfferValidUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "offer_valid_until");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "store_id");
      final int _cursorIndexOfStoreName = CursorUtil.getColumnIndexOrThrow(_cursor, "store_name");
      final int _cursorIndexOfStoreLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "store_logo");
      final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "created_on");
      final int _cursorIndexOfUpdatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_on");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      // Sized to the row count. An empty table gives an empty list, never null.
      final List<ShoppingListItemEntity> _result = new ArrayList<ShoppingListItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Integer _tmpOfferId;
        // getInt on a NULL returns 0, so offer_id is checked with isNull first to keep a missing
        // offer as null.
        if (_cursor.isNull(_cursorIndexOfOfferId)) {
          _tmpOfferId = null;
        } else {
          _tmpOfferId = _cursor.getInt(_cursorIndexOfOfferId);
        }
        final String _tmpOfferValidFrom;
        if (_cursor.isNull(_cursorIndexOfOfferValidFrom)) {
          _tmpOfferValidFrom = null;
        } else {
          _tmpOfferValidFrom = _cursor.getString(_cursorIndexOfOfferValidFrom);
        }
        final String _tmpOfferValidUntil;
        if (_cursor.isNull(_cursorIndexOfOfferValidUntil)) {
          _tmpOfferValidUntil = null;
        } else {
          _tmpOfferValidUntil = _cursor.getString(_cursorIndexOfOfferValidUntil);
        }
        // Arguments follow the order of the entity constructor, which matches the column list of
        // the insert.
        final ShoppingListItemEntity _item = new ShoppingListItemEntity(
            _cursor.getString(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfName),
            _cursor.getInt(_cursorIndexOfIsLocalItem) != 0,
            _cursor.getInt(_cursorIndexOfAmount),
            _cursor.getInt(_cursorIndexOfAmountOffersForTopic),
            _tmpOfferId,
            _cursor.getString(_cursorIndexOfOfferName),
            _cursor.getString(_cursorIndexOfOfferPrice),
            _cursor.getString(_cursorIndexOfNormalPrice),
            _cursor.getString(_cursorIndexOfOfferImage),
            _tmpOfferValidFrom,
            _tmpOfferValidUntil,
            _cursor.getInt(_cursorIndexOfStoreId),
            _cursor.getString(_cursorIndexOfStoreName),
            _cursor.getString(_cursorIndexOfStoreLogo),
            _cursor.getString(_cursorIndexOfCreatedOn),
            _cursor.getString(_cursorIndexOfUpdatedOn),
            _cursor.getInt(_cursorIndexOfCompleted) != 0,
            _cursor.getInt(_cursorIndexOfDeleted) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled query object are released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps directly to a String, int or boolean, so no type converters are needed.
    return Collections.emptyList();
  }
}
