/*
 * Answers the lookups from protobuf text data read once at construction, with places and shopping
 * facets indexed by id. iq builds a result with one query element, dispatches on the namespace and
 * sends it; any namespace handles accepts that is not restaurant, shopping or cab info goes to
 * hotel. A restaurant city is the one with the given id, else the region's nearest to the point,
 * and paged lists default to 10. Hotel prices are a room's first price times rooms and nights.
 * Shopping reads the comma list of ids as tokens: -1 alone asks for the top menu, a trailing -1
 * for an advert, and 2 to 5 for a facet's values until a value of that kind follows.
 */
package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import quarivik.jeeoplus.services.hotelbooking.JeeOPlusHotelBooking;
import quarivik.jeeoplus.services.restaurant.JeeOPlusRestaurant;
import quarivik.jeeoplus.services.shopping.JeeOPlusShopping;

/**
 * Stand-in server: the service lookups (quarivik:jeeoplus:iq:*), answered from the data files
 * data/restaurants.txtpb, hotels.txtpb, shopping.txtpb and dotcabs.properties: filtered, sorted
 * and paged by the request, encoded with the app's protobuf messages as Base64 in &lt;data&gt;.
 * Every request gets a result, empty where nothing matches.
 */
final class Services {
    private static final String NS = Xmpp.NS_IQ;
    private static final String RESTAURANT = NS + "restaurant:";
    private static final String DOTCABS = NS + "services:taxi:dotcabs:packageinfo";

    private final Xmpp x;
    private final ServiceData.Restaurants food;
    private final ServiceData.Hotels hotels;
    private final ServiceData.Shopping shop;
    private final Map<String, String> cabs;
    private final Map<Integer, JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation> places = new HashMap<>();
    private final Map<Integer, ServiceData.Shopping.Facet> facets = new HashMap<>();

    Services(Xmpp x, Path data, Map<String, String> cabs) throws IOException {
        this.x = x;
        this.cabs = cabs;
        food = read(data.resolve("restaurants.txtpb"), ServiceData.Restaurants.newBuilder()).build();
        hotels = read(data.resolve("hotels.txtpb"), ServiceData.Hotels.newBuilder()).build();
        shop = read(data.resolve("shopping.txtpb"), ServiceData.Shopping.newBuilder()).build();
        for (JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p : food.getPlaceList()) {
            places.put(p.getId(), p);
        }
        for (ServiceData.Shopping.Facet f : shop.getFacetList()) {
            facets.put(f.getId(), f);
        }
    }

    private static <B extends Message.Builder> B read(Path file, B builder) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            TextFormat.merge(r, builder);
        }
        return builder;
    }

    boolean handles(String ns) {
        return ns.startsWith(RESTAURANT) || ns.startsWith(NS + "hotel") || ns.equals(NS + "shopping") || ns.equals(DOTCABS);
    }

    void iq(Xmpp.Session s, El iq, El q) {
        El r = x.result(iq);
        El out = r.sub("query", q.ns);
        String ns = q.ns;
        if (ns.startsWith(RESTAURANT)) {
            restaurant(s, iq, ns.substring(RESTAURANT.length()), q, out);
        } else if (ns.equals(NS + "shopping")) {
            shopping(q, out);
        } else if (ns.equals(DOTCABS)) {
            dotcabs(q, out);
        } else {
            hotel(ns.substring(NS.length()), q, out);
        }
        s.send(r);
    }

    // ---------------------------------------------------------------------------------------
    // Request fields and reply parts

    private static String text(El q, String name) {
        String v = q.childText(name);
        return v == null ? "" : v;
    }

    private static double number(El q, String name) {
        try {
            return Double.parseDouble(text(q, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int integer(El q, String name, int otherwise) {
        try {
            return Integer.parseInt(text(q, name));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static List<Integer> ints(String csv) {
        List<Integer> list = new ArrayList<>();
        for (String v : csv.split(",")) {
            try {
                list.add(Integer.parseInt(v.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return list;
    }

    private static void data(El out, Message m) {
        out.sub("data").text(Base64.getEncoder().encodeToString(m.toByteArray()));
    }

    /**
     * The page start..start+count-1 of a list, with the bounds the app reads (inclusive ids). The
     * app's first request of a list asks for no count (window 0..-1): it gets one page of 10, the
     * app's page size, and fetches the rest as the user scrolls.
     */
    private static <T> List<T> page(El out, List<T> all, int start, int count) {
        int from = Math.max(0, Math.min(start, all.size()));
        int to = Math.min(all.size(), from + (count <= 0 ? 10 : count));
        out.sub("totalcount").text(Integer.toString(all.size()));
        out.sub("startid").text(Integer.toString(from));
        out.sub("endid").text(Integer.toString(to - 1));
        return all.subList(from, to);
    }

    private static String utf8(ByteString b) {
        return b.toStringUtf8();
    }

    private static boolean has(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Kilometres between two points. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------------------------------
    // Restaurants

    private List<ServiceData.Restaurants.City> cities(int region) {
        List<ServiceData.Restaurants.City> list = new ArrayList<>();
        for (ServiceData.Restaurants.City c : food.getCityList()) {
            if (c.getRegion() == region) {
                list.add(c);
            }
        }
        return list;
    }

    /** The city with the given id, else the region's city nearest to the point. */
    private ServiceData.Restaurants.City city(int region, int id, double lat, double lng) {
        ServiceData.Restaurants.City best = null;
        for (ServiceData.Restaurants.City c : cities(region)) {
            if (c.getCity().getCityId() == id) {
                return c;
            }
            if (best == null || km(lat, lng, c.getLatitude(), c.getLongitude())
                    < km(lat, lng, best.getLatitude(), best.getLongitude())) {
                best = c;
            }
        }
        return id > 0 ? null : best;
    }

    private int cityOf(ServiceData.Restaurants.Entry e) {
        JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p = places.get(e.getPlaceId());
        return p == null ? 0 : p.getCityId();
    }

    private List<ServiceData.Restaurants.Entry> inCity(int cityId) {
        List<ServiceData.Restaurants.Entry> list = new ArrayList<>();
        for (ServiceData.Restaurants.Entry e : food.getEntryList()) {
            if (cityOf(e) == cityId) {
                list.add(e);
            }
        }
        return list;
    }

    private static double distance(ServiceData.Restaurants.Entry e, double lat, double lng) {
        JeeOPlusRestaurant.Restaurant.Location l = e.getRestaurant().getLocation();
        return km(lat, lng, l.getLatitude(), l.getLongitude());
    }

    private static List<String> cuisines(ServiceData.Restaurants.Entry e) {
        List<String> list = new ArrayList<>();
        for (String c : utf8(e.getRestaurant().getCuisines()).split(",")) {
            if (!c.trim().isEmpty()) {
                list.add(c.trim());
            }
        }
        return list;
    }

    private ServiceData.Restaurants.Entry entry(int id) {
        for (ServiceData.Restaurants.Entry e : food.getEntryList()) {
            if (e.getRestaurant().getId() == id) {
                return e;
            }
        }
        return null;
    }

    /** Restaurants of an entity: a city ("city") or a place (any other type). */
    private List<ServiceData.Restaurants.Entry> ofEntity(int id, String type) {
        boolean city = type.equals("city") || type.isEmpty() && food.getCityList().stream().anyMatch(c -> c.getCity().getCityId() == id);
        List<ServiceData.Restaurants.Entry> list = new ArrayList<>();
        for (ServiceData.Restaurants.Entry e : food.getEntryList()) {
            if (city ? cityOf(e) == id : e.getPlaceId() == id) {
                list.add(e);
            }
        }
        return list;
    }

    private JeeOPlusRestaurant.Locality locality(JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p) {
        return JeeOPlusRestaurant.Locality.newBuilder().setEntityType(p.getEntityType()).setEntityId(p.getId())
                .setTitle(p.getTitle()).setLatitude(p.getLatitude()).setLongitude(p.getLongitude())
                .setCityId(p.getCityId()).build();
    }

    /** Popularity of a set: mean rating, share of bars and pubs, most frequent cuisines. */
    private static JeeOPlusRestaurant.Popularity popularity(List<ServiceData.Restaurants.Entry> list) {
        JeeOPlusRestaurant.Popularity.Builder b = JeeOPlusRestaurant.Popularity.newBuilder();
        if (list.isEmpty()) {
            return b.setPopularity(0).setNightlifeIndex(0).build();
        }
        double rating = 0;
        int nightlife = 0;
        Map<String, Integer> counts = new TreeMap<>();
        for (ServiceData.Restaurants.Entry e : list) {
            rating += e.getRestaurant().getUserRating().getAggregateRating();
            nightlife += e.getCategoryIdList().contains(3) ? 1 : 0;
            for (String c : cuisines(e)) {
                counts.merge(c, 1, Integer::sum);
            }
        }
        b.setPopularity(Math.round(rating / list.size() * 100) / 100.0)
                .setNightlifeIndex(Math.round(5.0 * nightlife / list.size() * 100) / 100.0);
        counts.entrySet().stream().sorted((a, c) -> c.getValue() - a.getValue()).limit(3)
                .forEach(c -> b.addTopCuisines(ByteString.copyFromUtf8(c.getKey())));
        return b.build();
    }

    private void restaurant(Xmpp.Session s, El iq, String kind, El q, El out) {
        int region = integer(q, "region", 1);
        double lat = number(q, "latitude");
        double lng = number(q, "longitude");
        switch (kind) {
            case "categorylist":
                data(out, food.getCategories());
                break;
            case "citylist": {
                String name = text(q, "cityname");
                JeeOPlusRestaurant.CityList.Builder b = JeeOPlusRestaurant.CityList.newBuilder();
                if (!name.isEmpty()) {
                    for (ServiceData.Restaurants.City c : cities(region)) {
                        if (has(utf8(c.getCity().getName()), name) || has(name, utf8(c.getCity().getName()))) {
                            b.addItemData(c.getCity());
                        }
                    }
                } else if (city(region, 0, lat, lng) != null) {
                    b.addItemData(city(region, 0, lat, lng).getCity());
                }
                data(out, b.build());
                break;
            }
            case "cuisinelist":
            case "establishmentlist": {
                ServiceData.Restaurants.City c = city(region, integer(q, "cityid", 0), lat, lng);
                List<ServiceData.Restaurants.Entry> list = c == null ? new ArrayList<>() : inCity(c.getCity().getCityId());
                if (kind.equals("cuisinelist")) {
                    Set<String> present = new TreeSet<>();
                    list.forEach(e -> present.addAll(cuisines(e)));
                    JeeOPlusRestaurant.CuisineList.Builder b = JeeOPlusRestaurant.CuisineList.newBuilder();
                    for (JeeOPlusRestaurant.CuisineList.ItemData i : food.getCuisines().getItemDataList()) {
                        if (present.contains(utf8(i.getName()))) {
                            b.addItemData(i);
                        }
                    }
                    data(out, b.build());
                } else {
                    Set<Integer> present = new TreeSet<>();
                    list.forEach(e -> present.addAll(e.getEstablishmentIdList()));
                    JeeOPlusRestaurant.EstablishmentList.Builder b = JeeOPlusRestaurant.EstablishmentList.newBuilder();
                    for (JeeOPlusRestaurant.EstablishmentList.ItemData i : food.getEstablishments().getItemDataList()) {
                        if (present.contains(i.getId())) {
                            b.addItemData(i);
                        }
                    }
                    data(out, b.build());
                }
                break;
            }
            case "locationlist":
                data(out, locations(region, lat, lng, URLDecoder.decode(text(q, "query"), StandardCharsets.UTF_8),
                        integer(q, "count", 10)));
                break;
            case "nearbylist": {
                ServiceData.Restaurants.City c = city(region, 0, lat, lng);
                JeeOPlusRestaurant.NearbyRestaurantList.Builder b = JeeOPlusRestaurant.NearbyRestaurantList.newBuilder();
                if (c != null) {
                    List<ServiceData.Restaurants.Entry> list = inCity(c.getCity().getCityId());
                    list.sort(Comparator.comparingDouble(e -> distance(e, lat, lng)));
                    list = list.subList(0, Math.min(10, list.size()));
                    JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation near = null;
                    for (JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p : food.getPlaceList()) {
                        if (p.getCityId() == c.getCity().getCityId() && !p.getEntityType().equals("city") && (near == null
                                || km(lat, lng, p.getLatitude(), p.getLongitude()) < km(lat, lng, near.getLatitude(), near.getLongitude()))) {
                            near = p;
                        }
                    }
                    if (near != null) {
                        b.setItemLocality(locality(near));
                    }
                    b.setItemPopularity(popularity(list)).setUrl("https://www.zomato.com/"
                            + utf8(c.getCity().getName()).toLowerCase(Locale.ROOT).replace(' ', '-'));
                    list.forEach(e -> b.addNearbyRestaurantId(e.getRestaurant().getId()));
                }
                data(out, b.build());
                break;
            }
            case "bestratedlist": {
                int id = integer(q, "entityid", 0);
                String type = text(q, "entitytype");
                List<ServiceData.Restaurants.Entry> list = ofEntity(id, type);
                list.sort((a, b) -> Double.compare(b.getRestaurant().getUserRating().getAggregateRating(),
                        a.getRestaurant().getUserRating().getAggregateRating()));
                list = list.subList(0, Math.min(10, list.size()));
                JeeOPlusRestaurant.BestRatedRestaurantList.Builder b = JeeOPlusRestaurant.BestRatedRestaurantList.newBuilder();
                if (places.containsKey(id)) {
                    b.setItemLocality(locality(places.get(id)));
                }
                b.setItemPopularity(popularity(list));
                list.forEach(e -> b.addBestRatedRestaurantId(e.getRestaurant().getId()));
                data(out, b.build());
                break;
            }
            case "detailinfo": {
                ServiceData.Restaurants.Entry e = entry(integer(q, "restaurantid", 0));
                data(out, e == null ? JeeOPlusRestaurant.Restaurant.getDefaultInstance() : e.getRestaurant());
                break;
            }
            case "photolist": {
                ServiceData.Restaurants.Entry e = entry(integer(q, "restaurantid", 0));
                data(out, JeeOPlusRestaurant.PhotoList.newBuilder().addAllItemPhoto(e == null ? new ArrayList<>() : e.getPhotoList()).build());
                break;
            }
            case "reviewlist": {
                ServiceData.Restaurants.Entry e = entry(integer(q, "restaurantid", 0));
                List<JeeOPlusRestaurant.Review> all = new ArrayList<>(e == null ? new ArrayList<>() : e.getReviewList());
                all.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
                data(out, JeeOPlusRestaurant.ReviewList.newBuilder()
                        .addAllItemReview(page(out, all, integer(q, "startindex", 0), integer(q, "count", 10))).build());
                break;
            }
            case "searchlist": {
                List<ServiceData.Restaurants.Entry> all = search(region, q, lat, lng);
                data(out, JeeOPlusRestaurant.SearchRestaurantList.newBuilder().addAllItemRestaurant(
                        page(out, all, integer(q, "startindex", 0), integer(q, "count", 10)).stream()
                                .map(ServiceData.Restaurants.Entry::getRestaurant).toList()).build());
                break;
            }
            case "dailymenu": {
                // one reply per day's menu, then an empty one: the app reads replies until one is empty
                ServiceData.Restaurants.Entry e = entry(integer(q, "restaurantid", 0));
                if (e != null) {
                    for (JeeOPlusRestaurant.DailyMenu.ItemCategory day : e.getMenu().getItemCategoryList()) {
                        El r = x.result(iq);
                        data(r.sub("query", out.ns), JeeOPlusRestaurant.DailyMenu.newBuilder().addItemCategory(day).build());
                        s.send(r);
                    }
                }
                out.sub("data");
                break;
            }
            case "collectionlist": {
                ServiceData.Restaurants.City c = city(region, integer(q, "cityid", 0), lat, lng);
                JeeOPlusRestaurant.CollectionRestaurantList.Builder b = JeeOPlusRestaurant.CollectionRestaurantList.newBuilder();
                int max = integer(q, "count", 20);
                for (ServiceData.Restaurants.Collection col : food.getCollectionList()) {
                    if (c != null && col.getCityId() == c.getCity().getCityId() && b.getItemCollectionCount() < max) {
                        int id = col.getCollection().getId();
                        int count = (int) food.getEntryList().stream().filter(e -> e.getCollectionIdList().contains(id)).count();
                        b.addItemCollection(col.getCollection().toBuilder().setCount(count));
                    }
                }
                data(out, b.build());
                break;
            }
            default:
                break;
        }
    }

    /** Places matching a text (a name, or an address containing it), nearest first; else nearest. */
    private JeeOPlusRestaurant.ZomatoLocationList locations(int region, double lat, double lng, String query, int count) {
        Set<Integer> regionCities = new TreeSet<>();
        cities(region).forEach(c -> regionCities.add(c.getCity().getCityId()));
        List<JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation> list = new ArrayList<>();
        for (JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p : food.getPlaceList()) {
            String title = utf8(p.getTitle());
            if (regionCities.contains(p.getCityId()) && (query.trim().isEmpty() || has(query, title) || has(title, query.trim()))) {
                list.add(p);
            }
        }
        boolean located = lat != 0 || lng != 0;
        list.sort(Comparator.comparing((JeeOPlusRestaurant.ZomatoLocationList.ZomatoLocation p) -> p.getEntityType().equals("city"))
                .thenComparingDouble(p -> located ? km(lat, lng, p.getLatitude(), p.getLongitude()) : 0));
        return JeeOPlusRestaurant.ZomatoLocationList.newBuilder()
                .addAllItemZomatoLocation(list.subList(0, Math.min(Math.max(count, 0), list.size()))).build();
    }

    private List<ServiceData.Restaurants.Entry> search(int region, El q, double lat, double lng) {
        int entity = integer(q, "entityid", 0);
        String search = text(q, "search");
        double radius = number(q, "radius");
        String cuisine = text(q, "cuisineid");
        int establishment = integer(q, "establishmentid", 0);
        int category = integer(q, "categoryid", 0);
        int collection = integer(q, "collectionid", 0);
        boolean online = text(q, "onlineorder").equals("1");
        List<ServiceData.Restaurants.Entry> list;
        if (entity > 0) {
            list = ofEntity(entity, text(q, "entitytype"));
        } else {
            ServiceData.Restaurants.City c = city(region, 0, lat, lng);
            list = c == null ? new ArrayList<>() : inCity(c.getCity().getCityId());
        }
        List<String> wanted = cuisine.isEmpty() || cuisine.equals("null") ? new ArrayList<>() : Arrays.asList(cuisine.split(","));
        Predicate<ServiceData.Restaurants.Entry> keep = e -> (search.isEmpty() || has(utf8(e.getRestaurant().getName()), search)
                || has(utf8(e.getRestaurant().getCuisines()), search))
                && (radius <= 0 || distance(e, lat, lng) * 1000 <= radius)
                && (wanted.isEmpty() || cuisines(e).stream().anyMatch(c -> wanted.stream().anyMatch(w -> w.trim().equalsIgnoreCase(c))))
                && (establishment <= 0 || e.getEstablishmentIdList().contains(establishment))
                && (category <= 0 || e.getCategoryIdList().contains(category))
                && (collection <= 0 || e.getCollectionIdList().contains(collection))
                && (!online || e.getRestaurant().getHasOnlineDelivery());
        list.removeIf(keep.negate());
        switch (integer(q, "sortorder", 1)) {
            case 2:
                list.sort(Comparator.comparingInt(e -> e.getRestaurant().getAverageCostForTwo()));
                break;
            case 4:
                list.sort(Comparator.comparingDouble(e -> distance(e, lat, lng)));
                break;
            default:
                list.sort((a, b) -> Double.compare(b.getRestaurant().getUserRating().getAggregateRating(),
                        a.getRestaurant().getUserRating().getAggregateRating()));
                break;
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------
    // Hotels

    private ServiceData.Hotels.Hotel hotelById(int id) {
        for (ServiceData.Hotels.Hotel h : hotels.getHotelList()) {
            if (h.getItem().getHotelId() == id) {
                return h;
            }
        }
        return null;
    }

    private static long nights(El q) {
        try {
            long n = ChronoUnit.DAYS.between(LocalDate.parse(text(q, "checkindate")), LocalDate.parse(text(q, "checkoutdate")));
            return Math.max(1, n);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static String checkin(ServiceData.Hotels.Hotel h) {
        return h.getDetail().getCheckinFrom();
    }

    private static int stars(ServiceData.Hotels.Hotel h) {
        try {
            return (int) Double.parseDouble(h.getItem().getExactClass());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void hotel(String kind, El q, El out) {
        int region = integer(q, "region", 1);
        switch (kind) {
            case "hotelcitylist": {
                JeeOPlusHotelBooking.CityList.Builder b = JeeOPlusHotelBooking.CityList.newBuilder();
                for (ServiceData.Hotels.City c : hotels.getCityList()) {
                    if (c.getRegion() == region) {
                        int id = c.getCity().getCityId();
                        b.addItemData(c.getCity().toBuilder().setCount((int) hotels.getHotelList().stream()
                                .filter(h -> h.getCityId() == id).count()));
                    }
                }
                data(out, b.build());
                break;
            }
            case "hotellist":
                data(out, hotelList(q));
                break;
            case "hoteldetailinfo": {
                ServiceData.Hotels.Hotel h = hotelById(integer(q, "hotelid", 0));
                data(out, h == null ? JeeOPlusHotelBooking.HotelDetail.getDefaultInstance() : h.getDetail());
                break;
            }
            case "hotelroomlist": {
                ServiceData.Hotels.Hotel h = hotelById(integer(q, "hotelid", 0));
                long nights = nights(q);
                int guests = integer(q, "guestcount", 1);
                JeeOPlusHotelBooking.RoomList.Builder b = JeeOPlusHotelBooking.RoomList.newBuilder();
                for (ServiceData.Hotels.Room room : h == null ? new ArrayList<ServiceData.Hotels.Room>() : h.getRoomList()) {
                    if (room.getRoom().getMaxPersons() * room.getCount() < guests) {
                        continue;
                    }
                    double night = room.getRoom().getPrice(0);
                    JeeOPlusHotelBooking.RoomList.RoomData.Builder rb = room.getRoom().toBuilder().clearPrice();
                    for (int k = 1; k <= room.getCount(); k++) {
                        rb.addPrice(night * k * nights);
                    }
                    b.addRoomData(rb);
                }
                data(out, b.build());
                break;
            }
            case "hotelroomdetailinfo": {
                ServiceData.Hotels.Hotel h = hotelById(integer(q, "hotelid", 0));
                JeeOPlusHotelBooking.RoomDetail detail = JeeOPlusHotelBooking.RoomDetail.getDefaultInstance();
                for (ServiceData.Hotels.Room room : h == null ? new ArrayList<ServiceData.Hotels.Room>() : h.getRoomList()) {
                    if (room.getRoom().getBlockId().equals(text(q, "roomblockid"))) {
                        detail = room.getDetail();
                    }
                }
                data(out, detail);
                break;
            }
            default:
                break;
        }
    }

    /** The three hotel list requests: a search, the details of some hotels, or a filter and sort. */
    private JeeOPlusHotelBooking.HotelList hotelList(El q) {
        JeeOPlusHotelBooking.HotelList.Builder b = JeeOPlusHotelBooking.HotelList.newBuilder();
        List<Integer> ids = ints(text(q, "hotelids"));
        El filter = q.child("filter");
        int sort = integer(q, "sortorder", 0);
        b.setSortOrder(sort);
        if (text(q, "info").equals("true") || text(q, "info").equals("1")) {
            for (int id : ids) {
                ServiceData.Hotels.Hotel h = hotelById(id);
                if (h != null) {
                    b.addItemData(h.getItem());
                }
            }
            return b.build();
        }
        List<ServiceData.Hotels.Hotel> list = new ArrayList<>();
        Map<Integer, Double> price = new HashMap<>();
        if (!ids.isEmpty()) {
            List<Double> prices = new ArrayList<>();
            for (String p : (filter == null ? "" : text(filter, "minprices")).split(",")) {
                try {
                    prices.add(Double.parseDouble(p));
                } catch (NumberFormatException e) {
                    // no price
                }
            }
            for (int i = 0; i < ids.size(); i++) {
                ServiceData.Hotels.Hotel h = hotelById(ids.get(i));
                if (h != null) {
                    list.add(h);
                    price.put(ids.get(i), i < prices.size() ? prices.get(i) : 0.0);
                }
            }
            if (filter != null) {
                list.removeIf(hotelFilter(filter, price).negate());
            }
            sortHotels(list, sort, price);
            list.forEach(h -> b.addItemData(JeeOPlusHotelBooking.HotelList.ItemData.newBuilder().setHotelId(h.getItem().getHotelId())));
            return b.build();
        }
        int cityId = integer(q, "cityid", 0);
        int rooms = Math.max(1, integer(q, "requiredrooms", 1));
        int guests = integer(q, "guestcount", 1) + ints(text(q, "children")).size();
        long nights = nights(q);
        String currency = "INR";
        Map<Integer, double[]> totals = new HashMap<>();
        for (ServiceData.Hotels.Hotel h : hotels.getHotelList()) {
            if (h.getCityId() != cityId) {
                continue;
            }
            double min = Double.MAX_VALUE;
            double max = 0;
            int available = 0;
            for (ServiceData.Hotels.Room r : h.getRoomList()) {
                if (r.getCount() >= rooms && r.getRoom().getMaxPersons() * rooms >= guests) {
                    double total = r.getRoom().getPrice(0) * rooms * nights;
                    min = Math.min(min, total);
                    max = Math.max(max, total);
                    available += r.getCount();
                }
            }
            if (available > 0) {
                list.add(h);
                price.put(h.getItem().getHotelId(), min);
                totals.put(h.getItem().getHotelId(), new double[] {min, max, available});
            }
        }
        for (ServiceData.Hotels.City c : hotels.getCityList()) {
            if (c.getCity().getCityId() == cityId && c.getCountryId().equals("US")) {
                currency = "USD";
            }
        }
        sortHotels(list, sort, price);
        b.setCurrencyCode(currency);
        JeeOPlusHotelBooking.HotelList.FilterData.Builder f = JeeOPlusHotelBooking.HotelList.FilterData.newBuilder()
                .setMinPrice(price.values().stream().mapToDouble(Double::doubleValue).min().orElse(0))
                .setMaxPrice(price.values().stream().mapToDouble(Double::doubleValue).max().orElse(0));
        Set<Integer> starSet = new TreeSet<>();
        Set<Integer> themes = new TreeSet<>();
        Set<Integer> types = new TreeSet<>();
        Set<Integer> facilities = new TreeSet<>();
        for (ServiceData.Hotels.Hotel h : list) {
            double[] t = totals.get(h.getItem().getHotelId());
            b.addItemData(JeeOPlusHotelBooking.HotelList.ItemData.newBuilder().setHotelId(h.getItem().getHotelId())
                    .setMinTotalPrice(t[0]).setMaxTotalPrice(t[1]).setAvailableRooms((int) t[2]));
            starSet.add(stars(h));
            themes.addAll(h.getThemeIdList());
            types.addAll(h.getTypeIdList());
            facilities.addAll(h.getFacilityTypeIdList());
            if (!f.hasCheckinFrom() || checkin(h).compareTo(f.getCheckinFrom()) < 0) {
                f.setCheckinFrom(checkin(h));
            }
            if (!f.hasCheckinTo() || checkin(h).compareTo(f.getCheckinTo()) > 0) {
                f.setCheckinTo(checkin(h));
            }
        }
        f.setStarRating(String.join(",", starSet.stream().map(String::valueOf).toList()));
        hotels.getThemeList().stream().filter(t -> themes.contains(t.getId())).forEach(f::addThemeData);
        hotels.getHotelTypeList().stream().filter(t -> types.contains(t.getId())).forEach(f::addHotelTypeData);
        hotels.getFacilityTypeList().stream().filter(t -> facilities.contains(t.getId())).forEach(f::addHotelFacilityTypeData);
        return b.setFilterData(f).build();
    }

    private Predicate<ServiceData.Hotels.Hotel> hotelFilter(El f, Map<Integer, Double> price) {
        double min = number(f, "minprice");
        double max = number(f, "maxprice");
        double lat = number(f, "latitude");
        double lng = number(f, "longitude");
        double radius = number(f, "radius");
        String from = text(f, "checkinfrom");
        String to = text(f, "checkinto");
        List<Integer> facilities = ints(text(f, "hotelfacilitytypeids"));
        List<Integer> themes = ints(text(f, "hotelthemeids"));
        List<Integer> types = ints(text(f, "hoteltypeids"));
        List<Integer> starList = ints(text(f, "starratings"));
        return h -> (min <= 0 || price.get(h.getItem().getHotelId()) >= min)
                && (max <= 0 || price.get(h.getItem().getHotelId()) <= max)
                && (radius <= 0 || km(lat, lng, h.getItem().getLatitude(), h.getItem().getLongitude()) <= radius)
                && (from.isEmpty() || checkin(h).compareTo(from) >= 0)
                && (to.isEmpty() || checkin(h).compareTo(to) <= 0)
                && h.getFacilityTypeIdList().containsAll(facilities)
                && (themes.isEmpty() || themes.stream().anyMatch(h.getThemeIdList()::contains))
                && (types.isEmpty() || types.stream().anyMatch(h.getTypeIdList()::contains))
                && (starList.isEmpty() || starList.contains(stars(h)));
    }

    /** 0 stars up, 1 stars down, 2 price up, 3 name. */
    private static void sortHotels(List<ServiceData.Hotels.Hotel> list, int sort, Map<Integer, Double> price) {
        Comparator<ServiceData.Hotels.Hotel> byName = Comparator.comparing(h -> utf8(h.getItem().getName()));
        switch (sort) {
            case 1:
                list.sort(Comparator.comparingInt(Services::stars).reversed().thenComparing(byName));
                break;
            case 2:
                list.sort(Comparator.comparingDouble((ServiceData.Hotels.Hotel h) -> price.get(h.getItem().getHotelId())).thenComparing(byName));
                break;
            case 3:
                list.sort(byName);
                break;
            default:
                list.sort(Comparator.comparingInt(Services::stars).thenComparing(byName));
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shopping (the query grammar is described in servicedata.proto)

    private static final Map<Integer, String> MARKERS = Map.of(2, "brand", 3, "price", 4, "category", 5, "subcategory");

    private static double price(String text) {
        String digits = text.replaceAll("[^0-9.]", "");
        try {
            return digits.isEmpty() ? 0 : Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An item's value of a facet kind (brand, price band, category, subcategory). */
    private Set<Integer> values(int region, int subcategory, String make, double price, String kind) {
        Set<Integer> set = new LinkedHashSet<>();
        for (ServiceData.Shopping.Facet f : shop.getFacetList()) {
            if (f.getRegion() != 0 && f.getRegion() != region) {
                continue;
            }
            boolean match = switch (f.getKind()) {
                case "brand" -> f.getName().equalsIgnoreCase(make);
                case "price" -> price >= f.getMin() && (f.getMax() <= 0 || price < f.getMax());
                case "subcategory" -> f.getId() == subcategory;
                case "category" -> facets.containsKey(subcategory) && facets.get(subcategory).getParentId() == f.getId();
                default -> false;
            };
            if (match && f.getKind().equals(kind)) {
                set.add(f.getId());
            }
        }
        return set;
    }

    private Set<Integer> values(Object item, String kind) {
        if (item instanceof ServiceData.Shopping.Product p) {
            return values(p.getRegion(), p.getSubcategoryId(), p.getItem().getMake(), price(p.getItem().getSellingPrice()), kind);
        }
        ServiceData.Shopping.Book b = (ServiceData.Shopping.Book) item;
        return values(b.getRegion(), b.getSubcategoryId(), "", price(b.getItem().getSellingPrice()), kind);
    }

    private static int discount(Object item) {
        return item instanceof ServiceData.Shopping.Product p ? p.getItem().getDiscount()
                : ((ServiceData.Shopping.Book) item).getItem().getDiscount();
    }

    private void shopping(El q, El out) {
        int region = integer(q, "region", 1);
        String ids = text(q, "id");
        List<Integer> tokens = ints(ids);
        int start = integer(q, "startid", -2);
        int end = integer(q, "endid", -2);
        out.sub("id").text(ids);
        if (tokens.equals(List.of(-1))) {
            JeeOPlusShopping.ShoppingOptionsData.Builder b = JeeOPlusShopping.ShoppingOptionsData.newBuilder().setIsFilter(false);
            String[] names = {"Deals", "Brands", "Prices", "Categories"};
            for (int i = 0; i < names.length; i++) {
                b.addItemData(JeeOPlusShopping.ShoppingOptionsData.ItemData.newBuilder().setId(i + 1).setName(names[i]));
            }
            shoppingReply(out, 1, b.setItemCount(b.getItemDataCount()).build(), 0, b.getItemDataCount() - 1, b.getItemDataCount());
            return;
        }
        boolean advert = tokens.size() > 1 && tokens.get(tokens.size() - 1) == -1;
        // the facet values named narrow the items; an unanswered list marker asks for a facet's values
        Map<String, Set<Integer>> filters = new LinkedHashMap<>();
        List<String> markers = new ArrayList<>();
        boolean deals = false;
        for (int t : tokens) {
            if (MARKERS.containsKey(t)) {
                markers.add(MARKERS.get(t));
            } else if (t == 1) {
                deals = true;
            } else if (facets.containsKey(t)) {
                String kind = facets.get(t).getKind();
                filters.computeIfAbsent(kind, k -> new TreeSet<>()).add(t);
                int open = markers.lastIndexOf(kind);
                if (open >= 0) {
                    markers.remove(open);
                }
            }
        }
        String listKind = markers.isEmpty() ? null : markers.get(markers.size() - 1);
        List<Object> items = new ArrayList<>();
        shop.getProductList().stream().filter(p -> p.getRegion() == region).forEach(items::add);
        shop.getBookList().stream().filter(b -> b.getRegion() == region).forEach(items::add);
        boolean dealsOnly = deals;
        items.removeIf(item -> dealsOnly && discount(item) < 20 || filters.entrySet().stream()
                .anyMatch(e -> values(item, e.getKey()).stream().noneMatch(e.getValue()::contains)));
        if (advert) {
            Set<Integer> named = new TreeSet<>(tokens);
            JeeOPlusShopping.ShoppingAdvertisementData ad = null;
            for (ServiceData.Shopping.Ad a : shop.getAdList()) {
                if (a.getRegion() == region && (ad == null || a.getFacetIdList().stream().anyMatch(named::contains))) {
                    ad = a.getAd();
                }
            }
            if (ad == null) {
                shoppingReply(out, 4, null, 0, -1, 0);
            } else {
                shoppingReply(out, 4, ad, 0, 0, 1);
            }
            return;
        }
        if (listKind != null) {
            Map<Integer, Integer> counts = new TreeMap<>();
            Map<Integer, Integer> best = new TreeMap<>();
            for (Object item : items) {
                for (int v : values(item, listKind)) {
                    counts.merge(v, 1, Integer::sum);
                    best.merge(v, discount(item), Math::max);
                }
            }
            JeeOPlusShopping.ShoppingOptionsData.Builder b = JeeOPlusShopping.ShoppingOptionsData.newBuilder().setIsFilter(true);
            for (ServiceData.Shopping.Facet f : shop.getFacetList()) {
                if (counts.containsKey(f.getId())) {
                    b.addItemData(JeeOPlusShopping.ShoppingOptionsData.ItemData.newBuilder().setId(f.getId()).setName(f.getName())
                            .setImageUrl(f.getImageUrl()).setCount(counts.get(f.getId())).setDiscount(best.get(f.getId())));
                }
            }
            List<JeeOPlusShopping.ShoppingOptionsData.ItemData> all = b.getItemDataList();
            int[] bounds = window(start, end, all.size());
            JeeOPlusShopping.ShoppingOptionsData page = JeeOPlusShopping.ShoppingOptionsData.newBuilder().setIsFilter(true)
                    .addAllItemData(all.subList(bounds[0], bounds[1] + 1)).setItemCount(bounds[1] + 1 - bounds[0]).build();
            shoppingReply(out, 1, page, bounds[0], bounds[1], all.size());
            return;
        }
        List<Object> products = new ArrayList<>(items.stream().filter(i -> i instanceof ServiceData.Shopping.Product).toList());
        if (dealsOnly) {
            products.sort((a, b) -> discount(b) - discount(a));
        }
        if (!products.isEmpty() || items.isEmpty()) {
            int[] bounds = window(start, end, products.size());
            JeeOPlusShopping.ShoppingProductsData.Builder b = JeeOPlusShopping.ShoppingProductsData.newBuilder();
            products.subList(bounds[0], bounds[1] + 1).forEach(p -> b.addItemData(((ServiceData.Shopping.Product) p).getItem()));
            shoppingReply(out, 2, b.setItemCount(b.getItemDataCount()).build(), bounds[0], bounds[1], products.size());
        } else {
            int[] bounds = window(start, end, items.size());
            JeeOPlusShopping.ShoppingBooksData.Builder b = JeeOPlusShopping.ShoppingBooksData.newBuilder();
            items.subList(bounds[0], bounds[1] + 1).forEach(i -> b.addItemData(((ServiceData.Shopping.Book) i).getItem()));
            shoppingReply(out, 3, b.setItemCount(b.getItemDataCount()).build(), bounds[0], bounds[1], items.size());
        }
    }

    /** Inclusive bounds of a requested window (-2: from the start / to the end) within n items. */
    private static int[] window(int start, int end, int n) {
        int s = start < 0 ? 0 : Math.min(start, n);
        int e = end < 0 ? n - 1 : Math.min(end, n - 1);
        return new int[] {s, Math.max(s - 1, e)};
    }

    private static void shoppingReply(El out, int type, Message m, int start, int end, int total) {
        out.sub("decodeid").text(Integer.toString(type));
        out.sub("totalcount").text(Integer.toString(total));
        out.sub("startid").text(Integer.toString(start));
        out.sub("endid").text(Integer.toString(end));
        El d = out.sub("data");
        if (m != null && total > 0) {
            d.text(Base64.getEncoder().encodeToString(m.toByteArray()));
        }
    }

    // ---------------------------------------------------------------------------------------
    // DotCabs: vehicles and packages of the zone the pickup lies in, and the status texts

    private void dotcabs(El q, El out) {
        double lat = number(q, "latitude");
        double lng = number(q, "longitude");
        String zone = null;
        if (!(lat == -1 && lng == -1)) {
            double nearest = Double.MAX_VALUE;
            for (Map.Entry<String, String> e : cabs.entrySet()) {
                if (e.getKey().startsWith("zone.")) {
                    String[] z = e.getValue().split(",");
                    double d = km(lat, lng, Double.parseDouble(z[0]), Double.parseDouble(z[1]));
                    if (d <= Double.parseDouble(z[2]) && d < nearest) {
                        nearest = d;
                        zone = e.getKey().substring(5);
                    }
                }
            }
        }
        if (zone != null) {
            for (Map.Entry<String, String> e : cabs.entrySet()) {
                String[] v = e.getValue().split(",");
                if (e.getKey().startsWith("vehicle.")) {
                    out.sub("vehicle").attr("vehicleid", e.getKey().substring(8)).attr("vehiclename", v[0])
                            .attr("vehicleimage", v[1]).attr("maxpersons", v[2]);
                } else if (e.getKey().startsWith("package.")) {
                    out.sub("package").attr("tarrif_id", e.getKey().substring(8)).attr("tname", v[1])
                            .attr("vehicle_id", v[0]).attr("amount", v[2]).attr("discount", v[3]);
                }
            }
            out.sub("zone").attr("zone_id", zone);
        }
        for (String id : new String[] {"dotcabs_alloted", "dotcabs_onduty", "dotcabs_closed", "dotcabs_canceled"}) {
            out.sub("string").attr("stringsid", id).attr("stringsname", cabs.get(id));
        }
    }
}
