package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Store.*;

/**
 * /api/transfer: stock moves between an item (qty / rcyQty, a size's qty / rcyQty, a sub-item's
 * isu, a unique item's location) and a person's invPrimary / invStaged / invLost, plus receive,
 * adjust and adjustSubItem. Each request works on copies and is stored only when every part of
 * it succeeds and it is no dry run.
 */
final class Transfers {
    /** Person-side locations and the user keys holding them. */
    static final Map<String, String> PERSON_LISTS = Map.of("pri", "invPrimary", "stg", "invStaged", "lst", "invLost");
    /** Item.location of a unique item in each place. */
    private static final Map<String, Integer> UNIQUE_LOC = Map.of("main", 1, "pri", 2, "stg", 3, "lst", 4, "rcy", 6);
    /** Per-item results in transferTransaction.items: 1 is success. */
    static final int OK = 1, NO_ITEM = 2, NO_USER = 3, BAD_QTY = 4, NOT_HELD = 5, BAD_LOCATION = 6;

    private final Store store;

    Transfers(Store store) { this.store = store; }

    JsonObject handle(String action, JsonObject req, String by) {
        switch (action) {
            case "receive": return receive(req, by);
            case "adjust": return adjust(req, by);
            case "adjustSubItem": return adjustSubItem(req, by);
            case "issue": case "return": case "exchange": case "lost": case "found": case "release": case "move":
                return move(action, req, by);
            default: throw new ApiError(400, 114, "Unknown transfer action " + action);
        }
    }

    /** Copies of what a request touches, and the item records it would write. */
    private final class Tx {
        final Map<String, JsonObject> items = new LinkedHashMap<>(), users = new LinkedHashMap<>();
        final List<Object[]> records = new ArrayList<>();

        JsonObject item(String id) { return copy(store.items, items, id); }
        JsonObject user(String id) { return copy(store.users, users, id); }

        private JsonObject copy(Map<String, JsonObject> from, Map<String, JsonObject> into, String id) {
            if (id == null) return null;
            return into.computeIfAbsent(id, k -> from.containsKey(k) ? from.get(k).deepCopy() : null);
        }

        void record(String itemId, int type, String userId, String comments) {
            records.add(new Object[]{itemId, type, userId, comments});
        }

        void commit(String by) {
            long now = Store.now();
            for (JsonObject it : items.values()) {
                Store.recompute(it);
                it.addProperty("modifiedDate", now);
            }
            store.items.putAll(items);
            store.users.putAll(users);
            for (Object[] r : records) store.addRecord((String) r[0], (Integer) r[1], (String) r[2], (String) r[3], now, by);
        }
    }

    // ---------------------------------------------------------------- moves

    /**
     * issue, return, lost, found, release, move: one leg with the fields of "return" ({sportId,
     * userId, invId?, itemId, qty, seasonId?, sizeId?, subId?, origLoc?, destLoc? or location?,
     * comments, dryRun}), or several under "items" (each entry inheriting the top-level fields).
     * exchange: a "return" leg then an "issue" leg, given as objects under those keys.
     */
    private JsonObject move(String action, JsonObject req, String by) {
        List<JsonObject> legs = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        if (action.equals("exchange")) {
            for (String kind : new String[]{"return", "issue"}) {
                if (!req.has(kind) || !req.get(kind).isJsonObject()) throw new ApiError(400, 114, "exchange needs a " + kind + " leg");
                legs.add(inherit(req, req.getAsJsonObject(kind)));
                kinds.add(kind);
            }
        } else if (req.has("items") && req.get("items").isJsonArray()) {
            for (JsonObject leg : objects(req.getAsJsonArray("items"))) {
                legs.add(inherit(req, leg));
                kinds.add(action);
            }
        } else {
            legs.add(req);
            kinds.add(action);
        }
        boolean dryRun = bool(req, "dryRun");
        Tx tx = new Tx();
        JsonArray results = new JsonArray();
        boolean ok = true;
        for (int i = 0; i < legs.size(); i++) {
            JsonObject r = new JsonObject();
            r.addProperty("itemId", str(legs.get(i), "itemId"));
            int err = leg(tx, kinds.get(i), legs.get(i));
            r.addProperty("err", err);
            results.add(r);
            ok &= err == OK;
        }
        JsonObject txn = new JsonObject();
        txn.addProperty("type", action);
        txn.add("items", results);
        String userId = str(legs.get(0), "userId");
        JsonObject user = tx.user(userId);
        JsonObject reply = reply("transferTransaction", txn);
        reply.add("user", user != null ? user : new JsonObject());
        reply.addProperty("dryRun", dryRun);
        if (!ok) throw new ApiError(user == null ? 404 : 400, user == null ? 128 : 129, "Transfer failed", reply);
        if (!dryRun) {
            txn.addProperty("_cloudId", store.newId("txn"));
            tx.commit(by);
        }
        return reply;
    }

    private static JsonObject inherit(JsonObject top, JsonObject leg) {
        JsonObject out = new JsonObject();
        for (String k : top.keySet()) if (!Set.of("items", "return", "issue").contains(k)) out.add(k, top.get(k));
        for (String k : leg.keySet()) out.add(k, leg.get(k));
        return out;
    }

    /** Moves one leg on the copies; OK or the reason it can't. */
    private int leg(Tx tx, String kind, JsonObject leg) {
        JsonObject item = tx.item(str(leg, "itemId"));
        if (item == null) return NO_ITEM;
        JsonObject user = tx.user(str(leg, "userId"));
        if (user == null) return NO_USER;
        int qty = integer(leg, "qty", 1);
        if (qty < 1) return BAD_QTY;
        String from = str(leg, "origLoc"), to = blank(str(leg, "destLoc")) ? str(leg, "location") : str(leg, "destLoc");
        if (blank(from)) from = Map.of("issue", "main", "lost", "pri", "found", "lst", "release", "stg").get(kind);
        if (blank(to)) to = Map.of("issue", "pri", "return", "main", "lost", "lst", "found", "pri", "release", "pri").get(kind);
        boolean toItem = "main".equals(to) || "rcy".equals(to);
        if (to == null || !toItem && !PERSON_LISTS.containsKey(to)) return BAD_LOCATION;
        if (from != null && !UNIQUE_LOC.containsKey(from)) return BAD_LOCATION;
        boolean fromItem = "main".equals(from) || "rcy".equals(from);
        if (fromItem && toItem) return BAD_LOCATION;

        JsonObject unit = fromItem ? takeFromItem(item, leg, qty) : takeFromPerson(item, user, leg, from, qty);
        if (unit == null) return NOT_HELD;
        if (toItem) putToItem(item, unit, to);
        else putToPerson(item, user, unit, to);

        String itemId = str(item, "_cloudId"), userId = str(user, "_cloudId"), comments = str(leg, "comments");
        if ("stg".equals(to)) tx.record(itemId, 14, userId, comments);
        else if (fromItem) tx.record(itemId, 1, userId, comments);
        else if (toItem) tx.record(itemId, 2, userId, comments);
        return OK;
    }

    /** Takes qty from the item's main stock or recycle bin; the unit moved, or null. */
    private JsonObject takeFromItem(JsonObject item, JsonObject leg, int qty) {
        boolean rcy = "rcy".equals(str(leg, "origLoc"));
        String key = rcy ? "rcyQty" : "qty", sizeId = str(leg, "sizeId"), subId = str(leg, "subId");
        switch (integer(item, "type", 0)) {
            case 1:
                if (integer(item, key, 0) < qty) return null;
                item.addProperty(key, integer(item, key, 0) - qty);
                break;
            case 2: {
                JsonObject size = size(item, sizeId, false);
                if (size == null || integer(size, key, 0) < qty) return null;
                size.addProperty(key, integer(size, key, 0) - qty);
                break;
            }
            case 3: {
                JsonObject sub = null;
                for (JsonObject s : objects(item.getAsJsonArray("subItems"))) {
                    boolean here = !bool(s, "arch") && (rcy ? "rcy".equals(str(s, "isu")) : blank(str(s, "isu")));
                    boolean wanted = blank(subId) ? blank(sizeId) || sizeId.equals(str(s, "szId")) : subId.equals(str(s, "id"));
                    if (here && wanted) { sub = s; break; }
                }
                if (sub == null) return null;
                qty = 1;
                subId = str(sub, "id");
                sizeId = str(sub, "szId");
                break;
            }
            case 4:
                if (integer(item, "location", 1) != UNIQUE_LOC.get(rcy ? "rcy" : "main")) return null;
                qty = 1;
                sizeId = item.has("subData") ? str(item.getAsJsonObject("subData"), "szId") : null;
                break;
            default:
                return null;
        }
        int season = integer(leg, "seasonId", 0);
        if (season <= 0) season = store.currentSeason(blank(str(leg, "sportId")) ? str(item, "sportId") : str(leg, "sportId"));
        return unit(qty, sizeId, subId, season);
    }

    /** Takes qty from the person's entry (by invId, else by item, sub-item, size, season). */
    private JsonObject takeFromPerson(JsonObject item, JsonObject user, JsonObject leg, String from, int qty) {
        int invId = integer(leg, "invId", 0), season = integer(leg, "seasonId", 0);
        String itemId = str(item, "_cloudId"), subId = str(leg, "subId"), sizeId = str(leg, "sizeId");
        for (String loc : from != null ? List.of(from) : List.of("pri", "stg", "lst")) {
            JsonArray list = arrayOf(user, PERSON_LISTS.get(loc));
            for (int i = 0; i < list.size(); i++) {
                JsonObject e = list.get(i).getAsJsonObject();
                if (!itemId.equals(str(e, "itemId"))) continue;
                if (invId > 0 ? integer(e, "id", 0) != invId
                        : !blank(subId) && !subId.equals(str(e, "subId")) || !blank(sizeId) && !sizeId.equals(str(e, "sizeId"))
                        || season > 0 && integer(e, "szn", 0) != season) continue;
                int type = integer(item, "type", 0), n = type == 3 || type == 4 ? 1 : qty;
                if (integer(e, "qty", 0) < n) return null;
                if (integer(e, "qty", 0) == n) list.remove(i);
                else e.addProperty("qty", integer(e, "qty", 0) - n);
                return unit(n, str(e, "sizeId"), str(e, "subId"), integer(e, "szn", 0));
            }
        }
        return null;
    }

    private void putToItem(JsonObject item, JsonObject unit, String to) {
        boolean rcy = to.equals("rcy");
        String key = rcy ? "rcyQty" : "qty";
        int qty = integer(unit, "qty", 1);
        switch (integer(item, "type", 0)) {
            case 1: item.addProperty(key, integer(item, key, 0) + qty); break;
            case 2: {
                JsonObject size = size(item, str(unit, "sizeId"), true);
                size.addProperty(key, integer(size, key, 0) + qty);
                break;
            }
            case 3: subItem(item, str(unit, "subId")).addProperty("isu", rcy ? "rcy" : ""); break;
            case 4:
                item.addProperty("issuedTo", "");
                item.addProperty("location", UNIQUE_LOC.get(to));
                break;
        }
    }

    private void putToPerson(JsonObject item, JsonObject user, JsonObject unit, String to) {
        JsonArray list = arrayOf(user, PERSON_LISTS.get(to));
        String itemId = str(item, "_cloudId"), userId = str(user, "_cloudId"), sizeId = str(unit, "sizeId"), subId = str(unit, "subId");
        int type = integer(item, "type", 0), season = integer(unit, "szn", 0), qty = integer(unit, "qty", 1);
        if (type == 3) subItem(item, subId).addProperty("isu", userId);
        if (type == 4) {
            item.addProperty("issuedTo", userId);
            item.addProperty("location", UNIQUE_LOC.get(to));
        }
        if (type == 1 || type == 2) {
            for (JsonObject e : objects(list)) {
                if (itemId.equals(str(e, "itemId")) && integer(e, "szn", 0) == season && blank(str(e, "subId"))
                        && (blank(sizeId) ? blank(str(e, "sizeId")) : sizeId.equals(str(e, "sizeId")))) {
                    e.addProperty("qty", integer(e, "qty", 0) + qty);
                    return;
                }
            }
        }
        JsonObject e = new JsonObject();
        e.addProperty("id", store.newInvId());
        e.addProperty("szn", season);
        e.addProperty("itemId", itemId);
        e.addProperty("qty", qty);
        if (!blank(subId)) e.addProperty("subId", subId);
        if (!blank(sizeId)) e.addProperty("sizeId", sizeId);
        e.addProperty("arch", false);
        list.add(e);
    }

    private static JsonObject unit(int qty, String sizeId, String subId, int season) {
        JsonObject u = new JsonObject();
        u.addProperty("qty", qty);
        if (!blank(sizeId)) u.addProperty("sizeId", sizeId);
        if (!blank(subId)) u.addProperty("subId", subId);
        u.addProperty("szn", season);
        return u;
    }

    /** The item's size entry; with create, a missing one is added at zero. */
    private JsonObject size(JsonObject item, String sizeId, boolean create) {
        if (blank(sizeId)) return null;
        for (JsonObject s : objects(item.getAsJsonArray("sizes"))) if (sizeId.equals(str(s, "id"))) return s;
        if (!create) return null;
        JsonObject s = new JsonObject();
        s.addProperty("id", sizeId);
        s.addProperty("dn", store.sizeName(str(item, "sizeChartId"), sizeId));
        s.addProperty("qty", 0);
        s.addProperty("rcyQty", 0);
        arrayOf(item, "sizes").add(s);
        return s;
    }

    private static JsonObject subItem(JsonObject item, String subId) {
        for (JsonObject s : objects(item.getAsJsonArray("subItems"))) if (str(s, "id").equals(subId)) return s;
        throw new ApiError(400, 129, "No sub-item " + subId);
    }

    // ---------------------------------------------------------------- receive, adjust

    /**
     * {sportId, orderId, items:[{itemId, meta:[{sizeId?, barcodes?, qty}]}], dryRun}: raises the
     * stock (a new sub-item per barcode of a serial item; a unique item leaves the order), the
     * order lines' recQty and the order's status; answers {order}.
     */
    private JsonObject receive(JsonObject req, String by) {
        JsonObject stored = store.orders.get(str(req, "orderId"));
        if (stored == null) throw new ApiError(404, 128, "Unknown order " + str(req, "orderId"));
        if (integer(stored, "status", 1) == 4) throw new ApiError(400, 129, "Order is cancelled");
        JsonObject order = stored.deepCopy();
        Tx tx = new Tx();
        Set<String> newCodes = new HashSet<>();
        for (JsonObject entry : objects(req.getAsJsonArray("items"))) {
            String itemId = str(entry, "itemId");
            JsonObject item = tx.item(itemId);
            if (item == null) throw new ApiError(404, 128, "Unknown item " + itemId);
            int type = integer(item, "type", 0);
            for (JsonObject meta : objects(entry.getAsJsonArray("meta"))) {
                int qty = integer(meta, "qty", 0);
                String sizeId = str(meta, "sizeId");
                List<String> codes = strings(meta, "barcodes");
                if (qty == 0) continue;
                JsonObject line = orderLine(order, itemId, sizeId, type);
                if (line == null) throw new ApiError(400, 129, "Item " + itemId + " is not on this order");
                for (String bc : codes) {
                    store.checkBarcodeFree(bc, type == 3 ? null : itemId);
                    if (!newCodes.add(bc)) throw new ApiError(400, 250, "Barcode " + bc + " given twice");
                }
                // A negative quantity takes back what was received before.
                if (integer(line, "recQty", 0) + qty < 0) throw new ApiError(400, 114, "More taken back than received");
                if (type == 1) {
                    item.addProperty("qty", stock(integer(item, "qty", 0) + qty));
                } else if (type == 2) {
                    JsonObject size = size(item, sizeId, true);
                    size.addProperty("qty", stock(integer(size, "qty", 0) + qty));
                } else if (type == 3) {
                    if (codes.size() != qty) throw new ApiError(400, 129, "Each serial unit needs one barcode");
                    JsonArray subs = arrayOf(item, "subItems");
                    for (String bc : codes) {
                        JsonObject sub = new JsonObject();
                        sub.addProperty("id", store.newId("sub"));
                        sub.addProperty("bc", bc);
                        if (!blank(sizeId)) sub.addProperty("szId", sizeId);
                        if (!blank(sizeId)) sub.addProperty("szNm", store.sizeName(str(item, "sizeChartId"), sizeId));
                        sub.addProperty("isu", "");
                        sub.addProperty("arch", false);
                        sub.addProperty("sort", subs.size() + 1);
                        subs.add(sub);
                    }
                } else if (type == 4 && qty == -1) {
                    if (integer(item, "location", 0) != 1) throw new ApiError(400, 129, "Unique item " + itemId + " is not in stock");
                    item.addProperty("location", 5);
                } else if (type == 4) {
                    if (qty != 1 || integer(item, "location", 0) != 5) throw new ApiError(400, 129, "Unique item " + itemId + " is not on order");
                    item.addProperty("location", 1);
                    item.addProperty("issuedTo", "");
                    if (!codes.isEmpty()) item.add("barcodes", list(p(codes.get(0))));
                }
                if (integer(item, "status", 2) == 1) item.addProperty("status", 2);
                line.addProperty("recQty", integer(line, "recQty", 0) + qty);
                tx.record(itemId, 44, "", "Received " + qty + " on order " + str(order, "orderNum"));
            }
        }
        boolean all = true, any = false;
        for (JsonObject line : objects(order.getAsJsonArray("items"))) {
            all &= integer(line, "recQty", 0) >= integer(line, "oriQty", 0);
            any |= integer(line, "recQty", 0) > 0;
        }
        order.addProperty("status", all ? 3 : any ? 2 : 1);
        order.addProperty("modifiedDate", Store.now());
        order.addProperty("modifiedBy", by);
        boolean dryRun = bool(req, "dryRun");
        if (!dryRun) {
            tx.commit(by);
            store.orders.put(str(order, "_cloudId"), order);
        }
        JsonObject reply = reply("order", order);
        reply.addProperty("dryRun", dryRun);
        return reply;
    }

    private static int stock(int qty) {
        if (qty < 0) throw new ApiError(400, 114, "Not enough stock to take back");
        return qty;
    }

    /** The order line of the item: same size, or a line or item without one. */
    private static JsonObject orderLine(JsonObject order, String itemId, String sizeId, int type) {
        for (JsonObject line : objects(order.getAsJsonArray("items"))) {
            if (!itemId.equals(str(line, "itemId"))) continue;
            String lineSize = str(line, "sizeId");
            if (type == 4 || blank(lineSize) || blank(sizeId) || lineSize.equals(sizeId)) return line;
        }
        return null;
    }

    /** {sportId, itemId, sizeId (sized items), curQty, newQty, comments}: sets the main stock. */
    private JsonObject adjust(JsonObject req, String by) {
        JsonObject item = stored(str(req, "itemId"));
        int newQty = integer(req, "newQty", -1), type = integer(item, "type", 0);
        if (newQty < 0) throw new ApiError(400, 114, "newQty must be 0 or more");
        if (type == 1) {
            item.addProperty("qty", newQty);
        } else if (type == 2) {
            JsonObject size = size(item, str(req, "sizeId"), false);
            if (size == null) throw new ApiError(400, 114, "Unknown size " + str(req, "sizeId"));
            size.addProperty("qty", newQty);
        } else {
            throw new ApiError(400, 114, "Only single and sized items are adjusted by quantity");
        }
        return saved(item, by);
    }

    /**
     * {subAction:"add", itemId, subId?, barcode, sizeId?, sizeName?}: adds the sub-item (or
     * updates the one with that subId, so a replay does no harm); "remove" archives subId.
     */
    private JsonObject adjustSubItem(JsonObject req, String by) {
        JsonObject item = stored(str(req, "itemId"));
        if (integer(item, "type", 0) != 3) throw new ApiError(400, 114, "Not a serialized item");
        String subAction = str(req, "subAction"), subId = str(req, "subId"), bc = str(req, "barcode"), sizeId = str(req, "sizeId");
        JsonObject sub = null;
        for (JsonObject s : objects(item.getAsJsonArray("subItems"))) if (str(s, "id").equals(subId)) sub = s;
        if ("remove".equals(subAction)) {
            if (sub == null) throw new ApiError(404, 128, "Unknown sub-item " + subId);
            if (!blank(str(sub, "isu")) && !"rcy".equals(str(sub, "isu"))) throw new ApiError(400, 129, "Sub-item is issued");
            sub.addProperty("arch", true);
            return saved(item, by);
        }
        if (!"add".equals(subAction)) throw new ApiError(400, 114, "Unknown subAction " + subAction);
        if (blank(bc)) throw new ApiError(400, 114, "barcode is required");
        store.checkBarcodeFree(bc, null);
        for (JsonObject s : objects(item.getAsJsonArray("subItems")))
            if (bc.equals(str(s, "bc")) && s != sub) throw new ApiError(400, 250, "Barcode " + bc + " is in use");
        if (sub == null) {
            sub = new JsonObject();
            sub.addProperty("id", blank(subId) ? store.newId("sub") : subId);
            sub.addProperty("isu", "");
            sub.addProperty("arch", false);
            sub.addProperty("sort", arrayOf(item, "subItems").size() + 1);
            arrayOf(item, "subItems").add(sub);
        }
        sub.addProperty("bc", bc);
        if (!blank(sizeId)) {
            sub.addProperty("szId", sizeId);
            String name = str(req, "sizeName");
            sub.addProperty("szNm", blank(name) ? store.sizeName(str(item, "sizeChartId"), sizeId) : name);
        }
        return saved(item, by);
    }

    /** A copy of the stored item to change and then save. */
    private JsonObject stored(String itemId) {
        JsonObject item = itemId == null ? null : store.items.get(itemId);
        if (item == null) throw new ApiError(404, 128, "Unknown item " + itemId);
        return item.deepCopy();
    }

    private JsonObject saved(JsonObject item, String by) {
        Store.recompute(item);
        item.addProperty("modifiedDate", Store.now());
        item.addProperty("modifiedBy", by);
        store.items.put(str(item, "_cloudId"), item);
        return reply("item", item);
    }
}
