package nl.brabetor.app.dataModel;

import java.util.ArrayList;

import nl.brabetor.app.core.data.network.model.response.FeedDto;

/** The feeds of a discover view, in order. */
public class ModelDiscoverView extends ArrayList<FeedDto> {
}
