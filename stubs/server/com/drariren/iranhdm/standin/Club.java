// Part of the server stand-in (see StandInServer): the club (posts, rates, favourites, reports,
// review status, profiles and points) and the ticket shop (facilities, slots, carts, discounts).
package com.drariren.iranhdm.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.drariren.iranhdm.standin.StandInServer.code;
import static com.drariren.iranhdm.standin.StandInServer.decode;
import static com.drariren.iranhdm.standin.StandInServer.feId;

class Club {
    static final String[] STATUS = {"در انتظار تایید", "تایید شده", "", "حذف شده"};

    static String api(StandInServer s, String method, List<String> p, JSONObject acc, Map<String, Object> form) throws Exception {
        JSONObject r = new JSONObject();
        String me = acc == null ? "" : acc.getString("id");
        switch (method) {
            case "getBestUsers": {
                List<JSONObject> users = new ArrayList<>();
                for (JSONObject a : s.accounts.values()) if (!a.getString("name").isEmpty()) users.add(a);
                users.sort(Comparator.comparingInt(a -> -points(s, a)));
                JSONArray out = new JSONArray();
                for (JSONObject a : users.subList(0, Math.min(users.size(), Integer.parseInt(p.get(1))))) {
                    String avatar = a.optString("avatar", "");
                    out.put(new JSONObject().put("name", code(a.getString("name"))).put("id", code(a.getString("id")))
                            .put("avatar", code(avatar)).put("feId", code(feId(avatar))).put("mf", a.getString("male")));
                }
                return r.put("result", true).put("users", out.toString()).toString();
            }
            case "getPostSubject": {
                JSONArray out = new JSONArray();
                JSONArray subjects = s.catalogue.getJSONArray("subjects");
                for (int i = 0; i < subjects.length(); i++) {
                    JSONObject x = new JSONObject(subjects.getJSONObject(i).toString());
                    x.put("limit", remaining(s, x, me));
                    out.put(x);
                }
                return out.toString();
            }
            case "getAllPostList": {
                List<StandInServer.Post> list = new ArrayList<>();
                for (StandInServer.Post post : s.posts.values())
                    if (post.status == 1 && (p.get(1).equals("0") || p.get(1).equals(String.valueOf(post.subjectId)))
                            && (!p.get(2).equals("1") || post.favs.contains(me))) list.add(post);
                List<StandInServer.Post> page = newest(list, p.get(3), p.get(4));
                Collections.reverse(page);
                return r.put("result", true).put("posts", posts(s, page, false)).toString();
            }
            case "getPostList": {
                JSONObject owner = s.account(p.get(1));
                if (owner == null) return r.put("result", false).toString();
                List<StandInServer.Post> list = new ArrayList<>();
                for (StandInServer.Post post : s.posts.values())
                    if (post.accId.equals(owner.getString("id")) && (post.status == 1 || owner.getString("id").equals(me))) list.add(post);
                return r.put("result", true).put("count", list.size()).put("posts", posts(s, newest(list, p.get(2), p.get(3)), owner.getString("id").equals(me))).toString();
            }
            case "getProfileDetail": {
                JSONObject a = s.account(p.get(1));
                if (a == null) return r.put("result", false).toString();
                String avatar = a.optString("avatar", "");
                return r.put("result", true).put("feId", code(feId(avatar))).put("avatar", code(avatar)).put("mf", Integer.parseInt(a.getString("male")))
                        .put("name", code(a.getString("name"))).put("family", code(a.getString("family"))).put("bio", code(a.getString("slogan")))
                        .put("points", code(String.valueOf(points(s, a)))).put("weekRate", code(String.valueOf(rank(s, a, true))))
                        .put("totalRate", code(String.valueOf(rank(s, a, false)))).toString();
            }
            case "getPostContent": {
                StandInServer.Post post = s.post(p.get(1));
                if (post == null) return "{}";
                JSONObject j = post(s, post, false);
                double average = 0;
                for (int v : post.rates.values()) average += v;
                average = post.rates.isEmpty() ? 0 : average / post.rates.size();
                return j.put("content", code(post.text)).put("accId", code(post.accId)).put("video", code(post.video))
                        .put("rated", post.rates.containsKey(me)).put("reported", post.reports.containsKey(me)).put("fav", post.favs.contains(me))
                        .put("myRate", post.rates.getOrDefault(me, 0)).put("rate", code(String.valueOf(average)))
                        .put("isAdmin", acc != null && acc.optBoolean("admin")).toString();
            }
            case "addToFav": {
                StandInServer.Post post = s.post(p.get(2));
                if (post == null || acc == null) return r.put("result", false).toString();
                if (!post.favs.remove(me)) post.favs.add(me);
                return r.put("result", post.favs.contains(me)).toString();
            }
            case "ratePost": {
                StandInServer.Post post = s.post(p.get(1));
                int rate = Integer.parseInt(p.get(2));
                if (post == null || acc == null || rate < 1 || rate > 5) return r.put("result", "0").toString();
                post.rates.put(me, rate);
                double sum = 0;
                for (int v : post.rates.values()) sum += v;
                return r.put("result", sum / post.rates.size()).toString();
            }
            case "reportPost": {
                StandInServer.Post post = s.post(p.get(1));
                if (post == null || acc == null) return r.put("result", "0").toString();
                if (post.reports.containsKey(me)) return r.put("result", "-1").toString();
                post.reports.put(me, Integer.parseInt(p.get(2)));
                return r.put("result", "1").toString();
            }
            case "changePostStatus": {
                JSONObject admin = s.account(StandInServer.decrypt(p.get(0)));
                StandInServer.Post post = s.post(StandInServer.decrypt(p.get(1)));
                int mode = Integer.parseInt(StandInServer.decrypt(p.get(2)));
                if (admin == null || !admin.optBoolean("admin") || post == null || mode < 1 || mode > 3) return r.put("result", false).toString();
                post.status = mode == 1 ? 1 : mode == 2 ? 0 : 3;
                post.reports.clear();
                return r.put("result", true).toString();
            }
            case "deletePost":
            case "editPost": {
                StandInServer.Post post = s.post(p.get(1));
                if (post == null || !post.accId.equals(me)) return r.put("result", false).toString();
                if (method.equals("deletePost")) s.posts.remove(post.id);
                else post.text = decode(p.get(2));
                return r.put("result", true).toString();
            }
            case "createPost":
                return createPost(s, form);
            case "editProfile":
                return editProfile(s, form);
            case "checkUserName": {
                boolean taken = false;
                for (JSONObject a : s.accounts.values())
                    if (!a.getString("id").equals(me) && !p.get(1).isEmpty() && a.getString("userName").equals(p.get(1))) taken = true;
                return r.put("result", taken).toString();
            }
            case "adminReport": {
                List<StandInServer.Post> list = new ArrayList<>();
                if (acc != null && acc.optBoolean("admin"))
                    for (StandInServer.Post post : s.posts.values())
                        if (post.status == 0 || (post.status != 3 && !post.reports.isEmpty())) list.add(post);
                return r.put("result", acc != null && acc.optBoolean("admin")).put("posts", posts(s, list, true)).toString();
            }
            default:
                return Shop.api(s, method, p, acc);
        }
    }

    static int remaining(StandInServer s, JSONObject subject, String accId) throws JSONException {
        int limit = subject.getInt("limit");
        if (limit < 0) return -1;
        int used = 0;
        for (StandInServer.Post post : s.posts.values())
            if (post.accId.equals(accId) && post.subjectId == subject.getLong("id")) used++;
        return Math.max(0, limit - used);
    }

    /** The seeded points plus every rate the account's posts have received. */
    static int points(StandInServer s, JSONObject a) {
        int points = a.optInt("points");
        for (StandInServer.Post post : s.posts.values())
            if (post.accId.equals(a.optString("id"))) for (int v : post.rates.values()) points += v;
        return points;
    }

    /** 1-based rank by points, or by approved posts of the last 7 days. */
    static int rank(StandInServer s, JSONObject a, boolean week) throws JSONException {
        int mine = week ? weekPosts(s, a) : points(s, a), rank = 1;
        for (JSONObject other : s.accounts.values()) if ((week ? weekPosts(s, other) : points(s, other)) > mine) rank++;
        return rank;
    }

    static int weekPosts(StandInServer s, JSONObject a) throws JSONException {
        int n = 0;
        for (StandInServer.Post post : s.posts.values())
            if (post.accId.equals(a.getString("id")) && post.status == 1 && post.date > System.currentTimeMillis() - 7 * 86400000L) n++;
        return n;
    }

    static List<StandInServer.Post> newest(List<StandInServer.Post> list, String from, String to) {
        list.sort((a, b) -> Long.compare(b.date, a.date));
        int f = Math.min(list.size(), Integer.parseInt(from)), t = Math.min(list.size(), Integer.parseInt(to));
        return new ArrayList<>(list.subList(f, Math.max(f, t)));
    }

    static JSONArray posts(StandInServer s, List<StandInServer.Post> list, boolean withStatus) throws JSONException {
        JSONArray out = new JSONArray();
        for (StandInServer.Post post : list) out.put(post(s, post, withStatus));
        return out;
    }

    static JSONObject post(StandInServer s, StandInServer.Post post, boolean withStatus) throws JSONException {
        JSONObject author = s.accounts.get(post.accId);
        String avatar = author.optString("avatar", "");
        String subject = "";
        JSONArray subjects = s.catalogue.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++)
            if (subjects.getJSONObject(i).getLong("id") == post.subjectId) subject = subjects.getJSONObject(i).getString("desc");
        JSONObject j = new JSONObject().put("type", code(subject)).put("feId", code(feId(post.pic))).put("pic", code(post.pic))
                .put("attachType", code(post.type)).put("id", code(post.id)).put("date", post.date).put("avatar", code(avatar))
                .put("avatarFeId", code(feId(avatar))).put("name", code(author.getString("name") + " " + author.getString("family")))
                .put("mf", Integer.parseInt(author.getString("male")));
        if (withStatus) j.put("status", post.status).put("statusDesc", STATUS[post.status]);
        return j;
    }

    static String createPost(StandInServer s, Map<String, Object> form) throws Exception {
        JSONObject acc = s.account((String) form.get("accId"));
        JSONObject r = new JSONObject();
        JSONObject subject = null;
        JSONArray subjects = s.catalogue.getJSONArray("subjects");
        for (int i = 0; i < subjects.length(); i++)
            if (String.valueOf(subjects.getJSONObject(i).getLong("id")).equals(form.get("subjectId"))) subject = subjects.getJSONObject(i);
        if (acc == null || subject == null || remaining(s, subject, acc.getString("id")) == 0) return r.put("result", "0").toString();
        String text = decode((String) form.get("text"));
        JSONArray bad = s.catalogue.getJSONArray("badWords");
        for (int i = 0; i < bad.length(); i++) if (text.contains(bad.getString(i))) return r.put("result", "-10").toString();
        StandInServer.Post post = new StandInServer.Post();
        post.id = String.valueOf(s.nextId++);
        post.accId = acc.getString("id");
        post.subjectId = subject.getLong("id");
        post.text = text;
        post.type = (String) form.get("type");
        post.pic = form.containsKey("file") ? s.save((Object[]) form.get("file"), ".jpg") : "";
        post.video = form.containsKey("video") ? s.save((Object[]) form.get("video"), ".mp4") : "";
        if (form.containsKey("attach")) s.save((Object[]) form.get("attach"), (String) form.get("fileType"));
        post.status = 0;
        post.date = System.currentTimeMillis();
        s.posts.put(post.id, post);
        return r.put("result", "ok").toString();
    }

    static String editProfile(StandInServer s, Map<String, Object> form) throws Exception {
        JSONObject acc = s.account((String) form.get("accId"));
        if (acc == null) return new JSONObject().put("result", "false").toString();
        acc.put("male", form.get("male")).put("name", decode((String) form.get("name"))).put("family", decode((String) form.get("family")))
                .put("nationalCode", decode((String) form.get("nationalCode"))).put("slogan", decode((String) form.get("slogan")))
                .put("birthDate", form.get("birthDate")).put("userName", decode((String) form.get("userName"))).put("cityCode", form.get("cityCode"));
        String presenter = decode((String) form.get("presenter"));
        if (acc.getString("presenter").equals("0") && !presenter.isEmpty()) acc.put("presenter", presenter);
        if (form.containsKey("file")) acc.put("avatar", s.save((Object[]) form.get("file"), ".jpg"));
        return s.profile(acc).put("result", "true").put("presenter", code(acc.getString("presenter"))).toString();
    }
}

class Shop {
    static String api(StandInServer s, String method, List<String> p, JSONObject acc) throws Exception {
        JSONObject r = new JSONObject();
        String me = acc == null ? "" : acc.getString("id");
        List<JSONObject> cart = s.carts.computeIfAbsent(me, k -> new ArrayList<>());
        switch (method) {
            case "getFacilities": {
                JSONArray out = new JSONArray();
                JSONArray f = s.catalogue.getJSONArray("facilities");
                for (int i = 0; i < f.length(); i++) {
                    JSONObject x = f.getJSONObject(i);
                    out.put(new JSONObject().put("id", x.getString("id")).put("name", x.getString("name")).put("pic", x.getString("pic")).put("feId", feId(x.getString("pic"))));
                }
                return r.put("facilities", out).toString();
            }
            case "cartCount":
                return r.put("count", cart.size()).toString();
            case "setNameFamily":
                if (acc == null || p.get(1).isEmpty() || p.get(2).isEmpty()) return r.put("result", false).toString();
                acc.put("name", p.get(1)).put("family", p.get(2));
                return r.put("result", true).toString();
            case "facilityView": {
                JSONObject f = s.find("facilities", p.get(1));
                if (f == null) return "{}";
                return r.put("hasBuy", f.getBoolean("hasBuy")).put("name", f.getString("name")).put("pic", f.getString("pic"))
                        .put("feId", feId(f.getString("pic"))).put("desc", f.getString("desc")).toString();
            }
            case "getReserveHour": {
                JSONObject f = s.find("facilities", p.get(1));
                JSONArray out = new JSONArray();
                long day = Long.parseLong(p.get(2));
                for (JSONObject slot : slots(f)) {
                    long at = at(day, slot.getString("time"));
                    int left = slot.getInt("capacity") - s.placesTaken.getOrDefault(p.get(1) + "@" + at, 0);
                    if (left > 0)
                        out.put(new JSONObject().put("remindCount", left).put("time", slot.getString("time")).put("date", StandInServer.persianDay(at)).put("timestamp", at));
                }
                return r.put("contents", out).toString();
            }
            case "discountType":
                return r.put("types", s.catalogue.getJSONArray("discountTypes")).toString();
            case "v2/addToCart": {
                JSONObject f = s.find("facilities", p.get(1));
                long at = Long.parseLong(p.get(2));
                int count = Integer.parseInt(p.get(3));
                String key = p.get(1) + "@" + at;
                JSONObject slot = null;
                for (JSONObject x : slots(f)) if (at(at, x.getString("time")) == at) slot = x;
                JSONObject type = discount(s, Long.parseLong(p.get(4)));
                if (acc == null || slot == null || count < 1 || count > slot.getInt("capacity") - s.placesTaken.getOrDefault(key, 0)
                        || (Long.parseLong(p.get(4)) > 0 && (type == null || p.get(5).isEmpty() || p.get(5).equals("0"))))
                    return r.put("result", false).toString();
                long price = f.getLong("price") * count;
                s.placesTaken.merge(key, count, Integer::sum);
                cart.add(new JSONObject().put("id", String.valueOf(s.nextId++)).put("facility", f.getString("name")).put("key", key).put("at", at)
                        .put("count", count).put("price", price).put("discount", type == null ? 0 : price * type.getInt("percent") / 100));
                return r.put("result", true).toString();
            }
            case "getCartDetail": {
                JSONArray out = new JSONArray();
                for (JSONObject c : cart)
                    out.put(new JSONObject().put("id", c.getString("id")).put("facilityName", c.getString("facility"))
                            .put("inDate", StandInServer.persianDay(c.getLong("at")) + " " + time(c.getLong("at"))).put("personCount", c.getString("count"))
                            .put("price", StandInServer.toman(c.getLong("price"))).put("discount", StandInServer.toman(c.getLong("discount")))
                            .put("priceLong", c.getLong("price")).put("discountLong", c.getLong("discount")));
                return r.put("carts", out).put("count", cart.size()).put("facilityReserveId", reserveId(me)).toString();
            }
            case "deleteReserveDetail":
                for (JSONObject c : cart)
                    if (c.getString("id").equals(p.get(1))) {
                        cart.remove(c);
                        s.placesTaken.merge(c.getString("key"), -c.getInt("count"), Integer::sum);
                        return r.put("result", true).toString();
                    }
                return r.put("result", false).toString();
            case "getBpReFId": {
                long total = 0;
                for (JSONObject c : cart) total += c.getLong("price") - c.getLong("discount");
                if (cart.isEmpty() || Long.parseLong(p.get(1)) != reserveId(me) || Long.parseLong(p.get(2)) != total)
                    return r.put("result", false).toString();
                return r.put("result", true).put("token", "BP" + reserveId(me) + "-" + total + "-" + s.random.nextInt(1000000))
                        .put("merchantId", s.catalogue.getString("merchantId")).toString();
            }
            default:
                return r.put("result", false).put("error", "unknown method " + method).toString();
        }
    }

    static long reserveId(String accId) {
        return accId.isEmpty() ? 0 : 1000 + Long.parseLong(accId);
    }

    static List<JSONObject> slots(JSONObject facility) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (facility == null || !facility.getBoolean("hasBuy")) return out;
        JSONArray a = facility.getJSONArray("slots");
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static JSONObject discount(StandInServer s, long id) throws JSONException {
        JSONArray a = s.catalogue.getJSONArray("discountTypes");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i);
        return null;
    }

    /** The moment of "HH:mm" on the day that millis falls in. */
    static long at(long millis, String time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String time(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return String.format(java.util.Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
