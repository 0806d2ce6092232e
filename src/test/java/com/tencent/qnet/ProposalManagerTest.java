/*
 * Robolectric tests of ProposalManager, MainActivity, XmlService and PersonalNetProposal against a
 * local ProposalServer started before each test. setUp points the server address and the cache
 * folder at that server and the app's files folder, so the tests and the app share one
 * proposal.xml. Work that finishes later is awaited by polling while draining the main looper, so
 * main-thread handler messages are delivered. tearDown resets the ProposalManager singleton, whose
 * state would otherwise carry from test to test.
 */
package com.tencent.qnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.PersonalNetProposal;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import proposalserver.ProposalServer;

@RunWith(RobolectricTestRunner.class)
public class ProposalManagerTest {

	private ProposalServer server;
	private final XmlService cache = new XmlService();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; port() reports the one chosen.
		server = new ProposalServer(0);
		GlobalSettings.ProposalServerUrl = "http://localhost:" + server.port() + "/proposal";
		GlobalSettings.CacheDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
	}

	@After
	public void tearDown() {
		ProposalManager.GetInstance().GetProposal();
		// Clear forgets the user and profiles and deletes the cache file, so nothing carries into
		// the next test.
		ProposalManager.GetInstance().Clear();
		server.stop();
	}

	private static NetProfile profile(String id, String name, long time, boolean selected) {
		NetProfile profile = new NetProfile();
		profile.ID = id;
		profile.Name = name;
		profile.UpdateTime = new Date(time);
		profile.Selected = selected;
		return profile;
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
	 * posted messages run; the final assert fails the test on timeout.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String remoteName(String id) {
		// Asks the server directly for user "u"; null means that ID is absent there.
		NetProfile profile = PersonalNetProposal.QueryRemoteProposal("u").get(id);
		return (profile == null) ? null : profile.Name;
	}

	private static ListView start(String user) {
		// setup runs onCreate with the user extra; start(null) makes getStringExtra return null.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("user", user)).setup().get();
		// The list is the content view's only child, since onCreate sets it as the content view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add((String) list.getItemAtPosition(i));
		}
		return names;
	}

	@Test
	public void startShowsTheCacheMergedWithTheDownloadNewestFirst() throws Exception {
		// Cache: a at 1000, c at 500; server: a at 2000 and selected, b at 3000. The merge keeps
		// the later time per ID, so a comes from the server, and sorts newest first: B 3000, A
		// 2000, C 500, with the selected A checked at row 1.
		cache.writeProposalParamsToCache(Arrays.asList(profile("a", "Old A", 1000, false), profile("c", "C", 500, false)));
		PersonalNetProposal.AddProposalToServer("u", profile("a", "A", 2000, true));
		PersonalNetProposal.AddProposalToServer("u", profile("b", "B", 3000, false));
		ListView list = start("u");
		await(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("B", "A", "C"), shown(list));
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals(3, cache.getProposalParams().size());
	}

	@Test
	public void startWithoutUserShowsTheCacheAndAsksNoServer() throws Exception {
		cache.writeProposalParamsToCache(Arrays.asList(profile("a", "A", 1000, true)));
		ListView list = start(null);
		// Gives any download time to start before the flag is checked.
		Thread.sleep(200);
		assertEquals(Arrays.asList("A"), shown(list));
		assertFalse(ProposalManager.GetInstance().isbDownLoadingProposal());
	}

	@Test
	public void tapMovesTheSelection() throws Exception {
		cache.writeProposalParamsToCache(Arrays.asList(profile("a", "A", 2000, true), profile("b", "B", 1000, false)));
		ListView list = start("u");
		// Tapping row 1 moves the selection from a to b in both the list and the manager.
		shadowOf(list).performItemClick(1);
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals(1, ProposalManager.GetInstance().GetSelectedProfileIndex());
		assertFalse(ProposalManager.GetInstance().GetProposalById("a").Selected);
		assertTrue(ProposalManager.GetInstance().GetProposalById("b").Selected);
		// A change made straight on the manager also moves the list's check back to row 0.
		ProposalManager.GetInstance().OnSelectedProfileChanged(0, true);
		assertEquals(0, list.getCheckedItemPosition());
	}

	@Test
	public void downloadKeepsTheLaterUpdateTimeAndADownServerChangesNothing() throws Exception {
		// Both cached at 1000 as "Mine". The first download from the empty server changes nothing;
		// then the server gets a at 2000, b at the same 1000 and a new c at 3000. Only a, whose
		// server time is later, is replaced; the tie on b keeps the local copy.
		cache.writeProposalParamsToCache(Arrays.asList(profile("a", "Mine", 1000, false), profile("b", "Mine", 1000, false)));
		ProposalManager manager = ProposalManager.GetInstance();
		manager.SetProposalUser("u");
		manager.LoadLocalProposal();
		manager.DownLoadMyProposals();
		await(() -> manager.isbDownLoadProposalComplete() && !manager.isbDownLoadingProposal());
		PersonalNetProposal.AddProposalToServer("u", profile("a", "Server", 2000, false));
		PersonalNetProposal.AddProposalToServer("u", profile("b", "Server", 1000, false));
		PersonalNetProposal.AddProposalToServer("u", profile("c", "Server", 3000, false));
		manager.DownLoadMyProposals();
		await(() -> manager.GetProposalById("c") != null);
		assertEquals("Server", manager.GetProposalById("a").Name);
		assertEquals("Mine", manager.GetProposalById("b").Name);
		assertEquals(3, cache.getProposalParams().size());

		// With the server stopped the request fails, and the download must end without dropping
		// any of the three profiles.
		server.stop();
		manager.DownLoadMyProposals();
		Thread.sleep(200);
		assertFalse(manager.isbDownLoadingProposal());
		assertEquals(3, manager.GetProposal().size());
	}

	@Test
	public void addEditAndDeleteReachTheCacheAndTheServerForTheUser() throws Exception {
		ProposalManager manager = ProposalManager.GetInstance();
		manager.SetProposalUser("u");
		manager.LoadLocalProposal();
		// Server writes are awaited, so they finish after the call returns, while cache writes are
		// checked at once.
		manager.AddProposal(profile("a", "A", 0, false));
		await(() -> "A".equals(remoteName("a")));

		NetProfile edited = manager.GetProposalById("a");
		edited.Name = "B";
		// EditProposal stamps its own UpdateTime, so the 5 set here is replaced by a later value.
		edited.UpdateTime = new Date(5);
		manager.EditProposal(edited);
		assertTrue(manager.GetProposalById("a").UpdateTime.getTime() > 5);
		assertEquals("B", ((NetProfile) cache.getProposalParams().get(0)).Name);
		await(() -> "B".equals(remoteName("a")));

		manager.DeleteProposal("a");
		// Deleting the last profile leaves an empty cache file, not a missing one.
		assertTrue(cache.getProposalParams().isEmpty());
		await(() -> remoteName("a") == null);
	}

	@Test
	public void withoutUserChangesStayInMemoryAndTheCacheMergesOnLoad() throws Exception {
		ProposalManager manager = ProposalManager.GetInstance();
		manager.LoadLocalProposal();
		// With no cache file, loading reports nothing loaded.
		assertFalse(manager.IsProposalLoaded());
		manager.AddProposal(profile("a", "Memory", 0, false));
		// A second add with the same ID leaves the first, and with no user nothing reaches the
		// cache file.
		manager.AddProposal(profile("a", "Again", 0, false));
		assertEquals("Memory", manager.GetProposalById("a").Name);
		assertNull(cache.getProposalParams());

		cache.writeProposalParamsToCache(Arrays.asList(profile("a", "Cached", 1000, false), profile("b", "B", 2000, true)));
		// Loading now merges the cache in: the in-memory a is kept over the cached a, and b
		// arrives with its cached time and selection.
		manager.LoadLocalProposal();
		assertTrue(manager.IsProposalLoaded());
		assertEquals("Memory", manager.GetProposalById("a").Name);
		NetProfile b = manager.GetProposalById("b");
		assertEquals("B", b.Name);
		assertEquals(2000, b.UpdateTime.getTime());
		assertTrue(b.Selected);

		manager.DeleteProposal("b");
		assertNull(manager.GetProposalById("b"));
		// Without a user the delete stays in memory; the cache still holds a and b.
		assertEquals(2, cache.getProposalParams().size());
	}

	@Test
	public void lookupGivesACopyAndNullForBlankOrUnknownIds() throws Exception {
		ProposalManager manager = ProposalManager.GetInstance();
		manager.LoadLocalProposal();
		manager.AddProposal(profile("a", "A", 0, false));
		// Changing the returned object must not reach the stored one.
		manager.GetProposalById("a").Name = "Changed";
		assertEquals("A", manager.GetProposalById("a").Name);
		assertNull(manager.GetProposalById(" "));
		assertNull(manager.GetProposalById("b"));
	}

	@Test
	public void clearForgetsTheUserAndProfilesAndDeletesTheCache() throws Exception {
		ProposalManager manager = ProposalManager.GetInstance();
		manager.SetProposalUser("u");
		manager.LoadLocalProposal();
		// This EditProposal overload, given an ID not yet held and a user, still creates the cache
		// file.
		manager.EditProposal(profile("a", "A", 0, false), false, false);
		assertNotNull(cache.getProposalParams());
		manager.Clear();
		assertNull(cache.getProposalParams());
		assertNull(ProposalManager.GetInstance().GetProposalUser());
		assertTrue(ProposalManager.GetInstance().GetProposal().isEmpty());
	}
}
