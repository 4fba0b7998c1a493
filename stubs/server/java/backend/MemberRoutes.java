// Backend stand-in: member routes (sign-in, store credit, lists, trades, game library, check-in, holds, reward orders).
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MemberRoutes {
    private static final List<String> OWN_LISTS = List.of("CurrentlyOwn", "WishToOwn", "PreviouslyOwned");
    private final BackendServer s;

    MemberRoutes(BackendServer s) { this.s = s; }

    void register() {
        s.route("GET", "/api/user/session", Auth.NONE, this::session);
        s.route("GET", "/api/user/store-credit", Auth.USER, this::storeCredit);
        s.route("GET", "/api/user/digital-products", Auth.USER, this::digitalProducts);
        s.route("GET", "/api/user/preorders", Auth.USER, this::preorders);
        s.route("GET", "/api/user/offers", Auth.USER, this::offers);
        s.route("GET", "/api/user/card-activity", Auth.USER, r -> page(r, "Entries",
                newestFirst(arr(r.user, "CardActivity"), "EventDate", "Title", "Description", "BasePoints", "BonusPoints", "EventDate"), points(r.user)));
        s.route("GET", "/api/user/rewards/history", Auth.USER, r -> page(r, "Orders",
                newestFirst(arr(r.user, "RewardsHistory"), "OrderDate", "OrderDate", "OrderNumber", "TotalPoints", "OrderItems"), points(r.user)));
        s.route("GET", "/api/user/trades", Auth.USER, this::trades);
        s.route("POST", "/api/user/trades", Auth.USER, this::saveTrade);
        s.route("POST", "/api/user/trades/refresh/(.+)", Auth.USER, this::refreshTrades);
        s.route("DELETE", "/api/user/trades/(.+)", Auth.USER, this::deleteTrades);
        s.route("GET", "/api/user/gamelibrary", Auth.USER, this::gameLibrary);
        s.route("POST", "/api/user/gamelibrary/([^/]+)", Auth.USER, this::modifyGameLibrary);
        s.route("POST", "/api/stores/([^/]+)/checkin", Auth.USER, this::checkIn);
        s.route("POST", "/api/products/([^/]+)/hold", Auth.OPTIONAL, this::hold);
        s.route("POST", "/api/rewards/orders/([^/]+)/([^/]+)", Auth.USER, this::orderReward);
    }

    // ---- sign-in ----

    /** Login with "Basic base64(email:password)" hands out a fresh token; ReAuth with "GS base64(token)" confirms it. */
    private Res session(Req r) {
        String auth = r.header("Authorization");
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try { pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { throw fail(401, "The sign-in header is not readable."); }
            int colon = pair.indexOf(':');
            String email = colon < 0 ? pair : pair.substring(0, colon), password = colon < 0 ? "" : pair.substring(colon + 1);
            for (JsonObject a : objects(arr(s.accounts, "Accounts")))
                if (str(a, "EmailAddress").equalsIgnoreCase(email.trim()) && a.get("Password").getAsString().equals(password))
                    return json(customer(a)).header("x-access-token", s.newToken(a));
            throw fail(401, "The email address or password is incorrect.");
        }
        JsonObject user = s.userFromToken(r);
        if (user == null) throw fail(401, "Sign-in required: the session token is missing or no longer valid.");
        return json(customer(user)).header("x-access-token", r.token);
    }

    static JsonObject customer(JsonObject a) {
        JsonObject membership = obj("CardNumber", str(a, "CardNumber"), "Status", str(a, "Status"), "Tier", str(a, "Tier"),
                "TierExpirationDate", str(a, "TierExpirationDate").isEmpty() ? null : str(a, "TierExpirationDate"));
        JsonObject customer = obj("FirstName", str(a, "FirstName"), "LastName", str(a, "LastName"), "EmailAddress", str(a, "EmailAddress"),
                "HomePhoneNumber", str(a, "HomePhoneNumber"), "MobilePhoneNumber", str(a, "MobilePhoneNumber"),
                "Address", pick(child(a, "Address"), "Line1", "Line2", "Line3", "Line4", "City", "StateOrProvince", "PostalCode", "Country"),
                "LoyaltyMembership", membership);
        return obj("Customer", customer, "Points", points(a));
    }

    private Res storeCredit(Req r) {
        String card = r.header("x-card-number");
        if (!card.isEmpty() && !card.equals(str(r.user, "CardNumber"))) throw fail(403, "That card does not belong to the signed-in member.");
        return json(obj("CardNumber", str(r.user, "CardNumber"), "Balance", round2(num(r.user, "StoreCredit"))));
    }

    // ---- member lists ----

    private Res digitalProducts(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : newestFirst(arr(r.user, "DigitalProducts"), "AcquisitionDate")) {
            JsonObject p = s.product(str(d, "ProductKey"));
            String title = str(d, "Title").isEmpty() && p != null ? str(p, "Title") : str(d, "Title");
            out.add(obj("Title", title, "ProductKey", str(d, "ProductKey"), "AcquisitionDate", str(d, "AcquisitionDate"),
                    "ContentUID", str(d, "ContentUID"), "ContentCode", str(d, "ContentCode"), "RedemptionInstructions", str(d, "RedemptionInstructions")));
        }
        return page(r, "DigitalProducts", out, points(r.user));
    }

    private Res preorders(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (String key : strings(arr(r.user, "Reservations"))) {
            JsonObject p = s.product(key);
            if (p != null) out.add(libraryItem(p, "Reservations", null));
        }
        return page(r, "GameLibrary", out, points(r.user));
    }

    private Res offers(Req r) {
        Instant now = Instant.now();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : objects(arr(s.offers, "Offers"))) {
            Instant start = parseIso(str(o, "StartDate")), end = parseIso(str(o, "EndDate"));
            if ((start != null && now.isBefore(start)) || (end != null && !now.isBefore(end))) continue;
            if (!strings(arr(o, "Tiers")).stream().anyMatch(t -> t.equalsIgnoreCase(str(r.user, "Tier")))) continue;
            out.add(pick(o, "OfferID", "Title", "Description", "RedemptionInstructions", "StartDate", "EndDate"));
        }
        return page(r, "Offers", out, points(r.user));
    }

    /** The entries of a list, newest first by the given date field (the later-added first on a tie), each reduced to the given fields (all when none). */
    private static List<JsonObject> newestFirst(JsonArray list, String dateKey, String... fields) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : objects(list)) out.add(0, fields.length == 0 ? o : pick(o, fields));
        out.sort(Comparator.comparing((JsonObject o) -> str(o, dateKey)).reversed());
        return out;
    }

    // ---- game library ----

    JsonObject libraryItem(JsonObject p, String list, JsonObject suggestion) {
        String key = str(p, "ProductKey");
        JsonArray links = new JsonArray();
        links.add(obj("Url", "user/gamelibrary/" + key));
        return obj("Title", str(p, "Title"), "ProductKey", key, "Platforms", arr(p, "Platforms").deepCopy(),
                "BoxArt", obj("LargeUrl", str(p, "BoxArt")), "ReleaseDate", str(p, "ReleaseDate"), "List", list,
                "Links", links, "Suggestion", suggestion);
    }

    private static String listName(String wire) {
        for (String l : List.of("CurrentlyOwn", "WishToOwn", "PreviouslyOwned", "Reservations", "Suggestions", "None"))
            if (l.equalsIgnoreCase(wire.trim())) return l;
        throw fail(400, "Unknown game library list: " + wire);
    }

    private Res gameLibrary(Req r) {
        String list = listName(r.q("list"));
        List<JsonObject> out = new ArrayList<>();
        if (OWN_LISTS.contains(list)) {
            for (Map.Entry<String, JsonElement> e : child(r.user, "Library").entrySet()) {
                JsonObject p = s.product(e.getKey());
                if (p != null && e.getValue().getAsString().equalsIgnoreCase(list)) out.add(0, libraryItem(p, list, null));
            }
        } else if (list.equals("Reservations")) {
            return preorders(r);
        } else if (list.equals("Suggestions")) {
            for (JsonObject sug : objects(arr(r.user, "Suggestions"))) {
                JsonObject p = s.product(str(sug, "ProductKey"));
                if (p != null) out.add(libraryItem(p, "Suggestions", pick(sug, "SuggestedList", "Trigger", "TriggerDate")));
            }
        }
        return page(r, "GameLibrary", out, points(r.user));
    }

    /** The list a member keeps a product in, as the product page shows it. */
    static String libraryListOf(JsonObject user, String productKey) {
        if (user == null) return "None";
        JsonElement l = child(user, "Library").get(productKey);
        if (l != null) return l.getAsString();
        return strings(arr(user, "Reservations")).contains(productKey) ? "Reservations" : "None";
    }

    private Res modifyGameLibrary(Req r) {
        JsonObject p = s.product(r.g(1));
        if (p == null) throw fail(404, "No product " + r.g(1));
        String key = str(p, "ProductKey");
        JsonObject body = r.json();
        String action = str(body, "Action"), list = listName(str(body, "List"));
        if (!r.user.has("Library")) r.user.add("Library", new JsonObject());
        JsonObject library = r.user.getAsJsonObject("Library");
        if (action.equalsIgnoreCase("add")) {
            if (!OWN_LISTS.contains(list)) throw fail(400, "Products can only be added to CurrentlyOwn, WishToOwn or PreviouslyOwned.");
            library.remove(key);
            library.addProperty(key, list);
            removeSuggestion(r.user, key);
        } else if (action.equalsIgnoreCase("delete")) {
            if (list.equals("None")) {
                if (!removeSuggestion(r.user, key)) throw fail(404, "No suggestion for product " + key);
            } else if (library.has(key) && library.get(key).getAsString().equalsIgnoreCase(list)) {
                library.remove(key);
            } else throw fail(404, "Product " + key + " is not in " + list);
        } else throw fail(400, "Action must be add or delete.");
        return json(obj("ProductKey", key, "List", libraryListOf(r.user, key)));
    }

    private static boolean removeSuggestion(JsonObject user, String key) {
        JsonArray sugs = arr(user, "Suggestions");
        for (int i = 0; i < sugs.size(); i++)
            if (str(sugs.get(i).getAsJsonObject(), "ProductKey").equals(key)) { sugs.remove(i); return true; }
        return false;
    }

    // ---- trades ----

    /** A trade SKU resolved in the trade catalogue: a game/console/accessory item, or a device variant's condition. */
    private static final class TradeItem { JsonObject item, device, variant, condition; }

    private TradeItem tradeItem(String sku) {
        TradeItem t = new TradeItem();
        for (String type : List.of("games", "consoles", "accessories"))
            for (JsonObject i : objects(arr(s.trade, type))) if (str(i, "SKU").equalsIgnoreCase(sku)) { t.item = i; return t; }
        for (JsonObject d : objects(arr(s.trade, "devices")))
            for (JsonObject v : objects(arr(d, "DeviceVariants")))
                for (JsonObject c : objects(arr(v, "Conditions")))
                    if (str(c, "SKU").equalsIgnoreCase(sku)) { t.device = d; t.variant = v; t.condition = c; return t; }
        return null;
    }

    /** {credit, cash, pro credit, pro cash}; a device's answers move its base price where they differ from the question's default. */
    private static double[] amounts(TradeItem t, JsonArray answers) {
        if (t.item != null) {
            double credit = num(t.item, "CreditPrice"), cash = num(t.item, "CashPrice");
            return new double[] {credit, cash, Math.max(credit, num(t.item, "ProCreditPrice")), Math.max(cash, num(t.item, "ProCashPrice"))};
        }
        double credit = num(t.condition, "BaseCreditPrice"), cash = num(t.condition, "BaseCashPrice");
        for (JsonObject q : objects(arr(t.condition, "Questions")))
            for (JsonObject a : objects(answers))
                if (str(a, "QuestionId").equals(str(q, "Id")) && bool(a, "Answer") != bool(q, "Include")) {
                    credit += num(q, "PriceAdjustment");
                    cash += num(q, "PriceAdjustment");
                }
        credit = round2(Math.max(0, credit));
        cash = round2(Math.max(0, cash));
        return new double[] {credit, cash, credit, cash};
    }

    private JsonObject tradeJson(JsonObject saved) {
        TradeItem t = tradeItem(str(saved, "SKU"));
        if (t == null) return null;
        double[] a = amounts(t, arr(saved, "Answers"));
        JsonArray qa = new JsonArray();
        for (JsonObject ans : objects(arr(saved, "Answers")))
            qa.add(obj("QuestionId", obj("#text", str(ans, "QuestionId")), "Answer", obj("#text", String.valueOf(bool(ans, "Answer")))));
        JsonObject product;
        if (t.item != null) {
            product = obj("Title", str(t.item, "ProductName"), "SKU", str(t.item, "SKU"), "Condition", str(t.item, "Condition"),
                    "ModelName", str(t.item, "ModelName"), "Platform", str(t.item, "Platform"), "ImageURL", str(t.item, "ImageURL"),
                    "ProductOptions", arr(t.item, "ProductOptions").deepCopy(), "QuestionAnswers", qa);
        } else {
            String image = "";
            for (JsonObject img : objects(arr(t.device, "ImageURLs"))) if (image.isEmpty() || bool(img, "IsPrimary")) image = str(img, "URL");
            product = obj("Title", str(t.variant, "ProductTitle"), "SKU", str(t.condition, "SKU"), "Condition", str(t.condition, "Name"),
                    "ModelName", str(t.device, "ProductName"), "Platform", str(t.device, "DeviceFamily"), "ImageURL", image,
                    "ProductOptions", arr(t.variant, "ProductOptions").deepCopy(), "QuestionAnswers", qa);
        }
        JsonObject quote = obj("TradeQuoteId", str(saved, "TradeQuoteId"), "CreditAmount", a[0], "CashAmount", a[1],
                "PurCreditAmount", a[2], "PurCashAmount", a[3], "ExpirationDateUTC", str(saved, "ExpirationDateUTC"));
        return obj("TradeProduct", product, "TradeQuote", quote);
    }

    private String quoteExpiry() {
        return iso(Instant.now().plus((long) num(s.trade, "QuoteDays"), ChronoUnit.DAYS));
    }

    private Res trades(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject saved : objects(list(r.user, "Trades"))) {
            if (str(saved, "ExpirationDateUTC").isEmpty()) saved.addProperty("ExpirationDateUTC", quoteExpiry());
            JsonObject t = tradeJson(saved);
            if (t != null) out.add(t);
        }
        return json(obj("ProductTradeQuote", out));
    }

    private Res saveTrade(Req r) {
        String sku = r.header("X-SKU");
        if (sku.isEmpty()) throw fail(400, "The X-SKU header names the product to trade.");
        TradeItem t = tradeItem(sku);
        if (t == null) throw fail(404, "No trade product with SKU " + sku);
        JsonArray answers = new JsonArray();
        for (JsonObject q : objects(arr(r.json(), "Questions"))) {
            String id = str(q, "QuestionId");
            if (t.condition == null || objects(arr(t.condition, "Questions")).stream().noneMatch(x -> str(x, "Id").equals(id)))
                throw fail(400, "Question " + id + " does not belong to SKU " + sku);
            answers.add(obj("QuestionId", id, "Answer", bool(q, "Answer")));
        }
        double[] a = amounts(t, answers);
        double minimum = num(s.trade, "MinimumTradeValue");
        if (a[0] < minimum && a[1] < minimum) throw fail(400, "This product is below the minimum trade value.");
        String id = s.nextId("TQ-");
        list(r.user, "Trades").add(obj("TradeQuoteId", id, "SKU", sku, "Answers", answers, "ExpirationDateUTC", quoteExpiry()));
        return json(obj("TradeQuoteId", id, "Status", "Success"));
    }

    /** The saved trades named by a comma-separated id list; every id must be the member's. */
    private List<JsonObject> namedTrades(Req r) {
        List<JsonObject> found = new ArrayList<>();
        for (String id : r.g(1).split(",")) {
            if (id.trim().isEmpty()) continue;
            JsonObject match = objects(list(r.user, "Trades")).stream().filter(t -> str(t, "TradeQuoteId").equalsIgnoreCase(id.trim())).findFirst().orElse(null);
            if (match == null) throw fail(404, "No saved trade " + id.trim());
            found.add(match);
        }
        if (found.isEmpty()) throw fail(400, "No trade ids given.");
        return found;
    }

    private static JsonArray ids(List<JsonObject> trades) {
        JsonArray ids = new JsonArray();
        for (JsonObject t : trades) ids.add(str(t, "TradeQuoteId"));
        return ids;
    }

    private Res deleteTrades(Req r) {
        List<JsonObject> named = namedTrades(r);
        JsonArray all = list(r.user, "Trades");
        for (JsonObject t : named) all.remove(t);
        return json(obj("Status", "Success", "Deleted", ids(named)));
    }

    private Res refreshTrades(Req r) {
        List<JsonObject> named = namedTrades(r);
        for (JsonObject t : named) t.addProperty("ExpirationDateUTC", quoteExpiry());
        return json(obj("Status", "Success", "Refreshed", ids(named)));
    }

    // ---- store check-in and hold ----

    private Res checkIn(Req r) {
        JsonObject store = s.store(r.g(1));
        if (store == null) throw fail(404, "No store " + r.g(1));
        if (!isMember(r.user)) throw fail(403, "Check-in is for activated members.");
        JsonObject body = r.json();
        if (!body.has("Latitude") || !body.has("Longitude")) throw fail(400, "Latitude and Longitude are required.");
        double distance = metres(num(body, "Latitude"), num(body, "Longitude"), num(store, "Latitude"), num(store, "Longitude"));
        if (distance > num(s.stores, "CheckInRadiusMeters")) throw fail(403, "You are too far from this store to check in.");
        Instant now = Instant.now();
        String day = LocalDate.ofInstant(now.plus((long) num(body, "TimezoneOffsetInMinutes"), ChronoUnit.MINUTES), ZoneOffset.UTC).toString();
        JsonArray checkIns = list(r.user, "CheckIns");
        for (JsonObject c : objects(checkIns))
            if (str(c, "Day").equals(day))
                return json(obj("DisplayMessage", "You already checked in today at " + str(s.store(str(c, "StoreNumber")), "Mall")
                        + ". Come back tomorrow for more points.", "Points", points(r.user)));
        long earned = (long) num(s.stores, "CheckInPoints");
        checkIns.add(obj("StoreNumber", str(store, "StoreNumber"), "Day", day, "Date", iso(now)));
        addPoints(r.user, earned, earned);
        list(r.user, "CardActivity").add(obj("Title", "Store check-in", "Description", str(store, "Mall") + " (store #" + str(store, "StoreNumber") + ")",
                "BasePoints", earned, "BonusPoints", 0, "EventDate", iso(now)));
        return json(obj("DisplayMessage", "Thanks for checking in at " + str(store, "Mall") + "! You earned " + earned + " points.", "Points", points(r.user)));
    }

    private Res hold(Req r) {
        String sku = r.g(1);
        JsonObject[] pv = s.variant(sku);
        if (pv == null) throw fail(404, "No product with SKU " + sku);
        JsonObject body = r.json();
        for (String k : List.of("EmailAddress", "FirstName", "LastName", "PhoneNumber"))
            if (str(body, k).isEmpty()) throw fail(400, k + " is required.");
        int quantity = Math.max(1, (int) num(body, "Quantity"));
        List<String> storeNumbers = strings(arr(body, "StoreNumbers"));
        if (storeNumbers.isEmpty()) throw fail(400, "StoreNumbers names the store to hold at.");
        JsonObject store = s.store(storeNumbers.get(0));
        if (store == null) throw fail(404, "No store " + storeNumbers.get(0));
        if (!bool(store, "HoldInStore")) throw fail(409, "This store does not hold products.");
        if (!List.of("new", "used", "refurbished").contains(str(pv[1], "Condition").toLowerCase())) throw fail(409, "Only boxed products can be held.");
        JsonObject stock = child(store, "Stock");
        long have = (long) num(stock, str(pv[1], "Sku"));
        if (have < quantity) throw fail(409, "Not enough in stock at this store.");
        stock.addProperty(str(pv[1], "Sku"), have - quantity);
        String holdNumber = s.nextId("HOLD-");
        list(s.stores, "Holds").add(obj("HoldNumber", holdNumber, "StoreNumber", str(store, "StoreNumber"), "Sku", str(pv[1], "Sku"),
                "Quantity", quantity, "EmailAddress", str(body, "EmailAddress"), "FirstName", str(body, "FirstName"),
                "LastName", str(body, "LastName"), "PhoneNumber", str(body, "PhoneNumber"),
                "CardNumber", r.user == null ? null : str(r.user, "CardNumber"), "Date", iso(Instant.now())));
        return json(obj("Status", "OK", "HoldNumber", holdNumber, "StoreNumber", str(store, "StoreNumber"), "Sku", str(pv[1], "Sku"),
                "Quantity", quantity, "Message", str(pv[0], "Title") + " is held for you at " + str(store, "Mall") + "."));
    }

    // ---- reward orders ----

    private Res orderReward(Req r) {
        if (!isMember(r.user)) throw fail(403, "Rewards are for activated members.");
        String sku = r.g(2);
        JsonObject reward = null, variant = null;
        for (JsonObject rw : objects(arr(s.rewards, "Rewards")))
            for (JsonObject v : objects(arr(rw, "Variants"))) if (str(v, "Sku").equalsIgnoreCase(sku)) { reward = rw; variant = v; }
        if (reward == null) throw fail(404, "No reward with SKU " + sku);
        if (!str(reward, "Category").replace(" ", "").equalsIgnoreCase(r.g(1))) throw fail(400, "SKU " + sku + " is not in category " + r.g(1));
        if (!bool(reward, "Active")) throw fail(409, "This reward is no longer offered.");
        if (num(variant, "Stock") < 1) throw fail(409, "This reward is out of stock.");
        long cost = (long) num(reward, "PointCost");
        if ((long) num(child(r.user, "Points"), "Available") < cost) throw fail(409, "Not enough points for this reward.");
        JsonObject body = r.json();
        for (String k : List.of("Email", "FirstName", "LastName")) if (str(body, k).isEmpty()) throw fail(400, k + " is required.");
        JsonObject address = child(body, "Address");
        if (bool(reward, "RequiresAddress") && (str(address, "Line1").isEmpty() || str(address, "City").isEmpty() || str(address, "PostalCode").isEmpty()))
            throw fail(400, "This reward ships: a full address is required.");

        variant.addProperty("Stock", (long) num(variant, "Stock") - 1);
        addPoints(r.user, -cost, 0);
        if (num(reward, "StoreCredit") > 0) r.user.addProperty("StoreCredit", round2(num(r.user, "StoreCredit") + num(reward, "StoreCredit")));
        if (bool(reward, "RenewsPro")) {
            Instant from = parseIso(str(r.user, "TierExpirationDate"));
            if (from == null || from.isBefore(Instant.now())) from = Instant.now();
            r.user.addProperty("Tier", "Pro");
            r.user.addProperty("TierExpirationDate", iso(from.plus(365, ChronoUnit.DAYS)));
        }
        String orderNumber = s.nextId("ORD-");
        String title = str(reward, "Title") + (str(variant, "Description").isEmpty() ? "" : " (" + str(variant, "Description") + ")");
        JsonArray items = new JsonArray();
        items.add(obj("Title", title, "RewardID", str(reward, "RewardKey"), "Sku", str(variant, "Sku")));
        list(r.user, "RewardsHistory").add(obj("OrderDate", iso(Instant.now()), "OrderNumber", orderNumber, "TotalPoints", cost, "OrderItems", items,
                "ShipTo", bool(reward, "RequiresAddress") ? address : null));
        return json(obj("OrderNumber", orderNumber, "Message", "Your order for " + title + " has been placed.", "Points", points(r.user)));
    }
}
