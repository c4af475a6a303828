package unnamed;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;
import nl.brabetor.app.core.data.database.entity.RecentShoppingListSearchQueryEntity;

@Dao
public interface RecentShoppingListSearchQueryDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(RecentShoppingListSearchQueryEntity query);

  @Query("SELECT `query` FROM recent_shopping_list_search_query ORDER BY queried_at DESC LIMIT ?")
  List<String> getRecent(int limit);
}
