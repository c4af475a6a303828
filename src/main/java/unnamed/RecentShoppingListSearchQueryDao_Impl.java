package unnamed;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentShoppingListSearchQueryDao_Impl implements RecentShoppingListSearchQueryDao {
  private final RoomDatabase __db;

  public RecentShoppingListSearchQueryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
