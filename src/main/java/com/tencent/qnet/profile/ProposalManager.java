/*
 * Keeps one user's network profiles in memory, keyed by ID, and fills that map from a local XML
 * cache and from a remote server. When both sources hold the same ID, the copy with the later
 * UpdateTime wins. Add, edit and delete change the map, rewrite the whole cache as a list sorted
 * newest first, and then send the single change to the server on a new thread. The map is a
 * ConcurrentHashMap because UI calls and the download thread both touch it. A user must be set
 * before downloads, cache writes or server sync do anything, and the map must already exist before
 * Add, Edit or Delete run.
 */
package com.tencent.qnet.profile;

import android.os.Message;
import android.util.Log;

import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class ProposalManager {

	/**
	 * Clear sets this back to null, so the next GetInstance builds a fresh manager with a new
	 * XmlService.
	 */
	private static ProposalManager proposalManager = null;
	private boolean bLoadLocalProposal = false;
	private boolean bDownLoadProposalComplete = false;
	private boolean bDownLoadingProposal = false;
	
	private String proposalUser;
	private Map<String, NetProfile> myProposalMap;
    private List<NetProfile> profileList;
	/**
	 * Indexes profileList as it was last built by getProfileList, and starts at 0.
	 */
	private int SelectedIndex;

	private XmlService xmlParser = null;

	/**
	 * Only assigned here; when false, DownLoadMyProposals marks the download complete without
	 * fetching anything.
	 */
	private boolean bSynMode = true;			//同步模式

	public static ProposalManager GetInstance() {
		if (proposalManager == null) {
			proposalManager = new ProposalManager();
		}
		return proposalManager;
	}

	private ProposalManager() {
		if (null == xmlParser) {
			xmlParser = new XmlService();
		}
	}

	/**
	 * Only the first non-blank user is kept; later calls are ignored until Clear resets the user
	 * to an empty string.
	 */
	public void SetProposalUser(String proposalUser) {
		if((this.proposalUser == null) || this.proposalUser.trim().equals("")){
		this.proposalUser = proposalUser;
		}
	}

	public String GetProposalUser() {
		return proposalUser;
	}

	/**
	 * Returns at once with no user; otherwise the fetch and merge run on a separate thread, and
	 * bDownLoadingProposal reports progress while it runs.
	 */
	public void DownLoadMyProposals() {
		if ((proposalUser == null) || proposalUser.trim().equals("")) {
			return;
		}

		if (bSynMode) {
			(new Thread() {
				public void run() {
					bDownLoadingProposal = true;
					Map<String, NetProfile> remotePSMap = PersonalNetProposal.QueryRemoteProposal(proposalUser);
					if ((remotePSMap == null) || (remotePSMap.size() == 0)) {
						Log.e(GlobalSettings.LOG_TAG, "Failed To Get Proposal From Remote Or Remote Has No Proposal");
						// A server that answered with no profiles still completes the download
						bDownLoadProposalComplete |= (remotePSMap != null);
						bDownLoadingProposal = false;
					} else {
						// 下载数据
						if (null == myProposalMap) {
							// On the first download the map takes the remote objects as they are,
							// with no clones.
							myProposalMap = new ConcurrentHashMap<String, NetProfile>();
							myProposalMap.putAll(remotePSMap);
						} else {
							Iterator<Entry<String, NetProfile>> iter = remotePSMap
									.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, NetProfile> entry = iter.next();
								try {
									// Each remote profile is cloned before storing. It replaces a
									// local entry only when strictly newer: local 10:00 against
									// remote 10:05 is replaced, while equal times keep the local
									// copy.
									NetProfile profile = entry.getValue().clone();
									String id = profile.ID;
									if (myProposalMap.containsKey(id)) {
										if (myProposalMap.get(id).UpdateTime
												.compareTo(profile.UpdateTime) < 0) {
											myProposalMap.put(id, profile);
										}
									} else {
										myProposalMap.put(id, profile);
									}
								} catch (Exception e) {
									Log.e(GlobalSettings.LOG_TAG,"Exception When Get Remote Proposal");
								}
							}
						}
                        
						// 设置下载进度
						bDownLoadProposalComplete = true;
						
						bDownLoadingProposal = false;
						
						// 写入缓存
						List proposalList = GetProposal();
						try {
							xmlParser.writeProposalParamsToCache(proposalList);
						} catch (Exception e) {
							Log.e(GlobalSettings.LOG_TAG,
									"Failed To Write Remote Proposal");
						}

						Message msg = new Message();
						msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
						if (MainActivity.getMainActivity() != null && MainActivity.getMainActivity().m_profile_sync_handler != null) {
							MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(msg);
						}	
					}
				}
			}).start();
		} else {
			// 异步方式操作
			bDownLoadProposalComplete = true;
		}
	}

	/**
	 * Returns profile names newest first, or null when there are none. SelectedIndex becomes the
	 * last index whose Selected flag is true, and it keeps its old value if none is set.
	 * GetSortedListFromMap builds a new list, so the clear only empties the list object handed out
	 * earlier.
	 */
	public List getProfileList() {
		if(profileList != null) {
			profileList.clear();
		}		
		
		profileList = GetProposal();
		if ((profileList == null) || (profileList.size() <= 0)) {
            return null;
        } else {
        	int count = profileList.size();
        	List<String> profileNamelist = new ArrayList<String>();
    		for (int i = 0; i < count; i++) {
    			profileNamelist.add(profileList.get(i).Name);
    			if(profileList.get(i).Selected){
    				SelectedIndex = i;
    			}
            }
    		return profileNamelist;
        }	   
	}
	
	private void ClearLocalProposalCache() {
	}
	
	/**
	 * Resets the user, the map and the parser and drops the singleton; the map's clear call runs
	 * first, so the map must already exist.
	 */
	public void Clear() {
		bLoadLocalProposal = false;		
		proposalUser = "";
        myProposalMap.clear();
		myProposalMap = null;		
		if (xmlParser != null) {
			try{
				xmlParser.deleteTemplateXml();
			}catch (Exception e) {
				Log.e(GlobalSettings.LOG_TAG, "Faild To Delete Cache Files");
			}
		}
		xmlParser = null;		
		ClearLocalProposalCache();		
		proposalManager = null;
	}	

	public boolean IsProposalLoaded() {
		return bLoadLocalProposal;
	}

	/**
	 * Merges cached profiles with the same newer-wins rule as the download, trimming each ID
	 * first. bLoadLocalProposal turns true whenever the cache returns a list, even an empty one.
	 */
	public void LoadLocalProposal() {
		if (null == myProposalMap) {
			myProposalMap = new ConcurrentHashMap<String, NetProfile>();
		}

		// 从缓存读取, 保留较新的版本
		List proposalList = GetProposalFromCache();
		if (proposalList != null) {
			for (int i = 0; i < proposalList.size(); i++) {
				NetProfile profile = (NetProfile) proposalList.get(i);
				String id = profile.ID.trim();
				NetProfile cachedProfile = profile.clone();
				if (!myProposalMap.containsKey(id)) {
					myProposalMap.put(id, cachedProfile);
				} else if (myProposalMap.get(id).UpdateTime.compareTo(profile.UpdateTime) < 0) {
					myProposalMap.put(id, cachedProfile);
				}
			}
			bLoadLocalProposal = true;
		}
	}
	
	public List GetProposal() {
        // Creating the map here means callers get an empty list instead of null.
        if (null == myProposalMap) {
        	myProposalMap = new ConcurrentHashMap<String, NetProfile>();
        }
		
		if (myProposalMap != null) {
			// The result holds the same objects as myProposalMap, not clones, so changing a
			// returned profile changes the stored one.
			return GetSortedListFromMap(myProposalMap);
		} else {
			return GetProposalFromCache();
		}
	}

	/**
	 * Yields null when the parser throws, otherwise whatever the parser returns.
	 */
	private List GetProposalFromCache() {
		List proposalList = null;
		try {
			proposalList = xmlParser.getProposalParams();
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, "Exception When Get Local Proposal");
			return proposalList;
		}
		return proposalList;
	}

	public void EditProposal(NetProfile editedProfile) {
		EditProposal(editedProfile, true, true);
	}

	/**
	 * Only replaces an ID already in the map; an unknown ID is not added, yet the cache is still
	 * rewritten and the server still called when bSync2Server is set. With bUpdateTime, the
	 * caller's own object gets the new timestamp before its clone is stored.
	 */
	public void EditProposal(NetProfile editedProfile, boolean bUpdateTime, boolean bSync2Server) {
		if (editedProfile == null) {
			return;
		}

		final String id = editedProfile.ID;
		// 保存到全局变量
		if (myProposalMap.containsKey(id.trim())) {
			if(bUpdateTime)
			{
				editedProfile.UpdateTime = new Date(System.currentTimeMillis());
			}
			myProposalMap.put(id.trim(), editedProfile.clone());
		}
		// 保存到文件
		List profileList = GetProposal();
		try {
			xmlParser.writeProposalParamsToCache(profileList);
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, "Exception When Update Local Proposal");
		}

		if (bSync2Server) {
			// 保存到服务端
			final NetProfile saveProfile = editedProfile.clone();
			(new Thread() {
				public void run() {
					boolean bRet = PersonalNetProposal.UpdateProposalToServer(proposalUser, saveProfile);
					if (!bRet) {
						Log.e(GlobalSettings.LOG_TAG,"Failed To Update Remote Proposal");
					}
				}
			}).start();
		}
	}

	/**
	 * Stores the caller's object itself, stamped with the current time, and leaves an existing ID
	 * untouched. With no user the change stays in memory only.
	 */
	public void AddProposal(NetProfile profile) {
		String id;
		if (!myProposalMap.containsKey(profile.ID.trim())) {
			id = profile.ID.trim();
			profile.UpdateTime = new Date(System.currentTimeMillis());
			myProposalMap.put(id, profile);
		}

		if ((proposalUser == null) || proposalUser.trim().equals("")) {
			return;
		}

		// 写入文件
		List proposalList = GetProposal();
		try {
			xmlParser.writeProposalParamsToCache(proposalList);
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remote Proposal");
		}

		if (bSynMode) {
			// 保存到服务器
			final NetProfile addProfile = profile.clone();
			(new Thread() {
				public void run() {
					boolean bRet = PersonalNetProposal.AddProposalToServer(proposalUser, addProfile);
					if (!bRet) {
						Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remote Proposal");
					}
				}
			}).start();
		}

	}


	public void DeleteProposal(String proposalIDToDel) {
		if((proposalIDToDel == null) || proposalIDToDel.trim().equals("")) {return;}
		// 从map中删除
		if (myProposalMap.containsKey(proposalIDToDel.trim())) {
			myProposalMap.remove(proposalIDToDel.trim());
		}

		// With no user the deletion stays in memory, and neither the cache nor the server is
		// updated.
		if ((proposalUser == null) || proposalUser.trim().equals("")) {
			return;
		}

		// 写入文件
		List proposalList = GetProposal();
		try {
			xmlParser.writeProposalParamsToCache(proposalList);
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remove Proposal");
		}

		if (bSynMode) {
			// 保存到服务器
			(new Thread() {
				public void run() {
					boolean bRet = PersonalNetProposal.DeleteProposalToServer(proposalUser, proposalIDToDel);
					if (!bRet) {
						Log.e(GlobalSettings.LOG_TAG,"Failed To Del Remote Proposal");
					}
				}
			}).start();
		}

	}


    /**
     * Acts only when both the new index and the current SelectedIndex lie within profileList. It
     * flips the Selected flags on the list objects and puts them back into the map only if their
     * IDs are still there. MainActivity is then notified on its UI thread, and SelectedIndex is
     * updated last.
     */
    public void OnSelectedProfileChanged(int index, boolean update_fw) {    
       if(index == SelectedIndex){
    	   return;
       }	    	   
	   
       if((profileList != null) && (index >= 0) && (index < profileList.size())){
    	   if((SelectedIndex >= 0) && (SelectedIndex < profileList.size())){    		   
    		    final NetProfile old = profileList.get(SelectedIndex);
    		    old.Selected = false;    			
    			final NetProfile selectedProfile = profileList.get(index); 
    			selectedProfile.Selected = true;
                final String selectedID = selectedProfile.ID;
                if(myProposalMap!= null)
                {
                	if(myProposalMap.containsKey(old.ID))
                	{
                		myProposalMap.put(old.ID, old);
                	}
                	if(myProposalMap.containsKey(selectedProfile.ID))
                	{
                		myProposalMap.put(selectedProfile.ID, selectedProfile);
                	}
                }               
                final MainActivity ma = MainActivity.getMainActivity();  
                if(ma != null){                   	
                   	ma.runOnUiThread(new Runnable() {								
							@Override
							public void run() {														
								ma.profileChangedByFW(selectedID, update_fw);
							}
						});
                }
    		    SelectedIndex = index;
    	   }    	   
       }	
	}
	

    
    public int GetSelectedProfileIndex(){
    	return SelectedIndex;
    }
    
	
	/**
	 * Sorts by UpdateTime, latest first, so 10:05 comes before 10:00. Collections.sort is stable,
	 * so equal times keep the map's iteration order.
	 */
	private List<NetProfile> GetSortedListFromMap(
			final Map<String, NetProfile> origMap) {
		List<NetProfile> sortedList = new ArrayList<NetProfile>();
		// Map --> List
		List<Map.Entry<String, NetProfile>> list = new ArrayList<Map.Entry<String, NetProfile>>(
				origMap.entrySet());
		// 排序
		Collections.sort(list,
				new Comparator<Map.Entry<String, NetProfile>>() {
					// 降序排序
					public int compare(Entry<String, NetProfile> o1,
							Entry<String, NetProfile> o2) {
						return o2.getValue().UpdateTime
								.compareTo(o1.getValue().UpdateTime);
					}

				});
        for (int i = 0; i < list.size(); i++) {
            sortedList.add(list.get(i).getValue());
        }
		
		return sortedList;
	}
	
    /**
     * Looks up the id exactly as given, without trimming, and returns a clone so the caller's
     * changes leave the stored profile alone.
     */
    public NetProfile GetProposalById(String id){
    	if((id == null) || id.trim().equals("")){
    		return null;
    	}
    	if(myProposalMap.containsKey(id)){
    		return myProposalMap.get(id).clone();
    	}else{
    		return null;
    	}
    }
    
    /**
     * Set by the download thread and read from other threads to poll download state.
     */
    public boolean isbDownLoadProposalComplete() {
		return bDownLoadProposalComplete;
	}
    
    public boolean isbDownLoadingProposal() {
		return bDownLoadingProposal;
	}
    
    public boolean isbSynMode(){
    	return bSynMode;
    }

}
