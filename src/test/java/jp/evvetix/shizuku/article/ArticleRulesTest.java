/*
 * Checks the article-list rules without a running activity. Feed JSON is written with single
 * quotes, parsed by ArticleCreator against two Robolectric SharedPreferences, and compared as
 * compact "id:type" strings. Consts.isDebugMode is a static switch that some tests turn on to keep
 * future-dated articles and unbought months, so tearDown turns it off after every test. The same
 * class also checks ServerInfo parsing of a boot file, UtCalendar.isFuture, and the
 * recent-subscription window against the live clock.
 */
package jp.evvetix.shizuku.article;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.evvetix.shizuku.Consts;
import jp.evvetix.shizuku.SaveDataManager;
import jp.evvetix.shizuku.util.UtCalendar;
import jp.live2d.util.Json;

/** The rules the article list rests on: ArticleCreator, ServerInfo, UtCalendar, the subscription months. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {
	/**
	 * "info" holds the read and subscription flags written through SaveDataManager, and "cache"
	 * holds the cache flags; both are handed on to ArticleCreator.
	 */
	final SharedPreferences sp = prefs("info"), cache = prefs("cache");

	@After
	public void tearDown() {
		// isDebugMode is static, so if left on it would keep future articles and unbought months
		// in the tests that run after this one.
		Consts.isDebugMode = false;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Lets tests write JSON with single quotes: every ' becomes " before UTF-8 parsing, so no
	 * value may itself contain a quote.
	 */
	static Json.Value json(String s) {
		return Json.parseFromBytes(s.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/** an article, free and of 2020/03/05 21:30 unless more gives FREE or DATE */
	static String art(String id, int type, String more) {
		// The more argument is spliced inside the object, so it must start with a comma; for
		// example, art("a", 1, ",'PLATFORM':0") gives
		// {'ID':'a','TITLE':'ta','GENRE':'g','TYPE':1,'PLATFORM':0,'FREE':true,'DATE':...}.
		String s = "{'ID':'" + id + "','TITLE':'t" + id + "','GENRE':'g','TYPE':" + type + more;
		// Defaults are added only when more lacks the key, so a test can override FREE or DATE
		// without producing a duplicate key.
		if (!more.contains("'FREE'")) s += ",'FREE':true";
		if (!more.contains("'DATE'")) s += ",'DATE':'2020/03/05 21:30'";
		return s + "}";
	}

	/**
	 * Wraps the articles in an ARTICLES array and returns the survivors in the order
	 * ArticleCreator.parse yields them, as space-separated id:type pairs.
	 */
	String parse(String... articles) {
		StringBuilder ids = new StringBuilder();
		for (Article a : ArticleCreator.parse(json("{'ARTICLES':[" + String.join(",", articles) + "]}"), sp, cache)) {
			ids.append(a.id).append(':').append(a.type).append(' ');
		}
		return ids.toString().trim();
	}

	@Test
	public void parseKeepsThisPlatformPastAndKnownTypes() {
		// PLATFORM 1 is the only platform value dropped; 0, 2, 3 and a missing key are kept. Type
		// 8 is kept, type 9 is dropped, and f is dated far in the future.
		String[] feed = { art("a", 1, ",'PLATFORM':0"), art("i", 1, ",'PLATFORM':1"), art("d", 1, ",'PLATFORM':2"),
				art("x", 1, ",'PLATFORM':3"), art("s", 8, ""), art("n", 9, ""),
				art("f", 1, ",'DATE':'2099/01/01 00:00'") };
		// Without debug mode, the future-dated f is dropped.
		assertEquals("a:1 d:1 x:1 s:8", parse(feed));
		// With debug mode on, f is kept and appended in feed order.
		Consts.isDebugMode = true;
		assertEquals("a:1 d:1 x:1 s:8 f:1", parse(feed));
	}

	@Test
	public void unreadNotifyFirstAndAllNotifyShownAsNormal() {
		// Type 6 articles come out as type 2. The unread ones (n2, n1) move to the top in reverse
		// feed order, while the read r keeps its place after x.
		SaveDataManager.setAreadyRead(sp, "r", true);
		assertEquals("n2:2 n1:2 x:1 r:2", parse(art("x", 1, ""), art("n1", 6, ""), art("r", 6, ""), art("n2", 6, "")));
	}

	@Test
	public void createWithJsonReadsFieldsChoicesAndFlags() {
		// Marks the article's own month as subscribed and p as both read and cached, so all three
		// flags must come back true.
		SaveDataManager.setSubscription(sp, 2020, 3, true);
		SaveDataManager.setAreadyRead(sp, "p", true);
		SaveDataManager.setCache(cache, "p", true);
		// SELECT3 is left out and selectList holds only s1 and s2, so the choices stop at the
		// first missing SELECT; each URL field is read on its own.
		Article a = ArticleCreator.createWithJson(json(art("p", 5, ",'FREE':false,'SELECT1':'s1','SELECT2':'s2',"
				+ "'SELECT4':'s4','URL1':'u1','URL2':'u2','URL3':'u3','URL4':'u4'")), sp, cache);
		assertEquals(Arrays.asList(2020, 3, 5, 21, 30), Arrays.asList(a.year, a.month, a.day, a.hour, a.min));
		assertEquals(Arrays.asList("s1", "s2"), a.selectList);
		assertEquals(Arrays.asList("u1", "u2", "u3", "u4"), Arrays.asList(a.url1, a.url2, a.url3, a.url4));
		// No PLATFORM key yields PLATFORM_TYPE_ALL.
		assertEquals(Article.PLATFORM_TYPE_ALL, a.platform);
		assertFalse(a.isFree);
		assertTrue(a.isSubscription && a.isRead && a.isCache);

		// With no SELECT keys, selectList is null rather than an empty list.
		Article free = ArticleCreator.createWithJson(json(art("q", 1, "")), sp, cache);
		assertNull(free.selectList);
		assertTrue(free.isFree);
		assertFalse(free.isSubscription || free.isRead || free.isCache);
		// A FREE value given as a string is still read as free.
		assertTrue(ArticleCreator.createWithJson(json(art("o", 1, ",'FREE':'yes'")), sp, cache).isFree);
		// This month is not marked as subscribed, so isSubscription is false unless debug mode is
		// on, which makes it true.
		String april = art("m", 1, ",'FREE':false,'DATE':'2020/04/05 21:30'");
		assertFalse(ArticleCreator.createWithJson(json(april), sp, cache).isSubscription);
		Consts.isDebugMode = true;
		assertTrue(ArticleCreator.createWithJson(json(april), sp, cache).isSubscription);
	}

	@Test
	public void serverInfoFromBootFile() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// root.
		String boot = new String(Files.readAllBytes(Paths.get("stubs/content/boot-primary.example/boot/android_boot2.json")),
				StandardCharsets.UTF_8);
		ServerInfo si = ServerInfo.createWithJson(json(boot));
		assertEquals(Arrays.asList("http://info.example/"), si.infoServers);
		assertEquals(Arrays.asList("http://post.example/post"), si.postServers);
		assertEquals("http://www.talkapp.example/member/", si.homepage);
		// resServers is sorted before comparing, so only membership is checked; the rates are
		// checked in the file's order.
		ArrayList<String> res = new ArrayList<String>(si.resServers);
		Collections.sort(res);
		assertEquals(Arrays.asList("http://res-a.example", "http://res-b.example"), res);
		assertEquals(Arrays.asList(70, 30), si.resServersRate);
		// replaceFirst inserts the SYSTEM block right after the opening brace, and the trailing
		// comma joins it to the existing keys; SYSTEM_QUIT true must set systemQuit.
		String system = "{'SYSTEM':{'REQUIRED_APP_VERSION':'1.0','SYSTEM_MESSAGE':'','SYSTEM_QUIT':true},";
		assertTrue(ServerInfo.createWithJson(json(boot.replaceFirst("\\{", system))).systemQuit);

		// The regex replaces the HOMEPAGE array, up to its first closing bracket, with a plain
		// string; createWithJson must then return null instead of a ServerInfo.
		assertNull(ServerInfo.createWithJson(json(boot.replaceAll("\"HOMEPAGE\"[^\\]]*\\]", "\"HOMEPAGE\" : \"x\""))));

		// Repeated 50 times so that, whatever order ratingSort returns, sorting it back must give
		// each name exactly once, with none lost or doubled.
		for (int i = 0; i < 50; i++) {
			ArrayList<String> sorted = ServerInfo.ratingSort(new ArrayList<String>(Arrays.asList("a", "b", "c")),
					new ArrayList<Integer>(Arrays.asList(5, 1, 50)));
			Collections.sort(sorted);
			assertEquals(Arrays.asList("a", "b", "c"), sorted);
		}
	}

	@Test
	public void isFuture() {
		// Two minutes either side of now keeps the minute-precision format clear of rounding. A
		// string not in yyyy/MM/dd HH:mm must not count as future.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		assertTrue(UtCalendar.isFuture(f.format(new Date(System.currentTimeMillis() + 120000))));
		assertFalse(UtCalendar.isFuture(f.format(new Date(System.currentTimeMillis() - 120000))));
		assertFalse(UtCalendar.isFuture("2020-01-01"));
	}

	/** this or last month counts (the January wrap to December is only met when run in January) */
	@Test
	public void subscriptionRecently() {
		Calendar c = Calendar.getInstance();
		// Two months back falls outside the window.
		c.add(Calendar.MONTH, -2);
		// Calendar months are 0-based, and setSubscription takes them 1-based, hence the +1.
		SaveDataManager.setSubscription(sp, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, true);
		assertFalse(SaveDataManager.isSubscriptionRecently(sp));
		// One month back counts as recent.
		c.add(Calendar.MONTH, 1);
		SaveDataManager.setSubscription(sp, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, true);
		assertTrue(SaveDataManager.isSubscriptionRecently(sp));
		// Clears the earlier flags so that only the current month, as UtCalendar reports it, is
		// checked.
		sp.edit().clear().commit();
		SaveDataManager.setSubscription(sp, UtCalendar.getYear(), UtCalendar.getMonth(), true);
		assertTrue(SaveDataManager.isSubscriptionRecently(sp));
	}
}
