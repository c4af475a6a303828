/*
 * Room access to the my_list_item table: reads all rows oldest created_on first, inserts or
 * replaces a row, clears the table, and sets the offer count on rows of a given name that hold no
 * offer.
 */
package unnamed;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import java.util.List;
import nl.brabetor.app.feature.shopping_list.data.model.entity.ShoppingListItemEntity;

@Dao
public interface MyListItemDao {
  @Query("SELECT * FROM my_list_item ORDER BY created_on")
  List<ShoppingListItemEntity> getAll();

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void upsert(ShoppingListItemEntity item);

  @Query("DELETE FROM my_list_item")
  void deleteAll();

  @Query("UPDATE my_list_item SET amount_offers_for_topic = ? WHERE name = ? AND offer_id IS NULL")
  void updateOfferCount(int count, String name);
}
