/*
 * Stand-in for the app's backend server: an in-process HTTP server on 127.0.0.1 (ephemeral port)
 * holding users, word lists, memo words, trainings, points, shared lists and purchases in memory,
 * with a small dictionary (dictionary.json beside this class); every answer is computed from them.
 * Paths: /mobile/ account, sessions, version_check, word_lists, word_lists/{id}, word_lists/{id}/share, word_lists/{id|main}/memo_words, word_lists/{id}/memo_words/{id}, word_lists/{id}/memo_words_collection, words/search, memo_words/suggested, plugin_instructions_notifiers, points_report, store/word_lists, store/word_lists/search, store/word_lists/{id}/download, store/word_lists/{id}/invite, trainings/finish, rank, subscription, speech_files (all .json); /sounds/{filename}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
	/** Mirrors the app's Settings.user_salt: a guest signup sends SHA-1(device_id + ":" + this). */
	static final String USER_SALT = "USER_SALT_PLACEHOLDER";
	static final int PAGE_SIZE = 10;
	static final int DAILY_GOAL = 50;
	/** Language symbols by the app's language ids (1 en ... 9 vi). */
	static final String[] LANGS = {null, "en", "pl", "es", "ar", "zh", "tr", "pt", "ru", "vi"};

	static class Word { int id; String value; String fakes; List<Def> defs = new ArrayList<Def>(); }
	static class Def { int id; int lang; String value; String fakes; Word word; boolean custom; }
	static class User {
		int id; String name = ""; String email = ""; String password; String provider; String uid;
		String countryCode = ""; int wordsLang = 1; int defsLang = 3; boolean guest;
		Map<LocalDate, Integer> points = new HashMap<LocalDate, Integer>();
		LocalDate expiration; String packageId;
	}
	static class WordList {
		int id; User owner; String name; boolean main, shared, cloned; String sharedName = "", sharedDescription = "";
		Integer baseId; int downloads; int sharedSeq; List<String> invited = new ArrayList<String>();
	}
	static class MemoWord { int id; WordList list; Word word; Def def; int progress; double rid; }
	static class Training { User user; String type; JSONArray good, bad; String timestamp; }

	/** A non-2xx answer with its JSON body. */
	static class Answer extends RuntimeException {
		final int code; final String body;
		Answer(int code, String body) { super(body); this.code = code; this.body = body; }
	}

	static class Request {
		String method, path, body, token;
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		int status = 200;
		String param(String name) { List<String> v = params.get(name); return v == null ? null : v.get(0); }
		JSONObject json() throws JSONException { return body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject(); }
	}

	private HttpServer server;
	private ExecutorService pool;
	private final List<Word> words = new ArrayList<Word>();
	private final Map<Integer, Def> defs = new HashMap<Integer, Def>();
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final List<WordList> lists = new ArrayList<WordList>();
	private final List<MemoWord> memoWords = new ArrayList<MemoWord>();
	private final List<Training> trainings = new ArrayList<Training>();
	private final List<String> instructionEmails = new ArrayList<String>();
	private final Set<String> paidOrders = new HashSet<String>();
	private int minimumVersion = 1;
	private int nextUserId = 1, nextListId = 1, nextMemoWordId = 1, nextDefId = 100000, shareSeq = 0;

	public static Backend start() {
		Backend b = new Backend();
		try {
			b.loadDictionary();
			b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		b.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-backend"); t.setDaemon(true); return t; });
		b.server.setExecutor(b.pool);
		b.server.createContext("/", b::handle);
		b.server.start();
		return b;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	// ---------- test hooks ----------

	/** version_check answers supported=false below this version code (1 unless raised). */
	public synchronized void setMinimumVersion(int version) {
		minimumVersion = version;
	}

	/** A later subscription POST with this order_id is paid. */
	public synchronized void markOrderPaid(String orderId) {
		paidOrders.add(orderId);
	}

	/** A registered user (definitions in Spanish) with a main list, for logging in. */
	public synchronized void addUser(String name, String email, String password) {
		if (byEmail(email) != null) throw new IllegalArgumentException("email taken: " + email);
		User u = newUser(name);
		u.email = email;
		u.password = password;
	}

	/** A shared list of the given dictionary words by the named user (made if missing); returns its id. */
	public synchronized int addSharedList(String authorName, String sharedName, String sharedDescription, String... wordValues) {
		User author = byName(authorName);
		if (author == null) author = newUser(authorName);
		WordList wl = newList(author, sharedName, false);
		wl.shared = true;
		wl.sharedName = sharedName;
		wl.sharedDescription = sharedDescription;
		wl.sharedSeq = ++shareSeq;
		for (String v : wordValues) {
			Word w = wordByValue(v);
			if (w == null) throw new IllegalArgumentException("not in the dictionary: " + v);
			newMemoWord(wl, w, firstDef(w, author.defsLang));
		}
		return wl.id;
	}

	/** Adds points to a user's day (daysAgo 0 = today); the user, looked up by email or name, is made if missing. */
	public synchronized void addPoints(String emailOrName, int points, int daysAgo) {
		User u = byEmail(emailOrName);
		if (u == null) u = byName(emailOrName);
		if (u == null) u = newUser(emailOrName);
		addPointsOn(u, LocalDate.now().minusDays(daysAgo), points);
	}

	// ---------- HTTP ----------

	private void handle(HttpExchange ex) throws IOException {
		int code;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/sounds/")) {
				out = sound(path.substring("/sounds/".length()));
				type = "audio/wav";
				code = 200;
			} else {
				Request r = new Request();
				r.method = ex.getRequestMethod();
				r.path = path;
				r.token = ex.getRequestHeaders().getFirst("auth_token");
				r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				parseForm(ex.getRequestURI().getRawQuery(), r.params);
				if (!r.body.trim().startsWith("{")) parseForm(r.body.trim(), r.params);
				String answer;
				synchronized (this) {
					answer = route(r).toString();
				}
				out = ascii(answer).getBytes(StandardCharsets.US_ASCII);
				code = r.status;
			}
		} catch (Answer a) {
			code = a.code;
			out = ascii(a.body).getBytes(StandardCharsets.US_ASCII);
		} catch (JSONException | NumberFormatException e) {
			code = 400;
			out = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.US_ASCII);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			out = "{\"error\":\"server error\"}".getBytes(StandardCharsets.US_ASCII);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JSONObject route(Request r) throws JSONException {
		if (!r.path.startsWith("/mobile/") || !r.path.endsWith(".json")) throw fail(404, "not found");
		String[] s = r.path.substring("/mobile/".length(), r.path.length() - ".json".length()).split("/");
		// The key names the route with ids as '#', e.g. "PUT word_lists/#/memo_words/#".
		List<String> ids = new ArrayList<String>();
		StringBuilder key = new StringBuilder(r.method);
		for (int i = 0; i < s.length; i++) {
			key.append(i == 0 ? " " : "/");
			if (s[i].matches("\\d+") || (i == 1 && s[0].equals("word_lists") && s[i].equals("main"))) {
				ids.add(s[i]);
				key.append("#");
			} else {
				key.append(s[i]);
			}
		}
		switch (key.toString()) {
			case "POST account": return signup(r.json());
			case "PUT account": return updateAccount(user(r), r.json());
			case "POST sessions": return login(r.json());
			case "GET version_check": return versionCheck(r);
			case "GET word_lists": return wordLists(user(r));
			case "POST word_lists": return createList(user(r), r.json());
			case "DELETE word_lists/#": return deleteList(user(r), ids.get(0));
			case "POST word_lists/#/share": return shareList(user(r), ids.get(0), r.json());
			case "GET word_lists/#/memo_words": return memoWordsOf(user(r), ids.get(0));
			case "POST word_lists/#/memo_words": return addMemoWord(user(r), ids.get(0), r.json());
			case "PUT word_lists/#/memo_words/#": return editMemoWord(user(r), ids.get(0), ids.get(1), r.json());
			case "PUT word_lists/#/memo_words_collection": return moveMemoWords(user(r), ids.get(0), r.json());
			case "DELETE word_lists/#/memo_words_collection": return deleteMemoWords(user(r), ids.get(0), r);
			case "GET words/search": return searchWord(user(r), r.param("value"));
			case "GET memo_words/suggested": return suggested(user(r));
			case "POST plugin_instructions_notifiers": return pluginInstructions(user(r), r.json());
			case "GET points_report": return pointsReport(user(r));
			case "GET store/word_lists": return storeLists(user(r), r.param("display"), r.param("page"));
			case "GET store/word_lists/search": return storeSearch(user(r), r.param("query"));
			case "POST store/word_lists/#/download": return download(user(r), ids.get(0));
			case "POST store/word_lists/#/invite": return invite(user(r), ids.get(0), r.param("emails"));
			case "POST trainings/finish": return finishTrainings(user(r), r.json());
			case "GET rank": return rank(user(r));
			case "GET subscription": return subscription(user(r));
			case "POST subscription": r.status = 201; return buySubscription(user(r), r.json());
			case "GET speech_files": return speechFiles(user(r), r.param("word_id"));
		}
		throw fail(404, "not found");
	}

	// ---------- accounts ----------

	private JSONObject signup(JSONObject b) throws JSONException {
		String deviceId = b.optString("device_id", "");
		if (deviceId.isEmpty() || !sha1(deviceId + ":" + USER_SALT).equals(b.optString("salt"))) throw invalid("salt", "is invalid");
		JSONObject ju = b.optJSONObject("user");
		int wordsLang = ju == null ? 1 : ju.optInt("words_language_id", 1);
		int defsLang = ju == null ? 1 : ju.optInt("definitions_language_id", 1);
		if (wordsLang < 1 || wordsLang >= LANGS.length) throw invalid("words_language_id", "is invalid");
		if (defsLang < 1 || defsLang >= LANGS.length) throw invalid("definitions_language_id", "is invalid");
		User u = newUser("");
		u.name = "guest" + u.id;
		u.guest = true;
		u.wordsLang = wordsLang;
		u.defsLang = defsLang;
		return session(u);
	}

	private JSONObject login(JSONObject b) throws JSONException {
		JSONObject ju = object(b, "user");
		String email = ju.optString("email", "").trim(), password = ju.optString("password", "");
		for (User u : users)
			if (!u.guest && u.password != null && u.email.equalsIgnoreCase(email) && u.password.equals(password))
				return session(u);
		throw fail(401, "unauthorized");
	}

	/** name, country_code; email with password (or Facebook provider and uid) registers a guest. */
	private JSONObject updateAccount(User u, JSONObject b) throws JSONException {
		JSONObject ju = object(b, "user");
		String name = ju.has("name") ? ju.getString("name").trim() : null;
		if (name != null && name.isEmpty()) throw invalid("name", "can't be blank");
		String email = ju.has("email") ? ju.getString("email").trim() : null;
		String provider = ju.optString("provider", "");
		String password = ju.optString("password", "");
		if (email != null) {
			if (!isEmail(email)) throw invalid("email", "is invalid");
			User other = byEmail(email);
			if (other != null && other != u) throw invalid("email", "has already been taken");
			if (provider.isEmpty() && password.isEmpty()) throw invalid("password", "can't be blank");
			// On sign-up the app keeps the part before "@" as the name when none is sent.
			if (name == null && u.guest) name = email.split("@")[0];
			u.email = email;
			u.guest = false;
			if (provider.isEmpty()) {
				u.password = password;
			} else {
				u.provider = provider;
				u.uid = ju.optString("uid", "");
			}
		}
		if (name != null) u.name = name;
		if (ju.has("country_code")) u.countryCode = ju.getString("country_code");
		return new JSONObject().put("user", userJson(u));
	}

	private JSONObject versionCheck(Request r) throws JSONException {
		String v = r.param("version");
		boolean supported = (v == null ? 0 : Integer.parseInt(v.trim())) >= minimumVersion;
		return new JSONObject().put("supported", supported)
				.put("message", supported ? "" : "This version is no longer supported. Please update the app.");
	}

	private JSONObject pluginInstructions(User u, JSONObject b) throws JSONException {
		String email = b.optString("email", "").trim();
		if (!isEmail(email)) throw invalid("email", "is invalid");
		instructionEmails.add(email);
		return new JSONObject();
	}

	// ---------- word lists and memo words ----------

	private JSONObject wordLists(User u) throws JSONException {
		JSONArray a = new JSONArray();
		for (WordList wl : lists)
			if (wl.owner == u) a.put(listJson(wl));
		return new JSONObject().put("word_lists", a);
	}

	private JSONObject createList(User u, JSONObject b) throws JSONException {
		String name = object(b, "word_list").optString("name", "").trim();
		if (name.isEmpty()) throw invalid("name", "can't be blank");
		return new JSONObject().put("word_list", listJson(newList(u, name, false)));
	}

	private JSONObject deleteList(User u, String id) {
		WordList wl = list(u, id);
		if (wl.main) throw invalid("base", "the main list can't be deleted");
		lists.remove(wl);
		for (int i = memoWords.size() - 1; i >= 0; i--)
			if (memoWords.get(i).list == wl) memoWords.remove(i);
		return new JSONObject();
	}

	private JSONObject shareList(User u, String id, JSONObject b) throws JSONException {
		WordList wl = list(u, id);
		JSONObject jw = object(b, "word_list");
		String name = jw.optString("shared_name", "").trim(), description = jw.optString("shared_description", "").trim();
		if (name.isEmpty()) throw invalid("shared_name", "can't be blank");
		if (description.isEmpty()) throw invalid("shared_description", "can't be blank");
		wl.shared = true;
		wl.sharedName = name;
		wl.sharedDescription = description;
		wl.sharedSeq = ++shareSeq;
		return new JSONObject().put("word_list", listJson(wl));
	}

	private JSONObject memoWordsOf(User u, String id) throws JSONException {
		WordList wl = list(u, id);
		JSONArray a = new JSONArray();
		for (MemoWord mw : memoWords)
			if (mw.list == wl) a.put(memoWordJson(mw));
		return new JSONObject().put("memo_words", a);
	}

	/** Body {memo_word:{word_id, definition_id | custom_definition_string}}; the first definition in the user's language by default. */
	private JSONObject addMemoWord(User u, String id, JSONObject b) throws JSONException {
		WordList wl = list(u, id);
		JSONObject jm = object(b, "memo_word");
		Word w = wordById(jm.optInt("word_id", -1));
		if (w == null) throw fail(404, "not found");
		MemoWord mw = newMemoWord(wl, w, chooseDef(u, w, jm, "definition_id", null));
		return new JSONObject().put("memo_word", memoWordJson(mw));
	}

	/** Body {memo_word:{current_definition_id | custom_definition_string, word_list_id}}. */
	private JSONObject editMemoWord(User u, String listId, String memoWordId, JSONObject b) throws JSONException {
		WordList wl = list(u, listId);
		MemoWord mw = memoWord(wl, Integer.parseInt(memoWordId));
		if (mw == null) throw fail(404, "not found");
		JSONObject jm = object(b, "memo_word");
		Def d = chooseDef(u, mw.word, jm, "current_definition_id", mw.def);
		WordList target = jm.has("word_list_id") ? list(u, jm.getString("word_list_id")) : wl;
		mw.def = d;
		mw.list = target;
		return new JSONObject().put("memo_word", memoWordJson(mw));
	}

	/** Body {memo_words_ids:[..], memo_word:{word_list_id}}: moves those words of the list to the other list. */
	private JSONObject moveMemoWords(User u, String id, JSONObject b) throws JSONException {
		WordList wl = list(u, id);
		WordList target = list(u, object(b, "memo_word").getString("word_list_id"));
		JSONArray a = b.getJSONArray("memo_words_ids");
		for (int i = 0; i < a.length(); i++) {
			MemoWord mw = memoWord(wl, a.getInt(i));
			if (mw != null) mw.list = target;
		}
		return new JSONObject();
	}

	/** Query memo_words_ids[]=3&memo_words_ids[]=7. */
	private JSONObject deleteMemoWords(User u, String id, Request r) {
		WordList wl = list(u, id);
		List<String> given = r.params.containsKey("memo_words_ids[]") ? r.params.get("memo_words_ids[]") : r.params.get("memo_words_ids");
		if (given != null)
			for (String s : given) {
				MemoWord mw = memoWord(wl, Integer.parseInt(s.trim()));
				if (mw != null) memoWords.remove(mw);
			}
		return new JSONObject();
	}

	private JSONObject searchWord(User u, String value) throws JSONException {
		Word w = value == null ? null : wordByValue(value);
		if (w == null) throw fail(404, "not found");
		return new JSONObject().put("word", wordJson(w, u.defsLang));
	}

	/** Up to 10 dictionary words not yet in any of the user's lists. */
	private JSONObject suggested(User u) throws JSONException {
		Set<Word> have = new HashSet<Word>();
		for (MemoWord mw : memoWords)
			if (mw.list.owner == u) have.add(mw.word);
		JSONArray a = new JSONArray();
		for (Word w : words)
			if (!have.contains(w) && a.length() < 10) a.put(wordJson(w, u.defsLang));
		return new JSONObject().put("suggested_words", a);
	}

	// ---------- library ----------

	/** display hot (newest shared first), popular (most downloaded first) or mine; pages of PAGE_SIZE. */
	private JSONObject storeLists(User u, String display, String pageParam) throws JSONException {
		int page = pageParam == null ? 1 : Math.max(1, Integer.parseInt(pageParam.trim()));
		List<WordList> found = new ArrayList<WordList>();
		for (WordList wl : lists)
			if (wl.shared && (!"mine".equals(display) || wl.owner == u)) found.add(wl);
		if ("popular".equals(display))
			found.sort((a, b) -> a.downloads != b.downloads ? b.downloads - a.downloads : b.sharedSeq - a.sharedSeq);
		else if ("hot".equals(display) || "mine".equals(display))
			found.sort((a, b) -> b.sharedSeq - a.sharedSeq);
		else
			throw invalid("display", "is invalid");
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < found.size() && i < page * PAGE_SIZE; i++)
			a.put(storeJson(found.get(i)));
		return new JSONObject().put("word_lists", a);
	}

	/** Shared lists whose shared name or description contains the query, newest first. */
	private JSONObject storeSearch(User u, String query) throws JSONException {
		String q = query == null ? "" : query.trim().toLowerCase();
		List<WordList> found = new ArrayList<WordList>();
		for (WordList wl : lists)
			if (wl.shared && (wl.sharedName.toLowerCase().contains(q) || wl.sharedDescription.toLowerCase().contains(q))) found.add(wl);
		found.sort((a, b) -> b.sharedSeq - a.sharedSeq);
		JSONArray a = new JSONArray();
		for (WordList wl : found) a.put(storeJson(wl));
		return new JSONObject().put("word_lists", a);
	}

	/** Copies a shared list into the user's lists and counts the download. */
	private JSONObject download(User u, String id) throws JSONException {
		WordList orig = null;
		for (WordList wl : lists)
			if (wl.shared && ("" + wl.id).equals(id)) orig = wl;
		if (orig == null) throw fail(404, "not found");
		WordList copy = newList(u, orig.sharedName, false);
		copy.cloned = true;
		copy.baseId = orig.id;
		for (MemoWord mw : new ArrayList<MemoWord>(memoWords))
			if (mw.list == orig) newMemoWord(copy, mw.word, mw.def.custom ? mw.def : firstDef(mw.word, u.defsLang));
		orig.downloads++;
		return new JSONObject().put("word_list", listJson(copy));
	}

	/** Form field emails, separated by commas or spaces. */
	private JSONObject invite(User u, String id, String emails) {
		WordList wl = list(u, id);
		List<String> found = new ArrayList<String>();
		if (emails != null)
			for (String e : emails.split("[,;\\s]+"))
				if (!e.isEmpty()) found.add(e);
		if (found.isEmpty()) throw invalid("emails", "can't be blank");
		wl.invited.addAll(found);
		return new JSONObject();
	}

	// ---------- trainings, points, ranking ----------

	/**
	 * Stores each feedback. A "time_limit" one (a test) gives a point per good answer today and moves
	 * the words as TestActivity.saveResults does on the device: n = (good + bad) / 2, good words +n
	 * (progress at most 100), bad words -n (progress at least 0).
	 */
	private JSONObject finishTrainings(User u, JSONObject b) throws JSONException {
		JSONArray feedback = b.getJSONArray("training_feedback");
		for (int i = 0; i < feedback.length(); i++) {
			JSONObject f = feedback.getJSONObject(i);
			Training t = new Training();
			t.user = u;
			t.type = f.optString("type", "");
			t.good = f.has("good_answer_ids") ? f.getJSONArray("good_answer_ids") : new JSONArray();
			t.bad = f.has("bad_answer_ids") ? f.getJSONArray("bad_answer_ids") : new JSONArray();
			t.timestamp = f.optString("timestamp", "");
			trainings.add(t);
			if (!t.type.equals("time_limit")) continue;
			addPointsOn(u, LocalDate.now(), t.good.length());
			List<MemoWord> good = usersMemoWords(u, t.good), bad = usersMemoWords(u, t.bad);
			int n = (good.size() + bad.size()) / 2;
			for (MemoWord mw : good) {
				mw.rid += n;
				mw.progress = Math.min(100, mw.progress + n);
			}
			for (MemoWord mw : bad) {
				mw.rid -= n;
				mw.progress = Math.max(0, mw.progress - n);
			}
		}
		return new JSONObject();
	}

	private JSONObject pointsReport(User u) throws JSONException {
		return new JSONObject().put("daily_goal", DAILY_GOAL).put("rank_today", ranking(1).indexOf(u) + 1)
				.put("points_today", pointsIn(u, 1)).put("points_total", totalPoints(u));
	}

	/** daily = today, weekly = the last 7 days, monthly = the last 30 days, over all users. */
	private JSONObject rank(User u) throws JSONException {
		return new JSONObject().put("daily", rankBlock(u, 1)).put("weekly", rankBlock(u, 7)).put("monthly", rankBlock(u, 30));
	}

	private JSONObject rankBlock(User u, int days) throws JSONException {
		List<User> order = ranking(days);
		JSONArray top = new JSONArray();
		for (int i = 0; i < order.size() && i < 10; i++) {
			User o = order.get(i);
			top.put(new JSONObject().put("nick", o.name).put("level", level(o)).put("points", pointsIn(o, days))
					.put("country_code", o.countryCode).put("goals_reached", goals(o, days)));
		}
		JSONObject me = new JSONObject().put("name", u.name).put("level", level(u)).put("points", pointsIn(u, days))
				.put("country_code", u.countryCode).put("goals_reached", goals(u, days));
		return new JSONObject().put("top", top).put("me", me).put("position", order.indexOf(u) + 1);
	}

	/** All users, most points in the last `days` days first, then the oldest account first. */
	private List<User> ranking(final int days) {
		List<User> order = new ArrayList<User>(users);
		order.sort((a, b) -> pointsIn(a, days) != pointsIn(b, days) ? pointsIn(b, days) - pointsIn(a, days) : a.id - b.id);
		return order;
	}

	private int pointsIn(User u, int days) {
		int sum = 0;
		for (int i = 0; i < days; i++) {
			Integer p = u.points.get(LocalDate.now().minusDays(i));
			if (p != null) sum += p;
		}
		return sum;
	}

	private static int totalPoints(User u) {
		int sum = 0;
		for (int p : u.points.values()) sum += p;
		return sum;
	}

	private static int level(User u) {
		return 1 + totalPoints(u) / 100;
	}

	/** Days in the window at the daily goal (bronze), 3x it (silver) and 6x it (golden). */
	private JSONObject goals(User u, int days) throws JSONException {
		int bronze = 0, silver = 0, golden = 0;
		for (int i = 0; i < days; i++) {
			Integer p = u.points.get(LocalDate.now().minusDays(i));
			if (p == null) continue;
			if (p >= DAILY_GOAL) bronze++;
			if (p >= DAILY_GOAL * 3) silver++;
			if (p >= DAILY_GOAL * 6) golden++;
		}
		return new JSONObject().put("bronze", bronze).put("silver", silver).put("golden", golden);
	}

	private static void addPointsOn(User u, LocalDate day, int points) {
		Integer p = u.points.get(day);
		u.points.put(day, (p == null ? 0 : p) + points);
	}

	// ---------- subscription ----------

	private JSONObject subscription(User u) throws JSONException {
		if (u.expiration == null) throw fail(404, "not found");
		return new JSONObject().put("expiration", u.expiration.toString()).put("package_id", u.packageId);
	}

	/** Body {package_id, order_id, system, purchase_data}; only an order a test marked paid counts. */
	private JSONObject buySubscription(User u, JSONObject b) throws JSONException {
		String pack = b.optString("package_id", "");
		if (!paidOrders.contains(b.optString("order_id", ""))) throw fail(402, "payment required");
		if (pack.equals("one_month_subscription")) u.expiration = LocalDate.now().plusMonths(1);
		else if (pack.equals("three_months_subscription")) u.expiration = LocalDate.now().plusMonths(3);
		else throw fail(400, "unknown package");
		u.packageId = pack;
		return subscription(u);
	}

	// ---------- sounds ----------

	private JSONObject speechFiles(User u, String wordIds) throws JSONException {
		JSONArray a = new JSONArray();
		if (wordIds != null)
			for (String s : wordIds.split(",")) {
				s = s.trim();
				if (s.matches("\\d+") && wordById(Integer.parseInt(s)) != null)
					a.put(new JSONObject().put("word_id", Integer.parseInt(s)).put("filename", "word_" + s + ".wav"));
			}
		return new JSONObject().put("speech_files", a);
	}

	/** 0.2 s of 16-bit mono 8 kHz tone, its pitch set by the word id. */
	private byte[] sound(String filename) {
		Matcher m = Pattern.compile("word_(\\d+)\\.wav").matcher(filename);
		if (!m.matches() || wordById(Integer.parseInt(m.group(1))) == null) throw fail(404, "not found");
		int rate = 8000, samples = rate / 5;
		double freq = 200 + 20 * Integer.parseInt(m.group(1));
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii4("RIFF")).putInt(36 + samples * 2).put(ascii4("WAVE"));
		b.put(ascii4("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16);
		b.put(ascii4("data")).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * freq * i / rate)));
		return b.array();
	}

	// ---------- state helpers ----------

	private User newUser(String name) {
		User u = new User();
		u.id = nextUserId++;
		u.name = name;
		users.add(u);
		newList(u, "Main list", true);
		return u;
	}

	private WordList newList(User u, String name, boolean main) {
		WordList wl = new WordList();
		wl.id = nextListId++;
		wl.owner = u;
		wl.name = name;
		wl.main = main;
		lists.add(wl);
		return wl;
	}

	private MemoWord newMemoWord(WordList wl, Word w, Def d) {
		MemoWord mw = new MemoWord();
		mw.id = nextMemoWordId++;
		mw.list = wl;
		mw.word = w;
		mw.def = d;
		memoWords.add(mw);
		return mw;
	}

	private JSONObject session(User u) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u);
		return new JSONObject().put("user", userJson(u)).put("auth_token", token);
	}

	private User user(Request r) {
		User u = r.token == null ? null : tokens.get(r.token);
		if (u == null) throw fail(401, "unauthorized");
		return u;
	}

	/** The user's list by id, or "main" for the main list; 404 otherwise. */
	private WordList list(User u, String id) {
		for (WordList wl : lists)
			if (wl.owner == u && (id.equals("main") ? wl.main : id.equals("" + wl.id))) return wl;
		throw fail(404, "not found");
	}

	private MemoWord memoWord(WordList wl, int id) {
		for (MemoWord mw : memoWords)
			if (mw.list == wl && mw.id == id) return mw;
		return null;
	}

	/** The user's memo words named in the array, each once. */
	private List<MemoWord> usersMemoWords(User u, JSONArray ids) throws JSONException {
		Set<Integer> wanted = new HashSet<Integer>();
		for (int i = 0; i < ids.length(); i++) wanted.add(ids.getInt(i));
		List<MemoWord> found = new ArrayList<MemoWord>();
		for (MemoWord mw : memoWords)
			if (mw.list.owner == u && wanted.contains(mw.id)) found.add(mw);
		return found;
	}

	private User byEmail(String email) {
		for (User u : users)
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private User byName(String name) {
		for (User u : users)
			if (u.name.equals(name)) return u;
		return null;
	}

	private Def chooseDef(User u, Word w, JSONObject jm, String idKey, Def current) throws JSONException {
		if (jm.has("custom_definition_string")) {
			String value = jm.getString("custom_definition_string").trim();
			if (value.isEmpty()) throw invalid("custom_definition_string", "can't be blank");
			Def d = new Def();
			d.id = nextDefId++;
			d.lang = u.defsLang;
			d.value = value;
			d.word = w;
			d.custom = true;
			d.fakes = defFakes(d.lang, value, words.indexOf(w));
			defs.put(d.id, d);
			return d;
		}
		if (jm.has(idKey)) {
			int id = jm.getInt(idKey);
			if (current != null && current.id == id) return current;
			Def d = defs.get(id);
			if (d == null || d.word != w) throw invalid(idKey, "is invalid");
			return d;
		}
		return current != null ? current : firstDef(w, u.defsLang);
	}

	// ---------- dictionary ----------

	private void loadDictionary() throws IOException, JSONException {
		InputStream in = Backend.class.getResourceAsStream("dictionary.json");
		JSONArray a = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("words");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Word w = new Word();
			w.id = o.getInt("id");
			w.value = o.getString("value");
			// A definition's id is word id * 100 + language id * 10 + its place (1, 2).
			for (int lang = 1; lang < LANGS.length; lang++) {
				JSONArray values = o.optJSONArray(LANGS[lang]);
				for (int k = 0; values != null && k < values.length(); k++) {
					Def d = new Def();
					d.id = w.id * 100 + lang * 10 + k + 1;
					d.lang = lang;
					d.value = values.getString(k);
					d.word = w;
					w.defs.add(d);
					defs.put(d.id, d);
				}
			}
			words.add(w);
		}
		// Fakes: the next three words, and the next three other definitions in the same language.
		for (int i = 0; i < words.size(); i++) {
			JSONArray f = new JSONArray();
			for (int k = 1; k <= 3; k++) f.put(words.get((i + k) % words.size()).value);
			words.get(i).fakes = f.toString();
			for (Def d : words.get(i).defs) d.fakes = defFakes(d.lang, d.value, i);
		}
	}

	/** Three other definitions in the language, taken from the words after the word at position `from`. */
	private String defFakes(int lang, String own, int from) {
		List<String> found = new ArrayList<String>();
		for (int k = 1; k <= words.size() && found.size() < 3; k++) {
			String v = firstDef(words.get((from + k) % words.size()), lang).value;
			if (!v.equals(own) && !found.contains(v)) found.add(v);
		}
		return new JSONArray(found).toString();
	}

	/** The word's first definition in the language, or in English when it has none. */
	private static Def firstDef(Word w, int lang) {
		for (Def d : w.defs)
			if (d.lang == lang) return d;
		return lang == 1 ? w.defs.get(0) : firstDef(w, 1);
	}

	private Word wordById(int id) {
		for (Word w : words)
			if (w.id == id) return w;
		return null;
	}

	private Word wordByValue(String value) {
		for (Word w : words)
			if (w.value.equalsIgnoreCase(value.trim())) return w;
		return null;
	}

	// ---------- JSON shapes ----------

	private static JSONObject userJson(User u) throws JSONException {
		return new JSONObject().put("id", u.id).put("name", u.name).put("email", u.email)
				.put("country_code", u.countryCode)
				.put("words_language_id", u.wordsLang).put("words_language_symbol", LANGS[u.wordsLang])
				.put("definitions_language_id", u.defsLang).put("definitions_language_symbol", LANGS[u.defsLang]);
	}

	private int wordCount(WordList wl) {
		int n = 0;
		for (MemoWord mw : memoWords)
			if (mw.list == wl) n++;
		return n;
	}

	private JSONObject listJson(WordList wl) throws JSONException {
		return new JSONObject().put("id", wl.id).put("name", wl.name)
				.put("shared_name", wl.sharedName).put("shared_description", wl.sharedDescription)
				.put("cloned", wl.cloned).put("shared", wl.shared).put("main", wl.main)
				.put("memo_words_count", wordCount(wl)).put("author_name", wl.owner.name)
				.put("downloads_count", wl.downloads)
				.put("base_word_list_id", wl.baseId == null ? JSONObject.NULL : wl.baseId);
	}

	/** A library row: the shared list under the name it was shared as. */
	private JSONObject storeJson(WordList wl) throws JSONException {
		return listJson(wl).put("name", wl.sharedName);
	}

	private static JSONObject defJson(Def d) throws JSONException {
		return new JSONObject().put("id", d.id).put("value", d.value).put("fakes", d.fakes);
	}

	private static JSONObject memoWordJson(MemoWord mw) throws JSONException {
		return new JSONObject().put("id", mw.id).put("value", mw.word.value)
				.put("learning_progress", mw.progress).put("word_list_id", mw.list.id)
				.put("rid_coefficient", mw.rid).put("definition", defJson(mw.def))
				.put("word", new JSONObject().put("id", mw.word.id).put("value", mw.word.value).put("fakes", mw.word.fakes));
	}

	/** {id, value, fakes, definitions:[{definition:{id, value, fakes}}]} in the language. */
	private static JSONObject wordJson(Word w, int lang) throws JSONException {
		JSONArray a = new JSONArray();
		int shown = firstDef(w, lang).lang;
		for (Def d : w.defs)
			if (d.lang == shown) a.put(new JSONObject().put("definition", defJson(d)));
		return new JSONObject().put("id", w.id).put("value", w.value).put("fakes", w.fakes).put("definitions", a);
	}

	// ---------- small tools ----------

	private static Answer fail(int code, String error) {
		return new Answer(code, "{\"error\":" + JSONObject.quote(error) + "}");
	}

	/** 422 {"errors":{field:[message]}}. */
	private static Answer invalid(String field, String message) {
		return new Answer(422, "{\"errors\":{" + JSONObject.quote(field) + ":[" + JSONObject.quote(message) + "]}}");
	}

	private static JSONObject object(JSONObject b, String key) {
		JSONObject o = b.optJSONObject(key);
		if (o == null) throw invalid(key, "can't be blank");
		return o;
	}

	private static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static String sha1(String text) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			StringBuilder sb = new StringBuilder();
			for (byte x : h) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Non-ASCII characters (only ever inside JSON strings) as \\u escapes, so any client charset reads them. */
	private static String ascii(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			if (c < 128) sb.append(c);
			else sb.append(String.format("\\u%04x", (int) c));
		return sb.toString();
	}

	private static byte[] ascii4(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static void parseForm(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (!into.containsKey(k)) into.put(k, new ArrayList<String>());
			into.get(k).add(v);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
