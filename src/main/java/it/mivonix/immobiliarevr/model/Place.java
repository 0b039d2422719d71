package it.mivonix.immobiliarevr.model;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import it.mivonix.immobiliarevr.utils.JsonUtil;

/**
 * Persisted by Sugar ORM. A place a view point can be taken in; LoginActivity replaces the stored
 * places with the web service's list, and placeID is the server id sent as PrgPlace.
 */
public class Place extends SugarRecord
{
    int placeID;
    String name;

    public Place() {}

    public static Place parsePlace(JsonObject jo) {

        Place place = new Place();
        place.placeID = JsonUtil.getJsonIntField(jo, "PlaceID");
        place.name = JsonUtil.getJsonStringField(jo, "Name");
        return place;
    }

    public int getPlaceID() { return placeID; }
    public String getName() { return name; }
}
