package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's own news and community web service, which can't be had here. It serves
 * the articles, categories and pictures a person put in the data folder, and keeps what the app
 * sends (users, follows, circle posts, likes, shares, comments, wall messages, clicks, uploads) in
 * memory for the run.
 * <p>
 * Start: {@code java -cp target/test-classes stubserver.StubServer [port] [dataDir]} (port 8808,
 * data folder stubs/server/data); tests call {@link #start(int, File)} (port 0 = a free port).
 *
 * <h2>Protocol</h2>
 * All answers are UTF-8. Absolute URLs in answers are built from the request's Host header
 * ({@code http://<Host>/...}). GET parameters are in the query string, POST parameters form-encoded
 * in the body. Unknown ids give an empty feed (an rss with no items), not an error. Paging: page
 * is 1-based, size the page size; page p holds items (p-1)*size .. p*size-1 of the full list,
 * newest first. Dates are RFC 1123 in GMT.
 * <p>
 * A feed answer:
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <rss version="2.0"><channel><title>name</title>
 * <item><lnk_id>12</lnk_id><title>..</title><description>..</description><link>..</link>
 *   <category>..</category><pubDate>Wed, 16 Dec 2026 14:00:00 GMT</pubDate><author>..</author>
 *   <author_head_url>..</author_head_url><img>http://host/img/a.png</img>
 *   <img_O>http://host/img/a.png|http://host/img/b.png</img_O><clicks>3</clicks><comments>1</comments></item>
 * </channel></rss>
 * }</pre>
 * Text is XML-escaped; elements with nothing to say are left out; img_O holds the picture URLs
 * separated by "|", the first is the main one.
 * <pre>{@code
 * GET  /facade/typelist.ashx   feed of the top categories: lnk_id = category id, title, img, img_O
 * GET  /facade/list.ashx       type, page, size, img=1 (only items with a picture): a category's
 *                              articles: lnk_id, title, description, link, category (its title),
 *                              pubDate, author, img, img_O, clicks, comments
 * GET  /facade/content.ashx    lid: the article's HTML content ("" for an unknown id)
 * GET  /facade/hot.ashx        feed of hot articles (lnk_id, title, description, link, pubDate,
 *                              author, img) and hot keywords (lnk_id 0, title = keyword), in
 *                              site.txt's order; category = click count (of a keyword: the
 *                              times it was searched)
 * GET  /facade/search.ashx?p=1 u (user id or 0), w: articles whose title or description holds w,
 *                              case-insensitive
 * GET  /facade/app.ashx        feed of apps: lnk_id, title, category (short line), description,
 *                              img, link (its page), pubDate = its download URL
 * GET  /facade/push.ashx?v=1   lnk_id|title|description of the newest pushed article
 *      push.ashx?v=1&tp=2       covers joined by ##, each lnk_id&&title&&description&&img1|img2
 * GET  /facade/count.ashx      "N articles, M posts" (of today)
 * GET  /facade/bg.ashx         the start screen's background picture (PNG)
 * GET  /facade/ver.ashx        the server's version code
 * GET  /d1page.apk, /img/NAME, /upload/NAME   the apk, a data picture, an uploaded file
 * GET  /facade/click.ashx      lid, kind (1 post, 2 article or app): the new click count
 * GET  /facade/comments.ashx   lid, tid (0 article, 1 post), page, size: comments, newest first:
 *                              lnk_id, author (nickname), author_head_url, pubDate,
 *                              description (text), link (author uid)
 * POST /facade/su_cmt.ashx     t, lid, tid, ct (text), uid: "" stored; "error: ..." for an
 *                              unknown user or item or empty text
 * POST /facade/sf.ashx, sh.ashx ?name=FILE, the file bytes as the raw body: "ok", served back
 *                              at /upload/FILE; "error" for an empty body
 * POST /facade/su.ashx         t, lid, ct (text), it (uploaded file names separated by "|"), uid:
 *                              "" a circle post with pictures /upload/NAME, the first the main
 *                              one; "error: ..." for an unknown user, empty text or a file that
 *                              was not uploaded
 * GET  /facade/ugc.ashx        type, me (viewer), uid (whose page, 0 none), page, size: posts.
 *                              all: every post; follow: posts of uid when uid is neither 0 nor
 *                              me, else of the users me follows; my: posts of uid (or me); like:
 *                              posts me liked; at: posts holding "@" + me's nickname; wall: wall
 *                              messages sent to me.
 *                              Post: lnk_id, title = comment count, description = text, link =
 *                              author uid, author (nickname), author_head_url, img, img_O,
 *                              category = liked(1/0 for me),likeCount,shareCount, pubDate,
 *                              clicks, comments.
 *                              Wall: lnk_id, title = "wall", description = msg, img = picture,
 *                              author = sender nickname, link = sender uid, category 0 new /
 *                              1 accepted, pubDate
 * GET  /facade/user.ashx       uid: one item lnk_id = uid, title and description = nickname (the
 *                              name shown), img = head picture URL (or ""); empty for unknown uid
 * POST /facade/login.ashx      name, pwd: the uid; "error: wrong name or password"
 * POST /facade/reg.ashx        name, pwd, nick: the new uid; "error: name taken",
 *                              "error: empty field"
 * POST /facade/sdklogin.ashx   t, api_id, api_type, api_name, api_head, ...: the uid bound to
 *                              (api_type, api_id), made on first use (nickname api_name, head
 *                              api_head)
 * POST /facade/profile.ashx    field (headimage: value = an uploaded file name; password), uid,
 *                              value: "ok"; "error" for an unknown user or field
 * GET  /facade/follow.ashx     me, uid, act: get 3 both follow, 1 me follows uid, 0 not;
 *                              set/un: 1/0 (the new state); "" for an unknown user
 * GET  /facade/friends.ashx    uid: the users uid follows: lnk_id = uid, title = nickname,
 *                              author_head_url, img
 * GET  /facade/delete.ashx     table (t_lnkugc), key (lnk_id), id, uid: "ok" when uid owns the
 *                              post (deleted); "error: ..." otherwise
 * POST /facade/recmd.ashx      t, lid, ct, uid, tid (0 article, 1 post), aid (1 like, 0 share),
 *                              act (1 do, 0 undo), img: like: the new like count; share: stored
 *                              (text ct), the new share count; "error: ..." for an unknown user
 *                              or item
 * POST /facade/wall.ashx       uid (sender), to ("@nick @nick2 "), msg, url (picture URL): "ok",
 *                              a wall message for each user whose "@" + nickname + " " is in
 *                              to; "error: no such user" when there is none
 * GET  /facade/notify.ashx?v=1 type=5, uid: the count of new wall messages for uid
 * GET  /facade/acceptwall.ashx?v=1  s (1 accept, 2 ignore), uid, lid: "ok" (accept marks it 1,
 *                              ignore removes it); "error" for an unknown message
 * GET  /facade/badge.ashx      kind=ugc, lid: the count of posts newer than post lid
 * }</pre>
 *
 * <h2>Data folder</h2>
 * Plain UTF-8 text, one record a line, fields separated by "|"; blank lines and lines starting
 * with "#" are skipped. A picture is a file name in img/, a path starting with "/" is on this
 * server, an http URL is kept as it is.
 * <pre>
 * categories.txt  id|title|picture|top      (ids 0..15, titles equal the app's title_000..015;
 *                 top 1: on the category list the app shows first, 0: one the user may add)
 * articles.txt    id|category id|yyyy-MM-dd HH:mm (GMT)|author|title|description|link|pictures|content
 *                 pictures separated by spaces; link empty = the content URL; content is HTML,
 *                 the rest of the line, its src="/.." made absolute
 * apps.txt        id|title|short line|description|picture|page link|download link
 *                 (ids differ from article ids: both are counted by click.ashx kind 2)
 * site.txt        ver|N, bg|picture, apk|file, push|article id, cover|article id|pictures,
 *                 hot|article id, hotword|keyword
 * </pre>
 */
public class StubServer implements HttpHandler {

	record Article(int id, int type, long date, String author, String title, String desc,
			String link, String[] imgs, String content) {}
	record Post(int id, int uid, String text, String[] imgs, long date) {}
	record Comment(int id, int tid, int lid, int uid, String text, long date) {}

	static class User {
		int id;
		String name, pwd, nick, head = "", api = "";
	}

	static class Wall {
		int id, from, to;
		String msg, url;
		long date;
		boolean accepted;
	}

	private static final DateTimeFormatter RFC1123 = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final String NAME = "[\\w.-]+";

	private final File dataDir;
	private HttpServer server;
	private String host; // http://<Host> of the request being answered

	// read from the data folder
	private final List<String[]> types, apps, site;
	private final List<Article> articles = new ArrayList<>(); // newest first

	// kept for the run
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Post> posts = new LinkedHashMap<>(); // oldest first
	private final List<Comment> comments = new ArrayList<>();
	private final List<Wall> walls = new ArrayList<>();
	private final Set<String> follows = new HashSet<>(); // "me>uid"
	private final Map<String, Set<Integer>> likes = new HashMap<>(); // "tid:lid" -> uids
	private final Map<String, List<String>> shares = new HashMap<>(); // "tid:lid" -> texts
	private final Map<String, Integer> clicks = new HashMap<>(); // "kind:lid", "w:keyword"
	private final Map<String, byte[]> uploads = new HashMap<>();
	private int seq; // ids of posts, comments and wall messages

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		types = read("categories.txt", 4);
		apps = read("apps.txt", 7);
		site = read("site.txt", 2);
		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		for (String[] r : read("articles.txt", 9))
			articles.add(new Article(Integer.parseInt(r[0]), Integer.parseInt(r[1]),
					LocalDateTime.parse(r[2], day).toInstant(ZoneOffset.UTC).toEpochMilli(),
					r[3], r[4], r[5], r[6], r[7].isEmpty() ? new String[0] : r[7].split("\\s+"), r[8]));
		articles.sort(Comparator.comparingLong(Article::date).thenComparingInt(Article::id).reversed());
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://localhost:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808, dir);
		System.out.println("StubServer at " + s.url() + ", data " + dir.getAbsolutePath());
	}

	private List<String[]> read(String name, int fields) throws IOException {
		List<String[]> l = new ArrayList<>();
		int n = 0;
		for (String s : Files.readAllLines(new File(dataDir, name).toPath(), UTF_8)) {
			n++;
			if (s.isBlank() || s.startsWith("#"))
				continue;
			String[] r = s.split("\\|", fields);
			if (r.length < fields)
				throw new IOException(name + ":" + n + ": " + fields + " fields expected");
			for (int i = 0; i < r.length; i++)
				r[i] = r[i].trim();
			l.add(r);
		}
		return l;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Object ret;
		try {
			String h = ex.getRequestHeaders().getFirst("Host");
			host = "http://" + (h != null ? h : "localhost:" + port());
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			if (path.equals("/facade/sf.ashx") || path.equals("/facade/sh.ashx")) {
				String name = p.getOrDefault("name", "");
				ret = body.length > 0 && name.matches(NAME) ? "ok" : "error";
				if (ret.equals("ok"))
					uploads.put(name, body);
			} else {
				form(new String(body, UTF_8), p);
				ret = answer(path, p);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ret = "error: " + e;
		}
		byte[] b = ret == null ? null : ret instanceof byte[] ? (byte[]) ret : ((String) ret).getBytes(UTF_8);
		String type = "text/plain; charset=utf-8";
		if (b != null && b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			type = "image/png";
		else if (b != null && b.length > 1 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8)
			type = "image/jpeg";
		else if (ret instanceof byte[])
			type = "application/octet-stream";
		else if (ret != null && ((String) ret).startsWith("<?xml"))
			type = "text/xml; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length == 0 ? -1 : b.length);
		if (b != null && b.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		ex.close();
	}

	/** The answer to one request: a String, the bytes of a file, or null for "not found". */
	private Object answer(String path, Map<String, String> p) throws IOException {
		List<String> l = new ArrayList<>();
		int lid = num(p.get("lid")), uid = num(p.get("uid")), tid = num(p.get("tid"));
		User u = users.get(uid);
		if (path.startsWith("/img/") || path.startsWith("/upload/")) {
			String name = path.substring(path.indexOf('/', 1) + 1);
			if (!name.matches(NAME))
				return null;
			return path.startsWith("/img/") ? file("img/" + name) : uploads.get(name);
		}
		switch (path) {
		case "/facade/typelist.ashx":
			for (String[] c : types)
				if (c[3].equals("1"))
					l.add(item("lnk_id", c[0], "title", c[1], "img", abs(c[2]), "img_O", abs(c[2])));
			return feed("categories", l);
		case "/facade/list.ashx": {
			int type = num(p.get("type"));
			for (Article a : articles)
				if (a.type() == type && (!"1".equals(p.get("img")) || a.imgs().length > 0))
					l.add(item(a));
			return feed(typeTitle(type), page(l, p));
		}
		case "/facade/content.ashx": {
			Article a = article(lid);
			return a == null ? "" : a.content().replaceAll("(src=[\"'])/", "$1" + host.replace("$", "\\$") + "/");
		}
		case "/facade/hot.ashx":
			for (String[] r : site) {
				Article a = r[0].equals("hot") ? article(num(r[1])) : null;
				if (a != null)
					l.add(item("lnk_id", a.id(), "title", a.title(), "description", a.desc(), "link", link(a),
							"pubDate", date(a.date()), "author", a.author(), "img", img(a),
							"category", clicks.getOrDefault("2:" + a.id(), 0)));
				else if (r[0].equals("hotword"))
					l.add(item("lnk_id", 0, "title", r[1],
							"category", clicks.getOrDefault("w:" + r[1].toLowerCase(Locale.ROOT), 0)));
			}
			return feed("hot", l);
		case "/facade/search.ashx": {
			String w = p.getOrDefault("w", "").trim().toLowerCase(Locale.ROOT);
			if (w.isEmpty())
				return feed("search", l);
			clicks.merge("w:" + w, 1, Integer::sum);
			for (Article a : articles)
				if ((a.title() + "\n" + a.desc()).toLowerCase(Locale.ROOT).contains(w))
					l.add(item(a));
			return feed("search", l);
		}
		case "/facade/app.ashx":
			for (String[] r : apps)
				l.add(item("lnk_id", r[0], "title", r[1], "category", r[2], "description", r[3],
						"img", abs(r[4]), "link", abs(r[5]), "pubDate", abs(r[6]),
						"clicks", clicks.getOrDefault("2:" + r[0], 0)));
			return feed("apps", l);
		case "/facade/push.ashx":
			if ("2".equals(p.get("tp"))) {
				for (String[] r : site) {
					String[] c = r[1].split("\\|", 2);
					Article a = r[0].equals("cover") ? article(num(c[0])) : null;
					if (a != null && c.length > 1)
						l.add(a.id() + "&&" + a.title() + "&&" + a.desc() + "&&" + pic(c[1].trim().split("\\s+")));
				}
				return String.join("##", l);
			} else {
				Article n = null;
				for (String[] r : site) {
					Article a = r[0].equals("push") ? article(num(r[1])) : null;
					if (a != null && (n == null || a.date() >= n.date()))
						n = a;
				}
				return n == null ? "" : n.id() + "|" + n.title() + "|" + n.desc();
			}
		case "/facade/count.ashx": {
			long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			return articles.stream().filter(a -> a.date() >= today).count() + " articles, "
					+ posts.values().stream().filter(s -> s.date() >= today).count()
					+ " posts";
		}
		case "/facade/bg.ashx":
			return file("img/" + site("bg"));
		case "/facade/ver.ashx":
			return site("ver");
		case "/d1page.apk":
			return file(site("apk"));
		case "/facade/click.ashx": {
			String kind = p.getOrDefault("kind", "");
			if (kind.equals("1") ? !posts.containsKey(lid)
					: !kind.equals("2") || article(lid) == null && apps.stream().noneMatch(r -> r[0].equals("" + lid)))
				return "error: no such item";
			return "" + clicks.merge(kind + ":" + lid, 1, Integer::sum);
		}
		case "/facade/comments.ashx":
			for (int i = comments.size() - 1; i >= 0; i--) {
				Comment c = comments.get(i);
				User a = users.get(c.uid());
				if (c.tid() == tid && c.lid() == lid)
					l.add(item("lnk_id", c.id(), "author", a.nick, "author_head_url", abs(a.head),
							"pubDate", date(c.date()), "description", c.text(), "link", a.id));
			}
			return feed("comments", page(l, p));
		case "/facade/su_cmt.ashx": {
			String ct = p.getOrDefault("ct", "").trim();
			if (u == null || ct.isEmpty() || !exists(tid, lid))
				return u == null ? "error: no such user" : ct.isEmpty() ? "error: empty text" : "error: no such item";
			comments.add(new Comment(++seq, tid, lid, uid, ct, System.currentTimeMillis()));
			return "";
		}
		case "/facade/su.ashx": {
			String ct = p.getOrDefault("ct", "").trim();
			String[] it = p.getOrDefault("it", "").split("\\|");
			if (u == null || ct.isEmpty() || !Arrays.stream(it).allMatch(uploads::containsKey))
				return u == null ? "error: no such user" : ct.isEmpty() ? "error: empty text" : "error: file not uploaded";
			seq++;
			posts.put(seq, new Post(seq, uid, ct, Arrays.stream(it).map(f -> "/upload/" + f).toArray(String[]::new),
					System.currentTimeMillis()));
			return "";
		}
		case "/facade/ugc.ashx":
			return ugc(p);
		case "/facade/user.ashx":
			if (u != null)
				l.add(item("lnk_id", u.id, "title", u.nick, "description", u.nick, "img", abs(u.head)));
			return feed("user", l);
		case "/facade/login.ashx":
			for (User a : users.values())
				if (a.name.equals(p.get("name")) && a.pwd.equals(p.get("pwd")))
					return "" + a.id;
			return "error: wrong name or password";
		case "/facade/reg.ashx": {
			String name = p.getOrDefault("name", "").trim(), pwd = p.getOrDefault("pwd", ""),
					nick = p.getOrDefault("nick", "").trim();
			if (name.isEmpty() || pwd.isEmpty() || nick.isEmpty())
				return "error: empty field";
			if (users.values().stream().anyMatch(a -> a.name.equals(name)))
				return "error: name taken";
			return "" + addUser(name, pwd, nick, "", "").id;
		}
		case "/facade/sdklogin.ashx": {
			String api = p.getOrDefault("api_type", "") + ":" + p.getOrDefault("api_id", "");
			if (api.startsWith(":") || api.endsWith(":"))
				return "error: no account";
			for (User a : users.values())
				if (a.api.equals(api))
					return "" + a.id;
			String nick = p.getOrDefault("api_name", "");
			return "" + addUser(api, "", nick.isEmpty() ? api : nick, p.getOrDefault("api_head", ""), api).id;
		}
		case "/facade/profile.ashx": {
			String field = p.getOrDefault("field", ""), value = p.getOrDefault("value", "");
			if (u == null || value.isEmpty() || !field.equals("headimage") && !field.equals("password"))
				return "error";
			if (field.equals("headimage"))
				u.head = "/upload/" + value;
			else
				u.pwd = value;
			return "ok";
		}
		case "/facade/follow.ashx": {
			int me = num(p.get("me"));
			String k = me + ">" + uid, act = p.getOrDefault("act", "");
			if (!users.containsKey(me) || u == null)
				return "";
			if (act.equals("set"))
				follows.add(k);
			else if (act.equals("un"))
				follows.remove(k);
			else if (act.equals("get"))
				return !follows.contains(k) ? "0" : follows.contains(uid + ">" + me) ? "3" : "1";
			else
				return "";
			return follows.contains(k) ? "1" : "0";
		}
		case "/facade/friends.ashx":
			for (User a : users.values())
				if (follows.contains(uid + ">" + a.id))
					l.add(item("lnk_id", a.id, "title", a.nick, "author_head_url", abs(a.head), "img", abs(a.head)));
			return feed("friends", l);
		case "/facade/delete.ashx": {
			Post s = posts.get(num(p.get("id")));
			if (!"t_lnkugc".equals(p.get("table")) || !"lnk_id".equals(p.get("key")) || s == null)
				return "error: no such post";
			if (s.uid() != uid)
				return "error: not the owner";
			posts.remove(s.id());
			return "ok";
		}
		case "/facade/recmd.ashx": {
			if (u == null || !exists(tid, lid))
				return u == null ? "error: no such user" : "error: no such item";
			String k = tid + ":" + lid;
			if ("1".equals(p.get("aid"))) {
				Set<Integer> s = likes.computeIfAbsent(k, x -> new HashSet<>());
				if ("0".equals(p.get("act")))
					s.remove(uid);
				else
					s.add(uid);
				return "" + s.size();
			}
			List<String> s = shares.computeIfAbsent(k, x -> new ArrayList<>());
			s.add(p.getOrDefault("ct", ""));
			return "" + s.size();
		}
		case "/facade/wall.ashx": {
			if (u == null)
				return "error: no such user";
			String to = p.getOrDefault("to", "").trim() + " ";
			for (User a : users.values())
				if (to.contains("@" + a.nick + " ")) {
					Wall w = new Wall();
					w.id = ++seq;
					w.from = uid;
					w.to = a.id;
					w.msg = p.getOrDefault("msg", "");
					w.url = p.getOrDefault("url", "");
					w.date = System.currentTimeMillis();
					walls.add(w);
					l.add("" + w.id);
				}
			return l.isEmpty() ? "error: no such user" : "ok";
		}
		case "/facade/notify.ashx":
			return "" + walls.stream().filter(w -> w.to == uid && !w.accepted).count();
		case "/facade/acceptwall.ashx":
			for (Wall w : walls)
				if (w.id == lid && w.to == uid) {
					if ("1".equals(p.get("s")))
						w.accepted = true;
					else if ("2".equals(p.get("s")))
						walls.remove(w);
					else
						break;
					return "ok";
				}
			return "error";
		case "/facade/badge.ashx":
			return "" + posts.keySet().stream().filter(id -> id > lid).count();
		}
		return null;
	}

	private String ugc(Map<String, String> p) {
		List<String> l = new ArrayList<>();
		String type = p.getOrDefault("type", "all");
		int me = num(p.get("me")), uid = num(p.get("uid"));
		if (type.equals("wall")) {
			for (int i = walls.size() - 1; i >= 0; i--) {
				Wall w = walls.get(i);
				if (w.to == me)
					l.add(item("lnk_id", w.id, "title", "wall", "description", w.msg, "img", w.url,
							"author", users.get(w.from).nick, "link", w.from, "category", w.accepted ? 1 : 0,
							"pubDate", date(w.date)));
			}
			return feed("wall", page(l, p));
		}
		User u = users.get(me);
		List<Post> all = new ArrayList<>(posts.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Post s = all.get(i);
			boolean b = switch (type) {
			case "all" -> true;
			case "follow" -> uid > 0 && uid != me ? s.uid() == uid : follows.contains(me + ">" + s.uid());
			case "my" -> s.uid() == (uid > 0 ? uid : me);
			case "like" -> likes.getOrDefault("1:" + s.id(), Set.of()).contains(me);
			case "at" -> u != null && s.text().contains("@" + u.nick);
			default -> false;
			};
			if (b)
				l.add(item(s, me));
		}
		return feed(type, page(l, p));
	}

	private User addUser(String name, String pwd, String nick, String head, String api) {
		User u = new User();
		u.id = users.size() + 1;
		u.name = name;
		u.pwd = pwd;
		u.nick = nick;
		u.head = head;
		u.api = api;
		users.put(u.id, u);
		return u;
	}

	private String item(Article a) {
		return item("lnk_id", a.id(), "title", a.title(), "description", a.desc(), "link", link(a),
				"category", typeTitle(a.type()), "pubDate", date(a.date()), "author", a.author(),
				"img", img(a), "img_O", pic(a.imgs()),
				"clicks", clicks.getOrDefault("2:" + a.id(), 0), "comments", commentCount(0, a.id()));
	}

	private String item(Post s, int me) {
		User a = users.get(s.uid());
		Set<Integer> liked = likes.getOrDefault("1:" + s.id(), Set.of());
		int n = commentCount(1, s.id());
		return item("lnk_id", s.id(), "title", n, "description", s.text(), "link", a.id, "author", a.nick,
				"author_head_url", abs(a.head), "img", abs(s.imgs()[0]), "img_O", pic(s.imgs()),
				"category", (liked.contains(me) ? 1 : 0) + "," + liked.size() + ","
						+ shares.getOrDefault("1:" + s.id(), List.of()).size(),
				"pubDate", date(s.date()), "clicks", clicks.getOrDefault("1:" + s.id(), 0), "comments", n);
	}

	/** An item of element names and values; null values are left out. */
	private static String item(Object... kv) {
		StringBuilder sb = new StringBuilder("<item>");
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				sb.append('<').append(kv[i]).append('>').append(esc("" + kv[i + 1])).append("</").append(kv[i]).append('>');
		return sb.append("</item>\n").toString();
	}

	private static String feed(String title, List<String> items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + esc(title)
				+ "</title>\n" + String.join("", items) + "</channel></rss>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p) {
		int page = Math.max(1, num(p.get("page"))), size = num(p.get("size"));
		if (size <= 0)
			return l;
		int from = (int) Math.min(l.size(), (long) (page - 1) * size);
		return l.subList(from, (int) Math.min(l.size(), (long) from + size));
	}

	private static void form(String s, Map<String, String> p) {
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String date(long ms) {
		return RFC1123.format(Instant.ofEpochMilli(ms));
	}

	/** A picture name in img/, a path on this server or an http URL, as an absolute URL. */
	private String abs(String s) {
		return s.isEmpty() || s.startsWith("http") ? s : host + (s.startsWith("/") ? "" : "/img/") + s;
	}

	/** Picture URLs joined by "|", null when there are none. */
	private String pic(String[] imgs) {
		List<String> l = new ArrayList<>();
		for (String s : imgs)
			l.add(abs(s));
		return l.isEmpty() ? null : String.join("|", l);
	}

	private String img(Article a) {
		return a.imgs().length > 0 ? abs(a.imgs()[0]) : null;
	}

	private String link(Article a) {
		return abs(a.link().isEmpty() ? "/facade/content.ashx?lid=" + a.id() : a.link());
	}

	private byte[] file(String name) throws IOException {
		File f = new File(dataDir, name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private String site(String key) {
		for (String[] r : site)
			if (r[0].equals(key))
				return r[1];
		return "";
	}

	private Article article(int id) {
		for (Article a : articles)
			if (a.id() == id)
				return a;
		return null;
	}

	private String typeTitle(int id) {
		for (String[] c : types)
			if (c[0].equals("" + id))
				return c[1];
		return "";
	}

	private boolean exists(int tid, int lid) {
		return tid == 0 ? article(lid) != null : tid == 1 && posts.containsKey(lid);
	}

	private int commentCount(int tid, int lid) {
		int n = 0;
		for (Comment c : comments)
			if (c.tid() == tid && c.lid() == lid)
				n++;
		return n;
	}
}
