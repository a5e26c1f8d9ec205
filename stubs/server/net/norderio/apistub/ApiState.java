// Stand-in of the app's API server, used for runs and tests here: the in-memory state and one
// handler per API path. Every reply is computed from what the app sent before and from seed.json.
package net.norderio.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.norderio.apistub.ApiStubServer.Reply;
import net.norderio.apistub.ApiStubServer.Request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class ApiState {

    static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(MADRID);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(MADRID);
    static final String[] PROFILE_FIELDS = {"bio", "city", "profile_website", "profile_facebook", "profile_twitter",
            "profile_google_plus", "profile_instagram", "profile_snapchat", "profile_youtube"};
    /** Nicks go raw into the path user/profile/nick/{nick}, so they stay URL-safe. */
    static final Pattern NICK = Pattern.compile("[A-Za-z0-9_.-]{3,30}");
    static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** A refused call: {"status":0,"msg":...} with an optional "field". */
    static class Refusal extends RuntimeException {
        final String field;

        Refusal(String msg) {
            this(msg, null);
        }

        Refusal(String msg, String field) {
            super(msg);
            this.field = field;
        }
    }

    /** Something that does not exist (or no longer does): HTTP 404. */
    static class NotFound extends RuntimeException {
        NotFound(String msg) {
            super(msg);
        }
    }

    static class Pic {
        final byte[] jpeg;
        final int width, height;

        Pic(byte[] jpeg, int width, int height) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
        }
    }

    static class User {
        final int id;
        String nick = "", mail = "", password, googleId, fbId, photo;
        Integer image;
        int points, rewards;
        long cancelled;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String> attributes = new HashMap<>();
        final Set<Integer> medals = new LinkedHashSet<>();
        final Set<User> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), blocked = new HashSet<>();
        final Map<User, Integer> reports = new HashMap<>();
        final Map<String, Integer> actions = new HashMap<>();
        final List<LogEntry> log = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
        final Map<String, Boolean> settings = new HashMap<>();
        final Map<Integer, String> folders = new LinkedHashMap<>();
        /** Folder id (0 is the root) to saved post ids, in the order they were saved. */
        final Map<Integer, LinkedHashSet<Integer>> saved = new HashMap<>();
        final List<String> purchases = new ArrayList<>();

        User(int id) {
            this.id = id;
        }
    }

    static class Post {
        final int id;
        final User user;
        final long created = System.currentTimeMillis();
        String title, description;
        int type, template, category = -1, shares;
        boolean camera, deleted;
        /** The steps of a step post (template 4), as the app reads them. */
        JsonArray parts;
        final List<Integer> pictures = new ArrayList<>();
        final Set<User> likers = new LinkedHashSet<>();
        final Map<User, Integer> votes = new HashMap<>(), reports = new HashMap<>();
        /** Top-level comments, oldest first. */
        final List<Comment> comments = new ArrayList<>();

        Post(int id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    static class Comment {
        final int id;
        final Post post;
        final User user;
        final Comment parent;
        final String text;
        final Integer picture;
        final long created = System.currentTimeMillis();
        boolean deleted;
        final Set<User> likers = new LinkedHashSet<>();
        final Map<User, Integer> reports = new HashMap<>();
        final List<Comment> answers = new ArrayList<>();

        Comment(int id, Post post, User user, Comment parent, String text, Integer picture) {
            this.id = id;
            this.post = post;
            this.user = user;
            this.parent = parent;
            this.text = text;
            this.picture = picture;
        }
    }

    static class LogEntry {
        final long time = System.currentTimeMillis();
        final int points, current;
        final String name, image, action;

        LogEntry(int points, int current, String name, String image, String action) {
            this.points = points;
            this.current = current;
            this.name = name;
            this.image = image;
            this.action = action;
        }
    }

    static class Note {
        final long time = System.currentTimeMillis();
        final String title, description, image, deeplink;
        String customText;

        Note(String title, String description, String image, String deeplink) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.deeplink = deeplink;
        }
    }

    private final JsonObject seed;
    private final String base;
    private final int pageSize;
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private int lastId;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> sessionDevices = new HashMap<>();
    /** Every post ever made, oldest first; deleted ones stay with their flag set. */
    private final List<Post> posts = new ArrayList<>();
    private final Map<Integer, Comment> comments = new HashMap<>();
    /** Picture n is pictures.get(n - 1). */
    private final List<Pic> pictures = new ArrayList<>();
    private final Map<String, byte[]> art = new HashMap<>();
    /** What each device reported: register/device, its referrer and its push events. */
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<Integer, Map<User, Integer>> drawEntries = new HashMap<>();
    private final Map<Integer, Integer> rewardUses = new HashMap<>();

    public ApiState(JsonObject seed, String base) throws IOException {
        this.seed = seed;
        this.base = base;
        this.pageSize = seed.get("page_size").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("posts"))
            seedPost(e.getAsJsonObject());
    }

    /**
     * A post of seed.json, such as a step post that the app cannot publish. Its author is a seed
     * user who has no password; its images and step images are art paths.
     */
    private void seedPost(JsonObject s) throws IOException {
        String nick = s.get("user").getAsString();
        User u = findUser(x -> x.nick.equals(nick));
        if (u == null) {
            u = newUser(nick + "@example.com");
            u.nick = nick;
        }
        Post p = new Post(++lastId, u);
        p.type = s.get("type").getAsInt();
        p.template = find("types", "id", p.type).get("template").getAsInt();
        p.category = s.get("category").getAsInt();
        p.title = s.get("title").getAsString();
        p.description = s.get("description").getAsString();
        for (JsonElement image : s.getAsJsonArray("images"))
            p.pictures.add(storePicture(art(image.getAsString()).body));
        p.parts = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("parts")) {
            JsonObject part = e.getAsJsonObject().deepCopy();
            if (part.has("image"))
                part.add("image", pic(storePicture(art(part.get("image").getAsString()).body)));
            p.parts.add(part);
        }
        posts.add(p);
    }

    // ---------------------------------------------------------------- dispatch

    public synchronized Reply handle(Request r) {
        String path = r.path;
        try {
            if (path.startsWith("pictures/"))
                return picture(path);
            if (path.startsWith("art/"))
                return art(path);
            if (path.startsWith("download/"))
                return download(path);
            if (path.startsWith("legacy/"))
                return Reply.json(200, legacy(path.substring(7)));
            if (path.startsWith("user/profile/nick/"))
                return Reply.json(200, profile(r, path.substring(18)));
            if (path.startsWith("register/push"))
                return Reply.json(200, deviceEvent(r, path.substring(13)));
            JsonObject reply;
            switch (path) {
                case "init": reply = init(r); break;
                case "ranking": reply = ranking(r); break;
                case "user/inapppurchase": reply = inAppPurchase(r); break;
                case "content/search": reply = search(r); break;
                case "content/deletecomment": reply = deleteComment(r); break;
                case "content/delete": reply = deletePost(r); break;
                case "content/getcomments": reply = getComments(r); break;
                case "content/download": reply = downloadLink(r); break;
                case "content/item": reply = item(r); break;
                case "content/featured": reply = list(r, true); break;
                case "content/timeline": reply = list(r, false); break;
                case "content/getrelateds": reply = getRelateds(r); break;
                case "content/likecomment": reply = likeComment(r); break;
                case "content/like": reply = likePost(r); break;
                case "content/navigate": reply = navigate(r); break;
                case "content/report": reply = reportContent(r); break;
                case "content/shared": reply = shared(r); break;
                case "content/update": reply = updatePost(r); break;
                case "content/comment": reply = comment(r); break;
                case "content/upload": reply = upload(r); break;
                case "content/vote": reply = vote(r); break;
                case "draws/get": reply = getDraws(r); break;
                case "draws/participate": reply = participate(r); break;
                case "login/authorize": reply = login(r); break;
                case "login/social": reply = socialLogin(r); break;
                case "login/logout": reply = logout(r); break;
                case "login/signup": reply = signup(r); break;
                case "register/device": reply = registerDevice(r); break;
                case "register/unregister": reply = unregisterDevice(r); break;
                case "register/referrer": reply = deviceEvent(r, "referrer"); break;
                case "rewards/list": reply = listRewards(r); break;
                case "rewards/redeem": reply = redeem(r); break;
                case "saved/get": reply = getSaved(r); break;
                case "saved/createfolder": reply = createFolder(r); break;
                case "saved/add": reply = addSaved(r); break;
                case "saved/changefolder": reply = renameFolder(r); break;
                case "saved/movepost": reply = moveSaved(r); break;
                case "saved/removefolder": reply = removeFolder(r); break;
                case "saved/remove": reply = removeSaved(r); break;
                case "user/follow": reply = follow(r); break;
                case "user/pointslog": reply = pointsLog(r); break;
                case "user/changenick": reply = changeNick(r); break;
                case "user/changepassword": reply = changePassword(r); break;
                case "user/changemail": reply = changeMail(r); break;
                case "user/cancelaccount": reply = cancelAccount(r); break;
                case "user/managenotifications": reply = notificationSettings(r); break;
                case "user/pointstable": reply = pointsTable(r); break;
                case "user/medals": reply = userMedals(r); break;
                case "user/posts": reply = userPosts(r); break;
                case "user/following": reply = userFollows(r, "following"); break;
                case "user/followers": reply = userFollows(r, "followers"); break;
                case "user/suggest": reply = suggest(r); break;
                case "user/block": reply = block(r); break;
                case "user/edit": reply = edit(r); break;
                case "user/updateimage": reply = updateImage(r); break;
                case "user/notifications": reply = notifications(r); break;
                case "user/report": reply = reportUser(r); break;
                default: throw new NotFound("Unknown path " + path);
            }
            return Reply.json(200, reply);
        } catch (Refusal e) {
            return Reply.json(200, obj("status", 0, "msg", e.getMessage(), "field", e.field));
        } catch (NotFound e) {
            return Reply.json(404, obj("status", 0, "msg", e.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            return Reply.json(500, obj("status", 0, "msg", String.valueOf(e)));
        }
    }

    // ---------------------------------------------------------------- start, sessions

    private JsonObject init(Request r) {
        if (r.i("app_version", 0) < seed.get("min_app_version").getAsInt())
            return obj("stop_loading", 1, "splash", seed.get("update_splash"));
        User me = sessions.get(r.p("token"));
        JsonObject o = new JsonObject();
        JsonObject versions = seed.getAsJsonObject("versions");
        String[][] catalogs = {{"categories", "categories", "cat_version"}, {"types", "types", "types_version"},
                {"medals_info", "medals", "medals_version"}, {"filters", "filters", "filters_version"}};
        for (String[] c : catalogs) {
            int version = versions.get(c[2]).getAsInt();
            if (r.i(c[2], 0) != version) {
                o.add(c[0], catalog(c[1]));
                o.addProperty(c[2], version);
            }
        }
        JsonObject splash = seed.getAsJsonObject("splash");
        if (splash != null && splash.get("id").getAsInt() > r.i("last_splash", 0))
            o.add("splash", splash);
        if (me != null) {
            o.add("profile", ownProfile(me, r.p("token")));
            put(o, "must_create_profile", me.nick.isEmpty());
            long seen = parseDate(r.p("last_notification"));
            put(o, "has_notifications", me.notes.stream().anyMatch(n -> n.time / 1000 * 1000 > seen));
        }
        o.add("featured", page(ranked(me, true, false), r, me));
        o.add("app_features", seed.get("features"));
        JsonObject draw = openDraw();
        if (draw != null)
            o.add("current_draw", drawJson(draw, me));
        if (me != null && !me.nick.isEmpty())
            award(me, "login", o);
        return o;
    }

    private JsonObject login(Request r) {
        // A password is taken from a POST body only, never from a URL.
        if (!r.method.equals("POST"))
            throw new Refusal("Please update the app to log in");
        String who = str(r, "email").toLowerCase(Locale.ROOT);
        User u = who.isEmpty() ? null : findUser(x -> x.cancelled == 0 && x.password != null
                && (x.nick.equalsIgnoreCase(who) || x.mail.equalsIgnoreCase(who)));
        if (u == null || !u.password.equals(r.p("password")))
            throw new Refusal("Wrong nick, e-mail or password");
        return session(u, r, new JsonObject());
    }

    private JsonObject socialLogin(Request r) {
        boolean google = !isBlank(r.p("google_id"));
        String id = google ? r.p("google_id") : r.p("fb_id"), mail = str(r, "email");
        if (isBlank(id))
            throw new Refusal("No account id received");
        User u = findUser(x -> x.cancelled == 0 && id.equals(google ? x.googleId : x.fbId));
        if (u == null && !mail.isEmpty())
            u = findUser(x -> x.cancelled == 0 && x.mail.equalsIgnoreCase(mail));
        JsonObject reply = new JsonObject();
        if (u == null) {
            u = newUser(mail);
            award(u, "signup", reply);
        }
        if (google)
            u.googleId = id;
        else
            u.fbId = id;
        // The account's photo stands for the avatar until the user uploads one (see avatarUrl).
        if (!isBlank(r.p("image")))
            u.photo = r.p("image");
        return session(u, r, reply);
    }

    private JsonObject signup(Request r) {
        if (!r.method.equals("POST"))
            throw new Refusal("Please update the app to sign up");
        String mail = str(r, "email").trim();
        if (!MAIL.matcher(mail).matches())
            throw new Refusal("This e-mail address is not valid");
        if (str(r, "password").length() < 6)
            throw new Refusal("The password needs at least 6 characters");
        if (findUser(x -> x.mail.equalsIgnoreCase(mail)) != null)
            throw new Refusal("This e-mail address is already registered");
        User u = newUser(mail);
        u.password = r.p("password");
        JsonObject reply = new JsonObject();
        award(u, "signup", reply);
        return session(u, r, reply);
    }

    private JsonObject logout(Request r) {
        String device = str(r, "device_id");
        sessionDevices.entrySet().removeIf(e -> {
            if (!e.getValue().equals(device))
                return false;
            sessions.remove(e.getKey());
            return true;
        });
        return ok();
    }

    private User newUser(String mail) {
        User u = new User(++lastId);
        u.mail = mail;
        users.add(u);
        JsonObject welcome = seed.getAsJsonObject("welcome_note");
        Note note = new Note(null, welcome.get("description").getAsString(), artUrl(welcome.get("image").getAsString()), "dialog");
        note.customText = welcome.get("custom_text").getAsString();
        u.notes.add(note);
        return u;
    }

    private JsonObject session(User u, Request r, JsonObject reply) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes)
            token.append(String.format("%02x", b));
        sessions.put(token.toString(), u);
        sessionDevices.put(token.toString(), str(r, "device_id"));
        reply.add("profile", ownProfile(u, token.toString()));
        put(reply, "must_create_profile", u.nick.isEmpty());
        // A user reported by three others is banned: the login answers with the reason.
        if (u.reports.size() >= 3)
            put(reply, "banned", "Your account is suspended after reports from other users");
        return reply;
    }

    /** The caller if a token was sent; a token that matches no session is refused. */
    private User viewer(Request r) {
        String token = r.p("token");
        if (isBlank(token))
            return null;
        User u = sessions.get(token);
        if (u == null)
            throw new Refusal("Your session has expired, please log in again");
        return u;
    }

    private User me(Request r) {
        User u = viewer(r);
        if (u == null)
            throw new Refusal("Please log in first");
        return u;
    }

    /** A logged-in user who has already chosen a nick. */
    private User member(Request r) {
        User u = me(r);
        if (u.nick.isEmpty())
            throw new Refusal("Please create your profile first");
        return u;
    }

    // ---------------------------------------------------------------- posts

    private JsonObject list(Request r, boolean featured) {
        User me = viewer(r);
        return obj("posts", page(ranked(me, featured, "1".equals(r.p("network"))), r, me));
    }

    /** Featured: most liked, commented and shared first; timeline: newest first. */
    private List<Post> ranked(User me, boolean featured, boolean network) {
        List<Post> list = visiblePosts(me, p -> !network || (me != null && (p.user == me || me.following.contains(p.user))));
        if (featured)
            list.sort(Comparator.comparingInt((Post p) -> -(p.likers.size() + countComments(p) + p.shares)));
        return list;
    }

    private JsonObject item(Request r) {
        User me = viewer(r);
        Post p = post(r.i("post_id", 0), me);
        return obj("post", postJson(p, me), "comments", commentPage(p, 1, me), "relateds", page(relateds(p, me), r, me));
    }

    private JsonObject getRelateds(Request r) {
        User me = viewer(r);
        Post p = post(r.i("post_id", 0), me);
        return obj("relateds", page(relateds(p, me), r, me));
    }

    /** Other posts of the same category, or of the same type when the post has no category. */
    private List<Post> relateds(Post p, User me) {
        return visiblePosts(me, x -> x != p && (p.category > 0 ? x.category == p.category : x.type == p.type));
    }

    private JsonObject search(Request r) {
        User me = viewer(r);
        String q = str(r, "query").trim().toLowerCase(Locale.ROOT);
        List<Post> found = visiblePosts(me, p -> (p.title + " " + p.description).toLowerCase(Locale.ROOT).contains(q));
        List<JsonElement> people = users.stream()
                .filter(u -> u.cancelled == 0 && !u.nick.isEmpty() && !blockedBetween(me, u)
                        && u.nick.toLowerCase(Locale.ROOT).contains(q))
                .limit(pageSize).map(u -> userSimple(u, me)).collect(Collectors.toList());
        return obj("posts", page(found, r, me), "users", arr(people));
    }

    private JsonObject navigate(Request r) {
        User me = viewer(r);
        Map<String, Integer> facets = new HashMap<>();
        for (String facet : str(r, "facets").split(",")) {
            String[] kv = facet.split(":");
            if (kv.length == 2 && filter(kv[0]) != null && kv[1].trim().matches("-?\\d+"))
                facets.put(kv[0], Integer.parseInt(kv[1].trim()));
        }
        List<Post> found = visiblePosts(me, p -> facets.entrySet().stream()
                .allMatch(f -> fieldValue(p, filter(f.getKey())) == f.getValue()));
        // Each filter comes back with only the options that some matching post has.
        JsonArray navigators = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("filters")) {
            JsonObject f = e.getAsJsonObject();
            JsonArray options = new JsonArray();
            for (JsonElement option : f.getAsJsonArray("options")) {
                int value = option.getAsJsonObject().get("value").getAsInt();
                if (found.stream().anyMatch(p -> fieldValue(p, f) == value))
                    options.add(convert(option.getAsJsonObject(), "value", "description", "image"));
            }
            if (options.size() > 0)
                navigators.add(obj("name", f.get("name"), "description", f.get("description"), "options", options));
        }
        return obj("posts", page(found, r, me), "navigators", navigators);
    }

    private JsonObject filter(String name) {
        for (JsonElement e : seed.getAsJsonArray("filters"))
            if (e.getAsJsonObject().get("name").getAsString().equals(name))
                return e.getAsJsonObject();
        return null;
    }

    private static int fieldValue(Post p, JsonObject filter) {
        switch (filter.get("field").getAsString()) {
            case "category": return p.category;
            case "type": return p.type;
            case "all_with_camera": return p.camera ? 1 : 0;
            default: return Integer.MIN_VALUE;
        }
    }

    private JsonObject upload(Request r) throws IOException {
        User me = me(r);
        JsonObject errors = new JsonObject();
        JsonObject type = find("types", "id", r.i("type", -1));
        int template = type == null ? 0 : type.get("template").getAsInt();
        int count = r.i("num_pictures", 0);
        if (me.nick.isEmpty())
            errors.addProperty("user", "Please create your profile first");
        if (type == null || type.get("can_publish").getAsInt() == 0)
            errors.addProperty("type", "This kind of post cannot be published");
        else if (template == 3 ? count < 2 || count > 4 : count < 1)
            errors.addProperty("pictures", template == 3 ? "Add between 2 and 4 pictures" : "Add at least one picture");
        String title = str(r, "title").trim(), description = str(r, "description").trim();
        if (title.isEmpty() || title.length() > 100)
            errors.addProperty("title", "The title must have between 1 and 100 characters");
        if (description.isEmpty())
            errors.addProperty("description", "Write a description");
        int category = r.i("category", -1);
        if (r.p("category") != null && find("categories", "id", category) == null)
            errors.addProperty("category", "Unknown category");
        List<Integer> stored = new ArrayList<>();
        for (int i = 0; i < count && errors.size() == 0; i++) {
            Integer n = storePicture(r.files.get("picture_" + i));
            if (n == null)
                errors.addProperty("pictures", "Picture " + (i + 1) + " could not be read");
            stored.add(n);
        }
        if (errors.size() > 0)
            return obj("error", errors);
        Post p = new Post(++lastId, me);
        p.type = type.get("id").getAsInt();
        p.template = template;
        p.category = category;
        p.title = title;
        p.description = description;
        p.camera = r.i("all_with_camera", 0) == 1;
        p.pictures.addAll(stored);
        posts.add(p);
        return award(me, "upload", new JsonObject());
    }

    private JsonObject updatePost(Request r) {
        User me = member(r);
        Post p = post(r.i("post_id", 0), me);
        if (p.user != me)
            throw new Refusal("Only the author can edit this post");
        JsonObject errors = new JsonObject();
        String title = str(r, "title").trim(), description = str(r, "description").trim();
        if (title.isEmpty() || title.length() > 100)
            errors.addProperty("title", "The title must have between 1 and 100 characters");
        if (description.isEmpty())
            errors.addProperty("description", "Write a description");
        if (errors.size() > 0)
            return obj("error", errors);
        p.title = title;
        p.description = description;
        return ok();
    }

    private JsonObject deletePost(Request r) {
        User me = member(r);
        Post p = post(r.i("post_id", 0), me);
        if (p.user != me)
            throw new Refusal("Only the author can delete this post");
        p.deleted = true;
        return ok();
    }

    private JsonObject likePost(Request r) {
        User me = member(r);
        Post p = livePost(r.i("post_id", 0), me);
        boolean liked = !p.likers.remove(me);
        JsonObject reply = obj("liking", liked);
        if (!liked)
            return reply;
        p.likers.add(me);
        notify(p.user, me, "like", "New like from @" + me.nick + " on \"" + p.title + "\"", picUrl(p.pictures.get(0)),
                "/post/" + p.id);
        return award(me, "like", reply);
    }

    private JsonObject vote(Request r) {
        User me = member(r);
        Post p = post(r.i("post_id", 0), me);
        int vote = r.i("vote", -1);
        if (p.template != 3)
            throw new Refusal("This post has no vote");
        if (vote < 0 || vote >= p.pictures.size())
            throw new Refusal("Unknown option");
        boolean first = p.votes.put(me, vote) == null;
        JsonObject reply = obj("votes", votes(p));
        return first ? award(me, "vote", reply) : reply;
    }

    private JsonObject shared(Request r) {
        User me = viewer(r);
        Post p = livePost(r.i("post_id", 0), me);
        p.shares++;
        return me == null ? ok() : award(me, "share", new JsonObject());
    }

    private JsonObject reportContent(Request r) {
        User me = me(r);
        int reason = r.i("reason", 0);
        if (r.p("post_id") != null)
            livePost(r.i("post_id", 0), me).reports.put(me, reason);
        else
            liveComment(r.i("comment_id", 0), me).reports.put(me, reason);
        return ok();
    }

    private JsonObject downloadLink(Request r) {
        Post p = post(r.i("post_id", 0), null);
        return obj("url", base + "/download/" + p.id + ".pdf");
    }

    // ---------------------------------------------------------------- comments

    private JsonObject getComments(Request r) {
        User me = viewer(r);
        return obj("comments", commentPage(post(r.i("post_id", 0), me), r.i("page", 1), me));
    }

    private JsonObject comment(Request r) throws IOException {
        User me = member(r);
        Post p = livePost(r.i("post_id", 0), me);
        String text = str(r, "comment").trim();
        if (text.isEmpty())
            throw new Refusal("Write a comment first");
        Comment parent = null;
        if (r.p("answering") != null) {
            parent = liveComment(r.i("answering", 0), me);
            if (parent.post != p)
                throw new Refusal("This comment belongs to another post");
            if (parent.parent != null)
                parent = parent.parent;
        }
        Integer picture = null;
        if (r.i("num_pictures", 0) > 0 && (picture = storePicture(r.files.get("picture_0"))) == null)
            throw new Refusal("The picture could not be read");
        Comment c = new Comment(++lastId, p, me, parent, text, picture);
        comments.put(c.id, c);
        (parent == null ? p.comments : parent.answers).add(c);
        String link = "/post/" + p.id, image = picUrl(p.pictures.get(0));
        notify(p.user, me, "comment", "New comment from @" + me.nick + " on \"" + p.title + "\": " + text, image, link);
        if (parent != null && parent.user != p.user)
            notify(parent.user, me, "comment", "New answer from @" + me.nick + " to your comment: " + text, image, link);
        return award(me, "comment", new JsonObject());
    }

    private JsonObject deleteComment(Request r) {
        User me = member(r);
        Comment c = liveComment(r.i("comment_id", 0), me);
        if (c.user != me && c.post.user != me)
            throw new Refusal("You cannot delete this comment");
        c.deleted = true;
        return ok();
    }

    private JsonObject likeComment(Request r) {
        User me = member(r);
        Comment c = liveComment(r.i("comment_id", 0), me);
        if (!c.likers.remove(me))
            c.likers.add(me);
        return obj("liking", c.likers.contains(me));
    }

    /** Top-level comments newest first, each with its answers oldest first. */
    private JsonArray commentPage(Post p, int page, User me) {
        List<Comment> top = new ArrayList<>();
        for (Comment c : p.comments)
            if (visible(c, me))
                top.add(0, c);
        JsonArray out = new JsonArray();
        numbered(top.stream(), page).forEach(c -> out.add(commentJson(c, me)));
        return out;
    }

    // ---------------------------------------------------------------- users

    private JsonObject profile(Request r, String nick) {
        User me = viewer(r);
        User u = byNick(nick);
        if (me != null && me.blocked.contains(u))
            return obj("blocked", 1, "msg", "You have blocked " + u.nick, "can_unblock", 1);
        if (me != null && u.blocked.contains(me))
            return obj("blocked", 1, "msg", "This profile is not available", "can_unblock", 0);
        return obj("profile", userFull(u, me));
    }

    private JsonObject userPosts(Request r) {
        User me = viewer(r);
        User u = byNick(str(r, "nick"));
        JsonArray out = new JsonArray();
        numbered(visiblePosts(me, p -> p.user == u).stream(), r.i("page", 1)).forEach(p -> out.add(postJson(p, me)));
        return obj("posts", out, "profile", userFull(u, me));
    }

    private JsonObject userFollows(Request r, String mode) {
        User me = viewer(r);
        User u = byNick(str(r, "nick"));
        JsonArray out = new JsonArray();
        numbered((mode.equals("following") ? u.following : u.followers).stream(), r.i("page", 1))
                .forEach(x -> out.add(userSimple(x, me)));
        return obj(mode, out, "profile", userFull(u, me));
    }

    private JsonObject userMedals(Request r) {
        User me = viewer(r);
        User u = byNick(str(r, "nick"));
        return obj("medals", arr(u.medals), "profile", userFull(u, me));
    }

    /** Friends from Facebook first, then the most followed; never oneself, followed or blocked users. */
    private JsonObject suggest(Request r) {
        User me = viewer(r);
        Set<String> facebook = new HashSet<>(Arrays.asList(str(r, "facebook_ids").split(",")));
        List<JsonElement> out = users.stream()
                .filter(u -> u != me && u.cancelled == 0 && !u.nick.isEmpty() && !blockedBetween(me, u)
                        && (me == null || !me.following.contains(u)))
                .sorted(Comparator.comparing((User u) -> !facebook.contains(u.fbId))
                        .thenComparing(u -> -u.followers.size()).thenComparing(u -> -u.points))
                .limit(pageSize).map(u -> userFull(u, me)).collect(Collectors.toList());
        return obj("users", arr(out));
    }

    private JsonObject follow(Request r) {
        User me = member(r);
        User u = other(me, r);
        if (blockedBetween(me, u))
            throw new Refusal("You cannot follow this user");
        JsonObject reply = new JsonObject();
        if (me.following.remove(u)) {
            u.followers.remove(me);
            put(reply, "following", false);
            return reply;
        }
        me.following.add(u);
        u.followers.add(me);
        put(reply, "following", true);
        notify(u, me, "follow", "Followed by @" + me.nick, avatarUrl(me), "/user/" + me.nick);
        return award(me, "follow", reply);
    }

    private JsonObject block(Request r) {
        User me = me(r);
        User u = other(me, r);
        boolean blocked = me.blocked.add(u);
        if (blocked) {
            me.following.remove(u);
            u.followers.remove(me);
            u.following.remove(me);
            me.followers.remove(u);
        } else {
            me.blocked.remove(u);
        }
        return obj("new_blocked", blocked);
    }

    private JsonObject reportUser(Request r) {
        User me = me(r);
        other(me, r).reports.put(me, r.i("reason", 0));
        return ok();
    }

    /** The user named by the "nick" parameter, who must not be the caller. */
    private User other(User me, Request r) {
        User u = findUser(x -> x.cancelled == 0 && x.nick.equalsIgnoreCase(str(r, "nick")) && !x.nick.isEmpty());
        if (u == null)
            throw new Refusal("This user does not exist");
        if (u == me)
            throw new Refusal("That is your own profile");
        return u;
    }

    /** user/edit/: a GET loads the own profile, a POST saves it. An unknown token gets HTTP 404. */
    private JsonObject edit(Request r) {
        User me = sessions.get(r.p("token"));
        if (me == null)
            throw new NotFound("Invalid token");
        if (r.method.equals("GET"))
            return obj("profile", ownProfile(me, r.p("token")));
        JsonObject reply = new JsonObject();
        boolean firstNick = r.p("nick") != null && me.nick.isEmpty();
        if (r.p("nick") != null)
            checkNick(me, r.p("nick"));
        if (r.p("mail") != null)
            checkMail(me, r.p("mail"));
        User referrer = null;
        if (!str(r, "referrer").isEmpty()) {
            referrer = findUser(x -> x.cancelled == 0 && !x.nick.isEmpty() && x.nick.equalsIgnoreCase(r.p("referrer")));
            if (referrer == null || referrer == me)
                throw new Refusal("Nobody with this nick can be your referrer", "referrer");
        }
        JsonObject attributes = JsonParser.parseString(r.params.getOrDefault("attributes", "{}")).getAsJsonObject();
        if (r.p("nick") != null)
            me.nick = r.p("nick").trim();
        if (r.p("mail") != null)
            me.mail = r.p("mail").trim();
        for (String field : PROFILE_FIELDS)
            if (r.p(field) != null)
                me.fields.put(field, r.p(field));
        for (Map.Entry<String, JsonElement> a : attributes.entrySet())
            me.attributes.put(a.getKey(), a.getValue().isJsonNull() ? "" : a.getValue().getAsString());
        if (firstNick)
            award(me, "profile", reply);
        if (firstNick && referrer != null)
            award(referrer, "referral", new JsonObject());
        return reply;
    }

    private void checkNick(User me, String nick) {
        if (!NICK.matcher(nick.trim()).matches())
            throw new Refusal("A nick has 3 to 30 letters, digits, '.', '_' or '-'", "nick");
        if (findUser(x -> x != me && x.nick.equalsIgnoreCase(nick.trim())) != null)
            throw new Refusal("This nick is already taken", "nick");
    }

    private void checkMail(User me, String mail) {
        if (!MAIL.matcher(mail.trim()).matches())
            throw new Refusal("This e-mail address is not valid", "mail");
        if (findUser(x -> x != me && x.mail.equalsIgnoreCase(mail.trim())) != null)
            throw new Refusal("This e-mail address is already registered", "mail");
    }

    private JsonObject updateImage(Request r) throws IOException {
        User me = me(r);
        Integer n = storePicture(r.files.get("picture_0"));
        if (n == null)
            throw new Refusal("The picture could not be read");
        me.image = n;
        return obj("url", picUrl(n) + "?" + n);
    }

    private JsonObject changeNick(Request r) {
        User me = me(r);
        checkNick(me, str(r, "nick"));
        me.nick = r.p("nick").trim();
        return ok();
    }

    private JsonObject changeMail(Request r) {
        User me = me(r);
        checkMail(me, str(r, "mail"));
        me.mail = r.p("mail").trim();
        return ok();
    }

    private JsonObject changePassword(Request r) {
        User me = me(r);
        if (str(r, "password").length() < 6)
            throw new Refusal("The password needs at least 6 characters");
        me.password = r.p("password");
        return ok();
    }

    /** The account goes at once: its sessions, follows and content disappear from every reply. */
    private JsonObject cancelAccount(Request r) {
        User me = me(r);
        me.cancelled = System.currentTimeMillis();
        sessions.values().removeIf(u -> u == me);
        sessionDevices.keySet().retainAll(sessions.keySet());
        for (User u : users) {
            u.following.remove(me);
            u.followers.remove(me);
        }
        return obj("date", DATE.format(Instant.ofEpochMilli(me.cancelled)));
    }

    private JsonObject notifications(Request r) {
        User me = me(r);
        JsonArray out = new JsonArray();
        for (Note n : newestFirst(me.notes))
            out.add(obj("title", n.title, "description", n.description, "image", obj("url", n.image),
                    "deeplink", n.deeplink, "date", DATE.format(Instant.ofEpochMilli(n.time)), "custom_text", n.customText));
        return obj("notifications", out);
    }

    private JsonObject notificationSettings(Request r) {
        User me = me(r);
        JsonObject names = seed.getAsJsonObject("notification_settings");
        if (r.method.equals("GET")) {
            JsonObject out = new JsonObject();
            for (String name : names.keySet())
                out.add(name, obj("label", names.get(name), "active", me.settings.getOrDefault(name, true)));
            return obj("notifications", out);
        }
        boolean changed = false;
        for (String name : names.keySet())
            if (r.p(name) != null) {
                me.settings.put(name, "1".equals(r.p(name)));
                changed = true;
            }
        if (!changed)
            throw new Refusal("Unknown notification setting");
        return ok();
    }

    private void notify(User to, User from, String setting, String text, String image, String link) {
        if (to != from && to.cancelled == 0 && !blockedBetween(to, from) && to.settings.getOrDefault(setting, true))
            to.notes.add(new Note(from.nick, text, image, link));
    }

    // ---------------------------------------------------------------- points, medals, rewards, draws

    /**
     * Counts the action, gives the points of its rule (within the rule's daily limit) and the
     * medals whose count it reaches, and adds "points" and "medals" to the reply.
     */
    private JsonObject award(User u, String action, JsonObject reply) {
        int count = u.actions.merge(action, 1, Integer::sum);
        JsonObject rule = find("point_rules", "action", action);
        if (rule != null) {
            int daily = rule.get("daily").getAsInt();
            String today = DAY.format(Instant.now());
            long done = u.log.stream()
                    .filter(e -> action.equals(e.action) && DAY.format(Instant.ofEpochMilli(e.time)).equals(today)).count();
            if (daily == 0 || done < daily) {
                int points = rule.get("points").getAsInt();
                addPoints(u, points, rule.get("name").getAsString(), artUrl(rule.get("image").getAsString()), action);
                reply.add("points", obj("description", rule.get("name"), "points", points));
            }
        }
        JsonArray medals = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("medals")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("action").getAsString().equals(action) && count >= m.get("count").getAsInt()
                    && u.medals.add(m.get("id").getAsInt()))
                medals.add(m.get("id").getAsInt());
        }
        if (medals.size() > 0)
            reply.add("medals", medals);
        return reply;
    }

    private void addPoints(User u, int points, String name, String image, String action) {
        u.points += points;
        u.log.add(new LogEntry(points, u.points, name, image, action));
    }

    private JsonObject pointsLog(Request r) {
        User me = me(r);
        JsonArray out = new JsonArray();
        for (LogEntry e : newestFirst(me.log))
            out.add(obj("date", DATE.format(Instant.ofEpochMilli(e.time)), "points", e.points,
                    "current_points", e.current, "name", e.name, "image", e.image));
        return obj("user_points", me.points, "user_log", out);
    }

    private JsonObject pointsTable(Request r) {
        User me = viewer(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("point_rules")) {
            JsonObject rule = e.getAsJsonObject();
            out.add(obj("description", rule.get("name"), "points", rule.get("points"), "daily", rule.get("daily")));
        }
        return obj("points", out, "user_points", me == null ? 0 : me.points);
    }

    private JsonObject ranking(Request r) {
        User me = viewer(r);
        List<JsonElement> people = users.stream().filter(u -> u.cancelled == 0 && !u.nick.isEmpty())
                .sorted(Comparator.comparingInt(u -> -u.points)).limit(pageSize)
                .map(u -> obj("id", u.id, "nick", u.nick, "image", avatar(u), "score", u.points))
                .collect(Collectors.toList());
        List<JsonElement> best = visiblePosts(me, p -> true).stream()
                .sorted(Comparator.comparingInt(p -> -p.likers.size())).limit(pageSize)
                .map(p -> obj("id", p.id, "title", p.title, "image", pic(p.pictures.get(0)), "score", p.likers.size()))
                .collect(Collectors.toList());
        return obj("users", arr(people), "posts", arr(best));
    }

    private JsonObject listRewards(Request r) {
        User me = viewer(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("rewards")) {
            JsonObject reward = e.getAsJsonObject();
            int id = reward.get("id").getAsInt(), max = reward.get("max_times").getAsInt();
            int used = rewardUses.getOrDefault(id, 0);
            JsonObject o = convert(reward, "id", "points", "name", "short_description", "long_description", "by_mail",
                    "max_times");
            for (String url : new String[]{"url_logo", "url_image", "redemption_url"})
                o.addProperty(url, artUrl(reward.get(url).getAsString()));
            put(o, "used_times", used);
            put(o, "available", max == 0 || used < max);
            out.add(o);
        }
        return me == null ? obj("rewards", out) : obj("rewards", out, "user_points", me.points, "user_mail", me.mail);
    }

    private JsonObject redeem(Request r) {
        User me = me(r);
        JsonObject reward = find("rewards", "id", r.i("reward_id", -1));
        if (reward == null)
            throw new Refusal("This reward does not exist");
        int id = reward.get("id").getAsInt(), cost = reward.get("points").getAsInt(), max = reward.get("max_times").getAsInt();
        boolean byMail = reward.get("by_mail").getAsInt() != 0;
        if (max != 0 && rewardUses.getOrDefault(id, 0) >= max)
            throw new Refusal("This reward is sold out");
        if (me.points < cost)
            throw new Refusal("You need " + cost + " points for this reward and you have " + me.points);
        if (byMail && me.mail.isEmpty())
            throw new Refusal("Add an e-mail address to your account first");
        rewardUses.merge(id, 1, Integer::sum);
        me.rewards++;
        addPoints(me, -cost, reward.get("name").getAsString(), artUrl(reward.get("url_logo").getAsString()), "reward");
        if (byMail)
            return obj("msg", "We will write to " + me.mail + " about your " + reward.get("name").getAsString());
        return obj("msg", "Here is your code", "coupon", String.format("R%d-%d-%04X", id, me.id, random.nextInt(0x10000)));
    }

    private JsonObject getDraws(Request r) {
        User me = viewer(r);
        JsonArray future = new JsonArray(), previous = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("draws")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("from_days").getAsInt() > today())
                future.add(drawJson(d, me));
            else if (d.get("to_days").getAsInt() <= today())
                previous.add(drawJson(d, me));
        }
        JsonObject current = openDraw();
        JsonObject o = obj("current", current == null ? null : drawJson(current, me), "future", future, "previous", previous);
        if (me != null) {
            put(o, "user_points", me.points);
            put(o, "user_mail", me.mail);
        }
        return o;
    }

    private JsonObject participate(Request r) {
        User me = me(r);
        JsonObject draw = openDraw();
        int amount = r.i("participations", 0);
        if (draw == null || draw.get("id").getAsInt() != r.i("draw_id", -1))
            throw new Refusal("This draw is not open");
        if (amount < 1)
            throw new Refusal("Choose how many times to take part");
        if (me.points < amount)
            throw new Refusal("You need " + amount + " points and you have " + me.points);
        drawEntries.computeIfAbsent(draw.get("id").getAsInt(), k -> new LinkedHashMap<>()).merge(me, amount, Integer::sum);
        addPoints(me, -amount, draw.get("name").getAsString(), artUrl(draw.get("url_image").getAsString()), "draw");
        return award(me, "draw", ok());
    }

    /** Days since the server started; seed draws give their dates as such offsets. */
    private double today() {
        return (System.currentTimeMillis() - started) / 86_400_000.0;
    }

    /** The seed draw open now, or null. */
    private JsonObject openDraw() {
        for (JsonElement e : seed.getAsJsonArray("draws")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("from_days").getAsInt() <= today() && today() < d.get("to_days").getAsInt())
                return d;
        }
        return null;
    }

    /** A closed draw's winner is drawn among its entries, weighted by participations, seeded by its id. */
    private JsonObject drawJson(JsonObject d, User me) {
        int id = d.get("id").getAsInt();
        Map<User, Integer> entries = drawEntries.getOrDefault(id, Map.of());
        String winner = null;
        if (d.get("to_days").getAsInt() <= today() && !entries.isEmpty()) {
            int ticket = new java.util.Random(id).nextInt(entries.values().stream().mapToInt(Integer::intValue).sum());
            for (Map.Entry<User, Integer> e : entries.entrySet())
                if ((ticket -= e.getValue()) < 0 && winner == null)
                    winner = e.getKey().nick;
        }
        return obj("id", id, "name", d.get("name"), "description", d.get("description"),
                "url_image", artUrl(d.get("url_image").getAsString()),
                "date_from", DATE.format(Instant.ofEpochMilli(started + d.get("from_days").getAsLong() * 86_400_000L)),
                "date_to", DATE.format(Instant.ofEpochMilli(started + d.get("to_days").getAsLong() * 86_400_000L)),
                "winner", winner, "user_participations", me == null ? null : entries.getOrDefault(me, 0));
    }

    // ---------------------------------------------------------------- saved posts

    private JsonObject getSaved(Request r) {
        User me = me(r);
        int folder = folder(me, r.i("folder_id", 0));
        JsonArray posts = new JsonArray();
        for (int id : newestFirst(me.saved.getOrDefault(folder, new LinkedHashSet<>()))) {
            Post p = postById(id);
            if (p != null && visible(p, me))
                posts.add(postJson(p, me));
        }
        JsonArray folders = new JsonArray();
        if (folder == 0)
            me.folders.forEach((id, name) -> folders.add(obj("id", id, "name", name)));
        JsonObject current = folder == 0 ? null : obj("id", folder, "name", me.folders.get(folder));
        return obj("current_folder", current, "folders", folders, "posts", posts);
    }

    private JsonObject createFolder(Request r) {
        User me = me(r);
        me.folders.put(++lastId, folderName(r));
        return ok();
    }

    private JsonObject renameFolder(Request r) {
        User me = me(r);
        int folder = folder(me, r.i("folder_id", -1));
        if (folder == 0)
            throw new Refusal("The main folder cannot be renamed");
        me.folders.put(folder, folderName(r));
        return ok();
    }

    private JsonObject removeFolder(Request r) {
        User me = me(r);
        int folder = folder(me, r.i("folder_id", -1));
        if (folder == 0)
            throw new Refusal("The main folder cannot be removed");
        me.folders.remove(folder);
        me.saved.remove(folder);
        return ok();
    }

    private JsonObject addSaved(Request r) {
        User me = me(r);
        Post p = livePost(r.i("post_id", 0), me);
        me.saved.computeIfAbsent(folder(me, r.i("folder_id", 0)), k -> new LinkedHashSet<>()).add(p.id);
        return ok();
    }

    private JsonObject moveSaved(Request r) {
        User me = me(r);
        int from = folder(me, r.i("from_folder", -1)), to = folder(me, r.i("to_folder", -1));
        int id = r.i("post_id", 0);
        if (!me.saved.getOrDefault(from, new LinkedHashSet<>()).remove(id))
            throw new Refusal("This post is not in that folder");
        me.saved.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(id);
        return ok();
    }

    private JsonObject removeSaved(Request r) {
        User me = me(r);
        if (!me.saved.getOrDefault(folder(me, r.i("folder_id", 0)), new LinkedHashSet<>()).remove(r.i("post_id", 0)))
            throw new Refusal("This post is not in that folder");
        return ok();
    }

    private static int folder(User me, int id) {
        if (id != 0 && !me.folders.containsKey(id))
            throw new Refusal("This folder does not exist");
        return id;
    }

    private static String folderName(Request r) {
        String name = str(r, "name").trim();
        if (name.isEmpty())
            throw new Refusal("Give the folder a name");
        return name;
    }

    // ---------------------------------------------------------------- devices, purchases, texts

    private JsonObject registerDevice(Request r) {
        JsonObject device = devices.computeIfAbsent(str(r, "device_id"), k -> new JsonObject());
        for (String key : new String[]{"country", "app_version", "os", "register_token"})
            put(device, key, r.p(key));
        return ok();
    }

    private JsonObject unregisterDevice(Request r) {
        devices.remove(str(r, "device_id"));
        return ok();
    }

    /** register/referrer and register/push{received,opened,dismissed}: kept with the device. */
    private JsonObject deviceEvent(Request r, String event) {
        JsonObject device = devices.computeIfAbsent(str(r, "device_id"), k -> new JsonObject());
        if (event.equals("referrer")) {
            device.addProperty("referrer", str(r, "referrer"));
        } else {
            if (!device.has("push"))
                device.add("push", new JsonArray());
            device.getAsJsonArray("push").add(event + ":" + str(r, "tracking_code"));
        }
        return ok();
    }

    private JsonObject inAppPurchase(Request r) {
        me(r).purchases.add(str(r, "in_app"));
        return ok();
    }

    private JsonObject legacy(String what) {
        JsonElement text = seed.getAsJsonObject("legacy").get(what);
        if (text == null)
            throw new NotFound("No section " + what);
        return obj("txt", text);
    }

    // ---------------------------------------------------------------- served files

    private Reply picture(String path) {
        Matcher m = Pattern.compile("pictures/(\\d+)\\.jpg").matcher(path);
        if (!m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > pictures.size())
            throw new NotFound("No picture " + path);
        return new Reply(200, "image/jpeg", pictures.get(Integer.parseInt(m.group(1)) - 1).jpeg);
    }

    /** art/RRGGBB.jpg: a plain 64x64 square of that colour, for the seed's images. */
    private Reply art(String path) throws IOException {
        Matcher m = Pattern.compile("art/([0-9A-Fa-f]{6})\\.jpg").matcher(path);
        if (!m.matches())
            throw new NotFound("No art " + path);
        byte[] jpeg = art.get(m.group(1));
        if (jpeg == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(m.group(1), 16)));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            art.put(m.group(1), jpeg = out.toByteArray());
        }
        return new Reply(200, "image/jpeg", jpeg);
    }

    /** download/{id}.pdf: a one-page PDF with the post's title and description. */
    private Reply download(String path) {
        Matcher m = Pattern.compile("download/(\\d+)\\.pdf").matcher(path);
        Post p = m.matches() ? postById(Integer.parseInt(m.group(1))) : null;
        if (p == null || p.deleted)
            throw new NotFound("No download " + path);
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 50 790 Td 20 TL (" + pdfText(p.title) + ") Tj /F1 11 Tf 14 TL T*");
        for (String line : p.description.split("(?<=\\G.{90})|\n"))
            text.append(" (").append(pdfText(line)).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String pdfText(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray())
            out.append(c > 255 ? '?' : c == '(' || c == ')' || c == '\\' ? "\\" + c : String.valueOf(c));
        return out.toString();
    }

    /** Keeps a picture the app sent as JPEG; null when it is not an image. */
    private Integer storePicture(byte[] data) throws IOException {
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image == null)
            return null;
        if (data.length < 2 || (data[0] & 0xff) != 0xFF || (data[1] & 0xff) != 0xD8) {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            data = out.toByteArray();
        }
        pictures.add(new Pic(data, image.getWidth(), image.getHeight()));
        return pictures.size();
    }

    // ---------------------------------------------------------------- lookups and visibility

    private User findUser(Predicate<User> test) {
        return users.stream().filter(test).findFirst().orElse(null);
    }

    private User byNick(String nick) {
        User u = findUser(x -> x.cancelled == 0 && !x.nick.isEmpty() && x.nick.equalsIgnoreCase(nick));
        if (u == null)
            throw new NotFound("No user " + nick);
        return u;
    }

    private Post postById(int id) {
        return posts.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    /** A post the caller may see, or HTTP 404 (the app's "deleted post"). */
    private Post post(int id, User me) {
        Post p = postById(id);
        if (p == null || !visible(p, me))
            throw new NotFound("This post no longer exists");
        return p;
    }

    /** Like post(), for actions whose parsers only show a message. */
    private Post livePost(int id, User me) {
        Post p = postById(id);
        if (p == null || !visible(p, me))
            throw new Refusal("This post no longer exists");
        return p;
    }

    private Comment liveComment(int id, User me) {
        Comment c = comments.get(id);
        if (c == null || !visible(c, me) || !visible(c.post, me))
            throw new Refusal("This comment no longer exists");
        return c;
    }

    private static boolean blockedBetween(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b) || b.blocked.contains(a));
    }

    private static boolean visible(Post p, User me) {
        return !p.deleted && p.user.cancelled == 0 && !(me != null && p.reports.containsKey(me)) && !blockedBetween(me, p.user);
    }

    private static boolean visible(Comment c, User me) {
        return !c.deleted && (c.parent == null || !c.parent.deleted) && c.user.cancelled == 0
                && !(me != null && c.reports.containsKey(me)) && !blockedBetween(me, c.user);
    }

    /** Visible posts, newest first. */
    private List<Post> visiblePosts(User me, Predicate<Post> test) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts)
            if (visible(p, me) && test.test(p))
                out.add(0, p);
        return out;
    }

    /** Page n (from 1) of a list. */
    private <T> Stream<T> numbered(Stream<T> items, int n) {
        return items.skip((long) Math.max(n - 1, 0) * pageSize).limit(pageSize);
    }

    /** One page of posts, leaving out the ids the app already holds. */
    private JsonArray page(List<Post> list, Request r, User me) {
        Set<String> held = new HashSet<>(Arrays.asList(str(r, "ids").split(",")));
        JsonArray out = new JsonArray();
        list.stream().filter(p -> !held.contains(String.valueOf(p.id))).limit(pageSize).forEach(p -> out.add(postJson(p, me)));
        return out;
    }

    private static int countComments(Post p) {
        int n = 0;
        for (Comment c : p.comments)
            if (!c.deleted)
                n += 1 + (int) c.answers.stream().filter(a -> !a.deleted).count();
        return n;
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject postJson(Post p, User me) {
        JsonArray images = new JsonArray();
        p.pictures.forEach(n -> images.add(pic(n)));
        List<JsonElement> likers = p.likers.stream().filter(u -> u.cancelled == 0).map(u -> userSimple(u, me))
                .collect(Collectors.toList());
        boolean mine = p.user == me;
        JsonObject o = obj("id", p.id, "title", p.title, "description", p.description,
                "date_creation", DATE.format(Instant.ofEpochMilli(p.created)), "category", p.category > 0 ? p.category : null,
                "type", p.type, "template", p.template, "user", userSimple(p.user, me), "likes", p.likers.size(),
                "comments", countComments(p), "images", images, "url", base + "/post/" + p.id, "can_download", 1,
                "is_liking", me != null && p.likers.contains(me), "likers", arr(likers),
                "can_delete", mine, "can_edit", mine, "is_mine", mine);
        put(o, "parts", p.parts);
        if (p.template == 3) {
            o.add("votes", votes(p));
            put(o, "user_vote", me == null ? null : p.votes.get(me));
        }
        return o;
    }

    private static JsonObject votes(Post p) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < p.pictures.size(); i++) {
            int option = i;
            o.addProperty(String.valueOf(i), p.votes.values().stream().filter(v -> v == option).count());
        }
        return o;
    }

    private JsonObject commentJson(Comment c, User me) {
        JsonArray answers = new JsonArray();
        c.answers.stream().filter(a -> visible(a, me)).forEach(a -> answers.add(commentJson(a, me)));
        return obj("id", c.id, "comment", c.text, "image", c.picture == null ? null : pic(c.picture),
                "user", userSimple(c.user, me), "likes", c.likers.size(), "is_liking", me != null && c.likers.contains(me),
                "answers", c.parent == null ? answers : null, "date_creation", DATE.format(Instant.ofEpochMilli(c.created)),
                "can_delete", me != null && (c.user == me || c.post.user == me));
    }

    private JsonObject userSimple(User u, User me) {
        return obj("nick", u.nick, "image", avatar(u), "is_following", me != null && me.following.contains(u));
    }

    private JsonObject userFull(User u, User me) {
        JsonObject o = userSimple(u, me);
        String level = null;
        for (JsonElement e : seed.getAsJsonArray("levels"))
            if (u.points >= e.getAsJsonObject().get("points").getAsInt())
                level = e.getAsJsonObject().get("name").getAsString();
        JsonArray attributes = new JsonArray();
        JsonArray labels = seed.getAsJsonArray("attributes");
        for (int i = 0; i < labels.size(); i++)
            attributes.add(obj("label", labels.get(i), "value", u.attributes.getOrDefault(String.valueOf(i), "")));
        put(o, "id", u.id);
        put(o, "points", u.points);
        put(o, "level", level);
        put(o, "posts_count", visiblePosts(me, p -> p.user == u).size());
        put(o, "followers_count", u.followers.size());
        put(o, "following_count", u.following.size());
        put(o, "medals_count", u.medals.size());
        put(o, "rewards_count", u.rewards);
        for (String field : PROFILE_FIELDS)
            put(o, field, u.fields.getOrDefault(field, ""));
        o.add("attributes", attributes);
        put(o, "can_edit", u == me);
        o.add("image_hd", avatar(u));
        if (u == me)
            put(o, "mail", u.mail);
        return o;
    }

    private JsonObject ownProfile(User u, String token) {
        JsonObject o = userFull(u, u);
        put(o, "token", token);
        return o;
    }

    private JsonObject avatar(User u) {
        return u.image != null ? pic(u.image) : obj("url", avatarUrl(u));
    }

    private String avatarUrl(User u) {
        if (u.image != null)
            return picUrl(u.image);
        return u.photo != null ? u.photo : artUrl(seed.get("default_avatar").getAsString());
    }

    private JsonObject pic(int n) {
        Pic p = pictures.get(n - 1);
        return obj("url", picUrl(n), "cache", String.valueOf(n), "width", p.width, "height", p.height);
    }

    private String picUrl(int n) {
        return base + "/pictures/" + n + ".jpg";
    }

    private String artUrl(String path) {
        return base + "/" + path;
    }

    /** A seed catalog as the app reads it: image paths become Picture objects, server-only keys go. */
    private JsonArray catalog(String name) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(name)) {
            JsonObject item = convert(e.getAsJsonObject(), "id", "name", "description", "template", "can_publish",
                    "image", "share_text");
            if (name.equals("filters")) {
                JsonArray options = new JsonArray();
                e.getAsJsonObject().getAsJsonArray("options")
                        .forEach(option -> options.add(convert(option.getAsJsonObject(), "value", "description", "image")));
                item.add("options", options);
            }
            out.add(item);
        }
        return out;
    }

    private JsonObject convert(JsonObject source, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys)
            if (source.has(key))
                out.add(key, key.equals("image") ? obj("url", artUrl(source.get(key).getAsString())) : source.get(key));
        return out;
    }

    /** The seed entry of the list whose key has the value, or null. */
    private JsonObject find(String list, String key, Object value) {
        for (JsonElement e : seed.getAsJsonArray(list))
            if (e.getAsJsonObject().get(key).getAsString().equals(String.valueOf(value)))
                return e.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject ok() {
        return obj("status", 1);
    }

    /** {k: v, ...}; null values are left out, booleans become 0/1 as the app reads flags. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value != null)
            o.add(key, json(value));
    }

    static JsonElement json(Object value) {
        if (value instanceof JsonElement)
            return (JsonElement) value;
        if (value instanceof Boolean)
            return new JsonPrimitive((Boolean) value ? 1 : 0);
        if (value instanceof Number)
            return new JsonPrimitive((Number) value);
        return new JsonPrimitive(value.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray out = new JsonArray();
        items.forEach(item -> out.add(json(item)));
        return out;
    }

    private static <T> List<T> newestFirst(java.util.Collection<T> items) {
        List<T> out = new ArrayList<>(items);
        java.util.Collections.reverse(out);
        return out;
    }

    private static String str(Request r, String key) {
        return r.params.getOrDefault(key, "");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long parseDate(String s) {
        try {
            return LocalDateTime.parse(s, DATE).atZone(MADRID).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
