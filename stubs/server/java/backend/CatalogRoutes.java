// Backend stand-in: catalogue routes (product search and detail, stores and availability, trade catalogue, rewards catalogue).
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class CatalogRoutes {
    /** Price bands of the product search's price filter: name, from (inclusive), to (exclusive). */
    private static final Object[][] PRICE_BANDS = {
            {"Under $20", 0.0, 20.0}, {"$20 - $40", 20.0, 40.0}, {"$40 - $60", 40.0, 60.0}, {"$60 and up", 60.0, Double.MAX_VALUE}};
    private final BackendServer s;

    CatalogRoutes(BackendServer s) { this.s = s; }

    void register() {
        s.route("GET", "/api/products/typeahead", Auth.NONE, this::typeAhead);
        s.route("GET", "/api/products/search", Auth.NONE, this::search);
        s.route("GET", "/api/products/([^/]+)/availability", Auth.OPTIONAL, this::availability);
        s.route("GET", "/api/products/([^/]+)", Auth.OPTIONAL, this::product);
        s.route("GET", "/api/stores", Auth.OPTIONAL, r -> page(r, "Stores", nearbyStores(r, null), r.user == null ? null : points(r.user)));
        s.route("GET", "/api/trade/devices/categories", Auth.NONE, r -> distinct(arr(s.trade, "devices"), "DeviceCategory", null, null));
        s.route("GET", "/api/trade/devices/families", Auth.NONE, r -> distinct(arr(s.trade, "devices"), "DeviceFamily", "DeviceCategory", r.q("category")));
        s.route("GET", "/api/trade/devices/detail", Auth.NONE, this::deviceDetail);
        s.route("GET", "/api/trade/([^/]+)/search", Auth.NONE, this::tradeSearch);
        s.route("GET", "/api/trade/([^/]+)/platforms", Auth.NONE, r -> distinct(tradeType(r.g(1)), "Platform", null, null));
        s.route("GET", "/api/trade/([^/]+)/platform-rollups", Auth.NONE, r -> distinct(tradeType(r.g(1)), "PlatformRollup", null, null));
        s.route("GET", "/api/rewards/search", Auth.OPTIONAL, this::rewardSearch);
        s.route("GET", "/api/rewards/([^/]+)", Auth.OPTIONAL, this::reward);
    }

    // ---- products ----

    private List<JsonObject> products() { return objects(arr(s.products, "Products")); }

    private Res typeAhead(Req r) {
        String term = r.q("q");
        JsonArray out = new JsonArray();
        if (term.isEmpty()) return json(out);
        products().stream().filter(p -> containsWords(str(p, "Title"), term))
                .sorted(Comparator.comparingDouble((JsonObject p) -> -num(p, "Popularity")))
                .limit(10).forEach(p -> out.add(obj("Title", str(p, "Title"))));
        return json(out);
    }

    /** The values a product has in one filter category (the category ids are those the search sends back). */
    private static List<String> facet(JsonObject p, String category) {
        List<String> values = new ArrayList<>();
        switch (category) {
            case "products": values.add(str(p, "ProductType")); break;
            case "platform": values.addAll(strings(arr(p, "Platforms"))); break;
            case "category": values.addAll(strings(arr(p, "Categories"))); break;
            case "condition": for (JsonObject v : objects(arr(p, "Variants"))) values.add(str(v, "Condition")); break;
            case "availability": for (JsonObject v : objects(arr(p, "Variants"))) values.add(str(v, "Availability")); break;
            case "esrb": if (!str(p, "EsrbRating").isEmpty()) values.add(str(p, "EsrbRating")); break;
            case "price":
                for (JsonObject v : objects(arr(p, "Variants")))
                    for (Object[] band : PRICE_BANDS)
                        if (num(v, "Price") >= (double) band[1] && num(v, "Price") < (double) band[2]) values.add((String) band[0]);
                break;
        }
        return values;
    }

    private static int band(String name) {
        for (int i = 0; i < PRICE_BANDS.length; i++) if (PRICE_BANDS[i][0].equals(name)) return i;
        return PRICE_BANDS.length;
    }

    private static final Map<String, String> CATEGORY_NAMES = new LinkedHashMap<>();
    static {
        CATEGORY_NAMES.put("products", "Products");
        CATEGORY_NAMES.put("platform", "Platform");
        CATEGORY_NAMES.put("category", "Category");
        CATEGORY_NAMES.put("condition", "Condition");
        CATEGORY_NAMES.put("availability", "Availability");
        CATEGORY_NAMES.put("price", "Price");
        CATEGORY_NAMES.put("esrb", "ESRB");
    }

    private static String filterId(String category, String value) {
        return category + "." + value.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    /** Search: term (or UPC), filters (OR within a category, AND across), sort, then the page by offset/resultsPerPage.
     *  Ratings are kept out of five and sent out of ten, as the app reads them. */
    private Res search(Req r) {
        String term = r.q("search");
        boolean upc = r.q("searchMode").equalsIgnoreCase("UPC");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject p : products()) {
            String text = str(p, "Title") + " " + str(p, "Description") + " " + String.join(" ", strings(arr(p, "Platforms")))
                    + " " + str(p, "Publisher") + " " + String.join(" ", strings(arr(p, "Categories")));
            if (upc ? str(p, "Upc").equals(term) : containsWords(text, term)) matches.add(p);
        }

        // filter ids by category, as sent back by the app ("platform.console-x condition.used")
        Map<String, List<String>> chosen = new LinkedHashMap<>();
        for (String id : r.q("filter").split("\\s+")) {
            if (id.isEmpty()) continue;
            int dot = id.indexOf('.');
            if (dot < 0 || !CATEGORY_NAMES.containsKey(id.substring(0, dot))) throw fail(400, "Unknown filter " + id);
            chosen.computeIfAbsent(id.substring(0, dot), k -> new ArrayList<>()).add(id);
        }
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonObject p : matches) {
            boolean ok = true;
            for (Map.Entry<String, List<String>> c : chosen.entrySet())
                ok &= facet(p, c.getKey()).stream().anyMatch(v -> c.getValue().contains(filterId(c.getKey(), v)));
            if (ok) filtered.add(p);
        }

        List<String> conditions = chosen.getOrDefault("condition", List.of());
        List<JsonObject> entities = new ArrayList<>();
        for (JsonObject p : filtered) {
            JsonObject shown = null;
            for (JsonObject v : objects(arr(p, "Variants")))
                if (shown == null && (conditions.isEmpty() || conditions.contains(filterId("condition", str(v, "Condition"))))) shown = v;
            if (shown == null) continue;
            entities.add(obj("BaseCatalogProductId", str(p, "ProductKey"), "DisplayName", str(p, "Title"),
                    "PlatformShortNames", arr(p, "Platforms").deepCopy(), "Price", num(shown, "Price"),
                    "AverageOverallRating", num(p, "AverageRating") * 2, "Availability", str(shown, "Availability"),
                    "Condition", str(shown, "Condition"), "ImageLargeBox", str(p, "BoxArt"), "ReleaseDate", str(p, "ReleaseDate"),
                    "Popularity", num(p, "Popularity"), "ReviewCount", num(p, "ReviewCount")));
        }
        String sortBy = r.q("sortBy").isEmpty() ? "Popularity" : r.q("sortBy");
        Comparator<JsonObject> order;
        switch (sortBy.toLowerCase()) {
            case "price": order = Comparator.comparingDouble(e -> num(e, "Price")); break;
            case "rating": order = Comparator.comparingDouble(e -> num(e, "AverageOverallRating")); break;
            case "review": order = Comparator.comparingDouble(e -> num(e, "ReviewCount")); break;
            case "release": order = Comparator.comparing(e -> str(e, "ReleaseDate")); break;
            case "title": order = Comparator.comparing(e -> str(e, "DisplayName").toLowerCase()); break;
            case "popularity": order = Comparator.comparingDouble(e -> num(e, "Popularity")); break;
            default: throw fail(400, "Unknown sortBy " + sortBy);
        }
        boolean descending = r.q("sortDirection").isEmpty() ? sortBy.equalsIgnoreCase("Popularity") : r.q("sortDirection").equals("1");
        entities.sort((descending ? order.reversed() : order).thenComparing(e -> str(e, "BaseCatalogProductId")));

        int offset = r.q("offset").isEmpty() ? 0 : Math.max(0, Integer.parseInt(r.q("offset")));
        int perPage = r.q("resultsPerPage").isEmpty() ? entities.size() : Math.max(0, Integer.parseInt(r.q("resultsPerPage")));
        JsonArray list = new JsonArray();
        if (!r.q("includeSearchResults").equalsIgnoreCase("false"))
            for (JsonObject e : entities.subList(Math.min(offset, entities.size()), Math.min(entities.size(), offset + perPage))) {
                e.remove("ReleaseDate");
                e.remove("Popularity");
                e.remove("ReviewCount");
                list.add(e);
            }
        JsonObject body = obj("SearchResult", obj("EntityList", list), "Pagination", obj("Offset", offset, "TotalResults", entities.size()));

        if (r.q("includeFilterOptions").equalsIgnoreCase("true")) {
            JsonArray filters = new JsonArray();
            for (Map.Entry<String, String> c : CATEGORY_NAMES.entrySet()) {
                TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                for (JsonObject p : matches) values.addAll(facet(p, c.getKey()));
                values.remove("");
                if (values.isEmpty()) continue;
                List<String> ordered = new ArrayList<>(values);
                if (c.getKey().equals("price")) ordered.sort(Comparator.comparingInt(CatalogRoutes::band));
                JsonArray fv = new JsonArray();
                for (String v : ordered) fv.add(obj("Name", v, "Id", filterId(c.getKey(), v)));
                filters.add(obj("Name", c.getValue(), "Id", c.getKey(), "FilterValues", fv));
            }
            body.add("Filters", filters);
        }
        return json(body);
    }

    private JsonObject productOrFail(String id) {
        JsonObject p = s.product(id);
        if (p == null) throw fail(404, "No product " + id);
        return p;
    }

    /** Whether any store holding products has the SKU in stock. */
    private boolean pickupSomewhere(String sku) {
        for (JsonObject st : objects(arr(s.stores, "Stores")))
            if (bool(st, "HoldInStore") && num(child(st, "Stock"), sku) > 0) return true;
        return false;
    }

    private Res product(Req r) {
        JsonObject p = productOrFail(r.g(1));
        String key = str(p, "ProductKey");
        JsonArray images = new JsonArray(), links = new JsonArray(), variants = new JsonArray();
        for (String url : strings(arr(p, "Images"))) images.add(obj("LargeUrl", url));
        links.add(obj("Url", "user/gamelibrary/" + key));
        for (JsonObject v : objects(arr(p, "Variants"))) {
            JsonObject out = pick(v, "Sku", "Condition", "Availability", "Price", "PurPrice", "IsInStock");
            out.addProperty("IsAvailableForInStorePickup", pickupSomewhere(str(v, "Sku")));
            out.addProperty("IsHopsEnabled", physical(v));
            out.add("IsOnlinePrice", el(bool(v, "IsOnlinePrice")));
            out.add("IsOnlineOnly", el(bool(v, "IsOnlineOnly")));
            out.addProperty("Status", str(v, "Status").isEmpty() ? "Active" : str(v, "Status"));
            variants.add(out);
        }
        JsonObject product = obj("ProductKey", key, "Title", str(p, "Title"), "Platforms", arr(p, "Platforms").deepCopy(),
                "AverageRating", num(p, "AverageRating") * 2, "ReleaseDate", str(p, "ReleaseDate"), "Description", str(p, "Description"),
                "Publisher", str(p, "Publisher"), "Developer", str(p, "Developer"), "EsrbRating", str(p, "EsrbRating"),
                "EsrbDescriptors", arr(p, "EsrbDescriptors").deepCopy(), "GameLibraryList", MemberRoutes.libraryListOf(r.user, key),
                "BoxArt", obj("LargeUrl", str(p, "BoxArt")), "Images", images, "Videos", arr(p, "Videos").deepCopy(),
                "Links", links, "Variants", variants);
        return json(obj("Product", product, "Points", r.user == null ? null : points(r.user)));
    }

    private static boolean physical(JsonObject variant) {
        return List.of("new", "used", "refurbished").contains(str(variant, "Condition").toLowerCase());
    }

    private Res availability(Req r) {
        JsonObject p = productOrFail(r.g(1));
        return page(r, "Stores", nearbyStores(r, p), r.user == null ? null : points(r.user));
    }

    // ---- stores ----

    /** Stores within the search radius of the zip code's or the coordinates' point, nearest first; with a product, its stock there. */
    private List<JsonObject> nearbyStores(Req r, JsonObject product) {
        double lat, lon;
        if (!r.q("zip").isEmpty()) {
            JsonArray at = arr(child(s.stores, "Zips"), r.q("zip"));
            if (at.size() < 2) return new ArrayList<>();
            lat = at.get(0).getAsDouble();
            lon = at.get(1).getAsDouble();
        } else {
            try { lat = Double.parseDouble(r.q("latitude")); lon = Double.parseDouble(r.q("longitude")); }
            catch (NumberFormatException e) { throw fail(400, "Give zip, or latitude and longitude."); }
        }
        double radius = num(s.stores, "SearchRadiusMiles");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject st : objects(arr(s.stores, "Stores"))) {
            double miles = metres(lat, lon, num(st, "Latitude"), num(st, "Longitude")) / 1609.344;
            if (miles > radius) continue;
            JsonArray links = new JsonArray();
            links.add(obj("Url", "stores/" + str(st, "StoreNumber") + "/detail"));
            JsonObject o = obj("StoreNumber", str(st, "StoreNumber"), "Mall", str(st, "Mall"), "PhoneNumber", str(st, "PhoneNumber"),
                    "Latitude", num(st, "Latitude"), "Longitude", num(st, "Longitude"), "DistanceInMiles", Math.round(miles * 10) / 10.0,
                    "Hours", arr(st, "Hours").deepCopy(), "Address", child(st, "Address").deepCopy(), "Links", links);
            if (product != null) {
                JsonArray variants = new JsonArray();
                for (JsonObject v : objects(arr(product, "Variants"))) {
                    if (!physical(v)) continue;
                    long stock = (long) num(child(st, "Stock"), str(v, "Sku"));
                    variants.add(obj("Sku", str(v, "Sku"), "Condition", str(v, "Condition"), "Availability", str(v, "Availability"),
                            "Price", num(v, "Price"), "PurPrice", v.has("PurPrice") ? num(v, "PurPrice") : null, "Quantity", stock,
                            "IsInStock", stock > 0, "IsHopsEnabled", stock > 0 && bool(st, "HoldInStore")));
                }
                o.add("Variants", variants);
            }
            out.add(o);
        }
        out.sort(Comparator.comparingDouble(o -> num(o, "DistanceInMiles")));
        return out;
    }

    // ---- trade catalogue ----

    private JsonArray tradeType(String type) {
        if (!List.of("games", "consoles", "accessories", "devices").contains(type)) throw fail(404, "No trade product type " + type);
        return arr(s.trade, type);
    }

    /** The distinct values of one field, optionally among the entries whose other field has a given value; none is a 404. */
    private static Res distinct(JsonArray entries, String field, String whereField, String whereValue) {
        TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JsonObject e : objects(entries))
            if (whereField == null || str(e, whereField).equalsIgnoreCase(whereValue)) values.add(str(e, field));
        values.remove("");
        if (values.isEmpty()) throw fail(404, "Nothing found for " + field + (whereField == null ? "" : " where " + whereField + " = " + whereValue));
        return json(el(values));
    }

    private Res tradeSearch(Req r) {
        String type = r.g(1);
        String term = r.q("q"), upc = r.q("upc");
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject i : objects(tradeType(type))) {
            if (!upc.isEmpty() && !str(i, "Upc").equals(upc)) continue;
            if (!containsWords(str(i, "ProductName") + " " + str(i, "Platform") + " " + str(i, "DeviceFamily"), term)) continue;
            if (!r.q("platform").isEmpty() && !str(i, "Platform").equalsIgnoreCase(r.q("platform"))) continue;
            if (!r.q("platformRollup").isEmpty() && !str(i, "PlatformRollup").equalsIgnoreCase(r.q("platformRollup"))) continue;
            if (!r.q("deviceFamily").isEmpty() && !str(i, "DeviceFamily").equalsIgnoreCase(r.q("deviceFamily"))) continue;
            if (!r.q("deviceCategory").isEmpty() && !str(i, "DeviceCategory").equalsIgnoreCase(r.q("deviceCategory"))) continue;
            results.add(type.equals("devices") ? deviceResult(i) : tradeResult(i));
        }
        results.sort(Comparator.comparing(o -> str(o, "ProductName").toLowerCase()));
        int offset = r.q("offset").isEmpty() ? 0 : Math.max(0, Integer.parseInt(r.q("offset")));
        int limit = r.q("limit").isEmpty() ? results.size() : Math.max(0, Integer.parseInt(r.q("limit")));
        JsonArray page = new JsonArray();
        for (JsonObject o : results.subList(Math.min(offset, results.size()), Math.min(results.size(), offset + limit))) page.add(o);
        return json(obj("Results", page, "TotalNumberOfResults", results.size()));
    }

    private JsonObject tradeResult(JsonObject i) {
        double credit = num(i, "CreditPrice"), cash = num(i, "CashPrice"), minimum = num(s.trade, "MinimumTradeValue");
        return obj("SKU", str(i, "SKU"), "ProductName", str(i, "ProductName"), "Platform", str(i, "Platform"),
                "CashPrice", cash, "CreditPrice", credit, "ProCashPrice", num(i, "ProCashPrice"), "ProCreditPrice", num(i, "ProCreditPrice"),
                "BelowMinimumTradeValue", credit < minimum && cash < minimum, "ImageURL", str(i, "ImageURL"));
    }

    /** A device as one search result: its best condition's SKU and base prices. */
    private static JsonObject deviceResult(JsonObject d) {
        JsonObject best = null;
        for (JsonObject v : objects(arr(d, "DeviceVariants")))
            for (JsonObject c : objects(arr(v, "Conditions")))
                if (best == null || num(c, "BaseCreditPrice") > num(best, "BaseCreditPrice")) best = c;
        String image = "";
        for (JsonObject img : objects(arr(d, "ImageURLs"))) if (image.isEmpty() || bool(img, "IsPrimary")) image = str(img, "URL");
        return obj("SKU", str(best, "SKU"), "ProductName", str(d, "ProductName"), "Platform", str(d, "DeviceFamily"),
                "CashPrice", num(best, "BaseCashPrice"), "CreditPrice", num(best, "BaseCreditPrice"),
                "ProCashPrice", num(best, "BaseCashPrice"), "ProCreditPrice", num(best, "BaseCreditPrice"),
                "BelowMinimumTradeValue", false, "ImageURL", image);
    }

    private Res deviceDetail(Req r) {
        for (JsonObject d : objects(arr(s.trade, "devices"))) {
            if (!str(d, "ProductName").equalsIgnoreCase(r.q("name"))) continue;
            JsonArray variants = new JsonArray();
            for (JsonObject v : objects(arr(d, "DeviceVariants"))) {
                JsonArray conditions = new JsonArray();
                for (JsonObject c : objects(arr(v, "Conditions"))) {
                    JsonArray questions = new JsonArray();
                    for (JsonObject q : objects(arr(c, "Questions"))) questions.add(pick(q, "Id", "QuestionString", "Include", "PriceAdjustment"));
                    JsonObject co = pick(c, "Id", "Name", "Description", "SKU", "BaseCashPrice", "BaseCreditPrice");
                    co.add("Questions", questions);
                    conditions.add(co);
                }
                variants.add(obj("ProductTitle", str(v, "ProductTitle"), "ProductOptions", arr(v, "ProductOptions").deepCopy(), "Conditions", conditions));
            }
            return json(obj("ProductName", str(d, "ProductName"), "DeviceFamily", str(d, "DeviceFamily"),
                    "ImageURLs", arr(d, "ImageURLs").deepCopy(), "DeviceVariants", variants));
        }
        throw fail(404, "No device named " + r.q("name"));
    }

    // ---- rewards catalogue ----

    private Res rewardSearch(Req r) {
        String category = r.q("category"), term = r.q("q");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rw : objects(arr(s.rewards, "Rewards"))) {
            if (!bool(rw, "Active")) continue;
            if (!category.isEmpty() && !str(rw, "Category").equalsIgnoreCase(category)) continue;
            if (!containsWords(str(rw, "Title") + " " + str(rw, "Category") + " " + str(rw, "Keywords") + " " + str(rw, "FullDescription"), term)) continue;
            out.add(obj("RewardKey", str(rw, "RewardKey"), "Title", str(rw, "Title"), "PointCost", (long) num(rw, "PointCost"),
                    "Category", str(rw, "Category"), "Image", child(rw, "Image").deepCopy()));
        }
        return page(r, "Rewards", out, r.user == null ? null : points(r.user));
    }

    private Res reward(Req r) {
        for (JsonObject rw : objects(arr(s.rewards, "Rewards"))) {
            if (!str(rw, "RewardKey").equalsIgnoreCase(r.g(1))) continue;
            JsonArray variants = new JsonArray();
            for (JsonObject v : objects(arr(rw, "Variants")))
                variants.add(obj("Description", str(v, "Description"), "Sku", str(v, "Sku"), "IsInStock", num(v, "Stock") > 0));
            JsonObject reward = obj("RewardKey", str(rw, "RewardKey"), "Title", str(rw, "Title"), "FullDescription", str(rw, "FullDescription"),
                    "MarketingText", str(rw, "MarketingText"), "LegalText", str(rw, "LegalText"), "PointCost", (long) num(rw, "PointCost"),
                    "Category", str(rw, "Category"), "RequiresAddress", bool(rw, "RequiresAddress"), "Active", bool(rw, "Active"),
                    "Image", child(rw, "Image").deepCopy(), "Variants", variants);
            return json(obj("Reward", reward, "Points", r.user == null ? null : points(r.user)));
        }
        throw fail(404, "No reward " + r.g(1));
    }
}
