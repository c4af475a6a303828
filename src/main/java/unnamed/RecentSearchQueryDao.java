package unnamed;

import androidx.room.Dao;
import androidx.room.Query;
import java.util.List;

@Dao
public interface RecentSearchQueryDao {
  @Query("SELECT `query` FROM recent_search_query ORDER BY queried_at DESC LIMIT ?")
  List<String> getRecent(int limit);

  @Query("INSERT OR REPLACE INTO recent_search_query (`query`, queried_at) VALUES (?, ?)")
  void upsert(String query, String queriedAt);
}
