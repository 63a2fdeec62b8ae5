/*
 * Supplies the push sender ID from MainActivity to the IcmInstanceIDListenerService base class.
 */
package com.om.mahalaxmi.namo;

import com.brivofen.icm.IcmInstanceIDListenerService;

public class AppInstanceIDListenerService extends IcmInstanceIDListenerService {
	@Override
	public String getSenderId() {
		return MainActivity.GCM_SENDER_ID;
	}
}
