/*
 * Binds a list of cities to the platform's two-line list row, with the name in the first line and
 * the province in the second. update replaces the whole list and remembers the selected slug.
 * onBindViewHolder compares each row's slug with it and wires a tap to the listener given at
 * construction.
 */
package nl.brabetor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.brabetor.app.feature.location.data.network.model.response.CityDto;

/** City rows (name, province); a tap hands the city to the listener. */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.Holder> {
    public interface OnCityClickListener {
        void onClick(CityDto city);
    }

    private final LayoutInflater inflater;
    private final OnCityClickListener listener;
    private final List<CityDto> cities = new ArrayList<>();
    private String selectedSlug;

    public CityAdapter(Context context, OnCityClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /** Shows the given cities; the row of selectedSlug (may be null) is marked selected. */
    public void update(List<CityDto> cities, String selectedSlug) {
        // The adapter keeps its own list of the given items, so changes to the caller's list show
        // only after the next update; a null list leaves the adapter empty.
        this.cities.clear();
        if (cities != null) this.cities.addAll(cities);
        this.selectedSlug = selectedSlug;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CityDto city = cities.get(position);
        holder.name.setText(city.getName());
        holder.province.setText(city.getProvince());
        // equals is called on the city's slug, so a null selectedSlug marks no row.
        holder.itemView.setSelected(city.getSlug().equals(selectedSlug));
        // The click listener is set again on every bind because views are recycled; the lambda
        // captures this position's city.
        holder.itemView.setOnClickListener(v -> listener.onClick(city));
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView province;

        Holder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            province = view.findViewById(android.R.id.text2);
        }
    }
}
