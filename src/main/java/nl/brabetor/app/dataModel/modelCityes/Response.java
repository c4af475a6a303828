package nl.brabetor.app.dataModel.modelCityes;

import java.util.ArrayList;

import nl.brabetor.app.feature.location.data.network.model.response.CityDto;

/** A list of cities as the server sends it. */
public class Response extends ArrayList<CityDto> {
}
