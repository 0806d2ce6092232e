/*
 * Shows the manager's profiles as a single-choice list and keeps the checked row in step with the
 * selected profile. onCreate points the XML cache at the app's files folder, hands the manager the
 * user from the "user" intent extra, loads the cache, shows it, and only then starts the download,
 * so the cached list appears first. A message whose arg1 is MS_NET_PROPOSAL_LOADED's ordinal
 * rebuilds the list on the main thread, whatever thread sent it; a tap passes its row position to
 * the manager as the profile index.
 */
package com.tencent.qnet.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Latest created instance, given out by getMainActivity; null until the first onCreate.
	 */
	private static MainActivity mainActivity = null;
	private ListView profileListView;

	public Handler m_profile_sync_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal()) {
				ShowProfileList();
			}
		}
	};

	public static MainActivity getMainActivity() {
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		// Must come before LoadLocalProposal, because XmlService resolves the cache file from
		// CacheDir at each call.
		GlobalSettings.CacheDir = getFilesDir().getPath();
		ProposalManager proposalManager = ProposalManager.GetInstance();
		proposalManager.SetProposalUser(getIntent().getStringExtra("user"));
		proposalManager.LoadLocalProposal();

		profileListView = new ListView(this);
		profileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		profileListView.setOnItemClickListener((parent, view, position, id) ->
				ProposalManager.GetInstance().OnSelectedProfileChanged(position, true));
		setContentView(profileListView);
		ShowProfileList();

		proposalManager.DownLoadMyProposals();
	}

	private void ShowProfileList() {
		// A null list is swapped for an empty one so the adapter always gets a list; rows show
		// each element's toString.
		List profileNames = ProposalManager.GetInstance().getProfileList();
		profileListView.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_single_choice,
				(profileNames == null) ? new ArrayList<Object>() : profileNames));
		profileListView.setItemChecked(ProposalManager.GetInstance().GetSelectedProfileIndex(), true);
	}

	public void profileChangedByFW(String selectedID, boolean update_fw) {
		List profiles = ProposalManager.GetInstance().GetProposal();
		for (int i = 0; i < profiles.size(); i++) {
			if (((NetProfile) profiles.get(i)).ID.equals(selectedID)) {
				profileListView.setItemChecked(i, true);
			}
		}
	}
}
