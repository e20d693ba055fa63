package com.ws.wbem.server.services.indication;

import javax.cim.UnsignedInteger16;

/**
 * The values of CIM_IndicationSubscription.RepeatNotificationPolicy.
 */
public enum RepeatNotificationPolicy {
	Unknown(0), Other(1), None(2), Suppress(3), Delay(4);

	private final int mValue;

	RepeatNotificationPolicy(int value) {
		mValue = value;
	}

	/**
	 * @return the policy of the value, or null when it has none.
	 */
	public static RepeatNotificationPolicy getRepeatNotificationPolicy(UnsignedInteger16 value) {
		// A null value, or one outside 0 to 4 such as 5, gives null rather than throwing.
		for (RepeatNotificationPolicy policy : values()) {
			if (value != null && policy.mValue == value.intValue()) {
				return policy;
			}
		}
		return null;
	}

	public UnsignedInteger16 getRepeatNotificationPolicyValue() {
		return new UnsignedInteger16(mValue);
	}
}
