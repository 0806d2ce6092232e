/*
 * Plain record of one profile; clone puts the time in a new Date, so changing the copy's time
 * leaves the original's alone.
 */
package com.tencent.qnet.net;

import java.util.Date;

public class NetProfile {

	public String ID;
	public String Name;
	public Date UpdateTime;
	public boolean Selected;

	@Override
	public NetProfile clone() {
		NetProfile profile = new NetProfile();
		profile.ID = ID;
		profile.Name = Name;
		profile.UpdateTime = (UpdateTime == null) ? null : new Date(UpdateTime.getTime());
		profile.Selected = Selected;
		return profile;
	}
}
