/*
 * Stands in for AndroidBoxResourceHub of Box's Android library (com.box.boxandroidlibv2), which no
 * registry serves: the served boxjavalibv2 resource hub, with OAuth answers parsed into
 * BoxAndroidOAuthData like the tokens BoxAndroidClient builds.
 */
package com.box.boxandroidlibv2.jsonparsing;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.IBoxType;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;

public class AndroidBoxResourceHub extends BoxResourceHub {

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getObjectClassGivenConcreteIBoxType(IBoxType type) {
		if (type == BoxResourceType.OAUTH_DATA) {
			return BoxAndroidOAuthData.class;
		}
		return super.getObjectClassGivenConcreteIBoxType(type);
	}
}
