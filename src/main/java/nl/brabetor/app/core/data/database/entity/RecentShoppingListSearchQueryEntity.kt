/*
 * Room row of a recent shopping-list search, keyed by its query text.
 */
package nl.brabetor.app.core.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_shopping_list_search_query")
data class RecentShoppingListSearchQueryEntity(@PrimaryKey val query: String, val queriedAt: String)
