package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The backend stand-in's state, held in memory and seeded from seed.json, with the answers of
 * every /api endpoint except login and /api/transfer (see Transfers). BackendStub serialises
 * all access.
 */
final class Store {
    final JsonObject account;
    final int minAppVersion;
    final Map<String, JsonObject> sports = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
            sizeCharts = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
            items = new LinkedHashMap<>(), orders = new LinkedHashMap<>();
    /** userId -> {password, mfa:{sentTo, code}}; kept apart so no reply ever carries it. */
    final Map<String, JsonObject> logins = new HashMap<>();
    final List<JsonObject> records = new ArrayList<>(), notes = new ArrayList<>(), crowd = new ArrayList<>();
    final JsonObject manufacturers;
    final Set<String> reservedIds = new HashSet<>();
    private int seq;
    private int nextInvId;

    Store(JsonObject seed) {
        account = seed.getAsJsonObject("account");
        minAppVersion = integer(seed, "minAppVersion", 0);
        index(seed, "sports", sports);
        index(seed, "categories", categories);
        index(seed, "sizeCharts", sizeCharts);
        index(seed, "groups", groups);
        index(seed, "users", users);
        index(seed, "items", items);
        index(seed, "orders", orders);
        for (JsonObject l : objects(seed.getAsJsonArray("logins"))) logins.put(str(l, "userId"), l);
        records.addAll(objects(seed.getAsJsonArray("itemRecords")));
        notes.addAll(objects(seed.getAsJsonArray("notes")));
        crowd.addAll(objects(seed.getAsJsonArray("crowdsource")));
        manufacturers = seed.has("manufacturers") ? seed.getAsJsonObject("manufacturers") : new JsonObject();
        for (JsonObject u : users.values())
            for (String list : Transfers.PERSON_LISTS.values())
                for (JsonObject e : objects(u.getAsJsonArray(list))) nextInvId = Math.max(nextInvId, integer(e, "id", 0));
        for (JsonObject it : items.values()) recompute(it);
    }

    private static void index(JsonObject seed, String key, Map<String, JsonObject> into) {
        for (JsonObject o : objects(seed.getAsJsonArray(key))) into.put(str(o, "_cloudId"), o);
    }

    String newId(String prefix) { return prefix + "-n" + (++seq); }
    int newInvId() { return ++nextInvId; }
    static long now() { return System.currentTimeMillis(); }

    // ---------------------------------------------------------------- configuration

    JsonObject accountReply() {
        JsonObject a = new JsonObject();
        for (String k : new String[]{"accountId", "displayName", "siloId", "config"}) a.add(k, account.get(k));
        return reply("accounts", list(a));
    }

    /** sport/category get: "all" (or nothing) gives every entry, otherwise the one asked for. */
    static JsonObject getAll(String key, Map<String, JsonObject> all, String id) {
        JsonArray out = new JsonArray();
        for (JsonObject o : all.values()) if (id == null || id.equals("all") || id.equals(str(o, "_cloudId"))) out.add(o);
        return reply(key, out);
    }

    /** get: every chart; query: the charts of the requested sports, "uni" meaning the universal ones. */
    JsonObject sizeCharts(String action, JsonObject req) {
        List<String> wanted = action.equals("query") ? strings(req, "sportIds") : null;
        String chartId = str(req, "chartId");
        JsonArray out = new JsonArray();
        for (JsonObject c : sizeCharts.values()) {
            if (chartId != null && !chartId.equals("all") && !chartId.equals(str(c, "_cloudId"))) continue;
            if (wanted == null || wanted.contains(sportOf(c))) out.add(c);
        }
        return reply("sizeCharts", out);
    }

    JsonObject groups(JsonObject req) {
        String sportId = str(req, "sportId");
        JsonArray out = new JsonArray();
        for (JsonObject g : groups.values()) if (sportId == null || sportId.equals(str(g, "sportId"))) out.add(g);
        return reply("groups", out);
    }

    /** A blank or "none" sportId is universal. */
    static String sportOf(JsonObject o) {
        String s = str(o, "sportId");
        return s == null || s.isEmpty() || s.equals("none") ? "uni" : s;
    }

    // ---------------------------------------------------------------- items

    JsonObject reserveItemIds(JsonObject req) {
        int count = integer(req, "count", -1);
        if (count < 1 || count > 25) throw new ApiError(400, 114, "count must be 1-25");
        JsonArray out = new JsonArray();
        for (int i = 0; i < count; i++) {
            String id = newId("itm");
            reservedIds.add(id);
            JsonObject o = new JsonObject();
            o.addProperty("_cloudId", id);
            out.add(o);
        }
        return reply("items", out);
    }

    /** Every filter is optional; -1, "all", an empty list or no value means any. */
    JsonObject searchItems(JsonObject req) {
        int status = integer(req, "status", -1);
        String category = str(req, "categoryId");
        List<String> types = strings(req, "types"), sportIds = strings(req, "sportIds");
        JsonArray out = new JsonArray();
        for (JsonObject it : items.values()) {
            if (status != -1 && integer(it, "status", 0) != status) continue;
            if (category != null && !category.equals("all") && !category.equals(str(it, "category"))) continue;
            if (!types.isEmpty() && !types.contains(String.valueOf(integer(it, "type", 0)))) continue;
            if (!sportIds.isEmpty() && !sportIds.contains(str(it, "sportId"))) continue;
            out.add(it);
        }
        return reply("items", out);
    }

    JsonObject getItems(JsonObject req) {
        JsonArray out = new JsonArray();
        for (String id : strings(req, "itemIds")) if (items.containsKey(id)) out.add(items.get(id));
        return reply("items", out);
    }

    /** What an item save leaves to the server: stock, its place, and who made and changed it. */
    private static final Set<String> KEPT_ON_SAVE = Set.of("qty", "rcyQty", "subItems", "issuedTo", "location", "sizes",
            "createdDate", "createdBy", "modifiedDate", "modifiedBy");

    /**
     * Creates or updates each item. A new online item gets a new id, an offline-created one keeps
     * the id reserved for it. An update keeps the stock the partial save leaves out (qty, rcyQty,
     * subItems, issuedTo, the location of a unique item, the quantities of known sizes).
     */
    JsonObject saveItems(JsonObject req, String userId) {
        JsonArray out = new JsonArray();
        for (JsonObject in : objects(req.getAsJsonArray("items"))) {
            JsonObject it = in.deepCopy();
            it.remove("dbId");
            String id = str(it, "_cloudId");
            JsonObject old = id == null ? null : items.get(id);
            if (old == null) {
                if (id == null || id.isEmpty()) id = newId("itm");
                else if (!reservedIds.contains(id)) throw new ApiError(404, 128, "Unknown item " + id);
                it.addProperty("_cloudId", id);
                if (integer(it, "type", 0) == 4 && integer(it, "location", 0) <= 0) it.addProperty("location", 1);
                if (!it.has("issuedTo")) it.addProperty("issuedTo", "");
                if (!it.has("qty")) it.addProperty("qty", 0);
                if (!it.has("rcyQty")) it.addProperty("rcyQty", 0);
                if (integer(it, "type", 0) == 3 && !it.has("subItems")) it.add("subItems", new JsonArray());
                for (JsonObject size : objects(it.getAsJsonArray("sizes"))) {
                    if (!size.has("qty")) size.addProperty("qty", 0);
                    if (!size.has("rcyQty")) size.addProperty("rcyQty", 0);
                }
                it.addProperty("createdDate", now());
                it.addProperty("createdBy", userId);
            } else {
                JsonObject merged = old.deepCopy();
                for (String k : it.keySet())
                    if (!KEPT_ON_SAVE.contains(k)) merged.add(k, it.get(k));
                if (integer(old, "type", 0) != 4 && it.has("location")) merged.add("location", it.get("location"));
                if (it.has("sizes")) merged.add("sizes", mergeSizes(old.getAsJsonArray("sizes"), it.getAsJsonArray("sizes")));
                it = merged;
            }
            it.addProperty("modifiedDate", now());
            it.addProperty("modifiedBy", userId);
            recompute(it);
            for (String bc : barcodes(it)) checkBarcodeFree(bc, id);
            reservedIds.remove(id);
            items.put(id, it);
            out.add(it);
        }
        return reply("items", out);
    }

    /** The sent sizes, each keeping its stored qty/rcyQty; stored sizes left out are kept. */
    private static JsonArray mergeSizes(JsonArray stored, JsonArray sent) {
        JsonArray out = new JsonArray();
        Map<String, JsonObject> old = new LinkedHashMap<>();
        for (JsonObject s : objects(stored)) old.put(str(s, "id"), s);
        for (JsonObject s : objects(sent)) {
            JsonObject size = s.deepCopy(), was = old.remove(str(s, "id"));
            for (String k : new String[]{"qty", "rcyQty"})
                size.addProperty(k, was != null ? integer(was, k, 0) : integer(s, k, 0));
            out.add(size);
        }
        old.values().forEach(out::add);
        return out;
    }

    /** Derived stock: sized items sum their sizes, serial items count their sub-items. */
    static void recompute(JsonObject it) {
        int type = integer(it, "type", 0), qty = 0, rcy = 0;
        JsonArray bcs = new JsonArray();
        if (type == 2) {
            for (JsonObject s : objects(it.getAsJsonArray("sizes"))) {
                qty += integer(s, "qty", 0);
                rcy += integer(s, "rcyQty", 0);
                if (!blank(str(s, "bc"))) bcs.add(str(s, "bc"));
            }
        } else if (type == 3) {
            for (JsonObject s : objects(it.getAsJsonArray("subItems"))) {
                if (!blank(str(s, "bc"))) bcs.add(str(s, "bc"));
                if (bool(s, "arch")) continue;
                String isu = str(s, "isu");
                if (blank(isu)) qty++;
                else if (isu.equals("rcy")) rcy++;
            }
        } else if (type == 4) {
            qty = integer(it, "location", 1) == 1 ? 1 : 0;
            rcy = integer(it, "location", 1) == 6 ? 1 : 0;
        }
        if (type >= 2) {
            it.addProperty("qty", qty);
            it.addProperty("rcyQty", rcy);
        }
        if (type == 2 || type == 3) it.add("barcodes", bcs);
    }

    static List<String> barcodes(JsonObject it) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(it, "barcodes")) if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) out.add(e.getAsString());
        return out;
    }

    /** 250 when another item already uses the barcode. */
    void checkBarcodeFree(String bc, String itemId) {
        for (JsonObject other : items.values())
            if (!str(other, "_cloudId").equals(itemId) && barcodes(other).contains(bc))
                throw new ApiError(400, 250, "Barcode " + bc + " is in use");
    }

    JsonObject addItemRecord(JsonObject req, String userId) {
        String itemId = str(req, "itemId");
        if (!items.containsKey(itemId)) throw new ApiError(404, 128, "Unknown item " + itemId);
        long date = parseLong(str(req, "date"), now());
        return reply("itemRecord", addRecord(itemId, integer(req, "type", 30), userId, str(req, "comments"), date, userId));
    }

    JsonObject addRecord(String itemId, int type, String userId, String comments, long date, String by) {
        JsonObject r = new JsonObject();
        r.addProperty("_cloudId", newId("rec"));
        r.addProperty("type", type);
        r.addProperty("itemId", itemId);
        r.addProperty("userId", userId == null ? "" : userId);
        r.addProperty("comments", comments == null ? "" : comments);
        r.addProperty("createdDate", date);
        r.addProperty("createdBy", by);
        records.add(r);
        return r;
    }

    JsonObject searchRecords(JsonObject req) {
        String itemId = str(req, "itemId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : records) if (str(r, "itemId").equals(itemId)) found.add(r);
        found.sort(Comparator.comparingLong((JsonObject r) -> parseLong(str(r, "createdDate"), 0)).reversed());
        return reply("itemRecords", toArray(found));
    }

    // ---------------------------------------------------------------- people, orders

    JsonObject searchUsers(JsonObject req) {
        int status = integer(req, "status", -1), type = integer(req, "type", -1);
        String sportId = str(req, "sportId");
        JsonArray out = new JsonArray();
        for (JsonObject u : users.values()) {
            if (status != -1 && integer(u, "status", 0) != status) continue;
            if (type != -1 && integer(u, "type", 0) != type) continue;
            if (sportId != null && !strings(u, "sports").contains(sportId)) continue;
            out.add(u);
        }
        return reply("users", out);
    }

    JsonObject getUsers(JsonObject req) {
        JsonArray out = new JsonArray();
        for (String id : strings(req, "userIds")) if (users.containsKey(id)) out.add(users.get(id));
        return reply("users", out);
    }

    /** Like item save; inventory moves only through /api/transfer, so stored lists are kept. */
    JsonObject saveUsers(JsonObject req, String by) {
        JsonArray out = new JsonArray();
        for (JsonObject in : objects(req.getAsJsonArray("users"))) {
            JsonObject u = in.deepCopy();
            u.remove("dbId");
            String password = str(u, "password");
            u.remove("password");
            String id = str(u, "_cloudId");
            JsonObject old = id == null ? null : users.get(id);
            if (old == null) {
                if (!blank(id)) throw new ApiError(404, 128, "Unknown user " + id);
                id = newId("usr");
                u.addProperty("_cloudId", id);
                if (!u.has("status")) u.addProperty("status", 1);
                for (String list : Transfers.PERSON_LISTS.values()) u.add(list, new JsonArray());
                u.addProperty("createdDate", now());
                u.addProperty("createdBy", by);
            } else {
                JsonObject merged = old.deepCopy();
                for (String k : u.keySet())
                    if (!Transfers.PERSON_LISTS.containsValue(k) && !k.startsWith("created")) merged.add(k, u.get(k));
                u = merged;
            }
            for (JsonObject other : users.values()) {
                if (str(other, "_cloudId").equals(id)) continue;
                if (taken(other, u, "username")) throw new ApiError(400, 220, "Username taken");
                if (taken(other, u, "email")) throw new ApiError(400, 236, "Email taken");
                if (taken(other, u, "barcode")) throw new ApiError(400, 250, "Barcode in use");
            }
            if (password != null) logins.computeIfAbsent(id, k -> new JsonObject()).addProperty("password", password);
            u.addProperty("modifiedDate", now());
            u.addProperty("modifiedBy", by);
            users.put(id, u);
            out.add(u);
        }
        return reply("users", out);
    }

    private static boolean taken(JsonObject a, JsonObject b, String key) {
        String v = str(b, key);
        return !blank(v) && v.equalsIgnoreCase(str(a, key));
    }

    /** sportIds [] or [null] mean every order. */
    JsonObject searchOrders(JsonObject req) {
        List<String> sportIds = strings(req, "sportIds");
        JsonArray out = new JsonArray();
        for (JsonObject o : orders.values()) {
            boolean match = sportIds.isEmpty();
            for (String s : strings(o, "sportIds")) match |= sportIds.contains(s);
            if (match) out.add(o);
        }
        return reply("orders", out);
    }

    // ---------------------------------------------------------------- crowd source, notes, meta

    /** model: part of the make, model or name; barcode: one of its codes. Blank means any. */
    JsonObject crowdSearch(JsonObject req) {
        String model = str(req, "model"), barcode = str(req, "barcode");
        JsonArray out = new JsonArray();
        for (JsonObject c : crowd) {
            String text = (str(c, "manu") + " " + str(c, "dispManu") + " " + str(c, "model") + " "
                    + str(c, "dispModel") + " " + str(c, "name")).toLowerCase();
            if (!blank(model) && !text.contains(model.trim().toLowerCase())) continue;
            Set<String> codes = new HashSet<>(barcodes(c));
            codes.add(str(c, "upc"));
            for (JsonObject s : objects(c.getAsJsonArray("sizes"))) codes.add(str(s, "bc"));
            if (!blank(barcode) && !codes.contains(barcode.trim())) continue;
            out.add(c);
        }
        return reply("refinedItems", out);
    }

    JsonObject searchNotes(String userId) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : notes) {
            if (!userId.equals(str(n, "userId"))) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"_cloudId", "content", "createdDate"}) o.add(k, n.get(k));
            mine.add(o);
        }
        mine.sort(Comparator.comparingLong((JsonObject n) -> parseLong(str(n, "createdDate"), 0)).reversed());
        return reply("notes", toArray(mine));
    }

    JsonObject saveNote(JsonObject req, String userId) {
        String content = str(req, "content");
        if (blank(content)) throw new ApiError(400, 114, "content is required");
        JsonObject n = new JsonObject();
        n.addProperty("_cloudId", newId("note"));
        n.addProperty("userId", userId);
        n.addProperty("content", content);
        n.addProperty("createdDate", now());
        notes.add(n);
        JsonObject out = n.deepCopy();
        out.remove("userId");
        return reply("note", out);
    }

    /** "<subType>-color": colour counts of the stored items of that sub type; loc1/loc2: distinct locations. */
    JsonObject metaConfig(JsonObject req) {
        JsonObject out = new JsonObject();
        for (String type : strings(req, "types")) {
            if (type.endsWith("-color")) {
                String subType = type.substring(0, type.length() - "-color".length());
                Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (JsonObject it : items.values())
                    if (integer(it, "status", 0) != 4 && String.valueOf(integer(it, "subType", 0)).equals(subType) && !blank(str(it, "color")))
                        counts.merge(str(it, "color").trim(), 1, Integer::sum);
                List<JsonObject> list = new ArrayList<>();
                counts.forEach((name, count) -> {
                    JsonObject c = new JsonObject();
                    c.addProperty("_id", type + ":" + name.toLowerCase());
                    c.addProperty("_cloudId", type + ":" + name.toLowerCase());
                    c.addProperty("name", name);
                    c.addProperty("count", count);
                    list.add(c);
                });
                list.sort(Comparator.comparingInt((JsonObject c) -> -integer(c, "count", 0)));
                out.add(type, toArray(list));
            } else if (type.equals("loc1") || type.equals("loc2")) {
                Set<String> locs = new TreeSet<>();
                for (JsonObject it : items.values()) {
                    JsonObject meta = it.has("meta") && it.get("meta").isJsonObject() ? it.getAsJsonObject("meta") : null;
                    if (meta != null && !blank(str(meta, type))) locs.add(str(meta, type).trim());
                }
                JsonArray arr = new JsonArray();
                locs.forEach(arr::add);
                out.add(type, arr);
            } else {
                throw new ApiError(400, 114, "Unknown meta type " + type);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- sports and sizes

    /** The sport's non-archived season holding today, 0 when none does. */
    int currentSeason(String sportId) {
        JsonObject sport = sports.get(sportId);
        if (sport == null) return 0;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MMddyyyy");
        LocalDate today = LocalDate.now();
        for (JsonObject s : objects(sport.getAsJsonArray("szn"))) {
            try {
                if (!bool(s, "arch") && !today.isBefore(LocalDate.parse(str(s, "sd"), f)) && !today.isAfter(LocalDate.parse(str(s, "ed"), f)))
                    return integer(s, "id", 0);
            } catch (RuntimeException ignored) { }
        }
        return 0;
    }

    String sizeName(String chartId, String sizeId) {
        JsonObject chart = chartId == null ? null : sizeCharts.get(chartId);
        if (chart != null) for (JsonObject s : objects(chart.getAsJsonArray("sizes"))) if (str(s, "id").equals(sizeId)) return str(s, "dn");
        return "";
    }

    // ---------------------------------------------------------------- JSON helpers

    static JsonObject reply(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonArray list(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The array under key, created when missing. */
    static JsonArray arrayOf(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** A string, or null when absent or JSON null; other values as their JSON text. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject o, String key, int def) {
        String s = str(o, key);
        try {
            return s == null ? def : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key) { return "true".equals(str(o, key)); }
    static boolean blank(String s) { return s == null || s.trim().isEmpty() || s.equals("null"); }

    /** A JSON array of strings (nulls dropped), a single plain value, or an empty list. */
    static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        } else if (e.isJsonPrimitive() && !blank(e.getAsString())) {
            out.add(e.getAsString());
        }
        return out;
    }

    static JsonPrimitive p(String s) { return new JsonPrimitive(s); }
}
