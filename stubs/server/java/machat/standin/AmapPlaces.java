/*
 * Stand-in for AMap's place search service (/v3/place/around and /v3/place/text on restsdk.amap.com
 * or dualstack-arestapi.amap.com), which the AMap search SDK (PoiSearch) posts its nearby and keyword
 * searches to over plain http (ServiceSettings' default; the app targets SDK 23); the run's JVM
 * proxy setting brings those requests to the server stand-in. It answers from its own place list
 * (machat-places.json, GCJ-02 coordinates) in the JSON form the SDK parses: the places within
 * radius of location, nearest first, or those whose name holds the keywords; offset/page page it.
 * The key and scode the SDK sends are not checked (no AMap key is made).
 */
package machat.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AmapPlaces {
    private final Gson gson = new Gson();
    private final List<JsonObject> places;

    AmapPlaces(Reader placeList) {
        places = gson.fromJson(placeList, new TypeToken<List<JsonObject>>() {
        }.getType());
    }

    /** place/around (location, radius) and place/text (keywords). */
    JsonObject search(Map<String, String> p) {
        String keywords = p.get("keywords");
        double[] at = p.containsKey("location") ? lonLat(p.get("location")) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) {
            if (keywords != null && !place.get("name").getAsString().contains(keywords)) {
                continue;
            }
            JsonObject poi = place.deepCopy();
            if (at != null) {
                long distance = Math.round(distance(at, lonLat(place.get("location").getAsString())));
                if (distance > Integer.parseInt(p.get("radius"))) {
                    continue;
                }
                poi.addProperty("distance", String.valueOf(distance));
            }
            found.add(poi);
        }
        if (at != null) {
            found.sort((a, b) -> Long.compare(a.get("distance").getAsLong(), b.get("distance").getAsLong()));
        }
        int offset = Integer.parseInt(p.get("offset"));
        int from = Math.min(found.size(), (Integer.parseInt(p.get("page")) - 1) * offset);
        JsonArray pois = new JsonArray();
        for (JsonObject poi : found.subList(from, Math.min(found.size(), from + offset))) {
            pois.add(poi);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "1");
        reply.addProperty("count", String.valueOf(found.size()));
        reply.addProperty("info", "OK");
        reply.addProperty("infocode", "10000");
        reply.add("pois", pois);
        return reply;
    }

    private static double[] lonLat(String location) {
        String[] parts = location.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /** Metres between two lon,lat points on the sphere. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
