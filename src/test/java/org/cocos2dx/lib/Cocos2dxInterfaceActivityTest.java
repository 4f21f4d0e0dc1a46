package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxInterfaceActivityTest {

	@Before
	public void clearEngine() {
		ShadowCocos2dxInterfaceActivity.imei = null;
		ShadowCocos2dxInterfaceActivity.mac = null;
		ShadowCocos2dxInterfaceActivity.facebookCombineDatas = null;
		ShadowCocos2dxInterfaceActivity.photoDatas = null;
	}

	@Test
	public void startHandsImeiAndMacToEngine() {
		Cocos2dxInterfaceActivityExample.start("490154203237518", "02:00:5e:10:00:01");
		assertEquals("490154203237518", ShadowCocos2dxInterfaceActivity.imei);
		assertEquals("02:00:5e:10:00:01", ShadowCocos2dxInterfaceActivity.mac);
	}
}
